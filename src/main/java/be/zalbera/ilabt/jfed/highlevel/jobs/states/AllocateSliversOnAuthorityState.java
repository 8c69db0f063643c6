/*
 * Single-call state that allocates one SFA part's request at its authority for the experiment's
 * requested start and end time. It keeps the part's state in step: ALLOCATING while the call runs,
 * then ALLOCATED or FAILED. The task is created in the constructor, so the slice, the times and
 * the user specs are read when the state is built, not when it runs.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.tasks.AllocateSliverTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Allocates the slivers of the request at the authority of one experiment part (AM API v3 Allocate), from the
 * requested start (if any) to the requested end of the experiment. The part is ALLOCATED after, or FAILED.
 */
public class AllocateSliversOnAuthorityState extends SingleCallState<AllocateSliverTask> {
    private final SfaExperimentPart experimentPart;

    /**
     * A null overridingRequestRspecSource is passed on to the task factory as null.
     */
    protected AllocateSliversOnAuthorityState(AbstractJob<?> job, SfaExperimentPart experimentPart, List<UserSpec> userSpecs,
                                              @Nullable RequestRspecSource overridingRequestRspecSource,
                                              HighLevelTaskFactory hltf, AggregateManagerWrapperFactory aggregateManagerWrapperFactory) {
        super(String.format("Allocate resources at %s", experimentPart.getName()),
                createTask(experimentPart, userSpecs, overridingRequestRspecSource, hltf));
        this.experimentPart = experimentPart;
    }

    private static AllocateSliverTask createTask(SfaExperimentPart experimentPart, List<UserSpec> userSpecs,
                                                 @Nullable RequestRspecSource overridingRequestRspecSource, HighLevelTaskFactory hltf) {
        Experiment experiment = experimentPart.getExperiment();
        return hltf.allocateSliver(experiment.requireSlice(), experiment.getRequestedStartTime(), experiment.getRequestedEndTime(),
                userSpecs, experimentPart.getConnectSfaAuthority(), overridingRequestRspecSource);
    }

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
        experimentPart.setState(InternalState.ALLOCATING);
        ExperimentTaskStatus res = super.executeState(job);
        // A failure for lack of free resources is recorded on the part; this state only ever sets
        // the flag and never clears it.
        if (task.isFailedDueToNotEnoughFreeResources())
            experimentPart.setSawNotEnoughFreeResourcesError(true);
        // Only SUCCESS gives ALLOCATED; every other status, not just FAILED, marks the part
        // FAILED. Example: a call ending in a status that is neither success nor failure still
        // leaves the part FAILED, while that status is returned to the caller.
        experimentPart.setState(res == ExperimentTaskStatus.SUCCESS ? InternalState.ALLOCATED : InternalState.FAILED);
        return res;
    }
}
