/*
 * Describes where an ESpec comes from: a source kind and a content location string such as a
 * directory or URL. It also carries optional log-storage details. Jackson builds it from JSON, and
 * a missing source defaults to PROVIDE_DIR. isValid requires a content location for every source
 * kind.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Experiment Specification info.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties({"@context"}) // ignore this json-ld entry!
public class ESpec {

    public enum ESpecSource {
        PROVIDE_ARCHIVE_URL, // an archive must be supplied at this url
        PROVIDE_ARCHIVE_FILE, // an archive must be supplied at this file
        PROVIDE_DIR, // a local dir must be supplied here
        PROVIDE_GIT_REPO_DIR, // a local dir with a git repo
        DIRECT, // use espec as-is
    }

    @Nonnull
    private final ESpecSource source;
    @Nullable
    private final String providedContentSource; // ex. dir-string or url for download string
    @Nullable
    private final List<ESpecLogStorageDetails> logStorage;

    // The default has no content source, so a default instance throws in isValid until
    // providedContentSource is given.
    public ESpec(){
        this.source = ESpecSource.PROVIDE_DIR;
        this.providedContentSource = null;
        this.logStorage = null;
    }

    // Only source gets a fallback. providedContentSource and logStorage are stored as given and
    // may stay null.
    @JsonCreator
    public ESpec(@Nullable @JsonProperty(value = "source")
                         ESpecSource source,
                          @Nullable @JsonProperty(value = "providedContentSource")
                         String providedContentSource,
                          @Nullable @JsonProperty(value = "logStorage")
                         List<ESpecLogStorageDetails> logStorage) {
        this.source = (source == null)?(new ESpec().getSource()):source;
        this.providedContentSource = providedContentSource;
        this.logStorage = logStorage;
    }


    // Every listed source kind needs a non-null providedContentSource. For example, a source of
    // DIRECT with no providedContentSource throws, while PROVIDE_DIR with "/tmp/x" returns true.
    // The switch never sees a null source, because both constructors set one.
    @JsonIgnore
    public boolean isValid() {
        switch (this.source) {
            case PROVIDE_ARCHIVE_URL:
            case PROVIDE_ARCHIVE_FILE:
            case PROVIDE_DIR:
            case PROVIDE_GIT_REPO_DIR:
            case DIRECT:
                if (this.providedContentSource == null) {
                    throw new IllegalArgumentException("Config Error: rspec.providedContentSource may not be null if espec.source == "+this.source);
                }
                break;
            default:
                throw new IllegalArgumentException("Config Error: unsupported espec.source == " + this.source);
        }

        return true;
    }

    @JsonProperty
    @Nonnull
    public ESpecSource getSource() {
        return source;
    }

    @JsonProperty
    @Nullable
    public String getProvidedContentSource() {
        return providedContentSource;
    }

    @JsonProperty
    @Nullable
    public List<ESpecLogStorageDetails> getLogStorage() {
        return logStorage;
    }


    // Source is an enum and is compared with ==, while the nullable fields go through
    // Objects.equals.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ESpec)) return false;
        ESpec eSpec = (ESpec) o;
        return source == eSpec.source &&
                Objects.equals(providedContentSource, eSpec.providedContentSource) &&
                Objects.equals(logStorage, eSpec.logStorage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, providedContentSource, logStorage);
    }
}
