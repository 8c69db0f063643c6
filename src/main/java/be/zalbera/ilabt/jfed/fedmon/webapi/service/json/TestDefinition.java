/*
 * Describes one kind of test as an immutable JSON-LD object: its type, maximum duration, named
 * parameters, a link to its test instances and three datastore strings. id, uri and the embedding
 * flag sit in the PrimaryIdObject base class. Parameters are looked up by name with linear scans.
 * The "server" and "user" parameters are handled on their own: static helpers build their standard
 * definitions, two flags report whether they are present, and getParameterDefinitionJson writes
 * out every other parameter as JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "testdefinition", builderClass = TestDefinitionBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestDefinition extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(TestDefinition.class);
    private final String type;
    private final Long maxTestDurationMs;
    /**
     * Either null or an unmodifiable view of the list passed to the constructor.
     */
    private final List<TestDefinitionParameter> parameters;
    private final URI testInstancesUri;
    private final String geniDatastoreMetric;
    private final String geniDatastoreDescription;
    private final String geniDatastoreUnits;


    @JsonCreator
    TestDefinition(@JsonProperty("id") String id,
                   @JsonProperty("type") String type,
                   @JsonProperty("maxTestDurationMs") Long maxTestDurationMs,
                   @JsonProperty("parameters") List<TestDefinitionParameter> parameters,
                   @JsonProperty("@id") URI uri,
                   @JsonProperty("testInstances") URI testInstancesUri,
                   @JsonProperty("geniDatastoreMetric") String geniDatastoreMetric,
                   @JsonProperty("geniDatastoreDescription") String geniDatastoreDescription,
                   @JsonProperty("geniDatastoreUnits") String geniDatastoreUnits) {
        this(id, type, maxTestDurationMs, parameters, uri, testInstancesUri, geniDatastoreMetric, geniDatastoreDescription, geniDatastoreUnits,
                // embedding info for objects created by Jackson
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }
    /**
     * Wraps the list in an unmodifiable view without copying it, so later changes to the caller's
     * list still show through; a null list stays null.
     */
    TestDefinition(String id, String type, Long maxTestDurationMs, List<TestDefinitionParameter> parameters, URI uri, URI testInstancesUri,
                   String geniDatastoreMetric, String geniDatastoreDescription, String geniDatastoreUnits, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.type = type;
        this.maxTestDurationMs = maxTestDurationMs;
        this.parameters = parameters==null?null: Collections.unmodifiableList(parameters);
        this.testInstancesUri = testInstancesUri;
        this.geniDatastoreMetric = geniDatastoreMetric;
        this.geniDatastoreDescription = geniDatastoreDescription;
        this.geniDatastoreUnits = geniDatastoreUnits;
    }

    /**
     * The special parameter names that hasParameter and getParameterDefinitionJson match on.
     */
    public static final String SERVER_PARAMETER = "server";
    public static final String USER_PARAMETER = "user";

    /** The "server" parameter (the server a test runs against), stored as a flag instead of in the parameter JSON. */
    public static TestDefinitionParameter getServerTestDefinitionParameter() {
        return new TestDefinitionParameter(SERVER_PARAMETER, "server", "The server to test", null, true);
    }

    /** The "user" parameter (the user account a test runs with), stored as a flag instead of in the parameter JSON. */
    public static TestDefinitionParameter getUserTestDefinitionParameter() {
        return new TestDefinitionParameter(USER_PARAMETER, "user", "The user to run the test as", null, true);
    }

    @JsonProperty
    public String getGeniDatastoreMetric() { return geniDatastoreMetric; }

    @JsonProperty
    public String getGeniDatastoreDescription() { return geniDatastoreDescription; }

    @JsonProperty
    public String getGeniDatastoreUnits() { return geniDatastoreUnits; }

    /**
     * Returns false when there is no parameter list. The fixed name is the receiver of equals, so
     * entries with a null name never match.
     */
    private boolean hasParameter(String name) {
        return parameters != null && parameters.stream().anyMatch(p -> name.equals(p.getName()));
    }

    /**
     * Kept out of the JSON; it only reports whether a parameter named "server" is in the list.
     */
    @JsonIgnore
    public boolean getHasServerParameter() { return hasParameter(SERVER_PARAMETER); }

    @JsonIgnore
    public boolean getHasUserParameter() { return hasParameter(USER_PARAMETER); }

    /** For the DAO: the parameters except "server" and "user", as JSON. */
    @JsonIgnore
    public String getParameterDefinitionJson() {
        final List<TestDefinitionParameter> other = parameters == null ? java.util.Collections.emptyList() : parameters.stream()
                .filter(p -> !SERVER_PARAMETER.equals(p.getName()) && !USER_PARAMETER.equals(p.getName())).collect(java.util.stream.Collectors.toList());
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(other);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new RuntimeException("Cannot convert parameters to JSON", e);
        }
    }

    @Override @JsonProperty
    public String getId() {
        return id;
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    @JsonProperty
    public Long getMaxTestDurationMs() {
        return maxTestDurationMs;
    }

    @JsonProperty
    public List<TestDefinitionParameter> getParameters() {
        return parameters;
    }

    @Override @JsonProperty("@id")
    public URI getUri() {
        return this.uri;
    }

    @JsonProperty("testInstances")
    public URI getTestInstancesUri() {
        return this.testInstancesUri;
    }

    @Override @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @SuppressWarnings("unused")
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }

    /**
     * Returns the first parameter whose name matches, or null if none does; it needs a non-null
     * parameter list, since iterating a null list throws NullPointerException.
     */
    @JsonIgnore
    public TestDefinitionParameter getParameter(String name) {
        for (TestDefinitionParameter parameter : parameters)
            if ((parameter.getName() != null && parameter.getName().equals(name))) {
                return parameter;
            }
        return null;
    }

    /**
     * Uses the same first-match scan as getParameter, returning the type, or null when nothing
     * matches.
     */
    @JsonIgnore
    public String getParameterType(String name) {
        for (TestDefinitionParameter parameter : parameters)
            if ((parameter.getName() != null && parameter.getName().equals(name))) {
                return parameter.getType();
            }
        return null;
    }

    /**
     * Uses the same first-match scan, returning the description, or null when nothing matches.
     */
    @JsonIgnore
    public String getParameterDescription(String name) {
        for (TestDefinitionParameter parameter : parameters)
            if ((parameter.getName() != null && parameter.getName().equals(name))) {
                return parameter.getDescription();
            }
        return null;
    }
    /**
     * Turns a non-null default into text with toString; a missing parameter and a null default
     * both return null.
     */
    @JsonIgnore
    public String getParameterDefault(String name) {
        for (TestDefinitionParameter parameter : parameters)
            if ((parameter.getName() != null && parameter.getName().equals(name))) {
                return parameter.getDefaultValue() == null ? null : parameter.getDefaultValue().toString();
            }
        return null;
    }

    


    /**
     * Compares id, uri, type, maxTestDurationMs, parameters and testInstancesUri; the three
     * datastore strings and the embedding flag are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestDefinition that = (TestDefinition) o;

        if (maxTestDurationMs != null ? !maxTestDurationMs.equals(that.maxTestDurationMs) : that.maxTestDurationMs != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (testInstancesUri != null ? !testInstancesUri.equals(that.testInstancesUri) : that.testInstancesUri != null) return false;

        return true;
    }

    /**
     * Uses the same six fields as equals, so equal definitions get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (testInstancesUri != null ? testInstancesUri.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (maxTestDurationMs != null ? maxTestDurationMs.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }

    /**
     * Pretty-prints this object with a new ObjectMapper; on failure it logs and returns an error
     * text instead of throwing.
     */
    @Override public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestDefinition " + this.getId() + " to JSON", e);
            return "Exception converting TestDefinition " + this.getId() + " to JSON: " + e.getMessage();
        }
    }
}
