/*
 * Keeps the stitching reports of the two most recently submitted allocate-experiment jobs by
 * listening for job submissions; state changes and finished jobs are ignored. The queue evicts its
 * oldest entry when a third report arrives.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experiment.ExperimentControllerListener;
import be.zalbera.ilabt.jfed.highlevel.jobs.AllocateExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.StitchingJobReport;

import com.google.common.collect.EvictingQueue;

import java.util.Collection;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BugReportExperimentControllerListener implements ExperimentControllerListener {
    /**
     * Capacity 2: adding a third report drops the oldest. The queue also serves as the lock
     * object.
     */
    private final Queue<StitchingJobReport> stitchingJobReports = EvictingQueue.create(2);

    @Inject
    public BugReportExperimentControllerListener() {
    }

    @Override
    public void onJobSubmitted(@Nonnull Job<?> job) {
        // Guava's EvictingQueue is not thread-safe, so adds are serialized on the queue itself.
        synchronized (stitchingJobReports) {
            if (job instanceof AllocateExperimentJob) {
                stitchingJobReports.add( ((AllocateExperimentJob) job).getStitchingJobReport() );
            }
        }
    }

    @Override
    public void onJobStateChanged(@Nonnull Job<?> job, State state) {

    }

    @Override
    public void onJobFinished(@Nonnull Job<?> job) {

    }

    /**
     * Returns the live queue, not a copy, without taking the lock; callers iterating while jobs
     * are submitted need to synchronize on it themselves.
     */
    public Collection<StitchingJobReport> getStitchingJobReports() {
        return stitchingJobReports;
    }
}
