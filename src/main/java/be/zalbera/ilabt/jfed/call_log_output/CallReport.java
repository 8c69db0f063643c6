/*
 * Records one run as a list of states, each collecting the log lines and call references that
 * arrive while callers hold it, and renders every state as one HTML group. The constructor opens a
 * first state named after the report. Each newState call ends the current state, appends a new one
 * and makes it current, so only the last state can lack a stop time. A caller that kept an older
 * state keeps logging into it, since lines go to the State object itself. Call details live in the
 * shared cache and are looked up by reference only when rendering or writing.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ResultListener;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.rendersnake.HtmlCanvas;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * A report of one run (a test, a tool run): its log lines and the API calls it made, written as
 * HTML by this class and as XML by {@link CallReportWriter}. The current {@link State} is both an
 * slf4j logger and a call {@link ResultListener}: add it to a call Logger to record the calls.
 */
public class CallReport extends HtmlLogOutput {
    private final String name;
    private final ApiCallDetailsCache cache;
    /**
     * A synchronized list still needs a lock on the list itself for iteration, which getStates
     * takes while copying.
     */
    private final List<State> states = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that a thread logging through getCurState sees the state that newState most
     * recently set on another thread.
     */
    private volatile State curState;

    public CallReport(String title, String name, ApiCallDetailsCache cache) {
        super(title);
        this.name = name;
        this.cache = cache;
        // curState is still null here, so no earlier state is ended, and the first state carries
        // the report name.
        newState(name);
    }

    public String getName() { return name; }
    public State getCurState() { return curState; }
    ApiCallDetailsCache getCache() { return cache; }

    public List<State> getStates() {
        synchronized (states) {
            // The copy lets callers iterate while other threads keep adding states.
            return new ArrayList<>(states);
        }
    }

    /** Ends the current state and starts a new one, which becomes the current state. */
    public State newState(String stateName) {
        final State s = new State(stateName);
        // The new state is built first, so its start time can be a moment before the old state's
        // stop time.
        if (curState != null)
            curState.end();
        states.add(s);
        curState = s;
        return s;
    }

    /** The calls of a state, as far as the cache still has them. */
    List<SerializableApiCallDetails> getCalls(State state) {
        final List<SerializableApiCallDetails> res = new ArrayList<>();
        for (ApiCallDetailsRef ref : state.getCallRefs()) {
            // A null result means the cache no longer holds those details, and that call is left
            // out, so the list can be shorter than the references.
            final SerializableApiCallDetails details = cache.getApiCallDetails(ref);
            if (details != null)
                res.add(details);
        }
        return res;
    }

    @Override
    public void htmlContent(HtmlCanvas html) throws IOException {
        // The toggle shows or hides the DEBUG lines, which trace and debug calls on a State
        // produce.
        addClassVisibleToggle(html, "logline-DEBUG", "Debug Log Lines");
        int index = 0;
        for (State s : getStates()) {
            // A state that has not ended is timed up to now: started 2500 ms ago and still running
            // gives a duration of 2500. No End time is printed, since the stop time passed on
            // stays null.
            final Date end = s.getStopTime() != null ? s.getStopTime() : new Date();
            // index numbers the groups 0, 1, 2 in state order, and the report name is shown as
            // each group's subtitle.
            writeGroup(html, index++, s.getResultState(), s.getName(), name,
                    end.getTime() - s.getStartTime().getTime(), s.getStartTime(), s.getStopTime(),
                    null, getCalls(s), s.getLogLines());
        }
    }

    /** One part of the report: its log lines and the calls made while it was current. */
    public class State extends MarkerIgnoringBase implements ResultListener {
        /**
         * The live list handed out by getLogLines; readers must lock it while iterating.
         */
        private final List<LogEntry> logLines = Collections.synchronizedList(new ArrayList<>());
        private final List<ApiCallDetailsRef> callRefs = Collections.synchronizedList(new ArrayList<>());
        private final Date startTime = new Date();
        /**
         * Null until end() runs; volatile so a renderer on another thread sees the value.
         */
        private volatile Date stopTime;

        State(String stateName) {
            // Sets the logger name inherited from the slf4j base class, which getName returns.
            // This is the state name, not the report name.
            this.name = stateName;
        }

        public Date getStartTime() { return startTime; }
        public Date getStopTime() { return stopTime; }

        public void end() {
            // Only the first end() counts; later calls keep the first stop time.
            if (stopTime == null)
                stopTime = new Date();
        }

        /** The log lines (a live, synchronized list). */
        public List<LogEntry> getLogLines() { return logLines; }

        public List<ApiCallDetailsRef> getCallRefs() {
            // Locks the list while copying, as a synchronized list requires for iteration.
            synchronized (callRefs) {
                return new ArrayList<>(callRefs);
            }
        }

        @Override
        public void onResult(ApiCallDetails result) {
            // The details go into the shared cache, and this state keeps only the returned
            // reference.
            callRefs.add(cache.registerApiCallDetails(result));
        }

