/*
 * Runs a monitoring worker as one long constructor call: it parses command-line options, checks
 * the admin configuration from the web API, requests a first batch of test runners, and executes
 * them on a fixed thread pool. While threads are free, it asks for one extra runner at a time
 * until mustEndAll decides to stop. mustScheduleNew and mustEndAll hold the loop's decisions. A
 * JVM shutdown hook and the main thread share the userRequestedShutdown flag: the hook sets it and
 * interrupts the main thread, which then cancels runners, waits for the ResultUploader and
 * returns. Every other path ends in System.exit after removing that hook.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunnerFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient.FedmonWebApiClientException;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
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

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructing an instance runs the whole service, because all the work happens in the
 * constructor. The getters below expose the client, uploader and config to collaborators that
 * receive this object, namely ResultUploader and TestRunnerFactory.
 */
@SuppressWarnings("WeakerAccess")
public class OriginsService implements BasicOriginsService {
    private static final Logger LOG = LoggerFactory.getLogger(OriginsService.class);

    /**
     * Only the shutdown hook writes this flag, and the main thread reads it between steps.
     * AtomicBoolean makes the write from the hook thread visible to the main thread without
     * locking.
     */
    private final AtomicBoolean userRequestedShutdown = new AtomicBoolean(false);

    private final ResultUploader resultUploader;
    private final FedmonWebApiClient fedmonWebApiClient;
    private final OriginsServiceConfig config;



