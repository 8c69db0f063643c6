/*
 * Runs the software setup of an experiment over SSH in steps: key pair distribution on a full run,
 * then the ESpec states in order, stopping at the first failed step and returning false. Every
 * step shares the job's SSH connections, which are all closed when execute leaves by any path.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.ESpecSetupStates;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import javax.annotation.Nullable;

/**
 * Sets up the software on the ready resources: distributes the SSH key pairs the request asks for, then runs the
 * experiment's ESpec (from startPosition up to stopPosition when rerunning part of it). True when all succeeded.
 */
public class SetupSoftwareExperimentJob extends JobWithSshConnectionManager<Boolean> {
    protected final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
    protected final ExperimentPartControllerManager epcManager;
    @Nullable
    private final ESpecStep startPosition;
    @Nullable
    private final ESpecStep stopPosition;

    public SetupSoftwareExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory,
                                      AggregateManagerWrapperFactory aggregateManagerWrapperFactory, ExperimentPartControllerManager epcManager,
                                      ProxySocketFactoryProvider proxySocketFactoryProvider, GeniUserProvider geniUserProvider,
                                      @Nullable ESpecStep startPosition, @Nullable ESpecStep stopPosition) {
        super("Set up software of " + experiment.getName(), experiment, hltf, tt, jobStateFactory, proxySocketFactoryProvider, geniUserProvider);
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
        this.epcManager = epcManager;
        this.startPosition = startPosition;
        this.stopPosition = stopPosition;
    }

    @Nullable
    public ESpecStep getStartPosition() {
        return startPosition;
    }

    @Nullable
    public ESpecStep getStopPosition() {
        return stopPosition;
    }

    @Override
    public Boolean execute() throws Exception {
        try {
            // Keys are only distributed on a run from the start (no startPosition) and only when
            // the experiment lists key pairs, so a rerun from a later ESpec step skips this.
            if (startPosition == null && !experiment.getKeypairs().isEmpty()) {
                State keys = jobStateFactory.createDistributeSshKeysState(this);
                setAndRunSshUsingState(keys);
                if (keys.getStatus() == ExperimentTaskStatus.FAILED)
                    return false;
            }
            // With no ESpec, success rests on the key step alone.
            if (experiment.getExperimentSpecification() == null)
                return true;
            if (experiment.getExperimentSpecificationFileManager() != null) {
                // Blocks until the ESpec's files are ready; an error while preparing them ends the
                // job with false before any ESpec state runs.
                experiment.getExperimentSpecificationFileManager().waitUntilReady();
                if (experiment.getExperimentSpecificationFileManager().getErrorOccured())
                    return false;
            }
            // States run one after another in the order ESpecSetupStates.create gives for
            // startPosition and stopPosition; the first FAILED status stops the loop, so later
            // steps never run.
            for (State state : ESpecSetupStates.create(this, geniUserProvider, startPosition, stopPosition)) {
                setAndRunSshUsingState(state);
                if (state.getStatus() == ExperimentTaskStatus.FAILED)
                    return false;
            }
            return true;
        } finally {
            // Runs on every return and on exceptions, so no client left in the shared map stays
            // open after the job.
            closeAllSshConnections();
        }
    }
}
