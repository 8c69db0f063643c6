/*
 * Collects the outcome of one test run as a list of per-method results, and renders it as HTML
 * through the inherited log output and as an XML overview. Each method result holds a state, log
 * lines, the API calls made and extra values for the federation monitor. The runner adds each
 * method result before that method runs and lets test code add to it while it runs, then calls
 * setDone on each method result and finally on the whole. The lists are guarded by locks and read
 * through copies, so a reader gets a snapshot while writers may still add. The overall state is
 * derived on each read, not stored.
 */
package be.zalbera.ilabt.jfed.testing.base;

import be.zalbera.ilabt.jfed.call_log_output.HtmlLogOutput;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.rendersnake.HtmlCanvas;

/**
 * The result of one run of an {@link ApiTest}: one {@link ApiTestMethodResult} per test method run (setUp first), in
 * run order. Written as HTML ({@link #toHtmlString(boolean)}) and as a short XML overview.
 */
public class ApiTestResult extends HtmlLogOutput {
    @Nonnull
    private final String testClassName;
    @Nullable
    private final String testGroup;
    /**
     * Set when the object is built, so it marks the start of the run rather than the moment the
     * first method starts.
     */
    private final Date startTime = new Date();
    /**
     * Null until setDone; volatile so a thread rendering the result sees the value the running
     * thread wrote.
     */
    @Nullable
    private volatile Date stopTime;
    /**
     * The synchronized wrapper makes each add atomic, but iterating it still needs the list's own
     * lock, which getMethodResults takes.
     */
    private final List<ApiTestMethodResult> methodResults = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds the title for the HTML output: class "X" with group "smoke" gives Test results of X
     * (group "smoke"), and a null group adds nothing.
     */
    public ApiTestResult(@Nonnull String testClassName, @Nullable String testGroup) {
        super("Test results of " + testClassName + (testGroup == null ? "" : " (group \"" + testGroup + "\")"));
        this.testClassName = testClassName;
        this.testGroup = testGroup;
    }

    /**
     * A second call moves the stop time forward; nothing stops that.
     */
    void setDone() {
        stopTime = new Date();
    }

    void addMethodResult(@Nonnull ApiTestMethodResult methodResult) {
        methodResults.add(methodResult);
    }

    @Nonnull
    public List<ApiTestMethodResult> getMethodResults() {
        // The copy is made under the list's lock because iterating a synchronized list without it
        // can throw ConcurrentModificationException when another thread adds at the same time;
        // callers can then loop over the copy freely.
        synchronized (methodResults) {
            return new ArrayList<>(methodResults);
        }
    }

    /** FAILED if any method failed, else WARN if any warned, else SUCCESS (skipped methods count as neither). */
    @Nonnull
    public TestResultState getOverallState() {
        // The loop returns at the first FAILED, and a WARN only sets the flag. States SUCCESS,
        // WARN, SKIPPED give WARN; an empty list, only SKIPPED results or null states give
        // SUCCESS.
        boolean warn = false;
        for (ApiTestMethodResult r : getMethodResults()) {
            if (r.getState() == TestResultState.FAILED)
                return TestResultState.FAILED;
            if (r.getState() == TestResultState.WARN)
                warn = true;
        }
        return warn ? TestResultState.WARN : TestResultState.SUCCESS;
    }

    @Override
    public void htmlContent(HtmlCanvas html) throws IOException {
        // The header reads the overall state, which copies and scans the list a second time on top
        // of the loop below.
        html.p().content("Started " + startTime + (stopTime == null ? "" : ", ended " + stopTime) + ". Result: " + getOverallState());
        int i = 0;
        for (ApiTestMethodResult r : getMethodResults()) {
            // Groups are numbered from 0 in run order. The time passed is stop minus start in
            // milliseconds, for example 1500 for a method that ran 1.5 s, and 0 for a method with
            // no stop time yet.
            writeGroup(html, i++, r.getState(), r.getMethodName(), r.getDescription(),
                    r.getStopTime() == null ? 0 : r.getStopTime().getTime() - r.getStartTime().getTime(),
                    r.getStartTime(), r.getStopTime(), null, r.getCalls(), r.getLogLines());
        }
    }

