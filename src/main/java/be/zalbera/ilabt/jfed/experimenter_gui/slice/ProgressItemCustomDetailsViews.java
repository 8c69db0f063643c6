/*
 * Maps a job state shown in the progress view to an optional action that opens its details. Three
 * kinds of state get an action: a successful image creation, a successful execute-task state whose
 * task opens a console, and any link-test state regardless of status. Every other state gets null.
 * Each action is a lambda used as a CustomStateDetailsView, and the injected dialogs factory is
 * used only for link tests.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.state_listeners.CreateDiskImageStateListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.CreateDiskImageJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleTaskJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.OpenConsoleTask;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProgressItemCustomDetailsViews {
    private final DialogsFactory dialogsFactory;

    @Inject
    public ProgressItemCustomDetailsViews(@Nonnull DialogsFactory dialogsFactory) {
        this.dialogsFactory = dialogsFactory;
    }

    /**
     * Returns a view for a successful image creation, a successful console opening or any link
     * test state, and null otherwise. The console view shows its alert when it is run.
     */
    public CustomStateDetailsView<? extends State> getCustomDetailsView(State state) {
        // custom details view
        // for Create Image -> add clickable link "image info"
        if (state instanceof CreateDiskImageJob.CreateImageState && state.getStatus() == ExperimentTaskStatus.SUCCESS) {
            // Casts the state it is given, so this view must be called with a CreateImageState.
            return detailsState -> {
                CreateImageTask task = ((CreateDiskImageJob.CreateImageState) detailsState).getTask();
                CreateDiskImageStateListener.showImageInfoDialog(task);
            };
        }

        if (state instanceof SingleTaskJob.ExecuteTaskState && ((SingleTaskJob.ExecuteTaskState) state).getTask() instanceof OpenConsoleTask && state.getStatus() == ExperimentTaskStatus.SUCCESS) {
            // Unlike the image view, this one reads the state captured here and ignores the
            // argument it receives.
            return detailsState -> {
                OpenConsoleTask task = (OpenConsoleTask) ((SingleTaskJob.ExecuteTaskState) state).getTask();
                // Completion is rechecked each time the view runs; until the execution completes,
                // only an information alert saying the URL is being requested appears.
                if (((SingleTaskJob.ExecuteTaskState) state).getTaskExecution().isCompleted()) {
                    if (task.getUrl() != null) { // should never be null
                        // The URL is shown in a warning dialog whose message can be copied.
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

        // Matched on type only, so link tests that are still running or have failed also get a
        // view.
        if (state instanceof TestLinksJob.TestLinksOfExperimentPartState) {
            return detailsState -> {
                TestLinksJob.TestLinksOfExperimentPartState s = (TestLinksJob.TestLinksOfExperimentPartState)state;
                List<TestLinksJob.LinkTestReport> linkReports = s.getLinkReports();
                // Passes every link report of the captured state to the link test dialog, with
                // null as the first argument.
                dialogsFactory.showLinkTestDialog(null, linkReports);
            };
        }

        // Callers must handle null, which means this state has no custom details view.
        return null;
    }
}
