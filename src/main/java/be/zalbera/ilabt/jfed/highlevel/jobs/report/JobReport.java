/*
 * Keeps a running record of a job, split up by the states the job goes through. The constructor
 * listens to the job's state property. Each new state gets a new JobStateReport, which is added to
 * an observable list and becomes the current report. The state's own finish callback later closes
 * that report with its final status. Finished task executions and every logging call are routed to
 * whichever report is current at that moment, so the order in which states change and messages
 * arrive decides where each entry lands.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.report;

import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class JobReport  {

    private final AbstractJob<?> job;
    private final ObservableList<JobStateReport> jobStateReports;
    private JobStateReport currentStateReport=null;

    public JobReport(AbstractJob<?> job) {
        jobStateReports = FXCollections.observableArrayList();

        this.job = job;
        // The report has to be attached before the job enters any state, or the first state change
        // would be missed and its tasks and logs would have no report to go to.
        assert(job.getState() == null) : "Cannot attach report to active job";
        job.stateProperty().addListener((ChangeListener<State>) (ObservableValue<? extends State> observable, State oldValue, State newValue) -> {
            // new State!
            JobStateReport jobStateReport = new JobStateReport(newValue);
            // The closure holds this state's report rather than the current field, so the end time
            // and status go to the right report even after a later state has become current.
            newValue.registerStateFinishedListener(state -> {
                jobStateReport.registerEnd(state.getStatus());
            });
            jobStateReports.add(jobStateReport);
            // Set after the add, so from here on task executions and log lines are filed under the
            // new state.
            currentStateReport = jobStateReport;
        });

        job.addTaskExecutionFinishedListener(this::onTaskExecutionFinished);

    }

    /**
     * Relies on at least one state having started, because there is no report to attach the
     * execution to before that.
     */
    private void onTaskExecutionFinished(TaskExecution<?> taskExecution) {
        assert(currentStateReport != null);

        currentStateReport.addTaskExecution(taskExecution);
    }

    public ObservableList<JobStateReport> getJobStateReports() {
        return jobStateReports;
    }

    public void error(String message, Throwable e) {
        log(message, LogOutput.LogLineType.ERROR, e);
    }

    public void error(String message) {
        error(message, null);
    }
    public void warn(String message, Throwable e) {
        log(message, LogOutput.LogLineType.WARN, e);
    }

    public void warn(String message) {
        warn(message, null);
    }

    /**
     * Info messages are recorded with the NOTE line type, because there is no separate info type.
     */
    public void info(String message, Throwable e) {
        log(message, LogOutput.LogLineType.NOTE, e);
    }

    public void info(String message) {
        info(message, null);
    }

    public void debug(String message, Throwable e) {
        log(message, LogOutput.LogLineType.DEBUG, e);
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void log(String message, LogOutput.LogLineType logLineType) {
        log(message, logLineType, null);
    }


    /**
     * Every convenience overload ends up here; a null Throwable simply means the entry has no
     * exception attached.
     */
    public void log(String message, LogOutput.LogLineType logLineType, Throwable e) {
        assert(logLineType != null);
        assert(message != null);

        log(new LogOutput.LogEntry(logLineType, message, e));
    }

    public void log(LogOutput.LogEntry logEntry) {
        // Entries logged before the job's first state change are dropped without any error.
        if (currentStateReport != null) {
            currentStateReport.addLogLine(logEntry);
        }
    }

    public String getName() {
        return job.getName();
    }
}