    /**
     * Becomes true after the first attempt whether it succeeded or failed, so a later call returns
     * at once and does not throw a second time.
     */
    private static boolean javaFXInitialized = false;
    public static void initJavaFX() {
        if (javaFXInitialized)
            return;

        try {
            final long timeMillis = System.currentTimeMillis();
            new JFXPanel(); // we need an initialized JavaFX panel object to avoid Toolkit not initialized IllegalStateException
            System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - timeMillis) + "ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            javaFXInitialized = true;
            LOG.warn("Failed to initialize JavaFX (perhaps no X11 server present?). This could be ignored, but might cause very hard to debug problems later on. Will instead stop to prevent this", t);
            // The warning is logged first, then turned into an unchecked exception, so a missing
            // display stops startup here instead of failing later inside JavaFX code.
            throw new RuntimeException("Failed to initialize JavaFX. Stopping to prevent hard to find bugs.");
        }
    }

    public static void main(String[] args) throws IOException {
        // main only returns if the constructor returns, which happens only after a shutdown
        // request.
        new OriginsService(args);
    }

    @Override
    public ResultUploader getResultUploader() {
        return resultUploader;
    }


    @Override
    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    @Override
    public BasicOriginsServiceConfig getConfig() {
        return config;
    }

    /**
     * Function to be used to get a TestDefinition object when it is certain that the TestDefinition exists locally on the server. (using webService.getById with this TestDefinition its ID
     * @param name the name of the TestDefinition, which will also be used as the ID
     * @return the requested TestDefinition
     * @throws FedmonWebApiClientException
     */
    public TestDefinition getExistingTestDefinition(String name) throws FedmonWebApiClientException {
        // An empty Optional means the server does not know this name; that breaks the caller's
        // precondition and is reported as an unchecked RuntimeException instead of a null result.
        // The assert only runs when assertions are enabled.
        Optional<TestDefinition> res = fedmonWebApiClient.getById(TestDefinition.class, name);
        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestDefinition existed");

        return res.get();
    }

    /**
     * Function to be used to get a TestInstance object when it is certain that the TestInstance exists locally on the server. (using webService.getById with this TestInstance its ID
     * @param id the ID of the TestInstance
     * @return the requested TestInstance
     * @throws FedmonWebApiClientException
     */
    public TestInstance getExistingTestInstance(int id) throws FedmonWebApiClientException {
        // Same pattern as getExistingTestDefinition, but looked up by the integer id.
        Optional<TestInstance> res = fedmonWebApiClient.getById(TestInstance.class, id);
        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestInstance existed");

        return res.get();
    }



    public OriginsService(String[] args) throws IOException {
        // Captured here so that the hook, which the JVM runs on a separate thread, can interrupt
        // and join exactly the thread running this constructor.
        final Thread mainThread = Thread.currentThread();
        // The hook requests the stop and waits for the main thread, which does the actual
        // cancelling and result upload.
        Thread shutdownHook = new Thread() {
            @Override
            public void run() {
                userRequestedShutdown.set(true);
                // The interrupt wakes the main thread from completionService.poll or Thread.sleep,
                // so it sees the flag without sitting out the remaining 10-second poll timeout.
                mainThread.interrupt();
                System.err.println("Shutdown hook ran. Probably due to SIGINT. In any case, we will exit ASAP!");
                System.err.flush();
                try {
                    // The JVM does not finish shutting down while a hook is still running, so
                    // joining keeps the process alive until the main thread has cancelled its
                    // runners and waited for result upload. An InterruptedException here is
                    // ignored and the hook simply ends.
                    mainThread.join();
                } catch (InterruptedException e) {
                }
            }
        };




        //COMMAND LINE OPTIONS
        OriginsServiceCommandLine originsServiceCommandLine = new OriginsServiceCommandLine();
        CommandLine line = originsServiceCommandLine.parse(args);
        config = new OriginsServiceConfig(line);
        if (line.hasOption("help")) {
            originsServiceCommandLine.help();
            throw new RuntimeException("Help");
        }
        // Added only after the help, which calls System.exit itself: a hook waiting for the main
        // thread would block that exit forever.
        Runtime.getRuntime().addShutdownHook(shutdownHook);



        //initialize needed objects
        initJavaFX();

        JFedPreferences jFedPreferences = new JFedCorePreferences();
        // Created with null and not forced into offline mode; the detector is only passed on to
        // JFedTestbedInfoSource.
        ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
        connectivityDetector.forceNoInternet(false);
        be.zalbera.ilabt.jfed.log.Logger logger = null;

        //auth stuff
        TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(jFedPreferences, connectivityDetector,
                new URL("http://monitor.example/api2"), logger).get();
        // Built over the same testbed source and preferences; both are handed to TestRunnerFactory
        // below.
        AuthorityFinder authorityFinder = new AuthorityFinder(testbedInfoSource, jFedPreferences);

        // One in-memory cache instance is shared by the report factory and the report writer, so
        // both work on the same recorded API call details.
        ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache();
        CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);


        // Assigned before the ResultUploader is created, so getFedmonWebApiClient already returns
        // this client when the uploader receives this object.
        fedmonWebApiClient = new FedmonWebApiCachedClient(config.getWebApiClientConfig());
        resultUploader = new ResultUploader(this);


        {
            Admin adminConf = null;
            try {
                // The block scope keeps adminConf local. A failure here is fatal, because the
                // production-test check below needs this config.
                adminConf = fedmonWebApiClient.getAdminConfig();
            } catch (FedmonWebApiClientException e) {
                LOG.error("Exception contacting web service for AdminInfo. => Exiting.", e);
                System.err.println("Exception contacting web service for AdminInfo => Exiting. Exception details:");
                e.printStackTrace();
                // Each exit path removes the hook before System.exit. Otherwise the hook would
                // join the main thread, which is itself blocked inside System.exit waiting for the
                // hooks, and neither would ever finish.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                System.exit(1);
                return;

            }

            // Exits only when both hold: the admin has disabled production tests, and the instance
            // filter has a version filter matching "prod". For example, with production tests
            // disabled but no version filter configured, the service still runs.
            if (adminConf.getDisableProductionTests() &&
                    (config.getTestInstanceFilter().hasVersionNameFilter() && config.getTestInstanceFilter().matchesVersion("prod"))) {
                LOG.info("Production tests have been disabled => Exiting.");
                System.err.println("Production tests have been disabled => Exiting.");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                System.exit(1);
                return;
            }
        }



        TimingDebugger timingDebugger = null;
        // When timing debug is off this stays null, and every later use is guarded by a null
        // check.
        if (config.isDebugTiming()) //to get timing information
            timingDebugger = new TimingDebugger();








        // Used as the prefix of the labels sent with each task request, as runInfo-initial or
        // runInfo-secondary-N.
        String runInfo = ManagementFactory.getRuntimeMXBean().getName(); // = "processId@hostname" if possible


        try {
            System.out.println("Filling some caches...");
            // The results are discarded; these calls are made only to fill the cached client's
            // caches, and a failure is only logged.
            fedmonWebApiClient.getAll(TestDefinition.class);
            fedmonWebApiClient.getAll(User.class);
            fedmonWebApiClient.getAll(Frequency.class);
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            LOG.error("Exception filling caches. This can be ignored, but there is probably something wrong.", e);
            System.err.println("Exception filling caches. This can be ignored, but there is probably something wrong.");
            e.printStackTrace();
        }

        // A shutdown during startup returns here, before any task is requested, so there is
        // nothing to cancel yet.
        if (userRequestedShutdown.get()) {
            System.err.println("Aborting run due to user request (SIGINT, SIGKILL, or similar).");
            return;
        }

        Queue<TestRunner> initialTestRunners;
        {
            TestRunnerFactory testRunnerFactory = new TestRunnerFactory(
                    testbedInfoSource,
                    authorityFinder,
                    callReportFactory,
                    callReportWriter,
                    this
            );
            try {
                // if we can run less than config.getThreadCount() before the MaxRunCount, only request a matching number
                int maxRequestCount = config.getMaxRunCount() != null ? Math.min(config.getMaxRunCount(), config.getThreadCount()) : config.getThreadCount();
                // The result is copied into a LinkedList so the scheduling loop can drain it with
                // poll. Any Throwable aborts with exit code -1, after the hook is removed.
                initialTestRunners = new LinkedList<>(testRunnerFactory.requestTestRunners(maxRequestCount, runInfo + "-initial", config.getTestInstanceFilter()));
            } catch (Throwable t) {
                LOG.error("Something went wrong getting initial Tasks. Will abort.", t);
                System.err.println("Something went wrong getting initial Tasks. Will abort. " + t.getMessage());
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                System.exit(-1);
                return;

            }
        }


        if (timingDebugger != null) {
            timingDebugger.setInfoAllTasks(initialTestRunners);
            timingDebugger.setInfoResultUploader(resultUploader);
        }

        LOG.debug("jFed Origins service run at: " + (new Date().getTime()) + " Tasks in queue: " + initialTestRunners.size());
        System.out.println("Test overview:");

