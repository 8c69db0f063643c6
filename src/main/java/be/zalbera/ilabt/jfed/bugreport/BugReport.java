/*
 * Holds one bug report record with final fields and maps it to and from JSON with Jackson. The
 * annotated constructor reads each property, the annotated getters write them, and null fields are
 * left out of the output. Times and testbed URNs go through custom serializer pairs. Type, target
 * and the public-list flag may be null, so the OrDefault getters give the values to use.
 * getAsJsonString and createMinimized turn the record into stored JSON or into a reduced copy
 * through BugReportBuilder.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReport;
import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A bug report (or other feedback) sent by the experimenter GUI, as stored by the bug report service. The API
 * call details it refers to ({@link #getApiCallDetailIds()}) are stored apart, per report.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "bugreport", builderClass = BugReportBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class BugReport extends PrimaryIdObject<Integer> {
    /**
     * Built once from Dropwizard's preconfigured Jackson setup and shared by every getAsJsonString
     * call, so no call has to build its own mapper.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * hrn is a human readable label for display. No annotation ties it to JSON, so JSON keeps
     * Jackson's enum handling. getReportTypeOrDefault falls back to OTHER when the type is null.
     */
    public enum ReportType {
        BUG("Bug"), FEATURE("Feature request"), QUESTION("Question"), CONNECTIVITY("Connectivity problem"),
        UNCAUGHT_EXCEPTION("Uncaught exception"), OTHER("Other");
        private final String hrn;

        ReportType(String hrn) { this.hrn = hrn; }

        public String getHrn() { return hrn; }
    }

    /**
     * Same pattern as ReportType, with getReportTargetOrDefault falling back to OTHER.
     */
    public enum ReportTarget {
        JFED("jFed"), TESTBED("Testbed"), OTHER("Other");
        private final String hrn;

        ReportTarget(String hrn) { this.hrn = hrn; }

        public String getHrn() { return hrn; }
    }

    private final Instant commitTime;
    private final String description;
    private final String environment;
    private final String version;
    private final String reporterUrn;
    private final String loggedInUserInfo;
    private final String mail;
    private final String preferences;
    /**
     * The ids and the URIs of the API call details are two separate lists, and nothing here keeps
     * them the same length or order.
     */
    private final List<Integer> apiCallDetailIds;
    private final List<URI> apiCallDetailUris;
    private final List<ConnectivityTestResult> connectivityTestResults;
    private final List<LogLine> logLines;
    private final List<Slice> slices;
    private final String screenshot;
    private final List<StitchingJobReport> stitchingJobReports;
    private final ReportType reportType;
    private final ReportTarget reportTarget;
    /**
     * contentUsing on the constructor parameter and the getter applies the GeniUrn serializer pair
     * to each element rather than to the list, so the JSON holds an array of URN values.
     */
    private final List<GeniUrn> relatedTestbeds;
    private final String subject;
    /**
     * Boxed so that an absent value (null, left out of the JSON) stays apart from an explicit
     * false.
     */
    private final Boolean postOnPublicList;

    @JsonCreator
    BugReport(@JsonProperty("id") Integer id,
              @JsonProperty("@id") URI uri,
              @JsonProperty("commitTime") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant commitTime,
              @JsonProperty("description") String description,
              @JsonProperty("environment") String environment,
              @JsonProperty("version") String version,
              @JsonProperty("reporterUrn") String reporterUrn,
              @JsonProperty("loggedInUserInfo") String loggedInUserInfo,
              @JsonProperty("mail") String mail,
              @JsonProperty("preferences") String preferences,
              @JsonProperty("apiCallDetailIds") List<Integer> apiCallDetailIds,
              @JsonProperty("apiCallDetailUris") List<URI> apiCallDetailUris,
              @JsonProperty("connectivityTestResults") List<ConnectivityTestResult> connectivityTestResults,
              @JsonProperty("logLines") List<LogLine> logLines,
              @JsonProperty("slices") List<Slice> slices,
              @JsonProperty("screenshot") String screenshot,
              @JsonProperty("stitchingJobReports") List<StitchingJobReport> stitchingJobReports,
              @JsonProperty("reportType") ReportType reportType,
              @JsonProperty("reportTarget") ReportTarget reportTarget,
              @JsonProperty("relatedTestbeds") @JsonDeserialize(contentUsing = JsonGeniUrnDeserializer.class) List<GeniUrn> relatedTestbeds,
              @JsonProperty("subject") String subject,
              @JsonProperty("postOnPublicList") Boolean postOnPublicList) {
        this(id, uri, commitTime, description, environment, version, reporterUrn, loggedInUserInfo, mail, preferences,
                apiCallDetailIds, apiCallDetailUris, connectivityTestResults, logLines, slices, screenshot,
                stitchingJobReports, reportType, reportTarget, relatedTestbeds, subject, postOnPublicList,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Package-private, so besides Jackson only code in this package can build a report. Lists and
     * strings are stored as given, with no copying or checks, so a list the caller changes later
     * shows through the getters.
     */
    BugReport(Integer id, URI uri, Instant commitTime, String description, String environment, String version,
              String reporterUrn, String loggedInUserInfo, String mail, String preferences, List<Integer> apiCallDetailIds,
              List<URI> apiCallDetailUris, List<ConnectivityTestResult> connectivityTestResults, List<LogLine> logLines,
              List<Slice> slices, String screenshot, List<StitchingJobReport> stitchingJobReports, ReportType reportType,
              ReportTarget reportTarget, List<GeniUrn> relatedTestbeds, String subject, Boolean postOnPublicList,
              boolean serializeAsEmbeddedObject) {
        // id, uri and the embedded-object flag are handed to PrimaryIdObject, which toString and
        // equals then reach through the superclass.
        super(id, uri, serializeAsEmbeddedObject);
        this.commitTime = commitTime;
        this.description = description;
        this.environment = environment;
        this.version = version;
        this.reporterUrn = reporterUrn;
        this.loggedInUserInfo = loggedInUserInfo;
        this.mail = mail;
        this.preferences = preferences;
        this.apiCallDetailIds = apiCallDetailIds;
        this.apiCallDetailUris = apiCallDetailUris;
        this.connectivityTestResults = connectivityTestResults;
        this.logLines = logLines;
        this.slices = slices;
        this.screenshot = screenshot;
        this.stitchingJobReports = stitchingJobReports;
        this.reportType = reportType;
        this.reportTarget = reportTarget;
        this.relatedTestbeds = relatedTestbeds;
        this.subject = subject;
        this.postOnPublicList = postOnPublicList;
    }

    /**
     * Written as RFC 3339 text, matching the deserializer on the constructor parameter, so writing
     * and reading use one format.
     */
    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getCommitTime() { return commitTime; }

    @JsonProperty public String getDescription() { return description; }
    @JsonProperty public String getEnvironment() { return environment; }
    @JsonProperty public String getVersion() { return version; }
    @JsonProperty public String getReporterUrn() { return reporterUrn; }
    @JsonProperty public String getLoggedInUserInfo() { return loggedInUserInfo; }
    @JsonProperty public String getMail() { return mail; }
    @JsonProperty public String getPreferences() { return preferences; }
    /**
     * Both lists are returned as stored, so callers share them with this report.
     */
    @JsonProperty public List<Integer> getApiCallDetailIds() { return apiCallDetailIds; }
    @JsonProperty public List<URI> getApiCallDetailUris() { return apiCallDetailUris; }
    @JsonProperty public List<ConnectivityTestResult> getConnectivityTestResults() { return connectivityTestResults; }
    @JsonProperty public List<LogLine> getLogLines() { return logLines; }
    @JsonProperty public List<Slice> getSlices() { return slices; }
    @JsonProperty public String getScreenshot() { return screenshot; }
    @JsonProperty public List<StitchingJobReport> getStitchingJobReports() { return stitchingJobReports; }
    @JsonProperty public ReportType getReportType() { return reportType; }
    @JsonProperty public ReportTarget getReportTarget() { return reportTarget; }

    @JsonProperty
    @JsonSerialize(contentUsing = JsonGeniUrnSerializer.class)
    public List<GeniUrn> getRelatedTestbeds() { return relatedTestbeds; }

    @JsonProperty public String getSubject() { return subject; }
    @JsonProperty public Boolean getPostOnPublicList() { return postOnPublicList; }

    /**
     * For example, a report read from JSON without reportType gives null from getReportType but
     * OTHER here. JsonIgnore keeps this derived value out of the JSON.
     */
    @JsonIgnore
    public ReportType getReportTypeOrDefault() { return reportType == null ? ReportType.OTHER : reportType; }

    /**
     * Same fallback for the target: null becomes OTHER, and this value is kept out of the JSON
     * like the other OrDefault getters.
     */
    @JsonIgnore
    public ReportTarget getReportTargetOrDefault() { return reportTarget == null ? ReportTarget.OTHER : reportTarget; }

    /**
     * null and false both give false; only an explicit true gives true.
     */
    @JsonIgnore
    public boolean getPostOnPublicListOrDefault() { return postOnPublicList != null && postOnPublicList; }

    /** The report as JSON, as stored in the database (the DAO binds it as {@code :asJsonString}). */
    @JsonIgnore
    public String getAsJsonString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A mapping failure turns into an unchecked exception, so callers of this getter need
            // no throws clause but can still fail here.
            throw new RuntimeException("Error converting BugReport to JSON", e);
        }
    }

    /**
     * Hands this report to a new BugReportBuilder and returns what its createMinimized makes for
     * the given minimization level.
     */
    public BugReport createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new BugReportBuilder(this).createMinimized(minimization);
    }

    @Override
    public boolean equals(Object o) {
        // Only objects that super.equals accepts reach the cast below. Then all twenty fields of
        // this class are compared, lists element by element through their own equals and enums by
        // identity.
        if (!super.equals(o)) return false;
        final BugReport b = (BugReport) o;
        return Objects.equals(commitTime, b.commitTime) && Objects.equals(description, b.description)
                && Objects.equals(environment, b.environment) && Objects.equals(version, b.version)
                && Objects.equals(reporterUrn, b.reporterUrn) && Objects.equals(loggedInUserInfo, b.loggedInUserInfo)
                && Objects.equals(mail, b.mail) && Objects.equals(preferences, b.preferences)
                && Objects.equals(apiCallDetailIds, b.apiCallDetailIds) && Objects.equals(apiCallDetailUris, b.apiCallDetailUris)
                && Objects.equals(connectivityTestResults, b.connectivityTestResults) && Objects.equals(logLines, b.logLines)
                && Objects.equals(slices, b.slices) && Objects.equals(screenshot, b.screenshot)
                && Objects.equals(stitchingJobReports, b.stitchingJobReports) && reportType == b.reportType
                && reportTarget == b.reportTarget && Objects.equals(relatedTestbeds, b.relatedTestbeds)
                && Objects.equals(subject, b.subject) && Objects.equals(postOnPublicList, b.postOnPublicList);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with three of the fields. equals compares these three too,
        // and a field added here must also be compared in equals.
        return Objects.hash(super.hashCode(), commitTime, reporterUrn, subject);
    }

    @Override
    public String toString() {
        // Keeps only id, uri, reporter, type and subject, so large fields such as log lines or the
        // screenshot never end up in a log message through toString.
        return "BugReport{id=" + id + ", uri=" + uri + ", reporterUrn=" + reporterUrn + ", reportType=" + reportType
                + ", subject=" + subject + "}";
    }
}