        /** FAILED when an error was logged, WARN when a warning was logged or a call failed. */
        public TestResultState getResultState() {
            // Both scans run under the list lock, and an ERROR line anywhere wins over any WARN
            // line.
            synchronized (logLines) {
                if (logLines.stream().anyMatch(l -> l.getType() == LogLineType.ERROR))
                    return TestResultState.FAILED;
                if (logLines.stream().anyMatch(l -> l.getType() == LogLineType.WARN))
                    return TestResultState.WARN;
            }
            for (SerializableApiCallDetails call : getCalls(this)) {
                // A call counts as failed when it threw or when its GENI success flag is FALSE; a
                // null flag is not a failure. Calls the cache has dropped are not checked.
                if (call.getExceptionString() != null || Boolean.FALSE.equals(call.getGeniResponseCodeIsSuccess()))
                    return TestResultState.WARN;
            }
            // SUCCESS also covers a state with no log lines and no calls; SKIPPED is never
            // returned here.
            return TestResultState.SUCCESS;
        }

        private void add(LogLineType type, String msg, Throwable t) {
            logLines.add(new LogEntry(type, msg, t));
        }

        private void add(LogLineType type, String format, Object... args) {
            // slf4j fills each {} with the next argument and returns a leftover last Throwable
            // argument as the throwable. So warn("failed {}", "x", e) gives the text "failed x"
            // with e's stack trace.
            final FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
            add(type, ft.getMessage(), ft.getThrowable());
        }

        /**
         * Every level reports enabled, so no message is filtered out before it reaches add.
         */
        @Override public boolean isTraceEnabled() { return true; }
        /**
         * The cast selects the Throwable overload, because a bare null would match both add
         * methods.
         */
        @Override public void trace(String msg) { add(LogLineType.DEBUG, msg, (Throwable) null); }
        /**
         * The argument is wrapped in an array so the call always takes the formatting path.
         */
        @Override public void trace(String format, Object arg) { add(LogLineType.DEBUG, format, new Object[]{arg}); }
        @Override public void trace(String format, Object arg1, Object arg2) { add(LogLineType.DEBUG, format, new Object[]{arg1, arg2}); }
        @Override public void trace(String format, Object... arguments) { add(LogLineType.DEBUG, format, arguments); }
        @Override public void trace(String msg, Throwable t) { add(LogLineType.DEBUG, msg, t); }

        @Override public boolean isDebugEnabled() { return true; }
        /**
         * Trace and debug both end up as DEBUG lines.
         */
        @Override public void debug(String msg) { add(LogLineType.DEBUG, msg, (Throwable) null); }
        @Override public void debug(String format, Object arg) { add(LogLineType.DEBUG, format, new Object[]{arg}); }
        @Override public void debug(String format, Object arg1, Object arg2) { add(LogLineType.DEBUG, format, new Object[]{arg1, arg2}); }
        @Override public void debug(String format, Object... arguments) { add(LogLineType.DEBUG, format, arguments); }
        @Override public void debug(String msg, Throwable t) { add(LogLineType.DEBUG, msg, t); }

        @Override public boolean isInfoEnabled() { return true; }
        /**
         * Info lines are stored as NOTE.
         */
        @Override public void info(String msg) { add(LogLineType.NOTE, msg, (Throwable) null); }
        @Override public void info(String format, Object arg) { add(LogLineType.NOTE, format, new Object[]{arg}); }
        @Override public void info(String format, Object arg1, Object arg2) { add(LogLineType.NOTE, format, new Object[]{arg1, arg2}); }
        @Override public void info(String format, Object... arguments) { add(LogLineType.NOTE, format, arguments); }
        @Override public void info(String msg, Throwable t) { add(LogLineType.NOTE, msg, t); }

        @Override public boolean isWarnEnabled() { return true; }
        @Override public void warn(String msg) { add(LogLineType.WARN, msg, (Throwable) null); }
        @Override public void warn(String format, Object arg) { add(LogLineType.WARN, format, new Object[]{arg}); }
        @Override public void warn(String format, Object arg1, Object arg2) { add(LogLineType.WARN, format, new Object[]{arg1, arg2}); }
        @Override public void warn(String format, Object... arguments) { add(LogLineType.WARN, format, arguments); }
        @Override public void warn(String msg, Throwable t) { add(LogLineType.WARN, msg, t); }

        @Override public boolean isErrorEnabled() { return true; }
        @Override public void error(String msg) { add(LogLineType.ERROR, msg, (Throwable) null); }
        @Override public void error(String format, Object arg) { add(LogLineType.ERROR, format, new Object[]{arg}); }
        @Override public void error(String format, Object arg1, Object arg2) { add(LogLineType.ERROR, format, new Object[]{arg1, arg2}); }
        @Override public void error(String format, Object... arguments) { add(LogLineType.ERROR, format, arguments); }
        @Override public void error(String msg, Throwable t) { add(LogLineType.ERROR, msg, t); }
    }
}
