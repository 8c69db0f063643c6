/*
 * Job that, when run, hands its experiment to the wait-for-ready timeout handler given at
 * construction; the job only carries the handler and yields no value.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.WaitForReadyTimeoutHandler;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

/** Hands an experiment whose resources did not become ready in time to its timeout handler. */
public class WaitForReadyTimeoutHandlerJob extends AbstractJob<Void> {
    private final WaitForReadyTimeoutHandler handler;

    public WaitForReadyTimeoutHandlerJob(Experiment experiment, WaitForReadyTimeoutHandler handler, HighLevelTaskFactory hltf, TaskThread tt) {
        super("Handle wait-for-ready timeout of " + experiment.getName(), experiment, hltf, tt);
        this.handler = handler;
    }

    @Override
    public Void execute() {
        // An exception thrown by the handler propagates out of execute unchanged, before the
        // return is reached.
        handler.onWaitForReadyTimeout(experiment);
        return null;
    }
}
