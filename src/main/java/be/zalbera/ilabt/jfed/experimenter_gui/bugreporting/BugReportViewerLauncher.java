package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

/**
 * Plain main for starting the bug report viewer (BugReportViewerStandalone) from the classpath: a main class that
 * extends Application cannot be started from there directly. Arguments are passed on, e.g.
 * {@code --bugreport-url=http://localhost:8180/bugreport/1} or {@code --bugreport-url=file:/tmp/report.xml}.
 */
public final class BugReportViewerLauncher {
    public static void main(String[] args) {
        javafx.application.Application.launch(BugReportViewerStandalone.class, args);
    }
}
