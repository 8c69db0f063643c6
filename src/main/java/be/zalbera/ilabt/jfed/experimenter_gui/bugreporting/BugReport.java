/*
 * Holds one bug report for the viewer as plain mutable properties: a reader creates it, fills the
 * text fields through the setters and the parts through the lists, then hands it on. The string
 * fields stay null when a report lacks them. The five lists start empty, so a reader can add to
 * them through the getters without creating lists first.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * A bug report as read back for the bug report viewer (by {@link BugReportReader} from the XML report, or by
 * {@link ServiceBugReportReader} from the bug report service). The lists are empty when the report has no such part.
 */
public class BugReport {
    private String description;
    private String mail;
    private String version;
    private String environment;
    /**
     * ServiceBugReportReader fills this from the report's reporter URN.
     */
    private String reporterCredential;
    private String loggedInUserInfo;
    private String preferences;
    private String screenshot;
    /**
     * Each list is created here, so a fresh report never returns null from its getter;
     * ServiceBugReportReader adds calls, connectivity tests, slices and job reports straight into
     * these lists.
     */
    private List<SerializableApiCallDetails> calls = new ArrayList<>();
    private List<SerializableJobReport> jobReports = new ArrayList<>();
    private List<LogLine> logLines = new ArrayList<>();
    private List<BRConnectivityTest> connectivityTests = new ArrayList<>();
    private List<BRSlice> slices = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getReporterCredential() {
        return reporterCredential;
    }

    public void setReporterCredential(String reporterCredential) {
        this.reporterCredential = reporterCredential;
    }

    public String getLoggedInUserInfo() {
        return loggedInUserInfo;
    }

    public void setLoggedInUserInfo(String loggedInUserInfo) {
        this.loggedInUserInfo = loggedInUserInfo;
    }

    public String getPreferences() {
        return preferences;
    }

    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    /** The screenshot as Base64 encoded PNG, or null. */
    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public List<SerializableApiCallDetails> getCalls() {
        // The live list is returned, not a copy, so adding to it changes this report; that is how
        // readers fill it.
        return calls;
    }

    public void setCalls(List<SerializableApiCallDetails> calls) {
        this.calls = calls;
    }

    public List<SerializableJobReport> getJobReports() {
        return jobReports;
    }

    public void setJobReports(List<SerializableJobReport> jobReports) {
        this.jobReports = jobReports;
    }

    public List<LogLine> getLogLines() {
        return logLines;
    }

    public void setLogLines(List<LogLine> logLines) {
        // Replaces the list outright, as ServiceBugReportReader does with the log lines it maps in
        // one stream; passing null would make getLogLines return null afterwards.
        this.logLines = logLines;
    }

    public List<BRConnectivityTest> getConnectivityTests() {
        return connectivityTests;
    }

    public void setConnectivityTests(List<BRConnectivityTest> connectivityTests) {
        this.connectivityTests = connectivityTests;
    }

    public List<BRSlice> getSlices() {
        return slices;
    }

    public void setSlices(List<BRSlice> slices) {
        this.slices = slices;
    }
}
