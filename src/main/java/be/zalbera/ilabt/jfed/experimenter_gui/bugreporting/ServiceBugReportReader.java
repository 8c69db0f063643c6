/*
 * Converts a bug report in the service's JSON form into the viewer's BugReport in one call:
 * Jackson parses the whole text into the service model, and each part is then copied across, with
 * enum values rebuilt from their names. API calls are not inside the JSON. They are fetched one by
 * one over HTTP from the report's URL and registered in the shared ApiCallDetailsCache, and their
 * refs are kept by call id. The stitching job reports are converted last, so their task executions
 * can link to those refs. A parse error, a failed fetch or an unknown enum name ends the read with
 * an exception.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.Slice;
import be.zalbera.ilabt.jfed.bugreport.model.Sliver;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReport;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobStateReport;
import be.zalbera.ilabt.jfed.bugreport.model.TaskExecutionReport;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.util.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a bug report in the JSON form of the bug report service ({@code GET /bugreport/{id}}, also the form the GUI
 * saves to a file) into the viewer's {@link BugReport}, as {@link BugReportReader} does for the XML form. The
 * service keeps the API calls apart from the report: when the report came from the service, each call is fetched
 * from {@code <report url>/call/<call id>} as JSON. Every call is registered in the cache, so the task executions of
 * the stitching reports can refer to it.
 */
