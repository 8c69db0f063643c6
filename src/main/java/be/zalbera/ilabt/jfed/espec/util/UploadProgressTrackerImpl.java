/*
 * Holds the byte counts of one upload in volatile fields that any thread can read, and notifies
 * listeners synchronously after each setter.
 */
package be.zalbera.ilabt.jfed.espec.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

public class UploadProgressTrackerImpl implements UploadProgressTracker {
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * -1 marks an unknown total; getPercentProgress reports 0.0 for any total of zero or less.
     */
    private volatile long totalBytes = -1;
    private volatile long currentBytes = 0;

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getCurrentBytes() {
        return currentBytes;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
        // Listeners are called on the setter's thread, even when the value did not change.
        listeners.forEach(l -> l.onChanged(this));
    }

    @Override
    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
        listeners.forEach(l -> l.onChanged(this));
    }

    @Override
    public void addChangeListener(@Nonnull ChangeListener listener) {
        listeners.add(listener);
    }
}
