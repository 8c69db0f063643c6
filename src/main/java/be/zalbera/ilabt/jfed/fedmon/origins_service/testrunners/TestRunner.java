/*
 * Runs one scheduled test task from start to end for the origins service. call() first creates a
 * console log on the web API and marks the task RUNNING with a deadline. It then arms a
 * TimeoutTask on a shared pool and runs the subclass's runTestCall synchronously. Next it applies
 * the email rules to the result in handleEmail, and finally finishCall stamps timing, queues the
 * result for upload and appends the captured console text. The test thread and the timeout thread
 * share the atomic flags runTestCallReturned, finishedCall and refusesToStop, and finishedCall
 * lets only the first of them through finishCall. Subclasses supply runTestCall and initResult,
 * and they can use replaceVariables to expand <name.sub> placeholders.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsServiceConfig;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsServiceConfigIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.ResultUploader;
import be.zalbera.ilabt.jfed.fedmon.origins_service.TeeStreamPrintWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TestCallTimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.LastResultFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestEmailConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for testrunners.
 *
 * It does:<ul>
 * <li>Marking task as RUNNING</li>
 * <li>Measuring runtime of test</li>
 * <li>Set default values in result: server, task, created, logUrl, testinstance</li>
 * <li>Create a console log for the task and write the test output to it</li>
 * <li>Do some error handling</li>
 * <li>Uploading test result</li>
 * </ul>
 */
public abstract class TestRunner implements Callable<ResultBuilder> {
    /**
     * Global logger. both_log starts as this logger and is swapped for a multiplexing logger once
     * the per-task console logger exists, so messages logged before the console log is set up go
     * only here.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestRunner.class);

    /**
     * Mutable copy of the task. call(), cancelTask() and finishCall() change it, and every change
     * reaches the server only through an explicit update(task.create()).
     */
    @Nonnull
    protected final TaskBuilder task;
    @Nonnull
    protected final TestInstance testInstance;
    /**
     * When present, the constructor asserts that its id equals testInstance.getFrequencyId().
     * getVariableValue does not read this field; it fetches the frequency again by id.
     */
    @Nullable
    protected final Frequency testInstanceFrequency; // may be null
    @Nonnull
    protected final TestInstanceStatistics testInstanceStatistics;
    @Nonnull
    protected final TestDefinition testDefinition;
    @Nonnull
    protected final BasicOriginsService originsService;
    @Nonnull
    protected final ResultUploader resultUploader;
    /**
     * fedmonWebApiClient and resultUploader are both taken from originsService once, in the
     * constructor, and are never reassigned.
     */
    @Nonnull
    protected final FedmonWebApiClient fedmonWebApiClient;

    /**
     * Each use of the timing debugger in this class is behind a null check, so leaving it unset
     * only turns off phase timing.
     */
    private TestCallTimingDebugger timingDebugger; // may be null if not enabled
    /**
     * Stored together with the seqNumberSet flag by setSeqNumber; the flag tells whether a number
     * was ever supplied.
     */
    private int seqNumber; // progressive test run number
    private boolean seqNumberSet;

    /**
     * Wall-clock milliseconds since the epoch. call() sets startTime just before setup, and
     * finishCall sets stopTime. Their difference is the durationMs written into the result's
     * timing subresults.
     */
    private long startTime;
    private long stopTime;

    /**
     * started becomes true on entry to call(). completed becomes true once the run has a result or
     * has failed. expired is set by TimeoutTask when the test thread has not returned within the
     * first wait after the interrupt, and nothing resets it.
     */
    private boolean started = false;
    private boolean completed = false;
    private boolean expired = false;
    /**
     * Used by TimeoutTask for a second cancellation attempt and by isCompleted(). It stays null
     * unless the owner calls setFuture.
     */
    private Future<ResultBuilder> future = null; // set externally via setFuture

    /**
     * The same AtomicBoolean instance is handed to TimeoutTask. It becomes true only after the
     * interrupt and future.cancel have both failed. call() clears it when runTestCall finally
     * returns, at the end of the run, and in its finally block.
     */
    private final AtomicBoolean refusesToStop = new AtomicBoolean(false);

    // logs to both the task log and the global log, once the task log is set up
    private Logger both_log = TestRunner.LOG;

    /**
     * Copies the task into a TaskBuilder and checks that task, definition, frequency and
     * statistics all point at the same test instance. These identity checks are assert statements,
     * so they run only with assertions enabled. The version check throws in every case.
     */
    public TestRunner(@Nonnull Task task, @Nonnull TestInstance testInstance,
                      @Nullable Frequency testInstanceFrequency,
                      @Nonnull TestInstanceStatistics testInstanceStatistics,
                      @Nonnull TestDefinition testDefinition, @Nonnull BasicOriginsService originsService) {
        assert task != null;
        assert testInstance != null;
        assert testInstanceStatistics != null;
        assert testDefinition != null;
        assert originsService != null;
        this.task = new TaskBuilder(task);
        this.testInstance = testInstance;
        this.testInstanceFrequency = testInstanceFrequency;
        this.testInstanceStatistics = testInstanceStatistics;
        this.testDefinition = testDefinition;
        this.originsService = originsService;

        this.fedmonWebApiClient = originsService.getFedmonWebApiClient();
        this.resultUploader = originsService.getResultUploader();

        this.seqNumberSet = false;

        // Throws when the config is an OriginsServiceConfig whose test-instance filter rejects
        // this instance's test version. Other config types skip the check entirely.
        if (originsService.getConfig() instanceof OriginsServiceConfig
                && !((OriginsServiceConfigIface) originsService.getConfig()).getTestInstanceFilter().matchesVersion(testInstance.getTestVersion())) {
            throw new RuntimeException("Version mismatch bug! " + testInstance.getTestVersion());
        }

        assert this.fedmonWebApiClient != null;
        assert this.resultUploader != null;

        assert testInstance.getId() != null : "testInstance.getId() == null";
        assert task.getTestInstanceId() != null : "task.getTestInstanceId() == null";
        assert task.getTestInstanceId().equals(testInstance.getId())
                : task.getTestInstanceId()+" != "+testInstance.getId()+"   (task.getId()="+task.getId()+")";
        assert testDefinition.getId() != null : "testDefinition.getId() == null";
        assert testDefinition.getId().equals(testInstance.getTestDefinitionId())
                : testDefinition.getId()+" != "+testInstance.getTestDefinitionId();
        assert testInstanceFrequency == null || testInstanceFrequency.getId() != null : "testInstanceFrequency.getId() == null";
        assert testInstanceFrequency == null || testInstanceFrequency.getId().equals(testInstance.getFrequencyId())
                : "testInstanceFrequency.getId() ("+testInstanceFrequency.getId()+") != testInstance.getFrequencyId() ("+testInstance.getFrequencyId()+")";
        assert testInstanceStatistics == null || testInstanceStatistics.getTestInstanceId() != null;
        assert testInstanceStatistics == null || testInstanceStatistics.getTestInstanceId().equals(testInstance.getId())
                : "testInstanceStatistics.getTestInstanceId() ("+testInstanceStatistics.getTestInstanceId()+") != testInstance.getId() ("+testInstance.getId()+")";

        String taskid = "" + task.getId();
    }

