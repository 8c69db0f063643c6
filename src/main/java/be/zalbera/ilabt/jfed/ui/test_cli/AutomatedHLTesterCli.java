/*
 * Command-line launcher for the automated tester that describes its test set as "all tests",
 * starts JavaFX, then exits with the shared helper's return code.
 */
package be.zalbera.ilabt.jfed.ui.test_cli;

import java.io.IOException;

import javafx.embed.swing.JFXPanel;

public class AutomatedHLTesterCli extends AutomatedTesterCli {

    @Override
    protected String getIncludedTests() {
        return "all tests";
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        new JFXPanel(); //forces initialization of javafx

        int retval = main_helper(args, System.out, System.err, System.in, new AutomatedHLTesterCli());
        // The helper's return value becomes the process exit status.
        System.exit(retval);
    }
}
