/*
 * Runs one provision call for an experiment part as a job state and mirrors its outcome in the
 * part's state. The constructor builds the task once and hands it to the single-call base class.
 * That task is built from the experiment's slice and requested end time, the part's authority and
 * the given user keys. executeState marks the part PROVISIONING, lets the base run the task, then
 * sets PROVISIONED on SUCCESS and FAILED on any other status.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ProvisionSliverTask;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.List;

/**
 * Provisions (and starts) the allocated slivers at the authority of one experiment part, installing the users'
 * SSH keys. The part is PROVISIONED after, or FAILED.
 */
public class ProvisionSliversOnAuthorityState extends SingleCallState<ProvisionSliverTask> {
    private final SfaExperimentPart experimentPart;

    protected ProvisionSliversOnAuthorityState(SfaExperimentPart experimentPart, List<UserSpec> userSpecs, HighLevelTaskFactory hltf) {
        super(String.format("Provision resources at %s", experimentPart.getName()), createTask(experimentPart, userSpecs, hltf));
        this.experimentPart = experimentPart;
    }

    /**
     * Static because it runs inside the super call, before the experimentPart field is set; the
     * slice and end time are therefore read when the state is built, not when it executes.
     */
    private static ProvisionSliverTask createTask(SfaExperimentPart experimentPart, List<UserSpec> userSpecs, HighLevelTaskFactory hltf) {
        Experiment experiment = experimentPart.getExperiment();
        return hltf.provisionSliver(experiment.requireSlice(), experiment.getRequestedEndTime(), experimentPart.getConnectSfaAuthority(), userSpecs);
    }

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
        experimentPart.setState(InternalState.PROVISIONING);
        // If the base call throws InterruptedException, the part stays PROVISIONING, since the
        // final state is only set when the call returns.
        ExperimentTaskStatus res = super.executeState(job);
        experimentPart.setState(res == ExperimentTaskStatus.SUCCESS ? InternalState.PROVISIONED : InternalState.FAILED);
        return res;
    }
}
