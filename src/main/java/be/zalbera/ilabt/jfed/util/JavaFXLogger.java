package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import javafx.application.Platform;

import javax.inject.Singleton;

/**
 * The call log of the GUI: listeners get each call on the JavaFX application thread, and the caller waits until
 * they have it (or directly when the JavaFX toolkit is not running, e.g. in headless runs).
 */
@Singleton
public class JavaFXLogger extends Logger {
    @Override
    public void fireResult(ApiCallDetails result) {
        if (Platform.isFxApplicationThread()) {
            super.fireResult(result);
            return;
        }
        // Waits until the listeners have the result: the caller (a task) goes on from the model the listeners keep
        // (e.g. CreateSliceTask looks up the new slice in SfaModel right after the call).
        try {
            FXPlatformUtil.runAndWait(() -> {
                super.fireResult(result);
                return null;
            });
        } catch (InterruptedException e) {
            // the listeners still get the result on the JavaFX thread, later
            Thread.currentThread().interrupt();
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
