package be.zalbera.ilabt.jfed.logging;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Keeps the last log events in memory (at most {@link #getMaxSize()}), so a bug report can include what happened
 * before it was made.
 */
public class BugReportAppender extends AppenderBase<ILoggingEvent> {
    public static final String NAME = "BUGREPORT";
    private static final int DEFAULT_MAX_SIZE = 5000;

    private final Deque<ILoggingEvent> events = new ArrayDeque<>();
    private int maxSize = DEFAULT_MAX_SIZE;

    public BugReportAppender() {
        setName(NAME);
    }

    @Override
    protected void append(ILoggingEvent event) {
        event.prepareForDeferredProcessing();
        synchronized (events) {
            events.addLast(event);
            while (events.size() > maxSize)
                events.removeFirst();
        }
    }

    /** The number of events kept now. */
    public int getLength() {
        synchronized (events) {
            return events.size();
        }
    }

    /** The kept events, oldest first. */
    public List<ILoggingEvent> getListCopy() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
