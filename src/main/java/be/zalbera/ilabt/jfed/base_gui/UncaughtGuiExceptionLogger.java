/*
 * Serves as a thread's uncaught-exception handler. Each failure is logged at once on the failing
 * thread, then an error dialog owned by the given stage is queued onto the JavaFX application
 * thread.
 */
package be.zalbera.ilabt.jfed.base_gui;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs any uncaught exception and shows it in an error dialog over the program's main stage. */
public class UncaughtGuiExceptionLogger implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UncaughtGuiExceptionLogger.class);
    private static UncaughtGuiExceptionLogger instance;

    private final Stage stage;

    private UncaughtGuiExceptionLogger(Stage stage) {
        this.stage = stage;
    }

    public static synchronized UncaughtGuiExceptionLogger getInstance(Stage stage) {
        // A call with a different stage replaces the shared handler, so only the latest stage owns
        // later dialogs.
        if (instance == null || instance.stage != stage) {
            instance = new UncaughtGuiExceptionLogger(stage);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error("UNCAUGHT ERROR IN THREAD {}", t.getName(), e);
        // Dialogs must be built on the JavaFX thread. A null message shows as the text "null".
        Platform.runLater(() -> JFDialogs.create().owner(stage).title("Unexpected error")
                .masthead("Unexpected error in thread " + t.getName()).message(String.valueOf(e.getMessage())).showException(e));
    }
}
