/*
 * Assembles TestInstance values field by field through chained setters, either from scratch or
 * seeded from an existing instance, and builds them either whole or trimmed to a JSON-LD
 * minimization level. The parameters map is state shared by several paths: free-form entries, plus
 * "server" and "user" entries that hold Server and User objects and are read back through the
 * typed getters. When minimizing, the related test definition, frequency, server and user values
 * are each re-minimized through their own builders. The static minimize helpers apply this to
 * single values and to collections.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder implements JsonLdObjects.LdObjectWithIdBuilder<Integer, TestInstance> {
    /**
     * Every field may be null; create passes null fields straight through to TestInstance.
     */
    private Integer id;
    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Boolean allowRestart;
    private Frequency frequency;
    /**
     * Holds plain values from setParameters or addParameter, or Server and User objects under the
     * keys "server" and "user"; it is null when the builder is seeded from an instance without
     * parameters.
     */
    private Map<String, Object> parameters;
    private URI uri;
    private URI resultsUri;

    public TestInstanceBuilder() {
        // Starts with an empty map so a fresh builder has non-null parameters; only the copy
        // constructor can leave the map null.
        parameters = new HashMap<>();
    }

    public TestInstanceBuilder(final TestInstance orig) {
        this.id = orig.getId();
        this.name = orig.getName();
        this.testDefinition = orig.getTestDefinition();
        this.testVersion = orig.getTestVersion();
        this.enabled = orig.getEnabled();
        this.allowRestart = orig.getAllowRestart();
        this.frequency = orig.getFrequency();
        // Copies the map so later setter calls on this builder do not change the map held by orig;
        // a null map stays null.
        this.parameters = orig.getParameters()==null?null:new HashMap<>(orig.getParameters());
        this.uri = orig.getUri();
        this.resultsUri = orig.getResultsUri();
    }

    @Override
    public TestInstanceBuilder setId(final Integer id) {
        this.id = id;
        return this;
    }

    @Override
    public TestInstanceBuilder setUri(final URI uri) {
        this.uri = uri;
        return this;
    }

    public TestInstanceBuilder setResultsUri(final URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestInstanceBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    public TestInstanceBuilder setTestDefinition(final String testDefinitionId) {
        // Stores a reference built from the id alone at ID_ONLY minimization instead of a full
        // definition.
        this.testDefinition = new TestDefinitionBuilder()
                .setId(testDefinitionId)
                .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
        return this;
    }

    public TestInstanceBuilder setTestDefinition(final String testDefinitionId, final URI testDefinitionUri) {
        // Same as the id-only overload, but the reference also carries the given URI.
        this.testDefinition = new TestDefinitionBuilder()
                .setId(testDefinitionId)
                .setUri(testDefinitionUri)
                .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = TestDefinition.class)
    public TestInstanceBuilder setTestDefinition(final TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    public TestInstanceBuilder setTestVersion(final String testVersion) {
        this.testVersion = testVersion;
        return this;
    }

    public TestInstanceBuilder setEnabled(final Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public TestInstanceBuilder setAllowRestart(final Boolean allowRestart) {
        this.allowRestart = allowRestart;
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(final Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public TestInstanceBuilder setParameters(final Map<String, ?> parameters) {
        // Replaces the whole map with a copy, including any "server" and "user" entries; a null
        // argument makes the HashMap copy throw NullPointerException.
        this.parameters = new HashMap<>(parameters);
        return this;
    }

    public TestInstanceBuilder addParameter(final String key, final String value) {
        // Created lazily because the copy constructor can leave the map null.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
        return this;
    }

    // Keeps the current "server" and "user" entries, ignoring those in the given map
    public TestInstanceBuilder setParametersExceptServerAndUser(final Map<String, String> parameters) {
        // Example: given {a=1, server=x} while the builder holds {server=S, user=U}, the result is
        // {a=1, server=S, user=U}; if the builder holds neither key, both are dropped from the
        // result.
        final Map<String, Object> copy = new HashMap<>(parameters);
        copy.remove("server");
        copy.remove("user");
        if (this.parameters != null && this.parameters.containsKey("server")) {
            copy.put("server", this.parameters.get("server"));
        }
        if (this.parameters != null && this.parameters.containsKey("user")) {
            copy.put("user", this.parameters.get("user"));
        }
        this.parameters = copy;
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = Server.class, name = "serverParameter")
    public TestInstanceBuilder setServerParameter(final Server server) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // A null server removes the entry instead of storing null, so getServerParameter then
        // returns null through its containsKey check.
        if (server == null) {
            parameters.remove("server");
        } else {
            parameters.put("server", server);
        }
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = User.class, name = "userParameter")
    public TestInstanceBuilder setUserParameter(final User user) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (user == null) {
            parameters.remove("user");
        } else {
            parameters.put("user", user);
        }
        return this;
    }

    public TestInstanceBuilder setServerParameter(final Integer serverId, final URI serverUri) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // Only serverId is tested for null; a null serverUri still yields an ID-only Server
        // reference.
        if (serverId == null) {
            parameters.remove("server");
        } else {
            parameters.put("server", new ServerBuilder()
                    .setId(serverId)
                    .setUri(serverUri)
                    .createMinimized(JsonLdObjects.Minimization.ID_ONLY));
        }
        return this;
    }

    public TestInstanceBuilder setUserParameter(final String userId, final String username, final URI userUri) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // Only userId is tested for null; username and userUri may be null and are passed to the
        // ID-only reference as they are.
        if (userId == null) {
            parameters.remove("user");
        } else {
            parameters.put("user", new UserBuilder()
                    .setId(userId)
                    .setUsername(username)
                    .setUri(userUri)
                    .createMinimized(JsonLdObjects.Minimization.ID_ONLY));
        }
        return this;
    }

    @Override
    public TestInstance create() {
        // Uses every field unminimized and passes the parameters field itself, not a copy; the
        // embedded-object flag comes from mustSerializeAsEmbeddedObjectForNonMinimizedCreate.
        return new TestInstance(id, name, testDefinition, testVersion, enabled, allowRestart,
                frequency, parameters, uri, resultsUri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public TestInstance createMinimized(final JsonLdObjects.Minimization minimization) {
        final Map<String, Object> parametersToInclude;
        // Parameters appear only when other properties are included; otherwise the result carries
        // null parameters whatever the map holds.
        if (minimization.includeOtherProperties()) {
            // This is a copy of the builder's map, so the stored entries are left as they are.
            parametersToInclude = this.parameters == null ? null : new HashMap<>(this.parameters);
            // The server and user entries in the copy are replaced with MINIMAL_ID_ONLY versions,
            // so nested objects are trimmed while the other parameters are kept whole. If the map
            // is null, both getters return null, so put is never reached on a null copy.
            if (getServerParameter() != null) {
                parametersToInclude.put("server", new ServerBuilder(getServerParameter()).createMinimized(JsonLdObjects.Minimization.MINIMAL_ID_ONLY));
            }
            if (getUserParameter() != null) {
                parametersToInclude.put("user", new UserBuilder(getUserParameter()).createMinimized(JsonLdObjects.Minimization.MINIMAL_ID_ONLY));
            }
        } else {
            parametersToInclude = null;
        }
        // Each field is gated by one flag: id and uri by includeId; name, testVersion and enabled
        // by includeExtraIds; allowRestart and resultsUri by includeOtherProperties. The frequency
        // is kept when other properties or children are included. With children it uses
        // getChildrenMinimization, otherwise MINIMAL_ID_ONLY, so a level with other properties but
        // no children yields an id-only frequency. The test definition is re-minimized at
        // getParentMinimization when includeParent holds.
        return new TestInstance(minimization.includeId() ? this.id : null,
                minimization.includeExtraIds() ? this.name : null,
                minimization.includeParent() ? (this.testDefinition == null ? null : new TestDefinitionBuilder(this.testDefinition).createMinimized(minimization.getParentMinimization())) : null,
                minimization.includeExtraIds() ? this.testVersion : null,
                minimization.includeExtraIds() ? this.enabled : null,
                minimization.includeOtherProperties() ? this.allowRestart : null,
                (minimization.includeOtherProperties() || minimization.includeChildren()) ?
                        (this.frequency == null ? null : new FrequencyBuilder(this.frequency).createMinimized(minimization.includeChildren() ? minimization.getChildrenMinimization() : JsonLdObjects.Minimization.MINIMAL_ID_ONLY)) : null,
                parametersToInclude,
                minimization.includeId() ? this.uri : null,
                minimization.includeOtherProperties() ? this.resultsUri : null,
                minimization.serializeAsEmbeddedObject());
    }

    public static List<TestInstance> minimize(final JsonLdObjects.Minimization minimization, final Collection<TestInstance> in) {
        // A null collection gives null and an empty one gives an empty list; results follow the
        // collection's iteration order, and each element is minimized through a fresh builder that
        // works on its own copy of the parameters map.
        if (in == null) {
            return null;
        }
        final List<TestInstance> res = new ArrayList<>();
        for (final TestInstance tb : in) {
            res.add(new TestInstanceBuilder(tb)
                    .createMinimized(minimization));
        }
        return res;
    }

    public static TestInstance minimize(final JsonLdObjects.Minimization minimization, final TestInstance in) {
        // Null passes through as null.
        if (in == null) {
            return null;
        }
        return new TestInstanceBuilder(in)
                .createMinimized(minimization);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getAllowRestart() {
        return allowRestart;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * Returns the builder's own map, so changes made through it affect later create calls.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    public URI getResultsUri() {
        return resultsUri;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = Server.class, name = "serverParameter")
    public Server getServerParameter() {
        // The cast requires the "server" entry to be a Server; a String stored under that key
        // through addParameter or setParameters makes it throw ClassCastException.
        if (parameters != null && parameters.containsKey("server")) {
            return (Server)parameters.get("server");
        }
        return null;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = User.class, name = "userParameter")
    public User getUserParameter() {
        // Like getServerParameter, the "user" entry must be a User for the cast to succeed.
        if (parameters != null && parameters.containsKey("user")) {
            return (User)parameters.get("user");
        }
        return null;
    }
}
