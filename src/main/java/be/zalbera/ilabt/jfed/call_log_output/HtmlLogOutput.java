/*
 * Builds a self-contained HTML page: a head with inline CSS, an h1 title, then whatever the
 * subclass writes in htmlContent. writeGroup renders one titled block with timing, calls and log
 * lines, and writeCall renders each call. Bulky HTTP and XML-RPC parts are left out when the
 * discard flag is set. That flag is an instance field that toHtmlString sets before rendering and
 * writeCall reads during it, which is why toHtmlString is synchronized. The class names built in
 * writeGroup and writeCall must match the selectors in the style sheet.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.rendersnake.HtmlCanvas;

import static org.rendersnake.HtmlAttributesFactory.class_;
import static org.rendersnake.HtmlAttributesFactory.type;

/**
 * Base of the HTML reports of calls and log lines. Subclasses write their content in
 * {@link #htmlContent(HtmlCanvas)}, mostly as groups (see {@link #writeGroup}).
 */
public abstract class HtmlLogOutput extends LogOutput {
    /**
     * The state-*, callfailed and logline-* selectors match class names built from enum names in
     * writeGroup and writeCall. A state-UNKNOWN group gets no background rule.
     */
    private static final String CSS =
            "body{font-family:sans-serif;font-size:10pt}"
            + ".group{border:1px solid #aaa;margin:1em 0;padding:0.5em}"
            + ".state-SUCCESS{background:#e6ffe6}.state-WARN{background:#fff6d9}.state-FAILED{background:#ffe6e6}"
            + ".call{border-top:1px solid #ccc;margin-top:0.3em}.callfailed{color:#b00000}"
            + "pre{background:#f4f4f4;white-space:pre-wrap;margin:0.2em 0}"
            + ".logline-DEBUG{color:#777}.logline-WARN{color:#a06000}.logline-ERROR{color:#b00000;font-weight:bold}";

    private final String title;
    /** Set while rendering: leave out HTTP bodies and the raw XML-RPC data. */
    private boolean discardLargeData;

