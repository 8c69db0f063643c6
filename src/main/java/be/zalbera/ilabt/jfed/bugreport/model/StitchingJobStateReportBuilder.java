/*
 * Fluent builder for StitchingJobStateReport that collects a name, start and end instants, a
 * status, log lines and task executions. Each setter returns this for chaining. Both lists can be
 * replaced as a whole or grown one item at a time, and create passes the current values straight
 * to the constructor.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.bugreport.LogLine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class StitchingJobStateReportBuilder {
    private String name;
    private Instant start;
    private Instant end;
    private String status;
    private List<LogLine> logEntries;
    private List<TaskExecutionReport> taskExecutions;

    public StitchingJobStateReportBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public StitchingJobStateReportBuilder setStart(Instant start) {
        this.start = start;
        return this;
    }

    public StitchingJobStateReportBuilder setEnd(Instant end) {
        this.end = end;
        return this;
    }

    public StitchingJobStateReportBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public StitchingJobStateReportBuilder setLogEntries(List<LogLine> logEntries) {
        this.logEntries = logEntries;
        return this;
    }

    /**
     * Creates the list on first use. If setLogEntries supplied a list, the entry is appended to
     * that caller-owned list.
     */
    public StitchingJobStateReportBuilder addLogEntry(LogLine logEntry) {
        if (logEntries == null) {
            logEntries = new ArrayList<>();
        }
        logEntries.add(logEntry);
        return this;
    }

    public StitchingJobStateReportBuilder setTaskExecutions(List<TaskExecutionReport> taskExecutions) {
        this.taskExecutions = taskExecutions;
        return this;
    }

    /**
     * Works like addLogEntry: it creates the list lazily or appends to a list passed to
     * setTaskExecutions.
     */
    public StitchingJobStateReportBuilder addTaskExecution(TaskExecutionReport taskExecution) {
        if (taskExecutions == null) {
            taskExecutions = new ArrayList<>();
        }
        taskExecutions.add(taskExecution);
        return this;
    }

    /**
     * Fields that were never set are passed as null. The lists are passed by reference, so later
     * add calls on this builder change the created report.
     */
    public StitchingJobStateReport create() {
        return new StitchingJobStateReport(name, start, end, status, logEntries, taskExecutions);
    }
}
