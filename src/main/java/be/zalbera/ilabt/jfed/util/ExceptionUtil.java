package be.zalbera.ilabt.jfed.util;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Utility helper class for Exceptions
 */
public class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * Walk the Throwable cause tree and see if we have an OutOfMemoryError anywhere.
     *
     * @param uncaughtThrowable a throwable
     * @return true if we find a "java.lang.OutOfMemoryError" somewhere in the cause hierarchy
     */
    public static boolean isOutOfMemory(@Nonnull Throwable uncaughtThrowable) {
        // Checks the throwable itself first, then each cause in turn, down to the root.
        for (Throwable c = uncaughtThrowable; c != null; c = c.getCause()) {
            if (c instanceof java.lang.OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for an IOException, or any subclass, anywhere in the cause chain whose whole message
     * equals one of these texts. The match is exact and case-sensitive, so a message with extra
     * text such as a file path does not match.
     */
    public static boolean isOutOfDiskSpace(@Nonnull Throwable uncaughtThrowable) {
        for (Throwable c = uncaughtThrowable; c != null; c = c.getCause()) {
            if (c instanceof IOException) {
                if (Objects.equals(c.getMessage(), "There is not enough space on the disk")) {
                    return true;
                }
                if (Objects.equals(c.getMessage(), "No space left on device")) {
                    return true;
                }
                if (Objects.equals(c.getMessage(), "Not enough space")) {
                    return true;
                }
            }
        }
        return false;
    }
}
