/*
 * Entry point that passes its arguments unchanged to AutomatedTesterStandalone.main.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

public class Launch {
    public static void main(String[] args) {
        AutomatedTesterStandalone.main(args);
    }
}
