package be.zalbera.ilabt.jfed.lowlevel;

/**
 * A call that failed because the server could not be reached (connection refused, timeout, TLS failure...).
 */
public class JFedConnectivityException extends JFedException {
    public JFedConnectivityException(String message) {
        super(message);
    }

    public JFedConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
