/*
 * Checks the outcome of an experiment registration task and, when no slice came back, explains the
 * failure in an error dialog. A failure whose XML-RPC reply text ends in the phrase "already a
 * registered slice" is treated as a name clash and gets its own message. Every other failure gets
 * a generic message, including one that carries no JFedException.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.state_listeners;

import be.zalbera.ilabt.jfed.highlevel.jobs.SingleTaskJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateFinishedListener;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateSliceTask;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a dialog after an experiment registration failed.
 */
public class RegisterExperimentStateListener implements StateFinishedListener<SingleTaskJob<CreateSliceTask, Void>.ExecuteTaskState> {
    private static final Logger LOG = LoggerFactory.getLogger(RegisterExperimentStateListener.class);

    /**
     * Called when the CreateSliceTask completes,
     * will check if the creation was successful. If it failed, it may show a dialog asking
     * the user to pick another name for the experiment.
     * @param state CreateSliceTask state.
     */
    @Override
    public void onStateFinished(SingleTaskJob<CreateSliceTask, Void>.ExecuteTaskState state) {
        final CreateSliceTask createSliceTask = state.getTask();
        // A null slice on the task marks a failure, and a non-null slice ends the call silently.
        if (createSliceTask.getSlice() == null) {
            LOG.error("Create Slice task failed. (createSliceTask.getSlice() == null)");
            boolean isDuplicateSliceError = false;
            // instanceof is also false for a null exception, so a failure with no recorded
            // exception falls through to the generic dialog.
            if (state.getTaskExecution().getException() instanceof JFedException) {
                final JFedException ex = (JFedException) state.getTaskExecution().getException();
                // The reply and its output are both null-checked before the suffix test, so a
                // JFedException without a reply counts as an unrecognized error.
                if (ex.getXmlRpcReply() != null && ex.getXmlRpcReply().getOutput() != null &&
                        ex.getXmlRpcReply().getOutput().endsWith(" already a registered slice")) {
                    isDuplicateSliceError = true;
                    LOG.warn("Detected that exception of register experiment is a duplicate slice error");
                } else {
                    LOG.warn("Received an unrecognized other error: {}", (ex.getXmlRpcReply() != null) ? ex.getXmlRpcReply().getOutput() : "null");
                }
            }

            if (isDuplicateSliceError) {
                // Both dialogs are posted with Platform.runLater so they are built on the JavaFX
                // application thread whatever thread runs this listener, and the method returns
                // before the dialog appears.
                Platform.runLater(() -> JFDialogs.create()
                        .message("The experiment name that you requested is already in use on the slice authority. Please try again with another name.\n\nCheck the Errors-tab for more information.")
                        .masthead("Experiment name already in use")
                        .title("Experiment registration failed")
                        .showError());
            } else {
                Platform.runLater(() -> JFDialogs.create()
                        .message("An error occurred when requesting the slice credential.\n\n.Check the Errors-tab for more information.")
                        .masthead("Experiment registration failed")
                        .title("Experiment registration failed")
                        .showError());
            }
        }
    }
}
