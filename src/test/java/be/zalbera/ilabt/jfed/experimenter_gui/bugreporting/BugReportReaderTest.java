/*
 * Tests the XML bug report reader. A classpath resource is read through BugReportReaderFactory
 * into a BugReport, and its description, calls, log lines, connectivity tests, slices and job
 * reports are checked. The task execution's call reference is then resolved through the same
 * in-memory ApiCallDetailsCache that the reader filled, and SerializableStitchingJobReportWriter
 * renders HTML from that report and cache. Two inline documents check that an unknown connectivity
 * status raises BugReportParseException and that XML entities in the description are decoded.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;

import java.io.InputStream;
import java.io.StringReader;
import java.time.Instant;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;
import static org.junit.Assert.fail;

/**
 * The viewer's reader of XML bug reports: all parts of a report are read, and a task execution's call reference
 * resolves to the call read from the report's calls (and the stitching report view shows it); an unknown connectivity test status is an error.
 */
public class BugReportReaderTest {
    @Test
    public void readsAllPartsAndResolvesCallRefs() throws Exception {
        // The reader puts the calls it reads into this cache. The reference lookup and the HTML
        // writer below use the same instance, so a fresh cache there would not hold the call.
        final ApiCallDetailsCache cache = new MemoryApiCallDetailsCache();
        final BugReport report;
        // The resource name is relative to this class's package, and getResourceAsStream gives
        // null when no such resource exists. Try-with-resources closes the stream once the block
        // ends.
        try (InputStream in = BugReportReaderTest.class.getResourceAsStream("bugreport.xml")) {
            // call() does the parse while the stream is still open, which is why it sits inside
            // the try block rather than after it.
            report = new BugReportReaderFactory(cache).createBugReportReader(in).call();
        }

        assertThat(report.getDescription(), is("Allocate fails at wall2"));
        assertThat(report.getReporterCredential(), is("urn:publicid:IDN+example.org+user+alice"));
        assertThat(report.getCalls(), hasSize(1));
        assertThat(report.getCalls().get(0).getGeniMethodName(), is("Allocate"));

        assertThat(report.getLogLines(), hasSize(2));
        assertThat(report.getLogLines().get(0).getTime(), is(Instant.parse("2023-11-14T22:13:19Z")));
        // The two expected instants are built in different ways, one from ISO-8601 text and one
        // from epoch milliseconds. Instant equality compares only the point in time, so either
        // form matches what the reader produced.
        assertThat(report.getLogLines().get(1).getTime(), is(Instant.ofEpochMilli(1_700_000_001_000L)));
        assertThat(report.getLogLines().get(1).getException(), is("java.lang.Exception: BADARGS"));

        assertThat(report.getConnectivityTests().get(0).getStatus(), is(ConnectivityTest.Status.FAILED));
        assertThat(report.getSlices().get(0).getSlivers().get(0).getComponents(), contains("node0"));

        final SerializableTaskExecution task = report.getJobReports().get(0).getJobStateReports().get(0).getTaskExecutions().get(0);
        final ApiCallDetailsRef ref = task.getApiCallDetails().get(0);
        // This resolves only if the reader stored the call in the cache under the same reference
        // it gave the task execution.
        assertThat(cache.getApiCallDetails(ref).getGeniResponseCodeDescription(), is("BADARGS"));
        // as the viewer's stitching tab shows the report: with the call the task execution refers to
        final String html = new SerializableStitchingJobReportWriter(report.getJobReports().get(0), cache).toHtmlString(false);
        assertThat(html, allOf(containsString("Allocate at wall2"), containsString("Allocate failed"), containsString("bad rspec")));
    }

    @Test
    public void unknownConnectivityStatusIsAnError() throws Exception {
        try {
            // BROKEN is not a ConnectivityTest.Status constant, so the reader must throw. Reaching
            // fail() means the value was accepted.
            new BugReportReader(new StringReader("<bugreport><connectivity_tests><connectivity_test><name>ping</name>"
                    + "<status>BROKEN</status></connectivity_test></connectivity_tests></bugreport>"), new MemoryApiCallDetailsCache()).call();
            fail("a connectivity test with an unknown status was read");
        } catch (BugReportReader.BugReportParseException e) {
            assertThat(e.getMessage(), containsString("Could not parse connectivity status 'BROKEN'"));
        }
    }

    @Test
    public void descriptionWithEscapedCharactersIsReadWhole() throws Exception {
        // The entities &lt;, &gt; and &amp; must come back as one decoded string, not as the text
        // up to the first entity.
        final BugReport report = new BugReportReader(new StringReader("<bugreport><description>a &lt;b&gt; &amp; c</description></bugreport>"),
                new MemoryApiCallDetailsCache()).call();
        assertThat(report.getDescription(), is("a <b> & c"));
    }
}
