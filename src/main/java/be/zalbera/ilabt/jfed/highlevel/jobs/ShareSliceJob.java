package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.SliceMembersSshKeysTask;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shares the slice of the experiment with users (or stops sharing it) at the slice authority; with
 * registerSshKeys the resources then get the SSH keys of the slice's members as they are after the change, so the
 * keys of the new users are put on them (or those of the removed users taken off).
 */
public class ShareSliceJob extends SingleTaskJob<Task, Void> {
    private final Collection<GeniUrn> users;
    private final boolean registerSshKeys;
    private final boolean share;
    private final JobStateFactory jobStateFactory;

    public ShareSliceJob(Experiment experiment, Collection<GeniUrn> usersToShareWith, boolean registerSshKeys,
                         HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory) {
        this(experiment, usersToShareWith, registerSshKeys, true, hltf, tt, jobStateFactory);
    }

    public ShareSliceJob(Experiment experiment, Collection<GeniUrn> users, boolean registerSshKeys, boolean share,
                         HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory) {
        super((share ? "Share " : "Unshare ") + experiment.getName(), experiment, hltf, tt);
        this.users = new ArrayList<>(users);
        this.registerSshKeys = registerSshKeys;
        this.share = share;
        this.jobStateFactory = jobStateFactory;
    }

    @Override
    public Task createTask() {
        return hltf.shareSlice(experiment.requireSlice(), users, share, registerSshKeys);
    }

    @Override
    public Void execute() throws Exception {
        ExecuteTaskState shareState = new ExecuteTaskState(createTask());
        setAndRunState(shareState);
        if (registerSshKeys && shareState.getStatus() == ExperimentTaskStatus.SUCCESS) {
            SliceMembersSshKeysTask keysTask = hltf.getSliceMembersSSHKeys(experiment.requireSlice());
            ExecuteTaskState keysState = new ExecuteTaskState(keysTask);
            setAndRunState(keysState);
            if (keysState.getStatus() == ExperimentTaskStatus.SUCCESS)
                setAndRunState(jobStateFactory.createUpdateSshKeysState(this, keysTask.getUserSpecs()));
        }
        return null;
    }
}
