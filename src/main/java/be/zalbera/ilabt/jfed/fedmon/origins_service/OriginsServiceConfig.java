/*
 * Builds the origins service's run settings from parsed command-line options, on top of the basic
 * settings that the superclass reads from the same options. It fixes a test-instance filter, a
 * worker thread count, optional run and time limits and the idle and empty-start exit flags once
 * in the constructor, and the getters only return them afterwards.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;

public class OriginsServiceConfig extends BasicOriginsServiceConfig implements OriginsServiceConfigIface {

	private final TestInstanceFilter testInstanceFilter;
	private final int threadCount;
	private final Integer maxRunCount;
	private final boolean exitWhenIdle;
	private final boolean exitWhenNoInitialTasks;
	private final Long maxRunTime;
	private final TimeUnit maxRunTimeUnit;
	private final Long maxScheduleNewTime;
	private final TimeUnit maxScheduleNewTimeUnit;

	/**
	 * Parses the raw arguments with the given command-line definition, then builds the settings
	 * from the result exactly as the other constructor does.
	 */
	public OriginsServiceConfig(OriginsServiceCommandLine originsServiceCommandLine, String[] args) {
		this(originsServiceCommandLine.parse(args));
	}

	public OriginsServiceConfig(CommandLine line) {
		// the configuration file, the web API client (with the --pem certificate), proxy and debug settings
		super(line);
		// Only the version, instance, definition, instance-id and testbed slots come from options,
		// and each stays null when its option is absent; the other slots are always null, and the
		// last one is always Optional.of(false).
		this.testInstanceFilter = new TestInstanceFilter(
				line.getOptionValue("version-name", null),
				line.getOptionValue("test-instance-name", null),
				line.getOptionValue("test-definition-name", null),
				line.getOptionValue("test-instance-id", null),
				null,
				null,
				line.getOptionValue("testbed", null),
				null,
				Optional.of(false)
		);
		this.exitWhenNoInitialTasks = line.hasOption("exit-when-no-initial-tasks");
		this.exitWhenIdle = line.hasOption("exit-when-idle");
		// The default is twice the processor count plus one, so 4 processors give 4*2+1 = 9
		// threads; a value that is not a number throws NumberFormatException here.
		this.threadCount = Integer.parseInt(line.getOptionValue("threads", Runtime.getRuntime().availableProcessors() * 2 + 1 + ""));
		String maxRunHelper = line.getOptionValue("max-runs", null);
		// A null run count means the max-runs option was not given.
		this.maxRunCount = maxRunHelper == null ? null : Integer.parseInt(maxRunHelper);
		// Defaults to 7200 seconds, two hours; the unit is always seconds.
		maxRunTime = line.hasOption("max-run-time-s") ? Long.parseLong(line.getOptionValue("max-run-time-s")) : 7200;
		maxRunTimeUnit = TimeUnit.SECONDS;
		// Defaults to 3600 seconds, one hour; the unit is also always seconds.
		maxScheduleNewTime = line.hasOption("max-schedule-time-s") ? Long.parseLong(line.getOptionValue("max-schedule-time-s")) : 3600;
		maxScheduleNewTimeUnit = TimeUnit.SECONDS;
	}

	public TestInstanceFilter getTestInstanceFilter() {
		return testInstanceFilter;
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
}
