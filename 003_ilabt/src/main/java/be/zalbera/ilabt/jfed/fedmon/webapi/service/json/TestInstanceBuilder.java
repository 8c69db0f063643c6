/*
 * Builds TestInstance objects: chained setters, each returning this, collect the fields, and
 * create() passes them unchanged to the TestInstance constructor. createMinimized instead keeps
 * only what a Minimization level allows and nests reduced copies of the test definition,
 * frequency, server and user. The parameters map is shared state that holds free-form values plus
 * typed entries under "server", "user" and "email". Typed setters write those entries and typed
 * getters cast them back. The copy constructor lets the static minimize helpers turn existing
 * instances into minimized ones.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The id and uri read in create and createMinimized are inherited from PrimaryIdObjectBuilder, not
 * declared here.
 */
@SuppressWarnings("unchecked")
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder extends PrimaryIdObjectBuilder<Integer, TestInstance, TestInstanceBuilder> {
    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Frequency frequency;
    /**
     * This can be null after copying an instance whose parameters were null. addParameter and each
     * typed setter then recreate an empty map, while the typed getters return null.
     */
    private Map<String, Object> parameters; //can be json object, string, ...  VALUE FOR "server" MUST BE OF TYPE SERVER!!!  VALUE FOR "user" MUST BE OF TYPE USER
    private Boolean selfTestImmune;
    private URI resultsUri;
    private URI graphsUri;


    /**
     * Starts with an empty map, so parameter setters and getters work at once; the copy
     * constructor may leave it null instead.
     */
    public TestInstanceBuilder() {
        parameters = new HashMap<String, Object>();
    }


    public TestInstanceBuilder(TestInstance orig) {
        super(orig);

        name = orig.getName();
        testDefinition = orig.getTestDefinition();
        testVersion = orig.getTestVersion();
        enabled = orig.getEnabled();
        selfTestImmune = orig.getSelfTestImmune();
        frequency = orig.getFrequency();
        // The map is copied, so parameter changes on this builder do not alter the original's map,
        // though the values themselves are shared.
        parameters = orig.getParameters()==null?null:new HashMap<String, Object>(orig.getParameters());
        resultsUri = orig.getResultsUri();
        graphsUri = orig.getGraphsUri();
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
        // Stores an id-only TestDefinition reference rather than a full definition; its uri stays
        // unset.
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }
    public TestInstanceBuilder setTestDefinition(String testDefinitionId, URI testDefinitionUri) {
        // Same id-only reference, but with the uri attached as well.
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).setUri(testDefinitionUri).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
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

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public TestInstanceBuilder setParameters(Map<String, ?> parameters) {
        // The copy keeps later changes to the caller's map out of this builder. A null argument
        // makes the HashMap constructor throw NullPointerException.
        this.parameters = new HashMap<>(parameters);
        return this;
    }

    /**
     * Only String values go in here; typed server, user and email entries need their own setters.
     */
    public TestInstanceBuilder addParameter(String key, String value) {
        if (parameters==null)
            parameters=new HashMap<>();
        parameters.put(key, value);
        return this;
    }

    /**
     * Replaces every parameter except "server" and "user", which keep their current values.
     * Example: the builder holds server S and the input is {"server": X, "count": 3}; the result
     * is {"count": 3, "server": S}. An input "user" is dropped if the builder had none.
     */
    public TestInstanceBuilder setParametersExceptServerAndUser(Map<String, Object> parameters) {
        Map<String, Object> copy = new HashMap<>(parameters);
        copy.remove("server");
        copy.remove("user");
        if (this.parameters!=null && this.parameters.containsKey("server")) {
            copy.put("server", this.parameters.get("server"));
        }
        if (this.parameters!=null && this.parameters.containsKey("user")) {
            copy.put("user", this.parameters.get("user"));
        }

        this.parameters = copy;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "serverParameter")
    public TestInstanceBuilder setServerParameter(Server server) {
        if (parameters==null)
            parameters=new HashMap<>();
        // Null removes the key instead of storing null, so getServerParameter returns null in both
        // cases.
        if (server==null) {
            parameters.remove("server");
        } else {
            parameters.put("server", server);
        }
        return this;
    }

    public TestInstanceBuilder setEmailParameter(TestEmailConfig email) {
        if (parameters==null)
            parameters=new HashMap<>();
        if (email==null) {
            parameters.remove("email");
        } else {
            parameters.put("email", email);
        }
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = User.class, name = "userParameter")
    public TestInstanceBuilder setUserParameter(User user) {
        if (parameters==null)
            parameters=new HashMap<>();
        if (user==null) {
            parameters.remove("user");
        } else {
            parameters.put("user", user);
        }

        return this;
    }

    /**
     * Id-based variant that stores an id-only Server reference; a null id removes the entry, and
     * the uri may be null.
     */
    public TestInstanceBuilder setServerParameter(Integer serverId, URI serverUri) {
        if (parameters==null)
            parameters=new HashMap<>();
        if (serverId==null) {
            parameters.remove("server");
        } else {
            parameters.put("server", new ServerBuilder().setId(serverId).setUri(serverUri).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        }
        return this;
    }

    /**
     * The stored reference carries the username along with the id and uri; a null userId removes
     * the entry.
     */
    public TestInstanceBuilder setUserParameter(String userId, String username, URI userUri) {
        if (parameters==null)
            parameters=new HashMap<>();
        if (userId==null) {
            parameters.remove("user");
        } else {
            parameters.put("user", new UserBuilder().setId(userId).setUsername(username).setUri(userUri).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
        }

        return this;
    }

    @Override
    public TestInstance create() {
        // Nothing is filtered here; the superclass decides whether a non-minimized object
        // serializes as embedded.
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
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate()
        );
    }

    @Override
    public TestInstance createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Parameters appear only when other properties are included. The copy keeps the
        // replacements below out of this builder's own map.
        Map<String, Object> parametersToInclude = (minimization.includeOtherProperties()?(parameters==null?null:new HashMap<String, Object>(parameters)):null);
        // Server and user entries are swapped for MINIMAL_ID_ONLY references. The getters cast, so
        // the values under these keys must really be Server and User; other entries such as
        // "email" pass through unchanged.
        if (parametersToInclude!=null && (getServerParameter() != null)) {
            parametersToInclude.put("server", new ServerBuilder(getServerParameter()).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        }
        if (parametersToInclude!=null && (getUserParameter() != null)) {
            parametersToInclude.put("user", new UserBuilder(getUserParameter()).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
        }


        // Id and uri need includeId, and name, testVersion and enabled need includeExtraIds. The
        // test definition needs includeParent and uses the parent minimization. Frequency appears
        // with either other properties or children, using the children minimization when children
        // are included, otherwise MINIMAL_ID_ONLY.
        return new TestInstance(
                (minimization.includeId()?id:null),
                (minimization.includeExtraIds()?name:null),
                (minimization.includeParent()?(testDefinition==null?null:new TestDefinitionBuilder(testDefinition).createMinimized(minimization.getParentMinimization())):null),
                (minimization.includeExtraIds()?testVersion:null),
                (minimization.includeExtraIds()?enabled:null),
                (minimization.includeOtherProperties() || minimization.includeChildren()?(frequency==null?null:new FrequencyBuilder(frequency).createMinimized(minimization.includeChildren()?minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY)):null),
                parametersToInclude,
                (minimization.includeOtherProperties()?selfTestImmune:null),
                (minimization.includeId()?uri:null),
                (minimization.includeOtherProperties()?resultsUri:null),
                (minimization.includeOtherProperties()?graphsUri:null),
                minimization.serializeAsEmbeddedObject()
        );
    }

    /**
     * A null collection gives null, not an empty list. Results follow the collection's iteration
     * order, each rebuilt through the copy constructor.
     */
    public static List<TestInstance> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<TestInstance> in) {
        if (in==null)
            return null;

        List<TestInstance> res = new ArrayList<>();
        for (TestInstance tb : in) {
            res.add(new TestInstanceBuilder(tb).createMinimized(minimization));
        }
        return res;

    }

    /**
     * Single-object form of the helper above; null in gives null out.
     */
    public static TestInstance minimize(JsonLdObjectsMetaData.Minimization minimization, TestInstance in) {
        if (in==null)
            return null;

        return new TestInstanceBuilder(in).createMinimized(minimization);
    }

    public String getName() {
        return name;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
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

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * Returns the live map, so changes made through it show up in later create and createMinimized
     * calls.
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








    /**
     * Gives null when the map is null or has no "server" key; a present value is cast to Server.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "serverParameter")
    public Server getServerParameter() {
        if ((parameters!=null) && parameters.containsKey("server")) {
            return (Server)parameters.get("server");
        }
        return null;
    }

    /**
     * Unlike server and user, the email entry is not reduced by createMinimized and is copied as
     * it is.
     */
    public TestEmailConfig getEmailParameter() {
        if ((parameters!=null) && parameters.containsKey("email")) {
            return (TestEmailConfig)parameters.get("email");
        }

        return null;
    }


    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = User.class, name = "userParameter")
    public User getUserParameter() {
        if ((parameters!=null) && parameters.containsKey("user")) {
            return (User)parameters.get("user");
        }

        return null;
    }


}
