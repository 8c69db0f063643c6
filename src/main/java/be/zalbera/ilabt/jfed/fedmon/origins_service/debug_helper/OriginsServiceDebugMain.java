/*
 * Runs one monitoring test from the command line, then keeps asking for more tests while limits
 * allow. The constructor builds a dummy config, a web API client wrapper, a result uploader and a
 * test runner factory. It fetches the fixed test instance with its frequency, statistics and
 * definition, wraps them in a locally built task, and submits the runner to a fixed-size thread
 * pool. A polling loop then counts runner states and consults mustScheduleNew and mustEndAll,
 * while a shutdown hook shares the userRequestedShutdown flag with that loop. On exit it cancels
 * unfinished runners, waits for result uploads and ends the JVM.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.debug_helper;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsServiceConfigIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsServiceConfigIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.ResultUploader;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunnerFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocationsImpl;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.embed.swing.JFXPanel;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debugging helper class.
 */
public class OriginsServiceDebugMain implements BasicOriginsService {
    private static final Logger LOG = LoggerFactory.getLogger(OriginsServiceDebugMain.class);


    /**
     * Written by the shutdown hook thread and read by the main loop, mustEndAll and the final exit
     * step, hence an AtomicBoolean rather than a plain field.
     */
    private final AtomicBoolean userRequestedShutdown = new AtomicBoolean(false);

    @Nonnull
    private final ResultUploader resultUploader;
    @Nonnull
    private final FedmonWebApiClient fedmonWebApiClient;
    @Nonnull
    private final OriginsServiceConfigIface config;
    @Nonnull
    private final EmailSender emailSender;
    @Nonnull
    private final AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations;


    /**
     * Process-wide flag set after the first attempt whether it succeeded or failed, so later calls
     * to initJavaFX return at once instead of retrying the toolkit start.
     */
    private static boolean javaFXInitialized = false;

