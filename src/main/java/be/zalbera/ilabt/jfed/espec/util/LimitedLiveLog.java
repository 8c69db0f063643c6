package be.zalbera.ilabt.jfed.espec.util;

import javax.annotation.Nonnull;

/**
 * The output of a running remote command, kept up to a size limit, that listeners can follow while it grows.
 */
public interface LimitedLiveLog {
    interface ChangeListener {
        void onChanged(@Nonnull LimitedLiveLog source, @Nonnull String addedText);

        void onEndReached(@Nonnull LimitedLiveLog source);
    }

    /** The kept text (the start of the output, up to the limit). */
    @Nonnull
    String getText();

    /** All characters received, also those beyond the limit. */
    long getReceivedSize();

    boolean isEndReached();

    void addChangeListener(@Nonnull ChangeListener listener);

    void removeChangeListener(@Nonnull ChangeListener listener);

    void append(@Nonnull String text);

    /** Marks the output as complete. */
    void end();
}
