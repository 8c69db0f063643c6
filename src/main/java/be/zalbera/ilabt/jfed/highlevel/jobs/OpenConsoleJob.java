/*
 * Wraps one console request task for a sliver and exposes the URL that task reports as the job's
 * result.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.OpenConsoleTask;

import java.net.URL;

import javax.annotation.Nullable;

/** Asks the aggregate manager for a console of one sliver; the result is the console URL (null when none came). */
public class OpenConsoleJob extends SingleTaskJob<OpenConsoleTask, URL> {
    private final Sliver sliver;
    /**
     * Written by createTask and read by getResult, possibly on different threads; volatile makes
     * the new task visible, and it stays null until createTask has run.
     */
    private volatile OpenConsoleTask task;

    public OpenConsoleJob(Experiment experiment, Sliver sliver, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Open console of " + sliver.getUrn(), experiment, hltf, tt);
        this.sliver = sliver;
    }

    @Override
    public OpenConsoleTask createTask() {
        task = hltf.openConsole(sliver);
        return task;
    }

    @Nullable
    @Override
    public URL getResult() {
        // Read once into a local so the null check and the call use the same task.
        OpenConsoleTask t = task;
        return t == null ? null : t.getUrl();
    }
}
