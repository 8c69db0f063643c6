/*
 * Starts every part of the experiment. First it fills in the experiment's parts, then it builds
 * the user spec list, then it runs one per-part state whose slice for each part does the start
 * work. Non-SFA parts are started by their controller. SFA parts run allocate, provision and,
 * unless noWaitUntilReady is set, a wait-until-ready state, in that order, stopping at the first
 * FAILED. The job returns true only when the per-part state ends in SUCCESS.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.CreateUserSpecListState;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;

import java.util.Arrays;

/**
 * Starts the experiment in one go: makes its parts from the request, then per part allocates, provisions and
 * (unless noWaitUntilReady) waits until the resources are ready. True when every part succeeded.
 */
public class StartExperimentJob extends AbstractJob<Boolean> {
    private final Server scsServer;
    private final JobStateFactory jobStateFactory;
    private final AuthorityFinder authorityFinder;
    private final ExperimentPartControllerManager epcManager;
    /**
     * When true, SFA parts skip the wait-until-ready state and are not marked READY by this job.
     */
    private final boolean noWaitUntilReady;

    public StartExperimentJob(Experiment experiment, Server scsServer, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory,
                              TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, AggregateManagerWrapperFactory amwf,
                              ExperimentPartControllerManager epcManager) {
        // The default constructor waits for readiness.
        this(experiment, scsServer, hltf, tt, jobStateFactory, testbedInfoSource, authorityFinder, amwf, epcManager, false);
    }

    public StartExperimentJob(Experiment experiment, Server scsServer, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory,
                              TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, AggregateManagerWrapperFactory amwf,
                              ExperimentPartControllerManager epcManager, boolean noWaitUntilReady) {
        super("Start " + experiment.getName(), experiment, hltf, tt);
        this.scsServer = scsServer;
        this.jobStateFactory = jobStateFactory;
        this.authorityFinder = authorityFinder;
        this.epcManager = epcManager;
        this.noWaitUntilReady = noWaitUntilReady;
    }

    @Override
    public Boolean execute() throws Exception {
        // This runs before the parts list is copied at the perPart call, so that copy reflects the
        // parts populateParts sets on the experiment.
        ExperimentPartsJobSupport.populateParts(experiment, authorityFinder, epcManager);
        CreateUserSpecListState userSpecState = jobStateFactory.createCreateUserSpecListState(experiment);
        // The user spec list is computed once. The same list then goes to both the allocate and
        // the provision state of every SFA part.
        setAndRunState(userSpecState);
        State start = ExperimentPartsJobSupport.perPart("Start resources", experiment, experiment.getPartsListCopy(), epcManager,
                (controller, part) -> {
                    if (!(part instanceof SfaExperimentPart))
                        return controller.start(this, part);
                    SfaExperimentPart sfaPart = (SfaExperimentPart) part;
                    // All three states are created up front for each part, including the wait
                    // state even when noWaitUntilReady will skip it.
                    State alloc = jobStateFactory.createAllocateSliversOnAuthorityState(this, sfaPart, userSpecState.getUserSpecs());
                    State prov = jobStateFactory.createProvisionSliversOnAuthorityState(this, sfaPart, userSpecState.getUserSpecs());
                    State wait = jobStateFactory.createGetStatusUntilReadyOrFailTaskState(this, sfaPart);
                    return new ExperimentPartStateSlice<SfaExperimentPart>(this, sfaPart) {
                        @Override
                        public ExperimentTaskStatus statefulRun() throws be.zalbera.ilabt.jfed.lowlevel.JFedException, InterruptedException {
                            // With noWaitUntilReady the sequence is allocate then provision;
                            // otherwise it is allocate, provision, wait. A FAILED step returns at
                            // once, so, for example, a failed allocate never reaches provision.
                            for (State s : noWaitUntilReady ? Arrays.asList(alloc, prov) : Arrays.asList(alloc, prov, wait)) {
                                setAndRunState(s);
                                if (s.getStatus() == ExperimentTaskStatus.FAILED)
                                    return ExperimentTaskStatus.FAILED;
                            }
                            // READY is set only after the wait step has run without FAILED.
                            // Without waiting, the part's state is left as the earlier states set
                            // it.
                            if (!noWaitUntilReady)
                                sfaPart.setState(be.zalbera.ilabt.jfed.highlevel.model.InternalState.READY);
                            return ExperimentTaskStatus.SUCCESS;
                        }
                    };
                });
        setAndRunState(start);
        // The result is a plain true or false, never null.
        return start.getStatus() == ExperimentTaskStatus.SUCCESS;
    }
}
