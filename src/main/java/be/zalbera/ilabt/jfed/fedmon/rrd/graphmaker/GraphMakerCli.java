/*
 * Command-line entry point that renders graphs from RRD files and uploads them through the
 * monitoring web API client. The constructor does all the work in a fixed order: it parses
 * options, loads the properties file, starts JavaFX, builds the web client and RrdGraphManager,
 * asks the manager for GraphTask objects, submits them to a fixed thread pool, waits and exits.
 * The same GraphTaskFilter is applied twice, once by the manager while it collects tasks and again
 * as each task is scheduled. Every path ends in System.exit: 0 for help, for no tasks or on
 * completion, -1 for a thrown error, and -2 for an unreadable config file.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.graphmaker;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.PropertiesRrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiCachedClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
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
	 * Static flag shared by all callers in the JVM. It is set after the first attempt whether that
	 * attempt succeeds or fails, so JavaFX startup is tried at most once.
	 */
	private static boolean javaFXInitialized = false;

	public static void initJavaFX() {
		if (javaFXInitialized)
			return;

		try {
			long timeMillis = System.currentTimeMillis();
			// Constructing a JFXPanel starts the JavaFX runtime as a side effect, and the panel
			// object itself is discarded.
			new JFXPanel();
			System.out.println("JavaFX was initialised in " + (System.currentTimeMillis() - timeMillis) + "ms");
			javaFXInitialized = true; //to prevent multiple attempts to initialize JavaFX
		} catch (Throwable t) {
			// After a failure, later calls return at once without throwing, so only the first
			// caller sees the exception.
			javaFXInitialized = true; //to prevent multiple attempts to initialize JavaFX
			LOG.warn("Failed to initialize JavaFX (perhaps no X11 server present?). " +
							"This could be ignored, but might cause very hard to debug problems later on. " +
							"Will instead stop to prevent this",
					t);
			// The exception propagates out of the constructor to main, which prints it and exits
			// with -1.
			throw new RuntimeException("Failed to initialize JavaFX. Stopping to prevent hard to find bugs.");
		}
	}


	/**
	 * Any Throwable from the constructor is printed and the process exits with -1. This covers bad
	 * option values, option parse errors and JavaFX startup failure.
	 */
	public static void main(String[] args) throws IOException {
		try {
			new GraphMakerCli(args);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}


   /**
    * Print the usage help and exit.
    */
    public static void help(Options options) {
        // This prints out some help
        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp(200, "monitorService [options ... ]",  "Options:", options, "");
        System.exit(0);
    }

   /**
    * Runs the whole graph-making job and never returns normally, because every path ends in
    * System.exit.
    */
   public GraphMakerCli(String[] args) throws IOException {
      LOG.debug("starting GraphMakerCli");

		// create Options object
		Options options = new Options();
		 // OptionBuilder keeps static state that the next create call consumes. The with... and
		 // hasArg calls for one option must therefore stay together and end with create before the
		 // next option begins.
		 OptionBuilder.withLongOpt( "threads" );
		 OptionBuilder.withDescription( "Amount of threads to use. Default is the number of availableProcessors." );
		 OptionBuilder.hasArg();
		 OptionBuilder.withArgName( "number of threads" );
		 options.addOption(OptionBuilder.create( "n" ));
		 OptionBuilder.withLongOpt( "max-runs" );
		 OptionBuilder.withDescription( "Limit the maximum number of tests that can be run. (if specified, must be > 0)" );
		 OptionBuilder.hasArg();
		 OptionBuilder.withArgName( "maximum number of tests" );
		 options.addOption(OptionBuilder.create( "m" ));
		 OptionBuilder.withLongOpt( "force" );
		 OptionBuilder.withDescription( "Force remaking graphs, even if up to date. (Useful for debugging)" );
		 options.addOption(OptionBuilder.create( "f" ));
		 OptionBuilder.withLongOpt( "graph-period" );
		 OptionBuilder.withDescription( "Limit graph generation by graph period. Multiple values should be separated by ',' e.g. " +
				 "graphperiod1,graphperiod2." );
		 OptionBuilder.hasArg();
		 OptionBuilder.withArgName( "graphperiod(s)" );
		 options.addOption(OptionBuilder.create( "gp" ));
		 OptionBuilder.withLongOpt( "graph-type" );
		 OptionBuilder.withDescription( "Limit graph generation by graphtype(s). Multiple values should be separated by ',' e.g. " +
				 "graphtype1,graphtype2." );
		 OptionBuilder.hasArg();
		 OptionBuilder.withArgName( "graphtype(s)" );
		 // Several short names are more than one character ("gp", "tdn", "tid", "conf"), so the
		 // lookups below use the long names.
		 options.addOption(OptionBuilder.create( "tdn" ));
		 OptionBuilder.withLongOpt( "test-instance-id" );
		 OptionBuilder.withDescription( "Limit graph generation by instance id(s). Multiple values should be separated by ',' e.g. " +
				 "17,31." );
		 OptionBuilder.hasArg();
		 OptionBuilder.withArgName( "testinstanceid" );
		 options.addOption(OptionBuilder.create( "tid" ));
		 OptionBuilder.withLongOpt( "help" );
		 OptionBuilder.withDescription( "print help message" );
		 options.addOption(OptionBuilder.create( "h" ));
		 OptionBuilder.withLongOpt( "debug" );
		 OptionBuilder.withDescription( "print some debug info" );
		 options.addOption(OptionBuilder.create( "d" ));
		 OptionBuilder.withLongOpt( "configfile" );
		 OptionBuilder.withDescription("location of the property file containing the configuration. Default ~/.jFed/config");
		 OptionBuilder.hasArg();
		 options.addOption(OptionBuilder.create( "conf" ));

		 // Parse arguments
		 CommandLine line = null;
		 CommandLineParser parser = new BasicParser();
		 try {
			 line = parser.parse(options, args );
		 }
		 catch( ParseException ex ) {
			new HelpFormatter().printHelp(200, "monitorService [options ... ]",  "Options:", options, "");
			throw new RuntimeException( "Error parsing command line parameters: "  + ex.getMessage(), ex);
		 }
		 // help prints usage and exits with 0.
		 if(line.hasOption("help")) {
			help(options);
			throw new RuntimeException("Help");
		 }
		// The default is 2 × available processors + 1, so 4 processors give 9 threads. A
		// non-numeric value throws NumberFormatException, and main then exits with -1.
		int nThreads = Integer.parseInt(line.getOptionValue("threads", ""+(2 * Runtime.getRuntime().availableProcessors() + 1)));

		String maxRunHelper = line.getOptionValue("max-runs", null);
		// Null means no limit. A value of 0 schedules nothing, because the check sheduledCount < 0
		// is never true.
		Integer maxRunCount = maxRunHelper == null ? null : Integer.parseInt(maxRunHelper);

		String graphPeriodFilter = line.getOptionValue("graph-period", null);
		String graphTypeFilter = line.getOptionValue("graph-type", null);
		// Defaults to "ALL", which GraphTaskFilter drops, so the result is the same as having no
		// test instance filter.
		String testInstanceIdFilter = line.getOptionValue("test-instance-id", "ALL");
		boolean forceUpdate = line.hasOption("force");

		// Only a leading "~/" is expanded, for example "~/.jFed/config" becomes the user.home
		// value followed by "/.jFed/config". Other paths are used as given.
		String originsServiceConfigFilename = line.getOptionValue("configfile", "~/.jFed/config");
		// Java does not expand "~" itself
		if (originsServiceConfigFilename.startsWith("~/"))
			originsServiceConfigFilename = System.getProperty("user.home") + originsServiceConfigFilename.substring(1);


		configProperties = new Properties();
    	try (FileInputStream configStream = new FileInputStream(originsServiceConfigFilename)) {
			configProperties.load(configStream);
    	} catch (Exception e) {
      		System.out.println("Config file not found: \"" + originsServiceConfigFilename + "\"");
			System.exit(-2);
		}

    // init JavaFX
    initJavaFX();



	   JFedPreferences prefs = new JFedCorePreferences();
    ConnectivityDetector connectivityDetector = new ConnectivityDetector(null);
    // false means the connectivity check is carried out rather than skipped.
    connectivityDetector.setNoInternet(false); //put to true to skip initial Internet check
		// Testbed information is loaded from a fixed URL, and get() returns the source that the
		// AuthorityFinder is built on.
		TestbedInfoSource testbedInfoSource = new JFedTestbedInfoSource(prefs, connectivityDetector, new URL("https://flsmonitor-api.fed4fire.eu/"), null).get();
		AuthorityFinder authorityFinder = new AuthorityFinder(testbedInfoSource, prefs);

		SerializableApiCallDetailsFactory serializableApiCallDetailsFactory = new SerializableApiCallDetailsFactory();
		ApiCallDetailsCache apiCallDetailsCache = new MemoryApiCallDetailsCache(serializableApiCallDetailsFactory);
		CallReportFactory callReportFactory = new CallReportFactory(apiCallDetailsCache);
		CallReportWriter callReportWriter = new CallReportWriter(apiCallDetailsCache);

    RrdConfig rrdConfig = new PropertiesRrdConfig(configProperties);

		JFedTrustStore jFedTrustStore = new JFedTrustStore();
		// A single client instance is shared by the manager and by every GraphTask running on the
		// pool threads.
		fedmonWebApiClient = new FedmonWebApiCachedClient(new FedmonWebApiClientPropertiesConfig(configProperties, jFedTrustStore, null, null, null));

		RrdGraphManager rrdManager = new RrdGraphManager(rrdConfig, fedmonWebApiClient);

		GraphTaskFilter filter = new GraphTaskFilter(graphPeriodFilter, graphTypeFilter, testInstanceIdFilter);
			 
		Queue<GraphTask> tasks;
		try {
			// Copies the manager's collection into a queue that the scheduling loop below drains
			// with poll. Any Throwable raised while collecting tasks, including web API errors,
			// aborts the run with -1.
			tasks = new LinkedList<GraphTask>(rrdManager.getGraphTasks(filter, forceUpdate));
		} catch (Throwable t) {
			LOG.error("Something went wrong getting all GraphTasks. Will abort.", t);
			System.err.println("Something went wrong getting all GraphTasks. Will abort. " + t.getMessage());
			System.exit(-1);
			// The return after System.exit lets the compiler treat tasks as definitely assigned
			// below.
			return;
		}

		LOG.debug("jFed graphmaker run at: " + new Date().getTime() + " Tasks in queue: " + tasks.size());
		// With no tasks the process exits with 0 before any thread pool is created.
		if(tasks.isEmpty()) {
			System.out.println("jFed graphmaker service will not start: No tasks where received.");
			System.exit(0);
		}
		    	
		LOG.debug("Creating threadpool with " + nThreads + " threads.");
		ExecutorService threadPool = Executors.newFixedThreadPool(nThreads, ThreadFactoryUtil.getFactory("graphmaker-pool"));

		int sheduledCount = 0;
		while(!tasks.isEmpty()) {
			GraphTask graphTask = tasks.poll();
			// Each task is checked again with the full filter, and the run cap is applied in queue
			// order. For example, with --max-runs 2 and five tasks that pass the filter, the first
			// two are submitted and the other three are printed as SKIPPING.
			if (filter.mustRun(graphTask) && (maxRunCount == null || sheduledCount < maxRunCount)) {
				threadPool.submit(graphTask);
				System.out.println("SCHEDULING " + graphTask);
				sheduledCount++;
			} else {
				System.out.println("SKIPPING " + "     " + graphTask);
			}
		}



		try {
			// shutdown stops new submissions but lets queued tasks run. awaitTermination waits at
			// most one hour, and System.exit(0) then ends the process whether or not tasks are
			// still running, also after an interrupt.
			threadPool.shutdown();
			threadPool.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException ex) {
			LOG.info("InterruptedException", ex);
		}
		LOG.debug("jFed graphmaker service has finished");
		System.out.println("jFed graphmaker service has finished.");
		System.exit(0);
   }

   
}
