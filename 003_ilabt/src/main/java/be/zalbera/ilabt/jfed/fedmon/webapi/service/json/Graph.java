/*
 * Holds one immutable graph record for the web API and maps it to and from JSON-LD through
 * Jackson. When Jackson reads JSON, it calls the annotated constructor. That constructor forwards
 * to the full constructor, taking the embedded-object flag from JsonLdObjectsMetaData;
 * GraphBuilder calls the full constructor directly. The test instance and test definition are read
 * and written through the link deserializers and parent-link serializer declared on their getters,
 * and the three timestamps travel as RFC 3339 text. toString first runs the object through
 * GraphBuilder.minimize and prints that copy as JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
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
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph DTO
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "graph", builderClass = GraphBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Graph extends PrimaryIdObject<String> {
    /**
     * Used only by toString, to record a failed JSON conversion.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Graph.class);

    private final String graphDefinitionId;
    private final String subType;
    private final String periodString;
    private final String description;
    /**
     * Kept as a Long rather than a long, so a missing value stays null and is left out of the JSON
     * by the NON_NULL rule on the class.
     */
    private final Long periodInSeconds;
    /**
     * Read and written through the custom deserializer and serializer declared on getTestInstance,
     * not through TestInstance's own JSON mapping.
     */
    private final TestInstance testInstance;
    private final TestDefinition testDefinition;
    /**
     * The three timestamps are mutable java.sql.Timestamp objects, stored exactly as passed in,
     * without a copy.
     */
    private final Timestamp graphStartTime;
    private final Timestamp graphEndTime;
    private final Timestamp expire;
    /**
     * Exposed in JSON under the key image, not imageUri, both when reading and when writing.
     */
    private final URI imageUri;

    @JsonCreator
    public Graph(
            @JsonProperty("id") String id,
            @JsonProperty("graphDefinitionId") String graphDefinitionId,
            @JsonProperty("subType") String subType,
            @JsonProperty("periodString") String periodString,
            @JsonProperty("description") String description,
            @JsonProperty("periodInSeconds") Long periodInSeconds,
            @JsonProperty("testInstance") TestInstance testInstance,
            @JsonProperty("testDefinition") TestDefinition testDefinition,
            @JsonProperty("graphStartTime") Timestamp graphStartTime,
            @JsonProperty("graphEndTime") Timestamp graphEndTime,
            @JsonProperty("expire") Timestamp expire,
            @JsonProperty("image") URI imageUri,
            @JsonProperty("@id") URI uri) {
        this(id, graphDefinitionId, subType, periodString, description, periodInSeconds, testInstance, testDefinition,
                graphStartTime, graphEndTime,
                expire, imageUri, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Full constructor used by GraphBuilder. id, uri and the embedded flag go to PrimaryIdObject,
     * and every other argument is stored as given, nulls included, with no checks.
     */
    public Graph(
            String id,
            String graphDefinitionId,
            String subType,
            String periodString,
            String description,
            Long periodInSeconds,
            TestInstance testInstance,
            TestDefinition testDefinition,
            Timestamp graphStartTime,
            Timestamp graphEndTime,
            Timestamp expire,
            URI imageUri,
            URI uri,
            boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.graphDefinitionId = graphDefinitionId;
        this.subType = subType;
        this.periodString = periodString;
        this.description = description;
        this.periodInSeconds = periodInSeconds;
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
        this.graphStartTime = graphStartTime;
        this.graphEndTime = graphEndTime;
        this.expire = expire;
        this.imageUri = imageUri;
    }

    @JsonProperty
    public String getGraphDefinitionId() {
        return graphDefinitionId;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getSubType() {
        return subType;
    }

    @JsonProperty
    public String getPeriodString() {
        return periodString;
    }

    @JsonProperty
    public Long getPeriodInSeconds() {
        return periodInSeconds;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    /**
     * Excluded from JSON. Returns null when no test instance is linked, otherwise the id held by
     * the linked object.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        return (testInstance == null ? null : testInstance.getId());
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        return (testDefinition == null ? null : testDefinition.getId());
    }

    /**
     * Serialized and parsed as RFC 3339 text by the same serializer pair used for graphEndTime and
     * expire.
     */
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getGraphStartTime() {
        return graphStartTime;
    }

    /**
     * Whole seconds since the epoch by integer division, so 1500 ms gives 1. graphStartTime must
     * be non-null, or getTime throws NullPointerException. Excluded from JSON because the
     * timestamp itself is already serialized.
     */
    @JsonIgnore
    public long getGraphStartTimeInSecondsSinceEpoch() { return graphStartTime.getTime() / 1000L; }

    /**
     * Same truncating division as the start time, so 2999 ms gives 2. Requires graphEndTime to be
     * set.
     */
    @JsonIgnore
    public long getGraphEndTimeInSecondsSinceEpoch() { return graphEndTime.getTime() / 1000L; }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getGraphEndTime() {
        return graphEndTime;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getExpire() {
        return expire;
    }

    /**
     * Truncates expire to whole seconds, for example 61000 ms gives 61. Requires expire to be
     * non-null.
     */
    @JsonIgnore
    public long getExpireInSecondsSinceEpoch() { return expire.getTime() / 1000L; }

    @JsonProperty("image")
    public URI getImageUri() {
        return imageUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses of Graph, and a null o fails here before any cast.
        if (!(o instanceof Graph)) return false;
        // The id and uri held by PrimaryIdObject are compared first; the remaining checks cover
        // only this class's own fields.
        if (!super.equals(o)) return false;

        Graph graph = (Graph) o;

        // Each check below is a null-safe comparison: two nulls count as equal, and one null
        // against a value does not.
        if (periodInSeconds != null ? !periodInSeconds.equals(graph.periodInSeconds) : graph.periodInSeconds != null)
            return false;
        if (graphDefinitionId != null ? !graphDefinitionId.equals(graph.graphDefinitionId) : graph.graphDefinitionId != null)
            return false;
        if (subType != null ? !subType.equals(graph.subType) : graph.subType != null)
            return false;
        if (periodString != null ? !periodString.equals(graph.periodString) : graph.periodString != null) return false;
        if (description != null ? !description.equals(graph.description) : graph.description != null)
            return false;
        if (testInstance != null ? !testInstance.equals(graph.testInstance) : graph.testInstance != null)
            return false;
        if (testDefinition != null ? !testDefinition.equals(graph.testDefinition) : graph.testDefinition != null)
            return false;
        if (graphStartTime != null ? !graphStartTime.equals(graph.graphStartTime) : graph.graphStartTime != null)
            return false;
        if (graphEndTime != null ? !graphEndTime.equals(graph.graphEndTime) : graph.graphEndTime != null) return false;
        if (expire != null ? !expire.equals(graph.expire) : graph.expire != null) return false;
        // The last field's comparison decides the result once every earlier field has matched.
        return imageUri != null ? imageUri.equals(graph.imageUri) : graph.imageUri == null;

    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the same fields that equals compares, with
        // 0 for each null, so graphs that are equal hash equally. The order differs from equals,
        // but that does not change this.
        int result = super.hashCode();
        result = 31 * result + (graphDefinitionId != null ? graphDefinitionId.hashCode() : 0);
        result = 31 * result + (subType != null ? subType.hashCode() : 0);
        result = 31 * result + (periodInSeconds != null ? periodInSeconds.hashCode() : 0);
        result = 31 * result + (periodString != null ? periodString.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (testInstance != null ? testInstance.hashCode() : 0);
        result = 31 * result + (testDefinition != null ? testDefinition.hashCode() : 0);
        result = 31 * result + (graphStartTime != null ? graphStartTime.hashCode() : 0);
        result = 31 * result + (graphEndTime != null ? graphEndTime.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new default ObjectMapper is built on every call.
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Prints a minimized copy made with FULL_WITH_MINIMAL_LINK_IDS, not this object as it
            // stands, pretty-printed.
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(GraphBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            // On failure the error is logged and a message string is returned instead, so toString
            // never throws JsonProcessingException.
            LOG.error("Exception converting Testbed " + getId() + " to JSON", e);
            return "Exception converting Testbed " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
