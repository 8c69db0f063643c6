/*
 * Bean-style snapshot of one job state: its name, start and end instants, final status, log
 * entries and wrapped task executions. The copying constructor fills every field from a
 * JobStateReport. Getters return the stored lists themselves, so changes made through them alter
 * this object, while setters replace the lists wholesale.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobStateReport;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class SerializableJobStateReport {
    private String name;
    private Instant start;
    private Instant end;
    private ExperimentTaskStatus status;
    private List<LogOutput.LogEntry> logEntries = new ArrayList<>();
    private List<SerializableTaskExecution> taskExecutions = new ArrayList<>();

    public SerializableJobStateReport() {
    }

    public SerializableJobStateReport(JobStateReport jobStateReport) {
        this.name = jobStateReport.getStateName();
        this.start = jobStateReport.getStartTime();
        this.end = jobStateReport.getEndTime();
        this.status = jobStateReport.getFinalStatus();
        // Log entries are copied into this object's own list, so entries added to the source list
        // later are not seen here.
        this.logEntries.addAll(jobStateReport.getLogLines());
        // Each task execution becomes a SerializableTaskExecution, which keeps only references to
        // API call details rather than the details themselves.
        for (TaskExecution<?> taskExecution : jobStateReport.getTaskExecutions()) {
            this.taskExecutions.add(new SerializableTaskExecution(taskExecution));
        }
    }

    /**
     * Maps a log entry onto a LogLine field by field. Text becomes message, millisecond time
     * becomes time, the entry type's enum constant name becomes level, and the stack trace becomes
     * exception.
     */
    private static LogLine convertLogLine(LogOutput.LogEntry logEntry) {
        LogLine res = new LogLine();
        res.setMessage(logEntry.getText());
        res.setTime(logEntry.getTimeMs());
        res.setLevel(logEntry.getType().name());
        res.setException(logEntry.getExceptionStackTrace());

        return res;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public ExperimentTaskStatus getStatus() {
        return status;
    }

    public void setStatus(ExperimentTaskStatus status) {
        this.status = status;
    }

    public List<LogOutput.LogEntry> getLogEntries() {
        return logEntries;
    }

    public void setLogEntries(List<LogOutput.LogEntry> logLines) {
        this.logEntries = logLines;
    }

    public List<SerializableTaskExecution> getTaskExecutions() {
        return taskExecutions;
    }

    public void setTaskExecutions(List<SerializableTaskExecution> taskExecutions) {
        this.taskExecutions = taskExecutions;
    }
}
