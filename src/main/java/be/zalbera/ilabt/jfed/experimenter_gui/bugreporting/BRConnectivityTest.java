package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;

/**
 * The result of one connectivity test as included in a bug report. The getters are the columns of
 * {@link ConnectivityTestTable} (status, name, message, exception); any of them may be null.
 */
public class BRConnectivityTest {
    private final String name;
    private final ConnectivityTest.Status status;
    private final String message;
    private final String exception;

    public BRConnectivityTest(String name, ConnectivityTest.Status status, String message, String exception) {
        this.name = name;
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public String getName() {
        return name;
    }

    public ConnectivityTest.Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getException() {
        return exception;
    }
}
