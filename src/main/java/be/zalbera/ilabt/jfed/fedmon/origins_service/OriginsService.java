/*
 * Runs one batch of monitoring tests for a Fedmon web API and then ends the JVM. The constructor
 * reads the command line and config, builds a mail sender, the jFed testbed lookup and a cached
 * API client, and asks a TestRunnerFactory for the first runners. Runners that are due go to a
 * fixed thread pool through a completion service; the rest are marked cancelled on the server. A
 * wait loop then requests one runner at a time while a thread is free, until mustEndAll says to
 * stop. After that it cancels leftover futures and waits for the ResultUploader. A shutdown hook
 * and the shared userRequestedShutdown flag let a SIGINT end both loops early, while the main
 * thread still does the cleanup.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunner;
import be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners.TestRunnerFactory;
import be.zalbera.ilabt.jfed.fedmon.origins_service.time_debugging.TimingDebugger;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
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
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import java.util.stream.Collectors;

import javafx.embed.swing.JFXPanel;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its getters hand the uploader, API client, config, mail sender and executable locations to code
 * that receives this object, such as the ResultUploader and the TestRunnerFactory.
 */
public class OriginsService implements BasicOriginsService {
	private static final Logger LOG = LoggerFactory.getLogger(OriginsService.class);
	
	/**
	 * Only the shutdown hook sets this flag, on its own thread. The main thread reads it in every
	 * loop and in mustEndAll, so it has to be an AtomicBoolean rather than a plain field.
	 */
	private final AtomicBoolean userRequestedShutdown = new AtomicBoolean(false);

	@Nonnull
	private final ResultUploader resultUploader;
	@Nonnull
	private final FedmonWebApiClient fedmonWebApiClient;
	@Nonnull
	private final OriginsServiceConfig config;
	@Nonnull
	private final EmailSender emailSender;
	@Nonnull
	private final AutomatedTestExternalExecutableLocations automatedTestExternalExecutableLocations;
	
