package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.jobs.Job;

/** Makes the job that tests whether the nodes of an experiment can be reached (TESTING_CONNECTIVITY). */
@FunctionalInterface
public interface ExperimentConnectivityTesterFactory {
    Job<?> createTestExperimentConnectivityJob(Experiment experiment);
}
