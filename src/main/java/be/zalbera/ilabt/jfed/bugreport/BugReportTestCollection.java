/*
 * Supplies three fixture bug reports and the field-by-field comparison that the generic id-based
 * test collection base class uses. The constructor builds each report with a builder and adds it
 * to the inherited `all` collection. Every timestamp in the reports is an offset from one clock,
 * so fixed clocks give repeatable fixtures. Report 0 fills nearly every field, including nested
 * slices, slivers and stitching job reports. Report 1 uses the other enum values and has no nested
 * objects, and report 2 sets only an id and a commit time. Tests can read the same clock through
 * getClock to derive expected instants.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.model.Sliver;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.model.StitchingJobStateReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.model.TaskExecutionReport;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * The type arguments bind ids to Integer, the entity to BugReport and its builder to
 * BugReportBuilder, and the constructor passes the same three classes to the base class.
 */
public class BugReportTestCollection extends ObjectWithIdTestCollection<Integer, BugReport, BugReportBuilder> {


    /**
     * Pins the clock at epoch second 1264896000 in UTC, so every derived instant, such as a log
     * line at now minus 5 minutes, is identical on every run.
     */
    public BugReportTestCollection() {
        this(Clock.fixed(Instant.ofEpochSecond(1264896000), ZoneId.of("UTC")));
    }

    /**
     * Any clock is accepted, but a ticking clock gives each collection instance different
     * timestamps, so expected and actual values should come from the same instance.
     */
    public BugReportTestCollection(Clock clock) {
        super(Integer.class, BugReport.class, BugReportBuilder.class);

        // The builders below read the constructor parameter, which shadows this field; both refer
        // to the same clock, so getClock returns exactly the clock used for every fixture.
        this.clock = clock;


        // Report 0 covers the nested structure: two related testbeds, a succeeded and a failed
        // connectivity result, and two log lines. It also holds one slice with one sliver carrying
        // one error, and one stitching job report whose single state holds one task execution and
        // one log entry. As a worked example, the slice expires at now plus 30 minutes and its
        // sliver at now plus 29 minutes.
        BugReportBuilder bugReport0 = new BugReportBuilder()
                .setId(0)
                .setReportTarget(BugReport.ReportTarget.JFED)
                .setReportType(BugReport.ReportType.BUG)
                .setPostOnPublicList(true)
                .setRelatedTestbeds(Arrays.asList(
                        GeniUrn.createGeniUrnFromEncodedParts("example.com", "auth", "am"),
                        GeniUrn.createGeniUrnFromEncodedParts("two.example.com", "auth", "am")
                ))
                .addConnectivityTestResults(new ConnectivityTestResult("conTest1", ConnectivityTestResult.Status.SUCCEEDED, "conTestMessage1", null))
                .addConnectivityTestResults(new ConnectivityTestResult("conTest2", ConnectivityTestResult.Status.FAILED, "conTestMessage2", "conTest stacktrace"))
                .addLogLine(new LogLine(clock.instant().minus(5, ChronoUnit.MINUTES), "class1", "DEBUG", "message1", null, "thread 1"))
                .addLogLine(new LogLine(clock.instant().minus(7, ChronoUnit.MINUTES), "class2", "ERROR", "message2", "stacktrace", "thread 2"))
                .addSlice(new SliceBuilder()
                        .setExpirationDate(clock.instant().plus(30, ChronoUnit.MINUTES))
                        .setStatus("ACTIVE")
                        .setSliceUrn(GeniUrn.createGeniUrnFromEncodedParts("example.com", "slice", "s1").getValue())
                        .addSliver(new Sliver(GeniUrn.createGeniUrnFromEncodedParts("example.com", "slivre", "s1-1").getValue(),
                                "CURACTIVE",
                                "ACTIVESLIVER",
                                clock.instant().plus(29, ChronoUnit.MINUTES), true,
                                Arrays.asList("comp1", "comp2"),
                                Arrays.asList(new ErrorDetails("sliverError1",
                                        GeniUrn.createGeniUrnFromEncodedParts("example.com", "slivre", "s1-1a"),
                                        GeniUrn.createGeniUrnFromEncodedParts("example.com", "slivre", "s1-1-c"),
                                        clock.instant().minus(1, ChronoUnit.MINUTES))))
                        ).create())
                .addStitchingJobReport(new StitchingJobReportBuilder()
                        .setName("stitch report 1")
                        .addStitchingJobStateReport(new StitchingJobStateReportBuilder()
                                .setStart(clock.instant().minus(31, ChronoUnit.MINUTES))
                                .setEnd(clock.instant().minus(21, ChronoUnit.MINUTES))
                                .setName("stitch report 1 state 1")
                                .setStatus("SUCCEEDED")
                                .addTaskExecution(new TaskExecutionReport("TaskExecutionReport1", "TaskExecutionReport 1", "SUCCESS", "taskClass1", clock.instant().minus(14, ChronoUnit.MINUTES), clock.instant().minus(16, ChronoUnit.MINUTES), Arrays.asList(1,2,3), null))
                                .addLogEntry(new LogLine(clock.instant().minus(15, ChronoUnit.MINUTES), "classX", "TRACE", "messageX", null, "thread X"))
                                .create()
                        ).create())
                .setDescription("Description 1")
                .setEnvironment("Environment 1")
                .setLoggedInUserInfo("LoggedInUserInfo 1")
                .setPreferences("test = one\npref = p\n")
                .setReporterUrn(GeniUrn.createGeniUrnFromEncodedParts("example.com", "user", "one").getValue())
                .setSubject("Test Subject 1")
                .setVersion("version1")
                .setMail("tester@example.com")
                .setCommitTime(clock.instant())
                .setScreenshot("screenshot 1");
        // Reports are added in id order 0, 1, 2.
        all.add(bugReport0);

        // Report 1 flips the enums to OTHER and sets public posting to false. It lists a single
        // testbed, has one WARNING connectivity result with no stacktrace, and sets no slices or
        // stitching job reports, so the comparison also sees those collections unset.
        BugReportBuilder bugReport1 = new BugReportBuilder()
                .setId(1)
                .setReportTarget(BugReport.ReportTarget.OTHER)
                .setReportType(BugReport.ReportType.OTHER)
                .setPostOnPublicList(false)
                .setRelatedTestbeds(Arrays.asList(
                        GeniUrn.createGeniUrnFromEncodedParts("three.example.com", "auth", "am")
                ))
                .addConnectivityTestResults(new ConnectivityTestResult("conTest3", ConnectivityTestResult.Status.WARNING, "conTestMessage3", null))
                .addLogLine(new LogLine(clock.instant().minus(51, ChronoUnit.MINUTES), "class3", "INFO", "message3", null, "thread 3"))
                .setDescription("Description 2")
                .setEnvironment("Environment 2")
                .setLoggedInUserInfo("LoggedInUserInfo 2")
                .setPreferences("test = two\npref = p2\n")
                .setReporterUrn(GeniUrn.createGeniUrnFromEncodedParts("three.example.com", "user", "three").getValue())
                .setSubject("Test Subject 2")
                .setVersion("version2")
                .setMail("tester2@example.com")
                .setCommitTime(clock.instant().plus(10, ChronoUnit.SECONDS))
                .setScreenshot("screenshot 2");
        all.add(bugReport1);

        // Report 2 sets only an id and a commit time, so every other field keeps whatever
        // BugReportBuilder leaves by default, and assertSameDetails compares those defaults. The
        // commit times of the three reports are now, now plus 10 seconds and now plus 20 seconds.
        BugReportBuilder bugReport2 = new BugReportBuilder()
                .setId(2)
                .setCommitTime(clock.instant().plus(20, ChronoUnit.SECONDS));
        all.add(bugReport2);

    }

