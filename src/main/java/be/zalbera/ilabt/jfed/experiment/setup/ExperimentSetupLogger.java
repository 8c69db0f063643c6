/*
 * Defines the sink for setup progress: one full method per level taking a message, a throwable and
 * a formatAsCode flag, plus logExtra methods for named attachments by format; fatal alone takes no
 * flag.
 */
package be.zalbera.ilabt.jfed.experiment.setup;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the headless experiment setup reports its progress. The short forms pass on to the full ones.
 */
public interface ExperimentSetupLogger {
    /** A failure that ends the setup. */
    void fatal(@Nullable String val, @Nullable Throwable t);

    void debug(@Nullable String val, @Nullable Throwable t, boolean formatAsCode);

    void info(@Nullable String val, @Nullable Throwable t, boolean formatAsCode);

    void warn(@Nullable String val, @Nullable Throwable t, boolean formatAsCode);

    void error(@Nullable String val, @Nullable Throwable t, boolean formatAsCode);

    /**
     * Each logExtra method takes a name, a non-null value and a large flag; the four differ only
     * in the format they name.
     */
    void logExtraText(@Nonnull String name, @Nonnull Object value, boolean large);

    void logExtraXml(@Nonnull String name, @Nonnull Object value, boolean large);

    void logExtraHtml(@Nonnull String name, @Nonnull Object value, boolean large);

    void logExtraJson(@Nonnull String name, @Nonnull Object value, boolean large);

    /**
     * Only fatal, info and warn have short forms, each filling in null for a missing throwable and
     * false for a missing formatAsCode; debug and error must always be called in full.
     */
    default void fatal(@Nullable String val) {
        fatal(val, null);
    }

    default void info(@Nullable String val) {
        info(val, null, false);
    }

    default void info(@Nullable String val, @Nullable Throwable t) {
        info(val, t, false);
    }

    default void info(@Nullable String val, boolean formatAsCode) {
        info(val, null, formatAsCode);
    }

    default void warn(@Nullable String val, boolean formatAsCode) {
        warn(val, null, formatAsCode);
    }

    default void warn(@Nullable String val) {
        warn(val, null, false);
    }

    default void warn(@Nullable String val, @Nullable Throwable t) {
        warn(val, t, false);
    }
}
