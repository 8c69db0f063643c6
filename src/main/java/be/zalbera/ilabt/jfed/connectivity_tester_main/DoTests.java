/*
 * Runs each test in the connectivity test suite as a console program and prints its outcome. main
 * first starts the JavaFX toolkit by creating a JFXPanel, then builds a Guice injector from five
 * modules and asks it for the ConnectivityTestSuite. It calls the tests one at a time in list
 * order, printing the status, plus the message and exception only when they are non-null. A test
 * that throws is reported with its stack trace, and the loop moves on to the next test.
 */
package be.zalbera.ilabt.jfed.connectivity_tester_main;

import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTestSuite;
import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterApplication;
import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterModule;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.List;

import javafx.embed.swing.JFXPanel;

public class DoTests {
    public static void main(String[] args) {
        // create a JavaFX panel to initialize JavaFX
        JFXPanel fxPanel = new JFXPanel();

        // create modules for injector
        Module lowLevel = new LowLevelModule();
        Module highLevel = new HighLevelModule();
        Module experimenter = new ExperimenterModule(new ExperimenterApplication());
        Module userLogin = new UserLoginModelModule(true);
        Module baseGui = new BaseGuiModule();

        // create injector
        Injector injector = Guice.createInjector(
                lowLevel,
                highLevel,
                experimenter,
                userLogin,
                baseGui
        );

        // get all tests
        ConnectivityTestSuite connectivityTestSuite = injector.getInstance(ConnectivityTestSuite.class);
        List<ConnectivityTest> tests = connectivityTestSuite.getTests();

        //run tests
        for (ConnectivityTest test : tests) {
            try {
                // call() is declared to throw, so a failure can arrive either as an exception
                // caught below or inside the returned result.
                ConnectivityTest.ConnectivityTestResult testResult = test.call(); //run test and get result
                System.out.println(test.getName() + " status: " + testResult.getStatus() );
                if(testResult.getMessage() != null)
                    System.out.println(test.getName() + " message: " + testResult.getMessage() );
                if(testResult.getException() != null)
                    System.out.println(test.getName() + " exception: " + testResult.getException() );

            } catch (Exception e) {
                // getMessage() may be null, in which case the line prints "null".
                System.out.println(test.getName() + " threw an exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }
}
