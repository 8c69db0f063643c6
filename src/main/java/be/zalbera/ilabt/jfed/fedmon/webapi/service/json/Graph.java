/*
 * Holds one monitoring graph as a JSON-LD object whose fields are set once by a constructor and
 * never changed. Jackson builds it through the @JsonCreator constructor, which passes everything
 * to the full constructor together with the embedded-object flag. Jackson writes it through the
 * @JsonProperty getters. The linked test instance and test definition are written as parent links,
 * and the three timestamps as RFC 3339 strings. The seconds-since-epoch getters derive from those
 * timestamps, while equals and hashCode compare every field plus the PrimaryIdObject state.
 * toString prints a minimized copy made by GraphBuilder.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "graph", builderClass = GraphBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Graph extends PrimaryIdObject<String> {
    /**
     * Used only by toString, when JSON conversion fails.
     */
    private final static Logger LOG = LoggerFactory.getLogger(Graph.class);

    /**
     * None of these strings are checked or normalised, so null or empty values are kept as given
     * and nulls are left out of the JSON.
     */
    private final String graphDefinitionId;
    private final String subType;
    private final String periodString;
    private final String description;

    /**
     * A boxed Long, so it may be null. Nothing here checks that it agrees with periodString.
     */
    private final Long periodInSeconds;

    /**
     * Either link may be null. getTestInstanceId and getTestDefinitionId return null in that case
     * instead of throwing.
     */
    private final TestInstance testInstance;
    private final TestDefinition testDefinition;
    // start and end time of this graph
    private final Timestamp graphStartTime;
    private final Timestamp graphEndTime;

    // graph expires at this time
    private final Timestamp expire;

    /**
     * Written and read under the JSON name "image", set on the getter and on the constructor
     * parameter.
     */
    private final URI imageUri;

    @JsonCreator
    public Graph(@JsonProperty("id") String id,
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
        // The embedded-object flag comes from the library helper, not from the JSON.
        this(id, graphDefinitionId, subType, periodString, description, periodInSeconds, testInstance, testDefinition, graphStartTime, graphEndTime, expire, imageUri, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }
    /**
     * Used by code that builds a Graph directly and picks the embedded-object flag itself. No
     * argument is validated or copied: each reference is stored exactly as passed, so nulls are
     * allowed everywhere.
     */
    public Graph(String id,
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
        // id, uri and the embedded-object flag are held by PrimaryIdObject.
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

    /**
     * May return null. Callers that unbox it to a long get a NullPointerException in that case.
     */
    @JsonProperty
    public Long getPeriodInSeconds() {
        return periodInSeconds;
    }

    /**
     * Written as a parent link instead of the full test instance. On read,
     * FedmonFullObjectLinkDeserializers rebuilds it from either form.
     */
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
     * Not part of the JSON. Returns null when no test instance is linked.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        // The id comes from the linked object itself, so it is whatever that object reports at
        // call time.
        return testInstance == null ? null : testInstance.getId();
    }

    /**
     * Not part of the JSON. Returns null when no test definition is linked.
     */
    @JsonIgnore
    public String getTestDefinitionId() {
        return testDefinition == null ? null : testDefinition.getId();
    }


    /**
     * Jackson uses the custom serializer pair, so the wire format is an RFC 3339 string rather
     * than a numeric epoch value.
     */
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getGraphStartTime() {
        return graphStartTime;
    }

    @JsonIgnore
    public long getGraphStartTimeInSecondsSinceEpoch() {
        // Milliseconds divided by 1000 with integer division, so fractions are dropped:
        // 1700000000999 ms gives 1700000000. Throws NullPointerException when graphStartTime is
        // null.
        return graphStartTime.getTime() / 1000;
    }

    @JsonIgnore
    public long getGraphEndTimeInSecondsSinceEpoch() {
        // Same truncation as the start time. Throws NullPointerException when graphEndTime is
        // null.
        return graphEndTime.getTime() / 1000;
    }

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

    @JsonIgnore
    public long getExpireInSecondsSinceEpoch() {
        // Same truncation. Throws NullPointerException when expire is null.
        return expire.getTime() / 1000;
    }

    /**
     * The JSON name is "image", not "imageUri".
     */
    @JsonProperty("image")
    public URI getImageUri() {
        return imageUri;
    }

    /**
     * Every field is compared null-safely: two nulls count as equal, and null against a value
     * counts as unequal. Example: two graphs that match except that one has description "a" and
     * the other null give false at the description check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class check. Fields held by PrimaryIdObject are
        // left to super.equals.
        if (!(o instanceof Graph)) return false;
        if (!super.equals(o)) return false;

        Graph graph = (Graph) o;

        // A cheap Long comparison comes first, so graphs with different periods are rejected
        // before the linked objects are compared.
        if (periodInSeconds != null ? !periodInSeconds.equals(graph.periodInSeconds) : graph.periodInSeconds != null)
            return false;
        if (graphDefinitionId != null ? !graphDefinitionId.equals(graph.graphDefinitionId) : graph.graphDefinitionId != null)
            return false;
        if (subType != null ? !subType.equals(graph.subType) : graph.subType != null) return false;
        if (periodString != null ? !periodString.equals(graph.periodString) : graph.periodString != null)
            return false;
        if (description != null ? !description.equals(graph.description) : graph.description != null) return false;
        // Linked objects are compared with their own equals, not only by id.
        if (testInstance != null ? !testInstance.equals(graph.testInstance) : graph.testInstance != null)
            return false;
        if (testDefinition != null ? !testDefinition.equals(graph.testDefinition) : graph.testDefinition != null)
            return false;
        // Timestamp.equals also compares the nanosecond part, so times that differ only below a
        // millisecond are not equal here.
        if (graphStartTime != null ? !graphStartTime.equals(graph.graphStartTime) : graph.graphStartTime != null)
            return false;
        if (graphEndTime != null ? !graphEndTime.equals(graph.graphEndTime) : graph.graphEndTime != null) return false;
        if (expire != null ? !expire.equals(graph.expire) : graph.expire != null) return false;
        // The last check's result is returned directly, which also makes two null image URIs
        // equal.
        return imageUri != null ? imageUri.equals(graph.imageUri) : graph.imageUri == null;
    }

    @Override
    public int hashCode() {
        // Starts from super.hashCode so that it stays consistent with equals, which also calls
        // super.equals.
        int result = super.hashCode();
        // Each step multiplies the running value by 31 and adds the field's hash, with null adding
        // 0. Example: if super.hashCode() is 7 and graphDefinitionId is null, the result becomes
        // 217. The fields are hashed in a different order than equals compares them, which is
        // harmless because both use the same set of fields.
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
        // A new ObjectMapper is created on every call. The Jackson annotations on Graph still
        // apply, so the output has the same shape as the web API JSON.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes a copy minimized with FULL_WITH_MINIMAL_LINK_IDS, not this object as it
            // is.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(GraphBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, this));
        } catch (JsonProcessingException e) {
            // The graph id is included so the failing graph can be found in the log.
            LOG.error("Exception converting Graph " + this.getId() + " to JSON", e);
            // Returns an error text instead of throwing, so toString does not propagate a
            // JsonProcessingException. Callers should expect this message, not JSON, when
            // serialization fails.
            return "Exception converting Graph " + this.getId() + " to JSON: " + e.getMessage();
        }
    }
}
