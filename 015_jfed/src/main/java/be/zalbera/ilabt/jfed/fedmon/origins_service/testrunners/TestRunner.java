/*
 * Runs one monitoring test as a Callable and adds the shared steps around the test-specific work
 * done by subclasses in runTestCall. call() first arms a watchdog on a private single-thread
 * scheduler. It then opens a per-run console log under a timestamped output directory and marks
 * the task RUNNING through the web API client. Next it runs the test, decides whether to send
 * alert emails (capped per hour and per day), adds timing subresults and queues the Result with
 * the uploader. Other threads read the state through the started, completed and expired flags and
 * the future given by setFuture. Placeholders such as <testbed.urn> in email templates and
 * parameters are resolved by replaceVariables and getVariableValue.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsServiceConfig;
import be.zalbera.ilabt.jfed.fedmon.origins_service.ResultUploader;
import be.zalbera.ilabt.jfed.fedmon.origins_service.TeePrintStream;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TestCallTimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TestCallTimingDebugger.TestCallPhase;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient.FedmonWebApiClientException;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientSmartCache;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result.ResultStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;
import be.zalbera.ilabt.jfed.util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that runs the test and handles the common parts
 */
public abstract class TestRunner implements Callable<Result> {

    /**
     * Class-wide logger. It is also the first value of both_log, so messages written before the
     * per-run log exists go only here.
     */
    private final static Logger LOG = LoggerFactory.getLogger(TestRunner.class);
    /**
     * These references are assigned once in the constructor; the client and uploader are copied
     * from originsService there, not looked up again.
     */
    protected final Task task;
    protected final TestInstance testInstance;
    protected final TestDefinition testDefinition;
    protected final OriginsService originsService;
    protected final ResultUploader resultUploader;
    protected final FedmonWebApiClient fedmonWebApiClient;
    /**
     * Optional; every use in call() and the watchdog checks it for null first.
     */
    private TestCallTimingDebugger timingDebugger;
    /**
     * Both come straight from config, and a relative path is appended to them by plain string
     * concatenation with no separator added. The configured values therefore need their own
     * trailing separator.
     */
    private final String outputDir, outputUrlBase;
    /**
     * Filled lazily, and always together, by the first getTestOutputDir call; null until then.
     */
    private String testOutputDir, testOutputAbsUrlPath;

    /**
     * Read only when seqNumberSet is true, in which case getTestOutputDir adds a "seq<n>/" segment
     * to the path.
     */
    private int seqNumber;
    private boolean seqNumberSet;

