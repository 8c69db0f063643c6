/*
 * Builds the origins service settings once at start-up from parsed command-line options and a
 * properties file, and exposes them through getters. The constructor reads flags and option values
 * first. It then loads the properties file named by the config-file option. Only after that does
 * it build the RRD and web API client settings from those properties, so both depend on a
 * successful load. Every field is final and set in the constructor, and getProperty reads raw keys
 * from the same loaded properties.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientPropertiesConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;

import java.io.FileInputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;

public class OriginsServiceConfig {
    private final TestInstanceFilter testInstanceFilter;
    private final boolean debug;
    private final boolean debugTiming;
    private final int threadCount;
    private final Integer maxRunCount;
    private final boolean exitWhenIdle;
    private final boolean exitWhenNoInitialTasks;
    private final Long maxRunTime;
    private final TimeUnit maxRunTimeUnit;
    private final Long maxScheduleNewTime;
    private final TimeUnit maxScheduleNewTimeUnit;
    private final String configFileName;
    private final RrdConfig rrdConfig;
    private final FedmonWebApiClientConfig webApiClientConfig;
    private final Properties originsServiceProperties;

    /**
     * Parses the arguments with the given command-line definition and delegates; a parse error
     * throws from parse before any field is set.
     */
    public OriginsServiceConfig(OriginsServiceCommandLine originsServiceCommandLine, String[] args) {
        this(originsServiceCommandLine.parse(args));
    }

    public OriginsServiceConfig(CommandLine line) {
        // Options absent from the command line arrive as null. Positions with no matching option
        // are passed as null, and the last argument is fixed to Optional.of(false).
        testInstanceFilter = new TestInstanceFilter(
                line.getOptionValue(OriginsServiceCommandLine.FILTER_VERSION_OPT, null),
                line.getOptionValue(OriginsServiceCommandLine.FILTER_TI_NAME_OPT, null),
                line.getOptionValue(OriginsServiceCommandLine.FILTER_TD_NAME_OPT, null),
                line.getOptionValue(OriginsServiceCommandLine.FILTER_TI_ID_OPT, null),
                null,
                null,
                line.getOptionValue(OriginsServiceCommandLine.FILTER_TESTBED_NAME_OPT, null),
                null,
                Optional.of(false)
        );

        // These options take no value, so their presence alone switches them on.
        debug = line.hasOption(OriginsServiceCommandLine.DEBUG_OPT);
        debugTiming = line.hasOption(OriginsServiceCommandLine.DEBUG_TIMING_OPT);

        exitWhenNoInitialTasks = line.hasOption(OriginsServiceCommandLine.EXIT_WHEN_NO_INITIAL_TASKS_OPT);
        exitWhenIdle = line.hasOption(OriginsServiceCommandLine.EXIT_WHEN_IDLE_OPT);

        // The default is twice the processor count plus one; for example, 4 processors give 9
        // threads. A non-numeric value throws NumberFormatException.
        threadCount = Integer.parseInt(line.getOptionValue(OriginsServiceCommandLine.THREADS_OPT, (Runtime.getRuntime().availableProcessors() * 2 + 1) + ""));

        String maxRunHelper = line.getOptionValue(OriginsServiceCommandLine.MAX_RUNS_OPT, null);
        // Stays null when the option is absent, so getMaxRunCount returns null rather than a
        // number.
        maxRunCount = (maxRunHelper == null) ? null : Integer.parseInt(maxRunHelper);

        // Defaults to .jFed/config under the user's home directory.
        configFileName = line.getOptionValue(OriginsServiceCommandLine.CONFIG_FILE_OPT, System.getProperty("user.home") + "/.jFed/config");

        // The default is 7200 seconds (60*60*2); the int product is widened to long and then boxed
        // to Long.
        maxRunTime = line.hasOption(OriginsServiceCommandLine.MAX_RUNS_TIME_S_OPT) ? Long.parseLong(line.getOptionValue(OriginsServiceCommandLine.MAX_RUNS_TIME_S_OPT)) : 60*60*2;
        maxRunTimeUnit = TimeUnit.SECONDS;

        // The default is 3600 seconds, half the default run time.
        maxScheduleNewTime = line.hasOption(OriginsServiceCommandLine.MAX_SCHEDULE_TIME_S_OPT) ? Long.parseLong(line.getOptionValue(OriginsServiceCommandLine.MAX_SCHEDULE_TIME_S_OPT)) : 60*60*1;
        maxScheduleNewTimeUnit = TimeUnit.SECONDS;

        originsServiceProperties = new Properties();
        // Any failure opening or reading the file, not only a missing file, prints the message and
        // ends the JVM with status -2. The RRD and web API settings below are therefore never
        // built.
        try (FileInputStream configStream = new FileInputStream(configFileName)) {
            originsServiceProperties.load(configStream);
        } catch (Exception e) {
            System.out.println("Config file not found: \"" + configFileName + "\"");
            System.exit(-2);
        }

        rrdConfig = new RrdConfig(originsServiceProperties);

        webApiClientConfig = new FedmonWebApiClientPropertiesConfig(originsServiceProperties);
    }

    public TestInstanceFilter getTestInstanceFilter() {
        return testInstanceFilter;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isDebugTiming() {
        return debugTiming;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public Integer getMaxRunCount() {
        return maxRunCount;
    }

    public boolean isExitWhenIdle() {
        return exitWhenIdle;
    }

    public boolean isExitWhenNoInitialTasks() {
        return exitWhenNoInitialTasks;
    }

    public RrdConfig getRrdConfig() {
        return rrdConfig;
    }

    public FedmonWebApiClientConfig getWebApiClientConfig() {
        return webApiClientConfig;
    }

    public Long getMaxRunTime() {
        return maxRunTime;
    }

    public TimeUnit getMaxRunTimeUnit() {
        return maxRunTimeUnit;
    }

    public Long getMaxScheduleNewTime() {
        return maxScheduleNewTime;
    }

    public TimeUnit getMaxScheduleNewTimeUnit() {
        return maxScheduleNewTimeUnit;
    }

    /**
     * Returns null when the key is not in the loaded file.
     */
    public String getProperty(String key) {
        return originsServiceProperties.getProperty(key);
    }

    public String getProperty(String key, String defaultVal) {
        return originsServiceProperties.getProperty(key, defaultVal);
    }
}
