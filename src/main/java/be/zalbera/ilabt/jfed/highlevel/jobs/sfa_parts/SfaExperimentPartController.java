/*
 * Builds the branch a job runs for each operation on one SFA experiment part. Start allocates,
 * provisions and then polls until ready. Update, restore, renew and SSH key edits run one or two
 * AM tasks, and stop deletes and then marks the part deleted. Every branch is a SequenceSlice
 * whose states run in order and stop after the first FAILED one. The status-reading states write
 * the AM's reported status into the part's state. Task and state factories come from the injected
 * providers, fetched anew on each use.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.sfa_parts;

import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartController;

import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.UpdateUntilReadyOrFailTaskState;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.StatusTask;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The controller of the SFA parts of an experiment: the slivers at one aggregate manager. Each operation is one
 * branch of a job's sliced state, running the AM calls for that authority as tasks.
 */
public class SfaExperimentPartController implements ExperimentPartController<SfaExperimentPart> {
    private final Provider<HighLevelTaskFactory> hltfProvider;
    private final Provider<JobStateFactory> jobStateFactoryProvider;

    @Inject
    public SfaExperimentPartController(Provider<HighLevelTaskFactory> hltfProvider, Provider<JobStateFactory> jobStateFactoryProvider) {
        this.hltfProvider = hltfProvider;
        this.jobStateFactoryProvider = jobStateFactoryProvider;
    }

    /** Maps the status an AM reports to the state of the part. */
    public static InternalState toInternalState(StatusDetails.SliverStatus status) {
        // UNINITIALISED maps to ALLOCATED, and any status not listed gives UNKNOWN; a null status
        // throws NullPointerException at the switch.
        switch (status) {
            case READY: return InternalState.READY;
            case CHANGING: return InternalState.CHANGING;
            case FAIL: return InternalState.FAILED;
            case UNALLOCATED: return InternalState.UNALLOCATED;
            case UNINITIALISED: return InternalState.ALLOCATED;
            default: return InternalState.UNKNOWN;
        }
    }

    /** A branch that runs its states one after the other and stops at the first that does not succeed. */
    private static class SequenceSlice extends ExperimentPartStateSlice<SfaExperimentPart> {
        private final String name;
        private final List<State> states;

        SequenceSlice(Job<?> job, SfaExperimentPart part, String name, List<State> states) {
            super(job, part);
            this.name = name;
            this.states = states;
        }

        @Override
        public String getName() {
            return name + " at " + experimentPart.getName();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            // Starts at SUCCESS and folds in each state's status with worstOf, so the slice
            // reports the worst status seen. Only FAILED stops the loop, and any other status
            // still lets the next state run. Example: if allocate ends FAILED, provision and
            // polling never run and the result is FAILED.
            ExperimentTaskStatus res = ExperimentTaskStatus.SUCCESS;
            for (State s : states) {
                setAndRunState(s);
                res = ExperimentTaskStatus.worstOf(res, s.getStatus());
                if (s.getStatus() == ExperimentTaskStatus.FAILED)
                    break;
            }
            return res;
        }
    }

    /** Runs one task. */
    private static class TaskState<T extends Task> extends SingleCallState<T> {
        TaskState(String name, T task) {
            super(name, task);
        }
    }

