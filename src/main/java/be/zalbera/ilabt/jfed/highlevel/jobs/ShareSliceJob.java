package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shares the slice of the experiment with users (or stops sharing it) at the slice authority; with
 * registerSshKeys their SSH keys are also put on (or taken off) the resources.
 */
public class ShareSliceJob extends SingleTaskJob<Task, Void> {
    private final Collection<GeniUrn> users;
    private final boolean registerSshKeys;
    private final boolean share;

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
    }

    @Override
    public Task createTask() {
        return hltf.shareSlice(experiment.requireSlice(), users, share, registerSshKeys);
    }
}
