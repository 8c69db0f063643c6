/*
 * Command-line program that parses options, loads a properties config file, builds one ReplayTask
 * per selected test instance and runs them on a fixed thread pool. Test instances, definitions and
 * their RRD lists come from a caching Fedmon web API client and an RrdManager, both set up from
 * the same properties. The database credentials from the command line reach every task through one
 * shared DbInfo. All work happens in the constructor, and most paths end the process with
 * System.exit: 0 after help, with no tasks, or when the pool is done; -1 when building tasks
 * fails; -2 when the config file cannot be loaded.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientSmartCache;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedAuthorityList;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.FileInputStream;
import java.io.IOException;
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

public class RrdReplayCli {

    private static final Logger LOG = LoggerFactory.getLogger(RrdReplayCli.class);

    /**
     * Set once in the constructor. It lists and fetches test instances and definitions and is
     * handed to every ReplayTask.
     */
    private final FedmonWebApiClient fedmonWebApiClient;
    private final Properties configProperties;

    /**
     * Set after the first attempt whether or not it worked, so the toolkit start is tried at most
     * once.
     */
    private static boolean javaFXInitialized = false;

    public static void initJavaFX() {
        if (javaFXInitialized)
            return; // do only once
        try {
            final long timeMillis = System.currentTimeMillis();
            // Creating a JFXPanel starts the JavaFX toolkit as a side effect; the panel itself is
            // not kept.
            new JFXPanel();
            System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - timeMillis) + "ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            javaFXInitialized = true; // don't retry later
            LOG.warn("Failed to initialize JavaFX. This will be ignored, but might cause problems " +
                    "later on.", t);
        }
    }

    public static void main(String args[]) throws IOException {

        try {
            new RrdReplayCli(args);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure is printed and the process exits with status -1.
            System.exit(-1);
        }
    }

    /**
     * Prints the option list and ends the process with status 0, so it does not return to its
     * caller in normal use.
     */
    public static void help(Options options) {
        // This prints out some help
        HelpFormatter formater = new HelpFormatter();

        formater.printHelp(200, "monitorService [options ... ]", "Options:", options, "");

        System.exit(0);
    }

    public RrdReplayCli(final String[] args) throws IOException {

        LOG.debug("starting ReplayMakerCli");

        // create Options object
        final Options options = new Options();

        OptionBuilder.withLongOpt("threads"); // amount of threads to use, default => 2 * availableProcessors + 1
        OptionBuilder.withDescription("Amount of threads to use. Default is the number of availableProcessors.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("number of threads");
        options.addOption(OptionBuilder.create("n"));

        OptionBuilder.withLongOpt("max-runs"); // limit the maximum of tests runs, default, no limit.
        OptionBuilder.withDescription("Limit the maximum number of tests that can be run. (if specified, must be > 0)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("maximum number of tests");
        options.addOption(OptionBuilder.create("m"));

        OptionBuilder.withLongOpt("db-user"); // the username to use for the postgres database. (needed to read measurements)
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("database username");
        // A required option makes parse throw ParseException when it is absent, which takes the
        // help-and-exception path below.
        OptionBuilder.isRequired();
        options.addOption(OptionBuilder.create("u"));

        OptionBuilder.withLongOpt("db-pass"); // the password to use for the postgres database. (needed to read measurements)
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("database user password");
        OptionBuilder.isRequired();
        options.addOption(OptionBuilder.create("p"));

        OptionBuilder.withLongOpt("test-instance-id"); // the id of test instances to process.
        OptionBuilder
                .withDescription("Limit graph generation by instance id(s). Multiple values should be separated by ',' e.g. 17,31.");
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
        // These four flags are passed as they are to each ReplayTask, which combines them to
        // decide disabling, replaying and re-enabling.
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
            line = parser.parse(options, args);
        } catch (ParseException ex) {
            new HelpFormatter().printHelp(200, "monitorService [options ... ]", "Options:", options, "");
            // Wrapped in a RuntimeException, it reaches main, which prints it and exits with -1.
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }

        if (line.hasOption("help")) {
            help(options);
            throw new RuntimeException("Help");
        }

        // The default is 2 × processors + 1, so 4 processors give 9 threads. A non-numeric value
        // throws NumberFormatException and ends the run through main.
        int threadCount = Integer.parseInt(line.getOptionValue("threads", (Runtime.getRuntime().availableProcessors() * 2 + 1) + ""));
        final String maxRunHelper = line.getOptionValue("max-runs", null);
        // null means no limit on how many tasks are submitted.
        Integer maxRunCount = (maxRunHelper == null) ? null : Integer.parseInt(maxRunHelper);
        // One DbInfo carries the credentials to all tasks; each task opens its own connections
        // from it.
        final DbInfo dbInfo = new DbInfo(line.getOptionValue("db-user", null), line.getOptionValue("db-pass", null));

        // Without the option the filter is "ALL", which the parsing below turns into every test
        // instance.
        final String testInstanceIdFilter = line.getOptionValue("test-instance-id", "ALL");

        final boolean replayForDisabled = line.hasOption("replay-for-disabled");
        final boolean enableAfterwards = line.hasOption("enable-afterwards");
        final boolean replayDisable = line.hasOption("replay-disable");
        final boolean disableFirst = line.hasOption("disable-first");

        String originsServiceConfigFilename = line.getOptionValue("configfile", "~/.jFed/config");
        // FileInputStream does not expand the home directory shorthand
        if (originsServiceConfigFilename.startsWith("~/"))
            originsServiceConfigFilename = System.getProperty("user.home") + originsServiceConfigFilename.substring(1);

        configProperties = new Properties();
        // try-with-resources closes the stream. Any exception while opening or loading the file,
        // not only a missing one, exits with status -2.
        try (FileInputStream configStream = new FileInputStream(originsServiceConfigFilename)) {
            configProperties.load(configStream);
        } catch (final Exception e) {
            System.out.println("Config file not found: \"" + originsServiceConfigFilename + "\"");
            System.exit(-2);
        }
        initJavaFX();
        JFedPreferences jFedPreferences = new JFedCorePreferences();

        // The authority list is read from the default authorities file, using the core preferences
        // created just above.
        AuthorityListModel authorityListModel = new JFedAuthorityList(JFedAuthorityList.getDefaultAuthoritiesFile(), jFedPreferences).get();
        AuthorityFinder authorityFinder = new AuthorityFinder(authorityListModel, jFedPreferences);
        ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache();
        CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        CallReportWriter cprWriter = new CallReportWriter(apiCallDetailsCache);

        // The caching client is set up from the same properties that the RrdManager below uses.
        fedmonWebApiClient = new FedmonWebApiClientSmartCache(new FedmonWebApiClientPropertiesConfig(configProperties));

        Queue<ReplayTask> tasks = null;
        try {

            tasks = new LinkedList<ReplayTask>();
            List<Integer> tids = new ArrayList<>();

            { // fill tids
                // Parts are handled in order and duplicates are kept: "17,all" adds 17 and then
                // every id, so 17 gets two tasks.
                if ((testInstanceIdFilter != null) && !testInstanceIdFilter.trim().isEmpty()) {
                    final String[] parts = testInstanceIdFilter.split(",");
                    for (String p : parts) {
                        // "ALL" (the default without --test-instance-id) stands for every test instance.
                        if (p.trim().equalsIgnoreCase("all")) {
                            tids.addAll(fedmonWebApiClient.getTestInstances().keySet());
                            continue;
                        }
                        // A part that is not a number throws here and aborts the whole run through
                        // the catch below.
                        tids.add(Integer.parseInt(p.trim()));
                    }
                }
            }

            RrdManager rrdManager = new RrdManager(new RrdConfig(configProperties));
            for (int tid : tids) {
                // Each id is looked up in the web API, and its test definition is fetched by name.
                final TestInstance ti = fedmonWebApiClient.getTestInstance(tid).get();
                final TestDefinition td = fedmonWebApiClient.getTestDefinition(ti.getTestDefinitionName()).get();

                List<TestInstanceRrd> rrds = rrdManager.get(ti, td, true);
                // An instance without RRDs gets no task, and the rest are still built.
                if (rrds.isEmpty()) {
                    LOG.warn("Had to skip ReplayTask because there are no RRDs. ti.id=" + ti.getId() + " td=" + td.getName());
                    continue;
                }
                ReplayTask replayTask = new ReplayTask(ti, td, rrds, fedmonWebApiClient, dbInfo, replayForDisabled, enableAfterwards, replayDisable, disableFirst);
                tasks.add(replayTask);
            }
        } catch (Throwable t) {
            // Any failure while building tasks stops the process with -1 before a single task is
            // submitted.
            LOG.error("Something went wrong getting all ReplayTasks. Will abort.", t);
            System.err.println("Something went wrong getting all ReplayTasks. Will abort. " + t.getMessage());
            System.exit(-1);
            return;
        }

        LOG.debug("jFed rrd-replay run at: " + (new Date()).getTime() + " Tasks in queue: " + tasks.size());
        if (tasks != null) {
            // An empty queue means nothing to do, so the process exits with status 0 without
            // creating a pool.
            if (tasks.isEmpty()) {
                System.out.println("jFed rrd-replay service will not start: No tasks where received.");
                System.exit(0);
            }

            LOG.debug("Creating threadpool with " + threadCount + " threads.");
            ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);

            int sheduledCount = 0;
            // max-runs caps submissions: with 5 tasks and -m 3 only the first 3 polled are run,
            // and the rest are dropped.
            while (!tasks.isEmpty() && (maxRunCount == null || sheduledCount < maxRunCount)) {
                ReplayTask replayTask = tasks.poll();
                threadPool.submit(replayTask);
                System.out.println("SCHEDULING " + replayTask);
                sheduledCount++;
            }
            try {
                // shutdown stops new submissions, but the tasks already queued still run to the
                // end.
                threadPool.shutdown(); // don't accept any more (so we can interrupt) / when finished, we want to finish all.
                // The return value is not checked. If 10 hours pass first, the System.exit(0)
                // below ends the process while tasks may still be running.
                threadPool.awaitTermination(10, TimeUnit.HOURS);
            } catch (InterruptedException ex) {
                LOG.info("InterruptedException", ex);
            }

            LOG.debug("jFed rrd-replay service has finished");
            System.out.println("jFed rrd-replay service has finished.");
            System.exit(0);
        } else {
            System.err.println("jFed rrd-replay service cannot start: " + "Something went wrong fetching the graphs to make.");
            System.exit(-1);
        }
    }

}
