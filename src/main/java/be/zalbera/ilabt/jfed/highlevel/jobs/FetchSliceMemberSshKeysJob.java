/*
 * Fetches the SSH keys of a slice's members as a single task and keeps the resulting user specs.
 * createTask builds the task for the experiment's current slice through the task factory,
 * onFinished stores the specs, and getResult hands them out afterwards.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.SliceMembersSshKeysTask;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.Collection;

import javax.annotation.Nullable;

public class FetchSliceMemberSshKeysJob extends SingleTaskJob<SliceMembersSshKeysTask, Collection<UserSpec>> {
    private Collection<UserSpec> result = null;

    public FetchSliceMemberSshKeysJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Fetching SSH Keys from slice members", experiment, hltf, tt);
    }

    @Override
    public SliceMembersSshKeysTask createTask() {
        return hltf.getSliceMembersSSHKeys(experiment.getSlice());
    }

    @Override
    protected void onFinished(SliceMembersSshKeysTask task, TaskExecution<SliceMembersSshKeysTask> taskExecution) {

        // Only a SUCCESS execution stores the specs; any other end state leaves result null, so a
        // null from getResult means the fetch failed or has not finished.
        if (taskExecution.getState() == TaskExecution.TaskState.SUCCESS)
            result = task.getUserSpecs();

    }

    @Override
    public @Nullable Collection<UserSpec> getResult() {
        return result;
    }
}
