package be.zalbera.ilabt.jfed.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.Appender;
import ch.qos.logback.classic.spi.ILoggingEvent;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.slf4j.LoggerFactory;

/**
 * Access to the program's logback set-up. On creation it makes sure the root logger has the in-memory
 * {@link BugReportAppender} (named "BUGREPORT") that bug reports take their log lines from.
 */
@Singleton
public class JFedLoggerManager {
    public JFedLoggerManager() {
        getBugReportMemoryAppender();
    }

    @Nullable
    private static Logger rootLogger() {
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext))
            return null; // not logging through logback
        return ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    /** The root logger's "BUGREPORT" appender (added if missing); null if logback is not the logging back-end. */
    @Nullable
    public synchronized BugReportAppender getBugReportMemoryAppender() {
        Logger root = rootLogger();
        if (root == null)
            return null;
        Appender<ILoggingEvent> appender = root.getAppender(BugReportAppender.NAME);
        if (appender instanceof BugReportAppender)
            return (BugReportAppender) appender;
        BugReportAppender bugReportAppender = new BugReportAppender();
        bugReportAppender.setContext(root.getLoggerContext());
        bugReportAppender.start();
        root.addAppender(bugReportAppender);
        return bugReportAppender;
    }
}
