/*
 * Collects every log event from the Logback root logger into a queue that holds at most 10,000
 * events, so a log window can take them later. The constructor registers the appender, append
 * stores each event, and drainTo hands the stored events over. When the queue is full, the oldest
 * events are dropped so the newest are kept.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.debug;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Singleton;

import org.slf4j.LoggerFactory;

/** Logback appender attached to the root logger that keeps new log events until the log view takes them. */
@Singleton
public class LogViewAppender extends AppenderBase<ILoggingEvent> {
    private static final int MAX_QUEUED = 10_000;
    private final LinkedBlockingQueue<ILoggingEvent> queue = new LinkedBlockingQueue<>(MAX_QUEUED);

    public LogViewAppender() {
        // If SLF4J is not backed by Logback, the appender is never started or attached, so drainTo
        // always moves nothing.
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            setContext(context);
            setName("LogViewAppender");
            // Start is called before attaching because AppenderBase ignores events while the
            // appender is not started.
            start();
            context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        // This fixes the event's thread name, MDC and formatted message now, so the view can read
        // them later from another thread.
        event.prepareForDeferredProcessing();
        // When the queue is full, offer fails and the oldest event is removed until there is room.
        // For example, the 10,001st event evicts the first one.
        while (!queue.offer(event)) {
            queue.poll();
        }
    }

    /** Moves all queued events to the collection. */
    public int drainTo(Collection<? super ILoggingEvent> target) {
        return queue.drainTo(target);
    }
}
