/*
 * Command-line tool that replays stored RRD data for selected monitoring test instances. The
 * constructor does all the work, and main only creates it and reports any failure. It parses the
 * options, loads a properties file and starts JavaFX and the jFed testbed and web API clients.
 * Each requested id is then resolved through the cached web API client into its TestInstance,
 * optional Frequency and TestDefinition, which RrdManager turns into a ReplayTask holding that
 * instance's RRDs. The tasks are queued, submitted to a fixed thread pool and awaited. Every
 * outcome ends the process through System.exit: 0 for help, nothing to do or completion, -2 for an
 * unreadable config file and -1 for other failures.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.replay;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.PropertiesRrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.embed.swing.JFXPanel;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will read the configured RRDs for a specified test instance and generate runs.
 */
public class RrdReplayCli {
    /**
     * Shared by the static helpers and the constructor for warnings, errors and debug tracing of
     * the run.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RrdReplayCli.class);
    /**
     * Built once in the constructor and handed to every ReplayTask, so all pool threads use this
     * one cached client instance.
     */
    private final FedmonWebApiClient fedmonWebApiClient;
    /**
     * Filled from the config file and used both for the web API client settings and for the RRD
     * configuration.
     */
    private final Properties configProperties;

    /**
     * Static guard so JavaFX is started at most once per JVM; it is also set after a failed start,
     * so a second call returns quietly instead of throwing again.
     */
    private static boolean javaFXInitialized = false;

