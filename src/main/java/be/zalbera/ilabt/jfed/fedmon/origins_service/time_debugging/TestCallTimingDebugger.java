/*
 * Tracks the life of one test call: its phases, whether it started, finished or timed out, and its
 * timeout deadline, and prints them on one line. Construction opens WAIT_FOR_RUN, and
 * informStartTaskExecution closes it. Later transitions arrive through the inherited PhaseTimer
 * methods, and informStopTaskExecution opens RAN as the final phase.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging;

import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TestCallTimingDebugger extends PhaseTimer<TestCallTimingDebugger.TestCallPhase> {
    public enum TestCallPhase implements PhaseTiming.PhaseEnum {
        WAIT_FOR_RUN, //in thread queue
        INIT,
        TASK_REGISTER,
        TASK_SPECIFIC,
        CANCELLING,
        FINISH,
        RAN,
    }

    private final TestRunner testRunner;
    private long timeout;
    private TimeUnit timeoutUnit;
    private Date timeoutDate;
    private boolean started = false;
    private boolean finished = false;
    private boolean timedOut = false;

    public TestCallTimingDebugger(TestRunner testRunner) {
        super(TestCallPhase.WAIT_FOR_RUN); //we wait in the thread pool queue
        this.testRunner = testRunner;
    }

    /**
     * Closes whatever phase is open, not necessarily TASK_SPECIFIC, because timeStopPhase does not
     * read its argument.
     */
    public void informTimeoutTaskExecutionOccured() {
        timeStopPhase(TestCallPhase.TASK_SPECIFIC);
        timeStartPhase(TestCallPhase.CANCELLING);
        timedOut = true;
    }

    public void informStopTaskExecution() {
        timeStartPhase(TestCallPhase.RAN);
        finished = true;
    }

    public void informTimeoutTaskExecutionValue(long timeout, TimeUnit timeoutUnit) {
        this.timeout = timeout;
        this.timeoutUnit = timeoutUnit;
        // Turns the relative timeout into an absolute deadline; for example, 5 MINUTES gives now
        // plus 300000 ms.
        timeoutDate = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout,timeoutUnit));
    }

    public void informStartTaskExecution() {
        timeStopPhase(TestCallPhase.WAIT_FOR_RUN);
        started = true;
    }

    @Override
    public String toString() {
        String stateStr = "";
        if (!started) stateStr += "SCHEDULED ";
        if (started && !finished) stateStr += "RUNNING ";
        // The remaining time turns negative once the deadline passes without a finish, as in
        // "RUNNING TIMEOUT in -1200 ms".
        if (!finished && timeoutDate != null) {
            long diff = timeoutDate.getTime() - System.currentTimeMillis();
            stateStr += "TIMEOUT in " + diff + " ms ";
        }
        if (finished) stateStr += "FINISHED ";
        if (timedOut) stateStr += "TIMED_OUT ";
        return "TestCall \"" + testRunner.getTestDescription() + "\" " + stateStr + "phases: " + phaseTimingToString();
    }
}