    /**
     * Sets the number and flips seqNumberSet; seqNumberSet stays false for runners that never get
     * a number.
     */
    public void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
        this.seqNumberSet = true;
    }

    /**
     * Builds a fresh Task from the builder's current state on each call, so it reflects state
     * changes made during the run, such as RUNNING or CANCELLED.
     */
    @Nonnull
    public Task getTask() {
        return task.create();
    }
    @Nonnull
    public TestInstance getTestInstance() {
        return testInstance;
    }
    @Nullable
    public Frequency getFrequency() {
        return testInstanceFrequency;
    }

    @Nonnull
    public TestInstanceStatistics getTestInstanceStatistics() {
        return testInstanceStatistics;
    }

    @Nonnull
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @Nonnull
    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    /**
     * Return the test definition id of the test, not the pretty name.
     * @return the name
     */
    @Nonnull
    public String getTestDefinitionName() {
        return testInstance.getTestDefinitionId();
    }

    public void setTimingDebugger(TestCallTimingDebugger timingDebugger) {
        this.timingDebugger = timingDebugger;
    }

    /**
     * Used in TimeoutTask log lines; the instance name is wrapped in double quotes.
     */
    public String getTestDescription() {
        assert testInstance != null;
        return "id="+testInstance.getId()+" => name=\""+ testInstance.getName()+"\"";
    }

    /**
     * Marks the task CANCELLED on the server. The deadline is filled with the current time only
     * when none was set, the result is cleared and the stop time is set to now. If that update
     * fails it falls back to deleting the task. Failures of the delete are only logged, so this
     * method does not throw FedmonWebApiClientException.
     */
    public void cancelTask() {
        try {
            this.task.setState(Task.State.CANCELLED);
            if (this.task.getDeadline() == null) this.task.setDeadline(Clock.nowDate());
            this.task.setResult(null);
            this.task.setStop(Clock.nowDate());
            this.fedmonWebApiClient.update(this.task.create());
        } catch (FedmonWebApiClient.FedmonWebApiClientException updateEx) {
            LOG.error("Failed to update Task to CANCELLED state", updateEx);
            try {
                this.fedmonWebApiClient.delete(this.task.create());
            } catch (FedmonWebApiClient.FedmonWebApiClientException deleteEx) {
                LOG.error("Failed to delete Task", deleteEx);
            }
        }
    }

    /**
     * Runs on timeoutExecutor once maxTestDurationMs has passed and escalates, checking
     * runTestCallReturned after each wait. It interrupts the thread and waits 4 s, cancels the
     * future and waits 1 s, calls Thread.stop and waits 2 s, then calls Thread.stop again and
     * waits 2 s. If the thread still has not returned after roughly 9 s of waiting, it calls
     * finishExpiredCall itself, so the FAILED result is uploaded from the timeout thread.
     */
    private static class TimeoutTask implements Runnable {
        @Nonnull private final Thread thread;
        @Nonnull private final TestRunner testRunner;
        /**
         * Checked once at the start of run(). The test thread sets it before cancelling the
         * scheduled future, so a run() that has already started, and that cancel(false) will not
         * stop, backs off instead of interrupting.
         */
        private boolean cancelled = false;
        @Nonnull private final AtomicBoolean refusesToStop;

        public TimeoutTask(@Nonnull Thread thread, @Nonnull TestRunner testRunner, @Nonnull AtomicBoolean refusesToStop) {
            this.thread = thread;
            this.testRunner = testRunner;
            this.refusesToStop = refusesToStop;
        }

        /**
         * Captures the target thread's stack at the moment of the call, one frame per line, for
         * the warnings logged during escalation.
         */
        @Nonnull
        public static String threadToStacktraceString(@Nonnull Thread thread) {
            StackTraceElement[] stackTraceElements = thread.getStackTrace();
            String res = "";
            for (StackTraceElement e : stackTraceElements) {
                res += e + "\n";
            }
            return res;
        }

        @Override
        public void run() {
            try {
                // Lets the timing debugger record that the timeout really fired, as opposed to
                // being cancelled in time.
                if (testRunner.timingDebugger != null) testRunner.timingDebugger.informTimeoutTaskExecutionOccured();
                LOG.warn("The timeout for the test ("+testRunner.getTestDescription()+") has been reached. (" + testRunner.testDefinition.getMaxTestDurationMs()+" ms)");

                if (!cancelled) {
                    // In the test thread this shows up as an InterruptedException or a set
                    // interrupt flag. call() catches the exception and turns it into a FAILURE
                    // result.
                    thread.interrupt();
                    try {
                        // Any interrupt of this timeout thread during one of the sleeps jumps to
                        // the catch further down and ends the escalation without further action.
                        Thread.sleep(4*1000); // wait 4 seconds for thread to die
                        if (!testRunner.runTestCallReturned.get()) {
                            String stackTraceString = threadToStacktraceString(thread);
                            // From this point isExpired() reports true for the runner, even if the
                            // thread stops during one of the later steps.
                            testRunner.expired = true;
                            LOG.warn("Thread failed to cancel within 5 seconds! testCall.finishedTaskSpecificPart="+testRunner.finishedTaskSpecificPart+" Thread stack trace:\n"+stackTraceString);

                            LOG.warn("Will try to cancel future. This probably won't work either.");
                            if (testRunner.future != null) {
                                try {
                                    // Only has an effect when the owner registered the future with
                                    // setFuture. mayInterruptIfRunning=true sends one more
                                    // interrupt if the task is still running.
                                    testRunner.future.cancel(/*mayInterruptIfRunning*/true);
                                } catch (Exception e) {
                                    LOG.error("Exception while trying to cancel using future", e);
                                }
                            }
                            Thread.sleep(1*1000); // wait 1 seconds for thread to die
                            if (!testRunner.runTestCallReturned.get()) {

                                // Exposed through isRefusingToStop(). If runTestCall later returns
                                // after all, call() resets the flag and logs that the runner was
                                // refusing to stop.
                                refusesToStop.set(true);
                                LOG.warn("Considering this TaskRunner to be in state: \"refusesToStop\"");

                                LOG.warn("Will try to force stop thread! (this is an unsafe procedure, which can theoretically cause serious bugs in the entire application! (but it probably won't in this case))");
                                // Thread.stop makes the test thread throw ThreadDeath, which
                                // call() catches and handles as a failed run. Where the runtime
                                // does not support Thread.stop, the call throws instead, and the
                                // catch below only logs it.
                                try {
                                    //noinspection deprecation
                                    thread.stop();
                                } catch (Throwable t) {
                                    LOG.error("thread.stop failed, will ignore and continue.", t);
                                }
                                Thread.sleep(2*1000); // wait 2 seconds for thread to die
                                if (!testRunner.runTestCallReturned.get()) {
                                    String stackTraceString2 = threadToStacktraceString(thread);
                                    LOG.warn("Thread failed to cancel within 2 seconds of the forced stop! testCall.finishedTaskSpecificPart="+testRunner.finishedTaskSpecificPart+" Thread stack trace:\n"+stackTraceString2);

                                    LOG.warn("Will try to force stop thread again!");
                                    try {
                                        //noinspection deprecation
                                        thread.stop();
                                    } catch (Throwable t) {
                                        LOG.error("thread.stop failed, will ignore and continue.", t);
                                    }
                                    Thread.sleep(2*1000); // wait 2 seconds for thread to die
                                    if (!testRunner.runTestCallReturned.get()) {
                                        LOG.debug("Giving up. Thread won't stop. Uploading FAILED result.");
                                        // Uploads a FAILURE result from this thread. Because
                                        // finishCall is guarded by finishedCall, a test thread
                                        // that reaches finishCall later gets an
                                        // IllegalStateException, which call()'s outer catch wraps
                                        // and rethrows without cancelling the task.
                                        testRunner.finishExpiredCall();
                                    } else {
                                        LOG.debug("Force thread stop was successful on the very last attempt.");
                                        refusesToStop.set(false);
                                    }
                                } else {
                                    LOG.debug("Force thread stop was successful");
                                    refusesToStop.set(false);
                                }
                            } else {
                                LOG.debug("Future.cancel() was successful");
                            }
                        } else {
                            LOG.debug("Slept 5 seconds and found that thread had died.");
                        }
                    } catch (InterruptedException e) {
                        LOG.debug("TimeoutTask was interrupted. (This is probably a good thing! The thread has probably finished now and is cleaning up this timeout thread.)");
                    }
                } else {
                    LOG.warn("Not interrupting task because already cancelled");
                }
            } catch (Throwable t) { // safety first: catch everything
                LOG.error("TimeoutTask failed", t);
            }
            LOG.debug("TimeoutTask finished");
        }
    }

    /**
     * Included in TimeoutTask's warnings to show whether a stuck thread had already reached the
     * finishing phase.
     */
    private boolean finishedTaskSpecificPart = false; // set to true when finishCall() starts

    private static final String LOG_NAME = "console_log.txt";

    /**
     * Server-side log created in call(). Its content URI becomes the task's log link and the
     * default logUrl of results, and finishCall appends the buffered console text to it.
     */
    private Log consoleLog;

    /**
     * Holds the whole console output in memory until finishCall uploads it in a single append.
     */
    private @Nullable StringWriter testConsoleWriter;
    /**
     * Either a plain PrintWriter around testConsoleWriter or a tee that also copies to stdout. It
     * is the console passed to runTestCall.
     */
    private @Nullable PrintWriter testConsolePrintWriter;
    /**
     * Logs at DEBUG level and above into testConsolePrintWriter, so the test's log lines end up in
     * the uploaded console log.
     */
    private @Nullable Logger testLogger;

    /**
     * Sets up the console log, registers the task as RUNNING, runs the test and handles its result.
     * @return finished test result, or null if interrupted before the test started
     */
    @Override
    public ResultBuilder call() {
        // Returns null when the thread is interrupted before the test begins; every other failure
        // is rethrown wrapped in a RuntimeException. The outer try covers both the setup and
        // finishCall, and its finally block always stops the timing debugger and closes the
        // console writers.
        started = true;

        // Same check as in the constructor. completed is set before the throw so isCompleted()
        // still reports this run as done.
        if (originsService.getConfig() instanceof OriginsServiceConfig
                && !((OriginsServiceConfigIface) originsService.getConfig()).getTestInstanceFilter().matchesVersion(testInstance.getTestVersion())) {
            completed = true;
            throw new RuntimeException("Version mismatch bug! " + testInstance.getTestVersion()); // runner filter should have filtered out this runner
        }

        try { // with finally to stop timingDebugger

            if (this.timingDebugger != null) {
                this.timingDebugger.informStartTaskExecution();
                this.timingDebugger.timeStartPhase(TestCallTimingDebugger.TestCallPhase.INIT);
            }

            // startTime is taken before the console log and task registration, so the reported
            // duration includes the setup calls to the web API.
            startTime = System.currentTimeMillis();
            System.out.println("START      " + getClass().getName());

            assert testDefinition != null;

            Date start = new Date();

            // A value of 0 or below disables the TimeoutTask entirely. The task deadline then
            // becomes only the two-minute grace period after start.
            long timeoutMs = testDefinition.getMaxTestDurationMs();
            TimeUnit timeoutUnit = TimeUnit.MILLISECONDS;

            // extra time on the task deadline, beyond the test timeout
            long tryStopGraceTimeMs = 2 * 60 * 1000; // two minutes
            // The deadline sent to the server lies two minutes past the moment TimeoutTask fires.
            // For maxTestDurationMs = 600000 the timeout fires at 10 min and the task deadline is
            // start + 12 min.
            long totalTimeoutMs = tryStopGraceTimeMs + timeoutMs;

            Date timeoutDate = new Date(start.getTime() + timeoutUnit.toMillis(totalTimeoutMs));

            // Thread.interrupted() also clears the flag. This first check happens before anything
            // has been registered, so only cancelTask is needed before returning null.
            if (Thread.interrupted()) {
                LOG.warn("TestRunner Thread was interrupted before it really started. Will stop now.");
                cancelTask();
                return null;
            }

            TimeoutTask timeoutTask;
            ScheduledFuture<?> scheduledTimeout;

            if (timeoutMs > 0) {
                try {
                    if (this.timingDebugger != null) {
                        this.timingDebugger.informTimeoutTaskExecutionValue(timeoutMs, timeoutUnit);
                    }

                    timeoutTask = new TimeoutTask(Thread.currentThread(), this, refusesToStop);
                    // Scheduled on the static pool shared by all runners. If scheduling fails, the
                    // error is only logged and the test runs with no timeout.
                    scheduledTimeout = timeoutExecutor.schedule(
                            timeoutTask,
                            timeoutMs, timeoutUnit
                    );
                } catch (Exception e) {
                    LOG.error("Failed to schedule TimeoutTask", e);
                    scheduledTimeout = null;
                    timeoutTask = null;
                }
            } else {
                // 0 or negative timeout
                scheduledTimeout = null;
                timeoutTask = null;
            }

            // The TimeoutTask now exists, so it must be disarmed before returning. Otherwise it
            // would later interrupt the captured thread, which by then may be doing other work.
            if (Thread.interrupted()) {
                LOG.warn("TestRunner Thread was interrupted before it really started. Will stop now.");
                cancelTask();
                if (scheduledTimeout != null) {
                    // cancelled is set before cancel(false), because cancel(false) does not stop a
                    // run() that has already started. run() checks this flag first and then does
                    // nothing.
                    timeoutTask.cancelled = true;
                    try {
                        scheduledTimeout.cancel(/*mayInterruptIfRunning*/false);
                    } catch (Exception e) {
                        both_log.error("Failed to cancel TimeoutTask", e);
                    }
                }
                return null;
            }

            if (this.timingDebugger != null) this.timingDebugger.timeSwitchPhase(TestCallTimingDebugger.TestCallPhase.INIT, TestCallTimingDebugger.TestCallPhase.TASK_REGISTER);

            try {
                // Requests a non-live text log named console_log.txt, with the current time as its
                // start time.
                Log requestedLog = new LogBuilder().setName(LOG_NAME).setLive(false).setMediaType(Log.LogMediaType.TEXT).setStartTime(Clock.nowTimestamp()).create();
                consoleLog = this.fedmonWebApiClient.create(requestedLog);
                // Without a content URI there is nowhere to upload the console output, so the run
                // is abandoned. The RuntimeException reaches the outer catch, which cancels the
                // task.
                if (consoleLog == null || consoleLog.getContent() == null) {
                    LOG.error("Error creating console_log.txt Log on server. Will not make log!");
                    testLogger = LOG;
                    throw new RuntimeException("Error creating console_log.txt Log on server. Will give up test run.");
                }

                this.testConsoleWriter = new StringWriter();
                PrintWriter ps = new PrintWriter(this.testConsoleWriter);
                // optionally also copy the test output to stdout
                String copyTestOutputToStdout = originsService.getConfig().getProperty("copyTestOutputToStdout");
                // Only the exact property value "true", ignoring case, turns on the stdout copy. A
                // missing property or any other value leaves it off.
                if (copyTestOutputToStdout != null && copyTestOutputToStdout.equalsIgnoreCase("true")) {
                    TeeStreamPrintWriter tee = new TeeStreamPrintWriter(ps, System.out, "UTF-8");
                    this.testConsolePrintWriter = tee;
                } else {
                    this.testConsolePrintWriter = ps;
                }

                assert this.testConsoleWriter != null;
                assert this.testConsolePrintWriter != null;

                testLogger = Slf4jHelper.createPrintWriterLogger(testConsolePrintWriter, Slf4jHelper.Level.DEBUG);

                // The log URI is stored in the task here but reaches the server only with the
                // RUNNING update further down.
                task.setLog(consoleLog.getContent().toASCIIString());
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                both_log.error("Failure contacting fedmon to set up console log", e);
                throw e;
            } catch (IOException e) {
                LOG.error("Error setting up test logging streams. Will abort", e);
                try {
                    if (testConsolePrintWriter != null) {
                        testConsolePrintWriter.close();
                    }
                    if (this.testConsoleWriter != null) {
                        this.testConsoleWriter.close();
                    }
                } catch (IOException e2) {
                    LOG.warn("Error closing file output stream. (ignored)", e2);
                }
                testConsoleWriter = null;
                testConsolePrintWriter = null;
                testLogger = null;
                task.setLog("Error setting up logger");
                throw e;
            }

            //both_log is used to log to both task log and 'global' log
            both_log = Slf4jHelper.createMultiplexLogger(testLogger, LOG);

            // Third interrupt checkpoint, now with the console log set up. The finishedCall guard
            // keeps the task from being cancelled if a result was already committed.
            if (Thread.interrupted()) {
                LOG.warn("TestRunner Thread was interrupted before it really started. Will stop now.");
                if (!finishedCall.get()) cancelTask();
                if (scheduledTimeout != null) {
                    timeoutTask.cancelled = true;
                    try {
                        scheduledTimeout.cancel(/*mayInterruptIfRunning*/false);
                    } catch (Exception e) {
                        both_log.error("Failed to cancel TimeoutTask", e);
                    }
                }
                return null;
            }

            // Registers the run with the server: start time, the deadline computed above and state
            // RUNNING in one update. Any failure aborts the run through the outer catch, which
            // cancels the task.
            try {
                task.setStart(start);
                task.setDeadline(timeoutDate);
                task.setState(Task.State.RUNNING);
                both_log.debug("Changing Task from CREATED to RUNNING, and setting timeout to "+ TimeUnit.MILLISECONDS.toMinutes(totalTimeoutMs)+" minutes...");
                fedmonWebApiClient.update(this.task.create());
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                both_log.error("Failure updating task before start", e);
                throw new RuntimeException("Failure updating task before start. Will abort run.");
            } catch (Exception e) {
                both_log.error("Failure updating task before start", e);
                throw new RuntimeException("Failure updating task before start. Will abort run.");
            }

            if (this.timingDebugger != null) this.timingDebugger.timeSwitchPhase(TestCallTimingDebugger.TestCallPhase.TASK_REGISTER, TestCallTimingDebugger.TestCallPhase.TASK_SPECIFIC);


            // Last checkpoint before the test itself. An interrupt after this point reaches
            // runTestCall instead.
            if (Thread.interrupted()) {
                LOG.warn("TestRunner Thread was interrupted before it really started. Will stop now.");
                if (!finishedCall.get()) cancelTask();
                if (scheduledTimeout != null) {
                    timeoutTask.cancelled = true;
                    try {
                        scheduledTimeout.cancel(/*mayInterruptIfRunning*/false);
                    } catch (Exception e) {
                        both_log.error("Failed to cancel TimeoutTask", e);
                    }
                }
                return null;
            }

            // start test!
            TestCallCreatedObjects testCallCreatedObjects = null;
            // Set only by a NoTestResult, and it makes finishCall skip the upload.
            boolean noResult = false;
            ResultBuilder testResult;
            try {
                both_log.debug("Calling runTestCall...");
                testCallCreatedObjects = runTestCall(testLogger, testConsolePrintWriter); // synchronous
                // Set here when runTestCall returns normally, and again after the catches below
                // when it throws. TimeoutTask checks this flag between its escalation steps.
                runTestCallReturned.set(true);
                assert testCallCreatedObjects != null;
                testResult = testCallCreatedObjects.getResultBuilder();
                both_log.debug("runTestCall returned.");

                // getAndSet both reads and clears the flag, so the warning below is logged at most
                // once for this return.
                boolean wasRefusingToStop = refusesToStop.getAndSet(false);
                if (wasRefusingToStop) {
                    LOG.warn("This TestRunner WAS refusing to stop, but has stopped now! Will continue by handling it's result.");
                }
                // A null from runTestCall is treated as a framework failure, and a fallback result
                // marked FAILURE is used instead.
                if (testResult == null) {
                    if (testLogger != null) testLogger.error("Framework failure: runTestCall() returned null instead of Result.");
                    testResult = safeInitResult();
                    testResult.setSummary(Result.ResultStatus.FAILURE);
                }

                // Email handling runs only on this normal-return path and before finishCall, so
                // the email counters it writes into the result are uploaded with it. The exception
                // branches below send no mail.
                testResult = handleEmail(testResult);

                // Fills in the console log link only when the test did not set its own logUrl.
                if (consoleLog != null && consoleLog.getContent() != null && testResult.getLogUrl() == null) {
                    testResult.setLogUrl(consoleLog.getContent().toASCIIString());
                }
            } catch (InterruptedException e) {
                both_log.error("An InterruptedException occured in runTestCall()", e);
                if (testLogger != null) testLogger.error("Framework failure: An InterruptedException occured in runTestCall()",e);
                testResult = safeInitResult();

                testResult.setSummary(Result.ResultStatus.FAILURE);
                if (consoleLog != null && consoleLog.getContent() != null && testResult.getLogUrl() == null) {
                    testResult.setLogUrl(consoleLog.getContent().toASCIIString());
                }
            } catch (NoTestResult e) {
                both_log.info("A test threw a NoTestResult exception");
                testResult = safeInitResult();
                noResult = true;
            } catch (ThreadDeath ex) {
                LOG.error("A call() caught ThreadDeath in runTestCall(). runTestCall() must have hanged. Will not retrow ThreadDeath but handle this as a InterruptedException.", ex);
                testResult = safeInitResult();

                testResult.setSummary(Result.ResultStatus.FAILURE);
                if (consoleLog != null && consoleLog.getContent() != null && testResult.getLogUrl() == null) {
                    testResult.setLogUrl(consoleLog.getContent().toASCIIString());
                }
            } catch (Throwable t) {
                both_log.error("An exception occured in runTestCall()", t);
                if (testLogger != null) testLogger.error("Framework failure: An exception occured in runTestCall()",t);
                testResult = safeInitResult();

                testResult.setSummary(Result.ResultStatus.FAILURE);
                if (consoleLog != null && consoleLog.getContent() != null && testResult.getLogUrl() == null) {
                    testResult.setLogUrl(consoleLog.getContent().toASCIIString());
                }
            }

            runTestCallReturned.set(true);
            // completed is set before finishCall, so isCompleted() is already true while the
            // result is being queued and the log uploaded.
            completed = true;

            refusesToStop.set(false);

            // finishCall also disarms the scheduled TimeoutTask. If TimeoutTask already ran
            // finishCall, this call throws IllegalStateException and ends up in the catch below.
            return finishCall(scheduledTimeout, timeoutTask, testResult, noResult, testCallCreatedObjects);

        } catch(Throwable t) {
            completed = true;
            both_log.error("Uncaught exception in TestRunner.call() Will cancel Task.", t);
            if (!finishedCall.get()) {
                try {
                    cancelTask();
                } catch (Exception e) {
                    both_log.error("Failure aborting task after uncaught exception in TestRunner. Will abort run.", e);
                    throw new RuntimeException("Failure aborting task after uncaught exception in TestRunner. Will abort run.", e);
                }
            }
            refusesToStop.set(false);
            throw new RuntimeException("Unhandled exception in TestRunner.call()", t);
        } finally {
            // finishCall's own finally block has usually done this cleanup already and nulled the
            // writers, so on the normal path the null checks here skip the close.
            if (this.timingDebugger != null) {
                this.timingDebugger.timeStopPhase(TestCallTimingDebugger.TestCallPhase.FINISH);
                this.timingDebugger.informStopTaskExecution();
            }

            both_log.debug("TestRunner.call() finished.");

            try {
                if (this.testConsolePrintWriter != null) {
                    this.testConsolePrintWriter.close();
                    this.testConsolePrintWriter = null;
                }
                if (this.testConsoleWriter != null) {
                    this.testConsoleWriter.close();
                    this.testConsoleWriter = null;
                }
            } catch (IOException e) {
                both_log.warn("Error closing file output stream. (ignored)", e);
            }

            refusesToStop.set(false);
        }
    }

    /**
     * Called from the timeout thread once the test thread has ignored every stop attempt. It
     * builds a FAILURE result, applies the email rules and commits through finishCall. If the test
     * thread already committed, finishCall throws IllegalStateException, and TimeoutTask's
     * catch-all logs it.
     */
    @Nonnull
    private ResultBuilder finishExpiredCall() {
        if (finishedCall.get()) {
            // very small chance, but exists: the expired run actually finished now
            both_log.error("The Task has expired. However, it seems to have finished now anyway, so we don't need to commit a FAILED result.");
        } else {
            both_log.error("The Task has expired. Commiting FAILED result.");
        }
        if (testLogger != null) testLogger.error("The Task has expired. Commiting FAILED result.");

        ResultBuilder testResult;
        testResult = safeInitResult();
        testResult.setSummary(Result.ResultStatus.FAILURE);
        if (consoleLog != null && consoleLog.getContent() != null && testResult.getLogUrl() == null) {
            testResult.setLogUrl(consoleLog.getContent().toASCIIString());
        }

        testResult = handleEmail(testResult);

        return finishCall(null, null, testResult, false, null);
    }

    /**
     * Written by the test thread and read by TimeoutTask between its sleeps. It must become true
     * as soon as runTestCall exits, or the escalation continues.
     */
    private final AtomicBoolean runTestCallReturned = new AtomicBoolean(false);
    /**
     * Decides which thread commits the result. The one whose compareAndSet succeeds in finishCall
     * uploads it; the other gets an IllegalStateException.
     */
    private final AtomicBoolean finishedCall = new AtomicBoolean(false);

    /**
     * Stamps task id and timing onto the result, queues it for upload unless noResult, disarms the
     * TimeoutTask, logs the duration and appends the console buffer to the server log. Failures
     * after the guard cancel the task and are rethrown; a failed log upload is only logged.
     */
    @Nonnull
    private ResultBuilder finishCall(@Nullable ScheduledFuture<?> scheduledTimeout,
                                     @Nullable TimeoutTask timeoutTask,
                                     @Nonnull ResultBuilder testResult,
                                     boolean noResult,
                                     @Nullable TestCallCreatedObjects testCallCreatedObjects) {

        // Atomic check-and-set, so that even when the test thread and the timeout thread arrive
        // together, only one of them runs the rest of this method.
        if (!finishedCall.compareAndSet(/*expect*/false, /*update*/true)) {
            // was already true -> finishCall() was already called
            LOG.debug("finishCall() requested, but already ran. (from Thread " + Thread.currentThread().getName() + ")");
            throw new IllegalStateException("finishCall() requested, but already ran.");
        }
        LOG.debug("finishCall() called from Thread " + Thread.currentThread().getName());
        if (testCallCreatedObjects == null) {
            // The expired and exception paths pass no created objects, so the bare result is
            // wrapped for the uploader.
            testCallCreatedObjects = new TestCallCreatedObjects(testResult);
        }
        assert testResult != null || noResult;
        assert testCallCreatedObjects != null || noResult;

        try {
            this.finishedTaskSpecificPart = true;
            if (this.timingDebugger != null) {
                this.timingDebugger.timeStopAnyPhase();
                this.timingDebugger.timeStartPhase(TestCallTimingDebugger.TestCallPhase.FINISH);
            }

            stopTime = System.currentTimeMillis();
            long durationMs = stopTime-startTime;
            testResult.setTask(task.getId(), null);
            // Timing goes into nested subresults under "timing": start and stop as milliseconds
            // since the epoch, and their difference as durationMs.
            testResult.setNestedSubResult(startTime, "timing", "startTimeMsSinceEpoch");
            testResult.setNestedSubResult(stopTime, "timing", "stopTimeMsSinceEpoch");
            testResult.setNestedSubResult(durationMs, "timing", "durationMs");

            // The uploader needs the task id to link the uploaded result to this task.
            testCallCreatedObjects.setTaskId(task.getId());

            // do this quickly, before doing processing of logs
            if (!noResult) {
                both_log.debug("Uploading Task Result...");
                // The result goes to the uploader's queue before the console log is flushed and
                // uploaded, so the result is handed over even if the log upload below is slow or
                // fails.
                getResultUploader().addToQueue(testCallCreatedObjects);
            } else {
                both_log.debug("NOT uploading Task Result. noResult="+noResult+" testCallCreatedObjects==null -> "+(testCallCreatedObjects==null)+" testResult==null -> "+(testResult==null));
            }

            if (scheduledTimeout != null) {
                if (timeoutTask != null) {
                    timeoutTask.cancelled = true; // task will still run, but will see this and exit immediately
                }
                try {
                    // mayInterruptIfRunning=false is used because the timeout thread may already
                    // be running. Interrupting it would only end its sleep; the cancelled flag set
                    // just above is what stops it.
                    scheduledTimeout.cancel(/*mayInterruptIfRunning*/false);
                } catch (Exception e) {
                    both_log.error("Failed to cancel TimeoutTask", e);
                }
            }

            // Splits the duration for the log line. For 125432 ms: 125432 % 1000 = 432 ms, 125432
            // / 1000 = 125 s, 125 / 60 = 2 min, 125 % 60 = 5 s, giving "2 min 5 s 432 ms (= 125432
            // ms)".
            long durationPartMs = durationMs%1000;
            long durationPartS = durationMs/1000;
            long durationPartMin = durationPartS/60;
            durationPartS = durationPartS%60;
            String durationString = ""+durationPartMin+" min "+durationPartS+" s "+durationPartMs+" ms   (= "+durationMs+" ms)";
            if(!noResult) {
                both_log.info("Task FINISHED   " + this.getClass().getName() + " -> " + testResult.getSummary() + "    duration: " + durationString);
            } else {
                both_log.info("Task FINISHED (NO RESULT)  " + this.getClass().getName() + " -> " + testResult.getSummary() + "    duration: " + durationString);
            }
            // Flushes both writers first so that everything written so far is in the buffer. The
            // buffer is then sent as one append. Upload errors are logged and the result is still
            // returned.
            try {
                if (testConsolePrintWriter != null) {
                    testConsolePrintWriter.flush();
                }

                if (testConsoleWriter != null) {
                    testConsoleWriter.flush();

                    if (consoleLog != null) {
                        try {
                            this.fedmonWebApiClient.appendStringContent(consoleLog, testConsoleWriter.toString());
                        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                            LOG.error("Failed to upload consoleLog using URI "+consoleLog.getContent()+" of log "+consoleLog.getUri(), e);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("Error trying to write console. Will ignore.");
            }

            return testResult;
        } catch(Throwable t) {
            // Cancels the task so it does not stay RUNNING on the server. If cancelling also
            // fails, the exception from the cancel is rethrown instead of the original one.
            both_log.error("Uncaught exception in TestRunner.finishCall. Will cancel Task.", t);
            try {
                cancelTask();
            } catch (Exception e) {
                both_log.error("Failure aborting task after uncaught exception in TestRunner. Will abort run.", e);
                throw new RuntimeException("Failure aborting task after uncaught exception in TestRunner. Will abort run.", e);
            }
            throw new RuntimeException("Unhandled exception in TestRunner.call()", t);
        } finally {
            if (this.timingDebugger != null) {
                this.timingDebugger.timeStopPhase(TestCallTimingDebugger.TestCallPhase.FINISH);
                this.timingDebugger.informStopTaskExecution();
            }

            both_log.debug("TestRunner.call() finished.");

            // Closes and nulls the writers here, so call()'s own finally block later finds nothing
            // left to close.
            try {
                if (this.testConsolePrintWriter != null) {
                    this.testConsolePrintWriter.close();
                    this.testConsolePrintWriter = null;
                }
                if (this.testConsoleWriter != null) {
                    this.testConsoleWriter.close();
                    this.testConsoleWriter = null;
                }
            } catch (IOException e) {
                both_log.warn("Error closing file output stream. (ignored)", e);
            }
        }
    }

    /**
     * Runs the actual test. Implemented by subclasses.
     * @param log logger that writes to the test console log
     * @param console writer for the test console log
     * @return the objects created by the test call
     * @throws InterruptedException if interrupted
     * @throws NoTestResult if the test produced no result to upload
     */
    @Nonnull
    public abstract TestCallCreatedObjects runTestCall(Logger log, PrintWriter console) throws InterruptedException, NoTestResult;

    /**
     * Everything one test run hands to the ResultUploader: the result builder, server glimpses,
     * extra logs with the subresult path each belongs to, callbacks to run once the result id is
     * known or a log has been uploaded, and the task id that finishCall sets.
     */
    public static class TestCallCreatedObjects {
        @Nonnull
        private final ResultBuilder resultBuilder;
        /**
         * The getter returns this list itself, so callers can add glimpses directly as well as
         * through addServerGlimpse.
         */
        @Nonnull
        private final List<ServerGlimpseBuilder> serverGlimpses = new ArrayList<>();
        @Nonnull
        private final List<Consumer<Result>> onResultIdKnownCallbacks = new ArrayList<>();
        @Nonnull
        private final List<Consumer<Log>> onLogUploadedCallbacks = new ArrayList<>();

        @Nonnull
        private final List<LogInfo> logs = new ArrayList<>();

        /**
         * Null until finishCall copies the task id in, just before queuing.
         */
        @Nullable
        private Long taskId;

        /**
         * Describes one extra log. It is either still to be created, with a builder, content and
         * the subresult path that will point at it, or already created, with createdLog set and no
         * path or content.
         */
        public static class LogInfo {
            @Nonnull
            private final LogBuilder logBuilder;

            @Nullable
            private final List<String> subResultName;
            @Nullable
            private final String content;

            /**
             * The only mutable field. It is filled in for logs that already exist on the server,
             * and setCreatedLog can change it later.
             */
            @Nullable
            private Log createdLog;

            public LogInfo(@Nonnull LogBuilder logBuilder, @Nonnull List<String> subResultName, @Nullable String content) {
                this.logBuilder = logBuilder;
                this.subResultName = subResultName;
                this.content = content;
            }

            /**
             * A single subresult name becomes a one-element path, for example "ssh" becomes
             * ["ssh"].
             */
            public LogInfo(@Nonnull LogBuilder logBuilder, @Nonnull String subResultName, @Nullable String content) {
                this.logBuilder = logBuilder;
                this.subResultName = Collections.singletonList(subResultName);
                this.content = content;
            }

            /**
             * Used for logs that already exist on the server; there is nothing to upload and no
             * subresult to link.
             */
            public LogInfo(@Nonnull LogBuilder logBuilder) {
                this.logBuilder = logBuilder;
                this.subResultName = null;
                this.content = null;
            }

            @Nonnull
            public LogBuilder getLogBuilder() {
                return logBuilder;
            }

            public String getName() { return logBuilder.getName(); }

            @Nullable
            public List<String> getSubResultName() {
                return subResultName;
            }

            @Nullable
            public String getContent() {
                return content;
            }

            @Nullable
            public Log getCreatedLog() {
                return createdLog;
            }

            public void setCreatedLog(@Nullable Log createdLog) {
                this.createdLog = createdLog;
            }
        }

        public TestCallCreatedObjects(@Nonnull ResultBuilder resultBuilder) {
            assert resultBuilder != null : "You should not make a TestCallCreatedObjects without a resultBuilder";
            this.resultBuilder = resultBuilder;
        }

        /**
         * Queues a non-live log for upload after the result, with its content kept in memory until
         * then. startTime may be null.
         */
        public void addLog(@Nonnull String subResultName, @Nonnull String name, @Nonnull String content, @Nonnull Log.LogMediaType mediaType, @Nullable Timestamp startTime) {
            LogBuilder logBuilder = new LogBuilder();
            logBuilder.setName(name);
            logBuilder.setMediaType(mediaType);
            logBuilder.setStartTime(startTime);
            logBuilder.setLive(false);
            logs.add(new LogInfo(logBuilder, subResultName, content));
        }
        public void addLog(@Nonnull List<String> subResultName, @Nonnull String name, @Nonnull String content, @Nonnull Log.LogMediaType mediaType, @Nullable Timestamp startTime) {
            LogBuilder logBuilder = new LogBuilder();
            logBuilder.setName(name);
            logBuilder.setMediaType(mediaType);
            logBuilder.setStartTime(startTime);
            logBuilder.setLive(false);
            logs.add(new LogInfo(logBuilder, subResultName, content));
        }

        /**
         * Appends to the callback list rather than replacing it. firePostLogUploadCallbacks then
         * calls every registered callback in registration order.
         */
        public void setPostUploadCallback(@Nonnull Consumer<Log> callback) {
            this.onLogUploadedCallbacks.add(callback);
        }
        public void firePostLogUploadCallbacks(@Nonnull Log createdLog) {
            this.onLogUploadedCallbacks.stream().forEach(cb -> cb.accept(createdLog));
        }

        /**
         * Records a log the test already created itself, so the uploader only has to link it and
         * not upload it again.
         */
        public void addCreatedLog(@Nonnull Log createdLog) {
            LogBuilder logBuilder = new LogBuilder(createdLog);
            LogInfo logInfo = new LogInfo(logBuilder);
            logInfo.setCreatedLog(createdLog);
            logs.add(logInfo);
        }

        @Nonnull
        public List<ServerGlimpseBuilder> getServerGlimpses() {
            return serverGlimpses;
        }

        public void addOnResultIdKnownCallback(@Nonnull Consumer<Result> r) {
            this.onResultIdKnownCallbacks.add(r);
        }
        public void fireOnResultIdKnownCallbacks(@Nonnull Result result) {
            this.onResultIdKnownCallbacks.stream().forEach(cb -> cb.accept(result));
        }

        /**
         * Each glimpse must already have a server id; this is enforced only by the assertion.
         */
        public void addServerGlimpse(@Nonnull ServerGlimpseBuilder serverGlimpse) {
            assert serverGlimpse != null;
            assert serverGlimpse.getServerId() != null : "serverGlimpse has no serverId";
            serverGlimpses.add(serverGlimpse);
        }

        @Nonnull
        public ResultBuilder getResultBuilder() {
            return resultBuilder;
        }

        /**
         * Replaces the contents of the existing list in place, so references obtained earlier from
         * getLogs() see the new entries.
         */
        public void setLogs(@Nonnull List<LogInfo> logs) {
            this.logs.clear();
            this.logs.addAll(logs);
        }

        @Nonnull
        public List<LogInfo> getLogs() {
            assert logs != null;
            return logs;
        }

        @Nullable
        public Long getTaskId() {
            return taskId;
        }

        public void setTaskId(@Nullable Long taskId) {
            this.taskId = taskId;
        }
    }


    /**
     *
     * @return true or false, or null in case of error getting config or when emails are disabled
     */
    @Nullable
    public Boolean useAltEmailAddresses() {
        // Returns Boolean.TRUE or FALSE from the admin config, or null when the config cannot be
        // fetched, is missing or has emails disabled. handleEmail skips all mail on null.
        Admin adminConf;
        try {
            adminConf = fedmonWebApiClient.getAdminConfig();
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            both_log.error("Error getting admin config", e);
            return null;
        }
        if (adminConf == null) {
            both_log.error("Error getting admin config: adminConf=null");
            return null;
        }
        // Disabling mail is reported as null rather than false. false would only mean "use the
        // normal addresses" and mail would still go out.
        if (adminConf.getDisableEmails()) {
            both_log.debug("Admin option disable_emails set");
            return null; // this variant will drop all mail
        }
        boolean res = adminConf.getUseAltEmails();
        both_log.debug("Using alternative email addresses: "+res);
        return res;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A finished future counts as completed too. This covers runs that were cancelled before
     * call() ever set the flag.
     */
    public boolean isCompleted() {
        if (future != null && future.isDone()) return true;
        return completed;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Gives TimeoutTask a second way to stop a stuck run; see its future.cancel step.
     */
    public void setFuture(@Nullable Future<ResultBuilder> future) {
        this.future = future;
    }

    @Nullable
    public Future<ResultBuilder> getFuture() {
        return future;
    }

    /**
     * True only between TimeoutTask's failed future.cancel and the moment runTestCall returns or
     * call() ends.
     */
    public boolean isRefusingToStop() {
        return refusesToStop.get();
    }

    /**
     * Supplies the starting ResultBuilder for error and no-result paths. Its exceptions are
     * absorbed by safeInitResult.
     */
    @Nonnull
    protected abstract ResultBuilder initResult();

    /**
     * Has two fallback levels. First it tries createBasicTestResult(-1), which adds returnValue -1
     * plus an error note. If that fails too, it uses a bare builder carrying only the test
     * instance. In both cases the summary is FAILURE.
     */
    @Nonnull
    private ResultBuilder safeInitResult() {
        try {
            return initResult();
        } catch (Throwable t) {
            try {
                ResultBuilder fallback = createBasicTestResult(-1);
                LOG.error("An internal error occured in initResult(). Will use fallback.", t);
                fallback.addSubResult("error", "An internal error occured in initResult(). Result lost, and fallback used.");
                fallback.setSummary(Result.ResultStatus.FAILURE);
                return fallback;
            } catch (Throwable t2) {
                ResultBuilder fallback = new ResultBuilder();
                fallback.setTestInstance(testInstance);
                LOG.error("An DOUBLE internal error occured in initResult(). Will use fallback.", t2);
                fallback.addSubResult("error", "An DOUBLE internal error occured in initResult(). Result lost, and fallback used.");
                fallback.setSummary(Result.ResultStatus.FAILURE);
                return fallback;
            }
        }
    }

    /**
     * Uses the am_api parameter of the instance, or the definition's default, and falls back to
     * "2" when neither is set.
     */
    @Nonnull
    public String getAmApiVersion() {
        String res = testInstance.getStringParameterOrDefault("am_api", testDefinition);
        if (res == null) return "2"; // API 2 as fallback default
        return res;
    }

    /**
     * Logs and returns returnVal if ignoreErrors is set, throws a RuntimeException otherwise.
     */
    @Nonnull
    private String errorInGetVariable(boolean ignoreErrors, @Nonnull String msg) {
      return errorInGetVariable(ignoreErrors, msg, null, "ERROR in variable");
    }
    @Nonnull
    private String errorInGetVariable(boolean ignoreErrors, @Nonnull String msg,
                                      @Nonnull String returnVal) {
      return errorInGetVariable(ignoreErrors, msg, null, returnVal);
    }
    @Nonnull
    private String errorInGetVariable(boolean ignoreErrors, @Nonnull String msg,
                                      Exception ex) {
      return errorInGetVariable(ignoreErrors, msg, ex, "ERROR in variable");
    }
    /**
     * With ignoreErrors set, the message (and ex, which may be null) is logged and returnVal
     * becomes the substituted text. Otherwise a RuntimeException is thrown with ex as its cause.
     */
    @Nonnull
    private String errorInGetVariable(boolean ignoreErrors, @Nonnull String msg, @Nullable Exception ex,
                                      @Nonnull String returnVal) {
      if (ignoreErrors) {
          both_log.error(msg, ex);
          return returnVal;
      } else {
          throw new RuntimeException(msg, ex);
      }
    }

    /**
     * Checks whether the server has an active planned maintenance. The first successful answer is cached.
     */
    protected boolean checkPlannedMaintenance(int serverId) {
        // The cache is per runner, so the maintenance lookup happens at most once per test run
        // once it succeeds. A failed lookup returns false without caching, so the next call asks
        // again.
        if (cachedInPlannedMaintenance != null) {
            return cachedInPlannedMaintenance;
        }
        Date now = new Date();
        try {
            // Keeps maintenance entries whose planned flag is not explicitly FALSE, so null counts
            // as planned. The start must be set and strictly before now, and the end must be null
            // or after now. For example, an entry with planned=null, a start an hour ago and no
            // end counts as active.
            Optional<MaintenanceInfo> activeMaintenance = originsService.getFedmonWebApiClient().getServerGlimpseByServerId(serverId)
                    .map(Stream::of).orElse(Stream.empty()) // in case of no result
                    .map(ServerGlimpse::getMaintenance)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(maintenance -> !Objects.equals(maintenance.getPlanned(), Boolean.FALSE))
                    .filter(maintenance -> maintenance.getStart() != null && now.after(maintenance.getStart()))
                    .filter(maintenance -> maintenance.getEnd() == null || now.before(maintenance.getEnd()))
                    .findAny();
            cachedInPlannedMaintenance = activeMaintenance.isPresent();
            return cachedInPlannedMaintenance;
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            LOG.error("Failed to fetch ServerGlimpse for server.id=" + serverId, e);
            return false;
        }
    }

    @Nullable
    private Boolean cachedInPlannedMaintenance = null; // null until checked

    /**
     * Builds the common fields for a result. With a server parameter it adds the server URI,
     * inMaintenanceDuringTest and the testbed URI. It always sets the task, created time and test
     * instance, adds the console logUrl once that exists, and adds returnValue when given. If
     * fetching the server fails, those server subresults are simply left out.
     */
    @Nonnull
    protected ResultBuilder createBasicTestResult(@Nullable Integer returnValue) {
        ResultBuilder resultBuilder = new ResultBuilder();
        Integer serverId = testInstance.getServerIdParameter();
        if (serverId != null) {
            try {
                Optional<Server> server = fedmonWebApiClient.get(Server.class, serverId);
                if (server.isPresent()) {
                    assert server.get().getUri() != null;
                    resultBuilder.addSubResult("server", server.get().getUri());
                    boolean isInMaintenance = checkPlannedMaintenance(serverId);
                    // set inMaintenanceDuringTest value in result
                    resultBuilder.addSubResult("inMaintenanceDuringTest", isInMaintenance);
                    if (server.get().getTestbed().getUri() != null) {
                        resultBuilder.addSubResult("testbed", server.get().getTestbed().getUri());
                    }
                }

            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                LOG.error("Failed to get Server to add to subresult for id="+serverId);
            }
        }
        resultBuilder.setTask(task.getId(), null);
        // The created time is taken when the builder is made, not when the result is uploaded.
        java.sql.Timestamp timestamp = new java.sql.Timestamp( System.currentTimeMillis( ) ) ;
        resultBuilder.setCreated(timestamp);
        if (this.consoleLog != null) resultBuilder.setLogUrl(this.consoleLog.getContent().toASCIIString());
        resultBuilder.setTestInstance(testInstance);
        if (null != returnValue) {
            resultBuilder.addSubResult("returnValue", returnValue);
        }
        return resultBuilder;
    }

    /**
     * Resolves "name" or "name.sub". The names now and testbed are built in; a definition
     * parameter of type user resolves user fields; testinstance.* gives instance fields; anything
     * else is an error. Without a sub name, expandvars and email-content parameters are expanded
     * recursively, and any other name returns the instance or default parameter value.
     */
    @Nullable
    protected String getVariableValue(@Nonnull String propId, boolean ignoreErrors) {
            assert propId != null;

        // Pattern.quote makes the dot literal rather than a regex wildcard. Only the first two
        // parts are used, so "testbed.url.extra" resolves like "testbed.url".
        String[] s = propId.split(Pattern.quote("."));

        String paramName = s[0]; // extract name from 'name.subname'
        assert paramName != null;
        boolean specialParameter = false;
        if (paramName.equals("now") || paramName.equals("testbed")) {
            specialParameter = true;
        }
        // Null means no definition parameter of that name. Special names never look one up.
        String paramType = specialParameter ? null : testDefinition.getParameterType(paramName);

        if (s.length > 1) { // does it contain a sub name
            String paramSubName = s[1];

            if (specialParameter) { // now + testbed

                switch (paramName) {
                    case "now":
                        Date now;
                        switch (paramSubName) {
                            case "rfc3339": // example: 2016-05-26T12:31:02+02:00
                                return RFC3339Util.dateToRFC3339String(new Date(), false);
                            case "rfc3339z": // example: 2016-05-26T12:31:02Z
                                return RFC3339Util.dateToRFC3339String(new Date(), true);
                            // UTC time written as date, "T", time and a literal "Z".
                            case "iso8601":
                                return String.format("%tFT%<tTZ", Calendar.getInstance(TimeZone.getTimeZone("Z")));
                            // Same UTC fields as iso8601, but with a space instead of "T" and no
                            // zone marker.
                            case "unsafe_utc":
                                return String.format("%tF %<tT", Calendar.getInstance(TimeZone.getTimeZone("Z")));
                            case "java":
                                now = new Date();

                                return now.toString();
                            case "simplehuman":
                                // Formats with the JVM's default locale and time zone, so output
                                // differs between hosts.
                                SimpleDateFormat dt1 = new SimpleDateFormat("EEE d MMM HH:mm z");
                                return dt1.format(new Date());
                            // Integer division truncates: 1999 ms after a whole second gives the
                            // same value as 1000 ms after it.
                            case "epoch_s":
                                return "" + (System.currentTimeMillis() / 1000);
                            case "epoch_ms":
                                return "" + System.currentTimeMillis();
                            default:
                                // if invalid subname: print error and return substitution
                                return errorInGetVariable(ignoreErrors,
                                        "Unknown date format. Try rfc3339, rfc3339z, iso8601, epoch_s, epoch_ms or java",
                                        "[[Unknown date format processing var "+propId+"]]");
                        }

                    case "testbed[]":
                    case "testbed":
                        assert "testbed".equals(paramName);

                        // Resolved in a chain: server parameter, then that server's testbed id,
                        // then the Testbed record. Any missing link returns the placeholder text
                        // or throws, depending on ignoreErrors.
                        Integer serverId = testInstance.getServerIdParameter();
                        if (serverId == null) {
                            return errorInGetVariable(ignoreErrors,
                                    "Test instance did not have a \"server\" parameter (and thus no \"testbed\") (error while processing "+propId+")",
                                    "[[Error processing var "+propId+"]]");
                        }
                        Server server;
                        try {
                            // orElseGet(() -> null) turns an absent server into null, so the null
                            // check on the testbed name below covers both a missing server and a
                            // server without a testbed.
                            server = originsService.getFedmonWebApiClient().getById(Server.class, serverId).orElseGet(() -> null);
                        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                            both_log.error("Error while fetching server info", e);
                            return errorInGetVariable(ignoreErrors,
                                    "(paramName=\"" + paramName + "\") Server \"" + serverId + "\" not found due to error contacting web api.",
                                    "[[Error processing var "+propId+"]]");
                        }

                        String testbedName = server == null ? null : server.getTestbedId();
                        if (testbedName == null) {
                            return errorInGetVariable(ignoreErrors,
                                    "Test instance did not have a \"testbed\" parameter (error while processing "+propId+")",
                                    "[[Error processing var "+propId+"]]");
                        }
                        Testbed testbed;
                        try {
                            testbed = originsService.getFedmonWebApiClient().getById(Testbed.class, testbedName).orElseGet(() -> null);
                        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                            both_log.error("Error while fetching testbed info", e);
                            return errorInGetVariable(ignoreErrors,
                                    "(paramName=\"" + paramName + "\") Testbed \"" + testbedName + "\" not found due to error contacting web api.",
                                    "[[Error processing var "+propId+"]]");
                        }
                        if (testbed == null) {
                            return errorInGetVariable(ignoreErrors,
                                    "(paramName=\"" + paramName + "\") Testbed \"" + testbedName + "\" not found.",
                                    "[[Error processing var "+propId+"]]");
                        }

                        switch (paramSubName) {
                            case "url":
                                String ret = testbed.getInterfaceUrl();
                                if (ret == null) {
                                    return errorInGetVariable(ignoreErrors,
                                            "\"" + testbedName + "\" not found.",
                                            "[[Error processing var "+propId+"]]");
                                }
                                if ("".equals(ret)) {
                                    return errorInGetVariable(ignoreErrors,
                                            "\"" + testbedName + "\" has empty URL",
                                            "[[Error processing var "+propId+"]]");
                                }
                                return ret;
                            case "urn":
                                String ret2 = testbed.getDefaultComponentManagerUrn();
                                if (ret2 == null) {
                                    return errorInGetVariable(ignoreErrors,
                                            "\"" + testbedName + "\" has null urn.",
                                            "[[Error processing var "+propId+"]]");
                                }
                                if ("".equals(ret2)) {
                                    return errorInGetVariable(ignoreErrors,
                                            "\"" + testbedName + "\" has empty URN",
                                            "[[Error processing var "+propId+"]]");
                                }
                                return ret2;
                            case "ping_host":
                                return testbed.getPingHost();
                            case "longname":
                                return testbed.getLongName();
                            case "id":
                            case "shortname":
                            case "name":
                                return testbed.getId();
                            case "help_url":
                                return testbed.getHelpUrl();
                            case "info_url":
                                return testbed.getInfoUrl();
                            case "otrs_name":
                                return testbed.getOtrsName();
                            case "organisation_id":
                                return testbed.getOrganisation() == null ? "todo" : testbed.getOrganisation().getId();
                            case "organisation_name":
                                return testbed.getOrganisation() == null ? "todo" : testbed.getOrganisation().getName();
                            case "organisation_url":
                                return testbed.getOrganisation() == null ? "todo" : testbed.getOrganisation().getSiteUrl();
                            case "description":
                                return testbed.getDescription();
                        }
                        // unknown sub name: falls through to the error below

                }
            } else if (paramType != null) {
                // Only the user type is handled here; definition parameters of other types
                // continue to the testinstance and error handling below.
                switch (paramType) {
                    case "user":
                        String username = testInstance.getUserIdParameter();
                        if (username == null) return errorInGetVariable(ignoreErrors, "no user configured for test", "[[no user configure for test]]");

                        Optional<User> userOpt;
                        try {
                            userOpt = originsService.getFedmonWebApiClient().getById(User.class, username);
                        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                            return errorInGetVariable(ignoreErrors,
                                    "configured user \"" + username + "\" not found due to web api exception",
                                    "[[configured user \"" + username + "\" not found due to web api exception]]");
                        }
                        assert userOpt != null;
                        if (!userOpt.isPresent()) {
                            return errorInGetVariable(ignoreErrors,
                                    "configured user \"" + username + "\" not found",
                                    "[[configured user \"" + username + "\" not found]]");
                        }
                        User user = userOpt.get();

                        switch (paramSubName) {
                            case "userauthorityurn":
                                return user.getAuthorityUrn();
                            case "pem":
                                // The pem field always resolves to this fixed error text, so key
                                // material is never placed into substituted text.
                                return "ERROR: may not use pem in variable";
                            case "username":
                                return user.getUsername();
                            case "pemkeyandcertfilename":
                            case "passwordfilename":
                                // Both file-name fields resolve to /dev/null rather than a real
                                // file.
                                return "/dev/null";
                            default:
                                return errorInGetVariable(ignoreErrors,
                                        "field \""+paramSubName+"\" is not valid for \"user\"",
                                        "[[field \""+paramSubName+"\" is not valid for \"user\"]]");
                        }
                }
            } // if paramType != null ... else ...
            // Also reached by typed parameters that matched nothing above. Only testinstance
            // returns from here, and every other name drops to the error report below.
            switch (paramName) {
                case "testinstance":
                    assert testInstance != null;
                    switch (paramSubName) {
                        case "id":
                            return ""+ testInstance.getId();
                        case "name":
                            return testInstance.getName();
                        case "frequency_desc":
                            // The frequency is fetched again on each use. Missing or failing
                            // lookups return descriptive text instead of going through
                            // errorInGetVariable, so these two fields never throw.
                            if (testInstance.getFrequencyId() == null) {
                                return "No frequency for TestInstance "+ testInstance.getId();
                            }
                            try {
                                Optional<Frequency> frequency = fedmonWebApiClient.get(Frequency.class, testInstance.getFrequencyId());
                                if (!frequency.isPresent()) {
                                    return "No Frequency with ID "+testInstance.getFrequencyId();
                                }
                                return frequency.get().getDescription();
                            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                                return "Problem fetching frequency "+testInstance.getFrequencyId();
                            }
                        case "frequency_cron":
                            if (testInstance.getFrequencyId() == null) {
                                return "No frequency for TestInstance "+ testInstance.getId();
                            }
                            try {
                                Optional<Frequency> frequency = fedmonWebApiClient.get(Frequency.class, testInstance.getFrequencyId());
                                if (!frequency.isPresent()) {
                                    return "No Frequency with ID "+testInstance.getFrequencyId();
                                }
                                return frequency.get().getCron();
                            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                                return "Problem fetching frequency "+testInstance.getFrequencyId();
                            }
                        case "enabled":
                            return ""+ testInstance.isEnabled();
                        case "history_url":
                            // The history link is built from the instance id alone, without a web
                            // API call.
                            return "https://monitor.example/history/"+ testInstance.getId();
                        case "json_url":
                            // Returns null when the instance has no URI; replaceVariables then
                            // leaves the placeholder text unchanged.
                            return testInstance.getUri() == null ? null : testInstance.getUri().toASCIIString();

                        default:
                            return errorInGetVariable(ignoreErrors,
                                    "variable \""+propId+"\" not found for testinstance! (paramSubName="+paramSubName+" paramType="+paramType+" paramName="+paramName+")",
                                    "[[Unknown testinstance var "+propId+" ("+paramSubName+")]]");
                    }

            } // end switch paramName
            // Reports definitions that lack the parameter on stderr as well as in the logs, before
            // the common error below.
            if(paramType == null && !specialParameter) {
                both_log.error("paramType not found for paramName=\""+paramName+"\" ("+propId+")");
                both_log.error("   all parameters in testDefinition \""+ testDefinition.getId()+"\":"+ testDefinition.getParameters());
                System.err.println("WARNING: paramType not found for paramName=\"" + paramName + "\" (" + propId + ")");
            }
            both_log.error("No substitution found for param=\""+propId+"\"! (paramType="+paramType+" paramName="+paramName+")");
            return errorInGetVariable(ignoreErrors,
                    "variable \""+propId+"\" not found! (paramType="+paramType+" paramName="+paramName+")",
                    "[[Unknown var "+propId+"]]");
        } else {
            // Expandvars and email-content values go through replaceVariables again, so
            // placeholders inside parameter values are resolved too.
            if (paramType != null) { // if none, this is not a TestDefinition-parameter, but might be a Testinstance-parameter
                switch (paramType) {
                    case "string_expandvars":
                    case "multiline_string_expandvars": {
                        String content = testInstance.getStringParameterOrDefault(paramName, testDefinition);
                        if (content == null) {
                            return errorInGetVariable(ignoreErrors,
                                    "No default or overwritten file-content found for parameter \"" + paramName + "\"",
                                    "[[Error processing var " + propId + "]]");
                        }
                        content = replaceVariables(content, ignoreErrors);
                        return content;
                    }
                    case "email-content": {
                        String content = testInstance.getStringParameterOrDefault(paramName, testDefinition);
                        if (content == null) {
                            return errorInGetVariable(ignoreErrors,
                                    "No default or overwritten file-content found for parameter \"" + paramName + "\"",
                                    "[[Error processing var " + propId + "]]");
                        }
                        return replaceVariables(content, ignoreErrors);
                    }
                }
            }

            String paramNameForSwitch = paramName;

            // There are no named cases, so every remaining name takes the default branch and is
            // read from the instance parameters with the definition default as fallback.
            switch (paramNameForSwitch) {
                default: {
                    String paramVal = testInstance.getStringParameterOrDefault(paramName, testDefinition);
                    if(paramVal == null) {
                        both_log.error(propId + " not found! (paramType=" + paramType + " paramName=" + paramName + "). There is also no test instance parameter with this name.");
                        return errorInGetVariable(ignoreErrors,
                                "variable \"" + propId + "\" not found! (paramType=" + paramType + " paramName=" + paramName + ") There is also no test instance parameter with this name.",
                                "[[Unknown var " + propId + " (paramName="+paramName+")]]");
                    }
                    return paramVal;
                }
            }

        }
    }

    /**
     * @param result where to add note
     * @param note message for the note
     */
    protected static void addNoteToResult(@Nonnull ResultBuilder result, @Nonnull String note) {
        // Keeps notes as a list under "note". Any existing value is cast to List<String> and
        // appended to, so repeated calls collect every note in order.
        Object existing = result.getSubResult("note");
        List<String> target;
        if (existing == null) {
            target = new ArrayList<>();
        } else {
            //noinspection unchecked
            target = (List<String>)existing;
        }
        target.add(note);
        result.addSubResult("note", target);
    }

    /**
     * @param result where to add warning
     * @param warning message for the warning
     */
    protected static void addWarningToResult(@Nonnull ResultBuilder result, @Nonnull String warning) {
        // Same pattern as notes, for the "warning" list.
        Object existing = result.getSubResult("warning");
        List<String> target;
        if (existing == null) {
            target = new ArrayList<>();
        } else {
            //noinspection unchecked
            target = (List<String>)existing;
        }
        target.add(warning);
        result.addSubResult("warning", target);
    }

    /**
     * @param result where to add error
     * @param error message for the error
     */
    protected static void addErrorToResult(@Nonnull ResultBuilder result, @Nonnull String error) {
        // Same pattern as notes, for the "error" list.
        Object existing = result.getSubResult("error");
        List<String> target;
        if (existing == null) {
            target = new ArrayList<>();
        } else {
            //noinspection unchecked
            target = (List<String>)existing;
        }
        target.add(error);
        result.addSubResult("error", target);
    }

    @Nonnull
    protected ResultUploader getResultUploader() {
        return resultUploader;
    }

    /**
     * @param webApiClient the webApiClient to use
     * @param testInstance the parameter in this testInstance will be used
     * @return pem
     */
    @Nonnull
    protected static String getTestUserPem(@Nonnull FedmonWebApiClient webApiClient,
                                           @Nonnull TestInstance testInstance) {
        // Each failure, including a missing user parameter, an unknown user or a user without PEM,
        // is logged and rethrown as a RuntimeException naming the user and instance, with the
        // original as its cause.
        try {
            String userId = testInstance.getUserIdParameter();
            if (userId == null) {
                throw new RuntimeException("User is required by test, but was not configured in test parameters.");
            }
            User user = webApiClient.get(User.class, userId).orElseThrow(() -> new RuntimeException("User \"" + userId + "\" is required by test, but was not found"));
            assert user != null;
            String userPemContent = user.getPrivateKeyAndCertPem();
            if (userPemContent == null) {
                throw new RuntimeException("User \"" + userId + "\" is required by test, and was found, but has no PEM content.");
            }
            return userPemContent;
        } catch (Throwable ex) {
            LOG.error("AutomatedTesterTestCall caught exception while fetching user info. Will see this as failure.", ex);
            throw new RuntimeException("Caught exception while fetching user info for test user \"" + testInstance.getUserIdParameter() + "\" of TestInstance " + testInstance.getId(), ex);
        }
    }

    /**
     * Should log error before returning False
     *
     * @param user Which user to check
     * @param LOG Use to print error if check failed
     * @return True if user certificate is valid
     */
    protected static boolean checkUser(@Nonnull GeniUser user, @Nonnull Logger LOG) {
        // Checks each certificate in the chain against the current time and stops at the first
        // invalid one. i counts the certificates already accepted, so the index logged is
        // zero-based: if the second of three has expired, the message reads "Certificate 1 (of
        // 3)".
        List<X509Certificate> clientCertificateChain = user.getClientCertificateChain();
        int i = 0;
        for (X509Certificate c : clientCertificateChain) {
            try {
                c.checkValidity(new Date());
                i++;
            } catch (CertificateExpiredException e) {
                LOG.error("\nFATAL: Certificate "+i+" (of "+clientCertificateChain.size()+") in the user certificate chain has expired. NotAfter="+ c.getNotAfter()+" now="+new Date()+"\nCannot continue, exiting...");
                return false;
            } catch (CertificateNotYetValidException e) {
                LOG.error("\nFATAL: Certificate "+i+" (of "+clientCertificateChain.size()+") in the user certificate chain is not yet valid. NotBefore="+ c.getNotBefore()+" now="+new Date()+"\nCannot continue, exiting...");
                return false;
            }
        }
        return true;
    }


    /**
     * Wraps the single address in a one-element list for the list overload.
     */
    protected static void sendMail(@Nonnull BasicOriginsService basicOriginsService, @Nonnull String emailAddressTo, @Nonnull String subject, @Nonnull String body, @Nonnull Logger log) {
        sendMail(basicOriginsService, Collections.singletonList(emailAddressTo), subject, body, log);
    }

    /**
     * An empty address list or an invalid sender configuration returns with a warning and sends
     * nothing. An AddressException is reported to the caller's logger and not rethrown.
     */
    protected static void sendMail(@Nonnull BasicOriginsService basicOriginsService, @Nonnull List<String> emailAddresses, @Nonnull String subject, @Nonnull String body, @Nonnull Logger log) {
        if (emailAddresses.isEmpty()) {
            LOG.warn("no email addresses to send to -> will not send email");
            return;
        }
        EmailSender emailSender = basicOriginsService.getEmailSender();
        if (!emailSender.hasValidConfig()) {
            LOG.warn(" !emailSender.hasValidConfig()  -> will not send email");
            return;
        }
        try {
            emailSender.sendTo(emailAddresses, subject, body);
        } catch (AddressException e) {
            log.error("AddressException when queuing mail for "+emailAddresses, e);
        }
    }

    /**
     * This method handles emails and email triggers AFTER the test.
     * This might set r.setNestedSubResult("email","countDay", ...) and r.setNestedSubResult("email","countHour", ...)
     */
    @Nonnull
    private ResultBuilder handleEmail(@Nonnull ResultBuilder r) {
        // Any Throwable in the email logic is recorded in the result under mail.error and never
        // fails the test run. The result is always returned, with email.countDay and
        // email.countHour added when a mail is sent.
        Boolean useAltEmailAddresses;
        try {
            // may return null in case of error getting config
            useAltEmailAddresses = useAltEmailAddresses();
        } catch (Throwable t) {
            both_log.error("Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.", t);
            r.setNestedSubResult("Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.\n" + TextUtil.exceptionToString(t), "mail", "initError");
            // If the admin config lookup throws, alternative addresses are assumed and mail
            // handling goes on. That differs from a null answer, which skips mail.
            useAltEmailAddresses = true; // just guess a value for this
        }

        if (useAltEmailAddresses == null) {
            both_log.warn("Could not determine \"useAltEmailAddresses\" -> Skipping sending emails.");
            return r;
        }

        try {
            Result.ResultStatus testStatus = r.getSummaryStatus();

            TestEmailConfig instanceTestEmailConfig = testInstance.getEmailParameter();
            TestEmailConfigBuilder emailConfigBuilder;
            if (instanceTestEmailConfig == null) {
                // With no email settings on the instance, every value comes from the definition
                // default and the built-in defaults.
                emailConfigBuilder = new TestEmailConfigBuilder(); // empty!
            } else {
                emailConfigBuilder = new TestEmailConfigBuilder(instanceTestEmailConfig);
            }

            if (this.getTestDefinition().getParameter("email") != null && this.getTestDefinition().getParameter("email").getDefaultValue() != null) {
                Object definitionEmailConfigObject = this.getTestDefinition().getParameter("email").getDefaultValue();
                if (!(definitionEmailConfigObject instanceof TestEmailConfig)) {
                    both_log.warn("TestDefinition parameter \"email\" is instance of class \"" + definitionEmailConfigObject.getClass().getName() + "\" instead of instance of TestEmailConfig -> Skipping sending emails.");
                    return r;
                }
                TestEmailConfig definitionEmailConfig = (TestEmailConfig) definitionEmailConfigObject;
                // Applied after the instance values and before the built-in defaults. The limit
                // check further down throws if no limits remain after these merges.
                emailConfigBuilder.fillInDefaults(definitionEmailConfig);
            }
            // built-in defaults: limits and testbed contact addresses
            emailConfigBuilder.fillInDefaults(
                    new TestEmailConfigBuilder()
                            .setLimits(24, 12)
                            .setAddresses(Collections.singletonList("ADD_TESTBED_EMAILS"))
                            .create()
            );

            // Snapshot of the merged configuration; the rest of the method reads only from this
            // object.
            TestEmailConfig testEmailConfig = emailConfigBuilder.create();

            Integer serverId = testInstance.getServerIdParameter();
            Testbed testbed = null;
            Organisation organisation = null;
            // Testbed and organisation are needed only to expand the contact placeholders. A
            // lookup error leaves them null, and their placeholders then expand to no addresses.
            if (serverId != null) {
                try {
                    Server server = fedmonWebApiClient.get(Server.class, serverId).orElse(null);
                    testbed = (server == null || server.getTestbedId() == null) ? null : fedmonWebApiClient.get(Testbed.class, server.getTestbedId()).orElse(null);
                    organisation = (testbed == null || testbed.getOrganisationId() == null) ? null : fedmonWebApiClient.get(Organisation.class, testbed.getOrganisationId()).orElse(null);
                } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                    both_log.error("Error getting Testbed or Organisation for Server "+serverId+" -> will ignore", e);
                }
            }

            List<String> emailAdressesList;
            // The admin setting chooses which of the two address lists is used for this mail.
            if (useAltEmailAddresses) {
                emailAdressesList = this.completeEmailAddresses(testEmailConfig.getAltAddresses(), organisation, testbed);
            } else {
                emailAdressesList = this.completeEmailAddresses(testEmailConfig.getAddresses(), organisation, testbed);
            }

            if (emailAdressesList.isEmpty()) {
                both_log.warn("Will skip sending emails, because no emails specified: " + emailAdressesList);
                return r;
            }

            both_log.debug("Email settings: triggerCount=" + (testEmailConfig.getTriggers() == null ? "null" : testEmailConfig.getTriggers().size()) + " emailAdressesList=" + emailAdressesList);

            List<Result> previousResults = null;
            Result.ResultStatus previousStatus = null; // null for none

            TestEmailConfig.Trigger activatedTrigger = null; // the highest-priority trigger that matched

            // Previous results are fetched only when some trigger is "only for first", because
            // only those triggers need to know whether the status changed.
            if (testEmailConfig.getTriggers() != null && !testEmailConfig.getTriggers().isEmpty()) {
                boolean requiresPrevResultInfo = false;
                for (TestEmailConfig.Trigger trigger : testEmailConfig.getTriggers()) {
                    if (trigger.getOnlyForFirstOrDefault()) {
                        requiresPrevResultInfo = true;
                        break;
                    }
                }
                if (requiresPrevResultInfo) {
                    try {
                        // Fetches the last result of this instance whose status is SUCCESS or
                        // FAILURE. WARNING results are ignored when deciding whether the state
                        // changed.
                        previousResults = fedmonWebApiClient.search(new LastResultFilter(
                                new TestInstanceFilter((int) testInstance.getId()),
                                false,
                                Optional.empty(),
                                Arrays.asList("SUCCESS", "FAILURE")
                                ));
                        both_log.debug("Received " + previousResults.size() + " previous result of this test instance.");

                        assert previousResults.size() <= 1;
                        for (Result tr : previousResults) {
                            assert Objects.equals(tr.getTestInstanceId(), testInstance.getId());
                            // The loop keeps the status of the last entry, and at most one entry
                            // is expected.
                            previousStatus = tr.getSummaryStatus();
                        }
                        both_log.debug("previousStatus=" + previousStatus);
                    } catch (Throwable e) {
                        both_log.error("Failed to fetch previous test result. Cannot determine if this is a new state.", e);
                    }
                }

                // Example: previous FAILURE and current SUCCESS give newStatus and
                // newFailureOrSuccess both true. A current WARNING after FAILURE gives newStatus
                // true but newFailureOrSuccess false. When no previous result is known, any status
                // counts as new.
                boolean newStatus = (previousStatus == null || !testStatus.equals(previousStatus));
                boolean newFailureOrSuccess = newStatus && (testStatus.equals(Result.ResultStatus.FAILURE) || testStatus.equals(Result.ResultStatus.SUCCESS));
                both_log.debug("requiresPrevResultInfo=" + requiresPrevResultInfo + "  newStatus=" + newStatus + "  newFailureOrSuccess=" + newFailureOrSuccess);


                for (TestEmailConfig.Trigger trigger : testEmailConfig.getTriggers()) {
                    assert trigger.getRequiredStatus() != null;
                    // skip triggers that do not match testStatus. If negated, a match is a skip.
                    if ((sameStatus(testStatus, trigger.getRequiredStatus())) == trigger.getNegationOrDefault()) continue;

                    // Skip triggers which don't match "new" conditions (only one email per change of state)
                    if (!newFailureOrSuccess && trigger.getOnlyForFirstOrDefault()) continue;
                    // Example: a negated FAILURE trigger with only-for-first fires on SUCCESS
                    // after FAILURE, a recovery mail. After a previous WARNING it is skipped,
                    // because the state did not leave FAILURE.
                    if (trigger.getOnlyForFirstOrDefault() && trigger.getNegationOrDefault() && (previousStatus == null || !sameStatus(previousStatus, trigger.getRequiredStatus())))
                        continue; // for negated: the previous status needs to match, otherwise the state didn't really change

                    both_log.debug("    -> Trigger activated: " + trigger);
                    // keep the already activated trigger if it has priority:
                    // "only for first" beats the others, non-negated beats negated
                    if (activatedTrigger != null
                            && ((!trigger.getOnlyForFirstOrDefault() && activatedTrigger.getOnlyForFirstOrDefault())
                                || (trigger.getNegationOrDefault() && !activatedTrigger.getNegationOrDefault()))) {
                        // When the flags of both triggers are equal, the skip condition is false,
                        // so the later trigger in the list replaces the earlier one.
                        continue;
                    }
                    activatedTrigger = trigger;
                }
            }

            both_log.debug(" sendEmails=" + (activatedTrigger != null) + " automatedTesterStatus=" + testStatus + "   activatedTrigger=" + activatedTrigger);

            if (activatedTrigger != null) {
                // Without trigger-driven fetching, the last result is fetched here without the
                // status filter, so any status counts for the email counters.
                if (previousResults == null) {
                    previousResults = fedmonWebApiClient.search(new LastResultFilter(
                            new TestInstanceFilter((int) testInstance.getId()),
                            true,
                            Optional.empty(),
                            null // include any status
                            ));
                }

                // email counters are stored in the previous result and reset when the day or hour changes
                long emailCountDay = 0;
                // Starts at 0 and then takes the largest counters stored in the fetched previous
                // results.
                long emailCountHour = 0;

                if (previousResults != null) {
                    DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
                    String lastDay = null;
                    String lastHour = null;
                    // Counters are read from nested email subresults. Day and hour stamps come
                    // from the created time of the last entry, in the default time zone.
                    for (Result tr : previousResults) {
                        emailCountDay = Math.max(fallbackWhenNull(tr.getNestedLongSubResult("email", "countDay"), 0L), emailCountDay);
                        emailCountHour = Math.max(fallbackWhenNull(tr.getNestedLongSubResult("email", "countHour"), 0L), emailCountHour);
                        lastDay = dayFormat.format(tr.getCreated());
                        lastHour = hourFormat.format(tr.getCreated());
                    }
                    Date now = new Date();
                    // Example: a previous result created at 14:50 with countHour 3 and countDay 7,
                    // and the current run at 15:05 on the same day, reset countHour to 0 and keep
                    // countDay 7.
                    if (lastDay != null) {
                        String curDay = dayFormat.format(now);
                        if (!lastDay.equals(curDay)) {
                            emailCountDay = 0;
                        }
                    }
                    if (lastHour != null) {
                        String curHour = hourFormat.format(now);
                        if (!lastHour.equals(curHour)) {
                            emailCountHour = 0;
                        }
                    }


                }

                // Every limit value must be present after the merges; a missing one throws and is
                // recorded under mail.error.
                if (testEmailConfig.getLimits() == null || testEmailConfig.getLimits().getMaxPerHour() == null || testEmailConfig.getLimits().getMaxPerDay() == null) {
                    throw new RuntimeException("bug in TestRunner code: email limits should have been set");
                }
                int maxEmailsPerHour = testEmailConfig.getLimits().getMaxPerHour();
                int maxEmailsPerDay = testEmailConfig.getLimits().getMaxPerDay();

                boolean limitExceeded = false;
                boolean limitAlmostExceeded = false;
                // A limit of 0 or below means unlimited. Example: with maxPerHour 5, countHour 5
                // blocks the mail, while countHour 4 marks the limit as almost reached and the
                // mail is still sent.
                if (maxEmailsPerHour > 0 && emailCountHour >= maxEmailsPerHour) {
                    limitExceeded = true;
                }
                if (maxEmailsPerDay > 0 && emailCountDay >= maxEmailsPerDay) {
                    limitExceeded = true;
                }

                if (maxEmailsPerHour > 0 && emailCountHour == maxEmailsPerHour - 1) {
                    limitAlmostExceeded = true;
                }
                if (maxEmailsPerDay > 0 && emailCountDay == maxEmailsPerDay - 1) {
                    limitAlmostExceeded = true;
                }

                // Counters grow only when a mail will actually be sent.
                if (!limitExceeded) {
                    emailCountHour++;
                    emailCountDay++;
                }

                String details = "";
                if (limitAlmostExceeded || limitExceeded) {
                    details += "\nNOTE: The number of emails alerts sent by this service is limited to " + maxEmailsPerHour + " per hour and " + maxEmailsPerDay + " per day. (0 means no limit)\nThis is email " + emailCountHour + " this hour, and email " + emailCountDay + " today.\nAs at least one of these limits has been reached, no further mails will be sent this hour and/or day.\n\n";
                }

                if (limitExceeded) {
                    both_log.debug("Did not send mail because limit exceeded: " + details);
                } else {
                    // Counters are stored only when non-zero. The next run reads them from this
                    // result's email.countDay and email.countHour.
                    if (emailCountDay != 0)
                        r.setNestedSubResult(emailCountDay, "email", "countDay");
                    if (emailCountHour != 0)
                        r.setNestedSubResult(emailCountHour, "email", "countHour");

                    String testId = testDefinition.getId();
                    // Every mail's details include the result's created time, both as a plain date
                    // and in RFC 3339 form.
                    details += "Date: " + r.getCreated() + "  (= " + RFC3339Util.dateToRFC3339String(r.getCreated()) + ")" + "\n";
                    //If available add some extra info
                    String extraDetails = extraInfoForEmail();
                    if (!extraDetails.isEmpty()) {
                        details += "\n" + extraDetails;
                    }

                    String subject = activatedTrigger.getSubject();
                    String body = activatedTrigger.getBody();

                    // The default subject and body contain placeholders that replaceVariables
                    // fills in below.
                    if (subject == null) {
                        subject = "[Federation Monitor *] " + testId + " " + testStatus + " on <testbed.urn>";
                    }

                    if (body == null) {
                        body = "The Federation Monitor* detected a " + testStatus + " for " + testId + " on testbed <testbed.urn>." + "\n\n" +
                                "<details>" + "\n";
                    }

                    //If user used <details> instead of <detail>
                    body = body.replace("<detail>", details);
                    // Both spellings of the details tag are replaced in the body.
                    body = body.replace("<details>", details);

                    // Details are multi-line, so in the subject the tags are replaced by an error
                    // marker instead.
                    subject = subject.replace("<detail>", "ERR details in subject");
                    subject = subject.replace("<details>", "ERR details in subject");

                    // Substitution runs after the details were inserted, so <...> tags inside
                    // details and extra info are expanded too. ignoreErrors=true turns unknown
                    // placeholders into [[...]] text instead of aborting the mail.
                    subject = replaceVariables(subject, true);
                    body = replaceVariables(body, true);

                    sendMail(originsService, emailAdressesList, subject, body, both_log);
                }
            } else {
                both_log.debug("Skipping sending emails.");
            }
        } catch (Throwable t) {
            both_log.error("Exception while handling email. Will ignore this. Mail might not be sent.", t);
            r.setNestedSubResult("Exception while handling email. Will ignore this. Mail might not be sent.\n"+TextUtil.exceptionToString(t), "mail", "error");
        }
        return r;
    }

    /**
     * Maps a result status to the trigger status enum. Null on either side, or a status other than
     * FAILURE, WARNING or SUCCESS, never matches.
     */
    private static boolean sameStatus(@Nullable Result.ResultStatus actualStatus, @Nullable TestEmailConfig.TestResultStatus expectedStatus) {
        if (actualStatus == null) return false;
        if (expectedStatus == null) return false;
        switch (actualStatus) {
            case FAILURE:
                return expectedStatus == TestEmailConfig.TestResultStatus.FAILURE;
            case WARNING:
                return expectedStatus == TestEmailConfig.TestResultStatus.WARNING;
            case SUCCESS:
                return expectedStatus == TestEmailConfig.TestResultStatus.SUCCESS;
            default:
                return false;
        }
    }

    /**
     * Replaces the placeholder entries (ADD_TESTBED_EMAILS, ADD_ORGANISATION_EMAILS, ADD_FEDMON_...) in the address list by real addresses.
     */
    @Nonnull
    public List<String> completeEmailAddresses(@Nullable List<String> base, @Nullable Organisation organisation, @Nullable Testbed testbed) {
        // Expands placeholders in an address list into addresses. A null base means testbed
        // contacts only, and a testbed with null contacts falls back to organisation contacts. The
        // result comes from a HashSet, so duplicates are merged and order is not kept.
        List<String> organisationEmails = organisation == null ? Collections.emptyList() : organisation.getTechnicalContactEmails();
        List<String> testbedEmails = testbed == null ? Collections.emptyList() : testbed.getTechnicalContactEmails();
        if (base == null) {
            base = Collections.singletonList("ADD_TESTBED_EMAILS");
        }
        // a testbed without its own contacts falls back to the organisation contacts
        if (testbedEmails == null) {
            // This works only because testbed placeholders are resolved before organisation ones.
            // Example: base [ADD_TESTBED_EMAILS] with no testbed contacts yields
            // ADD_ORGANISATION_EMAILS, which the next step replaces with the organisation's
            // addresses.
            testbedEmails = Collections.singletonList("ADD_ORGANISATION_EMAILS");
        }
        if (organisationEmails == null) {
            organisationEmails = Collections.emptyList();
        }
        LOG.debug("completeEmailAddresses base="+base+" testbedEmails="+testbedEmails+" organisationEmails="+organisationEmails);
        assert base != null;
        assert testbedEmails != null;
        assert organisationEmails != null;

        Set<String> res = new HashSet<>();
        res.addAll(base);
        // Both the singular and the plural spelling are accepted for each placeholder.
        if (res.remove("ADD_TESTBED_EMAIL") || res.remove("ADD_TESTBED_EMAILS")) {
            res.addAll(testbedEmails);
        }
        if (res.remove("ADD_ORGANISATION_EMAIL") || res.remove("ADD_ORGANISATION_EMAILS")) {
            res.addAll(organisationEmails);
        }
        boolean addFedmonSender = res.remove("ADD_FEDMON_SENDER_EMAIL") || res.remove("ADD_FEDMON_SENDER_EMAILS");
        boolean addFedmonSenderIfOtherEmails = res.remove("ADD_FEDMON_SENDER_EMAIL_IF_OTHER_EMAILS") || res.remove("ADD_FEDMON_SENDER_EMAILS_IF_OTHER_EMAILS");
        boolean addFedmonAdmin = res.remove("ADD_FEDMON_ADMIN_EMAIL") || res.remove("ADD_FEDMON_ADMIN_EMAILS");
        // Without a valid sender configuration, the service placeholders are removed and not
        // replaced, so they add no addresses.
        if (originsService.getEmailSender().hasValidConfig()) {
            if (addFedmonSender) {
                assert originsService.getEmailSender().getConfig().getRawFrom() != null;
                res.add(originsService.getEmailSender().getConfig().getRawFrom());
            }
            if (addFedmonAdmin) {
                assert originsService.getEmailSender().getConfig().getRawAdminAddresses() != null;
                res.addAll(originsService.getEmailSender().getConfig().getRawAdminAddresses());
            }
            // Checked after the admin addresses were added, so those addresses count as "other
            // emails" for this condition.
            if (addFedmonSenderIfOtherEmails && !res.isEmpty()) {
                assert originsService.getEmailSender().getConfig().getRawFrom() != null;
                res.add(originsService.getEmailSender().getConfig().getRawFrom());
            }
        }
        LOG.debug("completeEmailAddresses res="+res);
        return new ArrayList<>(res);
    }

    /**
     * Thrown by runTestCall when a run should leave no result: call() then uploads nothing and
     * sends no mail.
     */
    public static class NoTestResult extends Exception {}

    /**
     * Unparseable text counts the same as a missing value and gives defaultValue.
     */
    protected boolean getBooleanHelper(@Nullable String val, boolean defaultValue) {
        if(val == null) return defaultValue;
        Boolean res = TextUtil.objectToBoolean(val);
        if (res == null) return defaultValue;
        return res;
    }
    protected boolean getBooleanPropHelper(@Nonnull String key, boolean defaultValue) {
        return getBooleanHelper(originsService.getConfig().getProperty(key), defaultValue);
    }
    protected int getIntegerPropHelper(@Nonnull String key, int defaultValue) {
        return getIntegerHelper(originsService.getConfig().getProperty(key), defaultValue);
    }
    /**
     * Example: "12" gives 12, while "12s" or a value beyond int range gives defaultValue.
     */
    protected static int getIntegerHelper(@Nullable String val, int defaultValue) {
        if(val == null) return defaultValue;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    protected long getLongPropHelper(@Nonnull String key, long defaultValue) {
        return getLongHelper(originsService.getConfig().getProperty(key), defaultValue);
    }
    /**
     * Unboxes a Long, with defaultValue used for null.
     */
    protected static long getLongHelper(@Nullable Long val, long defaultValue) {
        if(val == null) return defaultValue;
        return val;
    }
    protected static long getLongHelper(@Nullable String val, long defaultValue) {
        if(val == null) return defaultValue;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Static, so all runners in the JVM share these three threads. An escalating TimeoutTask holds
     * one thread for its sleeps, up to about 9 s.
     */
    private static final ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(3, ThreadFactoryUtil.getFactory("testrunner-timeout-pool"));

    /**
     * Example: null with fallback 0 gives 0, and 5L gives 5.
     */
    public static long fallbackWhenNull(@Nullable Long value, long fallback) {
        if (value == null) return fallback;
        return value;
    }

    @Nonnull
    public static Integer fallbackWhenNull(@Nullable Integer value, int fallback) {
        if (value == null) return fallback;
        return value;
    }

    @Nonnull
    public static String fallbackWhenNull(@Nullable String value, @Nonnull String fallback) {
        if (value == null) return fallback;
        return value;
    }

    /**
     * Collected during the run by addCustomEmailContent and added to the email details after the
     * date line.
     */
    @Nonnull private String emailCustomContent = "";
    @Nonnull protected String extraInfoForEmail() {
        return emailCustomContent;
    }

    protected void addCustomEmailContent(@Nonnull String line) {
        // Adds a newline when the line lacks one, so each added line ends up on its own line in
        // the mail.
        emailCustomContent += (line.endsWith("\n") ? line : line + "\n");
    }

    /**
     * Replaces each non-nested <...> tag with getVariableValue of its inner text. Example: "Hi
     * <user.username>" becomes "Hi " followed by the configured user's name. With ignoreErrors
     * false, the first unresolvable variable throws and no partial text is returned.
     */
    @Nonnull
    public String replaceVariables(@Nonnull String text, boolean ignoreErrors) {
        Pattern p = Pattern.compile("<([^>]*)>");
        StringBuffer stibu = new StringBuffer();
        Matcher m = p.matcher(text);
        while (m.find()) {
            String var = m.group(1);
            if(var == null) {
                if (ignoreErrors) {
                    m.appendReplacement(stibu, "[[Parse error processing var " + m.group() + "]]");
                    continue;
                } else {
                    throw new RuntimeException("Error processing var " + m.group() + " in \"" + text + "\"");
                }
            }

            String repl = getVariableValue(var, ignoreErrors);
            assert repl != null;
            // When a value resolves to null, appendReplacement is skipped. The tag then stays in
            // the output unchanged, because the next append or appendTail copies it as ordinary
            // text.
            if (repl != null) {
                // values may contain '$' or '\', insert them literally
                m.appendReplacement(stibu, Matcher.quoteReplacement(repl));
            }
        }
        // Copies the text after the last tag, or the whole input when there were no tags.
        m.appendTail(stibu);
        
        return stibu.toString();
    }
}
