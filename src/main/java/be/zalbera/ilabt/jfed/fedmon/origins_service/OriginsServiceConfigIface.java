package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;

import java.util.concurrent.TimeUnit;

/** The scheduling settings of the origins service: which tests, how many threads and runs, and when to stop. */
public interface OriginsServiceConfigIface extends BasicOriginsServiceConfigIface {
    TestInstanceFilter getTestInstanceFilter();

    int getThreadCount();

    /** @return null when there is no limit */
    Integer getMaxRunCount();

    Long getMaxRunTime();

    TimeUnit getMaxRunTimeUnit();

    Long getMaxScheduleNewTime();

    TimeUnit getMaxScheduleNewTimeUnit();

    boolean isExitWhenIdle();

    boolean isExitWhenNoInitialTasks();
}
