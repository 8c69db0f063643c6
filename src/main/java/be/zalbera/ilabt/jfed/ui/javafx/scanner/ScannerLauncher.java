package be.zalbera.ilabt.jfed.ui.javafx.scanner;

/**
 * Plain main for starting ScannerStandalone from the classpath (a main class that extends
 * Application cannot be started from there directly).
 */
public final class ScannerLauncher {
    public static void main(String[] args) {
        ScannerStandalone.main(args);
    }
}
