/*
 * Renders a SerializableJobReport as an HTML log page through its parent's group writer. For each
 * job state, in order, it resolves the stored API call references into full call details through
 * the cache. It then writes one group with the state's status, name, executed task names,
 * duration, start and end dates, those calls and the state's log entries.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.HtmlLogOutput;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.rendersnake.HtmlCanvas;

/**
 * Writes a serialized job report as HTML
 */
public class SerializableStitchingJobReportWriter extends HtmlLogOutput {

    private final SerializableJobReport jobReport;
    private final ApiCallDetailsCache cache;

    public SerializableStitchingJobReportWriter(SerializableJobReport jobReport, ApiCallDetailsCache cache) {
        super("Start Stitching Experiment Report");
        this.jobReport = jobReport;
        this.cache = cache;
    }

    public void htmlContent(HtmlCanvas html) throws IOException {


        // Called once, before any group is written, with the class logline-DEBUG and the label
        // Debug Log Lines.
        addClassVisibleToggle(html, "logline-DEBUG", "Debug Log Lines");



        int index = 0;
        for (SerializableJobStateReport reportState : jobReport.getJobStateReports()) {
            // TODO check if the synhcronised is working
            final List<SerializableApiCallDetails> callsCopy;
            // The lock only excludes code that synchronizes on this same list object; null task
            // executions are dropped before their call references are resolved through the cache.
            synchronized (reportState.getTaskExecutions()) { // copy (so the list does not change while we iterate)
                callsCopy  = reportState.getTaskExecutions().stream()
                        .filter(Objects::nonNull)
                        .flatMap(taskExecution -> taskExecution.getApiCallDetails().stream())
                        .map(cache::getApiCallDetails)
                        .collect(Collectors.toList());
            }
            // Groups are numbered from 0 in report order. A state with no end is measured up to
            // the current instant and gets a null end date. The start must be non-null, because
            // both Duration.between and Date.from reject null.
            writeGroup(
                    html,
                    index++,
                    convertExperimentTaskStatus(reportState.getStatus()),
                    reportState.getName() + " calls",
                    "Executed tasks: " + reportState.getTaskExecutions().stream().filter(Objects::nonNull).map(SerializableTaskExecution::getName).collect(Collectors.joining(", ")),
                    Duration.between(reportState.getStart(), reportState.getEnd() != null ? reportState.getEnd() : Instant.now()).toMillis(),
                    Date.from(reportState.getStart()),
                    reportState.getEnd() != null ? Date.from(reportState.getEnd()) : null,
                    null,
                    callsCopy,
                    reportState.getLogEntries());
        }
    }




    private static LogOutput.LogEntry convertLogLine(LogLine logLine) {
        // The regex deletes every run of non-newline characters, leaving only the line breaks. For
        // example, "a\nb\nc\nd\ne" leaves four, so the last constructor argument is true; three or
        // fewer give false.
        final String newlines = logLine.getMessage() == null ? "" : logLine.getMessage().replaceAll("[^\n]*", "");
        // The level must be an exact LogLineType constant name, otherwise valueOf throws
        // IllegalArgumentException.
        return new LogOutput.LogEntry(LogOutput.LogLineType.valueOf(logLine.getLevel()), logLine.getMessage(), logLine.getTime(), logLine.getException(), newlines.length() > 3 );
    }

    private static LogOutput.TestResultState convertExperimentTaskStatus(ExperimentTaskStatus status) {
        // A null status throws NullPointerException from the switch; any status other than the
        // three listed maps to null.
        switch (status) {
            case SUCCESS: return LogOutput.TestResultState.SUCCESS;
            case FAILED: return LogOutput.TestResultState.FAILED;
            case WARNING: return LogOutput.TestResultState.WARN;
            default: return null;
        }
    }

}
