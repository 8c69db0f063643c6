/*
 * Creates the experiment's slice and turns the outcome into an experiment state. createTask builds
 * a create-slice task from the experiment's name, sub-authority, shared users and requested end
 * time. onFinished inspects the finished execution and, on the JavaFX application thread, either
 * registers the new slice and marks the experiment CREATED or marks it FAILED.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateSliceTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterExperimentJob extends SingleTaskJob<CreateSliceTask, Void> {
    private final static Logger LOG = LoggerFactory.getLogger(RegisterExperimentJob.class);

    public RegisterExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Register experiment " + experiment.getName(), experiment, hltf, tt);
    }

    @Override
    public CreateSliceTask createTask() {
        // Preconditions are a named experiment with an end time and no slice yet; these asserts
        // only fire when assertions are enabled.
        assert (experiment.getName() != null);
        assert (experiment.getSlice() == null);
        assert (experiment.getRequestedEndTime() != null);
        return hltf.createSlice(experiment.getName(), experiment.getSubAuthName(), experiment.getShareWithUsers(), experiment.getRequestedEndTime());
    }

    @Override
    protected void onFinished(CreateSliceTask task, TaskExecution<CreateSliceTask> taskExecution) {
        // A missing slice with a JFedException takes this path; a missing slice with any other
        // exception, or with none, goes to the else branch and also ends FAILED there.
        if ((task.getSlice() == null) && (taskExecution.getException() instanceof JFedException)) {
            JFedException ex = (JFedException) taskExecution.getException();
            // Each link is null-checked before endsWith. A reply output such as "x is already a
            // registered slice" marks a name clash and gets a user-facing message, but the state
            // becomes FAILED either way.
            if ((ex.getXmlRpcReply() != null)
                    && (ex.getXmlRpcReply().getOutput() != null)
                    && (ex.getXmlRpcReply().getOutput().endsWith(" already a registered slice"))) {
                LOG.warn("Detected that exception of register experiment is a duplicate slice error");
                updateMessage("Experiment name already in use. Restart the experiment with another name...");
            }
            // State changes are queued onto the JavaFX application thread and applied there later,
            // not within this call.
            Platform.runLater(() -> {
                LOG.debug("Failed to register experiment -> setting experiment status to FAILED");
                experiment.setExperimentState(ExperimentState.FAILED);
            });
        } else {
            Platform.runLater(() -> {
                if ((task.getSlice() != null) && (task.getSlice().getUrn() != null) && (taskExecution.getState() == TaskExecution.TaskState.SUCCESS)) {
                    experiment.registerSlice(task.getSlice());
                    experiment.setExperimentState(ExperimentState.CREATED);
                } else {
                    LOG.error("Something when wrong with the CreateSliceTask -> setting experiment status to FAILED");
                    experiment.setExperimentState(ExperimentState.FAILED);
                }
            });
        }
    }

}
