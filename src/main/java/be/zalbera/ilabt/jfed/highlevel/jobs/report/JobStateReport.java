/*
 * Holds what happened during one state of a job: the state's name, a start time taken when the
 * report is built, and an end time and final status that stay null until registerEnd is called. It
 * also keeps observable lists of the task executions and log entries added while the state was
 * current. End time and status are exposed as properties so views can react when the state
 * finishes.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.report;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A part of the {@link JobReport} that belongs to a specific {@link State} of the {@link be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob}
 */
public class JobStateReport {
    /**
     * A copy of the state's name taken at construction; later renames of the state do not show up
     * here.
     */
    private final String stateName;
    private final Instant startTime;
    /**
     * Null while the state is still running, and both the report writer and the properties depend
     * on that.
     */
    private final ObjectProperty<Instant> endTime;
    private final ObservableList<TaskExecution<?>> taskExecutions;
    private final ObjectProperty<ExperimentTaskStatus> finalStatus;
    private final ObservableList<LogOutput.LogEntry> logLines;

    public JobStateReport(State state) {
        this.endTime = new SimpleObjectProperty<>();
        this.taskExecutions = FXCollections.observableArrayList();
        this.finalStatus = new SimpleObjectProperty<>();
        this.stateName = state.getName();
        // Wrapped as synchronized because log entries may arrive from other threads; anyone
        // iterating it must hold the list's lock, as the report writer does.
        this.logLines = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
        // The start is the moment the state change was noticed, not a time supplied by the state.
        startTime = Instant.now();
    }

    /**
     * register end of state
     * @param finalStatus
     */
    public void registerEnd(ExperimentTaskStatus finalStatus) {
        // A second call overwrites both the end time and the status, and property listeners fire
        // again.
        endTime.set(Instant.now());
        this.finalStatus.set(finalStatus);
    }

    public void addTaskExecution(TaskExecution<?> taskExecution) {
        taskExecutions.add(taskExecution);
    }

    public void addLogLine(LogOutput.LogEntry logEntry) {
        this.logLines.add(logEntry);
    }

    public String getStateName() {
        return stateName;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime.get();
    }

    public ObjectProperty<Instant> endTimeProperty() {
        return endTime;
    }

    public ObservableList<TaskExecution<?>> getTaskExecutions() {
        return taskExecutions;
    }

    public ExperimentTaskStatus getFinalStatus() {
        return finalStatus.get();
    }

    public ObjectProperty<ExperimentTaskStatus> finalStatusProperty() {
        return finalStatus;
    }

    public ObservableList<LogOutput.LogEntry> getLogLines() {
        return logLines;
    }
}
