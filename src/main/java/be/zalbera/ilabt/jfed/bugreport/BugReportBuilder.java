/*
 * Collects the fields of a BugReport through chained setters and add methods, then turns them into
 * a BugReport either in full with create or with fields blanked by createMinimized according to a
 * JsonLdObjectsMetaData.Minimization. Each setter stores its argument and returns this, so calls
 * can be chained in any order before create. A builder can be seeded from an existing BugReport,
 * which is how the static minimize helpers produce a reduced copy of reports that are already
 * built. The id and uri passed to BugReport come from inherited PrimaryIdObjectBuilder state, not
 * from fields declared here.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReport;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Declares BugReport as the object class this builder is registered for in the JSON-LD metadata
 * annotation; objectClass must stay in step with the type that create returns.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = BugReport.class)
public class BugReportBuilder extends PrimaryIdObjectBuilder<Integer, BugReport, BugReportBuilder> {

    /**
     * Every field starts null, and create passes values through unchanged, so a field that is
     * never set stays null in the built report.
     */
    private Instant commitTime;
    private String description;
    private String environment;
    private String version;
    private String reporterUrn;
    private String loggedInUserInfo;
    private String mail;
    private String preferences;
    /**
     * The two API call detail lists are filled independently; addApiCallDetail appends one entry
     * to each so that index i in both refers to the same call, but the single-list adders and
     * setters can leave them with different lengths.
     */
    private List<Integer> apiCallDetailIds;
    private List<URI> apiCallDetailUris;
    private List<ConnectivityTestResult> connectivityTestResults;
    private List<LogLine> logLines;
    private List<Slice> slices;
    private String screenshot;
    private List<StitchingJobReport> stitchingJobReports;
    private BugReport.ReportType reportType;
    private BugReport.ReportTarget reportTarget;
    private List<GeniUrn> relatedTestbeds;
    private String subject;
    /**
     * Boxed Boolean, so an unset choice stays null instead of defaulting to false.
     */
    private Boolean postOnPublicList;

    public BugReportBuilder() {
    }

    /**
     * Passes orig to the superclass constructor, then takes every report field through its getter;
     * list fields keep the references the getters return, since no copy is made here, so later add
     * calls append to whatever list object that getter handed over.
     */
    public BugReportBuilder(@Nonnull final BugReport orig) {
        super(orig);
        this.commitTime = orig.getCommitTime();
        this.description = orig.getDescription();
        this.environment = orig.getEnvironment();
        this.version = orig.getVersion();
        this.reporterUrn = orig.getReporterUrn();
        this.loggedInUserInfo = orig.getLoggedInUserInfo();
        this.mail = orig.getMail();
        this.preferences = orig.getPreferences();
        this.apiCallDetailIds = orig.getApiCallDetailIds();
        this.apiCallDetailUris = orig.getApiCallDetailUris();
        this.connectivityTestResults = orig.getConnectivityTestResults();
        this.logLines = orig.getLogLines();
        this.slices = orig.getSlices();
        this.screenshot = orig.getScreenshot();
        this.stitchingJobReports = orig.getStitchingJobReports();
        this.reportType = orig.getReportType();
        this.reportTarget = orig.getReportTarget();
        this.relatedTestbeds = orig.getRelatedTestbeds();
        this.subject = orig.getSubject();
        this.postOnPublicList = orig.getPostOnPublicList();
    }

    public BugReportBuilder setCommitTime(Instant commitTime) {
        this.commitTime = commitTime;
        return this;
    }

    public BugReportBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public BugReportBuilder setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public BugReportBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public BugReportBuilder setReporterUrn(String reporterUrn) {
        this.reporterUrn = reporterUrn;
        return this;
    }

    public BugReportBuilder setLoggedInUserInfo(String loggedInUserInfo) {
        this.loggedInUserInfo = loggedInUserInfo;
        return this;
    }

    public BugReportBuilder setMail(String mail) {
        this.mail = mail;
        return this;
    }

    public BugReportBuilder setPreferences(String preferences) {
        this.preferences = preferences;
        return this;
    }

    /**
     * Replaces the list reference outright; a later addApiCallDetailId appends to this same list
     * object, so the caller's list grows, and an unmodifiable list would make that add throw
     * UnsupportedOperationException.
     */
    public BugReportBuilder setApiCallDetailIds(List<Integer> apiCallDetailIds) {
        this.apiCallDetailIds = apiCallDetailIds;
        return this;
    }

    public BugReportBuilder setApiCallDetailUris(List<URI> apiCallDetailUris) {
        this.apiCallDetailUris = apiCallDetailUris;
        return this;
    }

    /**
     * Creates the list lazily on first add, so a builder with no ids keeps a null list rather than
     * an empty one; two calls with 5 and then 7 give the list [5, 7].
     */
    public BugReportBuilder addApiCallDetailId(@Nonnull final Integer apiCallDetailId) {
        if (this.apiCallDetailIds == null) {
            this.apiCallDetailIds = new ArrayList<>();
        }
        this.apiCallDetailIds.add(apiCallDetailId);
        return this;
    }

    public BugReportBuilder addApiCallDetailUri(@Nonnull final URI apiCallDetailUri) {
        if (this.apiCallDetailUris == null) {
            this.apiCallDetailUris = new ArrayList<>();
        }
        this.apiCallDetailUris.add(apiCallDetailUri);
        return this;
    }

    /**
     * Appends the id first and then the URI, keeping the two lists aligned by position when only
     * this method is used: after adding (3, a) and then (4, b), index 1 of the lists holds 4 and
     * b.
     */
    public BugReportBuilder addApiCallDetail(@Nonnull final Integer apiCallDetailId, @Nonnull final URI apiCallDetailUri) {
        addApiCallDetailId(apiCallDetailId);
        addApiCallDetailUri(apiCallDetailUri);
        return this;
    }

    public BugReportBuilder setConnectivityTestResults(List<ConnectivityTestResult> connectivityTestResults) {
        this.connectivityTestResults = connectivityTestResults;
        return this;
    }

    /**
     * Adds a single result despite the plural name, creating the list on first use like the other
     * add methods.
     */
    public BugReportBuilder addConnectivityTestResults(@Nonnull final ConnectivityTestResult connectivityTestResult) {
        if (this.connectivityTestResults == null) {
            this.connectivityTestResults = new ArrayList<>();
        }
        this.connectivityTestResults.add(connectivityTestResult);
        return this;
    }

    public BugReportBuilder setLogLines(List<LogLine> logLines) {
        this.logLines = logLines;
        return this;
    }

    public BugReportBuilder addLogLine(@Nonnull final LogLine logLine) {
        if (this.logLines == null) {
            this.logLines = new ArrayList<>();
        }
        this.logLines.add(logLine);
        return this;
    }

    public BugReportBuilder setSlices(List<Slice> slices) {
        this.slices = slices;
        return this;
    }

    public BugReportBuilder addSlice(@Nonnull final Slice slice) {
        if (this.slices == null) {
            this.slices = new ArrayList<>();
        }
        this.slices.add(slice);
        return this;
    }

    public BugReportBuilder setScreenshot(String screenshot) {
        this.screenshot = screenshot;
        return this;
    }

    public BugReportBuilder setStitchingJobReports(List<StitchingJobReport> stitchingJobReports) {
        this.stitchingJobReports = stitchingJobReports;
        return this;
    }

    public BugReportBuilder addStitchingJobReport(@Nonnull final StitchingJobReport stitchingJobReport) {
        if (this.stitchingJobReports == null) {
            this.stitchingJobReports = new ArrayList<>();
        }
        this.stitchingJobReports.add(stitchingJobReport);
        return this;
    }

    public BugReportBuilder setReportType(BugReport.ReportType reportType) {
        this.reportType = reportType;
        return this;
    }

    public BugReportBuilder setReportTarget(BugReport.ReportTarget reportTarget) {
        this.reportTarget = reportTarget;
        return this;
    }

    public BugReportBuilder setRelatedTestbeds(List<GeniUrn> relatedTestbeds) {
        this.relatedTestbeds = relatedTestbeds;
        return this;
    }

    public BugReportBuilder addRelatedTestbed(@Nonnull final GeniUrn relatedTestbed) {
        if (this.relatedTestbeds == null) {
            this.relatedTestbeds = new ArrayList<>();
        }
        this.relatedTestbeds.add(relatedTestbed);
        return this;
    }

    public BugReportBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public BugReportBuilder setPostOnPublicList(Boolean postOnPublicList) {
        this.postOnPublicList = postOnPublicList;
        return this;
    }

    /**
     * Builds the report from the current field values; the final argument comes from the inherited
     * mustSerializeAsEmbeddedObjectForNonMinimizedCreate and decides whether the full report
     * serializes as an embedded object.
     */
    @Override
    public BugReport create() {
        return new BugReport(
                id,
                uri,
                commitTime,
                description,
                environment,
                version,
                reporterUrn,
                loggedInUserInfo,
                mail,
                preferences,
                apiCallDetailIds,
                apiCallDetailUris,
                connectivityTestResults,
                logLines,
                slices,
                screenshot,
                stitchingJobReports,
                reportType,
                reportTarget,
                relatedTestbeds,
                subject,
                postOnPublicList,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
        );
    }

    /**
     * Keeps id and uri only when the minimization includes the id, and every other field only when
     * it includes other properties; a minimization with neither yields a report whose fields are
     * all null, apart from the embedded-object flag, which comes from the minimization rather than
     * from the builder.
     */
    @Override
    public BugReport createMinimized(final JsonLdObjectsMetaData.Minimization minimization) {
        return new BugReport(
                minimization.includeId() ? id : null,
                minimization.includeId() ? uri : null,
                (minimization.includeOtherProperties()) ? commitTime : null,
                (minimization.includeOtherProperties()) ? description : null,
                (minimization.includeOtherProperties()) ? environment : null,
                (minimization.includeOtherProperties()) ? version : null,
                (minimization.includeOtherProperties()) ? reporterUrn : null,
                (minimization.includeOtherProperties()) ? loggedInUserInfo : null,
                (minimization.includeOtherProperties()) ? mail : null,
                (minimization.includeOtherProperties()) ? preferences : null,
                (minimization.includeOtherProperties()) ? apiCallDetailIds : null,
                (minimization.includeOtherProperties()) ? apiCallDetailUris : null,
                (minimization.includeOtherProperties()) ? connectivityTestResults : null,
                (minimization.includeOtherProperties()) ? logLines : null,
                (minimization.includeOtherProperties()) ? slices : null,
                (minimization.includeOtherProperties()) ? screenshot : null,
                (minimization.includeOtherProperties()) ? stitchingJobReports : null,
                (minimization.includeOtherProperties()) ? reportType : null,
                (minimization.includeOtherProperties()) ? reportTarget : null,
                (minimization.includeOtherProperties()) ? relatedTestbeds : null,
                (minimization.includeOtherProperties()) ? subject : null,
                (minimization.includeOtherProperties()) ? postOnPublicList : null,
                minimization.serializeAsEmbeddedObject()
        );
    }

    /*
     * static functions for easier serialization
     */
    public static List<BugReport> minimize(final JsonLdObjectsMetaData.Minimization minimization, final Collection<BugReport> in) {
        // A null collection returns null rather than an empty list, while an empty collection
        // returns an empty list; each report is copied into a fresh builder before minimizing, so
        // the reports passed in are left as they are.
        if (in == null) {
            return null;
        }
        final List<BugReport> res = new ArrayList<>();
        for (final BugReport tb : in) {
            res.add((new BugReportBuilder(tb)).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Minimizes the builders directly without copying them; the result follows the collection's
     * iteration order, and a null element throws NullPointerException at the createMinimized call.
     */
    public static List<BugReport> minimizeBuilders(final JsonLdObjectsMetaData.Minimization minimization, final Collection<BugReportBuilder> in) {
        if (in == null) {
            return null;
        }
        final List<BugReport> res = new ArrayList<>();
        for (final BugReportBuilder tbb : in) {
            res.add(tbb.createMinimized(minimization));
        }
        return res;
    }

    /**
     * Single-report form of minimize: null in gives null out, otherwise the report goes through a
     * temporary builder copy.
     */
    public static BugReport minimize(final JsonLdObjectsMetaData.Minimization minimization, BugReport in) {
        if (in == null) {
            return null;
        }
        return (new BugReportBuilder(in)).createMinimized(minimization);
    }

    /**
     * Single-builder form: null gives null, otherwise the builder's current state is minimized
     * without a copy and without building a full report first.
     */
    public static BugReport minimize(final JsonLdObjectsMetaData.Minimization minimization, BugReportBuilder in) {
        if (in == null) {
            return null;
        }
        return in.createMinimized(minimization);
    }

    /**
     * The getters expose the builder's current values, including the list references themselves,
     * so a caller can inspect or change what create will use.
     */
    public Instant getCommitTime() {
        return commitTime;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getVersion() {
        return version;
    }

    public String getReporterUrn() {
        return reporterUrn;
    }

    public String getLoggedInUserInfo() {
        return loggedInUserInfo;
    }

    public String getMail() {
        return mail;
    }

    public String getPreferences() {
        return preferences;
    }

    public List<Integer> getApiCallDetailIds() {
        return apiCallDetailIds;
    }

    public List<URI> getApiCallDetailUris() {
        return apiCallDetailUris;
    }

    public List<ConnectivityTestResult> getConnectivityTestResults() {
        return connectivityTestResults;
    }

    public List<LogLine> getLogLines() {
        return logLines;
    }

    public List<Slice> getSlices() {
        return slices;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public List<StitchingJobReport> getStitchingJobReports() {
        return stitchingJobReports;
    }

    public BugReport.ReportType getReportType() {
        return reportType;
    }

    public BugReport.ReportTarget getReportTarget() {
        return reportTarget;
    }

    public List<GeniUrn> getRelatedTestbeds() {
        return relatedTestbeds;
    }

    public String getSubject() {
        return subject;
    }

    public Boolean getPostOnPublicList() {
        return postOnPublicList;
    }
}
