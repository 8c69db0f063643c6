/*
 * Builds graph images from the command line. It parses options, loads a properties file and starts
 * JavaFX, then asks RrdGraphManager for the graph tasks whose RRD files pass a GraphTaskFilter and
 * whose server copy is missing, expired or forced. Each task is checked again with the same filter
 * and submitted to a fixed-size thread pool, up to the optional max-runs cap. The constructor does
 * all the work and ends the JVM with System.exit, so main only catches what escapes it, prints the
 * stack trace and exits with -1.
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
import java.net.URL;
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
     * Set once per JVM, also when initialisation fails, so a second call after a failure returns
     * at once and never retries.
     */
    private static boolean javaFXInitialized = false;

    /**
     * Creating a JFXPanel starts the JavaFX toolkit as a side effect, and the panel itself is
     * dropped. On failure the cause is logged and a RuntimeException stops the caller, so the run
     * does not go on without JavaFX.
     */
    public static void initJavaFX() {
        if (javaFXInitialized) {
            // the initialisation takes quite some milliseconds, so run only once
            return;
        }

        try {
            long timeMillis = System.currentTimeMillis();
            new JFXPanel();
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
            new GraphMakerCli(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Prints the usage text 200 characters wide and ends the JVM with status 0, so control never
     * comes back to the caller.
     */
    public static void help(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(200, "monitorService [options ... ]", "Options:", options, "");
        System.exit(0);
    }

    public GraphMakerCli(String[] args) throws IOException {

        LOG.debug("starting GraphMakerCli");

        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // each chain of with/has calls must end in create before the next option starts.
        Options options = new Options();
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
        OptionBuilder.withDescription("print help message");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withLongOpt("debug");
        OptionBuilder.withDescription("print some debug info");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withLongOpt("configfile");
        OptionBuilder.withDescription("location of the property file containing the configuration. Default ~/.jFed/config");
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create("conf"));

        CommandLine line = null;
        CommandLineParser parser = new BasicParser();
        try {
            // On a bad option the usage is printed and the parse error is wrapped in a
            // RuntimeException, which main turns into exit status -1.
            line = parser.parse(options, args);
        } catch (ParseException ex) {
            new HelpFormatter().printHelp(200, "monitorService [options ... ]", "Options:", options, "");
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }

        if (line.hasOption("help")) {
            help(options);
            throw new RuntimeException("Help");
        }

        // The default is twice the processor count plus one, so 4 processors give 9 threads. A
        // non-numeric value makes parseInt throw, which ends the run through main.
        int threadCount = Integer.parseInt(line.getOptionValue("threads", (Runtime.getRuntime().availableProcessors() * 2 + 1) + ""));
        String maxRunHelper = line.getOptionValue("max-runs", null);
        // Null means there is no cap on the number of scheduled tasks.
        Integer maxRunCount = (maxRunHelper == null) ? null : Integer.parseInt(maxRunHelper);
        String graphPeriodFilter = line.getOptionValue("graph-period", null);
        String graphTypeFilter = line.getOptionValue("graph-type", null);
        // GraphTaskFilter skips "ALL", so by default no test instance restriction applies.
        String testInstanceIdFilter = line.getOptionValue("test-instance-id", "ALL");
        boolean forceUpdate = line.hasOption("force");
        String originsServiceConfigFilename = line.getOptionValue("configfile", System.getProperty("user.home") + "/.jFed/config");

        configProperties = new Properties();
        // Any failure opening or reading the file, not only a missing file, prints this message
        // and exits with status -2. try-with-resources closes the stream either way.
        try (FileInputStream configStream = new FileInputStream(originsServiceConfigFilename)) {
            configProperties.load(configStream);
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + originsServiceConfigFilename + "\"");
            System.exit(-2);
        }

        initJavaFX(); // JavaFX should be loaded, or various classes will fail

        final JFedPreferences jFedPreferences = new JFedCorePreferences();

        ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
        // Internet is marked reachable before the testbed info source is built with this detector.
        connectivityDetector.setNoInternet(false);

        be.zalbera.ilabt.jfed.log.Logger logger = null;

        TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(jFedPreferences, connectivityDetector, new URL("http://monitor.example/api2"), logger).get();
        AuthorityFinder authorityfinder = new AuthorityFinder(testbedInfoSource, jFedPreferences);

        ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache();
        CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
        CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);


        RrdConfig rrdConfig = new PropertiesRrdConfig(configProperties);

        // This one cached client is handed through RrdGraphManager to every GraphTask, so all pool
        // threads share it for lookups and uploads.
        fedmonWebApiClient = new FedmonWebApiCachedClient(new FedmonWebApiClientPropertiesConfig(configProperties, null, null, null, logger));
        RrdGraphManager rrdManager = new RrdGraphManager(rrdConfig, fedmonWebApiClient);

        GraphTaskFilter filter = new GraphTaskFilter(graphPeriodFilter, graphTypeFilter, testInstanceIdFilter);

        Queue<GraphTask> tasks;
        try {
            // Copied into a LinkedList so tasks can be taken from the head with poll, in the order
            // the manager returned them.
            tasks = new LinkedList<GraphTask>(rrdManager.getGraphTasks(filter, forceUpdate));
        } catch (Throwable t) {
            LOG.error("Something went wrong getting all GraphTasks. Will abort.", t);
            System.err.println("Something went wrong getting all GraphTasks. Will abort. " + t.getMessage());
            System.exit(-1);
            // The compiler does not know that System.exit never returns, so this return lets tasks
            // count as definitely assigned below.
            return;
        }


        LOG.debug("jFed graphmaker run at: " + new Date().getTime() + " Tasks in queue: " + tasks.size());

        if (tasks != null) {
            // With nothing to do, the process ends with status 0 before any pool is created.
            if (tasks.isEmpty()) {
                System.out.println("jFed graphmaker service will not start: No tasks where received.");
                System.exit(0);
            }
            LOG.debug("Creating threadpool with " + threadCount + " threads.");

            ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);

            int sheduledCount = 0;

            while (!tasks.isEmpty()) {
                GraphTask graphTask = tasks.poll();

                // mustRun matches the type as definition id plus subtype, so a task can be skipped
                // here even though discovery kept it.
                if (!filter.mustRun(graphTask)) {
                    System.out.println("SKIPPING      " + graphTask);
                    continue;
                }

                // Only scheduled tasks count toward the cap, so skipped ones do not use it up.
                // With max-runs 2 the loop stops at the third task that passes the filter, and a
                // value of 0 schedules nothing.
                if (maxRunCount != null && sheduledCount >= maxRunCount) {
                    break;
                }

                // The Future returned by submit is discarded, so failures inside a task show up
                // only through GraphTask's own logging.
                threadPool.submit(graphTask);
                System.out.println("SCHEDULING " + graphTask);
                sheduledCount += 1;
            }

            // accept no new tasks and wait until all scheduled tasks are finished
            try {
                threadPool.shutdown();
                // The boolean result is not checked. If the hour passes first, the System.exit
                // below still ends the process, along with any tasks still running.
                threadPool.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException ex) {
                // An interrupt is only logged, and the code then falls through to the normal
                // finish and exit status 0.
                LOG.info("InterruptedException", ex);
            }
            LOG.debug("jFed graphmaker service has finished");
            System.out.println("jFed graphmaker service has finished.");
            System.exit(0);
        } else {
            System.err.println("jFed graphmaker service cannot start: Something went wrong fetching the graphs to make.");
            System.exit(-1);
        }

    }
}