    /**
     * Returns a new mutable list in argument order, which is the run order of the SequenceSlice.
     */
    private static List<State> list(State... states) {
        List<State> res = new ArrayList<>();
        for (State s : states)
            res.add(s);
        return res;
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> start(Job<?> job, SfaExperimentPart part) {
        JobStateFactory jsf = jobStateFactoryProvider.get();
        // A null user list on the experiment becomes an empty list, so allocate and provision get
        // a list in every case.
        List<UserSpec> userSpecs = part.getExperiment().getUserSpecs() == null ? new ArrayList<>() : part.getExperiment().getUserSpecs();
        // The job must be an AbstractJob, because the allocate and provision factories take that
        // type; any other Job throws ClassCastException here. Polling runs only if neither
        // allocate nor provision failed.
        return new SequenceSlice(job, part, "Start resources", list(
                jsf.createAllocateSliversOnAuthorityState((AbstractJob<?>) job, part, userSpecs),
                jsf.createProvisionSliversOnAuthorityState((AbstractJob<?>) job, part, userSpecs),
                jsf.createGetStatusUntilReadyOrFailTaskState(job, part)));
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> update(Job<?> job, SfaExperimentPart part) {
        return new SequenceSlice(job, part, "Update status", list(statusState(part)));
    }

    /** Gets the status at the part's AM and sets the part's state from it. */
    private State statusState(SfaExperimentPart part) {
        // The task is made when the branch is built, not when it runs, so the experiment's slice
        // is read at that moment.
        StatusTask statusTask = hltfProvider.get().status(part.getExperiment().requireSlice(), part.getConnectSfaAuthority());
        State state = new TaskState<StatusTask>("Get status at " + part.getName(), statusTask) {
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
                ExperimentTaskStatus res = super.executeState(job);
                // Status details come first: their global status is mapped with toInternalState.
                // Without details, only a hard failure turns the part UNKNOWN, and a failure that
                // is not hard leaves the part's state unchanged. The task's own result is returned
                // as is.
                if (statusTask.getStatusDetails() != null)
                    part.setState(toInternalState(statusTask.getStatusDetails().getGlobalStatus()));
                else if (statusTask.isHardFailure())
                    part.setState(InternalState.UNKNOWN);
                return res;
            }
        };
        return state;
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> stop(Job<?> job, SfaExperimentPart part) {
        State delete = jobStateFactoryProvider.get().createStopExperimentAtAuthorityPartState(job, part);
        State markDeleted = new State("Mark resources at " + part.getName() + " deleted") {
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) {
                // Runs only when the delete state did not fail, since SequenceSlice stops after a
                // FAILED state; after a failed delete the part stays DELETING.
                part.setState(InternalState.DELETED);
                return ExperimentTaskStatus.SUCCESS;
            }
        };
        // Set while the branch is built, before any delete call runs, so the part shows DELETING
        // as soon as stop is called.
        part.setState(InternalState.DELETING);
        return new SequenceSlice(job, part, "Delete resources", list(delete, markDeleted));
    }

    @Override
    public boolean supportsEditSshKeys(SfaExperimentPart part) {
        // SFA parts support SSH key edits, restore and renew whatever the part.
        return true;
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> editSshKeys(Job<?> job, SfaExperimentPart part, Collection<UserSpec> userSpecs) {
        // The user specs are copied into a new list, so later changes to the caller's collection
        // do not reach this list.
        Task task = hltfProvider.get().getEditSshKeysTask(part.getExperiment().requireSlice(), part.getConnectSfaAuthority(), new ArrayList<>(userSpecs));
        return new SequenceSlice(job, part, "Update SSH keys", list(new TaskState<>("Update SSH keys at " + part.getName(), task)));
    }

    @Override
    public boolean supportsRestore(SfaExperimentPart part) {
        return true;
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> restore(Job<?> job, SfaExperimentPart part) {
        Task manifest = hltfProvider.get().getSliceManifest(part.getExperiment().requireSlice(), part.getConnectSfaAuthority());
        // Fetches the manifest first, then reads the status with statusState; the status step does
        // not run if the manifest fetch fails.
        return new SequenceSlice(job, part, "Restore", list(new TaskState<>("Fetch manifest at " + part.getName(), manifest), statusState(part)));
    }

    @Override
    public boolean supportsRenew(SfaExperimentPart part) {
        return true;
    }

    @Override
    public ExperimentPartStateSlice<SfaExperimentPart> renew(Job<?> job, SfaExperimentPart part, Instant newExpirationTime) {
        // The new expiration time is passed to the task unchanged, and this branch does not touch
        // the part's state.
        Task task = hltfProvider.get().renewSlivers(part.getExperiment().requireSlice(), part.getConnectSfaAuthority(), newExpirationTime);
        return new SequenceSlice(job, part, "Renew", list(new TaskState<>("Renew resources at " + part.getName(), task)));
    }
}