    /**
     * Constructing a JFXPanel starts the JavaFX toolkit as a side effect, and the time it took is
     * printed; on failure the flag is still set and a RuntimeException is thrown, so a second call
     * after a failure returns silently.
     */
    @SuppressWarnings("unused")
    public static void initJavaFX() {
        if (javaFXInitialized) {
            return;
        }

        try {
            @SuppressWarnings({"RedundantSuppression", "unused"})
            long timeMillis = System.currentTimeMillis();
            //noinspection unused
            JFXPanel p = new JFXPanel(); //initialises JFX toolkit
            //noinspection RedundantSuppression
            System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - timeMillis) + "ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            // remember, don't retry the initialisation in order to prevent further troubles
            javaFXInitialized = true;

            // The RuntimeException thrown below does not wrap t, so this log call is the only
            // place where the cause and its stack trace are recorded.
            LOG.warn("Failed to initialize JavaFX (perhaps no X11 server present?). " +
                            "This could be ignored, but might cause very hard to debug problems later on. " +
                            "Will instead stop to prevent this",
                    t //stacktrace printed in logger
            );

            throw new RuntimeException("Failed to initialize JavaFX. Stopping to prevent hard to find bugs.");
        }
    }
    

    /**
     * All the work, including the final System.exit, happens inside the constructor, so the
     * created instance is never used afterwards.
     */
    public static void main(final String[] args) throws IOException {
        //noinspection unused
        OriginsServiceDebugMain oss = new OriginsServiceDebugMain(args);

    }


    /**
     * These getters implement BasicOriginsService; this instance is handed as that interface to
     * ResultUploader and TestRunnerFactory, and every field is assigned before either of those
     * constructors runs.
     */
    @Override
    @Nonnull
    public ResultUploader getResultUploader() {
        return resultUploader;
    }

    @Override
    @Nonnull
    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    /**
     * Returns the full OriginsServiceConfigIface through its narrower
     * BasicOriginsServiceConfigIface view.
     */
    @Override
    @Nonnull
    public BasicOriginsServiceConfigIface getConfig() {
        return config;
    }

    @Override
    @Nonnull
    public EmailSender getEmailSender() {
        return emailSender;
    }

    @Override
    @Nonnull
    public AutomatedTestExternalExecutableLocations getAutomatedTestExternalExecutableLocations() {
        return automatedTestExternalExecutableLocations;
    }

    /**
     * Looks up a definition by name through the web API client and turns an empty Optional into a
     * RuntimeException, so callers receive either a value or an exception, never null.
     */
    public TestDefinition getExistingTestDefinition(final String name) throws FedmonWebApiClient.FedmonWebApiClientException {
        Optional<TestDefinition> res = fedmonWebApiClient.getById(TestDefinition.class, name);

        // Checked only when the JVM runs with assertions enabled; otherwise a null result would
        // fail at isPresent.
        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestDefinition existed");
        return res.get();
    }

    /**
     * Same pattern as getExistingTestDefinition, but keyed by the numeric test instance id.
     */
    public TestInstance getExistingTestInstance(final int id) throws FedmonWebApiClient.FedmonWebApiClientException {
        Optional<TestInstance> res = fedmonWebApiClient.getById(TestInstance.class, id);

        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestInstance existed");
        return res.get();
    }

    /**
     * Converts a loosely typed property value to a Long: null stays null, a Long is returned as
     * is, and any other Number goes through longValue, so 2.9 becomes 2. A String is parsed in
     * base ten, so "30" gives 30, while "3s" logs a warning and gives null. Any other type gives
     * null.
     */
    private static Long longPropHelper(final Object propVal) {
        if (propVal == null) {
            return null;
        }
        if (propVal instanceof Long) {
            return (Long) propVal;
        }
        if (propVal instanceof Number) {
            return ((Number) propVal).longValue();
        }
        if (propVal instanceof String) {
            try {
                return Long.parseLong((String) propVal);
            } catch (@SuppressWarnings("unused") NumberFormatException e) {
                LOG.warn("Email config: Bad delay between sending emails configured: \"" + propVal + "\"");
                return null;
            }
        }
        return null;
    }

    public OriginsServiceDebugMain(String[] args) throws IOException {
        // This single fixed id drives the dummy config, the locally built task and all four web
        // API lookups below.
        final int testInstanceId = 576;
        

        // Captured so the shutdown hook can interrupt and join this thread, which runs the whole
        // service inside the constructor.
        final Thread mainThread = Thread.currentThread();
        // The hook sets the flag before interrupting, so an interrupted poll can tell a requested
        // stop from an unexpected interrupt; it then joins the main thread so the JVM does not
        // halt before cleanup finishes.
        final Thread shutdownHook = new Thread() {
            @Override
            public void run() {
                userRequestedShutdown.set(true);
                mainThread.interrupt();
                System.err.println("Shutdown hook ran. Probably due to SIGINT. In any case, we will exit ASAP!");
                System.err.flush();
                // Waits for the main thread's cleanup: the JVM halts once the hook returns.
                try {
                    mainThread.join();
                } catch (InterruptedException e) {
                }
            }
        };
        // Registered before any setup work, so an interrupt during setup also raises the flag.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        config = new DummyOriginsServiceConfig(
                testInstanceId,
                "/home/someuser/.ssl/test/debug_cert_decrypted.pem"
        );

        // requireExe fails with ExecutableNotFoundException when a needed tool is absent; that is
        // rethrown unchecked, so the run stops before any service is contacted.
        automatedTestExternalExecutableLocations = new AutomatedTestExternalExecutableLocationsImpl(config);
        emailSender = EmailSender.getNoEmailSender();

        try {
            automatedTestExternalExecutableLocations.requireExe("ansible-playbook");
            automatedTestExternalExecutableLocations.requireExe("fping");
        } catch (AutomatedTestExternalExecutableLocations.ExecutableNotFoundException e) {
            throw new RuntimeException("Exe not found", e);
        }

        // Throws when the JavaFX toolkit cannot start, which aborts the constructor before any
        // tests run.
        initJavaFX();


        JFedPreferences jFedPreferences = new JFedCorePreferences();
        ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
        connectivityDetector.forceNoInternet(false);

        // get() on the testbed info source yields the TestbedInfoSource that both AuthorityFinder
        // and TestRunnerFactory use.
        TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(
                jFedPreferences,
                connectivityDetector,
                new java.net.URL("https://flsmonitor-api.fed4fire.eu/"),
                null
        ).get();
        AuthorityFinder authorityFinder = new AuthorityFinder(
                testbedInfoSource,
                jFedPreferences
        );
        // The report factory and the report writer are both built on one in-memory call details
        // cache, so they work on the same recorded API calls.
        SerializableApiCallDetailsFactory serializableApiCallDetailsFactory =
                new SerializableApiCallDetailsFactory();
        ApiCallDetailsCache apiCallDetailsCache =
                new MemoryApiCallDetailsCache(serializableApiCallDetailsFactory);
        CallReportFactory callReportFactory =
                new CallReportFactory(apiCallDetailsCache);
        CallReportWriter callReportWriter =
                new CallReportWriter(apiCallDetailsCache);
        // Every lookup and task request below goes through this DummyWebApiClient, which wraps a
        // cached client built from the config's web API settings.
        fedmonWebApiClient = new DummyWebApiClient(new FedmonWebApiCachedClient(config.getWebApiClientConfig()));
        // Created only after all the fields it can reach through this instance's getters have been
        // assigned.
        resultUploader = new ResultUploader(this);

        // Stays null unless the config enables timing debug; each later use is guarded by a null
        // check.
        TimingDebugger timingDebugger = null;
        if (config.isDebugTiming()) {
            timingDebugger = new TimingDebugger();
        }


        // Prefix for the labels of secondary runner requests; with three runners already known the
        // label is "debug-secondary-3".
        final String runInfo;
        runInfo = "debug";


        TestRunnerFactory testRunnerFactory
                = new TestRunnerFactory(
                testbedInfoSource,
                authorityFinder,
                callReportFactory,
                callReportWriter,
                this,
                automatedTestExternalExecutableLocations
        );

        // Holds the initial runners; in this helper it receives exactly one, built from the
        // locally created task.
        Queue<TestRunner> initialTestRunners;

        try {
            // Build a single fake task for the fixed test instance
            final Instant deadline = Instant.now().plus(60L, ChronoUnit.MINUTES);
            
            // The task is built locally in CREATED state for the fixed instance rather than
            // fetched from the server.
            Task fakeTask = new TaskBuilder().setDeadline(Date.from(deadline)).setTestInstance(testInstanceId).setState(Task.State.CREATED).create();

            // The frequency and definition ids come from the fetched instance; any missing object
            // throws a RuntimeException, which the catch below turns into an exit.
            TestInstance ti = fedmonWebApiClient.get(TestInstance.class, testInstanceId).orElseThrow(() -> new RuntimeException("TestInstance " + testInstanceId + " not found"));
            Frequency usedFreq = fedmonWebApiClient.get(Frequency.class, ti.getFrequencyId()).orElseThrow(() -> new RuntimeException("Frequency " + ti.getFrequencyId() + " not found"));
            TestInstanceStatistics tis = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(testInstanceId).orElseThrow(() -> new RuntimeException("TestInstanceStatistics " + testInstanceId + " not found"));
            TestDefinition td = fedmonWebApiClient.get(TestDefinition.class, ti.getTestDefinitionId()).orElseThrow(() -> new RuntimeException("TestDefinition " + ti.getTestDefinitionId() + " not found"));

            initialTestRunners = new LinkedList<>();
            // makeTest combines the task with the four fetched objects into one runner.
            initialTestRunners.add(testRunnerFactory.makeTest(fakeTask, ti, usedFreq, tis, td));
        } catch (Throwable t) {
            // error is printed to screen + exit
            LOG.error("Something went wrong getting initial Tasks. Will abort.", t);
            System.err.println("Something went wrong getting initial Tasks. Will abort. " + t.getMessage());
            // The hook joins this thread, and this thread would be blocked inside System.exit
            // waiting for hooks, so the hook is removed first to avoid a hang; the exit status is
            // -1.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            //noinspection CallToSystemExit
            System.exit(-1);
            // Never reached after System.exit, but it lets the compiler treat initialTestRunners
            // as definitely assigned after the try.
            return;
        }

        // Timing info receives the queue before the submit loop drains it.
        if (timingDebugger != null) {
            timingDebugger.setInfoAllTasks(initialTestRunners);
            timingDebugger.setInfoResultUploader(resultUploader);
        }

        LOG.debug("jFed Origins service run at: " + (new Date()).getTime() + " Tasks in queue: " + initialTestRunners.size());
        System.out.println("Test overview:");

        if (initialTestRunners == null) {
            // Will happen when something went wrong while contacting the server
            System.out.println("jFed Origins service cannot start: Something went wrong while contacting the webService. Check your connection and try again.");
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            //noinspection CallToSystemExit
            System.exit(-1);
            throw new RuntimeException("This should never happen.");
        }
        // Exits with status 0 when no initial runner exists and the config asks to stop in that
        // case, again removing the hook first.
        if (initialTestRunners.isEmpty() && config.isExitWhenNoInitialTasks()) {
            // Happens when no tasks are scheduled at start,orgin, and option to exit is set
            System.out.println("jFed Origins service will not start: No initial tasks received and --exit-when-no-initial-tasks option set");
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            //noinspection CallToSystemExit
            System.exit(0);
        }

        LOG.debug("Creating threadpool with " + config.getThreadCount() + " threads.");
        // The pool size equals the configured thread count, and the completion service returns
        // futures in the order their tasks finish.
        ExecutorService internalThreadPool =
                Executors.newFixedThreadPool(config.getThreadCount(), ThreadFactoryUtil.getFactory("fedmon-origins-debug-pool"));
        CompletionService<ResultBuilder> completionService =
                new ExecutorCompletionService<>(internalThreadPool);


        // Keeps every submitted runner, finished or not, for the state counts in the loop and the
        // final cancellation pass.
        List<TestRunner> allRunners = new ArrayList<>();

        if (timingDebugger != null) {
            timingDebugger.setInfoThreadCount(config.getThreadCount());
        }

        Date startRunnersDate = new Date();
        LOG.debug("Starting TestRunners @ " + startRunnersDate);
        // Drains the queue unless a shutdown is requested; runners left in the queue at that point
        // are never submitted.
        while (!initialTestRunners.isEmpty() && !userRequestedShutdown.get()) {

            TestRunner test = initialTestRunners.poll();
            //noinspection ConstantConditions
            if (timingDebugger != null) {
                timingDebugger.informSubmitTask(test);
            }
            System.out.println("SCHEDULING " + test.getTestInstance().getName());

            // The future is stored on the runner so the final pass can cancel it if the runner has
            // not completed.
            Future<ResultBuilder> future = completionService.submit(test);
            test.setFuture(future);

            allRunners.add(test);
        }

        if (timingDebugger != null) {
            timingDebugger.timeStartPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS);
        }


        // === Wait until all tests ended (or we must stop) ===
        Date startWaitingDate = new Date();
        System.out.println("\n\nAll initial TestRunners have been scheduled. " +
                "Will wait for them to end, and create new ones as needed. @" + startWaitingDate);

        // Stays null until the first runner finishes; it is then passed to both decision methods.
        Date lastRunnerFinishedDate = null;

        // Counts futures taken from the completion service, while finishedRecount below is
        // recomputed from isCompleted on every pass.
        int finishedLiveCount = 0;

        while (!userRequestedShutdown.get()) {

            // Shutdown hook will interrupt when cancel requested, so our wait will not be too long

            Future<ResultBuilder> future;
            try {
                // Waits at most ten seconds and returns null on timeout, so the counts and stop
                // conditions are re-evaluated at least that often even when nothing finishes.
                future = completionService.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The hook sets the flag before interrupting, so a raised flag means an orderly
                // stop: future becomes null and the end check below breaks the loop.
                if (!userRequestedShutdown.get()) {
                    // no poll result due to interruption
                    LOG.error("Unexpected InterruptedException. Will stop.", e);
                    break;
                } else {
                    LOG.info("InterruptedException due to SIGINT or similar. Will stop.");
                    future = null;
                }

            }
            int finishedRecount = 0;
            int refusingToStopCount = 0;
            int expiredCount = 0;
            int activeThreadCount = 0;
            // A completed runner counts as finished; any other runner counts as active, and may
            // also count as refusing to stop and as expired, which can overlap. For three runners
            // with one completed, one expired and one refusing, this gives finished 1, active 2,
            // expired 1 and refusing 1.
            for (TestRunner testRunner : allRunners) {
                if (testRunner.isCompleted()) {
                    finishedRecount++;
                } else {

                    if (testRunner.isRefusingToStop()) {
                        refusingToStopCount++;
                    }
                    activeThreadCount++;

                    if (testRunner.isExpired()) {
                        expiredCount++;
                    }
                }
            }

            // Each non-null future is one completion, and its time becomes the last-finished date.
            if (future != null) {
                finishedLiveCount++;

                lastRunnerFinishedDate = new Date();
            }


            //  We can start more tests as needed.
            if (activeThreadCount < config.getThreadCount()
                    && !userRequestedShutdown.get()
                    && mustScheduleNew(allRunners.size(),
                    finishedRecount,
                    expiredCount,
                    refusingToStopCount,

                    startRunnersDate,
                    lastRunnerFinishedDate,
                    config
            )) {
                // Reached only while a pool thread is free, no shutdown is pending and
                // mustScheduleNew agrees; it requests a single runner, and a client exception is
                // printed, after which the loop continues and may try again on a later pass.
                try {
                    Collection<TestRunner> newRunners
                            = testRunnerFactory.requestTestRunners(
                            1,
                            runInfo + "-secondary-" + allRunners.size(),
                            config.getTestInstanceFilter()
                    );
                    if (!newRunners.isEmpty()) {
                        if (!userRequestedShutdown.get()) {
                            // When the API returns several runners, only the first one is
                            // submitted.
                            if (newRunners.size() > 1) {
                                LOG.error("ERROR: fedmon web API gave more than the 1 task requested: " + newRunners.size());
                            }
                            TestRunner newTestRunner = newRunners.iterator().next();
                            System.out.println("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
                            LOG.debug("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
                            Future<ResultBuilder> newFuture = completionService.submit(newTestRunner);
                            newTestRunner.setFuture(newFuture);

                            allRunners.add(newTestRunner);
                        } else {
                            // A runner received just after a shutdown request is cancelled through
                            // cancelTask instead of being submitted.
                            TestRunner newTestRunner = newRunners.iterator().next();
                            LOG.debug("Server has a task but we have just been requested to cancel, " +
                                    "so we will cancel it before it even starts.");
                            newTestRunner.cancelTask();
                        }
                    } else {
                        LOG.debug("Server has no tasks right now.");
                        // With no task from the server, the loop ends only if nothing is running
                        // and the config asks to exit when idle.
                        if (activeThreadCount == 0 && config.isExitWhenIdle()) {
                            System.out.println("jFed Origins service will exit: No new tasks received, no running tasks, and --exit-when-idle option set");
                            break;
                        }
                    }
                } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                    System.err.println("Error requesting additional task: " + e.getMessage());
                    LOG.error("Error equesting additional task", e);
                }
            }


            // Completions taken from the queue can never exceed the recounted completed runners;
            // this is checked only with assertions enabled.
            assert finishedRecount >= finishedLiveCount;
            //noinspection ConstantConditions
            if (mustEndAll(allRunners.size(),
                    finishedLiveCount,
                    expiredCount,
                    refusingToStopCount,
                    startRunnersDate,
                    lastRunnerFinishedDate,
                    config) || userRequestedShutdown.get()) {

                // Leaves the loop when mustEndAll decides or the flag is raised; the cleanup below
                // runs in both cases.
                break;
            }
        }


        // Now, all tests have finished, or soon will need to be cancelled.
        if (userRequestedShutdown.get()) {
            LOG.debug("Stopped waiting for running tasks + user requested shutdown");
        }

        // Stop all work. We will stop soon!
        int runningThreadsCount = 0;
        // cancel(true) interrupts a runner's worker thread if it is still running; completed
        // runners are skipped.
        for (TestRunner testRunner : allRunners) {
            if (!testRunner.isCompleted()) {
                runningThreadsCount++;
                if (testRunner.getFuture() != null) {
                    testRunner.getFuture().cancel(true);
                }
            }
        }
        boolean runningThreadsLeft = (runningThreadsCount > 0);

        if (runningThreadsLeft) {
            // Give system time to cancel tasks: 5 sec (or 1 sec if SIGINT)
            try {
                // After cancelling, the main thread sleeps so runners can react: one second when
                // the hook is waiting on it, five seconds otherwise.
                if (userRequestedShutdown.get()) {
                    // do not wait too long if SIGINT was received
                    LOG.debug("Just cancelled all running tasks ("
                            + runningThreadsCount + "). Now giving running tasks an extra second to finish.");
                    Thread.sleep(1000);
                } else {
                    Thread.sleep(5000);
                }
            } catch (@SuppressWarnings("unused") InterruptedException e) {
                // don't care
            }
        }

        if (timingDebugger != null) {
            // Closes the execution phase and opens the upload phase in the timing debugger.
            timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS, TimingDebugger.OriginsServicePhase.RESULT_UPLOAD);
        }

        LOG.debug("jFed Origins service has finished executing tasks.");
        if (runningThreadsLeft) {
            LOG.debug("There are " + runningThreadsCount + " running threads left.");
        } else {
            LOG.debug("There are no running threads left.");
        }

        // Wait for pending uploads to complete
        if (!userRequestedShutdown.get()) {
            LOG.debug("Will now wait until results have been uploaded.");
        } else {
            LOG.debug("Will now wait until results have been uploaded. (There was a SIGINT, but this is important enough to wait for)");
        }
        if (runningThreadsLeft) {
            // there is no real difference between the two timeouts
            resultUploader.waitUntilFinished(1 * 60 * 1000);
        } else {
            resultUploader.waitUntilFinished(1 * 60 * 1000);
        }

        if (timingDebugger != null) {
            timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.RESULT_UPLOAD, TimingDebugger.OriginsServicePhase.FINISH);
        }


        LOG.debug("jFed Origins service has finished (task + result upload)");

        // In debug mode the main thread pauses two seconds before finishing; an interrupt only
        // ends the pause early.
        if (config.isDebug()) {
            LOG.debug("(waiting a while before stopping, due to debug mode enabled).");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                LOG.info("InterruptedException", ex);
            }
        }

        if (timingDebugger != null) {
            timingDebugger.timeStopPhase(TimingDebugger.OriginsServicePhase.FINISH);
            timingDebugger.stop();
        }

        System.out.println("jFed Origins service has finished.");

        // When the flag is raised, the hook is already running and joining this thread; calling
        // System.exit during JVM shutdown would block, so returning lets the thread end and the
        // hook's join complete.
        if (userRequestedShutdown.get()) {
            return;
        }
        // On a normal finish the hook is removed so System.exit does not run it; otherwise it
        // would join this thread while this thread waits inside exit.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        //noinspection CallToSystemExit
        System.exit(0);
        // never happens
        throw new RuntimeException("This should never happen.");
    }

    /**
     * @param scheduledCount      total number of testrunners that were scheduled (started), including the finished
     * @param finishedCount       number of testrunners already finished
     * @param expiredCount        number of testrunners that are expired, but not yet finished or refusing to stop
     * @param refusingToStopCount number of testrunners which a canceled for longer time
     *                            (and which are thus refusingToStop
     */
    private boolean mustEndAll(
            int scheduledCount,
            int finishedCount,
            int expiredCount,
            int refusingToStopCount,
            Date startRunnersDate,
            Date lastRunnerFinishedDate,
            OriginsServiceConfigIface config
    ) {
        // Elapsed milliseconds since the runners were first submitted, measured again on each
        // call.
        long currentRunTime = System.currentTimeMillis() - startRunnersDate.getTime();
        TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;

        // A raised flag ends everything before any other check or logging.
        if (userRequestedShutdown.get()) {
            LOG.debug("Stopping: user has signalled we need to stop (SIGINT, SIGKILL or similar).");
            return true;
        }

        LOG.debug("mustEndAll(scheduledCount=" + scheduledCount
                + ", finishedCount=" + finishedCount
                + ", expiredCount=" + expiredCount
                + ", refusingToStopCount=" + refusingToStopCount
                + ", currentRunTime=" + currentRunTime + "ms"
                + ", config.getThreadCount()=" + config.getThreadCount()
                + ", config.getMaxRunCount()=" + config.getMaxRunCount()
                + ", config.getMaxRunTime()=" + config.getMaxRunTime()
                + " " + config.getMaxRunTimeUnit().toString()
                + ")");

        // Runners that refuse to stop still count as active in the loop, so once they fill every
        // thread nothing new can start: with two threads and two refusing runners this returns
        // true.
        if (refusingToStopCount >= config.getThreadCount()) {
            LOG.debug("Stopping: More or equal refusingToStop TestRunners than threads.");
            return true;
        }

        // A null max run count means no limit; the finished count compared here is the number of
        // completions taken from the completion service.
        if (config.getMaxRunCount() != null) {
            if (finishedCount >= config.getMaxRunCount()) {
                LOG.debug("Stopping: More or equal finished TestRunners than max to run.");
                return true;
            }
        }

        // When every scheduled runner is finished or refusing, say three scheduled, two finished
        // and one refusing, nothing is active, so the run ends exactly when mustScheduleNew
        // refuses a new one.
        if (scheduledCount <= (finishedCount + refusingToStopCount)) {
            // No active threads now. Only option is to stop when we will not schedule new.
            // mustScheduleNew also checks for number task limit and timeout limit.
            boolean mustEnd = !mustScheduleNew(
                    scheduledCount,
                    finishedCount,
                    expiredCount,
                    refusingToStopCount,

                    startRunnersDate,
                    lastRunnerFinishedDate,
                    config
            );
            if (mustEnd)
                LOG.debug("Stopping: No active TestRunners and no new should be scheduled");
            return mustEnd;
        } else {

            // we have active threads
            long maxRunTime = config.getMaxRunTime();
            TimeUnit maxRunTimeTimeUnit = config.getMaxRunTimeUnit();
            // With runners still active, both sides are converted to milliseconds: a limit of 30
            // MINUTES is 1,800,000 ms, so a run time of 1,800,001 ms stops the run.
            if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxRunTimeTimeUnit.toMillis(maxRunTime)) {
                LOG.debug("Stopping: Maximum run time exceeded.");
                return true;
            }
        }


        // Otherwise active runners keep the service going.
        return false;
    }


    /**
     * @param scheduledCount      total number of testrunners that were scheduled (started), including the finished
     * @param finishedCount       number of testrunners already finished
     * @param expiredCount        number of testrunners that are expired, but not yet finished or refusing to stop
     * @param refusingToStopCount number of testrunners which a canceled for longer time
     *                            (and which are thus refusingToStop
     */
    private boolean mustScheduleNew(
            int scheduledCount,
            int finishedCount,
            int expiredCount,
            int refusingToStopCount,
            Date startRunnersDate,
            Date lastRunnerFinishedDate,
            OriginsServiceConfigIface config
    ) {
        // Same elapsed-time measure as in mustEndAll, taken from when the runners were first
        // submitted.
        long currentRunTime = System.currentTimeMillis() - startRunnersDate.getTime();
        TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;


        LOG.debug("mustScheduleNew(scheduledCount=" + scheduledCount
                + ", finishedCount=" + finishedCount
                + ", expiredCount=" + expiredCount
                + ", refusingToStopCount=" + refusingToStopCount
                + ", currentRunTime=" + currentRunTime + "ms"
                + ", config.getMaxRunCount()=" + config.getMaxRunCount()
                + ", config.getMaxScheduleNewTime()=" + config.getMaxScheduleNewTime()
                + " " + config.getMaxScheduleNewTimeUnit().toString()
                + ")");


        // The cap counts every scheduled runner, finished ones included: with a max of 5 and 5
        // scheduled, no new runner is allowed.
        if (config.getMaxRunCount() != null) {
            if (scheduledCount >= config.getMaxRunCount()) {
                LOG.debug("Not scheduling new: maximum number already scheduled");
                return false;
            }
        }

        // When we already have been scheduling too long, do not schedule new
        Long maxScheduleNewTime = config.getMaxScheduleNewTime();
        TimeUnit maxScheduleNewTimeTimeUnit = config.getMaxScheduleNewTimeUnit();
        // A null limit means new runners may be scheduled at any time; otherwise scheduling stops
        // once elapsed time is strictly greater than the limit in milliseconds.
        if (maxScheduleNewTime != null) {
            if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxScheduleNewTimeTimeUnit.toMillis(maxScheduleNewTime)) {
                LOG.debug("Not scheduling new: Maximum schedule time exceeded.");
                return false;
            }
        }

        // Passing both checks allows exactly one more request; the caller also requires a free
        // thread and no pending shutdown.
        return true; // OK to schedule new
    }
}