    /**
     * Has an effect only if called before the first getTestOutputDir call, because the directory
     * path is computed once and then cached.
     */
    public void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
        seqNumberSet = true;
    }

    /**
     * The asserts are checked only when assertions are enabled. The version check always runs and
     * throws a RuntimeException when the configured TestInstanceFilter rejects this instance's
     * version.
     */
    public TestRunner(Task task, TestInstance testInstance, TestDefinition testDefinition, OriginsService originsService) {
        assert task != null;
        assert testInstance != null;
        assert testDefinition != null;
        assert originsService != null;
        this.task = task;
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
        this.originsService = originsService;
        this.fedmonWebApiClient = originsService.getFedmonWebApiClient();
        this.resultUploader = originsService.getResultUploader();
        //Folder to write test output to
        this.outputDir = originsService.getConfig().getProperty("outputDir");
        //Base URL under which the test output is served
        this.outputUrlBase = originsService.getConfig().getProperty("outputURL");
        seqNumberSet = false;
        // The same check is repeated at the start of call().
        TestInstanceFilter testFilter = originsService.getConfig().getTestInstanceFilter();
        if (!testFilter.matchesVersion(testInstance.getTestVersion())) {
            throw new RuntimeException("Version mismatch bug! " + testInstance.getTestVersion());
        }
        assert fedmonWebApiClient != null;
        assert resultUploader != null;
        assert outputDir != null;
        assert outputUrlBase != null;
    }

    public Task getTask() {
        return task;
    }

    public TestInstance getTestInstance() {
        return testInstance;
    }

    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    public String getTestDefinitionName() {
        return testInstance.getTestDefinitionName();
    }

    public void setTimingDebugger(TestCallTimingDebugger timingDebugger) {
        this.timingDebugger = timingDebugger;
    }

    /**
     * Produces text such as id=42 => name="ping check". The watchdog uses it in its timeout
     * warning.
     */
    public String getTestDescription() {
        if (testInstance == null) {
            return "unknown";
        }
        return "id=" + testInstance.getId() + " => name=\"" + testInstance.getName() + "\"";
    }

    /**
     * Watchdog scheduled by call() once the test's maximum duration has passed. It escalates step
     * by step. First it interrupts the test thread and waits 5 s. Then it cancels the future with
     * interruption and waits 1 s. Then it calls Thread.stop and waits 2 s, and
     * finally calls Thread.stop once more. An InterruptedException during any of these sleeps ends
     * the escalation with no further step.
     */
    private static class TimeoutTask implements Runnable {

        /**
         * The thread that was running call() when the watchdog was scheduled; every escalation
         * step targets it.
         */
        private final Thread thread;
        private final TestRunner testRunner;
        /**
         * Volatile because call() writes it on the test thread while run() reads it on the
         * scheduler thread.
         */
        private volatile boolean cancelled = false;

        public TimeoutTask(Thread thread, TestRunner testCall) {
            this.thread = thread;
            this.testRunner = testCall;
        }

        /**
         * Joins the frames one per line. It yields an empty string when the thread has no frames
         * to report, for example once it has terminated.
         */
        public static String threadToStacktraceString(Thread t) {
            StackTraceElement[] stackTraceElements = t.getStackTrace();
            String res = "";
            for (StackTraceElement e : stackTraceElements) {
                res += (e + "\n");
            }
            return res;
        }

        @Override
        public void run() {
            try {
                // The debugger is told about the timeout before any escalation starts, so the
                // event is recorded even if a later step fails.
                if (testRunner.timingDebugger != null) {
                    testRunner.timingDebugger.informTimeoutTaskExecutionOccured();
                }
                LOG.warn("The timeout for the test (" + testRunner.getTestDescription() + ") has been reached. (" + testRunner.testDefinition.getMaxTestDurationMs() + " ms)");
                // The cancelled flag is set by call() once the test itself has finished; a watchdog
                // that starts after that point leaves the thread alone.
                if (!cancelled) {
                    thread.interrupt();
                    try {
                        Thread.sleep(5000);
                        if (thread.isAlive()) {
                            String stackTraceString = threadToStacktraceString(thread);
                            // Set only when the thread is still alive after the 5 s wait. A test
                            // that exits on the first interrupt is never marked expired.
                            testRunner.expired = true;
                            LOG.warn("Thread failed to cancel within 5 seconds! testCall.finishedTaskSpecificPart=" + testRunner.finishedTaskSpecificPart + " Thread stack trace:\n" + stackTraceString);
                            LOG.warn("Will try to cancel future. This probably won't work either.");
                            // The future is present only if the code that submitted this runner
                            // called setFuture; otherwise this step is skipped.
                            if (testRunner.future != null) {
                                try {
                                    testRunner.future.cancel(true);
                                } catch (Exception e) {
                                    LOG.error("Exception while trying to cancel using future", e);
                                }
                            }
                            // Gives the interrupt from future.cancel(true) one second to take
                            // effect before the forced stop.
                            Thread.sleep(1000);
                            if (thread.isAlive()) {
                                LOG.warn("Will try to force stop thread! (this is an unsafe procedure, which can theoretically cause serious bugs in the entire application! (but it probably won't in this case))");
                                // A ThreadDeath is raised inside the test thread. If it
                                // arrives while runTestCall is still running, the catch of
                                // Throwable in call() turns it into a FAILURE result instead of a
                                // cancelled task.
                                thread.stop();
                                Thread.sleep(2000);
                                if (thread.isAlive()) {
                                    String stackTraceString2 = threadToStacktraceString(thread);
                                    LOG.warn("Thread failed to cancel within 2 seconds of the forced stop! testCall.finishedTaskSpecificPart=" + testRunner.finishedTaskSpecificPart + " Thread stack trace:\n" + stackTraceString2);
                                    LOG.warn("Will try to force stop thread again!");
                                    // This second stop is the last step; nothing checks the thread
                                    // afterwards.
                                    thread.stop();
                                } else {
                                    LOG.debug("Force thread stop was successful");
                                }
                            } else {
                                LOG.debug("Future.cancel() was successful");
                            }
                        } else {
                            LOG.debug("Slept 5 seconds and found that thread had died.");
                        }
                    } catch (InterruptedException ex) {
                        //it seems the TimoutTask was not necessary because the thread finished normally and TestCall.call will cancel this
                        LOG.debug("TimeoutTask was interrupted. (This is probably a good thing! The thread has probably finished now and is cleaning up this timeout thread.)");
                    }
                } else {
                    LOG.warn("Not interrupting task because already cancelled");
                }
            } catch (Throwable t) {
                LOG.error("TimeoutTask failed", t);
            }
        }
    }

    /**
     * Sentinel compared by identity in call(). A subclass that returns exactly this object gets no
     * timing subresults and nothing is queued for upload.
     */
    public static final Result NO_TEST_RESULT = new Result();

    /**
     * Set in call()'s finally once runTestCall has returned or thrown; the watchdog only includes
     * it in its log messages.
     */
    private boolean finishedTaskSpecificPart = false;
    /**
     * One scheduler per runner. call() shuts it down with shutdownNow, which also interrupts a
     * watchdog that is mid-sleep; that is the InterruptedException path in TimeoutTask.run.
     */
    private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * started is set on entry to call() and completed on every exit path of call(). expired is set
     * only by the watchdog.
     */
    private boolean started = false, completed = false, expired = false;
    private long startTime, stopTime;
    private static final String LOG_FILENAME_BASE = "console_log.txt";
    /**
     * Full path of the run's console log. It stays null if log setup never ran, and
     * createBasicTestResult then leaves the result's log fields null.
     */
    private String logFileName;

    /**
     * The file stream is wrapped by testOutputStream, optionally teed to stdout. testLogger writes
     * into testOutputStream.
     */
    private FileOutputStream testFileOutputStream;
    private PrintStream testOutputStream;
    /**
     * both_log starts as the class logger and is switched to a multiplex of testLogger and LOG
     * once the per-run log is open.
     */
    private Logger testLogger, both_log = LOG;
    /**
     * Reset to "" during log setup and extended by addCustomEmailContent. It is handed to
     * handleEmail only if non-empty and is set to null afterwards.
     */
    private String emailCustomContent;

    @Override
    public Result call() {
        // Marked before the version check, so observers see a started runner even when the check
        // throws below.
        started = true;
        final TestInstanceFilter testFilter = originsService.getConfig().getTestInstanceFilter();
        // On mismatch the runner is marked completed and throws before any watchdog, log file or
        // task update exists. This throw is outside the try, so the task is not cancelled.
        if (!testFilter.matchesVersion(testInstance.getTestVersion())) {
            completed = true;
            throw new RuntimeException("Version mismatch bug! " + testInstance.getTestVersion());
        }
        try {
            if (timingDebugger != null) {
                timingDebugger.informStartTaskExecution();
                timingDebugger.timeStartPhase(TestCallPhase.INIT);
            }

            // startTime feeds the duration subresults. The separate start Date feeds the task's
            // start and deadline.
            startTime = System.currentTimeMillis();
            System.out.println("START      " + this.getClass().getName());
            assert testDefinition != null;
            Date start = new Date();

            long timeout = testDefinition.getMaxTestDurationMs();
            TimeUnit timeoutUnit = TimeUnit.MILLISECONDS;
            // Deadline = start + maximum duration, e.g. a start at 10:00:00.000 with 90000 ms
            // gives 10:01:30.000. With a zero or negative duration the deadline is not after the
            // start.
            Date timeoutDate = new Date(start.getTime() + timeoutUnit.toMillis(timeout));
            TimeoutTask timeoutTask;
            ScheduledFuture<?> scheduledTimeout;
            if (timeout > 0) { //TODO don't do this. A timeout should always be sent!
                try {
                    if (timingDebugger != null) {
                        timingDebugger.informTimeoutTaskExecutionValue(timeout, timeoutUnit);
                    }
                    // Captures the thread running call() so the watchdog interrupts this thread,
                    // not the scheduler thread.
                    timeoutTask = new TimeoutTask(Thread.currentThread(), this);
                    scheduledTimeout = timeoutExecutor.schedule(timeoutTask, timeout, timeoutUnit);
                } catch (Exception ex) {
                    LOG.error("Failed to schedule TimeoutTask", ex);
                    scheduledTimeout = null;
                    timeoutTask = null;
                }
            } else {
                scheduledTimeout = null;
                timeoutTask = null;
            }

            if (timingDebugger != null) {
                timingDebugger.timeSwitchPhase(TestCallPhase.INIT, TestCallPhase.TASK_REGISTER);
            }
            try {
                {
                    // getTestOutputDir creates the directory on its first call, so it exists
                    // before the file is opened. A directory creation failure throws a
                    // RuntimeException, which the IOException handler below does not catch; the
                    // outer catch handles it and cancels the task.
                    logFileName = getTestOutputDir() + "console_log.txt";
                    testFileOutputStream = new FileOutputStream(logFileName);
                    PrintStream ps = new PrintStream(testFileOutputStream);
                    final String copyTestOutputToStdout = originsService.getConfig().getProperty("copyTestOutputToStdout");
                    // Only the exact value "true", case-insensitive, enables copying test output
                    // to stdout; any other value or an absent property writes to the file only.
                    if (copyTestOutputToStdout != null && copyTestOutputToStdout.equalsIgnoreCase("true")) {
                        TeePrintStream tee = null;
                        tee = new TeePrintStream(ps, System.out);
                        testOutputStream = tee;
                    } else {
                        testOutputStream = ps;
                    }
                    assert testFileOutputStream != null;
                    assert testOutputStream != null;
                    testLogger = Slf4jHelper.createPrintStreamLogger(testOutputStream, Slf4jHelper.Level.DEBUG);
                    emailCustomContent = "";
                    // The task's log field points at the URL of the log file, built from the same
                    // relative path as the file.
                    task.setLog(getTestOutputAbsUrlPath() + "console_log.txt");
                }
            } catch (IOException ex) {
                LOG.error("Error setting up test logging streams. Will abort", ex);
                try {
                    if (testOutputStream != null) {
                        testOutputStream.close();
                    }
                    if (testFileOutputStream != null) {
                        testFileOutputStream.close();
                    }
                } catch (IOException ex2) {
                    LOG.warn("Error closing file output stream. (ignored)", ex2);
                }
                testFileOutputStream = null;
                testOutputStream = null;
                testLogger = null;
                task.setLog("Error setting up logger");
                throw ex;
            }
            // From here on, every both_log message goes to both the per-run file and the class
            // logger.
            both_log = Slf4jHelper.createMultiplexLogger(testLogger, LOG);

            //Mark the task as running before the test itself starts
            try {
                task.setStart(start);
                task.setDeadline(timeoutDate);
                task.setState(Task.State.RUNNING);
                both_log.debug("Changing Task from CREATED to RUNNING...");
                // If this update fails, the RuntimeException reaches the outer catch, which tries
                // to mark the task CANCELLED with a second update.
                fedmonWebApiClient.updateTask(task);
            } catch (Exception ex) {
                both_log.error("Failure updating task before start", ex);
                throw new RuntimeException("Failure updating task before start. Will abort run.");
            }

            if (timingDebugger != null) {
                timingDebugger.timeSwitchPhase(TestCallPhase.TASK_REGISTER, TestCallPhase.TASK_SPECIFIC);
            }
            Result testResult;
            try {
                both_log.debug("Calling runTestCall...");
                // The subclass receives the per-run logger and stream, not both_log, so its output
                // lands only in the run's own log (and stdout if teed).
                testResult = runTestCall(testLogger, testOutputStream);
                both_log.debug("runTestCall returned.");
                if (testResult == null) {
                    if (testLogger != null) {
                        testLogger.error("Framework failure: runTestCall() returned null instead of Result.");
                    }
                    // A null result is replaced by the subclass's initResult() default; its
                    // summary is whatever initResult sets.
                    testResult = initResult();
                }
                // Email handling runs only after a normal return. Both exception branches below
                // skip it, yet still upload their FAILURE result.
                testResult = handleEmail(testResult, (emailCustomContent.isEmpty() ? null : emailCustomContent));
                emailCustomContent = null;
            } catch (InterruptedException t) {
                both_log.error("An InterruptedException occured in runTestCall()", t);
                if (testLogger != null) {
                    testLogger.error("Framework failure: An InterruptedException occured in runTestCall()", t);
                }
                testResult = initResult();
                testResult.setSummary(Result.ResultStatus.FAILURE);
            } catch (Throwable t) {
                both_log.error("An exception occured in runTestCall()", t);
                if (testLogger != null) {
                    testLogger.error("Framework failure: An exception occured in runTestCall()", t);
                }
                testResult = initResult();
                testResult.setSummary(Result.ResultStatus.FAILURE);
            } finally {
                // Runs on every outcome of runTestCall. It flushes the log so the file holds all
                // test output before the result is queued.
                finishedTaskSpecificPart = true;
                if (timingDebugger != null) {
                    timingDebugger.timeStopAnyPhase();
                    timingDebugger.timeStartPhase(TestCallPhase.FINISH);
                }
                try {
                    if (testOutputStream != null) {
                        testOutputStream.flush();
                    }
                    if (testFileOutputStream != null) {
                        testFileOutputStream.flush();
                    }
                } catch (IOException ex2) {
                    both_log.warn("Error flushing file output stream. (ignored)", ex2);
                }
            }
            if (scheduledTimeout != null) {
                // The flag is set before cancel(false). A watchdog that has not yet started then
                // stops at its cancelled check. One that is already past the check is not
                // interrupted by cancel(false), only later by shutdownNow in the finally.
                timeoutTask.cancelled = true;
                try {
                    scheduledTimeout.cancel(false);
                } catch (Exception ex) {
                    both_log.error("Failed to cancel TimeoutTask", ex);
                }
            }
            stopTime = System.currentTimeMillis();
            long durationMs = stopTime - startTime;

            // Identity check: only the exact NO_TEST_RESULT instance skips the task id and the
            // startTime, stopTime and duration subresults, which are stored as decimal strings of
            // epoch milliseconds.
            if (testResult != NO_TEST_RESULT) {
                testResult.setTaskId(task == null ? null : task.getId());
                testResult.addSubResult("startTime", startTime + "");
                testResult.addSubResult("stopTime", stopTime + "");
                testResult.addSubResult("duration", "" + durationMs);
            }

            {
                both_log.debug("Uploading Task Result...");
                if (testResult != NO_TEST_RESULT) {
                    // The result is only queued here; the uploader sends it on its own schedule.
                    getResultUploader().addResultToQueue(testResult);
                }
            }

            // Splits the duration for display, e.g. 125678 ms gives 678 ms, 125 s, then 2 min and
            // 5 s: "2 min 5 s 678 ms (= 125678 ms)".
            long durationPartMs = durationMs % 1000;
            long durationPartS = durationMs / 1000;
            long durationPartMin = durationPartS / 60;
            durationPartS = durationPartS % 60;
            String durationString = durationPartMin + " min " + durationPartS + " s " + durationPartMs + " ms   (= " + durationMs + " ms)";
            if (testResult != NO_TEST_RESULT) {
                both_log.info("Task FINISHED   " + this.getClass().getName() + " -> " + testResult.getSummary() + "    duration: " + durationString + "");
            } else {
                both_log.info("Task FINISHED (NO RESULT)  " + this.getClass().getName() + " -> " + testResult.getSummary() + "    duration: " + durationString + "");
            }

            completed = true;
            return testResult;
        } catch (Throwable t) {
            completed = true;
            both_log.error("Uncaught exception in TestRunner. Will cancel Task.", t);
            try {
                task.setState(Task.State.CANCELLED);
                fedmonWebApiClient.updateTask(task);
            } catch (Exception ex) {
                both_log.error("Failure aborting task after uncaught exception in TestRunner. Will abort run.", ex);
                throw new RuntimeException("Failure aborting task after uncaught exception in TestRunner. Will abort run.", ex);
            }
            throw new RuntimeException("Unhandled exception in TestRunner.call()", t);
        } finally {
            // Runs on every path after the version check. shutdownNow stops the scheduler and
            // interrupts a watchdog still running. The streams are then closed and nulled, so the
            // log setup error path and this block never close them twice.
            timeoutExecutor.shutdownNow();
            if (timingDebugger != null) {
                timingDebugger.timeStopPhase(TestCallPhase.FINISH);
                timingDebugger.informStopTaskExecution();
            }
            both_log.debug("TestRunner.call() finished.");
            try {
                if (testOutputStream != null) {
                    testOutputStream.close();
                    testOutputStream = null;
                }
                if (testFileOutputStream != null) {
                    testFileOutputStream.close();
                    testFileOutputStream = null;
                }
            } catch (IOException ex2) {
                both_log.warn("Error closing file output stream. (ignored)", ex2);
            }
        }
    }

    /**
     * Subclasses perform the test here, logging through log and out. They may return a Result,
     * NO_TEST_RESULT or null (replaced by initResult), or throw; a throw becomes a FAILURE result
     * in call().
     */
    public abstract Result runTestCall(Logger log, PrintStream out) throws InterruptedException;

    /**
     * Tri-state result: null means send no email (admin config unreadable, null, or emails
     * disabled). true selects the alt_emails parameter and false selects the emails parameter.
     */
    public Boolean useAltEmailAddresses() {
        Admin adminConf = null;
        try {
            adminConf = fedmonWebApiClient.getAdminConfig();
        } catch (FedmonWebApiClientException e) {
            both_log.error("Error getting admin config", e);
            return null;
        }
        if (adminConf == null) {
            both_log.error("Error getting admin config: adminConf=null");
            return null;
        }
        if (adminConf.getDisableEmails()) {
            both_log.debug("Admin option disable_emails set");
            return null;
        }
        boolean res = adminConf.getUseAltEmails();
        both_log.debug("Using alternative email addresses: " + res);
        return res;
    }

    private Result handleEmail(Result r, String extraDetails) {
        // An aggregating runner returns the result untouched, because its child runs already did
        // their own email handling.
        if (this instanceof ResultAggregatorTestRunner) {
            //do not duplicate email logic.
            //child TestCall's already did email logic
            return r;
        }

        Boolean useAltEmailAddresses = null;
        try {
            useAltEmailAddresses = useAltEmailAddresses();
        } catch (Throwable t) {
            both_log.error("Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.", t);
            r.addSubResult("preMailError", "Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.\n" + TextUtil.exceptionToString(t));
            // Only an exception, not a returned null, leads here. The run then falls back to the
            // alternative addresses and records the error as the preMailError subresult.
            useAltEmailAddresses = true;
        }
        if (useAltEmailAddresses == null) {
            both_log.info("Skipping sending emails.");
            return r;
        }
        try {
            ResultStatus testStatus = r.getSummaryStatus();
            // Each of the six email flags comes from the instance parameter or the definition
            // default; a missing value counts as false.
            Boolean emailOnFailure = testInstance.getBooleanParameterOrDefault("email_on_failure", testDefinition);
            if (emailOnFailure == null) {
                emailOnFailure = false;
            }
            Boolean emailOnWarning = testInstance.getBooleanParameterOrDefault("email_on_warning", testDefinition);
            if (emailOnWarning == null) {
                emailOnWarning = false;
            }
            Boolean emailOnSuccess = testInstance.getBooleanParameterOrDefault("email_on_success", testDefinition);
            if (emailOnSuccess == null) {
                emailOnSuccess = false;
            }
            String emailAdresses;
            if (useAltEmailAddresses) {
                emailAdresses = testInstance.getParameterOrDefault("alt_emails", testDefinition);
            } else {
                emailAdresses = testInstance.getParameterOrDefault("emails", testDefinition);
            }
            Boolean emailOnNewSuccess = testInstance.getBooleanParameterOrDefault("email_on_new_success", testDefinition);
            if (emailOnNewSuccess == null) {
                emailOnNewSuccess = false;
            }
            Boolean emailOnNewWarning = testInstance.getBooleanParameterOrDefault("email_on_new_warning", testDefinition);
            if (emailOnNewWarning == null) {
                emailOnNewWarning = false;
            }
            Boolean emailOnNewFailure = testInstance.getBooleanParameterOrDefault("email_on_new_failure", testDefinition);
            if (emailOnNewFailure == null) {
                emailOnNewFailure = false;
            }
            both_log.debug("Email settings: emailOnFailure=" + emailOnFailure + " emailOnWarning=" + emailOnWarning + " emailOnSuccess=" + emailOnSuccess + " emailOnNewFailure=" + emailOnNewFailure + " emailOnNewWarning=" + emailOnNewWarning + " emailOnNewSuccess=" + emailOnNewSuccess + " emailAdresses=" + emailAdresses);
            List<Result> previousResults = null;
            ResultStatus previousStatus = null;
            // The previous result is fetched only when one of the "new" flags is set. At most one
            // last result is expected, and previousStatus stays null when there is none or the
            // fetch fails.
            if (emailOnNewSuccess || emailOnNewWarning || emailOnNewFailure) {
                try {
                    previousResults = fedmonWebApiClient.getLastResults(new TestInstanceFilter(testInstance.getId()), true, Optional.empty(), null);
                    both_log.debug("Received " + previousResults.size() + " previous result of this test instance.");
                    assert previousResults.size() <= 1;
                    for (Result tr : previousResults) {
                        assert tr.getTestInstanceId() == testInstance.getId();
                        previousStatus = tr.getSummaryStatus();
                    }
                    both_log.debug("previousStatus=" + previousStatus);
                } catch (Throwable t) {
                    both_log.error("Failed to fetch previous test result. Cannot determine if this is a new state.", t);
                }
            }
            // An unknown previous status counts as new, so a first run or a failed fetch also
            // triggers the email_on_new_* flags. Example: previous WARNING and current FAILURE
            // gives newStatus true.
            boolean newStatus = (previousStatus == null || !testStatus.equals(previousStatus));
            boolean sendEmails = false;
            String mid = null;
            // mid picks the template parameter suffix, e.g. email_fail_subject. A status other
            // than FAILURE, WARNING or SUCCESS leaves mid null and sendEmails false, so no mail is
            // sent.
            if (testStatus.equals(Result.ResultStatus.FAILURE)) {
                if (emailOnFailure) {
                    sendEmails = true;
                }
                if (newStatus && emailOnNewFailure) {
                    sendEmails = true;
                }
                mid = "fail";
            }
            if (testStatus.equals(Result.ResultStatus.WARNING)) {
                if (emailOnWarning) {
                    sendEmails = true;
                }
                if (newStatus && emailOnNewWarning) {
                    sendEmails = true;
                }
                mid = "warn";
            }
            if (testStatus.equals(Result.ResultStatus.SUCCESS)) {
                if (emailOnSuccess) {
                    sendEmails = true;
                }
                if (newStatus && emailOnNewSuccess) {
                    sendEmails = true;
                }
                mid = "success";
            }
            both_log.debug("newStatus=" + newStatus + " sendEmails=" + sendEmails + " automatedTesterStatus=" + testStatus + " mid=" + mid);
            if (emailAdresses != null && !emailAdresses.isEmpty()) {
                // The address list is split on commas as-is, with no trimming. A value made only
                // of commas such as ",," splits into an empty list, which the check below catches.
                List<String> emailAdressesList = Arrays.asList(emailAdresses.split(","));
                if (emailAdressesList.isEmpty()) {
                    both_log.warn("Will skip sending emails, because no emails specified: \"" + emailAdresses + "\"");
                    sendEmails = false;
                }
                String details = "";
                if (sendEmails) {
                    if (previousResults == null) {
                        // Fetched here when the earlier "new status" step did not already load it.
                        previousResults = fedmonWebApiClient.getLastResults(new TestInstanceFilter(testInstance.getId()), true, Optional.empty(), null);
                    }
                    long emailCountDay = 0;
                    long emailCountHour = 0;
                    if (previousResults != null) {
                        DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
                        String lastDay = null;
                        String lastHour = null;
                        // Takes the highest counters stored on the previous results, and the day
                        // and hour of the last one in the default time zone. Example: last result
                        // at 14:40 with emailCountHour 2, now 15:05, so the hour counter restarts
                        // at 0 while the day counter is kept.
                        for (Result tr : previousResults) {
                            emailCountDay = Math.max(tr.getLongSubResult("emailCountDay", (long) 0), emailCountDay);
                            emailCountHour = Math.max(tr.getLongSubResult("emailCountHour", (long) 0), emailCountHour);
                            lastDay = dayFormat.format(tr.getCreated());
                            lastHour = hourFormat.format(tr.getCreated());
                        }
                        Date now = new Date();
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

                    // A missing or unparsable limit becomes 0, which means no limit.
                    long maxEmailsPerHour = getLongHelper(testInstance.getParameterOrDefault("email_max_per_hour", testDefinition), (long) 0);
                    long maxEmailsPerDay = getLongHelper(testInstance.getParameterOrDefault("email_max_per_day", testDefinition), (long) 0);
                    boolean limitExceeded = false;
                    boolean limitAlmostExceeded = false;
                    // Example with a limit of 3 per hour: at counts 0 and 1 the mail is sent. At
                    // count 2 the limit is almost reached, so the mail is sent with the note and
                    // the counter becomes 3. At count 3 the limit is exceeded, nothing is sent and
                    // the counter stays at 3.
                    if (maxEmailsPerHour > 0) {
                        if (emailCountHour >= maxEmailsPerHour) {
                            limitExceeded = true;
                        }
                    }
                    if (maxEmailsPerDay > 0) {
                        if (emailCountDay >= maxEmailsPerDay) {
                            limitExceeded = true;
                        }
                    }

                    if (maxEmailsPerHour > 0) {
                        if (emailCountHour == (maxEmailsPerHour - 1)) {
                            limitAlmostExceeded = true;
                        }
                    }
                    if (maxEmailsPerDay > 0) {
                        if (emailCountDay == (maxEmailsPerDay - 1)) {
                            limitAlmostExceeded = true;
                        }
                    }
                    // Counters are increased only for a mail that will actually be sent.
                    if (!limitExceeded) {
                        emailCountHour++;
                        emailCountDay++;
                    }
                    if (limitAlmostExceeded || limitExceeded) {
                        details += "\nNOTE: The number of emails alerts sent by this service is limited to " + maxEmailsPerHour + " per hour and " + maxEmailsPerDay + " per day. (0 means no limit)\n"
                                + "This is email " + emailCountHour + " this hour, and email " + emailCountDay + " today.\n"
                                + "As at least one of these limits has been reached, no further mails will be sent this hour and/or day.\n\n";
                    }
                    if (limitExceeded) {
                        both_log.debug("Did not send mail because limit exceeded: " + details);
                        sendEmails = false;
                    }
                    // Counters are stored on this result so the next run can read them back. A run
                    // that does not reach this block stores none, and the next run then reads 0
                    // from it.
                    if (emailCountDay != 0) {
                        r.addSubResult("emailCountDay", emailCountDay + "");
                    }
                    if (emailCountHour != 0) {
                        r.addSubResult("emailCountHour", emailCountHour + "");
                    }
                }

                if (sendEmails && mid != null) {
                    String testName = testDefinition.getName();
                    // The details text holds the optional limit note, then the creation date of
                    // the result, then any custom content from runTestCall.
                    details += "Date: " + r.getCreated() + "  (= " + RFC3339Util.dateToRFC3339String(r.getCreated()) + ")\n";
                    if (extraDetails != null) {
                        details += "\n" + extraDetails;
                    }
                    String subject = testInstance.getParameterOrDefault("email_" + mid + "_subject", testDefinition);
                    String body = testInstance.getParameterOrDefault("email_" + mid + "_body", testDefinition);
                    if (subject == null) {
                        // The default templates use <testbed.urn> and <details>, which are filled
                        // by the substitutions below.
                        subject = "[Federation Monitor *] " + testName + " " + testStatus + " on <testbed.urn>";
                    }
                    if (body == null) {
                        body = "The Federation Monitor* detected a " + testStatus + " for " + testName + " on testbed <testbed.urn>.\n\n"
                                + "<details>\n";
                    }
                    // Both <detail> and <details> are accepted in the body. In the subject they
                    // become a fixed error marker, so multi-line details never reach the subject.
                    body = body.replace("<detail>", details);
                    body = body.replace("<details>", details);
                    subject = subject.replace("<detail>", "ERR details in subject");
                    subject = subject.replace("<details>", "ERR details in subject");
                    // Runs after the details are inserted, so any <...> text inside the details is
                    // also treated as a variable. With ignoreErrors true, unresolved variables
                    // become bracketed markers instead of exceptions.
                    subject = replaceVariables(subject, true);
                    body = replaceVariables(body, true);
                    for (String email : emailAdressesList) {
                        sendMail(originsService.getConfig(), email, subject, body, both_log);
                    }
                } else {
                    both_log.debug("Skipping sending emails. sendEmails=" + sendEmails + " mid=" + mid);
                }
            }
        } catch (Throwable t) {
            // Any failure in email handling is logged and stored as the mailError subresult; the
            // result itself is still returned and uploaded.
            both_log.error("Exception while handling email. Will ignore this. Mail might not be sent.", t);
            r.addSubResult("mailError", "Exception while handling email. Will ignore this. Mail might not be sent.\n" + TextUtil.exceptionToString(t));
        }
        return r;
    }

    /**
     * Returns the default for null or for a text that TextUtil.objectToBoolean cannot turn into a
     * Boolean.
     */
    protected boolean getBooleanHelper(String val, boolean defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        Boolean res = TextUtil.objectToBoolean(val);
        if (res == null) {
            return defaultValue;
        } else {
            return res;
        }
    }

    protected boolean getBooleanPropHelper(String key, boolean defaultValue) {
        return getBooleanHelper(originsService.getConfig().getProperty(key), defaultValue);
    }

    protected int getIntegerPropHelper(String key, int defaultValue) {
        return getIntegerHelper(originsService.getConfig().getProperty(key), defaultValue);
    }

    /**
     * Returns the parsed value or the default, e.g. "12" gives 12 while "12.5" and "abc" give
     * defaultValue.
     */
    protected static int getIntegerHelper(String val, int defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    protected long getLongPropHelper(String key, long defaultValue) {
        return getLongHelper(originsService.getConfig().getProperty(key), defaultValue);
    }

    /**
     * Unboxes the value, or returns the default for null.
     */
    protected static long getLongHelper(Long val, long defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        return val;
    }

    /**
     * Used for the email limits: "5" gives 5, and null or non-numeric text gives the default.
     */
    protected static long getLongHelper(String val, long defaultValue) {
        if (val == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * must be called in runTestCall before addition to the email is needed
     */
    protected void addCustomEmailContent(String line) {
        // Adds a newline only when the line lacks one, e.g. "a" followed by "b\n" gives "a\nb\n".
        emailCustomContent = emailCustomContent + (line.endsWith("\n") ? line : (line + "\n"));
    }

    /**
     * should be called first in runTestCall for accurate directory naming
     */
    protected String getTestOutputDir() {
        // Computed once and reused by every later call. The path is
        // <definition>/<id>/[seq<n>/]<year>/<month>/<day>/<h>:<m>:<s>.<ms>/ in local time, with
        // unpadded fields and Calendar's zero-based month increased by 1, e.g. a time of
        // 9:05:03.040 gives "9:5:3.40".
        if (testOutputDir == null || testOutputAbsUrlPath == null) {
            Calendar now = Calendar.getInstance(); //TimeZone = local
            String testPath = testInstance.getTestDefinitionName() + "/" + testInstance.getId() + "/";
            if (seqNumberSet) {
                testPath += "seq" + seqNumber + "/";
            }
            testPath += (now.get(Calendar.YEAR)) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE) + "/" + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + "." + now.get(Calendar.MILLISECOND) + "/";
            // The same relative path is appended to both bases, so a file written under
            // testOutputDir is served at the matching URL.
            testOutputDir = outputDir + testPath;
            testOutputAbsUrlPath = outputUrlBase + testPath;
            File testOutputDirFile = new File(testOutputDir);
            if (!testOutputDirFile.exists()) {
                // A failed directory creation throws a RuntimeException; the cached paths are
                // already set by then, so a later call skips this block.
                if (!testOutputDirFile.mkdirs()) {
                    throw new RuntimeException("Failed to create directory \"" + testOutputDir + "\"");
                }
            }
            assert testOutputDir.endsWith("/");
        }
        assert testOutputDir != null;
        assert testOutputAbsUrlPath != null;
        if (testOutputDir == null) {
            throw new IllegalStateException("getTestOutputDir should have initialised testOutputDir.");
        }
        return testOutputDir;
    }

    protected String getTestOutputAbsUrlPath() {
        if (testOutputAbsUrlPath == null) {
            // Called for its side effect of filling both cached paths.
            getTestOutputDir(); //sets up vars
        }
        return testOutputAbsUrlPath;
    }

    public String replaceVariables(String text, boolean ignoreErrors) {
        // Matches <...> with no '>' inside, e.g. "Run <testinstance.name> on <testbed.urn>" yields
        // two lookups.
        Pattern p = Pattern.compile("<([^>]*)>"); //TODO make sure subresults use a format that doesn't conflict with this (such as##anyvarhere##)
        StringBuffer stibu = new StringBuffer();
        Matcher m = p.matcher(text);
        while (m.find()) {
            String var = m.group(1);
            if (var == null) {
                if (!ignoreErrors) {
                    throw new RuntimeException("Error processing var " + m.group() + " in \"" + text + "\"");
                } else {
                    m.appendReplacement(stibu, "[[Parse error processing var " + m.group() + "]]");
                }
            }
            // Each value comes from getVariableValue. quoteReplacement makes '$' and '\' in values
            // literal, so they are not read as group references.
            String repl = getVariableValue(var, ignoreErrors); //also throws exceptions
            assert repl != null;
            m.appendReplacement(stibu, Matcher.quoteReplacement(repl));
        }
        // Copies the text after the last match, so text without placeholders is returned
        // unchanged.
        m.appendTail(stibu);
        return stibu.toString();
    }

    protected Result createBasicTestResult(Integer returnValue) {
        // Called first so that the output directory and URL exist before the log URL is built.
        getTestOutputDir();
        Result t = new Result(
                (task == null ? null : task.getId()),
                new Timestamp(System.currentTimeMillis()),
                null,
                (logFileName != null ? logFileName : null),
                (logFileName != null ? (getTestOutputAbsUrlPath() + "console_log.txt") : null),
                null,
                new HashMap<>(),
                testInstance.getId(),
                testInstance.getTestDefinitionName(),
                testInstance.getTestVersion(),
                testInstance.getName(),
                testInstance.getEnabled()
        );
        if (returnValue != null) {
            t.addSubResult("returnValue", returnValue + "");
        }
        return t;
    }

    /**
     * call() uses this default result when runTestCall returns null or throws.
     */
    protected abstract Result initResult();

    /**
     * An absent am_api parameter defaults to "2".
     */
    public String getAmApiVersion() {
        String res = testInstance.getParameterOrDefault("am_api", testDefinition);
        if (res == null) {
            return "2";
        } else {
            return res;
        }
    }

    private String errorInGetVariable(boolean ignoreErrors, String msg) {
        return errorInGetVariable(ignoreErrors, msg, null, "ERROR in variable");
    }

    private String errorInGetVariable(boolean ignoreErrors, String msg, String returnVal) {
        return errorInGetVariable(ignoreErrors, msg, null, returnVal);
    }

    private String errorInGetVariable(boolean ignoreErrors, String msg, Exception ex) {
        return errorInGetVariable(ignoreErrors, msg, ex, "ERROR in variable");
    }

    /**
     * With ignoreErrors the message is logged and returnVal, a visible marker, is returned.
     * Otherwise a RuntimeException carrying ex, which may be null, is thrown.
     */
    private String errorInGetVariable(boolean ignoreErrors, String msg, Exception ex, String returnVal) {
        if (ignoreErrors) {
            both_log.error(msg);
            return returnVal;
        } else {
            throw new RuntimeException(msg, ex);
        }
    }

    /**
     * Resolution order: "now.*" time formats, then testbed or user fields by parameter type, then
     * testinstance fields. Without a subname it tries file-content, email-content, output-dir and
     * finally the raw parameter value. Example: "testbed.urn" looks up the testbed named by the
     * instance's "testbed" parameter and returns its component manager.
     */
    protected String getVariableValue(String propId, boolean ignoreErrors) {
        assert propId != null;
        //propId is the variable name, of the form <name> or <name.subname>
        String[] s = propId.split(Pattern.quote("."));
        // Splits on a literal dot; only the first two parts are used, so "a.b.c" is resolved as
        // "a.b".
        String paramName = s[0];
        assert paramName != null;

        boolean specialParameter = false;
        if (paramName.equals("now")) {
            specialParameter = true;
        }
        // "now" skips the type lookup. A missing type is logged but not fatal; the branches below
        // may still resolve the name.
        String paramType = specialParameter ? null : testDefinition.getParameterType(paramName);
        if (paramType == null && !specialParameter) {
            both_log.error("paramType not found for paramName=\"" + paramName + "\" (" + propId + ")");
            both_log.error("   all parameters in testDefinition \"" + testDefinition.getName() + "\":" + testDefinition.getParameters());
            System.err.println("WARNING: paramType not found for paramName=\"" + paramName + "\" (" + propId + ")");
        }
        if (s.length > 1) {
            String paramSubName = s[1];
            if (specialParameter) {
                switch (paramName) {
                    case "now":
                        switch (paramSubName) {
                            case "rfc3339":
                                return RFC3339Util.dateToRFC3339String(new Date(), false);
                            case "rfc3339z":
                                return RFC3339Util.dateToRFC3339String(new Date(), true);
                            case "iso8601":
                                // Both formats use UTC: iso8601 gives date, 'T', time and a
                                // trailing 'Z'; unsafe_utc gives date and time separated by a
                                // space, with no zone marker.
                                return String.format("%tFT%<tTZ", Calendar.getInstance(TimeZone.getTimeZone("Z")));
                            case "unsafe_utc":
                                return String.format("%tF %<tT", Calendar.getInstance(TimeZone.getTimeZone("Z")));
                            case "java":
                                return new Date().toString();
                            case "epoch_s":
                                return (System.currentTimeMillis() / 1000) + "";
                            case "epoch_ms":
                                return System.currentTimeMillis() + "";
                            default:
                                return errorInGetVariable(ignoreErrors, "Unknown date format. Try rfc3339, rfc3339z, iso8601, epoch_s, epoch_ms or java", "[[Unknown date format processing var " + propId + "]]");
                        }
                }
            }
            // A parameter type other than testbed, testbed[] or user falls through to the
            // testinstance switch below.
            if (paramType != null) {
                switch (paramType) {
                    case "testbed[]":
                    case "testbed":
                        assert "testbed".equals(paramName);
                        // Always reads the parameter literally named "testbed", whatever its
                        // declared type.
                        String testbedName = this.testInstance.getParameter("testbed");
                        if (testbedName == null) {
                            return errorInGetVariable(ignoreErrors, "Test instance did not have a \"testbed\" parameter (error while processing " + propId + ")", "[[Error processing var " + propId + "]]");
                        }
                        Testbed testbed = null;
                        try {
                            testbed = originsService.getFedmonWebApiClient().getTestbed(testbedName).orElseGet(() -> null);
                        } catch (FedmonWebApiClientException ex) {
                            both_log.error("Error while fetching testbed info", ex);
                            return errorInGetVariable(ignoreErrors, "(paramType=\"" + paramType + "\" paramName=\"" + paramName + "\") Testbed \"" + testbedName + "\" not found due to error contacting web api.", "[[Error processing var " + propId + "]]");
                        }
                        if (testbed == null) {
                            return errorInGetVariable(ignoreErrors, "(paramType=\"" + paramType + "\" paramName=\"" + paramName + "\") Testbed \"" + testbedName + "\" not found.", "[[Error processing var " + propId + "]]");
                        }
                        // A subname not listed here leaves this switch. The break then sends it to
                        // the paramName switch below, which reports it as an unknown variable.
                        switch (paramSubName) {
                            case "url":
                                String ret = testbed.getIface();
                                if (ret == null) {
                                    return errorInGetVariable(ignoreErrors, paramType + " \"" + testbedName + "\" not found.", "[[Error processing var " + propId + "]]");
                                }
                                if ("".equals(ret)) {
                                    return errorInGetVariable(ignoreErrors, paramType + " \"" + testbedName + "\" has empty URL", "[[Error processing var " + propId + "]]");
                                }
                                return ret;
                            case "urn":
                                ret = testbed.getComponentManager();
                                if (ret == null) {
                                    return errorInGetVariable(ignoreErrors, paramType + " \"" + testbedName + "\" has null urn.", "[[Error processing var " + propId + "]]");
                                }
                                if ("".equals(ret)) {
                                    return errorInGetVariable(ignoreErrors, paramType + " \"" + testbedName + "\" has empty URN", "[[Error processing var " + propId + "]]");
                                }
                                return ret;
                            case "ping_host":
                                // The remaining fields are returned as stored on the testbed, with
                                // no check for null or empty.
                                return testbed.getPingHost();
                            case "longname":
                                return testbed.getLongName();
                            case "shortname":
                                return testbed.getShortName();
                            case "help_url":
                                return testbed.getHelp();
                            case "info_url":
                                return testbed.getInfo();
                            case "otrs_name":
                                return testbed.getOtrsName();
                            case "organisation_name":
                                return testbed.getOrganisationName();
                            case "organisation_url":
                                return testbed.getOrganisationUrl();
                            case "description":
                                return testbed.getDescription();
                        }
                        break;
                    case "user":
                        // The parameter named here holds a username, which is then looked up
                        // through the web API.
                        String username = testInstance.getParameter(paramName);
                        if (username == null) {
                            return errorInGetVariable(ignoreErrors, "no user configured for test", "[[no user configure for test]]");
                        }
                        Optional<User> userOpt = null;
                        try {
                            userOpt = originsService.getFedmonWebApiClient().getUser(username);
                        } catch (FedmonWebApiClientException ex) {
                            return errorInGetVariable(ignoreErrors, "configured user \"" + username + "\" not found due to web api exception", "[[configured user \"" + username + "\" not found due to web api exception]]");
                        }
                        assert userOpt != null;
                        if (!userOpt.isPresent()) {
                            return errorInGetVariable(ignoreErrors, "configured user \"" + username + "\" not found", "[[configured user \"" + username + "\" not found]]");
                        }
                        User user = userOpt.get();
                        switch (paramSubName) {
                            case "userauthorityurn":
                                return user.getUserAuthorityUrn();
                            case "passwordfilename":
                                return user.getPasswordFilename();
                            case "pemkeyandcertfilename":
                                return user.getPemkeyAndCertFilename();
                            case "username":
                                return user.getName();
                            default:
                                return errorInGetVariable(ignoreErrors, "field \"" + paramSubName + "\" is not valid for \"user\"", "[[field \"" + paramSubName + "\" is not valid for \"user\"]]");
                        }
                }
            }
            // The URLs for testinstance are built from a fixed base address and the instance id.
            switch (paramName) {
                case "testinstance":
                    assert testInstance != null;
                    switch (paramSubName) {
                        case "name":
                            return testInstance.getName();
                        case "id":
                            return testInstance.getId() + "";
                        case "frequency_desc":
                            return testInstance.getFrequency().getDescription();
                        case "frequency_cron":
                            return testInstance.getFrequency().getCron();
                        case "enabled":
                            return testInstance.isEnabled() + "";
                        case "history_url":
                            return "https://monitor.example/testresults.html?testinstanceid=" + testInstance.getId();
                        case "json_url":
                            return "https://monitor.example/api/index.php/testinstance/" + testInstance.getId() + "?format=PrettyJson";
                        case "pretty_json_url":
                            return "https://monitor.example/api/index.php/testinstance/" + testInstance.getId();
                        default:
                            return errorInGetVariable(ignoreErrors, "variable \"" + propId + "\" not found for testinstance! (paramSubName=" + paramSubName + " paramType=" + paramType + " paramName=" + paramName + ")", "[[Unknown testinstance var " + propId + " (" + paramSubName + ")]]");
                    }
                default:
                    both_log.error(propId + " not found! (paramType=" + paramType + " paramName=" + paramName + ")");
                    return errorInGetVariable(ignoreErrors, "variable \"" + propId + "\" not found! (paramType=" + paramType + " paramName=" + paramName + ")", "[[Unknown var " + propId + "]]");
            }
        }
        if (paramType != null) {
            switch (paramType) {
                case "file-content":
                    // The content is expanded recursively, then written as UTF-8 to
                    // <outputDir><paramName>.txt, and the file path is returned as the variable's
                    // value, e.g. a parameter "rspec" yields ".../rspec.txt".
                    String content = testInstance.getParameterOrDefault(paramName, testDefinition);
                    if (content == null) {
                        return errorInGetVariable(ignoreErrors, "No default or overwritten file-content found for parameter \"" + paramName + "\"", "[[Error processing var " + propId + "]]");
                    }
                    content = replaceVariables(content, ignoreErrors);
                    String outputFileName = this.getTestOutputDir() + paramName + ".txt";
                    {
                        PrintWriter writer = null;
                        try {
                            writer = new PrintWriter(outputFileName, "UTF-8");
                            writer.print(content);
                            writer.close();
                            return outputFileName;
                        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                            // The failure is also logged through java.util.logging before the
                            // usual error handling.
                            java.util.logging.Logger.getLogger(FedmonWebApiClientSmartCache.class.getName()).log(Level.SEVERE, null, ex);
                            return errorInGetVariable(ignoreErrors, "Failed to write file with file-content found for parameter \"" + paramName + "\" to \"" + outputFileName + "\"", ex, "[[Error processing var " + propId + "]]");
                        } finally {
                            if (writer != null) {
                                writer.close();
                            }
                        }
                    }
                case "email-content":
                    // Unlike file-content, the expanded text itself is returned rather than a file
                    // path.
                    content = testInstance.getParameterOrDefault(paramName, testDefinition);
                    if (content == null) {
                        return errorInGetVariable(ignoreErrors, "No default or overwritten file-content found for parameter \"" + paramName + "\"", "[[Error processing var " + propId + "]]");
                    }
                    content = replaceVariables(content, ignoreErrors);
                    return content;
            }
        }
        switch (paramName) {
            case "output-dir":
                // Returns the run's output directory, creating it on first use.
                return this.getTestOutputDir();
        }
        // The fallback is the raw instance or default parameter value, returned without further
        // variable expansion.
        String paramVal = testInstance.getParameterOrDefault(paramName, testDefinition);
        if (paramVal == null) {
            both_log.error(propId + " not found! (paramType=" + paramType + " paramName=" + paramName + "). There is also no test instance parameter with this name.");
            return errorInGetVariable(ignoreErrors, "variable \"" + propId + "\" not found! (paramType=" + paramType + " paramName=" + paramName + ") There is also no test instance parameter with this name.", "[[Unknown var " + propId + " (paramName=" + paramName + ")]]");

        }
        return paramVal;
    }

    protected ResultUploader getResultUploader() {
        return resultUploader;
    }

    /**
     * Sends one separate message per address, all through the run's both_log.
     */
    protected void sendMail(List<String> emailAddresses, String subject, String body) {
        for (String email : emailAddresses) {
            sendMail(originsService.getConfig(), email, subject, body, both_log);
        }
    }

    protected static void sendMail(OriginsServiceConfig config, String emailAddressTo, String subject, String body, Logger log) {
        if (log == null) {
            log = LOG;
        }
        log.debug("Sending email to \"" + emailAddressTo + "\" subject=\"" + subject + "\"");
        {
            String enabled = config.getProperty("mail.enabled");
            // Mail is sent only when mail.enabled parses to true; a missing or other value returns
            // quietly.
            if (enabled == null || TextUtil.objectToBoolean(enabled) != Boolean.TRUE) {
                log.debug("Not mailing: mail not enabled in config.");
                return;
            }
        }
        String to = emailAddressTo;
        String from = config.getProperty("mail.from");
        Properties sysProperties = System.getProperties();
        // Writes the SMTP host into the JVM-wide system properties, so the value is shared by
        // every mail sent in the process.
        sysProperties.setProperty("mail.smtp.host", config.getProperty("mail.smtp.host"));
        Session session;
        // With no password configured the shared default session is used. Otherwise a new session
        // authenticates with the configured username and password.
        if (config.getProperty("mail.smtp.password") == null) {
            session = Session.getDefaultInstance(sysProperties);
        } else {
            session = Session.getInstance(sysProperties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.getProperty("mail.smtp.username"), config.getProperty("mail.smtp.password"));
                }
            });
        }

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
            log.debug("Sent mail successfully to " + emailAddressTo);
        } catch (MessagingException mex) {
            log.error("Error sending mail to " + emailAddressTo + " using SMTP server " + config.getProperty("mail.smtp.host"), mex);
        }
    }

    /**
     * @return the started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        // A done future, for example one cancelled by the watchdog, counts as completed even if
        // call() never reached a completion point.
        if (future != null && future.isDone()) {
            return true;
        }
        return completed;
    }

    /**
     * @return the expired
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Given by whoever submitted this runner. It is read by the watchdog's cancel step and by
     * isCompleted.
     */
    private Future<Result> future = null;

    public void setFuture(Future<Result> future) {
        this.future = future;
    }

    public Future<Result> getFuture() {
        return this.future;
    }

}
