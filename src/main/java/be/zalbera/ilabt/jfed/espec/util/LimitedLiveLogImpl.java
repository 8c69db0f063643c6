/*
 * Keeps the first limit characters of a command's output in a buffer while counting every
 * character received, and pushes each newly kept piece to change listeners. Buffer and counter
 * share the object lock; the end flag is volatile, so isEndReached needs no lock.
 */
package be.zalbera.ilabt.jfed.espec.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

public class LimitedLiveLogImpl implements LimitedLiveLog {
    public static final int DEFAULT_LIMIT = 100000;

    private final int limit;
    private final StringBuilder text = new StringBuilder();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private long receivedSize = 0;
    private volatile boolean endReached = false;

    public LimitedLiveLogImpl() {
        this(DEFAULT_LIMIT);
    }

    public LimitedLiveLogImpl(int limit) {
        this.limit = limit;
    }

    @Nonnull
    @Override
    public synchronized String getText() {
        return text.toString();
    }

    @Override
    public synchronized long getReceivedSize() {
        return receivedSize;
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public void addChangeListener(@Nonnull ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(@Nonnull ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void append(@Nonnull String added) {
        String kept;
        synchronized (this) {
            receivedSize += added.length();
            int room = limit - text.length();
            // With limit 100000, 99990 kept and 25 added, room is 10: the first 10 characters are
            // kept, yet receivedSize grows by 25.
            kept = room <= 0 ? "" : added.length() <= room ? added : added.substring(0, room);
            text.append(kept);
        }
        // Listeners run after the lock is released, and only when something was kept; text past
        // the limit causes no event.
        if (!kept.isEmpty())
            listeners.forEach(l -> l.onChanged(this, kept));
    }

    @Override
    public void end() {
        endReached = true;
        listeners.forEach(l -> l.onEndReached(this));
    }
}