    protected HtmlLogOutput(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract void htmlContent(HtmlCanvas html) throws IOException;

    /**
     * @param discardLargeData leave out the HTTP request and reply bodies and the XML-RPC data of
     *                         the calls, keeping the report small
     * @return a complete HTML page
     */
    public synchronized String toHtmlString(boolean discardLargeData) {
        // Set before htmlContent runs, because writeCall reads this field instead of taking a
        // parameter.
        this.discardLargeData = discardLargeData;
        final HtmlCanvas html = new HtmlCanvas();
        try {
            // false passes the CSS through unescaped, so its characters stay as written.
            html.html().head().title().content(title).style().write(CSS, false)._style()._head().body();
            html.h1().content(title);
            htmlContent(html);
            html._body()._html();
        } catch (IOException e) {
            // the canvas writes to a string: only a failing htmlContent can get here
            throw new UncheckedIOException(e);
        }
        return html.toHtml();
    }

    public void toHtmlFile(File file, boolean discardLargeData) throws IOException {
        // The page is encoded as UTF-8, and Files.write creates or truncates the file.
        Files.write(file.toPath(), toHtmlString(discardLargeData).getBytes(StandardCharsets.UTF_8));
    }

    /** A check box that shows or hides all elements of the given CSS class. */
    protected void addClassVisibleToggle(HtmlCanvas html, String cssClass, String label) throws IOException {
        // The class name is placed inside a single-quoted JavaScript string, so it must not
        // contain a quote. Unchecking sets display none on every matching element, and checking
        // clears it back to the style sheet's value.
        final String js = "var c=this.checked;var l=document.getElementsByClassName('" + cssClass + "');"
                + "for(var i=0;i<l.length;i++){l[i].style.display=c?'':'none';}";
        // The box starts checked, matching the lines being visible on load.
        html.label()
                .input(type("checkbox").add("checked", "checked").onChange(js))
                .write(" " + label)
                ._label();
    }

    /**
     * One group of the report: a titled block with its result, timing, the calls made and the
     * log lines. Null calls (no longer available) and a null log list are skipped.
     */
    protected void writeGroup(HtmlCanvas html, int index, @Nullable TestResultState state, String title,
                              @Nullable String subtitle, long durationMs, @Nullable Date start, @Nullable Date end,
                              @Nullable String resultText,
                              @Nullable List<SerializableApiCallDetails> calls,
                              @Nullable List<LogEntry> logEntries) throws IOException {
        // A new formatter for each group, since SimpleDateFormat keeps mutable state. Times show
        // milliseconds and the zone offset.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        // For a WARN state at index 3 this yields class "group state-WARN" and id "group3".
        html.div(class_("group state-" + (state == null ? "UNKNOWN" : state.name())).id("group" + index));
        // A title "Setup" with state SUCCESS becomes "Setup - SUCCESS"; a null state adds nothing.
        html.h2().content(title + (state == null ? "" : " - " + state.name()));
        if (subtitle != null)
            html.p().content(subtitle);
        // Start and End are each left out when null, while the duration is always printed.
        html.p().content("Duration: " + durationMs + " ms"
                + (start == null ? "" : "  Start: " + df.format(start))
                + (end == null ? "" : "  End: " + df.format(end)));
        if (resultText != null)
            html.pre().content(resultText);

        if (calls != null) {
            for (SerializableApiCallDetails call : calls) {
                // Null entries are skipped, so a list with gaps still renders.
                if (call != null)
                    writeCall(html, call, df);
            }
        }

        // An empty list writes no loglines wrapper at all.
        if (logEntries != null && !logEntries.isEmpty()) {
            html.div(class_("loglines"));
            for (LogEntry entry : logEntries) {
                // An entry without a type is shown and styled as NOTE.
                final String type = entry.getType() == null ? "NOTE" : entry.getType().name();
                html.div(class_("logline-" + type));
                html.write(df.format(new Date(entry.getTimeMs())) + " " + type + " ");
                // Code-like text goes in a pre element to keep its line breaks and spacing.
                if (entry.isFormatAsCode())
                    html.pre().content(entry.getText() == null ? "" : entry.getText());
                else
                    html.write(entry.getText() == null ? "" : entry.getText());
                if (entry.getExceptionStackTrace() != null)
                    html.pre().content(entry.getExceptionStackTrace());
                html._div();
            }
            html._div();
        }
        html._div();
    }

    private void writeCall(HtmlCanvas html, SerializableApiCallDetails call, SimpleDateFormat df) throws IOException {
        // Same failure rule as State.getResultState: an exception, or a GENI success flag that is
        // FALSE.
        final boolean failed = call.getExceptionString() != null || Boolean.FALSE.equals(call.getGeniResponseCodeIsSuccess());
        html.div(class_(failed ? "call callfailed" : "call"));
        // The authority name is preferred, with the URN as fallback; missing parts print as empty
        // strings.
        html.b().content("Call #" + call.getId() + ": " + nonNull(call.getApiName()) + " " + nonNull(call.getGeniMethodName())
                + " on " + nonNull(call.getAuthorityName() != null ? call.getAuthorityName() : call.getAuthorityUrn()));
        // The duration needs both times: a start at 1000 ms and a stop at 1250 ms prints 250 ms.
        html.p().content("URL: " + nonNull(call.getCallServerUrl())
                + (call.getStartTime() == null ? "" : "  Start: " + df.format(call.getStartTime()))
                + (call.getStartTime() == null || call.getStopTime() == null ? "" : "  Duration: " + (call.getStopTime().getTime() - call.getStartTime().getTime()) + " ms"));
        // Any success flag other than TRUE, including null, is labelled failure in this line.
        if (call.getGeniResponseCode() != null)
            html.p().content("Result: " + call.getGeniResponseCode() + " " + nonNull(call.getGeniResponseCodeDescription())
                    + (Boolean.TRUE.equals(call.getGeniResponseCodeIsSuccess()) ? " (success)" : " (failure)"));
        detail(html, "Reply output", call.getGeniResponseOutput());
        detail(html, "Reply value", call.getXmlRpcGeniResponseValue());
        // These four details are the bulky ones dropped when discardLargeData is set.
        if (!discardLargeData) {
            detail(html, "HTTP request", join(call.getHttpRequestStatusLine(), call.getHttpRequestHeaders(), call.getHttpRequest()));
            detail(html, "HTTP reply", join(call.getHttpResponseStatusLine(), call.getHttpResponseHeaders(), call.getHttpResponse()));
            detail(html, "XML-RPC request", call.getXmlRpcRequestJsonString());
            detail(html, "XML-RPC reply", call.getXmlRpcResponseJsonString());
        }
        detail(html, "Exception", call.getExceptionString());
        html._div();
    }

    private static void detail(HtmlCanvas html, String label, @Nullable String text) throws IOException {
        // Null or empty text writes nothing, not an empty details block.
        if (text == null || text.isEmpty())
            return;
        // A details element with a summary makes a collapsed section that opens when its label is
        // clicked.
        html.details().summary().content(label).pre().content(text)._details();
    }

    @Nullable
    private static String join(@Nullable String... parts) {
        // Joins the non-empty parts with newlines: a status line, null headers and a body give
        // "status\nbody". When every part is empty the result is null, which detail then skips.
        final StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.isEmpty())
                sb.append(sb.length() == 0 ? "" : "\n").append(p);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String nonNull(@Nullable String s) {
        return s == null ? "" : s;
    }
}
