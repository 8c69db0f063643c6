/*
 * Builds the users' SSH key specs first, then runs one provisioning state per SFA part as the
 * branches of a sliced state, each fed the specs from the first step; the job reports true only
 * when the sliced state ends in SUCCESS.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.CreateUserSpecListState;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

/**
 * Provisions the allocated resources of every SFA part of the experiment, in parallel, with the users' SSH keys.
 * True when every provision succeeded. (Other parts are started by their controller while allocating.)
 */
public class ProvisionExperimentJob extends AbstractJob<Boolean> {
    private final JobStateFactory jobStateFactory;
    private final ExperimentPartControllerManager epcManager;

    public ProvisionExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt,
                                  JobStateFactory jobStateFactory, ExperimentPartControllerManager epcManager) {
        super("Provision resources for " + experiment.getName(), experiment, hltf, tt);
        this.jobStateFactory = jobStateFactory;
        this.epcManager = epcManager;
    }

    @Override
    public Boolean execute() throws Exception {
        CreateUserSpecListState userSpecState = jobStateFactory.createCreateUserSpecListState(experiment);
        // Must run before the sliced state runs: the slice maker reads getUserSpecs() from this
        // state for every part.
        setAndRunState(userSpecState);
        // Only SFA parts get a branch, taken from a fresh list, so parts added to the experiment
        // later are not picked up.
        SlicedState<?> provision = ExperimentPartsJobSupport.perPart("Provision resources", experiment,
                new java.util.ArrayList<>(ExperimentPartsJobSupport.sfaParts(experiment.getPartsListCopy())), epcManager,
                (controller, part) -> ExperimentPartsJobSupport.singleStateSlice(this, part,
                        jobStateFactory.createProvisionSliversOnAuthorityState(this, (be.zalbera.ilabt.jfed.experiment.SfaExperimentPart) part, userSpecState.getUserSpecs())));
        setAndRunState(provision);
        // Any status other than SUCCESS, FAILED for example, gives false.
        return provision.getStatus() == ExperimentTaskStatus.SUCCESS;
    }
}
