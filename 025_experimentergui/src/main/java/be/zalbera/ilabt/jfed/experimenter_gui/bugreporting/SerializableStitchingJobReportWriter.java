/*
 * Renders a stitching job report as HTML using the inherited HtmlLogOutput output. It writes a
 * toggle for debug log lines, then one group per state report in the job's order. For each state,
 * it resolves the API call ids of every non-null task execution through the call details cache and
 * joins the task names. Both reads run while holding the lock on the task execution list, so code
 * that locks the same list cannot change it during the read. Each group gets a status converted
 * from the state's text, and a duration from start to end, or to now if the state has no end.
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
		super("Start Stitching Experiment Report");
		this.jobReport = jobReport;
		this.cache = cache;
	}

	public void htmlContent(HtmlCanvas html) throws IOException {
		addClassVisibleToggle(html, "logline-DEBUG", "Debug Log Lines");

		// Groups are numbered 0, 1, 2 and so on, in the order the state reports are listed.
		int index = 0;
		for (StitchingJobStateReport reportState : jobReport.getStitchingJobStateReports()) {
			List<SerializableApiCallDetails> callsCopy;
			String taskNameListCommaSeparated;
			synchronized (reportState.getTaskExecutions()) {
				// Call ids are flattened across all executions in list order, and each id is
				// looked up in the cache.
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
			writeGroup(html,
					index++,
					convertExperimentTaskStatus(reportState.getStatus()),
					reportState.getName() + " calls",
					"Executed tasks: " + taskNameListCommaSeparated,
					Duration.between(reportState.getStart(), reportState.getEnd() != null ? reportState.getEnd() : Instant.now()).toMillis(),
					Date.from(reportState.getStart()),
					reportState.getEnd() != null ? Date.from(reportState.getEnd()) : null,
					(String) null,
					callsCopy,
					null);
		}
	}

	@Nullable
	private static LogOutput.TestResultState convertExperimentTaskStatus(@Nullable String status) {
		if (status == null) {
			return null;
		}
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
