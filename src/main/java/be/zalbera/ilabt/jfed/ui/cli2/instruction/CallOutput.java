/*
 * Settings for where call logs are written, bound by Jackson. Any missing field takes the no-arg
 * default: HTML format, FILE target and "experiment-calls.html".
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CallOutput {
    public enum Format {
        JSON, XML, HTML, TEXT
    }

    @Nonnull
    private final Format format;

    @Nonnull
    private final OutputTarget target;

    @Nullable
    private final String location;

    public CallOutput(@JsonProperty("format") @Nullable
                      Format format,
                      @JsonProperty("target") @Nullable
                      OutputTarget target,
                      @JsonProperty("location") @JsonAlias("filename") @Nullable
                      String location) {

        // Each null argument is replaced by the matching no-arg default. Unlike ActionOutput,
        // location also gets a default, so after either constructor it is never null.
        this.format = (format == null) ? new CallOutput().format : format;
        this.target = (target == null) ? new CallOutput().target : target;
        this.location = (location == null) ? new CallOutput().location : location;
    }

    public CallOutput() {
        this.format = Format.HTML;
        this.target = OutputTarget.FILE;
        this.location = "experiment-calls.html";
    }

    @JsonProperty
    @Nonnull
    public Format getFormat() {
        return format;
    }

    @JsonProperty
    @Nonnull
    public OutputTarget getTarget() {
        return target;
    }

    @JsonProperty("location")
    @Nullable
    public String getLocation() {
        return location;
    }
}