    /**
     * Writes an XML overview: per method its state, times, log lines and the calls it made.
     *
     * @param showSecurityRisks also write the HTTP request and reply of each call (they hold credentials)
     */
    public void toXmlOverview(@Nonnull Writer writer, boolean showSecurityRisks) throws IOException {
        // Any XMLStreamException is rethrown as an IOException, so callers deal with one exception
        // type as with the HTML output.
        try {
            final XMLEventWriter x = XMLOutputFactory.newInstance().createXMLEventWriter(writer);
            final XMLEventFactory ef = XMLEventFactory.newInstance();
            x.add(ef.createStartDocument());
            // In a StAX event stream, attributes must follow their start element before any child
            // element or text, so every attribute of an element is added first.
            x.add(ef.createStartElement(new QName("testresult"), null, null));
            x.add(ef.createAttribute("class", testClassName));
            if (testGroup != null)
                x.add(ef.createAttribute("group", testGroup));
            x.add(ef.createAttribute("state", getOverallState().name()));
            x.add(ef.createAttribute("start", Long.toString(startTime.getTime())));
            if (stopTime != null)
                x.add(ef.createAttribute("stop", Long.toString(stopTime.getTime())));
            for (ApiTestMethodResult r : getMethodResults()) {
                x.add(ef.createStartElement(new QName("method"), null, null));
                x.add(ef.createAttribute("name", r.getMethodName()));
                // A null method state is written as UNKNOWN instead of failing on name().
                x.add(ef.createAttribute("state", r.getState() == null ? "UNKNOWN" : r.getState().name()));
                x.add(ef.createAttribute("start", Long.toString(r.getStartTime().getTime())));
                if (r.getStopTime() != null)
                    x.add(ef.createAttribute("stop", Long.toString(r.getStopTime().getTime())));
                for (LogEntry e : r.getLogLines()) {
                    x.add(ef.createStartElement(new QName("log"), null, null));
                    x.add(ef.createAttribute("type", e.getType() == null ? "NOTE" : e.getType().name()));
                    x.add(ef.createAttribute("time", Long.toString(e.getTimeMs())));
                    // The text and any stack trace go into the same log element, separated by a
                    // newline; a null text gives an empty element.
                    x.add(ef.createCharacters(e.getText() == null ? "" : e.getText()));
                    if (e.getExceptionStackTrace() != null)
                        x.add(ef.createCharacters("\n" + e.getExceptionStackTrace()));
                    x.add(ef.createEndElement(new QName("log"), null));
                }
                for (SerializableApiCallDetails c : r.getCalls()) {
                    x.add(ef.createStartElement(new QName("call"), null, null));
                    // The id is always written; the other call attributes go through attr and are
                    // left out when null.
                    x.add(ef.createAttribute("id", Integer.toString(c.getId())));
                    attr(x, ef, "api", c.getApiName());
                    attr(x, ef, "method", c.getGeniMethodName());
                    attr(x, ef, "url", c.getCallServerUrl());
                    if (c.getGeniResponseCode() != null)
                        attr(x, ef, "code", c.getGeniResponseCode().toString());
                    attr(x, ef, "exception", c.getExceptionString());
                    // The request and reply are only written when asked for, because they carry
                    // credentials; each becomes a child element, not an attribute.
                    if (showSecurityRisks) {
                        text(x, ef, "request", c.getHttpRequest());
                        text(x, ef, "reply", c.getHttpResponse());
                    }
                    x.add(ef.createEndElement(new QName("call"), null));
                }
                x.add(ef.createEndElement(new QName("method"), null));
            }
            x.add(ef.createEndElement(new QName("testresult"), null));
            x.add(ef.createEndDocument());
            // Flush pushes buffered events to the Writer; close is not called, so the Writer stays
            // open for the caller.
            x.flush();
        } catch (XMLStreamException e) {
            throw new IOException("Error writing test result XML", e);
        }
    }

