/*
 * Runs a state's slices concurrently, one pool thread per slice, and folds their outcomes into one
 * status with ExperimentTaskStatus.worstOf. Subclasses supply the slices, and each slice runs its
 * own series of states in statefulRun. Results are collected in submission order, and the pool is
 * shut down on every exit path through the finally block.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A state that runs its slices in parallel and ends with the worst of their outcomes (a slice that throws counts
 * as FAILED).
 */
public abstract class SlicedState<JS extends StateSlice> extends State {
    private static final Logger LOG = LoggerFactory.getLogger(SlicedState.class);

    protected SlicedState(String name) {
        super(name);
    }

    public abstract Collection<JS> getSlices();

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
        Collection<JS> slices = getSlices();
        // With no slices there is nothing to fail, so the state returns SUCCESS without making a
        // pool. This also keeps newFixedThreadPool from being called with zero threads, which
        // would throw IllegalArgumentException.
        if (slices.isEmpty())
            return ExperimentTaskStatus.SUCCESS;
        // There is one thread per slice, so every slice starts at once. The threads are daemon
        // threads, so they do not keep the JVM alive, and all of them share the name SlicedState-
        // followed by the state name.
        ExecutorService pool = Executors.newFixedThreadPool(slices.size(), r -> {
            Thread t = new Thread(r, "SlicedState-" + getName());
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<ExperimentTaskStatus>> futures = new ArrayList<>();
            for (JS slice : slices)
                futures.add(pool.submit(slice::statefulRun));
            ExperimentTaskStatus worst = ExperimentTaskStatus.SUCCESS;
            for (Future<ExperimentTaskStatus> f : futures) {
                ExperimentTaskStatus s;
                try {
                    // get blocks until that slice ends. An InterruptedException here leaves the
                    // method, and the finally block then interrupts the slices still running.
                    s = f.get();
                } catch (ExecutionException e) {
                    LOG.warn("Slice of \"{}\" failed: {}", getName(), e.getCause().getMessage(), e.getCause());
                    s = ExperimentTaskStatus.FAILED;
                }
                // A null status from a slice counts as SUCCESS, the same way State.run treats a
                // null result of its own.
                worst = ExperimentTaskStatus.worstOf(worst, s == null ? ExperimentTaskStatus.SUCCESS : s);
            }
            return worst;
        } finally {
            // shutdownNow interrupts slices that are still running, for example after an interrupt
            // while waiting. After normal collection every future is done, so it only releases the
            // threads.
            pool.shutdownNow();
        }
    }
}
