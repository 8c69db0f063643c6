package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.jobs.Job;

/**
 * Testing strategy for an experiment; the Boolean result comes from running the returned job.
 */
public interface ExperimentTester {
    /**
     * Run a job the tests the experiment and returns True on success, False on failure
     * @param experiment     Experiment taht needs to be tested
     * @return   success
     */
    Job<Boolean> createTestExperimentJob(Experiment experiment);
}
