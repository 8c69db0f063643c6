/*
 * Wraps an slf4j Logger so that one stream of logging calls feeds both the normal log and a
 * JobReport. Each logging method first calls the same overload on the wrapped logger, then, for
 * debug through error, hands a message to the report method of the same level. Parameterised calls
 * are turned into finished text by the private makeMsg helpers before they reach the report, while
 * the throwable overloads pass the raw message and the throwable on. The two fields are set once
 * in the constructor and shared by every method, and nothing in this class changes after
 * construction.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.report;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Forwards every call to the wrapped logger. Debug, info, warn and error messages are also copied
 * into the job report. Trace calls go only to the wrapped logger, and markers never reach the
 * report.
 */
public class JobReportWrappingLogger implements Logger {
    /**
     * Receives every call unchanged, with its marker, arguments and throwable, and answers every
     * level check and getName.
     */
    private final Logger wrappedLog;
    /**
     * Receives only finished message text, or text plus a throwable, at debug, info, warn and
     * error level; it is never asked whether a level is enabled.
     */
    private final JobReport jobReport;

    /**
     * Both must be non-null, because every logging call uses both.
     */
    public JobReportWrappingLogger(@Nonnull Logger wrappedLog, @Nonnull JobReport jobReport) {
        this.wrappedLog = wrappedLog;
        this.jobReport = jobReport;
    }

    @Override
    public String getName() {
        // The name is the wrapped logger's, so a caller sees the same name as when logging to it
        // directly.
        return wrappedLog.getName();
    }

    /**
     * Level checks reflect only the wrapped logger; the report has no level of its own.
     */
    @Override
    public boolean isTraceEnabled() {
        return wrappedLog.isTraceEnabled();
    }

    /**
     * Trace output is not copied to the report.
     */
    @Override
    public void trace(String msg) {
        wrappedLog.trace(msg);
    }

    @Override
    public void trace(String msg, Object arg1) {
        wrappedLog.trace(msg, arg1);
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        wrappedLog.trace(msg, arg1, arg2);
    }

    /**
     * The varargs array is passed on as one array, so the wrapped logger sees the same arguments
     * the caller gave.
     */
    @Override
    public void trace(String msg, Object... args) {
        wrappedLog.trace(msg, args);
    }

