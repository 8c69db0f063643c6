/*
 * Command-line entry point that regenerates RRD graphs in parallel. The constructor does all the
 * work: it parses options, loads a properties file and starts JavaFX and the jFed testbed and
 * call-log objects. It then builds an RrdGraphManager over a cached Fedmon web API client, asks it
 * for the graph tasks that pass the filters and are out of date, and submits them to a fixed
 * thread pool. Most outcomes end the JVM directly with System.exit. Exceptions that escape, such
 * as an option parse failure, reach main, which prints them and exits with -1.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.JFedTestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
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

public class GraphMakerCli {

    private static final Logger LOG = LoggerFactory.getLogger(GraphMakerCli.class);
    private final FedmonWebApiClient fedmonWebApiClient;
    private final Properties configProperties;

    /**
     * Shared by all callers. It is set even when startup fails, so a failed start is not retried.
     */
    private static boolean javaFXInitialized = false;

    public static void initJavaFX() {
        if (javaFXInitialized)
            return; // already done!

        try {
            long timeMillis = System.currentTimeMillis();
            // Constructing a JFXPanel starts the JavaFX toolkit as a side effect; the panel itself
            // is discarded.
            new JFXPanel(); // needed to initialize JavaFX
            System.out.println("JavaFX was initialised in " + (System.currentTimeMillis()-timeMillis) + "ms");
            javaFXInitialized = true;
        } catch (Throwable t) {
            // Marked done anyway, so later calls return at once instead of trying again.
            javaFXInitialized = true;
            LOG.warn("Failed to initialize JavaFX. This will be ignored, but might cause problems later on.", t);
        }
    }

    /**
     * All work happens in the constructor, so the instance is not used further. Any throwable
     * escaping it is printed, and the process exits with status -1.
     */
    public static void main(String[] args) throws IOException {
        try {
            GraphMakerCli cli = new GraphMakerCli(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Prints usage at 200 columns and exits with status 0, so it never returns to its caller.
     */
    public static void help(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( 200, "monitorService [options ... ]", "Options:", options, "" );
        System.exit(0);
    }


    public GraphMakerCli(String[] args) throws IOException {
        LOG.debug("starting GraphMakerCli");
        Options options = new Options();

        // OptionBuilder keeps its settings in static state, and create applies and then resets
        // them. Each option's builder calls must therefore come directly before its create call,
        // with no other option built in between.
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

        OptionBuilder.withLongOpt("force");
        OptionBuilder.withDescription("Force remaking graphs, even if up to date. (Useful for debugging)");
        options.addOption(OptionBuilder.create("f"));

        OptionBuilder.withLongOpt("graph-period");
        OptionBuilder.withDescription("Limit graph generation by graph period. Multiple values should be separated by ',' e.g. graphperiod1,graphperiod2.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("graphperiod(s)");
        options.addOption(OptionBuilder.create("gp"));

        OptionBuilder.withLongOpt("graph-type");
        OptionBuilder.withDescription("Limit graph generation by graphtype(s). Multiple values should be separated by ',' e.g. graphtype1,graphtype2.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("graphtype(s)");
        options.addOption(OptionBuilder.create("tdn"));

        OptionBuilder.withLongOpt("test-instance-id");
        OptionBuilder.withDescription("Limit graph generation by instance id(s). Multiple values should be separated by ',' e.g. 17,31.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testinstanceid");
        options.addOption(OptionBuilder.create("tid"));

        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription( "print help message" );
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withLongOpt("debug");
        OptionBuilder.withDescription( "print some debug info" );
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withLongOpt("configfile");
        OptionBuilder.withDescription( "location of the property file containing the configuration. Default ~/.jFed/config" );
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create("conf"));



        CommandLine line = null;
        // create the command line parser
        CommandLineParser parser = new BasicParser();
        try {
            // parse the command line arguments
            line = parser.parse( options, args );
        }
        catch( ParseException ex ) {
            new HelpFormatter().printHelp( 200, "monitorService [options ... ]", "Options:", options, "" );
            // main reports this and exits with a failure status.
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }

        if( line.hasOption( "help" ) ) {
            help(options);
            throw new RuntimeException("Help");
        }

        // Handle options
        int threadCount = Integer.parseInt(line.getOptionValue("threads", "" + (Runtime.getRuntime().availableProcessors() * 2 + 1)));
        // The threads default computed just above is twice the processor count plus one, e.g. 9
        // threads on 4 processors. max-runs, unlike threads, stays null when omitted, meaning no
        // limit. A non-numeric value for either throws NumberFormatException out to main.
        String maxRunHelper = line.getOptionValue("max-runs", null);
        Integer maxRunCount = maxRunHelper == null ? null : Integer.parseInt(maxRunHelper);

        String graphPeriodFilter = line.getOptionValue("graph-period", null);
        String graphTypeFilter = line.getOptionValue("graph-type", null);
        // GraphTaskFilter drops ALL, so this default leaves instance ids unconstrained.
        String testInstanceIdFilter = line.getOptionValue("test-instance-id", "ALL");

        // Forcing skips only the age check in RrdGraphManager; the filters still apply.
        boolean forceUpdate = line.hasOption("force");

        // property file from cli parameters.
        String originsServiceConfigFilename = line.getOptionValue("configfile", "~/.jFed/config");
        // FileInputStream does not expand "~" itself
        if (originsServiceConfigFilename.startsWith("~/"))
            originsServiceConfigFilename = System.getProperty("user.home") + originsServiceConfigFilename.substring(1);

        // property file
        configProperties = new Properties();
        // Any failure opening or reading the file, not only a missing one, exits with status -2.
        try {
            try (FileInputStream configStream = new FileInputStream(originsServiceConfigFilename)) {
                configProperties.load(configStream);
            }
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + originsServiceConfigFilename + "\"");
            System.exit(-2);
        }

        // ================== start init of network stuff ==================

        initJavaFX();



        JFedPreferences jFedPreferences = new JFedCorePreferences();
        ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
        connectivityDetector.setNoInternet(false);

        TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(jFedPreferences, connectivityDetector).get();

        AuthorityFinder authorityFinder = new AuthorityFinder(testbedInfoSource, jFedPreferences);

        ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache();
        CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);

        // ================= end init of network stuff ==================

        RrdConfig rrdConfig = new PropertiesRrdConfig(configProperties);

        fedmonWebApiClient = new FedmonWebApiCachedClient(new FedmonWebApiClientPropertiesConfig(configProperties, null, null, null));


        // Uses the same cached web API client to look up the test instance and definition for each
        // RRD file.
        RrdGraphManager rrdManager = new RrdGraphManager(rrdConfig, fedmonWebApiClient);

        Queue<GraphTask> tasks;

        // init and validate filter
        GraphTaskFilter filter = new GraphTaskFilter(graphPeriodFilter, graphTypeFilter, testInstanceIdFilter);

        // Any throwable while listing tasks, including web API errors, aborts with status -1.
        try {
            tasks = new LinkedList<GraphTask>(rrdManager.getGraphTasks(filter, forceUpdate));
        } catch (Throwable t) {
            LOG.error("Something went wrong getting all GraphTasks. Will abort.", t);
            System.err.println("Something went wrong getting all GraphTasks. Will abort. " + t.getMessage());
            System.exit(-1);
            // Not reached at run time, but it lets the compiler treat tasks as definitely assigned
            // after the catch.
            return;
        }

        LOG.debug("jFed graphmaker run at: " + new Date().getTime() + " Tasks in queue: " + tasks.size());

        if (tasks != null) {

            // With nothing to do, the process exits with status 0 before any pool is created.
            if (tasks.isEmpty()) {
                System.out.println("jFed graphmaker service will not start: No tasks where received.");
                System.exit(0);
            }

            // threadpool with threads
            LOG.debug("Creating threadpool with " + threadCount + " threads.");
            ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);

            // Counts submitted tasks so max-runs can cap them. The filter check repeats the one
            // already applied while listing, and tasks beyond the cap are printed as SKIPPING.
            // Example: max-runs 2 with 5 listed tasks schedules the first 2 in queue order and
            // skips the other 3.
            int sheduledCount = 0;
            while (! tasks.isEmpty()) {
                GraphTask graphTask = tasks.poll();
                if (filter.mustRun(graphTask) && (maxRunCount == null || sheduledCount < maxRunCount)) {
                    // The returned Future is dropped; GraphTask logs its own failures.
                    threadPool.submit(graphTask);
                    System.out.println("SCHEDULING " + graphTask);
                    sheduledCount++;
                } else {
                    System.out.println("SKIPPING      " + graphTask);
                }
            }

            try {
                // shutdown stops new submissions but lets queued tasks run. awaitTermination then
                // blocks until all tasks finish or one hour passes, whichever comes first.
                threadPool.shutdown();
                threadPool.awaitTermination(1, TimeUnit.HOURS); // wait for max hour.
            } catch (InterruptedException ex) {
                // If interrupted, the wait ends early and the process still exits below.
                LOG.info("InterruptedException", ex);
            }

            LOG.debug("jFed graphmaker service has finished");
            System.out.println("jFed graphmaker service has finished.");
            // System.exit also stops any pool threads still running after the wait.
            System.exit(0);

        } else {
            System.err.println("jFed graphmaker service cannot start: Something went wrong fetching the graphs to make.");
            System.exit(-1);
        }
    }
}
