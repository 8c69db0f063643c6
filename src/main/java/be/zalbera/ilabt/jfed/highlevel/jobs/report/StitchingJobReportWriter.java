/*
 * Renders a stitching job report as an HTML log page, using the group layout inherited from
 * HtmlLogOutput. For each state report, in order, it writes one group holding the state's status,
 * name, the tasks it ran, its duration and times, the API calls those tasks made (details fetched
 * from the cache) and its log lines. The task and log lists can still change while rendering, so
 * each one is copied under its own lock first and then written from the copy.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.report;

import be.zalbera.ilabt.jfed.call_log_output.HtmlLogOutput;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.rendersnake.HtmlCanvas;

public class StitchingJobReportWriter extends HtmlLogOutput {

    private final StitchingJobReport jobReport;
    private final ApiCallDetailsCache cache;

    public StitchingJobReportWriter(StitchingJobReport jobReport, ApiCallDetailsCache cache) {
        super("Start Stitching Experiment Report");
        this.jobReport = jobReport;
        this.cache = cache;
    }

    @Override
    public void htmlContent(HtmlCanvas html) throws IOException {
        // Adds a control that shows or hides lines tagged with the debug log class.
        addClassVisibleToggle(html,"logline-DEBUG", "Debug Log Lines");

        int index=0;
        for (JobStateReport reportState : jobReport.getJobStateReports()) {

            List<SerializableApiCallDetails> callsCopy;
            String taskNames;
            // The call list and the task names are both built under a single hold of the task
            // list's lock, so the two always describe the same set of executions.
            synchronized (reportState.getTaskExecutions()) {
                // Null executions are skipped, and each API call in an execution's history is
                // turned into serializable details by the cache and flattened, keeping the order
                // of the calls.
                callsCopy = reportState.getTaskExecutions().stream()
                        .filter(Objects::nonNull)
                        .flatMap(taskExecution -> taskExecution.getApiCallHistory().stream())
                        .map(cache::getApiCallDetails)
                        .collect(Collectors.toList());
                // Names are joined in list order, for example tasks A and B give "A, B".
                taskNames = reportState.getTaskExecutions().stream()
                        .filter(Objects::nonNull)
                        .map(TaskExecution::getName)
                        .collect(Collectors.joining(", "));
            }
            
            List<LogOutput.LogEntry> logsCopy;
            // A synchronized list has to be locked by hand for the copy, because copying iterates
            // over it.
            synchronized (reportState.getLogLines()) {
                logsCopy = new ArrayList<>(reportState.getLogLines());
            }

            // Groups are numbered from 0. A state that is still running has no end date, and its
            // duration is measured up to now, so a state that started 2500 ms ago shows 2500.
            writeGroup(html,
                    index++,
                    convertExperimentTaskStatus(reportState.getFinalStatus()), reportState.getStateName() + " calls",
                    "Executed tasks: " + taskNames,
                    Duration.between(reportState.getStartTime(), reportState.getEndTime()!=null ? reportState.getEndTime() : Instant.now()).toMillis(),
                    Date.from(reportState.getStartTime()), reportState.getEndTime()!=null ? Date.from(reportState.getEndTime()) : null,
                    (String) null,
                    callsCopy,
                    logsCopy
            );
        }
    }

    private static LogOutput.TestResultState convertExperimentTaskStatus(ExperimentTaskStatus status) {
        switch (status) {
            case SUCCESS: return LogOutput.TestResultState.SUCCESS;
            case FAILED: return LogOutput.TestResultState.FAILED;
            case WARNING: return LogOutput.TestResultState.WARN;
        }
        // Any status other than these three maps to null.
        return null;
    }
}
