/*
 * Collects everything a jFed bug report needs and turns it into a BugReport through
 * BugReportBuilder. The constructor reads version, environment, the reporter URN, a certificate
 * email and the earliest certificate expiry from the logged-in user. The GUI binds to the JavaFX
 * properties for the user-editable fields. The caller must start preparation (the connectivity
 * tests) and wait until it has finished before calling createBugReport. createBugReport then
 * gathers preferences, API call ids, stitching reports, connectivity results, slices, an optional
 * screenshot and buffered log events, and advances a progress counter toward a precomputed total
 * that a UI can poll.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.ErrorDetails;
import be.zalbera.ilabt.jfed.bugreport.LogLine;
import be.zalbera.ilabt.jfed.bugreport.SliceBuilder;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobStateReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.model.TaskExecutionReport;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.experimenter_gui.JFedVersionInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester.ConnectivityTester;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BugReportExperimentControllerListener;
import be.zalbera.ilabt.jfed.highlevel.controller.JavaFXTaskThread;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobStateReport;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.StitchingJobReport;
import be.zalbera.ilabt.jfed.highlevel.model.ComponentInfo;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.log_cache.AllApiCallsList;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.logging.BugReportAppender;
import be.zalbera.ilabt.jfed.logging.JFedLoggerManager;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportComposer {
    private static final Logger LOG = LoggerFactory.getLogger(BugReportComposer.class);
    /**
     * Formats only the earliest certificate expiry, at day precision, into certificateExpiration.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Progress weight for encoding the screenshot, in the same units as the other steps (for
     * example 10 per API call, 50 per stitching report).
     */
    private static final int SCREENSHOT_PROGRESS = 100; //arbitrary number...

    private final JavaFXTaskThread javaFXTaskThread;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JFedGuiPreferences jFedPreferences;
    private final JFedLoggerManager jFedLoggerManager;
    private final ConnectivityTester connectivityTester;
    private final BugReportExperimentControllerListener bugReportExperimentControllerListener;
    private final AllApiCallsList allApiCallsList;

    /**
     * When true, preparation means running the connectivity tests, and isPreparationFinished waits
     * on them; when false, preparation counts as finished at once.
     */
    private boolean firstRunConnectivityTests;
    /**
     * Keeps ensurePreparationStarted from calling connectivityTester.startTests more than once per
     * composer.
     */
    private boolean preparationStarted;

    /**
     * The user-editable report fields, held as JavaFX properties so dialog controls can bind to
     * them; createBugReport reads their values at the moment it runs.
     */
    private StringProperty subject = new SimpleStringProperty();
    private SimpleObjectProperty<BugReport.ReportTarget> reportTarget = new SimpleObjectProperty<>();
    private SimpleObjectProperty<BugReport.ReportType> reportType = new SimpleObjectProperty<>();
    private ListProperty<GeniUrn> relatedTestbeds = new SimpleListProperty<>(FXCollections.observableArrayList());
    private BooleanProperty postOnPublicList = new SimpleBooleanProperty();

    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty email = new SimpleStringProperty();
    /**
     * Read-only wrappers: outside code gets only the read-only view, so these values are set here
     * in the constructor and nowhere else.
     */
    private final ReadOnlyStringWrapper version = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper environment = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper reporterUrn = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper certificateExpiration = new ReadOnlyStringWrapper();
    private final ObjectProperty<Image> screenshot = new SimpleObjectProperty<>();

    /**
     * Progress weight for the fixed header step in createBugReport: description, mail,
     * environment, version, user info, subject and preferences together.
     */
    private static final int PROGRESS_OVERALL_INFO = 7;

    /**
     * totalProgress is the expected sum of all step weights, computed when createBugReport starts;
     * progress is the running sum so far.
     */
    private int totalProgress;
    private int progress;

    /**
     * Becomes true just before createBugReport returns, and only reset clears it.
     */
    private boolean finished = false;

    /**
     * Takes all collaborators by injection and fills the read-only info properties at once. It
     * dereferences the logged-in user without a null check, so a user must already be logged in
     * when the composer is created.
     */
    @Inject
    public BugReportComposer(JavaFXTaskThread javaFXTaskThread,
                             GeniUserProvider geniUserProvider,
                             SfaModel sfaModel,
                             ConnectivityTester connectivityTester,
                             JFedGuiPreferences jFedPreferences,
                             JFedLoggerManager jFedLoggerManager,
                             BugReportExperimentControllerListener bugReportExperimentControllerListener,
                             JFedVersionInfo jFedVersionInfo,
                             AllApiCallsList allApiCallsList) {

        this.javaFXTaskThread = javaFXTaskThread;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.connectivityTester = connectivityTester;
        this.jFedPreferences = jFedPreferences;
        this.jFedLoggerManager = jFedLoggerManager;
        this.bugReportExperimentControllerListener = bugReportExperimentControllerListener;
        this.allApiCallsList = allApiCallsList;

        // These run only when assertions are enabled (-ea); otherwise a null argument surfaces
        // later as a NullPointerException.
        assert javaFXTaskThread != null;
        assert connectivityTester != null;

        firstRunConnectivityTests = true;
        preparationStarted = false;



        //versionInfo
        version.set(jFedVersionInfo.getFullVersionString());

        //environmentInfo
        environment.set(System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " "
                + System.getProperty("os.arch")
                + " - Java " + System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ")");

        //get user info
        GeniUser loggedInGeniUser = this.geniUserProvider.getLoggedInGeniUser();
        // The same URN is sent as reporterUrn and also appears at the start of the longer
        // logged-in user info string.
        reporterUrn.set(loggedInGeniUser.getUserUrnString());

        //get other "simple user info"
        try {
            //- email address
            // A certificate without the subject alternative name extension gives null: no email then.
            for (List<?> pair : Objects.requireNonNullElse(loggedInGeniUser.getClientCertificateChain().get(0).getSubjectAlternativeNames(), List.<List<?>>of())) {
                // Each subject alternative name is a two-element list of [general name type,
                // value]; type 1 is rfc822Name in X.509, an email address. Only the first such
                // entry is kept.
                if (Objects.equals(pair.get(0), 1)) {
                    email.set(pair.get(1).toString());
                    break;
                }
            }
            //- earliest certificate expires
            Date expirationDate = getEarliestExpire(loggedInGeniUser.getClientCertificateChain());
            // The chain's earliest notAfter is the one that matters, since the chain as a whole
            // stops working when its first certificate expires.
            certificateExpiration.set(DATE_FORMAT.format(expirationDate));
        } catch(CertificateParsingException e) {
            // On a parse failure the email may or may not already be set, and
            // certificateExpiration stays null.
            e.printStackTrace();
        }
    }

    /**
     * Set this before ensurePreparationStarted is called; turning it off afterwards makes
     * isPreparationFinished return true without waiting for tests already started.
     */
    public void setFirstRunConnectivityTests(boolean firstRunConnectivityTests) {
        this.firstRunConnectivityTests = firstRunConnectivityTests;
    }

    /**
     * Linear scan that keeps the smaller notAfter date. For example, with cert A expiring later
     * than cert B, res becomes A and then B, because A.after(B) is true. An empty list returns
     * null.
     */
    private Date getEarliestExpire(List<X509Certificate> certs) {
        Date res = null;
        for (X509Certificate cert : certs) {
            Date expire = cert.getNotAfter();
            if (res == null || res.after(expire)) {
                res = expire;
            }
        }
        return res;
    }

    /**
     * Idempotent: the tests start only on the first call, and only when connectivity tests are
     * enabled. It must be called before isPreparationFinished, whose assertion checks it.
     */
    public void ensurePreparationStarted() {
        if (firstRunConnectivityTests && !preparationStarted) {
            connectivityTester.startTests();
            preparationStarted = true;
        }
    }

    /**
     * Builds the report in one pass on the calling thread, adding weights to progress as each step
     * ends. It throws IllegalStateException until the connectivity tests (if enabled) have
     * finished.
     */
    public BugReport createBugReport() {
        if (!isPreparationFinished()) //TODO move to assert
            throw new IllegalStateException("Preparation has not finished!");

        // A missing appender is logged but not fatal: the log step and its progress weight are
        // skipped.
        BugReportAppender bugReportAppender = jFedLoggerManager.getBugReportMemoryAppender();
        if (bugReportAppender == null)
            LOG.error("bugReportAppender \"BUGREPORT\" not found! Will not be able to add log entries to bug report.");

        //set total progress
        progress = 0;
        // Worked example: 3 calls, 20 buffered log events, 4 tests, 1 stitching report and a
        // screenshot give 7 + 30 + 20 + 4 + 50 + 100 = 211.
        totalProgress = PROGRESS_OVERALL_INFO
                + javaFXTaskThread.getCallsCount() * 10
                + (bugReportAppender == null ? 0 : bugReportAppender.getLength()) //this approximates, because can change during execution
                + connectivityTester.getTestResults().size()
                + stitchingReportCount() * 50
                + (screenshot.get() != null ? SCREENSHOT_PROGRESS : 0);

        BugReportBuilder bugReportBuilder = new BugReportBuilder();

        //TODO add the other overall infos?

        bugReportBuilder.setDescription(description.get());

        bugReportBuilder.setMail(email.get());

        bugReportBuilder.setEnvironment(environment.get());

        bugReportBuilder.setVersion(version.get());

        bugReportBuilder.setReporterUrn(reporterUrn.get());

        // getLoggedInUserInfo catches its own exceptions and assertion errors, so a broken key or
        // certificate ends up as text in the report instead of aborting it.
        bugReportBuilder.setLoggedInUserInfo(getLoggedInUserInfo()); //TODO more than info?

        // The commit time is taken when the report is built, not when the dialog was opened.
        bugReportBuilder.setCommitTime(Instant.now());

        bugReportBuilder.setSubject(subject.getValue());
        bugReportBuilder.setReportTarget(reportTarget.getValue());
        bugReportBuilder.setReportType(reportType.getValue());
        // Passes the property's current ObservableList itself; the composer makes no copy of it
        // here.
        bugReportBuilder.setRelatedTestbeds(relatedTestbeds.getValue());
        bugReportBuilder.setPostOnPublicList(postOnPublicList.getValue());

        //info from prefs
        if (jFedPreferences.getPropertiesFile() != null) {
            List<String> lines = null;
            try {
                // The whole file is read with the platform default charset. Any IOException
                // replaces the preferences with an error text rather than failing the report.
                lines = Files.readAllLines(jFedPreferences.getPropertiesFile().toPath(), Charset.defaultCharset());
                String preferencesString = "";
                for (String line : lines) {
                    preferencesString += line;
                    preferencesString += "\n";
                    // Builds the accumulated text and sets it again after each line, so the
                    // builder ends up holding the whole file with a newline after every line. An
                    // empty file never calls setPreferences.
                    bugReportBuilder.setPreferences(preferencesString);
                }
            } catch (IOException e) {
                LOG.error("Exception reading user preferences file in createBugReport()", e);
                bugReportBuilder.setPreferences("Exception reading user preferences file in createBugReport(): " + e.getMessage());
            }
        } else {
            // A null properties file is reported as a fixed message instead of an empty value.
            bugReportBuilder.setPreferences("No properties file. (User without home dir?)\n");
        }
        // The whole header step is counted at once, whatever path the preferences took.
        progress += PROGRESS_OVERALL_INFO;


        //add apicalls
        synchronized (javaFXTaskThread) {
            // Only the ids of the API calls go into the report, not their details. Holding the
            // task thread's monitor keeps code that also synchronizes on that object from
            // interleaving with the read.
            bugReportBuilder.setApiCallDetailIds(allApiCallsList.getCalls().stream()
                    .map(ref -> ref.getId())
                    .collect(Collectors.toList()));
        }

        // Locks the report list itself while iterating, so code that also synchronizes on that
        // list can't change it mid-loop.
        synchronized (bugReportExperimentControllerListener.getStitchingJobReports()) {
            //add stitching job reports
            for (StitchingJobReport stitchingReport : bugReportExperimentControllerListener.getStitchingJobReports()) {
                bugReportBuilder.addStitchingJobReport(convertJobReport(stitchingReport));
                progress += 50;
            }
        }

        //add test results
        for (Map.Entry<ConnectivityTest, ConnectivityTest.ConnectivityTestResult> entry : connectivityTester.getTestResults().entrySet()) {
            // A test without a result yet maps to a null value here; convertConnectivityTest keeps
            // the test name and sets status, message and exception to null.
            bugReportBuilder.addConnectivityTestResults(convertConnectivityTest(entry.getKey(), entry.getValue()));
            progress += 1;
        }

        //model contents
        for (Slice slice : sfaModel.getSlices()) {
            // Each slice adds 1 to progress.
            bugReportBuilder.addSlice(convertSlice(slice));
            progress += 1;
        }

        //screenshot
        if (screenshot.get() != null) {
            //encode screenshot to a data-format that the bugreport-rest can handle
            try {
                ByteArrayOutputStream screenshotBuffer = new ByteArrayOutputStream();
                // The JavaFX image is converted to an AWT image and written as PNG into memory,
                // then Base64-encoded so the report carries it as plain text.
                ImageIO.write(SwingFXUtils.fromFXImage(screenshot.get(), null), "png", screenshotBuffer);
                byte[] encoded = Base64.encodeBase64(screenshotBuffer.toByteArray());
                String screenshotString = new String(encoded);

                bugReportBuilder.setScreenshot(screenshotString);
            } catch (IOException ex) {
                LOG.warn("Error while writing bugreport screenshot: ignoring!", ex);
            }
            // The screenshot weight is counted even if encoding failed, so progress still moves
            // past this step.
            progress += SCREENSHOT_PROGRESS;
        }

        //add log
        //TODO replace by LogLine list from API call history? as argument?
        if (bugReportAppender != null) {
            // Works on a snapshot copy, so events logged while the report is built (including this
            // method's own logging) don't change the loop.
            List<ILoggingEvent> loggingEvents = bugReportAppender.getListCopy();
            for (ILoggingEvent loggingEvent : loggingEvents) {
                LogLine logLine = convertLogLine(loggingEvent);
                bugReportBuilder.addLogLine(logLine);

                progress += 1;
            }
        }

        // Set before create() is called, so a failure inside create() still leaves finished true.
        finished = true;
        return bugReportBuilder.create();
    }

    //A bugreport uses these URLs to create a new bugreport; those calls should not be saved to the bugreport itself
    private final Pattern bugReportPostUrlPattern = Pattern.compile(".*/bugreport/?$");
    /**
     * Examples: ".../bugreport" or ".../bugreport/" matches the first pattern;
     * ".../bugreport/12/call" matches this one; ".../bugreport/12/call/5/" matches the next.
     * Because [0-9]* also matches zero digits, ".../bugreport//call" matches too.
     */
    private final Pattern bugReportCallPostUrlPattern = Pattern.compile(".*/bugreport/[0-9]*/call/?$");
    private final Pattern bugReportCallPutUrlPattern = Pattern.compile(".*/bugreport/[0-9]*/call/[0-9]*/?$");


    /**
     * Callback for iterateOverApiCallDetails, given each recorded call's reference together with
     * its cached details.
     */
    public interface ApiCallDetailsIterator {
        public void process(ApiCallDetailsRef ref, SerializableApiCallDetails details);
    }

    /**
     * Walks every recorded API call under the task thread's monitor and hands each one to the
     * callback, except calls to the bug report service itself. It adds 10 to progress per call,
     * skipped or not, which matches the callsCount * 10 term in totalProgress.
     */
    public void iterateOverApiCallDetails(ApiCallDetailsIterator it) {
        synchronized (javaFXTaskThread) {
            List<ApiCallDetailsRef> allRefs = allApiCallsList.getCalls();
            for (ApiCallDetailsRef ref : allRefs) {
                // Details come from the cache for each reference, one lookup per call.
                SerializableApiCallDetails details = allApiCallsList.getCache().getApiCallDetails(ref);

                boolean isBugReportCreateCall;
                // A call with no server URL can't be a bug report call, so it is always passed to
                // the callback.
                if (details.getCallServerUrl() != null) {
                    Matcher bugReportCreateMatch1 = bugReportPostUrlPattern.matcher(details.getCallServerUrl());
                    Matcher bugReportCreateMatch2 = bugReportCallPostUrlPattern.matcher(details.getCallServerUrl());
                    Matcher bugReportCreateMatch3 = bugReportCallPutUrlPattern.matcher(details.getCallServerUrl());
                    isBugReportCreateCall = bugReportCreateMatch1.matches() || bugReportCreateMatch2.matches() || bugReportCreateMatch3.matches();
                } else {
                    isBugReportCreateCall = false;
                }
                if (!isBugReportCreateCall) {
                    it.process(ref, details);
                } else {
                    LOG.debug("Skipping call for BugReport, because it is a call from a previous BugReport");
                }

                // This runs after the callback, so progress reflects calls already handed out.
                progress += 10;
            }
        }
    }

    /**
     * Copies each job state's name, start, end and final status (as a string, or null), plus its
     * log lines and task executions when the source lists are not null. A null list leaves the
     * builder field unset instead of setting an empty list.
     */
    private static @Nonnull
    be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReport convertJobReport(@Nonnull StitchingJobReport stitchingReport) {
        StitchingJobReportBuilder res = new StitchingJobReportBuilder();
        res.setName(stitchingReport.getName());
        for (JobStateReport jobStateReport : stitchingReport.getJobStateReports()) {
            StitchingJobStateReportBuilder jobStateBuilder = new StitchingJobStateReportBuilder();
            jobStateBuilder.setStart(jobStateReport.getStartTime());
            jobStateBuilder.setEnd(jobStateReport.getEndTime());
            jobStateBuilder.setName(jobStateReport.getStateName());
            jobStateBuilder.setStatus(Objects.toString(jobStateReport.getFinalStatus(), null));

            if (jobStateReport.getLogLines() != null)
                jobStateBuilder.setLogEntries(jobStateReport.getLogLines().stream()
                        .map(BugReportComposer::convertLogLine)
                        .collect(Collectors.toList()));

            if (jobStateReport.getTaskExecutions() != null)
                jobStateBuilder.setTaskExecutions(jobStateReport.getTaskExecutions().stream()
                        .map(BugReportComposer::convertTaskExecutions)
                        .collect(Collectors.toList()));

            res.addStitchingJobStateReport(jobStateBuilder.create());
        }
        return res.create();
    }

    /**
     * Flattens a model slice: URN, expiration, detailed status text, and one report sliver per
     * model sliver. Each sliver lists its component ids, preferring clientId over componentId,
     * with null entries dropped, and its errors.
     */
    private static be.zalbera.ilabt.jfed.bugreport.Slice convertSlice(@Nonnull Slice slice) {
        SliceBuilder res = new SliceBuilder();
        res.setSliceUrn(slice.getUrnString());
        res.setExpirationDate(slice.getExpirationDate());

        if (slice.getStatus() != null)
            res.setStatus(slice.getStatus().detailedToString());

        for (Sliver sliver : slice.getSlivers()) {
            //add components
            List<String> components = sliver.getComponentInfo().stream()
                    .filter(Objects::nonNull)
                    .map((ComponentInfo c) -> c.getClientId() == null ? c.getComponentId() : c.getClientId())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            //convert error infos
            List<ErrorDetails> errorDetails = sliver.getStatus() == null ? null
                    : sliver.getStatus().getAllErrors().stream()
                    .filter(Objects::nonNull)
                    .map(e -> new ErrorDetails(e.getError(),
                            e.getSliverUrn(),
                            e.getComponentUrn(),
                            Instant.ofEpochMilli(e.getTimestamp())))
                    .collect(Collectors.toList());


            //convert sliver
            String sliverUrn = sliver.getUrn() != null ? sliver.getUrn().toString() : "SLIVER-ON: " + sliver.getServer().getDefaultComponentManagerUrn();
            // A sliver without a URN is named "SLIVER-ON: " plus its server's default component
            // manager URN. The boolean records only whether a manifest RSpec exists, not its
            // content.
            be.zalbera.ilabt.jfed.bugreport.model.Sliver bugReportSliver = new be.zalbera.ilabt.jfed.bugreport.model.Sliver(
                    sliverUrn,
                    sliver.getStatusString(),
                    sliver.getStatus() == null ? null : Objects.toString(sliver.getStatus().getGlobalStatus(), null),
                    sliver.getExpirationDate(),
                    sliver.getManifestRspec() != null,
                    components,
                    errorDetails);
            res.addSliver(bugReportSliver);
        }

        return res.create();
    }

    /**
     * Maps the tester's status enum one-to-one onto the report's enum. Any other value becomes a
     * null status, and a null result gives null status, message and exception while keeping the
     * test name.
     */
    private static @Nonnull
    ConnectivityTestResult convertConnectivityTest(@Nonnull ConnectivityTest test, @Nullable ConnectivityTest.ConnectivityTestResult result) {
        ConnectivityTestResult.Status status = null;
        if (result != null) {
            switch (result.getStatus()) {
                case SUCCEEDED:
                    status = ConnectivityTestResult.Status.SUCCEEDED;
                    break;
                case WARNING:
                    status = ConnectivityTestResult.Status.WARNING;
                    break;
                case FAILED:
                    status = ConnectivityTestResult.Status.FAILED;
                    break;
                case SKIPPED:
                    status = ConnectivityTestResult.Status.SKIPPED;
                    break;
                default:
                    status = null;
                    break;
            }
        }
        return new ConnectivityTestResult(
                test.getName(),
                status,
                result == null ? null : result.getMessage(),
                result == null ? null : result.getExceptionString());

    }

    /**
     * Records the task execution's id, name, state name, task class name, start and stop instants,
     * and the ids of its API calls with null refs dropped. Each nullable source field becomes null
     * rather than throwing, and stats are always null.
     */
    private static @Nonnull
    TaskExecutionReport convertTaskExecutions(TaskExecution<?> taskExecution) {
        List<Integer> apiCallDetailIds = taskExecution.getApiCallHistory().stream()
                .filter(Objects::nonNull)
                .map(ApiCallDetailsRef::getId)
                .collect(Collectors.toList());

        return new TaskExecutionReport(
                taskExecution.getId(),
                taskExecution.getName(),
                taskExecution.getState() == null ? null : taskExecution.getState().name(),
                taskExecution.getTask() == null || taskExecution.getTask().getClass() == null ? null : taskExecution.getTask().getClass().getName(),
                taskExecution.getRunStart() == null ? null : taskExecution.getRunStart().toInstant(),
                taskExecution.getRunStop() == null ? null : taskExecution.getRunStop().toInstant(),
                apiCallDetailIds,
                null); //TODO add stats
    }

    /**
     * Converts a stitching job log entry. It has no logger name or thread, so both are null, and
     * its type is turned into the level text.
     */
    private static @Nonnull
    LogLine convertLogLine(LogOutput.LogEntry logEntry) {
        return new LogLine(
                Instant.ofEpochMilli(logEntry.getTimeMs()),
                null, //LogEntry has no logger name
                Objects.toString(logEntry.getType(), null), //TODO use constants from LogOutput
                logEntry.getText(),
                logEntry.getExceptionStackTrace(),
                null
        );
    }

    /**
     * Converts a logback event. The formatted message has its arguments filled in, and a
     * throwable, if present, is turned into its stack-trace text.
     */
    private static @Nonnull
    LogLine convertLogLine(@Nonnull ILoggingEvent loggingEvent) {
        return new LogLine(
                Instant.ofEpochMilli(loggingEvent.getTimeStamp()),
                loggingEvent.getLoggerName(),
                Objects.toString(loggingEvent.getLevel(), null),
                loggingEvent.getFormattedMessage(),
                loggingEvent.getThrowableProxy() == null ? null : ThrowableProxyUtil.asString(loggingEvent.getThrowableProxy()),
                loggingEvent.getThreadName()
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // progress
    ///////////////////////////////////////////////////////////////////////////

    public void reset() {
        // Clears the progress counters and the finished flag so the composer can be reused for
        // another createBugReport run; the field values are left as they are.
        progress = 0;
        totalProgress = 0;
        finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * With connectivity tests enabled, the answer is the tester's own finished flag; with them
     * disabled, preparation counts as finished.
     */
    public boolean isPreparationFinished() {
        if (firstRunConnectivityTests) {
            // Checked only with assertions enabled: querying before ensurePreparationStarted means
            // the tests were never started, so the flag might never become true.
            assert preparationStarted : "Preparation finish queried, but preparation has not yet started. You'll probably wait forever.";
            return connectivityTester.getTestsFinished();
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private helper functions
    ///////////////////////////////////////////////////////////////////////////

    private String getLoggedInUserInfo() {
        // Builds one line of text: URN @ authority, a warning if there is no private key, the
        // first certificate's public key in OpenSSH authorized_keys form, and the chain as PEM.
        // The separate inner catches let one failed part add its error text while the rest still
        // appears.
        String userInfoStr = null;
        try {
            if (geniUserProvider.isUserLoggedIn()) {
                GeniUser u = geniUserProvider.getLoggedInGeniUser();
                userInfoStr = u.getUserUrnString() + " @ " + u.getUserAuthorityServer().getDefaultComponentManagerUrn();
                if (u.getPrivateKey() == null) {
                    userInfoStr = userInfoStr + " WARNING, no private key!";
                }

                try {
                    // The cast fails with ClassCastException for a non-RSA key; the catch below
                    // turns that into " ERROR getting pubkey ...".
                    String pubkey = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormatData((RSAPublicKey) u.getClientCertificateChain().get(0).getPublicKey());
                    userInfoStr = userInfoStr + " with pubkey " + pubkey;
                } catch (Exception | AssertionError e) {
                    userInfoStr = userInfoStr + " ERROR getting pubkey " + e.getMessage();
                }

                try {
                    String certInfo = KeyUtil.x509certificateChainToPem(u.getClientCertificateChain());
                    userInfoStr = userInfoStr + " with cert " + certInfo;
                } catch (Exception | AssertionError e) {
                    userInfoStr = userInfoStr + " ERROR getting cert " + e.getMessage();
                }

            } else {
                userInfoStr = "No user logged in";
            }
        } catch (AssertionError e) {
            // A failure before any text was built leaves the string null, so "NULL then " stands
            // in for the missing prefix.
            if (userInfoStr == null)
                userInfoStr = "NULL then ";
            userInfoStr = userInfoStr + " AssertionError getting user info " + e.getMessage();
        } catch (Exception e) {
            if (userInfoStr == null)
                userInfoStr = "NULL then ";
            userInfoStr = userInfoStr + " Exception getting user info " + e.getMessage();
        }
        return userInfoStr;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Properties. TODO Property stuff could best be in a different class
    ///////////////////////////////////////////////////////////////////////////

    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public String getVersion() {
        return version.get();
    }

    public ReadOnlyStringProperty versionProperty() {
        // Returns the read-only view, so listeners can observe the value but can't set it.
        return version.getReadOnlyProperty();
    }

    public String getEnvironment() {
        return environment.get();
    }

    public ReadOnlyStringProperty environmentProperty() {
        return environment.getReadOnlyProperty();
    }

    public String getReporterUrn() {
        return reporterUrn.get();
    }

    public ReadOnlyStringProperty reporterUrnProperty() {
        return reporterUrn.getReadOnlyProperty();
    }

    public String getCertificateExpiration() {
        return certificateExpiration.get();
    }

    public ReadOnlyStringProperty certificateExpirationProperty() {
        return certificateExpiration.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty callsCountProperty() {
        // Delegates to the task thread, so the count updates live as calls are made.
        return javaFXTaskThread.callsCountProperty();
    }

    public int stitchingReportCount() {
        // Read without holding the list's lock; createBugReport uses this count times 50 in
        // totalProgress.
        return bugReportExperimentControllerListener.getStitchingJobReports().size();
    }

    public Image getScreenshot() {
        return screenshot.get();
    }

    public ObjectProperty<Image> screenshotProperty() {
        return screenshot;
    }

    public void setScreenshot(Image screenshot) {
        this.screenshot.set(screenshot);
    }

    public String getSubject() {
        return subject.get();
    }

    public StringProperty subjectProperty() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject.set(subject);
    }

    public BugReport.ReportTarget getReportTarget() {
        return reportTarget.get();
    }

    /**
     * Returns the mutable property itself, so bindings can both read and write the report target.
     */
    public SimpleObjectProperty<BugReport.ReportTarget> reportTargetProperty() {
        return reportTarget;
    }

    public void setReportTarget(BugReport.ReportTarget reportTarget) {
        this.reportTarget.set(reportTarget);
    }

    public BugReport.ReportType getReportType() {
        return reportType.get();
    }

    public SimpleObjectProperty<BugReport.ReportType> reportTypeProperty() {
        return reportType;
    }

    public void setReportType(BugReport.ReportType reportType) {
        this.reportType.set(reportType);
    }

    public ObservableList<GeniUrn> getRelatedTestbeds() {
        return relatedTestbeds.get();
    }

    public ListProperty<GeniUrn> relatedTestbedsProperty() {
        return relatedTestbeds;
    }

    //the content of relatedTestbeds will be copied
    public void setRelatedTestbeds(@Nonnull List<GeniUrn> relatedTestbeds) {
        // setAll replaces the whole current content in one change; an empty list clears it.
        this.relatedTestbeds.setAll(relatedTestbeds);
    }

    public boolean isPostOnPublicList() {
        return postOnPublicList.get();
    }

    public BooleanProperty postOnPublicListProperty() {
        return postOnPublicList;
    }

    public void setPostOnPublicList(boolean postOnPublicList) {
        this.postOnPublicList.set(postOnPublicList);
    }
}
