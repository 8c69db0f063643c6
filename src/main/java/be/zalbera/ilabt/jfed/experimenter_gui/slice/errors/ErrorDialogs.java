/*
 * Turns every finished task execution that failed with an exception into an error dialog and
 * ignores the others. The dialog's details button opens that execution in the tasks window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.errors;

import be.zalbera.ilabt.jfed.experiment.tasks.TaskExecutionFinishedListener;
import be.zalbera.ilabt.jfed.experimenter_gui.call_gui.TasksWindow;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the task executions of the jobs of an experiment view and pops up a dialog for each one that failed
 * with an exception, offering to open the execution in the tasks window.
 */
public class ErrorDialogs implements TaskExecutionFinishedListener {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorDialogs.class);
    /**
     * One shared button type, so the dialog's result can be matched by identity.
     */
    private static final ButtonType DETAILS = new ButtonType("Show details", ButtonBar.ButtonData.OTHER);

    private final TasksWindow tasksWindow;

    @Inject
    public ErrorDialogs(TasksWindow tasksWindow) {
        this.tasksWindow = tasksWindow;
    }

    @Override
    public void onTaskExecutionFinished(TaskExecution<?> taskExecution) {
        if (taskExecution.getState() != TaskExecution.TaskState.FAILED || taskExecution.getException() == null)
            return;
        LOG.debug("Task '{}' failed: {}", taskExecution.getName(), taskExecution.getException().getMessage());
        // The alert is built and shown on the JavaFX application thread; String.valueOf turns a
        // missing message into the text "null".
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, String.valueOf(taskExecution.getException().getMessage()),
                    DETAILS, ButtonType.CLOSE);
            alert.setTitle("Error");
            alert.setHeaderText("Error while executing '" + taskExecution.getName() + "'");
            // Only the details button opens the execution; Close or dismissing the dialog does
            // nothing.
            alert.showAndWait().filter(b -> b == DETAILS).ifPresent(b -> tasksWindow.showTaskExecution(taskExecution));
        });
    }
}
