/*
 * Waits for the SFA parts of the experiment to become ready, with one slice per SFA part run in a
 * SlicedState. Each slice wraps a poll-until-ready-or-fail state built with the experiment's
 * maximum wait and optional check interval. When that poll state finishes, the slice records READY
 * or FAILED on the part. Afterwards the job returns whether the whole state succeeded and sets the
 * timeout flag by comparing the elapsed time with the maximum wait.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.UpdateUntilReadyOrFailTaskState;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

/**
 * Polls the status of every SFA part until its resources are ready (operational status), or failed, or the
 * experiment's maximum wait has passed. True when all are ready; {@link #isTimeout()} tells a timeout apart.
 */
public class WaitForOpStatusExperimentJob extends AbstractJob<Boolean> {
    private final JobStateFactory jobStateFactory;
    private final ExperimentPartControllerManager epcManager;
    /**
     * Volatile so that a thread other than the one running the job sees the value set at the end
     * of execute. Null means the job has not run yet.
     */
    private volatile Boolean timeout = null;

    public WaitForOpStatusExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt,
                                        JobStateFactory jobStateFactory, ExperimentPartControllerManager epcManager) {
        super("Wait for resources of " + experiment.getName() + " to become ready", experiment, hltf, tt);
        this.jobStateFactory = jobStateFactory;
        this.epcManager = epcManager;
    }

    @Override
    public Boolean execute() throws Exception {
        // A null maxWait makes the timeout flag false after the run, whatever the outcome.
        Duration maxWait = experiment.getMaxWaitUntilReady();
        // Taken before the wait starts, so the elapsed time covers the whole per-part state.
        Instant start = Instant.now();
        // Only SFA parts are waited on; other parts get no slice.
        SlicedState<?> wait = ExperimentPartsJobSupport.perPart("Wait for resources to become ready", experiment,
                new ArrayList<>(ExperimentPartsJobSupport.sfaParts(experiment.getPartsListCopy())), epcManager,
                (controller, part) -> {
                    UpdateUntilReadyOrFailTaskState state = jobStateFactory.createGetStatusUntilReadyOrFailTaskState(this, (SfaExperimentPart) part, maxWait);
                    // The interval is optional. When it is set, it becomes the delay between polls
                    // in milliseconds, so for example an interval of 30 seconds gives 30000.
                    if (experiment.getCheckReadyInterval() != null)
                        state.setWaitForReadyDelay((int) experiment.getCheckReadyInterval().toMillis());
                    // The wrapper runs the poll state itself so it can set the part's state
                    // afterwards. Any status other than SUCCESS marks the part FAILED.
                    return ExperimentPartsJobSupport.singleStateSlice(this, part, new State(state.getName()) {
                        @Override
                        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, be.zalbera.ilabt.jfed.lowlevel.JFedException {
                            state.run(job);
                            part.setState(state.getStatus() == ExperimentTaskStatus.SUCCESS ? InternalState.READY : InternalState.FAILED);
                            return state.getStatus();
                        }
                    });
                });
        setAndRunState(wait);
        boolean ready = wait.getStatus() == ExperimentTaskStatus.SUCCESS;
        // True only when the parts are not ready, a maximum wait exists and the elapsed time is at
        // least that maximum. For example, with maxWait at 10 minutes, 10 min 2 s elapsed gives
        // true, while 9 minutes gives false, meaning a plain failure.
        timeout = !ready && maxWait != null && !Duration.between(start, Instant.now()).minus(maxWait).isNegative();
        return ready;
    }

    /** Null until the job has run; then true when it gave up because the maximum wait had passed. */
    public Boolean isTimeout() {
        return timeout;
    }
}
