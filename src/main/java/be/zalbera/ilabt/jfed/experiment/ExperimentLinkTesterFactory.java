package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.jobs.Job;

/** Makes the job that tests the links between the nodes of an experiment (TESTING_LINKS). */
@FunctionalInterface
public interface ExperimentLinkTesterFactory {
    Job<Boolean> createTestLinkJob(Experiment experiment);
}
