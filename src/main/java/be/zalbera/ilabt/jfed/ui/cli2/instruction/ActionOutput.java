/*
 * Describes where and in what format an action's result is written, with fields bound by Jackson.
 * A missing format or target falls back to the no-arg defaults JSON and STDOUT, while location
 * stays null when absent. The nested Format enum maps each format to a MIME content type and
 * parses names case-insensitively.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ActionOutput {

    public enum Format {
        TXT("text", "text/plain"),
        JSON(null, "application/json"),
        YAML(null, "application/yaml");

        @Nullable
        private final String altname;
        @Nonnull
        private final String contentType;

        Format(@Nullable String altname, @Nonnull String contentType) {
            this.altname = altname;
            this.contentType = contentType;
        }

        /**
         * Matches either the enum name or the alternative name, ignoring case. Example: "Text" and
         * "txt" both match TXT, and "json" matches JSON. A null altname never matches, because
         * equalsIgnoreCase(null) is false.
         */
        public boolean matches(@Nonnull String value) {
            if (value.equalsIgnoreCase(this.name())) {
                return true;
            }
            return value.equalsIgnoreCase(altname);
        }

        /**
         * Jackson uses this method to turn a string into a Format. An unknown value such as "csv"
         * throws IllegalArgumentException, which fails deserialisation.
         */
        @JsonCreator
        public static Format parse(@Nonnull String value) {
            return Arrays.stream(Format.values())
                    .filter(m -> m.matches(value))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("Format not known: " + value));
        }

        @Nonnull
        public String getContentType() {
            return contentType;
        }
    }

    @Nonnull
    public final Format format;
    @Nonnull
    public final OutputTarget target;
    @Nullable
    public final String location;

    public ActionOutput(
            @JsonProperty("format") @Nullable
            Format format,
            @JsonProperty("target") @Nullable
            OutputTarget target,
            @JsonProperty("location") @JsonAlias("filename") @Nullable
            String location) {

        // Defaults are read from a fresh no-arg instance so they are defined in one place. The
        // "filename" key is accepted as an alias for location.
        this.format = (format == null) ? new ActionOutput().format : format;
        this.target = (target == null) ? new ActionOutput().target : target;
        this.location = location;
    }

    public ActionOutput() {
        this.format = Format.JSON;
        this.target = OutputTarget.STDOUT;
        this.location = null;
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
