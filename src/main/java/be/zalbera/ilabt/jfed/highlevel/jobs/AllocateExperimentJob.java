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
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;

import javax.annotation.Nullable;

/**
 * Makes the parts of the experiment from its request (one per aggregate manager) and allocates the resources at
 * all of them in parallel. True when every allocation succeeded.
 */
public class AllocateExperimentJob extends AbstractJob<Boolean> {
    @Nullable
    private final Server scsServer;
    private final JobStateFactory jobStateFactory;
    private final AuthorityFinder authorityFinder;
    private final ExperimentPartControllerManager epcManager;

    public AllocateExperimentJob(Experiment experiment, @Nullable Server scsServer, HighLevelTaskFactory hltf, TaskThread tt,
                                 JobStateFactory jobStateFactory, AuthorityFinder authorityFinder, ExperimentPartControllerManager epcManager) {
        super("Allocate resources for " + experiment.getName(), experiment, hltf, tt);
        this.scsServer = scsServer;
        this.jobStateFactory = jobStateFactory;
        this.authorityFinder = authorityFinder;
        this.epcManager = epcManager;
    }

    /** The stitching computation service the request may need (null: none known). */
    @Nullable
    public Server getScsServer() {
        return scsServer;
    }

    @Override
    public Boolean execute() throws Exception {
        ExperimentPartsJobSupport.populateParts(experiment, authorityFinder, epcManager);
        CreateUserSpecListState userSpecState = jobStateFactory.createCreateUserSpecListState(experiment);
        setAndRunState(userSpecState);
        SlicedState<?> allocate = ExperimentPartsJobSupport.perPart("Allocate resources", experiment, experiment.getPartsListCopy(), epcManager,
                (controller, part) -> part instanceof SfaExperimentPart
                        ? ExperimentPartsJobSupport.singleStateSlice(this, part,
                        jobStateFactory.createAllocateSliversOnAuthorityState(this, (SfaExperimentPart) part, userSpecState.getUserSpecs()))
                        : controller.start(this, part));
        setAndRunState(allocate);
        return allocate.getStatus() == ExperimentTaskStatus.SUCCESS;
    }
}