    /**
     * Creating a JFXPanel starts the JavaFX toolkit without launching an Application, and the
     * elapsed milliseconds are printed; any Throwable, such as no display being available, becomes
     * a RuntimeException that main turns into exit status -1.
     */
    public static void initJavaFX() {
        if (javaFXInitialized) {
            return;
        }
        try {
            long timeMillis = System.currentTimeMillis();
            final JFXPanel fxPanel = new JFXPanel(); //enables javafx without need for starting Application
            System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - timeMillis) + "ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            javaFXInitialized = true;
            LOG.warn("Failed to initialize JavaFX (perhaps no X11 server present?). This could be ignored, but might cause very hard to debug problems later on. Will instead stop to prevent this", t);
            throw new RuntimeException("Failed to initialize JavaFX. Stopping to prevent hard to find bugs.");
        }
    }

    public static void main(String[] args) throws IOException {
        try {
            // Any Throwable from setup is printed, and the process exits with status -1.
            new RrdReplayCli(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Prints the usage text 200 columns wide and always ends the process with status 0, so callers
     * never get control back.
     */
    public static void help(Options options) {
        // This prints out some help
        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp(200, "monitorService [options ... ]", "Options:", options, "");
        System.exit(0);
    }

    /**
     * Runs the whole tool: options, then the config file, JavaFX, clients, task gathering and
     * finally the thread pool, in that order, because each step needs what the previous one
     * produced.
     */
    public RrdReplayCli(String[] args) throws IOException {
        LOG.debug("starting ReplayMakerCli");

        Options options = new Options();

        // OptionBuilder keeps its settings in static state until create is called, so each
        // option's calls must stay together and end with create before the next option starts.
        OptionBuilder.withLongOpt("threads");
        OptionBuilder.withDescription("Amount of threads to use. Default is the number of availableProcessors.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("number of threads");
        options.addOption(OptionBuilder.create("n"));

        OptionBuilder.withLongOpt("max-runs");
        OptionBuilder.withDescription("Limit the maximum number of tests that can be run. (if specified, must be > 0)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("maximum number of tests");
        options.addOption(OptionBuilder.create("m"));

        OptionBuilder.withLongOpt("db-user");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("database username");
        OptionBuilder.isRequired();
        options.addOption(OptionBuilder.create("u"));

        OptionBuilder.withLongOpt("db-pass");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("database user password");
        OptionBuilder.isRequired();
        options.addOption(OptionBuilder.create("p"));

        OptionBuilder.withLongOpt("test-instance-id");
        OptionBuilder.withDescription("Limit graph generation by instance id(s). Multiple values should be separated by ',' e.g. 17,31.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testinstanceid");
        options.addOption(OptionBuilder.create("tid"));

        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("print help message");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withLongOpt("debug");
        OptionBuilder.withDescription("print some debug info");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withLongOpt("replay-for-disabled");
        OptionBuilder.withDescription("Replay RRD for rrd_disabled test instances. Default: Don't run if RRD is disabled for the test instance");
        options.addOption(OptionBuilder.create("rfd"));

        OptionBuilder.withLongOpt("enable-afterwards");
        OptionBuilder.withDescription("Set rrd_enabled to true after the RRD replay. Default: leave rrd_enabled as is");
        options.addOption(OptionBuilder.create("ea"));

        OptionBuilder.withLongOpt("replay-disable");
        OptionBuilder.withDescription("Do not replay RRD for rrd_disabled test instances. Default: false");
        options.addOption(OptionBuilder.create("rd"));

        OptionBuilder.withLongOpt("disable-first");
        OptionBuilder.withDescription("Start by setting rrd_disabled to false, to prevent new data corrupting the historical data. Default: false");
        options.addOption(OptionBuilder.create("df"));

        OptionBuilder.withLongOpt("configfile");
        OptionBuilder.withDescription("location of the property file containing the configuration. Default ~/.jFed/config");
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create("conf"));

        CommandLine line = null;
        CommandLineParser parser = new BasicParser();

        try {
            // A missing required db-user or db-pass also raises ParseException, which shows help
            // and exits with status -1.
            line = parser.parse(options, args);
        } catch (ParseException ex) {
            new HelpFormatter().printHelp(200, "monitorService [options ... ]", "Options:", options, "");
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }

        if (line.hasOption("help")) {
            help(options);
            throw new RuntimeException("Help");
        }
        // The default is twice the processor count plus one, for example 4 processors give 9
        // threads; a non-numeric value throws NumberFormatException, which main reports with exit
        // status -1.
        final int threadCount = Integer.parseInt(line.getOptionValue("threads", (Runtime.getRuntime().availableProcessors() * 2 + 1) + ""));
        final String maxRunHelper = line.getOptionValue("max-runs", null);
        // Null means no limit; a value of 0 or less is accepted here and leads to no task being
        // scheduled by the loop below.
        final Integer maxRunCount = maxRunHelper == null ? null : Integer.parseInt(maxRunHelper);
        // Both values come from options marked required, so parsing has already failed if either
        // is absent.
        DbInfo dbInfo = new DbInfo(line.getOptionValue("db-user", null), line.getOptionValue("db-pass", null));
        // Defaults to "ALL", so leaving out the option selects every test instance the web API
        // returns.
        final String testInstanceIdFilter = line.getOptionValue("test-instance-id", "ALL");
        boolean replayForDisabled = line.hasOption("replay-for-disabled");
        boolean enableAfterwards = line.hasOption("enable-afterwards");
        boolean replayDisable = line.hasOption("replay-disable");
        boolean disableFirst = line.hasOption("disable-first");

        // The default path starts with "~/", so it is always rewritten by the home-directory step
        // below.
        String originsServiceConfigFilename = line.getOptionValue("configfile", "~/.jFed/config");
        // FileInputStream does not expand "~", so resolve it to the home directory
        if (originsServiceConfigFilename.startsWith("~/")) {
            // For example "~/.jFed/config" becomes the user.home value followed by
            // "/.jFed/config"; a path starting with just "~" and no slash is left unchanged.
            originsServiceConfigFilename = System.getProperty("user.home") + originsServiceConfigFilename.substring(1);
        }
        // Read properties file.
        configProperties = new Properties();
        // Any exception while opening or loading, not only a missing file, prints the not-found
        // message and exits with status -2 before JavaFX or any client is created.
        try (FileInputStream configStream = new FileInputStream(originsServiceConfigFilename)) {
            configProperties.load(configStream);
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + originsServiceConfigFilename + "\"");
            System.exit(-2);
        }

        initJavaFX();

        JFedPreferences jFedPreferences = new JFedCorePreferences();
        final ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
        connectivityDetector.setNoInternet(false);
        final TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(jFedPreferences, connectivityDetector, new URL("https://testbed-api.example/"), null).get();
        final AuthorityFinder authorityFinder = new AuthorityFinder(testbedInfoSource, jFedPreferences);

        final SerializableApiCallDetailsFactory serializableApiCallDetailsFactory = new SerializableApiCallDetailsFactory();
        final ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache(serializableApiCallDetailsFactory);
        final CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        final CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);
        final JFedTrustStore jFedTrustStore = new JFedTrustStore();

        // The client settings are read from the same loaded properties, so the config file must be
        // loaded before this line.
        fedmonWebApiClient = new FedmonWebApiCachedClient(new FedmonWebApiClientPropertiesConfig(configProperties, jFedTrustStore, null, null, null));

        final Queue<ReplayTask> tasks = new LinkedList<>();

        //------------------------
        // try to get all ReplayTasks
        try {
            List<Integer> tids = new ArrayList<>();
            // The filter can only be blank if an empty --test-instance-id is given, in which case
            // no ids are collected and the tool later exits with "No tasks".
            if (testInstanceIdFilter != null && !testInstanceIdFilter.trim().isEmpty()) {
                String parts[] = testInstanceIdFilter.split(",");
                for (String p : parts) {
                    // "ALL" (the default without --test-instance-id) stands for every test instance.
                    if (p.trim().equalsIgnoreCase("all")) {
                        // Ids are added without removing duplicates, so "ALL,17" queues instance
                        // 17 twice and produces two replay tasks for it.
                        for (TestInstance ti : fedmonWebApiClient.getAll(TestInstance.class))
                            tids.add(ti.getId());
                        continue;
                    }
                    // Parts are trimmed, so "17, 31" is accepted.
                    tids.add(Integer.parseInt(p.trim()));
                }
            }
            // The RRD configuration is built from the config file's properties and shared by every
            // lookup in the loop.
            RrdManager rrdManager = new RrdManager(new PropertiesRrdConfig(configProperties));
            // Any Throwable while resolving one id, including a non-numeric id part, aborts the
            // whole gathering step through the catch below, so no task runs at all.
            for (int tid : tids) {
                final TestInstance ti = fedmonWebApiClient.getById(TestInstance.class, tid).get();
                final Frequency tiFreq;
                // An instance without a frequency id gets a null Frequency, which is passed on to
                // the RRD lookup as is.
                if (ti.getFrequencyId() == null)
                    tiFreq = null;
                else
                    tiFreq = fedmonWebApiClient.getById(Frequency.class, ti.getFrequencyId()).get();
                final TestDefinition td = fedmonWebApiClient.getById(TestDefinition.class, ti.getTestDefinitionId()).get();
                List<TestInstanceRrd> rrds = rrdManager.get(ti, tiFreq, td, true);
                // An instance with no RRDs is logged and skipped rather than aborting the run, so
                // the remaining ids are still queued.
                if (rrds.isEmpty()) {
                    LOG.warn("Had to skip ReplayTask because there are no RRDs. ti.id=" + ti.getId() + " td=" + td.getId());
                    continue;
                }
                // Each task gets the shared client, the database credentials and all four replay
                // flags exactly as parsed from the command line.
                ReplayTask replayTask = new ReplayTask(ti, td, rrds, fedmonWebApiClient, dbInfo, replayForDisabled, enableAfterwards, replayDisable, disableFirst);
                tasks.add(replayTask);
            }
        } catch (Throwable t) {
            LOG.error("Something went wrong getting all ReplayTasks. Will abort.", t);
            System.err.println("Something went wrong getting all ReplayTasks. Will abort. " + t.getMessage());
            // The return after exit keeps the compiler from treating the final fields as possibly
            // unassigned on this path.
            System.exit(-1);
            return;
        }
        LOG.debug("jFed rrd-replay run at: " + new Date().getTime() + " Tasks in queue: " + tasks.size());
        // Exits before the thread pool is created, so an empty selection starts no worker threads.
        if (tasks.isEmpty()) {
            System.out.println("jFed rrd-replay service will not start: No tasks where received.");
            System.exit(0);
        }

        //------------------------
        final ExecutorService threadPool;

        LOG.debug("Creating threadpool with " + threadCount + " threads.");
        // A fixed pool of threadCount workers; tasks beyond that number wait in the pool's own
        // queue until a worker is free.
        threadPool = Executors.newFixedThreadPool(threadCount, ThreadFactoryUtil.getFactory("rrd-replay-pool"));

        int sheduledCount = 0;
        // Stops at whichever comes first, the end of the queue or the limit: for example 5 tasks
        // with max-runs 3 submits 3 and leaves 2 unrun.
        while (!tasks.isEmpty() && (maxRunCount == null || sheduledCount < maxRunCount)) {
            final ReplayTask replayTask = tasks.poll();
            threadPool.submit(replayTask);
            System.out.println("SCHEDULING " + replayTask);
            sheduledCount++;
        }

        //------------------------
        try {
            // Shutdown accepts no more tasks but lets those already submitted finish, and
            // awaitTermination then blocks this thread for up to ten hours.
            threadPool.shutdown();
            // The boolean result is not checked, so after ten hours the exit below ends the
            // process even if tasks are still running.
            threadPool.awaitTermination(10, TimeUnit.HOURS);
        } catch (InterruptedException ex) {
            LOG.info("InterruptedException", ex);
        }

        LOG.debug("jFed rrd-replay service has finished");
        System.out.println("jFed rrd-replay service has finished.");
        // Exiting explicitly also ends any non-daemon threads still alive, such as the JavaFX
        // toolkit thread.
        System.exit(0);
    }
}
