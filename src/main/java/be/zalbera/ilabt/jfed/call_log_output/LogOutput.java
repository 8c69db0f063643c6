/*
 * Holds the shared log types: an enum of line levels, an enum of result states, and LogEntry, a
 * mutable record of one line that keeps its stack trace as text. A Throwable passed in is turned
 * into its printed stack trace at once, so the entry keeps no reference to the exception.
 */
package be.zalbera.ilabt.jfed.call_log_output;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;

import javax.annotation.Nullable;

/**
 * The types shared by the call and test logs: log line levels, test result states and log entries.
 */
public class LogOutput {
    /**
     * Protected so that only subclasses, such as the HTML outputs, create instances.
     */
    protected LogOutput() {
    }

    public enum LogLineType { DEBUG, NOTE, WARN, ERROR }

    public enum TestResultState { SUCCESS, WARN, FAILED, SKIPPED }

    /** One log line: level, text, time and the stack trace of an exception, if any. */
    public static class LogEntry {
        private LogLineType type;
        private String text;
        /**
         * Epoch milliseconds.
         */
        private long timeMs;
        @Nullable private String exceptionStackTrace;
        private boolean formatAsCode;

        public LogEntry() {
            // Only the time is set; type, text and the stack trace start null and formatAsCode
            // starts false.
            this.timeMs = System.currentTimeMillis();
        }

        /** An entry logged now. */
        public LogEntry(LogLineType type, String text, @Nullable Throwable exception) {
            this.type = type;
            this.text = text;
            this.timeMs = System.currentTimeMillis();
            // The trace is rendered now as printStackTrace output, including any causes.
            this.exceptionStackTrace = exception == null ? null : stackTraceToString(exception);
        }

        public LogEntry(LogLineType type, String text, @Nullable Instant time, @Nullable String exceptionStackTrace, boolean formatAsCode) {
            this.type = type;
            this.text = text;
            // A null time stamps the entry with the current time.
            this.timeMs = time == null ? System.currentTimeMillis() : time.toEpochMilli();
            this.exceptionStackTrace = exceptionStackTrace;
            this.formatAsCode = formatAsCode;
        }

        public LogLineType getType() { return type; }
        public void setType(LogLineType type) { this.type = type; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public long getTimeMs() { return timeMs; }
        public void setTimeMs(long timeMs) { this.timeMs = timeMs; }
        @Nullable public String getExceptionStackTrace() { return exceptionStackTrace; }
        public void setException(@Nullable String exceptionStackTrace) { this.exceptionStackTrace = exceptionStackTrace; }
        /** Text that is code or command output, shown preformatted. */
        public boolean isFormatAsCode() { return formatAsCode; }
        public void setFormatAsCode(boolean formatAsCode) { this.formatAsCode = formatAsCode; }

        @Override
        public String toString() {
            // The stack trace, if any, follows on the next lines.
            return type + " " + text + (exceptionStackTrace == null ? "" : "\n" + exceptionStackTrace);
        }
    }

    public static String stackTraceToString(Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
