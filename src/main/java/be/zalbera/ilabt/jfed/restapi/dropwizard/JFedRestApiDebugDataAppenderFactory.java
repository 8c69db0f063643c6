package be.zalbera.ilabt.jfed.restapi.dropwizard;

import be.zalbera.ilabt.jfed.restapi.debugdata.LogLineDDBuilder;
import be.zalbera.ilabt.jfed.restapi.debugdata.LogLineDDCollector;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.dropwizard.logging.AbstractAppenderFactory;
import io.dropwizard.logging.async.AsyncAppenderFactory;
import io.dropwizard.logging.filter.LevelFilterFactory;
import io.dropwizard.logging.layout.LayoutFactory;

/**
 * Logging appender (type {@code jFedRestApiDebugData} in the server YAML) that copies the log lines
 * written while a REST call is served into that call's debug data. It is not wrapped in an async
 * appender: the lines are matched to the call by the thread that logs them.
 */
@JsonTypeName("jFedRestApiDebugData")
public class JFedRestApiDebugDataAppenderFactory extends AbstractAppenderFactory<ILoggingEvent> {
    private DebugDataAppender appender;

    /** Routes each event to the collector registered for the logging thread, if any. */
    public static class DebugDataAppender extends AppenderBase<ILoggingEvent> {
        private final ThreadLocal<LogLineDDCollector> collector = new ThreadLocal<>();
        private volatile Level threshold = Level.ALL;

        public void register(LogLineDDCollector logLineDDCollector) {
            collector.set(logLineDDCollector);
        }

        public void unregister(LogLineDDCollector logLineDDCollector) {
            if (collector.get() == logLineDDCollector) collector.remove();
        }

        @Override
        protected void append(ILoggingEvent event) {
            final LogLineDDCollector c = collector.get();
            if (c != null && event.getLevel().isGreaterOrEqual(threshold)) {
                synchronized (c) {
                    c.addLogLine(new LogLineDDBuilder(event));
                }
            }
        }
    }

    @Override
    public synchronized Appender<ILoggingEvent> build(LoggerContext context, String applicationName,
                                                      LayoutFactory<ILoggingEvent> layoutFactory,
                                                      LevelFilterFactory<ILoggingEvent> levelFilterFactory,
                                                      AsyncAppenderFactory<ILoggingEvent> asyncAppenderFactory) {
        final DebugDataAppender res = getAppender();
        res.setContext(context);
        res.setName("jFedRestApiDebugData");
        res.threshold = Level.toLevel(getThreshold(), Level.ALL);
        res.start();
        return res;
    }

    /** The appender this factory builds (made on first use, so it exists even before logging is set up). */
    public synchronized DebugDataAppender getAppender() {
        if (appender == null) appender = new DebugDataAppender();
        return appender;
    }
}
