/*
 * Renders one API call of a bug report as an HTML page. The page title names the report and the
 * call. htmlContent writes a single group that holds only that call, with its duration worked out
 * from the call's start and stop times. toHtml builds the whole page as a string and then writes
 * it to the caller's writer.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.call_log_output.HtmlLogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;

import org.rendersnake.HtmlCanvas;

/** One API call of a bug report as an HTML page. */
public class BugReportCallHtmlWriter extends HtmlLogOutput {
    private final BugReport bugReport;
    private final SerializableApiCallDetails call;

    public BugReportCallHtmlWriter(BugReport bugReport, SerializableApiCallDetails call) {
        // bugReport and call must both be non-null here, because their ids are read before the
        // fields are set.
        super("Bug report " + bugReport.getId() + " call " + call.getId());
        this.bugReport = bugReport;
        this.call = call;
    }

    @Override
    public void htmlContent(HtmlCanvas html) throws IOException {
        // If either time is missing the duration is 0. A call that starts at 10:00:00.000 and
        // stops at 10:00:01.500 gives 1500 ms.
        final long durationMs = call.getStartTime() == null || call.getStopTime() == null ? 0
                : call.getStopTime().getTime() - call.getStartTime().getTime();
        // When the call has no GENI method name, the heading falls back to "Call " followed by the
        // call id.
        writeGroup(html, 0, null, call.getGeniMethodName() != null ? call.getGeniMethodName() : "Call " + call.getId(),
                "Reported by " + bugReport.getReporterUrn(), durationMs, call.getStartTime(), call.getStopTime(),
                null, Collections.singletonList(call), null);
    }

    /** Writes the page to the writer and flushes it (the writer is not closed). */
    public void toHtml(Writer writer, boolean discardLargeData) throws IOException {
        // The whole page is built in memory first, and discardLargeData is passed through to the
        // base class.
        writer.write(toHtmlString(discardLargeData));
        writer.flush();
    }
}
