/*
 * Maps a job state to an action that shows details about it, or to null when the state has no
 * custom view. Two cases are handled: a successful disk image creation, which reuses the image
 * info dialog of CreateDiskImageStateListener, and a successful console opening, which reports the
 * console URL. Each returned lambda serves as a CustomStateDetailsView and does its work only when
 * it is invoked, not when it is built.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.state_listeners.CreateDiskImageStateListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.CreateDiskImageJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleTaskJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.OpenConsoleTask;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProgressItemCustomDetailsViews {
    @Inject
    public ProgressItemCustomDetailsViews() {

    }

    /**
     * A successful create-image state and a successful open-console task get a details view; the
     * console view shows its alert when it is run. Every other state gets null.
     */
    public CustomStateDetailsView<? extends State> getCustomDetailsView(State state) {

        if (state instanceof CreateDiskImageJob.CreateImageState && state.getStatus() == ExperimentTaskStatus.SUCCESS) {
            // The typed lambda parameter fixes the view's state type, and the state's task is cast
            // to CreateImageTask before it is handed to the dialog.
            return (((CreateDiskImageJob.CreateImageState state1) -> CreateDiskImageStateListener.showImageInfoDialog((CreateImageTask) state1.getTask())));
        }

        if (state instanceof SingleTaskJob.ExecuteTaskState
                && ((SingleTaskJob.ExecuteTaskState) state).getTask() instanceof OpenConsoleTask
                && state.getStatus() == ExperimentTaskStatus.SUCCESS) {

            // The body reads the state captured from this call rather than its own parameter. It
            // checks completion each time it runs, so the message shown depends on when the view
            // is invoked.
            return detailsState -> {
                OpenConsoleTask task = (OpenConsoleTask) ((SingleTaskJob.ExecuteTaskState) state).getTask();

                // An incomplete execution gets an information alert; a completed one shows the
                // URL, or an error alert when the task holds no URL.
                if (((SingleTaskJob.ExecuteTaskState) state).getTaskExecution().isCompleted()) {
                    if (task.getUrl() != null) {
                        JFDialogs.create()
                                .message("Console has been opened in browser. URL is: " + task.getUrl().toExternalForm())
                                .allowCopyMessage()
                                .showWarning();
                    } else {
                        new Alert(Alert.AlertType.ERROR, "No console URL received!").show();
                    }
                } else {
                    new Alert(Alert.AlertType.INFORMATION, "Console URL is being requested").show();
                }
            };
        }
        return null;
    }
}
