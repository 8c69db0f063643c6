/*
 * Builds TestInstance objects, either from scratch or by copying an existing instance, through
 * chained setters that each return the builder. One shared parameters map holds free-form values
 * along with typed entries under the keys "server", "user" and "email", which the typed setters
 * and getters read and write. create() passes every field on as held, while createMinimized()
 * drops or shrinks fields according to a Minimization. The static minimize helpers copy each
 * instance into a new builder and apply that minimization.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@JsonLdObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder extends PrimaryIdObjectBuilder<Integer, TestInstance, TestInstanceBuilder> {

    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Frequency frequency;

    /**
     * Values are plain strings from addParameter, or typed objects under "server", "user" and
     * "email". The map is null after copying an instance whose parameters were null, which is why
     * every typed setter creates it on demand.
     */
    private Map<String, Object> parameters;

    private Boolean selfTestImmune;

    private URI resultsUri;
    private URI graphsUri;

    /**
     * Only this constructor starts with an empty map; the copy constructor may leave it null.
     */
    public TestInstanceBuilder() {
        parameters = new HashMap<>();
    }

    public TestInstanceBuilder(TestInstance orig) {
        super(orig);
        this.name = orig.getName();
        this.testDefinition = orig.getTestDefinition();
        this.testVersion = orig.getTestVersion();
        this.enabled = orig.getEnabled();
        this.selfTestImmune = orig.getSelfTestImmune();
        this.frequency = orig.getFrequency();
        // A shallow copy, so put and remove on the builder leave the original instance's map
        // untouched; the values themselves are shared.
        this.parameters = orig.getParameters()==null?null:new HashMap<>(orig.getParameters());
        this.resultsUri = orig.getResultsUri();
        this.graphsUri = orig.getGraphsUri();
    }

    public TestInstanceBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestInstanceBuilder setGraphsUri(URI graphsUri) {
        this.graphsUri = graphsUri;
        return this;
    }

    public TestInstanceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TestInstanceBuilder setTestDefinition(String testDefinitionId) {
        // Stores a reference carrying only the id, minimized with ID_ONLY, instead of a full
        // definition.
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).createMinimized(Minimization.ID_ONLY);
        return this;
    }
    public TestInstanceBuilder setTestDefinition(String testDefinitionId, URI testDefinitionUri) {
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).setUri(testDefinitionUri).createMinimized(Minimization.ID_ONLY);
        return this;
    }
    @ReferenceSetter(objectClass = TestDefinition.class)
    public TestInstanceBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    public TestInstanceBuilder setTestVersion(String testVersion) {
        this.testVersion = testVersion;
        return this;
    }

    public TestInstanceBuilder setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public TestInstanceBuilder setSelfTestImmune(Boolean selfTestImmune) {
        this.selfTestImmune = selfTestImmune;
        return this;
    }

    @ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public TestInstanceBuilder setParameters(Map<String, ?> parameters) {
        // Replaces the whole map, including any server, user or email entries; a null argument
        // makes the HashMap copy constructor throw NullPointerException.
        this.parameters = new HashMap<String, Object>(parameters);
        return this;
    }
    /**
     * Creates the map on demand and overwrites any earlier value for the same key.
     */
    public TestInstanceBuilder addParameter(String key, String value) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        this.parameters.put(key, value);
        return this;
    }
    /**
     * Example: the builder holds server S and the argument holds server T and "x". The result
     * holds "x" and server S. If the builder had no user, any user in the argument is dropped.
     */
    public TestInstanceBuilder setParametersExceptServerAndUser(Map<String, Object> parameters) {
        Map<String, Object> copy = new HashMap<>(parameters);

        //keep the server and user stuff we already have:
        copy.remove("server");
        copy.remove("user");
        // containsKey rather than a null check, so an existing key mapped to null is carried over
        // too.
        if (this.parameters != null && this.parameters.containsKey("server")) {
            copy.put("server", this.parameters.get("server"));
        }
        if (this.parameters != null && this.parameters.containsKey("user")) {
            copy.put("user", this.parameters.get("user"));
        }


        this.parameters = copy;
        return this;
    }

    @ReferenceSetter(objectClass = Server.class, name="serverParameter")
    public TestInstanceBuilder setServerParameter(Server server) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        // Null removes the key instead of storing null, so the typed getters report the parameter
        // as absent.
        if (server == null)
            this.parameters.remove("server");
        else
            this.parameters.put("server", server);
        return this;
    }
    public TestInstanceBuilder setEmailParameter(TestEmailConfig email) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        if (email == null)
            this.parameters.remove("email");
        else
            this.parameters.put("email", email);
        return this;
    }
    @ReferenceSetter(objectClass = User.class, name="userParameter")
    public TestInstanceBuilder setUserParameter(User user) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        if (user == null)
            this.parameters.remove("user");
        else
            this.parameters.put("user", user);
        return this;
    }


    /**
     * A null id removes the server entry even when a URI is given; otherwise an ID_ONLY server
     * holding the id and URI is stored.
     */
    public TestInstanceBuilder setServerParameter(Integer serverId, URI serverUri) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        if (serverId == null)
            this.parameters.remove("server");
        else
            this.parameters.put(
                    "server",
                    new ServerBuilder().setId(serverId).setUri(serverUri).createMinimized(Minimization.ID_ONLY));
        return this;
    }

    /**
     * Same as the server variant, keyed on userId; the username is kept in the minimized user
     * alongside the id and URI.
     */
    public TestInstanceBuilder setUserParameter(String userId, String username, URI userUri) {
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        if (userId == null)
            this.parameters.remove("user");
        else
            this.parameters.put(
                    "user",
                    new UserBuilder().setId(userId).setUsername(username).setUri(userUri).createMinimized(Minimization.ID_ONLY));
        return this;
    }

    @Override
    public TestInstance create() {
        return new TestInstance(
                id,
                name,
                testDefinition,
                testVersion,
                enabled,
                frequency,
                parameters,
                selfTestImmune,
                uri,
                resultsUri,
                graphsUri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public TestInstance createMinimized(Minimization minimization) {
        Map<String, Object> parametersToInclude;
        // Parameters survive only when other properties are included. Server and user are then
        // swapped for MINIMAL_ID_ONLY versions in a copy, so the builder's own map keeps the full
        // objects.
        if (minimization.includeOtherProperties()) {
            parametersToInclude = parameters==null?null:new HashMap<>(parameters);
            if (parametersToInclude != null && this.getServerParameter() != null) {
                parametersToInclude.put("server", new ServerBuilder(this.getServerParameter()).createMinimized(Minimization.MINIMAL_ID_ONLY));
            }
            if (parametersToInclude != null && this.getUserParameter() != null) {
                parametersToInclude.put("user", new UserBuilder(this.getUserParameter()).createMinimized(Minimization.MINIMAL_ID_ONLY));
            }
        } else {
            parametersToInclude = null;
        }

        // id and uri follow includeId; name, testVersion and enabled follow includeExtraIds. The
        // definition follows includeParent and is shrunk with the parent minimization. Frequency
        // appears when other properties or children are included: with includeOtherProperties true
        // and includeChildren false, it is shrunk to MINIMAL_ID_ONLY.
        return new TestInstance(minimization.includeId()?id:null,
                minimization.includeExtraIds()?name:null,
                minimization.includeParent()?(testDefinition==null?null:new TestDefinitionBuilder(testDefinition).createMinimized(minimization.getParentMinimization())):null,
                minimization.includeExtraIds()?testVersion:null,
                minimization.includeExtraIds()?enabled:null,
                (minimization.includeOtherProperties() || minimization.includeChildren())?(frequency==null?null:new FrequencyBuilder(frequency).createMinimized(minimization.includeChildren()?minimization.getChildrenMinimization():Minimization.MINIMAL_ID_ONLY)):null,
                parametersToInclude,
                minimization.includeOtherProperties()?selfTestImmune:null,
                minimization.includeId()?uri:null,
                minimization.includeOtherProperties()?resultsUri:null,
                minimization.includeOtherProperties()?graphsUri:null,
                minimization.serializeAsEmbeddedObject());
    }


    /**
     * Null input gives null, and an empty collection gives an empty list. Output order follows the
     * collection's iteration order, with each element minimized through its own fresh builder.
     */
    public static List<TestInstance> minimize(Minimization minimization, Collection<TestInstance> in) {
        if (in == null)
            return null;
        List<TestInstance> res = new ArrayList<>();
        for (Iterator<TestInstance> it = in.iterator(); it.hasNext();) {
            TestInstance tb = it.next();
            res.add(new TestInstanceBuilder(tb).createMinimized(minimization));
        }
        return res;
    }
    /**
     * Null passes through as null; otherwise the instance is copied into a builder so the
     * minimization does not touch it.
     */
    public static TestInstance minimize(Minimization minimization, TestInstance in) {
        if (in == null)
            return null;
        return new TestInstanceBuilder(in).createMinimized(minimization);
    }

    public String getName() {
        return name;
    }

    @ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getSelfTestImmune() {
        return selfTestImmune;
    }

    @ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * Returns the builder's own map, not a copy, so changes made through it change the builder.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public URI getResultsUri() {
        return resultsUri;
    }

    public URI getGraphsUri() {
        return graphsUri;
    }


    @ReferenceGetter(objectClass = Server.class, name="serverParameter")
    public Server getServerParameter() {
        // The cast throws ClassCastException if "server" holds something other than a Server, for
        // example a value placed there by setParameters or setParametersExceptServerAndUser. A
        // null map or a missing key gives null.
        if (parameters != null && parameters.containsKey("server"))
            return (Server) parameters.get("server");
        else
            return null;
    }
    /**
     * Same lookup as the server getter, for the "email" entry written by setEmailParameter.
     */
    public TestEmailConfig getEmailParameter() {
        if (parameters != null && parameters.containsKey("email"))
            return (TestEmailConfig) parameters.get("email");
        else
            return null;
    }

    @ReferenceGetter(objectClass = User.class, name="userParameter")
    public User getUserParameter() {
        // Cast of the "user" entry. createMinimized relies on it to replace the user with a
        // MINIMAL_ID_ONLY version.
        if (parameters != null && parameters.containsKey("user"))
            return (User) parameters.get("user");
        else
            return null;
    }
}
