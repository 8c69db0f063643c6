/*
 * Configures one debug log output: the minimum level, text format, target and optional location.
 * Missing values default to ERROR, TXT, STDOUT and null. The Level enum gives each level an
 * ordering rank and the Logback level it stands for.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DebugOutput {
    public enum Format {
        TXT, TXT_FULL
    }

    /**
     * Rank rises with severity, from DEBUG at 0 to ERROR at 3, so levels can be compared by
     * number. WARNING maps to Logback's WARN.
     */
    public enum Level {
        DEBUG(0, ch.qos.logback.classic.Level.DEBUG),
        INFO(1, ch.qos.logback.classic.Level.INFO),
        WARNING(2, ch.qos.logback.classic.Level.WARN),
        ERROR(3, ch.qos.logback.classic.Level.ERROR);

        final int rank;
        final ch.qos.logback.classic.Level logBackLevel;

        Level(int rank, @Nonnull ch.qos.logback.classic.Level logBackLevel) {
            this.rank = rank;
            this.logBackLevel = logBackLevel;
        }

        public int getRank() {
            return rank;
        }

        public ch.qos.logback.classic.Level getLogbackLevel() {
            return logBackLevel;
        }
    }

    @Nonnull
    private final Level level;

    @Nonnull
    private final Format format;

    @Nonnull
    private final OutputTarget target;

    @Nullable
    private final String location;

    public DebugOutput(
            @JsonProperty("level") @Nullable
            Level level,
            @JsonProperty("format") @Nullable
            Format format,
            @JsonProperty("target") @Nullable
            OutputTarget target,
            @JsonProperty("location") @JsonAlias("filename") @Nullable
            String location) {

        // Defaults are applied here. The no-arg constructor delegates with all nulls, so both
        // constructors produce the same defaults.
        this.level = (level == null) ? Level.ERROR : level;
        this.format = (format == null) ? Format.TXT : format;
        this.target = (target == null) ? OutputTarget.STDOUT : target;
        this.location = location;
    }

    public DebugOutput() {
        this(null, null, null, null);
    }

    @Nonnull
    public Level getLevel() {
        return level;
    }

    @Nonnull
    public Format getFormat() {
        return format;
    }

    @Nonnull
    public OutputTarget getTarget() {
        return target;
    }

    @Nullable
    @JsonProperty("location")
    public String getLocation() {
        return location;
    }
}
