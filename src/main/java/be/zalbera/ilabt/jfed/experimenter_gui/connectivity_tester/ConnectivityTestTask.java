/*
 * Wraps one ConnectivityTest in a JavaFX Task, so that a table can show the test name as the task
 * title and its outcome as the task message.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;

import javafx.concurrent.Task;

/** Runs one connectivity test as a JavaFX task (its title is the test name). */
public class ConnectivityTestTask extends Task<ConnectivityTest.ConnectivityTestResult> {
    private final ConnectivityTest test;

    public ConnectivityTestTask(ConnectivityTest test) {
        this.test = test;
        updateTitle(test.getName());
    }

    public ConnectivityTest getTest() {
        return test;
    }

    @Override
    protected ConnectivityTest.ConnectivityTestResult call() {
        updateMessage("Running");
        ConnectivityTest.ConnectivityTestResult result = test.call();
        // A null result still completes the task normally, with a null value and "No result" as
        // its message.
        updateMessage(result == null ? "No result" : result.getStatus() + ": " + result.getMessage());
        return result;
    }
}
