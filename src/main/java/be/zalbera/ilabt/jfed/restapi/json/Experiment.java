/*
 * Holds one experiment record as an immutable JSON and JSON-LD object: slice identity, project,
 * aggregate manager URL, request and manifest RSpecs, speaks-for data, sharing, owner and status.
 * Jackson builds it through the @JsonCreator constructor, which forwards to a full constructor
 * that also takes the embedded-serialization flag passed on to PrimaryIdObject. Getters marked
 * @JsonProperty define the JSON fields, with custom serializers for timestamps and GeniUrns, while
 * the @JsonIgnore helpers give flat string forms that never appear in the JSON. The nested
 * StatusDetails carries four status strings with value equality.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.restapi.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context") // Java doesn't care about @context, it is there for using it as JSONLD...
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "experiment",
        builderClass = ExperimentBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, // use @id value as URI
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Experiment extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Experiment.class);

    /**
     * All fields are final and set once in the full constructor, so an instance never changes
     * after creation.
     */
    private final Timestamp expire;
    private final Timestamp created;
    private final String requestRspec;
    private final String manifestRspec;
    private final String speaksForCredential;
    private final GeniUrn speakingFor;
    private final String project;
    private final String sliceName;
    private final URL am;
    private final List<GeniUrn> sharedWith;
    private final GeniUrn owner;
    private final GeniUrn sliceUrn;
    /**
     * status is the coarse state as an enum, while statusDetails keeps the finer-grained status
     * strings.
     */
    private final Status status;
    private final StatusDetails statusDetails;

    /**
     * Jackson writes and reads these by their constant names, so renaming a constant changes the
     * JSON format.
     */
    public enum Status {
        STARTING, READY, FAILED, NONEXISTING
    }

    @JsonCreator
    Experiment(
            @JsonProperty("id") Long id,
            @JsonProperty("expire") Timestamp expire,
            @JsonProperty("created") Timestamp created,
            @JsonProperty("requestRspec") String requestRspec,
            @JsonProperty("manifestRspec") String manifestRspec,
            @JsonProperty("speaksForCredential") String speaksForCredential,
            @JsonProperty("speakingFor") GeniUrn speakingFor,
            @JsonProperty("project") String project,
            @JsonProperty("sliceName") String sliceName,
            @JsonProperty("am") URL am,
            @JsonProperty("sharedWith") List<GeniUrn> sharedWith,
            @JsonProperty("owner") GeniUrn owner,
            @JsonProperty("sliceUrn") GeniUrn sliceUrn,
            @JsonProperty("status") Status status,
            @JsonProperty("statusDetails") StatusDetails statusDetails,

            // For jsonld serialization:
            @JsonProperty("@id") URI uri
    ) {
        this(id, expire, created, requestRspec, manifestRspec, speaksForCredential, speakingFor,
                project, sliceName, am, sharedWith, owner, sliceUrn, status, statusDetails,
                uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Experiment(
            Long id,
            Timestamp expire,
            Timestamp created,
            String requestRspec,
            String manifestRspec,
            String speaksForCredential,
            GeniUrn speakingFor,
            String project,
            String sliceName,
            URL am,
            List<GeniUrn> sharedWith,
            GeniUrn owner,
            GeniUrn sliceUrn,
            Status status,
            StatusDetails statusDetails,
            URI uri,
            boolean serializeInfo_SerializeAsEmbeddedObject) {
        // id, uri and the embedded flag are handed to PrimaryIdObject, which owns them; this class
        // keeps only the experiment-specific fields.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.expire = expire;
        this.created = created;
        this.requestRspec = requestRspec;
        this.manifestRspec = manifestRspec;
        this.speaksForCredential = speaksForCredential;
        this.speakingFor = speakingFor;
        this.project = project;
        this.sliceName = sliceName;
        this.am = am;
        // The list is copied before being wrapped read-only, so later changes to the caller's list
        // do not show here and getSharedWith cannot be used to modify it. Null is kept as null, so
        // "not present" stays different from an empty list.
        this.sharedWith = (sharedWith == null ? null : Collections.unmodifiableList(new ArrayList<>(sharedWith)));
        this.owner = owner;
        this.sliceUrn = sliceUrn;
        this.status = status;
        this.statusDetails = statusDetails;
    }

    /**
     * Annotations on the getter apply to the whole property, so the RFC 3339 serializer writes the
     * timestamp and the matching deserializer reads it back through the creator parameter.
     */
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getCreated() {
        return created;
    }

    @JsonProperty
    public String getRequestRspec() {
        return requestRspec;
    }

    @JsonProperty
    public String getManifestRspec() {
        return manifestRspec;
    }

    @JsonProperty
    public String getSpeaksForCredential() {
        return speaksForCredential;
    }

    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    @JsonDeserialize(using = JsonGeniUrnDeserializer.class)
    public GeniUrn getSpeakingFor() {
        return this.speakingFor;
    }

    @JsonIgnore
    public String getSpeakingForAsString() {
        return speakingFor == null ? null : speakingFor.toString();
    }

    @JsonProperty
    public String getProject() {
        return project;
    }

    @JsonProperty
    public String getSliceName() {
        return sliceName;
    }

    @JsonProperty
    public URL getAm() {
        return am;
    }

    @JsonIgnore
    public String getAmAsString() {
        // toExternalForm gives the full URL text; null stays null rather than becoming a string.
        return am == null ? null : am.toExternalForm();
    }

    /**
     * @return Unmodifiable list of shared-with geni URNs, or null if that information is not present.
     */
    @JsonProperty
    @JsonSerialize(contentUsing = JsonGeniUrnSerializer.class)
    @JsonDeserialize(contentUsing = JsonGeniUrnDeserializer.class)
    public List<GeniUrn> getSharedWith() {
        return sharedWith;
    }

    /**
     * Joins the URNs with single spaces, e.g. two URNs a and b give "a b"; a null list gives null,
     * not a string.
     */
    @JsonIgnore
    public String getSharedWithAsSsv() {
        return (sharedWith == null ? null : sharedWith.stream()
                .map(GeniUrn::toString)
                .collect(Collectors.joining(" ")));
    }

    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    @JsonDeserialize(using = JsonGeniUrnDeserializer.class)
    public GeniUrn getOwner() {
        return owner;
    }

    @JsonIgnore
    public String getOwnerAsString() {
        return owner == null ? null : owner.toString();
    }

    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    @JsonDeserialize(using = JsonGeniUrnDeserializer.class)
    public GeniUrn getSliceUrn() {
        return sliceUrn;
    }

    @JsonIgnore
    public String getSliceUrnAsString() {
        return sliceUrn == null ? null : sliceUrn.toString();
    }

    @JsonProperty
    public Status getStatus() {
        return status;
    }

    @JsonIgnore
    public String getStatusAsString() {
        return (status == null ? null : status.toString());
    }

    @JsonProperty
    public StatusDetails getStatusDetails() {
        return statusDetails;
    }

    /**
     * Pretty-printed JSON of the details using a fresh ObjectMapper each call. On failure it logs
     * and returns an error message instead of throwing, so callers get a string either way.
     */
    @JsonIgnore
    public String getStatusDetailsAsJsonString() {
        if (statusDetails == null)
            return null;

        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(statusDetails);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + StatusDetails.class.getSimpleName() + " to JSON", e);
            return "Exception converting " + StatusDetails.class.getSimpleName()
                    + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Renders the whole object as pretty JSON through the same annotated getters, so the ignored
     * *AsString helpers are left out; serialization errors are logged and returned as text, not
     * thrown.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context") // Java doesn't care about @context, it is there for using it as JSONLD...
    static public class StatusDetails {
        private final String globalSliverStatus;
        private final String allocationStatus;
        private final String operationalStatus;
        private final String jFedExperimentState;

        @JsonCreator
        public StatusDetails(
                @JsonProperty("globalSliverStatus") String globalSliverStatus,
                @JsonProperty("allocationStatus") String allocationStatus,
                @JsonProperty("operationalStatus") String operationalStatus,
                @JsonProperty("jFedExperimentState") String jFedExperimentState) {
            this.globalSliverStatus = globalSliverStatus;
            this.allocationStatus = allocationStatus;
            this.operationalStatus = operationalStatus;
            this.jFedExperimentState = jFedExperimentState;
        }

        @JsonProperty
        public String getGlobalSliverStatus() {
            return globalSliverStatus;
        }

        @JsonProperty
        public String getAllocationStatus() {
            return allocationStatus;
        }

        @JsonProperty
        public String getOperationalStatus() {
            return operationalStatus;
        }

        /**
         * With the lowercase j after "get", Jackson derives the property name jFedExperimentState,
         * which matches the creator parameter, so writing and reading use the same key.
         */
        @JsonProperty
        public String getjFedExperimentState() {
            return jFedExperimentState;
        }

        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();

            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting " + getClass().getSimpleName() + " to JSON", e);
                return "Exception converting " + getClass().getSimpleName() + " to JSON: " + e.getMessage();
            }
        }

        /**
         * Compares all four strings null-safely, where two nulls count as equal; the getClass
         * check makes instances of different classes unequal even if the fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StatusDetails that = (StatusDetails) o;

            if (globalSliverStatus != null ? !globalSliverStatus.equals(that.globalSliverStatus) : that.globalSliverStatus != null)
                return false;
            if (allocationStatus != null ? !allocationStatus.equals(that.allocationStatus) : that.allocationStatus != null)
                return false;
            if (jFedExperimentState != null ? !jFedExperimentState.equals(that.jFedExperimentState) : that.jFedExperimentState != null)
                return false;
            if (operationalStatus != null ? !operationalStatus.equals(that.operationalStatus) : that.operationalStatus != null)
                return false;

            return true;
        }

        /**
         * Combines the same four fields as equals, though in a different order, so equal objects
         * still hash alike; with all fields null the result is 0.
         */
        @Override
        public int hashCode() {
            int result = allocationStatus != null ? allocationStatus.hashCode() : 0;
            result = 31 * result + (globalSliverStatus != null ? globalSliverStatus.hashCode() : 0);
            result = 31 * result + (operationalStatus != null ? operationalStatus.hashCode() : 0);
            result = 31 * result + (jFedExperimentState != null ? jFedExperimentState.hashCode() : 0);
            return result;
        }
    }
}