    @Override
    public void trace(String msg, Throwable throwable) {
        wrappedLog.trace(msg, throwable);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return wrappedLog.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String msg) {
        wrappedLog.trace(marker, msg);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1) {
        wrappedLog.trace(marker, msg, arg1);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1, Object arg2) {
        wrappedLog.trace(marker, msg, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String msg, Object... args) {
        wrappedLog.trace(marker, msg, args);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable throwable) {
        wrappedLog.trace(marker, msg, throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        return wrappedLog.isDebugEnabled();
    }

    /**
     * The report copy is made whatever the wrapped logger's level is, so debug lines reach the
     * report even when the wrapped logger discards them.
     */
    @Override
    public void debug(String msg) {
        wrappedLog.debug(msg);
        // The report call runs after the wrapped call, so if the wrapped logger throws, the report
        // does not get the line.
        jobReport.debug(msg);
    }

    /**
     * The report stores only finished text, so arguments are substituted into "{}" placeholders
     * here the way slf4j does. For example, "took {} ms" with 42 gives "took 42 ms". getMessage
     * keeps only the text of the result.
     */
    private static String makeMsg(String msg, Object arg) {
        return MessageFormatter.format(msg, arg).getMessage();
    }
    private static String makeMsg(String msg, Object arg1, Object arg2) {
        return MessageFormatter.format(msg, arg1, arg2).getMessage();
    }
    private static String makeMsg(String msg, Object... args) {
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }

    @Override
    public void debug(String msg, Object arg) {
        wrappedLog.debug(msg, arg);
        // Example: debug("node {} ready", "n1") gives the wrapped logger the pattern and argument
        // separately, while the report gets the single string "node n1 ready".
        jobReport.debug(makeMsg(msg, arg));
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        wrappedLog.debug(msg, arg1, arg2);
        jobReport.debug(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void debug(String msg, Object... args) {
        wrappedLog.debug(msg, args);
        // arrayFormat fills placeholders left to right from the array, so "{} then {}" with {"a",
        // "b"} reaches the report as "a then b".
        jobReport.debug(makeMsg(msg, args));
    }

    /**
     * The throwable overloads pass msg to the report unformatted, together with the throwable.
     */
    @Override
    public void debug(String msg, Throwable throwable) {
        wrappedLog.debug(msg, throwable);
        // Because msg is not run through makeMsg here, any "{}" in it reaches the report
        // literally.
        jobReport.debug(msg, throwable);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return wrappedLog.isDebugEnabled(marker);
    }

    /**
     * The marker goes only to the wrapped logger; the report receives just the message.
     */
    @Override
    public void debug(Marker marker, String msg) {
        wrappedLog.debug(marker, msg);
        jobReport.debug(msg);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg) {
        wrappedLog.debug(marker, msg, arg);
        // Formatting matches the unmarked overload, so a marked and an unmarked call with the same
        // pattern and argument give identical report text.
        jobReport.debug(makeMsg(msg, arg));
    }

    @Override
    public void debug(Marker marker, String msg, Object arg1, Object arg2) {
        wrappedLog.debug(marker, msg, arg1, arg2);
        jobReport.debug(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void debug(Marker marker, String msg, Object... args) {
        wrappedLog.debug(marker, msg, args);
        jobReport.debug(makeMsg(msg, args));
    }

    @Override
    public void debug(Marker marker, String msg, Throwable throwable) {
        wrappedLog.debug(marker, msg, throwable);
        jobReport.debug(msg, throwable);
    }

    @Override
    public boolean isInfoEnabled() {
        return wrappedLog.isInfoEnabled();
    }

    /**
     * The report records info messages as NOTE lines, through JobReport.info.
     */
    @Override
    public void info(String msg) {
        wrappedLog.info(msg);
        jobReport.info(msg);
    }

    @Override
    public void info(String msg, Object arg) {
        wrappedLog.info(msg, arg);
        jobReport.info(makeMsg(msg, arg));
    }

    @Override
    public void info(String msg, Object arg1, Object arg2) {
        wrappedLog.info(msg, arg1, arg2);
        jobReport.info(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void info(String msg, Object... args) {
        wrappedLog.info(msg, args);
        // Guarding a call with isInfoEnabled decides for both targets at once: a caller that skips
        // the call also leaves the report without the line.
        jobReport.info(makeMsg(msg, args));
    }

    @Override
    public void info(String msg, Throwable throwable) {
        wrappedLog.info(msg, throwable);
        // The throwable is handed to the report as a separate argument, not turned into message
        // text here.
        jobReport.info(msg, throwable);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return wrappedLog.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String msg) {
        wrappedLog.info(marker, msg);
        jobReport.info(msg);
    }

    @Override
    public void info(Marker marker, String msg, Object arg) {
        wrappedLog.info(marker, msg, arg);
        jobReport.info(makeMsg(msg, arg));
    }

    @Override
    public void info(Marker marker, String msg, Object arg1, Object arg2) {
        wrappedLog.info(marker, msg, arg1, arg2);
        jobReport.info(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void info(Marker marker, String msg, Object... args) {
        wrappedLog.info(marker, msg, args);
        jobReport.info(makeMsg(msg, args));
    }

    @Override
    public void info(Marker marker, String msg, Throwable throwable) {
        wrappedLog.info(marker, msg, throwable);
        jobReport.info(msg, throwable);
    }

    @Override
    public boolean isWarnEnabled() {
        return wrappedLog.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        wrappedLog.warn(msg);
        jobReport.warn(msg);
    }

    @Override
    public void warn(String msg, Object arg) {
        wrappedLog.warn(msg, arg);
        jobReport.warn(makeMsg(msg, arg));
    }

    @Override
    public void warn(String msg, Object... args) {
        wrappedLog.warn(msg, args);
        // Same two-step pattern as debug and info, differing only in the report method called.
        jobReport.warn(makeMsg(msg, args));
    }

    @Override
    public void warn(String msg, Object arg1, Object arg2) {
        wrappedLog.warn(msg, arg1, arg2);
        jobReport.warn(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        wrappedLog.warn(msg, throwable);
        // The message and throwable go to the report exactly as received, with no placeholder
        // substitution.
        jobReport.warn(msg, throwable);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return wrappedLog.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String msg) {
        wrappedLog.warn(marker, msg);
        // The report line here is the same as for warn(msg), since only the wrapped logger sees
        // the marker.
        jobReport.warn(msg);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg) {
        wrappedLog.warn(marker, msg, arg);
        jobReport.warn(makeMsg(msg, arg));
    }

    @Override
    public void warn(Marker marker, String msg, Object arg1, Object arg2) {
        wrappedLog.warn(marker, msg, arg1, arg2);
        jobReport.warn(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void warn(Marker marker, String msg, Object... args) {
        wrappedLog.warn(marker, msg, args);
        jobReport.warn(makeMsg(msg, args));
    }

    @Override
    public void warn(Marker marker, String msg, Throwable throwable) {
        wrappedLog.warn(marker, msg, throwable);
        jobReport.warn(msg, throwable);
    }

    @Override
    public boolean isErrorEnabled() {
        // A false result here does not stop the report copy: if a caller still calls error, the
        // report records it anyway.
        return wrappedLog.isErrorEnabled();
    }

    /**
     * Error messages become ERROR lines in the report, through JobReport.error.
     */
    @Override
    public void error(String msg) {
        wrappedLog.error(msg);
        jobReport.error(msg);
    }

    @Override
    public void error(String msg, Object arg) {
        wrappedLog.error(msg, arg);
        jobReport.error(makeMsg(msg, arg));
    }

    @Override
    public void error(String msg, Object arg1, Object arg2) {
        wrappedLog.error(msg, arg1, arg2);
        jobReport.error(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void error(String msg, Object... args) {
        wrappedLog.error(msg, args);
        jobReport.error(makeMsg(msg, args));
    }

    @Override
    public void error(String msg, Throwable throwable) {
        wrappedLog.error(msg, throwable);
        // The report gets the raw message and the throwable, so any stack details are left to the
        // report to handle.
        jobReport.error(msg, throwable);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return wrappedLog.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String msg) {
        wrappedLog.error(marker, msg);
        jobReport.error(msg);
    }

    @Override
    public void error(Marker marker, String msg, Object arg) {
        wrappedLog.error(marker, msg, arg);
        // Example: error(marker, "call to {} failed", "x") reaches the report as "call to x
        // failed", without the marker.
        jobReport.error(makeMsg(msg, arg));
    }

    @Override
    public void error(Marker marker, String msg, Object arg1, Object arg2) {
        wrappedLog.error(marker, msg, arg1, arg2);
        jobReport.error(makeMsg(msg, arg1, arg2));
    }

    @Override
    public void error(Marker marker, String msg, Object... args) {
        wrappedLog.error(marker, msg, args);
        jobReport.error(makeMsg(msg, args));
    }

    @Override
    public void error(Marker marker, String msg, Throwable throwable) {
        wrappedLog.error(marker, msg, throwable);
        // No level check comes before either call, so the report keeps this message and throwable
        // even when the wrapped logger is disabled for this marker.
        jobReport.error(msg, throwable);
    }
}
