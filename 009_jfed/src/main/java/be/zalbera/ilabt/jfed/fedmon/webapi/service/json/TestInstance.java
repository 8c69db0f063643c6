/*
 * Holds one monitored test instance as a JSON-LD object and converts it to and from JSON through
 * Jackson annotations. Jackson calls the annotated constructor, which hands off to the full
 * constructor with the embedded flag off. The full constructor turns the "server" and "user"
 * parameters into ID-only Server and User objects and stores the parameters as a read-only copy.
 * The typed parameter getters read that map and, in the OrDefault variants, fall back to a given
 * TestDefinition's defaults. The statistics link is derived from the "@id" URI, and equals and
 * hashCode compare the linked definition and frequency by id only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "testinstance", builderClass = TestInstanceBuilder.class)
public class TestInstance implements JsonLdObjects.LdObjectWithId<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);

    /**
     * The boxed types let null mean "not given", so with NON_NULL an absent value is also absent
     * from the output.
     */
    private final Integer id;
    private final String name;
    private final TestDefinition testDefinition;
    private final String testVersion;
    private final Boolean enabled;
    private final Boolean allowRestart;
    private final Frequency frequency;

    /**
     * Either null or a read-only copy whose "server" and "user" entries, when the constructor
     * accepted them, are ID-only Server and User objects that the parameter getters cast to.
     */
    private final Map<String, Object> parameters;

    /**
     * Never set from JSON; it is reported through getSerializeAsEmbeddedObject and is left out of
     * equals and hashCode.
     */
    private final boolean serializeAsEmbeddedObject;

    private final URI uri;
    private final URI resultsUri;

    /**
     * Jackson's entry point. An object read from JSON is therefore never marked for serialization
     * as an embedded object.
     */
    @JsonCreator
    TestInstance(@JsonProperty("id") Integer id,
                 @JsonProperty("name") String name,
                 @JsonProperty("testDefinition") TestDefinition testDefinition,
                 @JsonProperty("testVersion") String testVersion,
                 @JsonProperty("enabled") Boolean enabled,
                 @JsonProperty("allowRestart") Boolean allowRestart,
                 @JsonProperty("frequency") Frequency frequency,
                 @JsonProperty("parameters") Map<String, Object> parameters,
                 @JsonProperty("@id") URI uri,
                 @JsonProperty("results") URI resultsUri) {
        this(id, name,
                testDefinition, testVersion,
                enabled, allowRestart, frequency,
                parameters,
                uri,
                resultsUri,
                false);
    }

    /**
     * Stores the references as given, except for parameters, which are copied and normalized
     * below.
     */
    TestInstance(Integer id, String name,
                 TestDefinition testDefinition, String testVersion,
                 Boolean enabled, Boolean allowRestart,
                 Frequency frequency,
                 Map<String, Object> parameters,
                 URI uri,
                 URI resultsUri,
                 boolean serializeAsEmbeddedObject) {
        this.id = id;
        this.name = name;
        this.testDefinition = testDefinition;
        this.testVersion = testVersion;
        this.enabled = enabled;
        this.allowRestart = allowRestart;
        this.frequency = frequency;
        this.uri = uri;
        this.resultsUri = resultsUri;

        this.serializeAsEmbeddedObject = serializeAsEmbeddedObject;

        // The copy keeps the caller's map unchanged when "server" and "user" are replaced, and a
        // null map stays null instead of becoming empty.
        if (parameters != null) {
            //parameters["server"] and parameters["user"] must be serialized as ids only, so always put minimized objects

            final Map<String, Object> usedParameters = new HashMap<>(parameters);

            // Accepts a Server, an Integer id, a Map shaped like a Server, or a String starting
            // with "http". For example, the Integer 5 becomes a Server with id 5, minimized to
            // ID_ONLY.
            if (usedParameters.containsKey("server")) {
                Object o = usedParameters.get("server");
                if (! (o instanceof Server)) {
                    if (o instanceof Integer) {
                        Server newO = new ServerBuilder().setId((Integer) o)
                                .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
                        usedParameters.put("server", newO);
                    } else if (o instanceof Map) {
                        Map oMap = (Map) o;
                        Object type = oMap.get("@type");
                        Object serverUri = oMap.get("@id");
                        Object serverId = oMap.get("id");
                        // Rejects the map when "@type" is missing or not "Server", when "id" is
                        // not an Integer, or when "@id" is present but not a String. For example,
                        // {"@type":"Server","id":"5"} fails because its id is a String.
                        if (type == null || (!type.equals("Server")) || !(serverId instanceof Integer) || !(serverUri == null || serverUri instanceof String))
                            throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a Map containing: " + o);

                        usedParameters.put("server", new ServerBuilder(oMap).createMinimized(JsonLdObjects.Minimization.ID_ONLY));
                    } else if (o instanceof String && ((String)o).startsWith("http")) {
                        String serverParamUri = (String) o;
                        try {
                            // The id comes from uriToId for the "server" path. A malformed URI in
                            // new URI is reported as IllegalArgumentException, like the other
                            // rejected forms.
                            Integer serverParamId = JsonLdObjectLinkDeserializer.uriToId(serverParamUri, Integer.class, "server");
                            Server newO = new ServerBuilder()
                                    .setId(serverParamId)
                                    .setUri(new URI(serverParamUri))
                                    .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
                            usedParameters.put("server", newO);
                        } catch (URISyntaxException e) {
                            throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a " + o.getClass().getName());
                        }
                    } else
                        throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a " + o.getClass().getName());
                } else {
                    // o instanceof Server
                    usedParameters.put("server", new ServerBuilder((Server) o).createMinimized(JsonLdObjects.Minimization.ID_ONLY));
                }
            }

            // Unlike "server", there is no bare-id or URI-string shortcut here. Only a User or a
            // Map is accepted, and the map's "id" must be a String.
            if (usedParameters.containsKey("user")) {
                Object o = usedParameters.get("user");
                if (! (o instanceof User)) {
                    if (o instanceof Map) {
                        Map oMap = (Map) o;
                        Object type = oMap.get("@type");
                        Object userUri = oMap.get("@id");
                        Object userId = oMap.get("id");
                        Object username = oMap.get("username");
                        // Requires "@type" to be "User" and "id" to be a String. "username" and
                        // "@id" may be missing, but if present they must be Strings.
                        if (type == null || (!type.equals("User")) || !(userId instanceof String) || !(username == null || username instanceof String) || !(userUri == null || userUri instanceof String))
                            throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a Map containing: " + o);

                        usedParameters.put("user", new UserBuilder(oMap).createMinimized(JsonLdObjects.Minimization.ID_ONLY));
                    } else
                        throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a " + o.getClass());
                } else {
                    // o instanceof User
                    usedParameters.put("user", new UserBuilder((User) o).createMinimized(JsonLdObjects.Minimization.ID_ONLY));
                }
            }

            // Read-only, so callers of getParameters cannot undo the normalization that the typed
            // getters rely on.
            this.parameters = Collections.unmodifiableMap(usedParameters);
        } else {
            this.parameters = null;
        }
    }

    @Override
    @JsonProperty
    public Integer getId() {
        return id;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    /**
     * Used by equals and hashCode to compare the definition by id only.
     */
    @JsonIgnore
    public String getTestDefinitionId() {
        return testDefinition == null ? null : testDefinition.getId();
    }

    @JsonIgnore
    public URI getTestDefinitionUri() {
        return testDefinition == null ? null : testDefinition.getUri();
    }

    /**
     * The TestDefinition is read and written through the custom link serializer and deserializer
     * named here instead of Jackson's default bean handling.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = FedmonFullObjectLinkSerializers.TestDefinitionSerializer.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @JsonProperty
    public String getTestVersion() {
        return testVersion;
    }

    @JsonProperty
    public Boolean getEnabled() {
        return enabled;
    }

    @JsonProperty
    public Boolean getAllowRestart() {
        return allowRestart;
    }


    /**
     * Package-private, but still a JSON property because it is annotated explicitly.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.FrequencyDeserializer.class)
    @JsonSerialize(using = FedmonFullObjectLinkSerializers.FrequencySerializer.class)
    Frequency getFrequency() {
        return frequency;
    }

    @JsonIgnore
    public Integer getFrequencyId() {
        return frequency == null ? null : frequency.getId();
    }

    @JsonIgnore
    public URI getFrequencyUri() {
        return frequency == null ? null : frequency.getUri();
    }


    /**
     * Returns the read-only map or null. Callers that need to change it should use
     * getParametersExceptServerAndUser.
     */
    @JsonProperty
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * @return a copy of the parameters without "server" and "user"
     */
    @JsonIgnore
    public Map<String, Object> getParametersExceptServerAndUser() {

        // Works on a fresh copy because the stored map is read-only. If there are no parameters,
        // the result is an empty mutable map, never null.
        Map<String, Object> res = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        res.remove("server");
        res.remove("user");
        return res;
    }

    /**
     * @return the parameters without "server" and "user", as pretty printed JSON
     */
    @JsonIgnore
    public String getParametersExceptServerAndUserAsJsonString() {

        // Builds a new Dropwizard-configured mapper on each call. A serialization failure is
        // logged and rethrown as an unchecked RuntimeException without the cause.
        ObjectMapper mapper = Jackson.newObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getParametersExceptServerAndUser());
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonIgnore
    public Server getServerParameter() {
        // Relies on the constructor having stored a Server. The assert is checked only when
        // assertions are enabled. Otherwise a wrong type would surface as a ClassCastException at
        // the cast.
        if (parameters == null)
            return null;

        Object o = parameters.get("server");
        if (o == null)
            return null;

        assert (o instanceof Server);
        return (Server) o;
    }

    @JsonIgnore
    public User getUserParameter() {
        if (parameters == null)
            return null;

        Object o = parameters.get("user");
        if (o == null)
            return null;

        assert (o instanceof User);
        return (User) o;
    }

    /**
     * Reads the id from the minimized Server stored by the constructor.
     */
    @JsonIgnore
    public Integer getServerIdParameter() {
        if (parameters == null)
            return null;

        Object o = parameters.get("server");
        if (o == null)
            return null;

        assert (o instanceof Server);
        return ((Server) o).getId();
    }

    @JsonIgnore
    public String getUserIdParameter() {
        if (parameters == null)
            return null;

        Object o = parameters.get("user");
        if (o == null)
            return null;

        assert (o instanceof User);
        return ((User) o).getId();
    }

    /**
     * Returns whatever username the minimized User kept. It is null when the user entry or the
     * whole map is absent.
     */
    @JsonIgnore
    public String getUsernameParameter() {
        if (parameters == null)
            return null;

        Object o = parameters.get("user");
        if (o == null)
            return null;

        assert (o instanceof User);
        return ((User) o).getUsername();
    }


    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }


    @JsonProperty("statistics")
    public URI getStatistics() {
        if (uri == null)
            return null;
        try {
            return new URI(
                    uri.toASCIIString()
                            .replaceFirst("/testinstance/([0-9]*)$", "/testinstancestatistics/$1")
            );
        } catch (URISyntaxException e) {
            // The rewrite only inserts letters into the path of an already valid URI, so this
            // exception is not expected.
            throw new RuntimeException("Unexpected URISyntaxException", e);
        }
    }

    /**
     * Only validates that the statistics link ends with the id; the link itself is derived from the uri.
     *
     * @param statistics the statistics URI
     */
    @JsonProperty("statistics")
    void setStatistics(URI statistics) {
        // The id is a creator property, so it is already set when Jackson calls this setter. For
        // id=42, a link ending in "/testinstancestatistics/42" passes. A null id or null link
        // skips the check.
        if (id != null && statistics!=null)
            if (!statistics.toASCIIString().endsWith(""+id))
                throw new IllegalArgumentException("statistics must end with id (id="+id+"). (statistics=\""+statistics.toASCIIString()+"\"");
    }


    @JsonProperty("results")
    public URI getResultsUri() {
        return resultsUri;
    }


    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }

    /**
     * Returns values untyped. For "server" and "user" this is the minimized Server or User object.
     */
    @JsonIgnore
    public Object getParameter(String name) {
        if (parameters == null)
            return null;
        return parameters.get(name);
    }

    /**
     * "server" and "user" hold objects after normalization, so they are refused up front. Any
     * other non-String value throws IllegalStateException instead of being converted.
     */
    @JsonIgnore
    public String getStringParameter(String name) {
        if (name.equals("server"))
            throw new IllegalArgumentException("server parameter may not be requested with this accessor.");
        if (name.equals("user"))
            throw new IllegalArgumentException("user parameter may not be requested with this accessor.");

        if (parameters == null)
            return null;

        Object res = parameters.get(name);
        if (res == null)
            return null;
        if (! (res instanceof String))
            throw new IllegalStateException("Parameter " + name + " is not a String but a " + res.getClass().getName());
        return (String) res;
    }

    @JsonIgnore
    public Boolean getBooleanParameter(String name) {
        if (parameters == null)
            return null;

        Object raw = parameters.get(name);
        if (raw == null)
            return null;

        // objectToBoolean returns null for values it cannot convert. The two throws differ only in
        // their message, quoting a String value or naming the class of anything else.
        Boolean res = TextUtil.objectToBoolean(raw);
        if (res == null && (raw instanceof String)) {
            throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but the String \"" + raw + "\"");
        }
        if (res == null)
            throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but a " + raw.getClass().getName());
        return res;
    }


    /**
     * The testDefinition argument shadows the field, so defaults come only from the definition
     * passed in. Passing null turns off the fallback. An explicit value wins, and the default is
     * used only when the entry is missing or null.
     */
    @JsonIgnore
    public String getStringParameterOrDefault(String name, TestDefinition testDefinition) {

        Object res = parameters == null ? null : parameters.get(name);
        if (res != null && (! (res instanceof String)))
            throw new IllegalStateException("Parameter " + name + " is not a String but a " + res.getClass().getName());

        if (testDefinition != null && res == null)
            return testDefinition.getParameterDefault(name);

        return (String) res;

    }


    @JsonIgnore
    public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = parameters == null ? null : parameters.get(name);

        // A default read from the definition goes through the same conversion as an explicit
        // value. For example, a default "true" yields Boolean.TRUE.
        if (testDefinition != null && raw == null)
            raw = testDefinition.getParameterDefault(name);

        // now: raw is the value from our parameters, or from the TestDefinition, or null

        if (raw == null)
            return null;

        Boolean res = TextUtil.objectToBoolean(raw);
        if (res == null && (raw instanceof String)) {
            throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but the String \"" + raw + "\"");
        }
        if (res == null)
            throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but a " + raw.getClass().getName());
        return res;
    }


    @JsonIgnore
    public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = parameters == null ? null : parameters.get(name);

        if (testDefinition != null && raw == null)
            raw = testDefinition.getParameterDefault(name);

        // now: raw is the value from our parameters, or from the TestDefinition, or null

        if (raw == null)
            return null;

        // A Long is narrowed with intValue, so values outside the int range wrap. For example,
        // 4294967297L gives 1.
        if (raw instanceof Integer)
            return (Integer) raw;
        if (raw instanceof Long)
            return ((Long) raw).intValue();
        // parseInt does not trim, so "42" gives 42 but " 42" throws.
        if (raw instanceof String)
            try {
                // Like the Boolean getters, an unparsable String throws instead of reading as
                // missing.
                return Integer.parseInt((String) raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
                throw new IllegalStateException("Parameter " + name + " is not an Integer or parsable String but the String \"" + raw + "\"", e);
            }

        throw new IllegalStateException("Parameter " + name + " is not an Integer or parsable String but a " + raw.getClass().getName());
    }


    @JsonIgnore
    public Long getLongParameterOrDefault(String name, TestDefinition testDefinition) {
        Object raw = parameters == null ? null : parameters.get(name);

        if (testDefinition != null && raw == null)
            raw = testDefinition.getParameterDefault(name);

        // now: raw is the value from our parameters, or from the TestDefinition, or null

        if (raw == null)
            return null;

        // An Integer is widened without loss, and Strings follow the same rules as in the Integer
        // getter.
        if (raw instanceof Long)
            return (Long) raw;
        if (raw instanceof Integer)
            return ((Integer) raw).longValue();
        if (raw instanceof String)
            try {
                // As in the Integer variant, an unparsable String is logged and throws, as do
                // other non-numeric types.
                return Long.parseLong((String) raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
                throw new IllegalStateException("Parameter " + name + " is not an Long or parsable String but the String \"" + raw + "\"", e);
            }

        throw new IllegalStateException("Parameter " + name + " is not an Long or parsable String but a " + raw.getClass().getName());
    }


    /**
     * A null enabled counts as disabled, so isEnabled and isDisabled always return opposite
     * values.
     */
    @JsonIgnore
    public boolean isEnabled() {
        if (enabled == null)
            return false;
        return enabled;
    }


    @JsonIgnore
    public boolean isDisabled() {
        if (enabled == null)
            return true;
        return !enabled;
    }


    @Override
    @JsonIgnore
    public boolean getSerializeAsEmbeddedObject() {
        return serializeAsEmbeddedObject;
    }

    /**
     * The definition and frequency are compared by id only, so instances that embed different
     * amounts of detail for the same ids are equal. serializeAsEmbeddedObject is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TestInstance that = (TestInstance) o;

        if (allowRestart != null ? !allowRestart.equals(that.allowRestart) : that.allowRestart != null)
            return false;
        if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null)
            return false;
        if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null)
            return false;
        if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(that.getTestDefinitionId()) : that.getTestDefinitionId() != null)
            return false;
        if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null)
            return false;
        if (resultsUri != null ? !resultsUri.equals(that.resultsUri) : that.resultsUri != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, with the definition and frequency again reduced to
        // ids, so equal instances get equal hashes.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
        result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
        result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
        result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
        result = 31 * result + (allowRestart != null ? allowRestart.hashCode() : 0);
        result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }

    /**
     * Uses a plain ObjectMapper rather than the Dropwizard mapper used for the parameter JSON, so
     * the formatting can differ. A serialization error is logged and returned as text, so toString
     * does not throw for JSON failures.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestInstance " + getId() + " to JSON", e);
            return "Exception converting TestInstance " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
