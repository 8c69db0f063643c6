package be.zalbera.ilabt.jfed.espec.util;

import javax.annotation.Nonnull;

/** Progress of one file upload. */
public interface UploadProgressTracker {
    interface ChangeListener {
        void onChanged(@Nonnull UploadProgressTracker source);
    }

    long getTotalBytes();

    long getCurrentBytes();

    void setTotalBytes(long totalBytes);

    void setCurrentBytes(long currentBytes);

    /** Part uploaded, from 0.0 to 1.0 (as a progress bar takes it); 0.0 while the total is unknown. */
    default double getPercentProgress() {
        return getTotalBytes() <= 0 ? 0.0 : Math.min(1.0, (double) getCurrentBytes() / getTotalBytes());
    }

    void addChangeListener(@Nonnull ChangeListener listener);
}
