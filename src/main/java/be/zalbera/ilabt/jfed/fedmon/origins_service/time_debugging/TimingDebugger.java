/*
 * Collects timing state for a whole service run: its own top-level phases plus one
 * TestCallTimingDebugger per submitted test runner. When debug logging is on, a background thread
 * logs a combined report every five seconds until stop is called. Callers register each test with
 * informSubmitTask and may supply the thread count and result uploader so they appear in the
 * report.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging;

import be.zalbera.ilabt.jfed.fedmon.origins_service.ResultUploader;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimingDebugger extends PhaseTimer<TimingDebugger.OriginsServicePhase> {
    private static final Logger LOG = LoggerFactory.getLogger(TimingDebugger.class);

    public enum OriginsServicePhase implements PhaseTiming.PhaseEnum {
        INIT,
        EXECUTE_TASKS,
        RESULT_UPLOAD,
        FINISH
    }

    /**
     * -1 means the count has not been set; toString leaves out the thread count line while the
     * value is negative.
     */
    private int threadCount = -1;
    private Queue<TestRunner> allTasks;
    private ResultUploader resultUploader;
    /**
     * A concurrent map, because tests are registered while the reporting thread iterates over the
     * values.
     */
    private final Map<TestRunner, TestCallTimingDebugger> testCallTimingDebuggers;
    private boolean stopped = false;
    private Thread periodicReportingThread;

    public TimingDebugger() {
        super(OriginsServicePhase.INIT);
        this.testCallTimingDebuggers = new ConcurrentHashMap<>();

        Runnable periodicReportingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends when stopped is set or when the sleep is interrupted, and in
                    // both cases one final report is logged.
                    while (!stopped) {
                        report();
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    LOG.debug("Periodic reporting has been interrupted: Stopping periodic reporting.");
                }
                report(); //final report
            }
        };
        periodicReportingThread = new Thread(periodicReportingRunnable);
        // Debug logging is checked only once, here. If it is off at construction, the thread never
        // starts and the interrupt in stop has no effect.
        if (LOG.isDebugEnabled())
            periodicReportingThread.start();
    }

    public void stop() {
        stopped = true;
        periodicReportingThread.interrupt();
    }

    /**
     * Gives the new per-test debugger to the runner so the runner can report its own phases.
     * Registering the same runner again replaces its earlier entry.
     */
    public void informSubmitTask(TestRunner test) {
        TestCallTimingDebugger testCallTimingDebugger = new TestCallTimingDebugger(test);
        test.setTimingDebugger(testCallTimingDebugger);
        testCallTimingDebuggers.put(test, testCallTimingDebugger);
    }

    public void setInfoThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setInfoAllTasks(Queue<TestRunner> allTasks) {
        this.allTasks = allTasks;
    }

    public void setInfoResultUploader(ResultUploader resultUploader) {
        this.resultUploader = resultUploader;
    }

    /**
     * Catches everything, so an exception while building the report, such as from a runner's
     * description, does not end the periodic loop.
     */
    public void report() {
        try {
            LOG.debug(toString());
        } catch (Throwable t) {
            LOG.error("Error while doing periodic reporting", t);
        }
    }

    @Override
    public String toString() {
        String res = "Timing debug overview:\n";
        res += "  phases: " + phaseTimingToString() + "\n";

        if (resultUploader != null)
            res += "resultUploader has queue of size: " + resultUploader.queueSize() + "\n";

        if (threadCount >= 0)
            res += "threadCount: " + threadCount + "\n";

        // The values come in no defined order.
        for (TestCallTimingDebugger tctd : testCallTimingDebuggers.values()) {
            res += "    " + tctd + "\n";
        }

        return res;
    }
}