	/**
	 * This plain static flag is set even when start-up fails, so a second call to initJavaFX
	 * returns quietly instead of trying again or throwing again.
	 */
	private static boolean javaFXInitialized = false;
	public static void initJavaFX() {
		if (javaFXInitialized)
			return;
		
		try {
			long millis = System.currentTimeMillis();
			// Creating a JFXPanel starts the JavaFX toolkit as a side effect; the panel itself is
			// thrown away.
			new JFXPanel(); // initializes JavaFX
			System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - millis) + "ms");
			javaFXInitialized = true;
		} catch (Throwable t) {
			javaFXInitialized = true;
			LOG.warn("Failed to initialize JavaFX (perhaps no X11 server present?). This could be ignored, but might cause very hard to debug problems later on. Will instead stop to prevent this", t);
			// The cause is not attached to this exception; it appears only in the warning logged
			// just above.
			throw new RuntimeException("Failed to initialize JavaFX. Stopping to prevent hard to find bugs.");
		}
	}

	/**
	 * All work happens in the constructor, which ends with System.exit or an exception and only
	 * returns normally after a SIGINT, when the waiting shutdown hook then ends the JVM.
	 */
	public static void main(String[] args) throws IOException {
		new OriginsService(args);
	}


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

	@Override
	@Nonnull
	public BasicOriginsServiceConfig getConfig() {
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
	 * This is mostly just a helper to quickly get a TestDefinition
	 * @param name The ID of the existing TestDefinition that should be fetched
	 * @return The TestDefinition
	 */
	public TestDefinition getExistingTestDefinition(String name) throws FedmonWebApiClient.FedmonWebApiClientException {
		// An empty Optional becomes an unchecked RuntimeException, so callers only have to handle
		// the client's checked exception.
		Optional<TestDefinition> res = fedmonWebApiClient.getById(TestDefinition.class, name);
		assert res != null;
		if (!res.isPresent())
			throw new RuntimeException("Assumed that TestDefinition existed");
		return res.get();
	}
	/**
	 * This is mostly just a helper to quickly get a TestInstance
	 * @param id The ID of the existing TestInstance that should be fetched
	 * @return The TestInstance
	 */
	public TestInstance getExistingTestInstance(int id) throws FedmonWebApiClient.FedmonWebApiClientException {
		// Works the same way as getExistingTestDefinition, but looks the instance up by its int
		// id.
		Optional<TestInstance> res = fedmonWebApiClient.getById(TestInstance.class, id);
		assert res != null;
		if (!res.isPresent())
			throw new RuntimeException("Assumed that TestInstance existed");
		return res.get();
	}

	/**
	 * Helper to get a long out of a single property
	 */
	private static Long longPropHelper(Object propVal) {
		// Turns a raw property value into a Long. Null gives null, and a Long is returned as it
		// is. Any other Number is truncated by longValue, so 1500.7 gives 1500. A String is
		// parsed, so "250" gives 250. An unparsable string logs a warning and gives null, and so
		// does any other type. The warning talks about the email delay because that is its one use
		// here.
		if (propVal == null)
			return null;
		if (propVal instanceof Long) {
			return (Long) propVal;
		} else if (propVal instanceof Number) {
			return ((Number) propVal).longValue();
		} else if (propVal instanceof String) {
			try {
				return Long.parseLong((String) propVal);
			} catch (NumberFormatException e) {
				LOG.warn("Email config: Bad delay between sending emails configured: \"" + propVal + "\"");
			}
		}
		return null;
	}

	public OriginsService(String[] args) throws IOException {
		// The hook runs on another thread, so it needs this reference to interrupt the main thread
		// and to join it.
		final Thread mainThread = Thread.currentThread();
		// The hook sets the flag, interrupts the main thread and waits for it; the main thread does
		// the cleanup. Every System.exit below is preceded by removing the hook, so a normal exit does
		// not set the flag or print the shutdown message.
		final Thread shutdownHook = new Thread() {
			@Override
			public void run() {
				// The flag is set before the interrupt, so the InterruptedException handler in the
				// wait loop sees the shutdown as requested and not as unexpected.
				userRequestedShutdown.set(true);
				mainThread.interrupt();
				System.err.println("Shutdown hook ran. Probably due to SIGINT. In any case, we will exit ASAP!");
				System.err.flush();
				try {
					mainThread.join();
				} catch (InterruptedException e) {
				}
			}
		};


		OriginsServiceCommandLine originsServiceCommandLine = new OriginsServiceCommandLine();
		CommandLine line = originsServiceCommandLine.parse(args);

		// The config is built from the parsed line before the help check, so a bad option fails
		// here even when help is asked for.
		config = new OriginsServiceConfig(line);

		if (line.hasOption("help")) {
			originsServiceCommandLine.help();
			throw new RuntimeException("Help");
		}
		// Added only after the help, which calls System.exit itself: a hook waiting for the main
		// thread would block that exit forever.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		
		this.automatedTestExternalExecutableLocations = new AutomatedTestExternalExecutableLocationsImpl(config);
		try {
			// Both external tools must be found before any work starts; a missing one ends
			// construction with a RuntimeException.
			automatedTestExternalExecutableLocations.requireExe("ansible-playbook");
			automatedTestExternalExecutableLocations.requireExe("fping");
		} catch (AutomatedTestExternalExecutableLocations.ExecutableNotFoundException e) {
			throw new RuntimeException("Exe not found", e);
		}
		
		EmailSender.EmailSenderConfig emailSenderConfig;
		try {
			String adminAddressesString = config.getProperty("emailSenderAdminAddresses");
			// The admin addresses come from one space-separated property. For example, "a@x  b@y"
			// splits into "a@x", "", "b@y"; the empty piece is filtered out, which leaves two
			// addresses. A missing property gives an empty list.
			List<String> adminAddresses = (adminAddressesString == null) ?
					Collections.emptyList() :
					Arrays.asList(adminAddressesString.split(" ")).stream()
							.map(String::trim)
							.filter(s -> !s.isEmpty())
							.collect(Collectors.toList());
			emailSenderConfig = new EmailSender.EmailSenderConfig(
					config.getProperty("emailSenderFromAddress"),
					adminAddresses,
					config.getProperty("emailSenderSmtpServer"),
					config.getProperty("emailSenderSmtpUsername"),
					config.getProperty("emailSenderSmtpPassword"),
					longPropHelper(config.getProperty("emailMinDelayBetweenMailsMs"))
			);
		} catch (AddressException e) {
			// When an address is bad, the config becomes null, and the line below then falls back
			// to the sender that sends nothing.
			LOG.warn("Bad address in EmailSender config", e);
			emailSenderConfig = null;
		}
		emailSender = (emailSenderConfig == null) ? EmailSender.getNoEmailSender() : new EmailSender(emailSenderConfig);
		// An invalid mail config only prints a loud warning; the run goes on without being able to
		// send mail.
		if (!emailSender.hasValidConfig()) {
			System.err.println("!!!!!!");
			System.err.println("!!!!!!");
			System.err.println("!!!!!! EmailSender has invalid configuration -> it will not be able to send emails !!!!!!!!");
			System.err.println("!!!!!!");
			System.err.println("!!!!!!");
		}

		// If JavaFX fails to start, initJavaFX throws, and the service stops here before it
		// contacts the web API.
		initJavaFX();

		final JFedPreferences jFedPreferences = new JFedCorePreferences();
		final ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
		connectivityDetector.forceNoInternet(false);
		// Testbed information is read from the read-base URL property, with a fixed default URL
		// when the property is not set.
		final TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(
				jFedPreferences, connectivityDetector, new URL(config.getProperty("webapi_client_url_read_base", "https://flsmonitor-api.fed4fire.eu/")), null).get();
		final AuthorityFinder authorityFinder = new AuthorityFinder(testbedInfoSource, jFedPreferences);
		final SerializableApiCallDetailsFactory serializableApiCallDetailsFactory = new SerializableApiCallDetailsFactory();
		// The report factory and the report writer below both receive this same in-memory cache
		// instance.
		final ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache(serializableApiCallDetailsFactory);
		final CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
		final CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);

		fedmonWebApiClient = new FedmonWebApiCachedClient(config.getWebApiClientConfig());
		// The uploader gets this object while the constructor is still running. Every other final
		// field is already assigned at this point, so its getters return real values.
		resultUploader = new ResultUploader(this);
		Admin adminConf;
		try {
			// Without the admin config the service cannot decide whether it may run, so a failure
			// here ends the process with exit code 1.
			adminConf = fedmonWebApiClient.getAdminConfig();
		} catch (FedmonWebApiClient.FedmonWebApiClientException e) {
			LOG.error("Exception contacting web service for AdminInfo. => Exiting.", e);
			System.err.println("Exception contacting web service for AdminInfo => Exiting. Exception details:");
			e.printStackTrace();
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(1);
			return;
		}
		// The exit needs all three conditions. With no version-name filter configured, the run
		// goes on even when production tests are disabled.
		if (adminConf.getDisableProductionTests() && config.getTestInstanceFilter().hasVersionNameFilter() && config.getTestInstanceFilter().matchesVersion("prod")) {
			LOG.info("Production tests have been disabled => Exiting.");
			System.err.println("Production tests have been disabled => Exiting.");
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(1);
			return;
		}
		
		// This stays null unless timing debug is on, which is why every use below is guarded by a
		// null check.
		TimingDebugger timingDebugger = null;
		if (config.isDebugTiming()) {
			timingDebugger = new TimingDebugger();
		}

		// The JVM's runtime name is the prefix of the run-info labels, such as "<name>-initial"
		// and "<name>-secondary-3".
		String runInfo = ManagementFactory.getRuntimeMXBean().getName();
		
		try {
			System.out.println("Filling some caches...");
			// These calls are made only to fill the cached client; their results are thrown away,
			// and a failure is only logged.
			fedmonWebApiClient.getAll(TestDefinition.class);
			fedmonWebApiClient.getAll(User.class);
			fedmonWebApiClient.getAll(Frequency.class);
		} catch (FedmonWebApiClient.FedmonWebApiClientException e) {
			LOG.error("Exception filling caches. This can be ignored, but there is probably something wrong.", e);
			System.err.println("Exception filling caches. This can be ignored, but there is probably something wrong.");
			e.printStackTrace();
		}

		// A SIGINT during setup returns here without System.exit. The waiting hook then lets the
		// JVM finish shutting down.
		if (userRequestedShutdown.get()) {
			System.err.println("Aborting run due to user request (SIGINT, SIGKILL, or similar).");
			return;
		}
		TestRunnerFactory testRunnerFactory = new TestRunnerFactory(testbedInfoSource, authorityFinder, callReportFactory, callReportWriter, this, automatedTestExternalExecutableLocations);
		Queue<TestRunner> initialTestRunners;
		try {
			// With 8 threads and a maxRunCount of 3, the request is for 3 runners; with no
			// maxRunCount it is for 8, one per thread.
			int maxRequestCount = (config.getMaxRunCount() != null) ? Math.min(config.getMaxRunCount(), config.getThreadCount()) : config.getThreadCount();
			initialTestRunners = new LinkedList<>(
					testRunnerFactory.requestTestRunners(
							maxRequestCount,
							runInfo + "-initial",
							config.getTestInstanceFilter()
					)
			);
		} catch (Throwable t) {
			// Any Throwable from the first request is fatal, and the process exits with -1.
			LOG.error("Something went wrong getting initial Tasks. Will abort.", t);
			System.err.println("Something went wrong getting initial Tasks. Will abort. " + t.getMessage());
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(-1);
			return;
		}

		if (timingDebugger != null) {
			timingDebugger.setInfoAllTasks(initialTestRunners);
			timingDebugger.setInfoResultUploader(resultUploader);

		}

		LOG.info("jFed Origins service run at: " + (new Date()).getTime() + " Tasks in queue: " + initialTestRunners.size());
		System.out.println("Test overview:");

		if (initialTestRunners == null) {
			System.out.println("jFed Origins service cannot start: Something went wrong while contacting the webService. Check your connection and try again.");
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(-1);
			throw new RuntimeException("This should never happen.");
		} else if (initialTestRunners.isEmpty() && config.isExitWhenNoInitialTasks()) {
			System.out.println("jFed Origins service will not start: No initial tasks received and --exit-when-no-initial-tasks option set");
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			System.exit(0);
		}

		LOG.info("Creating fedmon origins threadpool with " + config.getThreadCount() + " threads.");
		// The pool size equals threadCount, which is also the limit on active runners used in the
		// wait loop.
		ExecutorService internalThreadPool = Executors.newFixedThreadPool(
				config.getThreadCount(),
				ThreadFactoryUtil.getFactory("fedmon-origins-pool")
		);
		// The completion service hands back futures in the order the runners finish, so each poll
		// in the wait loop gets one finished runner.
		CompletionService<ResultBuilder> completionService = new ExecutorCompletionService<>(internalThreadPool);
		List<TestRunner> allRunners = new ArrayList<>();

		if (timingDebugger != null) {
			timingDebugger.setInfoThreadCount(config.getThreadCount());
		}

		Date startRunnersDate = new Date();

		LOG.info("Starting TestRunners @ " + startRunnersDate);

		// If a SIGINT arrives, this loop stops, and runners still in the queue are left without
		// the cancelled-state update below.
		while (!initialTestRunners.isEmpty() && !userRequestedShutdown.get()) {
			TestRunner test = initialTestRunners.poll();
			String skipReason = null;
			boolean skip;

			// A runner is started only if its instance is enabled and FedmonLogic.mustRunNow
			// approves it, based on the instance, its frequency and its statistics.
			if (test.getTestInstance().isEnabled() &&
					FedmonLogic.mustRunNow(
							test.getTestInstance(),
							test.getFrequency(),
							test.getTestInstanceStatistics())
					) {
				// Once allRunners reaches maxRunCount, any further due runner is skipped with an
				// ERROR reason instead of being submitted.
				if (config.getMaxRunCount() != null &&
						allRunners.size() >= config.getMaxRunCount()) {
					skipReason = "ERROR: initialTestRunners has more testrunner than max " + config.getMaxRunCount() + "  SKIPPING  " + test.getTestInstance().getName();
					skip = true;
				} else {
					if (timingDebugger != null) {
						timingDebugger.informSubmitTask(test);
					}
					System.out.println("SCHEDULING " + test.getTestInstance().getName());

					Future<ResultBuilder> future = completionService.submit(test);
					// The future is stored on the runner so the cleanup after the wait loop can
					// cancel it. Adding the runner to allRunners makes it count in every later
					// tally.
					test.setFuture(future);
					allRunners.add(test);
					skip = false;
				}
			} else {
				skip = true;
				if (!test.getTestInstance().isEnabled()) {
					skipReason = "DISABLED   " + test.getTestInstance().getName();
				} else {
					// enabled, but not time to run yet
					skipReason = "EARLY      " + test.getTestInstance().getName();
				}
			}

			// Each skipped runner's task is sent back to the server as CANCELLED, with the skip
			// reason as its log. A failed update is only logged, and the loop goes on.
			if (skip) {
				System.err.println(skipReason);
				Task origTask = test.getTask();
				TaskBuilder updatedTask = new TaskBuilder(origTask);
				updatedTask.setState(Task.State.CANCELLED);
				updatedTask.setLog(skipReason);
				try {
					fedmonWebApiClient.update(updatedTask.create());
				} catch (FedmonWebApiClient.FedmonWebApiClientException e) {
					System.err.println("Error registering cancelled task \"" + origTask.getId() + "\": " + e.getMessage());
					LOG.error("Error registering cancelled task \"" + origTask.getId() + "\"", e);
				}
			}
		}


		if (timingDebugger != null) {
			timingDebugger.timeStartPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS);
		}
		// all current tasks have been submitted to the executor
		// We will now wait for any of these to finish, and schedule new ones (if the webservice still gives new ones)
		// We continue when we know no new test runs will be started, and all have ended
		Date startWaitingDate = new Date();

		System.out.println("\n\nAll initial TestRunners have been scheduled. Will wait for them to end, and create new ones as needed. @" + startWaitingDate);

		Date lastRunnerFinishedDate = null;
		int finishedLiveCount = 0;
		// wait until all finished
		while (!userRequestedShutdown.get()) {
			Future<ResultBuilder> future;
			try {
				// A null result means no runner finished within 10 seconds. The loop still goes
				// on, so scheduling and time limits are checked at least that often.
				future = completionService.poll(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Any interrupt that did not come with the shutdown flag leaves the loop at once
				// and skips the checks below. A requested shutdown continues with no future, so
				// mustEndAll can report the stop.
				if (!userRequestedShutdown.get()) {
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

			// The counts are rebuilt from runner state on each pass. Expired and refusing-to-stop
			// runners are only counted among those not completed, so they also count as active.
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

			if (future != null) {
				// Each finished future is taken from the completion service only once, so this
				// counter grows by one per completion seen. mustEndAll uses it as the finished
				// count.
				finishedLiveCount++;
				lastRunnerFinishedDate = new Date();
			}

			// At most one new runner is requested per pass, and only while fewer runners are
			// active than there are threads. For example, with 4 threads and 3 active runners, one
			// more may be requested.
			if (activeThreadCount < config.getThreadCount()) {
				if (!userRequestedShutdown.get()) {
					if (mustScheduleNew(allRunners.size(), finishedRecount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config)) {
						try {
							Collection<TestRunner> newRunners = testRunnerFactory.requestTestRunners(
									1,
									runInfo + "-secondary-" + allRunners.size(),
									config.getTestInstanceFilter()
							);

							if (!newRunners.isEmpty()) {
								// The flag is checked again because a SIGINT can arrive during the
								// network request. In that case the new task is cancelled on the
								// server instead of being run.
								if (userRequestedShutdown.get()) {
									TestRunner newTestRunner = newRunners.iterator().next();
									LOG.debug("Server has a task but we have just been requested to cancel, so we will cancel it before it even starts.");
									newTestRunner.cancelTask();
								} else {
									// Only the first runner returned is used; any extra ones are
									// logged as an error and not submitted.
									if (newRunners.size() > 1) {
										LOG.error("ERROR: fedmon web API gave more than the 1 task requested: " + newRunners.size());
									}

									TestRunner newTestRunner = newRunners.iterator().next();

									System.out.println("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
									LOG.debug("SCHEDULING " + (newTestRunner.getTestInstance() == null ? "?" : newTestRunner.getTestInstance().getName()));
									Future<ResultBuilder> newFuture = completionService.submit(newTestRunner);
									newTestRunner.setFuture(newFuture);
									allRunners.add(newTestRunner);
								}
							} else {
								LOG.debug("Server has no tasks right now.");
								// The exit-when-idle option ends the loop only when the server had
								// nothing to give and no runner is still active.
								if (activeThreadCount == 0 && config.isExitWhenIdle()) {
									System.out.println("jFed Origins service will exit: No new tasks received, no running tasks, and --exit-when-idle option set");
									break;
								}
							}
						} catch (FedmonWebApiClient.FedmonWebApiClientException e) {
							// A failed request is only logged; the next pass of the loop tries
							// again.
							System.err.println("Error requesting additional task: " + e.getMessage());
							LOG.error("Error equesting additional task", e);
						}
					}
				}
			}

			assert(finishedRecount >= finishedLiveCount);

			// Here the finished count passed in is finishedLiveCount, the completions taken from
			// the completion service, not the recount from runner state.
			if (mustEndAll(allRunners.size(), finishedLiveCount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config)) {
				break;
			}
			if (userRequestedShutdown.get()) {
				break;
			}
		}


		if (userRequestedShutdown.get()) {
			LOG.info("Stopped waiting for running tasks + user requested shutdown");
		}
		int runningThreadsCount = 0;

		// Unfinished runners have their futures cancelled with interruption. Runners whose future
		// is null are counted but left alone.
		for (TestRunner testRunner : allRunners) {
			if (!testRunner.isCompleted()) {
				runningThreadsCount++;
				if (testRunner.getFuture() != null)
					testRunner.getFuture().cancel(true);
			}
		}

		final boolean runningThreadsLeft = runningThreadsCount > 0;

		// The grace period runs only if something was still running: 1 second after a SIGINT and 5
		// seconds otherwise. An interrupt during the sleep just ends it early.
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

		if (timingDebugger != null) {
			timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.EXECUTE_TASKS, TimingDebugger.OriginsServicePhase.RESULT_UPLOAD);
		}
	
		LOG.info("jFed Origins service has finished executing tasks.");
		if (runningThreadsLeft) {
			LOG.debug("There are " + runningThreadsCount + " running threads left.");
		} else {
			LOG.debug("There are no running threads left.");
		}
		if (!userRequestedShutdown.get()) {
			LOG.info("Will now wait until results have been uploaded.");
		} else {
			LOG.info("Will now wait until results have been uploaded. (There was a SIGINT, but this is important enough to wait for)");
		}

		if (runningThreadsLeft) {
			// The wait for uploads is up to 60000 ms whether or not runners were left, and it also
			// happens after a SIGINT.
			resultUploader.waitUntilFinished(60000);
		} else {
			resultUploader.waitUntilFinished(60000);
		}

		if (timingDebugger != null) {
			timingDebugger.timeSwitchPhase(TimingDebugger.OriginsServicePhase.RESULT_UPLOAD, TimingDebugger.OriginsServicePhase.FINISH);
		}

		LOG.info("jFed Origins service has finished (task + result upload)");


		// In debug mode the service pauses another 2 seconds before it stops.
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

		// During a shutdown that is already running, calling System.exit would block for good.
		// Returning instead lets main end, so the hook's join returns and the JVM stops.
		if (userRequestedShutdown.get()) {
			return;
		}
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
		System.exit(0);

		throw new RuntimeException("This should never happen.");
	}


	/**
	 * Decides whether the wait loop should stop. The checks run in order: the shutdown flag; at
	 * least threadCount runners refusing to stop; finished runners reaching maxRunCount; and no
	 * active runner left, in which case it stops only if mustScheduleNew refuses more. Otherwise
	 * it stops once the time since startRunnersDate passes maxRunTime; for example, 2 HOURS is
	 * 7,200,000 ms. The run-time limit is only checked while some runner is still active.
	 */
	private boolean mustEndAll(int scheduledCount, int finishedCount, int expiredCount, int refusingToStopCount, Date startRunnersDate, Date lastRunnerFinishedDate, OriginsServiceConfigIface config) {
		long currentRunTime = (System.currentTimeMillis() - startRunnersDate.getTime());
		TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;

		if (userRequestedShutdown.get()) {
			LOG.debug("Stopping: user has signalled we need to stop (SIGINT, SIGKILL or similar).");
			return true;
		}

		LOG.debug(
				"mustEndAll"
						+ "(scheduledCount=" + scheduledCount
						+ ", finishedCount=" + finishedCount
						+ ", expiredCount=" + expiredCount
						+ ", refusingToStopCount=" + refusingToStopCount
						+ ", currentRunTime=" + currentRunTime + "ms"
						+ ", config.getThreadCount()=" + config.getThreadCount()
						+ ", config.getMaxRunCount()=" + config.getMaxRunCount()
						+ ", config.getMaxRunTime()=" + config.getMaxRunTime() + " " + config.getMaxRunTimeUnit().toString()
						+ ")"
		);
		if (refusingToStopCount >= config.getThreadCount()) {
			LOG.debug("Stopping: More or equal refusingToStop TestRunners than threads.");
			return true;
		}
		if ((config.getMaxRunCount() != null) && (finishedCount >= config.getMaxRunCount())) {
			LOG.debug("Stopping: More or equal finished TestRunners than max to run.");
			return true;
		}
		// For example, with 5 runners scheduled, 4 finished and 1 refusing to stop, 5 <= 5 holds,
		// so the answer depends only on whether more may be scheduled.
		if (scheduledCount <= finishedCount + refusingToStopCount) {
			// all active TestRunners have finished or are refusing to stop
			// NOTE: The rest of the logic of the method does NOT apply here

			boolean mustEnd = !mustScheduleNew(scheduledCount, finishedCount, expiredCount, refusingToStopCount, startRunnersDate, lastRunnerFinishedDate, config);
			if (mustEnd) {
				LOG.debug("Stopping: No active TestRunners and no new should be scheduled");
			}
			return mustEnd;
		}
		long maxRunTime = config.getMaxRunTime();
		TimeUnit maxRunTimeTimeUnit = config.getMaxRunTimeUnit();

		// Both sides are converted to milliseconds, so the configured time unit can be anything.
		if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxRunTimeTimeUnit.toMillis(maxRunTime)) {
			LOG.debug("Stopping: Maximum run time exceeded.");
			return true;
		}
		return false;
	}

	/**
	 * Says whether one more runner may be requested. It returns false once scheduledCount, which
	 * counts every runner submitted including finished ones, reaches maxRunCount. It also returns
	 * false when maxScheduleNewTime is set and the time since startRunnersDate has passed it. A
	 * null maxScheduleNewTime means there is no time limit. For example, with maxRunCount 10 and
	 * 10 runners already submitted, no new request is made.
	 */
	private boolean mustScheduleNew(int scheduledCount, int finishedCount, int expiredCount, int refusingToStopCount, Date startRunnersDate, Date lastRunnerFinishedDate, OriginsServiceConfigIface config) {
		long currentRunTime = (System.currentTimeMillis() - startRunnersDate.getTime());
		TimeUnit currentRunTimeTimeUnit = TimeUnit.MILLISECONDS;

		LOG.debug(
				"mustScheduleNew"
						+ "(scheduledCount=" + scheduledCount
						+ ", finishedCount=" + finishedCount
						+ ", expiredCount=" + expiredCount
						+ ", refusingToStopCount=" + refusingToStopCount
						+ ", currentRunTime=" + currentRunTime + "ms"
						+ ", config.getMaxRunCount()=" + config.getMaxRunCount()
						+ ", config.getMaxScheduleNewTime()=" + config.getMaxScheduleNewTime() + " " + config.getMaxScheduleNewTimeUnit().toString()
						+ ")"
		);

		if ((config.getMaxRunCount() != null) && (scheduledCount >= config.getMaxRunCount())) {
			LOG.debug("Not scheduling new: maximum number already scheduled");
			return false;
		}
		Long maxScheduleNewTime = config.getMaxScheduleNewTime();
		TimeUnit maxScheduleNewTimeTimeUnit = config.getMaxScheduleNewTimeUnit();
		if (maxScheduleNewTime != null) {
			if (currentRunTimeTimeUnit.toMillis(currentRunTime) > maxScheduleNewTimeTimeUnit.toMillis(maxScheduleNewTime)) {
				LOG.debug("Not scheduling new: Maximum schedule time exceeded.");
				return false;
			}
		}
		return true;
	}
}
