/*
 * Defines the origins service's command-line options with Apache Commons CLI, parses arguments
 * against them, and prints usage. The public constants are the long option names that
 * OriginsServiceConfig uses to look up values, so renaming one changes the flag users must type.
 * The constructor fills a single Options set that parse and help share. An option must be added
 * there to be accepted by the parser or listed in the help.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OriginsServiceCommandLine {
    
    /**
     * Long names of the options; short names, where an option has one, are given separately in the
     * constructor.
     */
    public static final String THREADS_OPT = "threads";
    public static final String MAX_RUNS_OPT = "max-runs";
    public static final String MAX_RUNS_TIME_S_OPT = "max-run-time-s";
    public static final String MAX_SCHEDULE_TIME_S_OPT = "max-schedule-time-s";
    public static final String FILTER_TI_NAME_OPT = "test-instance-name";
    public static final String FILTER_TD_NAME_OPT = "test-definition-name";
    public static final String FILTER_TI_ID_OPT = "test-instance-id";
    public static final String FILTER_TESTBED_NAME_OPT = "testbed";
    public static final String FILTER_VERSION_OPT = "version-name";
    public static final String DEBUG_OPT = "debug";
    public static final String DEBUG_TIMING_OPT = "debug-timing";
    public static final String DEBUG_TEST_OPT = "debugtest";
    public static final String CONFIG_FILE_OPT = "configfile";
    public static final String EXIT_WHEN_NO_INITIAL_TASKS_OPT = "exit-when-no-initial-tasks";
    public static final String EXIT_WHEN_IDLE_OPT = "exit-when-idle";


    /**
     * Built once in the constructor and shared by parse and help.
     */
    private Options options;

    public OriginsServiceCommandLine() {
        // Each option below is assembled on OptionBuilder, which keeps its settings in static
        // state until create() builds the option and resets them. All calls for one option must
        // therefore stay together before its create, or settings would leak into the next option.
        options = new Options();

        // command line options
        // NOTE: long and short option MUST be different!

        OptionBuilder.withLongOpt(THREADS_OPT);
        OptionBuilder.withDescription("Amount of threads to use. Default is the number of availableProcessors.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("number of threads");
        // Passing a name to create sets the short form, here -n beside --threads; either form sets
        // the same option.
        options.addOption(OptionBuilder.create("n"));

        OptionBuilder.withLongOpt(MAX_RUNS_OPT);
        OptionBuilder.withDescription("Limit the maximum number of tests that can be run. " +
                "(if specified, must be > 0)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("maximum number of tests");
        options.addOption(OptionBuilder.create("m"));

        OptionBuilder.withLongOpt(MAX_RUNS_TIME_S_OPT);
        OptionBuilder.withDescription("The maximum time to run Tasks. After this time, all tasks will be cancelled if possible and the application will stop (in seconds) (default is 2 hour)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("time in seconds");
        // create() without an argument gives an option that can be reached only by its long name.
        options.addOption(OptionBuilder.create());  // no short name

        OptionBuilder.withLongOpt(MAX_SCHEDULE_TIME_S_OPT);
        OptionBuilder.withDescription("The maximum time to schedule new Tasks. After this time, now new Tasks will be scheduled. Running tasks will keep running. (in seconds) (default is 1 hour)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("time in seconds");
        options.addOption(OptionBuilder.create());  // no short name

        OptionBuilder.withLongOpt(FILTER_TI_NAME_OPT);
        OptionBuilder.withDescription(
                "Limit tests by name(s). Multiple values should be separated by ','" +
                        " e.g. testname1,testname2."
        );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testname(s)");
        // The whole comma-separated list arrives as one string value, which OriginsServiceConfig
        // passes on unchanged.
        options.addOption(OptionBuilder.create("tn"));

        OptionBuilder.withLongOpt(FILTER_TD_NAME_OPT);
        OptionBuilder.withDescription(
                "Limit tests by definitionname(s). Multiple values should be separated by ','" +
                        " e.g. testtype1,testtype2."
        );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testdefinitionname(s)");
        options.addOption(OptionBuilder.create("tdn"));

        OptionBuilder.withLongOpt(FILTER_TI_ID_OPT);
        OptionBuilder.withDescription(
                "Limit tests by instance id(s). Multiple values should be separated by ','" +
                        " e.g. 17,31."
        );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testinstanceid");
        options.addOption(OptionBuilder.create("tid"));

        OptionBuilder.withLongOpt(FILTER_TESTBED_NAME_OPT);
        OptionBuilder.withDescription(
                "Limit tests by testbed name(s). Multiple values should be separated by ','" +
                        " e.g. vwall2,ple."
        );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("testbed");
        options.addOption(OptionBuilder.create("tb"));

        OptionBuilder.withLongOpt(FILTER_VERSION_OPT);
        OptionBuilder.withDescription(
                "Name of this fedmon-origins version." + "','" + "typically one of 'test' or 'prod'."
        );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("versionname");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(EXIT_WHEN_NO_INITIAL_TASKS_OPT);
        OptionBuilder.withDescription("exit if there are no initial tasks");
        // Without hasArg the option is a flag, so the config only checks whether it is present.
        options.addOption(OptionBuilder.create()); //no short name

        OptionBuilder.withLongOpt(EXIT_WHEN_IDLE_OPT);
        OptionBuilder.withDescription("exit if there are no more tasks and no tasks are running");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("print help message");
        // Parsing -h only marks the option as present; the usage is printed only when help() is
        // called.
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withLongOpt(DEBUG_OPT);
        OptionBuilder.withDescription("print some debug info");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withLongOpt(DEBUG_TIMING_OPT);
        OptionBuilder.withDescription("print periodic timing debug info");
        options.addOption(OptionBuilder.create("dt"));

        OptionBuilder.withLongOpt(DEBUG_TEST_OPT);
        OptionBuilder.withDescription("do a debug test instead of anything else");
        options.addOption(OptionBuilder.create());  // no short name

        OptionBuilder.withLongOpt(CONFIG_FILE_OPT);
        OptionBuilder.withDescription("location of the property file containing the configuration. Default ~/.jFed/config");
        OptionBuilder.hasArg();
        // No argument name is set here, so the help output shows Commons CLI's generic placeholder
        // for the value.
        options.addOption(OptionBuilder.create("conf"));

        OptionBuilder.withLongOpt("pem");
        OptionBuilder.withDescription("PEM file with the (unencrypted) key and certificate used to log in to the web API. Default: none");
        OptionBuilder.hasArg();
        // Takes a value but has no short name.
        options.addOption(OptionBuilder.create());
    }

    /**
     * A parse error prints the usage and throws, so the process ends with a failure status.
     */
    public CommandLine parse(String[] args) {
        CommandLineParser parser = new BasicParser();
        CommandLine cmdLine = null;
        try {
            // An unknown option, or a missing value for an option that needs one, raises
            // ParseException.
            cmdLine = parser.parse(options, args);
        } catch (ParseException ex) {
            System.err.println("Invalid command line: " + ex.getMessage());
            // Prints the same 150-column usage text as help(), but to standard output while the
            // error line goes to standard error.
            new HelpFormatter().printHelp(150, "monitorService [options ... ]", "Options:", options, "");
            // The ParseException is wrapped in an unchecked exception, so the OriginsServiceConfig
            // constructor that calls parse does not need to declare it.
            throw new RuntimeException("Error parsing command line parameters: " + ex.getMessage(), ex);
        }
        return cmdLine;
    }

    /**
     * Prints the usage and ends the JVM with status 0, so nothing after a call to it runs.
     */
    public void help() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
                150,
                "monitorService [options ... ]",
                "Options:",
                options,
                "");
        System.exit(0);
    }
}
