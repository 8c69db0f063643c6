package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

/** Asks the aggregate manager for a console of one sliver. */
public class OpenConsoleJob extends SingleTaskJob<Task, Void> {
    private final Sliver sliver;

    public OpenConsoleJob(Experiment experiment, Sliver sliver, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Open console of " + sliver.getUrn(), experiment, hltf, tt);
        this.sliver = sliver;
    }

    @Override
    public Task createTask() {
        return hltf.openConsole(sliver);
    }
}
