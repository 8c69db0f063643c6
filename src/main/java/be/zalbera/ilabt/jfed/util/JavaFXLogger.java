package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import javafx.application.Platform;

import javax.inject.Singleton;

/**
 * The call log of the GUI: listeners get each call on the JavaFX application thread (or directly when the
 * JavaFX toolkit is not running, e.g. in headless runs).
 */
@Singleton
public class JavaFXLogger extends Logger {
    @Override
    public void fireResult(ApiCallDetails result) {
        if (Platform.isFxApplicationThread()) {
            super.fireResult(result);
            return;
        }
        try {
            Platform.runLater(() -> super.fireResult(result));
        } catch (IllegalStateException toolkitNotRunning) {
            super.fireResult(result);
        }
    }

    /**
     * @return a Logger for the calls of one task execution: each call is added to the call history of the task
     * execution, and passed on to the given logger (and so to the GUI).
     */
    public static JavaFXLogger wrap(JavaFXLogger logger, TaskExecution<?> taskExecution) {
        return new JavaFXLogger() {
            @Override
            public void fireResult(ApiCallDetails result) {
                taskExecution.addApiCallDetails(result);
                super.fireResult(result);
                logger.fireResult(result);
            }
        };
    }
}
