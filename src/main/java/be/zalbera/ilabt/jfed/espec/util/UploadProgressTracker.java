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

    void addChangeListener(@Nonnull ChangeListener listener);
}