    /**
     * Leaves a null value out entirely rather than writing an empty attribute.
     */
    private static void attr(XMLEventWriter x, XMLEventFactory ef, String name, @Nullable String value) throws XMLStreamException {
        if (value != null)
            x.add(ef.createAttribute(name, value));
    }

    /**
     * A null value writes no element at all, not an empty one.
     */
    private static void text(XMLEventWriter x, XMLEventFactory ef, String name, @Nullable String value) throws XMLStreamException {
        if (value == null)
            return;
        x.add(ef.createStartElement(new QName(name), null, null));
        x.add(ef.createCharacters(value));
        x.add(ef.createEndElement(new QName(name), null));
    }

    /**
     * The result of one test method: its state, its log lines, the API calls it made, and the extra results it
     * reports to the federation monitor. Test code adds to it while the method runs, from any thread.
     */
    public static class ApiTestMethodResult {
        @Nonnull
        private final String methodName;
        @Nullable
        private final String description;
        /**
         * Set when the runner makes this object, just before it runs the method or marks it
         * skipped.
         */
        private final Date startTime = new Date();
        @Nullable
        private volatile Date stopTime;
        /**
         * Starts as SUCCESS, so a method that reports no problem counts as a success. It is
         * volatile so that getState, which takes no lock, sees the latest value set by
         * degradeState.
         */
        @Nullable
        private volatile TestResultState state = TestResultState.SUCCESS;
        /**
         * These three plain lists are only touched inside methods synchronized on this object,
         * which keeps adds from test threads and reads from the runner apart.
         */
        private final List<LogEntry> logLines = new ArrayList<>();
        private final List<SerializableApiCallDetails> calls = new ArrayList<>();
        private final List<FedmonResultExtra> extras = new ArrayList<>();

        public ApiTestMethodResult(@Nonnull String methodName, @Nullable String description) {
            this.methodName = methodName;
            this.description = description;
        }

