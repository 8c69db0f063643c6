/*
 * Describes where a new experiment's spec comes from: a source string whose kind is given by
 * SourceType, an optional bindTo value and two flags. The five-argument constructor takes nullable
 * JSON values and replaces each missing one with the field of a freshly built default instance.
 * That makes the no-arg constructor the one place where defaults are set. isESpec sorts the source
 * types into an ESPEC group and an RSPEC group.
 */
package be.zalbera.ilabt.jfed.ui.cli2.instruction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NewExperimentSpecification {
    @Nonnull
    private final SourceType sourceType;
    @Nonnull
    private final String source;
    @Nullable
    private final String bindTo;

    private final boolean forceRewrite;
    private final boolean allowStitching;

    public NewExperimentSpecification(
            @JsonProperty("sourceType") @Nullable SourceType sourceType,
            @JsonProperty("source") @Nullable String source,
            @JsonProperty("bindTo") @Nullable String bindTo,
            @JsonProperty("forceRewrite") @Nullable Boolean forceRewrite,
            @JsonProperty("allowStitching") @Nullable Boolean allowStitching) {
        this.sourceType = sourceType == null ? new NewExperimentSpecification().sourceType : sourceType;
        this.source = source == null ? new NewExperimentSpecification().source : source;
        // The default bindTo is itself null, so a null argument stays null.
        this.bindTo = bindTo == null ? new NewExperimentSpecification().bindTo : bindTo;
        this.forceRewrite = forceRewrite == null ? new NewExperimentSpecification().forceRewrite : forceRewrite;
        this.allowStitching = allowStitching == null ? new NewExperimentSpecification().allowStitching : allowStitching;
    }
    /* default/demo constructor */
    public NewExperimentSpecification() {
        this.sourceType = SourceType.RSPEC_DIRECT;
        this.source = "todo";
        this.bindTo = null;
        this.forceRewrite = false;
        this.allowStitching = false;
    }

    @JsonProperty
    @Nonnull
    public SourceType getSourceType() {
        return sourceType;
    }

    @JsonIgnore
    public boolean isESpec() {
        // Every current SourceType has a case, so the default branch throws only if a constant is
        // added to the enum without a case here. @JsonIgnore keeps the result out of the JSON.
        switch (sourceType) {
            case ESPEC_FILE:
            case ESPEC_URL:
            case ESPEC_DIR:
            case ESPEC_GIT:
                return true;
            case RSPEC_DIRECT:
            case RSPEC_FILE:
            case RSPEC_URL:
                return false;
            default:
                throw new RuntimeException("Unsupported sourceType: "+sourceType);
        }
    }

    @JsonProperty
    @Nonnull
    public String getSource() {
        return source;
    }

    @JsonProperty
    @Nullable
    public String getBindTo() {
        return bindTo;
    }

    @JsonProperty
    public boolean isForceRewrite() {
        return forceRewrite;
    }

    @JsonProperty
    public boolean isAllowStitching() {
        return allowStitching;
    }

    public static enum SourceType {
        ESPEC_FILE,
        ESPEC_DIR,
        ESPEC_GIT,
        ESPEC_URL,
        RSPEC_FILE,
        RSPEC_URL,
        RSPEC_DIRECT
    }

}