public class ServiceBugReportReader implements Callable<BugReport> {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceBugReportReader.class);
    /**
     * One mapper serves every reader and both kinds of document: the report itself and each
     * fetched call.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private final String reportJson;
    @Nullable
    private final String reportUrl;
    /**
     * Receives every fetched call; the refs it returns are what the task executions of the job
     * reports point to.
     */
    private final ApiCallDetailsCache cache;

    /**
     * @param reportUrl where the report was read from; calls are only fetched when it is an http(s) URL.
     */
    public ServiceBugReportReader(String reportJson, @Nullable String reportUrl, ApiCallDetailsCache cache) {
        this.reportJson = reportJson;
        this.reportUrl = reportUrl;
        this.cache = cache;
    }

    /** Whether the content is a report in the service's JSON form (the XML form starts with '&lt;'). */
    public static boolean isServiceReport(String content) {
        // Only the first non-blank character decides: leading whitespace is trimmed, so "  {..."
        // counts as JSON, while anything else, XML included, does not.
        return content.trim().startsWith("{");
    }

    @Override
    public BugReport call() throws IOException {
        // Parses the whole text at once; malformed JSON fails here with an IOException before any
        // part of the result is built.
        final be.zalbera.ilabt.jfed.bugreport.BugReport report = MAPPER.readValue(reportJson, be.zalbera.ilabt.jfed.bugreport.BugReport.class);

        final BugReport res = new BugReport();
        res.setDescription(report.getDescription());
        res.setMail(report.getMail());
        res.setVersion(report.getVersion());
        res.setEnvironment(report.getEnvironment());
        res.setReporterCredential(report.getReporterUrn());
        res.setLoggedInUserInfo(report.getLoggedInUserInfo());
        res.setPreferences(report.getPreferences());
        res.setScreenshot(report.getScreenshot());

        // Maps call id to cache ref; it is filled before the job reports are converted because
        // toJobReport resolves task-execution call ids only through this map.
        final Map<Integer, ApiCallDetailsRef> refs = new HashMap<>();
        if (report.getApiCallDetailIds() != null && reportUrl != null && reportUrl.matches("(?i)https?:.*")) {
            for (Integer callId : report.getApiCallDetailIds()) {
                // Fetches run one at a time in list order; the first failing fetch throws and
                // abandons the whole report.
                final SerializableApiCallDetails call = fetchCall(callId);
                res.getCalls().add(call);
                refs.put(callId, cache.registerApiCallDetails(call));
            }
        }

        // Replaces the empty default list; when the report has no log lines the default stays, so
        // the viewer gets an empty list rather than null.
        if (report.getLogLines() != null)
            res.setLogLines(report.getLogLines().stream().map(ServiceBugReportReader::toLogLine).collect(Collectors.toList()));

        // Status is carried across by enum constant name: a name that ConnectivityTest.Status
        // lacks makes valueOf throw IllegalArgumentException, and a null status stays null.
        if (report.getConnectivityTestResults() != null)
            for (ConnectivityTestResult t : report.getConnectivityTestResults())
                res.getConnectivityTests().add(new BRConnectivityTest(t.getName(),
                        t.getStatus() == null ? null : ConnectivityTest.Status.valueOf(t.getStatus().name()),
                        t.getMessage(), t.getException()));

        // A slice with a null or empty sliver list gets null slivers, not an empty list, in its
        // BRSlice.
        if (report.getSlices() != null)
            for (Slice slice : report.getSlices())
                res.getSlices().add(new BRSlice(slice.getSliceUrn(), slice.getStatus(),
                        slice.getSlivers() == null || slice.getSlivers().isEmpty() ? null
                                : slice.getSlivers().stream().map(ServiceBugReportReader::toSliver).collect(Collectors.toList())));

        // Converted last, once refs holds every fetched call.
        if (report.getStitchingJobReports() != null)
            for (StitchingJobReport jobReport : report.getStitchingJobReports())
                res.getJobReports().add(toJobReport(jobReport, refs));

        return res;
    }

    private SerializableApiCallDetails fetchCall(int callId) throws IOException {
        final URL url = new URL(reportUrl.replaceAll("/+$", "") + "/call/" + callId);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // the service answers with HTML unless JSON (exactly) is asked for
        connection.setRequestProperty("Accept", "application/json");
        // Any status but 200 becomes an IOException naming the URL, code and message; other 2xx
        // codes such as 204 count as failures too.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("Could not fetch call " + callId + " of the bug report: " + url + " answered "
                    + connection.getResponseCode() + " " + connection.getResponseMessage());
        // The body is decoded as UTF-8 whatever charset the response declares.
        final String json = IOUtils.streamToString(connection.getInputStream(), "UTF-8");
        LOG.debug("Fetched call {} of the bug report from {}", callId, url);
        return MAPPER.readValue(json, SerializableApiCallDetails.class);
    }

    private static LogLine toLogLine(be.zalbera.ilabt.jfed.bugreport.LogLine line) {
        final LogLine res = new LogLine();
        // A line without a time keeps a null time, which LogLine.getDateTime then returns as null.
        if (line.getTime() != null)
            res.setDateTime(Date.from(line.getTime()));
        res.setLevel(line.getLevel());
        res.setThreadName(line.getThreadName());
        res.setClassName(line.getClassName());
        res.setMessage(line.getMessage());
        res.setException(line.getException());
        return res;
    }

    /**
     * Copies a sliver and rebuilds its errors as the low-level ErrorDetails type; the error list
     * is always set, empty when the sliver has none.
     */
    private static BRSliver toSliver(Sliver sliver) {
        final BRSliver res = new BRSliver();
        res.setSliverUrn(sliver.getSliverUrn());
        res.setSliverStatus(sliver.getSliverStatus());
        res.setCurrentStatus(sliver.getCurrentStatus());
        res.setComponents(sliver.getComponents());
        final List<ErrorDetails> errors = new ArrayList<>();
        // A missing timestamp becomes 0, so such an error reads as the epoch itself rather than
        // failing.
        if (sliver.getErrorDetails() != null)
            for (be.zalbera.ilabt.jfed.bugreport.ErrorDetails e : sliver.getErrorDetails())
                // seconds since the epoch, as BugReportReader reads the error timestamps
                errors.add(new ErrorDetails(e.getError(), e.getSliverUrn(), e.getComponentUrn(),
                        e.getTimestamp() == null ? 0L : e.getTimestamp().getEpochSecond()));
        res.setErrorDetails(errors);
        return res;
    }

    /**
     * Rebuilds one stitching job report: each state report gets its times, status, log entries and
     * task executions, and each task execution gets the refs of its calls, looked up in refs by
     * id.
     */
    private static SerializableJobReport toJobReport(StitchingJobReport jobReport, Map<Integer, ApiCallDetailsRef> refs) {
        final SerializableJobReport res = new SerializableJobReport();
        res.setName(jobReport.getName());
        if (jobReport.getStitchingJobStateReports() != null)
            for (StitchingJobStateReport state : jobReport.getStitchingJobStateReports()) {
                final SerializableJobStateReport s = new SerializableJobStateReport();
                s.setName(state.getName());
                s.setStart(state.getStart());
                s.setEnd(state.getEnd());
                // The status string must match an ExperimentTaskStatus constant exactly, or
                // valueOf throws IllegalArgumentException and the whole read ends.
                if (state.getStatus() != null)
                    s.setStatus(ExperimentTaskStatus.valueOf(state.getStatus()));
                // Each entry's level must name a LogLineType constant, or valueOf throws; a null
                // level stays null.
                if (state.getLogEntries() != null)
                    for (be.zalbera.ilabt.jfed.bugreport.LogLine line : state.getLogEntries())
                        s.getLogEntries().add(new LogOutput.LogEntry(
                                line.getLevel() == null ? null : LogOutput.LogLineType.valueOf(line.getLevel()),
                                line.getMessage(), line.getTime(), line.getException(), false));
                if (state.getTaskExecutions() != null)
                    for (TaskExecutionReport t : state.getTaskExecutions()) {
                        final SerializableTaskExecution te = new SerializableTaskExecution();
                        te.setId(t.getId());
                        te.setName(t.getName());
                        if (t.getState() != null)
                            te.setState(TaskExecution.TaskState.valueOf(t.getState()));
                        te.setTaskClass(t.getTaskClass());
                        te.setStart(t.getStart());
                        // The service model's stop time becomes the end time here.
                        te.setEnd(t.getStop());
                        if (t.getApiCallDetailIds() != null)
                            for (Integer callId : t.getApiCallDetailIds()) {
                                // refs holds only calls fetched in call(), so when the report was
                                // not read over http(s) every listed id takes this warning, and
                                // refs.get then yields null, which is what gets added.
                                if (!refs.containsKey(callId))
                                    LOG.warn("Could not retrieve ApiCallDetails with ref {}", callId);
                                te.getApiCallDetails().add(refs.get(callId));
                            }
                        s.getTaskExecutions().add(te);
                    }
                res.getJobStateReports().add(s);
            }
        return res;
    }
}