        @Nonnull
        public String getMethodName() {
            return methodName;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        public Date getStartTime() {
            return startTime;
        }

        @Nullable
        public Date getStopTime() {
            return stopTime;
        }

        void setDone() {
            stopTime = new Date();
        }

        @Nullable
        public TestResultState getState() {
            return state;
        }

        /** Only makes the state worse: SUCCESS &lt; SKIPPED &lt; WARN &lt; FAILED (SKIPPED also replaces WARN). */
        synchronized void degradeState(@Nonnull TestResultState newState) {
            // From SUCCESS or null, any new state is taken, and FAILED always wins. WARN moves
            // only to FAILED or SKIPPED, while SKIPPED and FAILED otherwise stay. So WARN then
            // SUCCESS stays WARN, SKIPPED then WARN stays SKIPPED, and FAILED then SKIPPED stays
            // FAILED.
            if (state == null || newState == TestResultState.FAILED || state == TestResultState.SUCCESS
                    || (state == TestResultState.WARN && newState == TestResultState.SKIPPED))
                state = newState;
        }

        /**
         * The overloads all end in the synchronized addLogLine(LogEntry), the one place entries
         * are added.
         */
        public void addLogLine(@Nonnull LogLineType type, @Nullable String text) {
            addLogLine(type, text, false);
        }

        public void addLogLine(@Nonnull LogLineType type, @Nullable String text, boolean formatAsCode) {
            addLogLine(new LogEntry(type, text, null, null, formatAsCode));
        }

        public void addLogLine(@Nonnull LogLineType type, @Nullable String text, @Nullable Throwable exception) {
            addLogLine(new LogEntry(type, text, exception));
        }

        public synchronized void addLogLine(@Nonnull LogEntry entry) {
            logLines.add(entry);
        }

        @Nonnull
        public synchronized List<LogEntry> getLogLines() {
            // The copy is made under the same lock as adds, so callers may iterate it while test
            // code keeps logging.
            return new ArrayList<>(logLines);
        }

        synchronized void addCall(@Nonnull SerializableApiCallDetails call) {
            calls.add(call);
        }

        @Nonnull
        public synchronized List<SerializableApiCallDetails> getCalls() {
            return new ArrayList<>(calls);
        }

        /**
         * The builder's create throws IllegalStateException when no key was set, before anything
         * is added here.
         */
        public void addExtraResult(@Nonnull FedmonResultExtraBuilder builder) {
            addExtraResult(builder.create());
        }

        public synchronized void addExtraResult(@Nonnull FedmonResultExtra extra) {
            extras.add(extra);
        }

        @Nonnull
        public synchronized List<FedmonResultExtra> getFedmonResultExtras() {
            return new ArrayList<>(extras);
        }

        @Override
        public String toString() {
            return methodName + ": " + state;
        }

        /**
         * An extra value a test method reports. The federation monitor adds small ones to its result under the
         * nested key, and stores large ones as a separate log named after the key's last part.
         */
        public static class FedmonResultExtra {
            @Nonnull
            private final List<String> nestedKey;
            @Nullable
            private final Object value;
            private final boolean large;
            @Nonnull
            private final String httpMediaType;

            public FedmonResultExtra(@Nonnull List<String> nestedKey, @Nullable Object value, boolean large, @Nonnull String httpMediaType) {
                // The key is copied and wrapped as unmodifiable, so changing the caller's list or
                // the builder's varargs array afterwards cannot alter it.
                this.nestedKey = Collections.unmodifiableList(new ArrayList<>(nestedKey));
                this.value = value;
                this.large = large;
                this.httpMediaType = httpMediaType;
            }

            @Nonnull
            public List<String> getNestedKey() {
                return nestedKey;
            }

            @Nullable
            public Object getValue() {
                return value;
            }

            public boolean isLarge() {
                return large;
            }

            @Nonnull
            public String getHttpMediaType() {
                return httpMediaType;
            }
        }

        public static class FedmonResultExtraBuilder {
            private List<String> nestedKey;
            private Object value;
            /**
             * The defaults are a small value of type text/plain; only the key has no default, and
             * create rejects a missing key.
             */
            private boolean large = false;
            private String httpMediaType = "text/plain";

            /** @param keys the key, one part per nesting level */
            public FedmonResultExtraBuilder setKey(@Nonnull String... keys) {
                // Each argument is one nesting level: setKey("monitor", "latency") gives the key
                // [monitor, latency]. An empty call gives an empty list, which create rejects.
                this.nestedKey = Arrays.asList(keys);
                return this;
            }

            public FedmonResultExtraBuilder setValue(@Nullable Object value) {
                this.value = value;
                return this;
            }

            public FedmonResultExtraBuilder setLarge(boolean large) {
                this.large = large;
                return this;
            }

            public FedmonResultExtraBuilder setHttpMediaType(@Nonnull String httpMediaType) {
                this.httpMediaType = httpMediaType;
                return this;
            }

            public FedmonResultExtraBuilder setHttpMediaTypeToXml() {
                return setHttpMediaType("application/xml");
            }

            public FedmonResultExtraBuilder setHttpMediaTypeToJson() {
                return setHttpMediaType("application/json");
            }

            public FedmonResultExtraBuilder setHttpMediaTypeToText() {
                return setHttpMediaType("text/plain");
            }

            /**
             * Each call builds a new extra from the current settings, so one builder can make
             * several extras with small changes in between.
             */
            public FedmonResultExtra create() {
                if (nestedKey == null || nestedKey.isEmpty())
                    throw new IllegalStateException("FedmonResultExtra needs a key");
                return new FedmonResultExtra(nestedKey, value, large, httpMediaType);
            }
        }
    }
}
