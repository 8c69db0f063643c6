package be.zalbera.ilabt.jfed.highlevel.jobs.parts;

import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.time.Instant;
import java.util.Collection;

/**
 * Knows how to start, update, stop (and optionally restore, renew, edit SSH keys of) one kind of experiment part.
 * Each operation is returned as a state slice that a job runs.
 */
public interface ExperimentPartController<P extends ExperimentPart> {
    ExperimentPartStateSlice<P> start(Job<?> job, P experimentPart);

    ExperimentPartStateSlice<P> update(Job<?> job, P experimentPart);

    ExperimentPartStateSlice<P> stop(Job<?> job, P experimentPart);

    boolean supportsEditSshKeys(P experimentPart);

    ExperimentPartStateSlice<P> editSshKeys(Job<?> job, P experimentPart, Collection<UserSpec> userSpecs);

    boolean supportsRestore(P experimentPart);

    ExperimentPartStateSlice<P> restore(Job<?> job, P experimentPart);

    boolean supportsRenew(P experimentPart);

    ExperimentPartStateSlice<P> renew(Job<?> job, P experimentPart, Instant newExpirationTime);
}
