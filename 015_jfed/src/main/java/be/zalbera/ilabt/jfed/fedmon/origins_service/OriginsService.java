/*
 * Runs a batch of monitoring tests against the Fedmon web API and then ends the JVM. The
 * constructor parses options, checks the server's admin settings and asks a TestRunnerFactory for
 * an initial set of runners. It submits the eligible ones to a fixed thread pool through a
 * completion service and marks the rest CANCELLED on the server. It then polls every 10 seconds,
 * adding one runner at a time while mustScheduleNew allows it, until mustEndAll says to stop.
 * Unfinished futures are then cancelled, the ResultUploader gets up to 60 seconds to drain, and
 * System.exit ends the process.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunnerFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient.FedmonWebApiClientException;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientSmartCache;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedAuthorityList;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.embed.swing.JFXPanel;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginsService {
    private static final Logger LOG = LoggerFactory.getLogger(OriginsService.class);

    private final ResultUploader resultUploader;
    private final FedmonWebApiClient fedmonWebApiClient;

    private final OriginsServiceConfig config;

    /**
     * Static, so JavaFX start-up is attempted at most once per JVM however many callers use
     * initJavaFX; it is set to true even when start-up fails.
     */
    private static boolean javaFXInitialized=false;
    /**
     * JavaFX must be initialized to be able to use some JFX API's (like WebView).
     * (That's why you should usually be using JFXPanel first anywhere you use JFX API.
     */
    public static void initJavaFX() {
        // Later calls return here at once, whether the first attempt succeeded or not.
        if (javaFXInitialized)
            return;

        try {
            long timeMillis = System.currentTimeMillis();

            // Creating a JFXPanel starts the JavaFX toolkit as a side effect; the instance itself
            // is discarded.
            new JFXPanel(); // <== important part: initializes JavaFX environment
            System.out.println("JavaFX was initialised in "+(System.currentTimeMillis()-timeMillis)+"ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            // ignore if fails
            javaFXInitialized = true;
            // Any Throwable, including errors such as a missing toolkit, is only logged, and the
            // flag set just above prevents retries; the service carries on without JavaFX.
            LOG.warn("Failed to initialize JavaFX. This will be ignored, but might cause problems later on.", t);
        }
    }



    /**
     * All work happens inside the constructor, which ends the process itself through System.exit
     * or an exception, so nothing is done with the instance.
     */
    public static void main(String[] args) throws IOException {
        new OriginsService(args);
    }

    public ResultUploader getResultUploader() {
        return resultUploader;
    }

    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    public OriginsServiceConfig getConfig() {
        return config;
    }

    public Map<String, Testbed> getTestbeds() throws FedmonWebApiClientException {
        return fedmonWebApiClient.getTestbeds();
    }

    public Map<String, User> getUsers() throws FedmonWebApiClientException {
        return fedmonWebApiClient.getUsers();
    }

    /**
     * Get a TestDefinition made by the web API, by name.
     */
    public TestDefinition getExistingTestDefinition(String name) throws FedmonWebApiClientException {
        // An empty Optional becomes an unchecked RuntimeException, so callers use this only for
        // definitions they know exist; the assert only runs when assertions are enabled with -ea.
        Optional<TestDefinition> res = fedmonWebApiClient.getTestDefinition(name);
        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestDefinition existed");
        return res.get();
    }
    /**
     * Get a TestInstance made by the web API, by it's (server assigned) id.
     */
    public TestInstance getExistingTestInstance(int id) throws FedmonWebApiClientException {
        // Same contract as getExistingTestDefinition: an absent id throws a RuntimeException
        // instead of returning null.
        Optional<TestInstance> res = fedmonWebApiClient.getTestInstance(id);
        assert res != null;
        if (!res.isPresent())
            throw new RuntimeException("Assumed that TestInstance existed");
        return res.get();
    }

    /**
     * Runs the whole service lifecycle and never returns normally: every path ends in System.exit
     * or a thrown exception.
     */
    public OriginsService(String[] args) throws IOException {
        OriginsServiceCommandLine originsServiceCommandLine = new OriginsServiceCommandLine();
        CommandLine line = originsServiceCommandLine.parse(args);
        // The config is built from the parsed line before the help check, so option parsing runs
        // even when only help is asked for.
        this.config = new OriginsServiceConfig(line);
        if (line.hasOption("help")) {
            originsServiceCommandLine.help();
            // Throwing stops construction after help is printed; the exception propagates out of
            // main.
            throw new RuntimeException("Help");
        }

        // JavaFX is started before any runner exists, so runners that need JFX APIs find the
        // toolkit ready.
        initJavaFX();

        JFedPreferences jFedPreferences = new JFedCorePreferences();
        // The authority list, finder and call-report objects built here are handed to the
        // TestRunnerFactory and so are shared by every runner it creates.
        AuthorityListModel authorityListModel = new JFedAuthorityList(JFedAuthorityList.getDefaultAuthoritiesFile(), jFedPreferences).get();
        AuthorityFinder authorityFinder = new AuthorityFinder(authorityListModel, jFedPreferences);

        // One in-memory cache backs both the report factory and the writer, so reports are written
        // from the same call details the factory records.
        ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache();
        CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);

        fedmonWebApiClient = new FedmonWebApiClientSmartCache(config.getWebApiClientConfig());

        // Passing this lets the uploader reach the web client and config through the getters; both
        // fields are assigned before this line.
        this.resultUploader = new ResultUploader(this);

        Admin adminConf = null;
        try {
            // Admin settings are fetched once at start; if the server can't be reached, the
            // process exits with status 1 before any task is requested.
            adminConf = fedmonWebApiClient.getAdminConfig();
        } catch (FedmonWebApiClientException e) {
            LOG.error("Exception contacting web service for AdminInfo. => Exiting.", e);
            System.err.println("Exception contacting web service for AdminInfo => Exiting. Exception details:");
            e.printStackTrace();
            System.exit(1);
            return;
        }

        // Exit only when all three hold: the server disables production tests, the instance filter
        // has a version-name filter, and that filter matches "prod". Without a version filter the
        // run continues even when production tests are disabled.
        if (adminConf.getDisableProdtests()
                && config.getTestInstanceFilter().hasVersionNameFilter()
                && config.getTestInstanceFilter().matchesVersion("prod")) {
            LOG.info("Production tests have been disabled => Exiting.");
            System.err.println("Production tests have been disabled => Exiting.");
            System.exit(1);
            return;
        }

        final TimingDebugger timingDebugger;
        if (config.isDebugTiming()) {
            timingDebugger = new TimingDebugger();
        } else {
            timingDebugger = null;
        }


        // The runtime MXBean name identifies process and host; it prefixes every request label,
        // giving for example "<name>-initial" and "<name>-secondary-5".
        final String runInfo = ManagementFactory.getRuntimeMXBean().getName();       //process and host will be in name


        TestRunnerFactory testRunnerFactory = new TestRunnerFactory(authorityListModel, authorityFinder, callReportFactory, callReportWriter, this);

        final Queue<TestRunner> initialTestRunners ;
        try {
            // The initial request never asks for more runners than threads or than the run limit.
            // Example: maxRunCount 3 and 8 threads gives 3; a null maxRunCount gives 8.
            int maxRequestCount = (config.getMaxRunCount() != null) ? Math.min(config.getMaxRunCount(), config.getThreadCount()) : config.getThreadCount();
            // Any Throwable here, not only web API errors, aborts the process with status -1.
            initialTestRunners = new LinkedList<>(testRunnerFactory.requestTestRunners(maxRequestCount, runInfo + "-initial", config.getTestInstanceFilter()));
        } catch (Throwable t) {
            LOG.error("Something went wrong getting initial Tasks. Will abort.", t);
            System.err.println("Something went wrong getting initial Tasks. Will abort. "+t.getMessage());
            System.exit(-1);
            return;
        }
        if (timingDebugger != null) {
            timingDebugger.setInfoAllTasks(initialTestRunners);   //store 'full queue' for debug
            timingDebugger.setInfoResultUploader(getResultUploader());
        }

        LOG.debug("jFed Origins service run at: "+(new Date().getTime())+" Tasks in queue: "+initialTestRunners.size());
        System.out.println("Test overview:");

        if (initialTestRunners != null) {

            // An empty first batch only stops the service when the option is set; otherwise the
            // loop below keeps asking the server for tasks.
            if (initialTestRunners.isEmpty() && config.isExitWhenNoInitialTasks()) {
                System.out.println("jFed Origins service will not start: No initial tasks received and --exit-when-no-initial-tasks option set");
                System.exit(0);
            }

            LOG.debug("Creating threadpool with "+config.getThreadCount()+" threads.");
            ExecutorService internalThreadPool = Executors.newFixedThreadPool(config.getThreadCount());
            // The completion service hands back futures in the order the runners finish, which
            // lets the loop below count completions as they happen.
            CompletionService<Result> completionService = new ExecutorCompletionService<>(internalThreadPool);

            List<TestRunner> allRunners = new ArrayList<>();

            if (timingDebugger != null) {
                timingDebugger.setInfoThreadCount(config.getThreadCount());
            }

            // Run initial TestRunners
            final Date startRunnersDate = new Date();
            LOG.debug("Starting TestRunners @ "+startRunnersDate);
            // Each polled runner is either submitted to the pool or cancelled on the server; none
            // is left pending.
            while (!initialTestRunners.isEmpty()) {
                TestRunner test = initialTestRunners.poll();

                boolean skip;
                String skipReason=null;

                // Only runners that are both enabled and scheduled are run; a disabled one is
                // logged as DISABLED, an enabled but unscheduled one as EARLY.
                if (test.getTestInstance().isEnabled() && test.getTestInstance().isScheduled()) {
                    // Guards against the server returning more runners than maxRunCount allows;
                    // the excess is cancelled instead of run.
                    if (config.getMaxRunCount() != null && allRunners.size() >= config.getMaxRunCount()) {
                        skip = true;
                        skipReason = "ERROR: initialTestRunners has more testrunner than max "+config.getMaxRunCount()+"  SKIPPING  "+test.getTestInstance().getName();
                    } else {
                        if (timingDebugger != null) {
                            timingDebugger.informSubmitTask(test);
                        }
                        System.out.println("SCHEDULING "+test.getTestInstance().getName());
                        final Future<Result> future
                                = completionService.submit(test);
                        // The future is stored on the runner so shutdown can cancel it if it is
                        // still running.
                        test.setFuture(future);
                        allRunners.add(test);
                        skip = false;
                    }
                } else {
                    skip = true;
                    if (!test.getTestInstance().isEnabled()) {
                        skipReason = "DISABLED   "+test.getTestInstance().getName();
                    } else {
                        skipReason = "EARLY      "+test.getTestInstance().getName();
                    }
                }

                if (skip) {
                    System.err.println(skipReason);

                    Task task = test.getTask();
                    // Skipped tasks are reported to the server as CANCELLED, with the skip reason
                    // as log text.
                    task.setState(Task.State.CANCELLED);
                    task.setLog(skipReason);
                    try {
                        // A failed update is only logged; the remaining runners are still
                        // processed.
                        fedmonWebApiClient.updateTask(task);
                    } catch (FedmonWebApiClientException e) {
                        System.err.println("Error registering cancelled task \""+task.getId()+"\": "+e.getMessage());
                        LOG.error("Error registering cancelled task \""+task.getId()+"\"", e);
                    }
                }
            }

            if (timingDebugger != null) {
                timingDebugger.timeStartPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS);
            }

            Date startWaitingDate = new Date();
            System.out.println("\n\nAll initial TestRunners have been scheduled. Will wait for them to end, and create new ones as needed. @"+startWaitingDate);

            // finishedCount counts futures taken from the completion service, while
            // finishedRecount is recomputed each pass from isCompleted; mustEndAll uses the
            // former.
            Date lastRunnerFinishedDate = null;
            int expiredCount;
            int finishedRecount;
            int finishedCount=0;
            do {
                Future<Result> future;

                try {
                    // Waits at most 10 seconds, so the end and top-up checks run at least that
                    // often; null means no runner finished in the window.
                    future = completionService.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LOG.error("Unexpected InterruptedException. Will stop.",e);
                    // An interrupt leaves the loop without consulting mustEndAll and goes straight
                    // to shutdown.
                    break;
                }

                //future != null => finished.

                finishedRecount=0;
                expiredCount = 0;
                int activeThreadCount=0;
                // Each pass recounts every runner ever submitted: completed ones count as
                // finished, the rest as active, and only active runners can count as expired.
                for (TestRunner testRunner : allRunners) {
                    if (testRunner.isCompleted()) {
                        finishedRecount++;
                    } else {
                        activeThreadCount++;
                        if (testRunner.isExpired())
                            expiredCount++;
                    }
                }
                if (future != null) {
                    finishedCount++;
                    lastRunnerFinishedDate = new Date();
                }

                // At most one new runner is requested per pass, and only when a thread is free.
                // Example: 4 threads with 3 active runners allows a request if mustScheduleNew
                // also agrees.
                if (activeThreadCount < config.getThreadCount() && mustScheduleNew(allRunners.size(), finishedRecount, expiredCount, startRunnersDate, lastRunnerFinishedDate, config)) {
                    try {
                        // The label suffix is the number of runners submitted so far, which makes
                        // each secondary request label distinct.
                        Collection<TestRunner> newRunners = testRunnerFactory.requestTestRunners(1, runInfo + "-secondary-" + allRunners.size(), config.getTestInstanceFilter());
                        if (!newRunners.isEmpty()) {
                            if (newRunners.size() > 1) {
                                LOG.error("ERROR: fedmon web API gave more than the 1 task requested: "+newRunners.size());
                            }
                            // Only the first runner returned is submitted.
                            TestRunner newTestRunner = newRunners.iterator().next();
                            System.out.println("SCHEDULING "+(newTestRunner.getTestInstance()==null?"?":newTestRunner.getTestInstance().getName()));
                            LOG.debug("SCHEDULING "+(newTestRunner.getTestInstance()==null?"?":newTestRunner.getTestInstance().getName()));
                            final Future<Result> newFuture
                                    = completionService.submit(newTestRunner);
                            newTestRunner.setFuture(newFuture);
                            allRunners.add(newTestRunner);
                        } else {
                            LOG.debug("Server has no tasks right now.");
                            // Exits the loop only when the server has no task, nothing is running
                            // and --exit-when-idle is set; otherwise it keeps polling.
                            if (activeThreadCount==0 && config.isExitWhenIdle()) {
                                System.out.println("jFed Origins service will exit: No new tasks received, no running tasks, and --exit-when-idle option set");
                                break;
                            }
                        }
                    } catch (FedmonWebApiClientException e) {
                        System.err.println("Error requesting additional task: "+e.getMessage());
                        // A failed request is only logged, and the next pass tries again.
                        LOG.error("Error equesting additional task", e);
                    }

                }

                assert (finishedRecount>=finishedCount);

            } while (!mustEndAll(allRunners.size(), finishedCount, expiredCount, startRunnersDate, lastRunnerFinishedDate, config));

            // Runners still unfinished after the loop are counted and their futures cancelled with
            // interruption.
            int runningThreadsCount=0;
            for (TestRunner testRunner : allRunners) {
                if (!testRunner.isCompleted()) {
                    runningThreadsCount++;
                    //Might be problematic: cancels "CompetionService" wait for cancelled, which might wait for timeout! TODO: maybe we should control this? can make test take twice as long
                    if (testRunner.getFuture() != null)
                        testRunner.getFuture().cancel(true);  //future could be null if Executor is still creating Threads
                }
            }
            boolean runningThreadsLeft = (runningThreadsCount > 0);     //TODO: I think there is a appropriate timeout for a callMethod, but for good measure maybe wait a 5s here?

            try {
                // The fixed 5-second pause gives cancelled runners time to react before result
                // upload starts; an interrupt only shortens it.
                Thread.sleep(5000);
            } catch (InterruptedException ignore){
                //ignore
            }

            if (timingDebugger != null) {
                timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS, TimingDebugger.OriginsServicePhase.RESULT_UPLOAD);
            }


            LOG.debug("jFed Origins service has finished executing tasks.");
            if (runningThreadsLeft) {
                LOG.debug("There are "+runningThreadsCount+" running threads left.");
            } else {
                LOG.debug("There are no running threads left.");
            }
            LOG.debug("Will now wait until results have been uploaded.");
            // Both branches wait the same 60 seconds for the uploader, whether or not runners were
            // left running.
            if (runningThreadsLeft) {
                resultUploader.waitUntilFinished(60 * 1000);  //TODO: make timeout time configurable?
            } else {
                resultUploader.waitUntilFinished(60 * 1000);
            }

            if (timingDebugger != null) {
                timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.RESULT_UPLOAD, TimingDebugger.OriginsServicePhase.FINISH);
            }


            LOG.debug("jFed Origins service has finished (task + result upload)");

            // In debug mode the process lingers 2 extra seconds before exiting.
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
            // System.exit also ends any pool threads that are still alive, since the executor is
            // never shut down.
            System.exit(0);
        } else {
            System.out.println("jFed Origins service cannot start: Something went wrong while contacting the webService. Check your connection and try again.");
            System.exit(-1);
        }
    }

    /**
     * Decides whether the main loop ends; checks run in order and the first match wins. Expired
     * runners at or above the thread count end the run, since every thread may be stuck. Example:
     * 4 threads and 4 expired ends it. Reaching maxRunCount finished runs ends it. When nothing is
     * active, the result is the inverse of mustScheduleNew. Only while runners are active is the
     * run-time limit checked.
     */
    private boolean mustEndAll(int scheduledCount, int finishedCount, int expiredCount, Date startRunnersDate, Date lastRunnerFinishedDate, OriginsServiceConfig config) {
        final long currentRunTime = System.currentTimeMillis()-startRunnersDate.getTime();
        final TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;
        LOG.debug("mustEndAll(scheduledCount="+scheduledCount+", "+"finishedCount="+finishedCount+", "+"expiredCount="+expiredCount+", "+"currentRunTime="+currentRunTime+"ms, "+"config.getThreadCount()="+config.getThreadCount()+", "+"config.getMaxRunCount()="+config.getMaxRunCount()+", "+"config.getMaxRunTime()="+config.getMaxRunTime()+" "+config.getMaxRunTimeUnit().toString()+")");

        //expired tests count as 'done' too.
        if (expiredCount >= config.getThreadCount()) {
            LOG.debug("Stopping: More or equal expired TestRunners than threads.");
            return true;
        }

        //do we have configured a max number of testruns?
        if (config.getMaxRunCount() != null && finishedCount >= config.getMaxRunCount()) {
            LOG.debug("Stopping: More or equal finished TestRunners than max to run.");
            return true;
        }
        //if all are finished (or expired)
        if (scheduledCount <= finishedCount+expiredCount) {
            final boolean mustEnd = !mustScheduleNew(scheduledCount, finishedCount, expiredCount, startRunnersDate, lastRunnerFinishedDate, config);
            if (mustEnd)
                LOG.debug("Stopping: No active TestRunners and no new should be scheduled");
            return mustEnd;
        }
        //TODO: maybe do something with actively running testrunners if they already run longer than the time expected?

        //have we reached the maximum allowed time?
        final long maxRunTime = config.getMaxRunTime();
        final TimeUnit maxRunTimeTimeUnit = config.getMaxRunTimeUnit();
        // Both sides are converted to milliseconds. Example: a maxRunTime of 1 HOURS is 3,600,000
        // ms, so a run of 3,600,001 ms stops.
        if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxRunTimeTimeUnit.toMillis(maxRunTime)) {
            LOG.debug("Stopping: Maximum run time exceeded.");
            return true;
        }
        return false;
    }

    /**
     * Returns false once maxRunCount runners have been scheduled, or once the time since the first
     * submission exceeds maxScheduleNewTime; otherwise it returns true. A null maxRunCount or
     * maxScheduleNewTime disables that limit.
     */
    private boolean mustScheduleNew(int scheduledCount, int finishedCount, int expiredCount, Date startRunnersDate, Date lastRunnerFinishedDate, OriginsServiceConfig config) {
        final long currentRunTime = System.currentTimeMillis()-startRunnersDate.getTime();
        final TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;
        LOG.debug("mustScheduleNew(scheduledCount="+scheduledCount+", "+"finishedCount="+finishedCount+", "+"expiredCount="+expiredCount+", "+"currentRunTime="+currentRunTime+"ms, "+"config.getMaxRunCount()="+config.getMaxRunCount()+", "+"config.getMaxScheduleNewTime()="+config.getMaxScheduleNewTime()+" "+config.getMaxScheduleNewTimeUnit().toString()+")");

        // This counts scheduled runners, not finished ones. Example: maxRunCount 10 with 10
        // submitted blocks new requests even while some still run.
        if (config.getMaxRunCount() != null && scheduledCount >= config.getMaxRunCount()) {
            LOG.debug("Not scheduling new: maximum number already scheduled");
            return false;   //already scheduled maximum already?
        }
        //TODO: max runs is different from max scheduled?
        Long maxScheduleNewTime = config.getMaxScheduleNewTime();
        TimeUnit maxScheduleNewTimeTimeUnit = config.getMaxScheduleNewTimeUnit();
        if (maxScheduleNewTime != null) {
            // Example: maxScheduleNewTime 30 MINUTES is 1,800,000 ms, so from 1,800,001 ms after
            // start no new runners are requested, though running ones continue.
            if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxScheduleNewTimeTimeUnit.toMillis(maxScheduleNewTime)) {
                LOG.debug("Not scheduling new: Maximum schedule time exceeded.");
                return false;   //TODO: when only scheduling new when a testrun has completed and there is time left? currenttime > N
            }
        }
        return true;
    }

}
