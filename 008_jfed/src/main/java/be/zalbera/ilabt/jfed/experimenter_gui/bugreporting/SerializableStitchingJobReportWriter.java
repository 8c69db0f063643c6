/*
 * Renders a stitching job report as HTML through the HtmlLogOutput base class, as one group for
 * each job state report in order. For each state it turns the API call detail ids of its task
 * executions into call details through the ApiCallDetailsCache and joins the task names. It then
 * writes a group with the state's status, timing and those calls. A state with no end time is
 * treated as still running, so the current time serves as its end.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReport;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobStateReport;
import be.zalbera.ilabt.jfed.bugreport.model.TaskExecutionReport;
import be.zalbera.ilabt.jfed.call_log_output.HtmlLogOutput;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.rendersnake.HtmlCanvas;

public class SerializableStitchingJobReportWriter extends HtmlLogOutput {
    private final StitchingJobReport jobReport;

    private final ApiCallDetailsCache cache;

    public SerializableStitchingJobReportWriter(StitchingJobReport jobReport, ApiCallDetailsCache cache) {
        // The string passed to the base class is the title of the HTML report.
        super("Start Stitching Experiment Report");

        this.jobReport = jobReport;
        this.cache = cache;
    }

    public void htmlContent(HtmlCanvas html) throws IOException {
        // Adds a control that shows or hides the elements with class "logline-DEBUG".
        addClassVisibleToggle(html, "logline-DEBUG", "Debug Log Lines");

        int index = 0;
        for (StitchingJobStateReport reportState : jobReport.getStitchingJobStateReports()) {
            List<SerializableApiCallDetails> callsCopy;
            String taskNameListCommaSeparated;
            // Holding the list's monitor across both passes keeps the calls and the task names
            // from the same contents, against code that changes the list under the same lock.
            synchronized (reportState.getTaskExecutions()) {
                callsCopy = reportState.getTaskExecutions().stream()
                        .filter(Objects::nonNull)
                        .flatMap(taskExecution -> taskExecution.getApiCallDetailIds().stream())
                        .map(id -> cache.getApiCallDetails(new ApiCallDetailsRef(id)))
                        .collect(Collectors.toList());

                taskNameListCommaSeparated = reportState.getTaskExecutions().stream()
                        .filter(Objects::nonNull)
                        .map(TaskExecutionReport::getName)
                        .collect(Collectors.joining(", "));
            }

            // Groups are numbered from 0; for a state with no end that started 5 seconds ago, the
            // duration passed is about 5000 ms.
            writeGroup(html, index++, convertExperimentTaskStatus(reportState.getStatus()), reportState.getName() + " calls",
                    "Executed tasks: " + taskNameListCommaSeparated,
                    Duration.between(
                            reportState.getStart(),
                            reportState.getEnd() != null ? reportState.getEnd() : Instant.now()).toMillis(),
                    Date.from(reportState.getStart()),
                    Date.from(reportState.getEnd() != null ? reportState.getEnd() : Instant.now()),
                    null,
                    callsCopy,
                    null);
        }
    }

    @Nullable
    private static LogOutput.TestResultState convertExperimentTaskStatus(@Nullable String status) {
        // A missing status gives no result state.
        if (status == null)
            return null;

        // Only the exact strings "SUCCESS", "FAILED" and "WARNING" map to a state, with "WARNING"
        // becoming WARN; any other string, including other letter cases, falls through to null.
        switch (status) {
            case "SUCCESS":
                return LogOutput.TestResultState.SUCCESS;
            case "FAILED":
                return LogOutput.TestResultState.FAILED;
            case "WARNING":
                return LogOutput.TestResultState.WARN;
        }

        return null;
    }
}