///////// THE REAL WORK ////////////////////


        if (initialTestRunners != null) {
            // Exits with code 0 only when the option is set. Without it, the wait loop starts with
            // zero scheduled runners and relies on topping up through mustScheduleNew.
            if (initialTestRunners.isEmpty() && config.isExitWhenNoInitialTasks()) {
                System.out.println("jFed Origins service will not start: No initial tasks received and --exit-when-no-initial-tasks option set");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                System.exit(0); // no need to wait for the resultUploader thread
            } else {
                LOG.debug("Creating threadpool with " + config.getThreadCount() + " threads.");

                // The pool size equals threadCount. The completion service hands back futures in
                // the order they finish, and the wait loop polls it for them.
                ExecutorService internalThreadPool = Executors.newFixedThreadPool(config.getThreadCount());
                CompletionService<ResultBuilder> completionService = new ExecutorCompletionService<>(internalThreadPool);
                // Holds every submitted runner, initial and secondary, and runners are never
                // removed. Its size is the scheduled count given to both decision methods and the
                // N in the secondary request label.
                List<TestRunner> allRunners = new ArrayList<>();

                if (timingDebugger != null) {
                    timingDebugger.setInfoThreadCount(config.getThreadCount());
                }

                // Baseline for both maxRunTime and maxScheduleNewTime, so time spent scheduling
                // the initial runners counts toward both limits.
                Date startRunnersDate = new Date();
                LOG.debug("Starting TestRunners @ " + startRunnersDate);
                // Each polled runner is either submitted or reported as CANCELLED to the server.
                // On shutdown, the loop stops and runners still in the queue are left untouched.
                while (!initialTestRunners.isEmpty() && !userRequestedShutdown.get()) {
                    TestRunner test = initialTestRunners.poll();

                    boolean skip;
                    String skipReason = null;
                    // Checks are made in this order: disabled, then not yet due according to
                    // FedmonLogic.mustRunNow, then the max run count. Only the first matching
                    // reason is logged.
                    if (!test.getTestInstance().isEnabled() ||
                            (!FedmonLogic.mustRunNow(test.getTestInstance(), test.getFrequency(), test.getTestInstanceStatistics()))
                            ) {
                        skip = true;
                        if (!test.getTestInstance().isEnabled())
                            skipReason = "DISABLED   " + test.getTestInstance().getName();
                        else
                            skipReason = "EARLY      " + test.getTestInstance().getName();
                    } else if (config.getMaxRunCount() != null && allRunners.size() >= config.getMaxRunCount()) {
                        skipReason = "ERROR: initialTestRunners has more testrunner than max " + config.getMaxRunCount() + "  SKIPPING  " + test.getTestInstance().getName();
                        skip = true;
                    }
                    else {
                        skip = false;
                        if (timingDebugger != null) {
                            timingDebugger.informSubmitTask(test);
                        }

                        System.out.println("SCHEDULING " + test.getTestInstance().getName());
                        Future<ResultBuilder> future = completionService.submit(test);
                        // The Future is stored on the runner so the stop phase can cancel it
                        // later.
                        test.setFuture(future);
                        allRunners.add(test);

                    }

                    if (skip) {
                        System.err.println(skipReason);

                        //update task to cancelled state
                        Task origTask = test.getTask();
                        // The task is copied with state CANCELLED and the skip reason as its log.
                        // A failed update is only logged, so one failure does not stop the
                        // remaining runners from being scheduled.
                        TaskBuilder updatedTask = new TaskBuilder(origTask);
                        updatedTask.setState(Task.State.CANCELLED);
                        updatedTask.setLog(skipReason);
                        try {
                            fedmonWebApiClient.update(updatedTask.create());
                        } catch (FedmonWebApiClientException e) {
                            System.err.println("Error registering cancelled task \"" + (origTask == null ? null : origTask.getId()) + "\": " + e.getMessage());

                            LOG.error("Error registering cancelled task \"" + (origTask == null ? null : origTask.getId()) + "\"", e);
                        }
                    }
                }

                if (timingDebugger != null) {
                    timingDebugger.timeStartPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS);
                }

                Date startWaitingDate = new Date();
                System.out.println("\n\nAll initial TestRunners have been scheduled. Will wait for them to end, and create new ones as needed. @" + startWaitingDate);

                //wait for all threads to finish
                Date lastRunnerFinishedDate = null;

                // Counts futures returned by poll. Each finished submission is delivered once, so
                // this is the number of finishes seen by the completion service; it is what
                // mustEndAll receives as finishedCount.
                int finishedLiveCount = 0;
                while (!userRequestedShutdown.get()) {

                    // wait some time for a runner to finish
                    // check if (extra) runners must be scheduled
                    //if yes, add them => waiting will go on
                    Future<ResultBuilder> future;
                    try {
                        // Returns null after 10 seconds without a completion. This timeout sets
                        // how often the scheduling and stop conditions are re-evaluated while
                        // nothing finishes.
                        future = completionService.poll(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // A flag that is already set means the interrupt came from the shutdown
                        // hook; future is cleared, and mustEndAll then ends the loop on the same
                        // pass.
                        if (!userRequestedShutdown.get()) {
                            LOG.error("Unexpected InterruptedException. Will stop.", e);
                            break;
                        } else {
                            LOG.info("InterruptedException due to SIGINT or similar. Will stop.");
                            //and continue to give all testrunners the cancel-request
                            future = null; // no completed runner
                        }

                    }


                    // just get this info once here
                    int finishedRecount = 0;
                    int refusingToStopCount = 0;
                    int expiredCount = 0;
                    int activeThreadCount = 0;
                    // Recounted on every pass from each runner's own state. A runner that is not
                    // completed counts as active even if it is expired or refusing to stop, so it
                    // still occupies a thread slot. For example, with threadCount 4 and 6 runners
                    // of which 3 are completed and 1 is refusing, activeThreadCount is 3 and one
                    // new runner may be requested.
                    for (TestRunner testRunner : allRunners) {
                        if (testRunner.isCompleted()) {
                            finishedRecount++;
                        } else {
                            if (testRunner.isRefusingToStop())
                                refusingToStopCount++;
                            activeThreadCount++;

                            if (testRunner.isExpired())
                                expiredCount++;
                        }
                    }

                    if (future != null) { // if we got sent a finished runner
                        finishedLiveCount++;
                        lastRunnerFinishedDate = new Date();
                    }

                    // if we have threads available, check if we need to schedule extra runners
                    // if so, schedule such
                    if (activeThreadCount < config.getThreadCount()) {
                        if (!userRequestedShutdown.get() && mustScheduleNew(allRunners.size(), finishedRecount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config)) {
                            try {
                                // For example, with 5 runners scheduled so far the label is
                                // runInfo-secondary-5. Only one runner is requested; extra ones
                                // are logged and ignored.
                                Collection<TestRunner> newRunners = testRunnerFactory.requestTestRunners(1, runInfo + "-secondary-" + allRunners.size(), config.getTestInstanceFilter());
                                if (!newRunners.isEmpty()) {
                                    // The flag is checked again because a shutdown may arrive
                                    // during the network request. In that case the received task
                                    // is cancelled instead of submitted.
                                    if (!userRequestedShutdown.get()) {
                                        if (newRunners.size() > 1) {
                                            LOG.error("ERROR: fedmon web API gave more than the 1 task requested: " + newRunners.size());
                                        }
                                        TestRunner newTestRunner = newRunners.iterator().next();

                                        System.out.println("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
                                        LOG.debug("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
                                        Future<ResultBuilder> newFuture = completionService.submit(newTestRunner);
                                        newTestRunner.setFuture(newFuture);

                                        allRunners.add(newTestRunner);
                                    } else { // user just requested shutdown => cancel the received task before it starts
                                        TestRunner newTestRunner = newRunners.iterator().next();
                                        LOG.debug("Server has a task but we have just been requested to cancel, so we will cancel it before it even starts.");
                                        newTestRunner.cancelTask();
                                    }
                                } else {
                                    LOG.debug("Server has no tasks right now.");

                                    // activeThreadCount was counted before this request. Zero
                                    // active runners plus an empty reply, with --exit-when-idle
                                    // set, ends the loop.
                                    if (activeThreadCount == 0) {
                                        if (config.isExitWhenIdle()) {
                                            System.out.println("jFed Origins service will exit: No new tasks received, no running tasks, and --exit-when-idle option set");
                                            break;
                                        }
                                    }
                                }
                            } catch (FedmonWebApiClientException e) {
                                System.err.println("Error requesting additional task: " + e.getMessage());
                                LOG.error("Error equesting additional task", e);
                            }
                        }
                    }


                    // Rule kept: every future delivered by poll belongs to a runner that already
                    // reports completed, so the recount can never be below the live count. This is
                    // checked only when assertions are enabled.
                    assert(finishedRecount >= finishedLiveCount);

                    // mustEndAll gets the poll-based finishedLiveCount, while the mustScheduleNew
                    // call above received the isCompleted-based finishedRecount.
                    if (mustEndAll(allRunners.size(), finishedLiveCount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config)) {
                        break;
                    }

                    if (userRequestedShutdown.get()) {
                        break;
                    }
                }


                if (userRequestedShutdown.get()) {
                    LOG.debug("Stopped waiting for running tasks + user requested shutdown");
                }

                boolean runningThreadsLeft = false;
                int runningThreadsCount = 0;

                { // stop all still active runners
                    // cancel(true) interrupts runners that are still executing. Runners without a
                    // stored future are counted but cannot be cancelled here.
                    for (TestRunner testRunner : allRunners) {
                        if (!testRunner.isCompleted()) {
                            runningThreadsCount++;
                            runningThreadsLeft = true;
                            if(testRunner.getFuture() != null) {
                                Future<ResultBuilder> activeFuture = testRunner.getFuture();
                                activeFuture.cancel(true);
                            }
                        }
                    }


                    // The grace period is 1 second after a shutdown request, because the hook is
                    // blocking process exit while it waits, and 5 seconds otherwise. An interrupt
                    // cuts the sleep short and is ignored.
                    if (runningThreadsLeft) {
                        try {
                            if (userRequestedShutdown.get()) {
                                LOG.debug("Just cancelled all running tasks (" + runningThreadsCount + "). Now giving running tasks an extra second to finish.");
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(5000);
                            }
                        } catch (InterruptedException e) {
                        }

                    }


                }


                if (timingDebugger != null) {
                    timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS, TimingDebugger.OriginsServicePhase.RESULT_UPLOAD);
                }


                LOG.debug("jFed Origins service has finished executing tasks.");
                if (runningThreadsLeft)
                    LOG.debug("There are " + runningThreadsCount + " running threads left.");
                else
                    LOG.debug("There are no running threads left.");

                { // wait some time for the resultUploader to finish uploading
                    if (!userRequestedShutdown.get()) {
                        LOG.debug("Will now wait until results have been uploaded.");
                    } else {
                        LOG.debug("Will now wait until results have been uploaded. (There was a SIGINT, but this is important enough to wait for)");
                    }

                    if (runningThreadsLeft) {
                        // Both branches wait at most 60,000 ms (1 minute) for the ResultUploader.
                        resultUploader.waitUntilFinished(1 * 60 * 1000); // wait at most 1 minute
                    } else {
                        resultUploader.waitUntilFinished(1 * 60 * 1000); // wait 1 more minute
                    }

                }
                if (timingDebugger != null) {
                    timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.RESULT_UPLOAD, TimingDebugger.OriginsServicePhase.FINISH);
                }

                LOG.debug("jFed Origins service has finished (task + result upload)");
                // In debug mode, an extra 2-second pause comes before the timing debugger is
                // stopped and the process exits.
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
                // After a shutdown request the constructor returns instead of calling System.exit.
                // Calling exit while the JVM is already shutting down blocks forever, and
                // removeShutdownHook throws IllegalStateException once shutdown has started.
                if (userRequestedShutdown.get()) {
                    return;
                }
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                // The ResultUploader thread is not waited for beyond the one-minute wait above.
                System.exit(0); // no need to wait for resultUploader thread

            }
        } else {
            System.out.println("jFed Origins service cannot start: Something went wrong while contacting the webService. Check your connection and try again.");
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            System.exit(-1);
        }

        // The constructor only returns normally after a SIGINT. Every other path above ends in
        // System.exit or a thrown exception, and this throw is never reached.
        throw new RuntimeException("This should never happen.");
    }


    /**
     * Called once per wait-loop pass. Checks are made in this order: shutdown flag, all threads
     * refusing to stop, max run count reached, every scheduled runner accounted for, then max run
     * time. The first check that matches decides the result; if none match, waiting continues.
     */
    private boolean mustEndAll(final int scheduledCount, final int finishedCount, final int expiredCount, final int refusingToStopCount, final Date startRunnersDate, final Date lastRunnerFinishedDate, OriginsServiceConfig config) {
        final long currentRunTime = System.currentTimeMillis() - startRunnersDate.getTime();
        final TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;

        if (userRequestedShutdown.get()) {
            LOG.debug("Stopping: user has signalled we need to stop (SIGINT, SIGKILL or similar).");
            return true;
        }

        LOG.debug("mustEndAll(scheduledCount=" + scheduledCount + ", " +
                "finishedCount=" + finishedCount + ", " +
                "expiredCount=" + expiredCount + ", " +
                "refusingToStopCount=" + refusingToStopCount + ", " +
                "currentRunTime=" + currentRunTime + "ms, " +
                "config.getThreadCount()=" + config.getThreadCount() + ", " +
                "config.getMaxRunCount()=" + config.getMaxRunCount() + ", " +
                "config.getMaxRunTime()=" + config.getMaxRunTime() + " " + config.getMaxRunTimeUnit().toString() + ")")
                ;

        // For example, with threadCount 4 and 4 runners refusing to stop, no thread slot can ever
        // free up, so the loop ends at once.
        if (refusingToStopCount >= config.getThreadCount()) { //if all threads are refusing to stop, don't wait for them to stop
            LOG.debug("Stopping: More or equal refusingToStop TestRunners than threads.");
            return true;
        }

        // finishedCount here is the poll-based live count. With maxRunCount 10, the loop ends on
        // the tenth finished runner delivered by the completion service.
        if (config.getMaxRunCount() != null && finishedCount >= config.getMaxRunCount()) {
            LOG.debug("Stopping: More or equal finished TestRunners than max to run.");
            return true;
        }

        // For example, 5 scheduled, 3 finished and 2 refusing gives 5 <= 5: nothing is still
        // working, so the loop ends unless mustScheduleNew allows another runner. With 0 scheduled
        // and 0 finished, this branch also decides, so an empty start keeps waiting while new
        // runners are allowed.
        if (scheduledCount <= finishedCount + refusingToStopCount) {
            // testruns which are refusing to stop count as finished here

            boolean mustEnd = !mustScheduleNew(scheduledCount, finishedCount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config);
            if(mustEnd)
                LOG.debug("Stopping: No active TestRunners and no new should be scheduled");
            return mustEnd;
        }

        long maxRunTime = config.getMaxRunTime(); // this counts both the time for scheduling initial tasks, and the time for scheduling new ones
        TimeUnit maxRunTimeTimeUnit = config.getMaxRunTimeUnit();

        // Only reached while some scheduled runner is neither finished nor refusing to stop. When
        // everything is accounted for, the branch above decides and only mustScheduleNew's time
        // limit applies. For example, maxRunTime 30 MINUTES is 1,800,000 ms measured from
        // startRunnersDate.
        if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxRunTimeTimeUnit.toMillis(maxRunTime)) {
            LOG.debug("Stopping: Maximum run time exceeded.");
            return true;
        }


        return false; // if no reason found to stop, just keep waiting
    }

    /**
     * Decides only from the scheduled count and the time elapsed since startRunnersDate: it says
     * no once maxRunCount runners have been submitted or once the schedule-new time limit has
     * passed, and yes otherwise. It is used both to top up threads and, through mustEndAll, to
     * decide whether an idle service may keep waiting.
     */
    private boolean mustScheduleNew(final int scheduledCount, final int finishedCount, final int expiredCount, final int refusingToStopCount, final Date startRunnersDate, final Date lastRunnerFinishedDate, OriginsServiceConfig config) {
        final long currentRunTime = System.currentTimeMillis() - startRunnersDate.getTime();
        final TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;

        LOG.debug("mustScheduleNew(scheduledCount=" + scheduledCount + ", " +
                "finishedCount=" + finishedCount + ", " +
                "expiredCount=" + expiredCount + ", " +
                "refusingToStopCount=" + refusingToStopCount + ", " +
                "currentRunTime=" + currentRunTime + "ms, " +
                "config.getMaxRunCount()=" + config.getMaxRunCount() + ", " +
                "config.getMaxScheduleNewTime()=" + config.getMaxScheduleNewTime() + " " + config.getMaxScheduleNewTimeUnit().toString() + ")")
                ;




        // scheduledCount is allRunners.size(), so runners cancelled before submission do not
        // count. For example, with maxRunCount 3 and 3 runners submitted, no more are requested.
        if (config.getMaxRunCount() != null && scheduledCount >= config.getMaxRunCount()) {
            LOG.debug("Not scheduling new: maximum number already scheduled");
            return false;
        }

        Long maxScheduleNewTime = config.getMaxScheduleNewTime();
        TimeUnit maxScheduleNewTimeTimeUnit = config.getMaxScheduleNewTimeUnit();


        // A null maxScheduleNewTime means there is no time limit. For example, a limit of 10
        // MINUTES (600,000 ms) stops new requests once 600,001 ms have passed since
        // startRunnersDate.
        if (maxScheduleNewTime != null && currentRunTimeTimeUnit.toMillis(currentRunTime) > maxScheduleNewTimeTimeUnit.toMillis(maxScheduleNewTime)) {
            LOG.debug("Not scheduling new: Maximum schedule time exceeded.");
            return false;
        }

        return true;
    }

}