    /**
     * Set once by the constructor and never reassigned.
     */
    private final Clock clock;

    /**
     * Lets tests compute expected instants, such as clock.instant() plus 10 seconds for report 1,
     * from the clock the fixtures were built with.
     */
    public Clock getClock() {
        return clock;
    }

    @Override
    public void assertSearchLinks(BugReport actual) {
        //no links
    }

    @Override
    public void assertSameExtraIds(BugReport actual, BugReport expected) {
        //no extra ids
    }

    /**
     * Compares eighteen fields with Hamcrest equalTo. Nested values such as slices, log lines and
     * stitching job reports therefore count as equal only through their own equals methods. The
     * first mismatch throws an AssertionError and skips the remaining checks. The id is not
     * compared in this method.
     */
    @Override
    public void assertSameDetails(BugReport actual, BugReport expected) {
        assertThat(actual.getCommitTime(), is(equalTo(expected.getCommitTime())));
        assertThat(actual.getConnectivityTestResults(), is(equalTo(expected.getConnectivityTestResults())));
        assertThat(actual.getDescription(), is(equalTo(expected.getDescription())));
        assertThat(actual.getEnvironment(), is(equalTo(expected.getEnvironment())));
        assertThat(actual.getLoggedInUserInfo(), is(equalTo(expected.getLoggedInUserInfo())));
        assertThat(actual.getLogLines(), is(equalTo(expected.getLogLines())));
        assertThat(actual.getMail(), is(equalTo(expected.getMail())));
        assertThat(actual.getPostOnPublicList(), is(equalTo(expected.getPostOnPublicList())));
        assertThat(actual.getPreferences(), is(equalTo(expected.getPreferences())));
        assertThat(actual.getRelatedTestbeds(), is(equalTo(expected.getRelatedTestbeds())));
        assertThat(actual.getReporterUrn(), is(equalTo(expected.getReporterUrn())));
        assertThat(actual.getReportTarget(), is(equalTo(expected.getReportTarget())));
        assertThat(actual.getReportType(), is(equalTo(expected.getReportType())));
        assertThat(actual.getScreenshot(), is(equalTo(expected.getScreenshot())));
        // Slices hold slivers, which hold error details, so this single check compares the whole
        // nested tree built for report 0.
        assertThat(actual.getSlices(), is(equalTo(expected.getSlices())));
        assertThat(actual.getStitchingJobReports(), is(equalTo(expected.getStitchingJobReports())));
        assertThat(actual.getSubject(), is(equalTo(expected.getSubject())));
        assertThat(actual.getVersion(), is(equalTo(expected.getVersion())));
    }
}
