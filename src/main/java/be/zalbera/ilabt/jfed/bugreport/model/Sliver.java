/*
 * Immutable JSON model of a sliver: its URN, two status strings, an expiration instant, a manifest
 * flag, component names and error details. Jackson builds instances through the annotated
 * constructor, matching each JSON property name to a parameter, and serializes them through the
 * annotated getters, so both directions use the same property names. Fields that are null are left
 * out of the output, and an incoming "@context" property is ignored instead of failing the parse.
 * toString, equals and hashCode all cover the seven data fields.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.bugreport.ErrorDetails;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a sliver
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class Sliver {

    /**
     * Shared by every instance; toString uses it to record serialization failures.
     */
    private final static Logger LOG = LoggerFactory.getLogger(Sliver.class);

    private final String sliverUrn;
    private final String currentStatus;
    private final String sliverStatus;
    private final Instant expirationDate;
    private final Boolean hasManifest;
    /**
     * Stored exactly as passed to the constructor, so later changes to the caller's list show up
     * here.
     */
    private final List<String> components;
    private final List<ErrorDetails> errorDetails;

    /**
     * Each parameter is bound by its JSON name, so a property missing from the input arrives as
     * null.
     */
    @JsonCreator
    public Sliver(@JsonProperty("sliverUrn") String sliverUrn,
                  @JsonProperty("currentStatus") String currentStatus,
                  @JsonProperty("sliverStatus") String sliverStatus,
                  @JsonProperty("expirationDate") Instant expirationDate,
                  @JsonProperty("hasManifest") Boolean hasManifest,
                  @JsonProperty("components") List<String> components,
                  @JsonProperty("errorDetails") List<ErrorDetails> errorDetails
                  ) {
        this.sliverUrn = sliverUrn;
        this.currentStatus = currentStatus;
        this.sliverStatus = sliverStatus;
        this.expirationDate = expirationDate;
        this.hasManifest = hasManifest;
        this.components = components;
        this.errorDetails = errorDetails;
    }

    @JsonProperty
    public static Logger getLOG() {
        return LOG;
    }

    @JsonProperty
    public String getSliverUrn() {
        return sliverUrn;
    }

    @JsonProperty
    public String getCurrentStatus() {
        return currentStatus;
    }

    @JsonProperty
    public String getSliverStatus() {
        return sliverStatus;
    }

    /**
     * Only this property uses the project's RFC 3339 serializer and deserializer instead of
     * Jackson's default handling of Instant.
     */
    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class)
    public Instant getExpirationDate() {
        return expirationDate;
    }

    @JsonProperty
    public Boolean getHasManifest() {
        return hasManifest;
    }

    @JsonProperty
    public List<String> getComponents() {
        return components;
    }

    @JsonProperty
    public List<ErrorDetails> getErrorDetails() {
        return errorDetails;
    }

    /**
     * Renders the object as pretty-printed JSON through the annotated getters, so null fields are
     * omitted. A new ObjectMapper is built on every call. On a JsonProcessingException it logs the
     * error and returns an error string instead of throwing, so callers always get text back.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getName() + " to JSON", e);
            return "Exception converting Testbed " + this.getClass().getName() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * The instanceof check also accepts subclasses. Each field is compared null-safely: two nulls
     * match, and one null against a value does not. The lists follow List.equals, so element order
     * matters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sliver)) return false;

        Sliver sliver = (Sliver) o;

        if (sliverUrn != null ? !sliverUrn.equals(sliver.sliverUrn) : sliver.sliverUrn != null) return false;
        if (currentStatus != null ? !currentStatus.equals(sliver.currentStatus) : sliver.currentStatus != null)
            return false;
        if (sliverStatus != null ? !sliverStatus.equals(sliver.sliverStatus) : sliver.sliverStatus != null)
            return false;
        if (expirationDate != null ? !expirationDate.equals(sliver.expirationDate) : sliver.expirationDate != null)
            return false;
        if (hasManifest != null ? !hasManifest.equals(sliver.hasManifest) : sliver.hasManifest != null) return false;
        if (components != null ? !components.equals(sliver.components) : sliver.components != null) return false;
        return errorDetails != null ? errorDetails.equals(sliver.errorDetails) : sliver.errorDetails == null;
    }

    /**
     * Uses the same fields as equals, so equal slivers share a hash. Worked example: with only
     * sliverUrn set (hash h), the six later steps each multiply by 31 and add 0, giving h·31^6,
     * which wraps in int arithmetic.
     */
    @Override
    public int hashCode() {
        int result = sliverUrn != null ? sliverUrn.hashCode() : 0;
        result = 31 * result + (currentStatus != null ? currentStatus.hashCode() : 0);
        result = 31 * result + (sliverStatus != null ? sliverStatus.hashCode() : 0);
        result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
        result = 31 * result + (hasManifest != null ? hasManifest.hashCode() : 0);
        result = 31 * result + (components != null ? components.hashCode() : 0);
        result = 31 * result + (errorDetails != null ? errorDetails.hashCode() : 0);
        return result;
    }
}
