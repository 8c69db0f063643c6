package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;

/** Told about the jobs an experiment controller runs. */
public interface ExperimentControllerListener {
    default void onJobSubmitted(Job<?> job) {
    }

    default void onJobStateChanged(Job<?> job, State state) {
    }

    default void onJobFinished(Job<?> job) {
    }
}
