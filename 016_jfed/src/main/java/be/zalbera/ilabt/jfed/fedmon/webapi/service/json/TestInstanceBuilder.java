/*
 * Collects the fields of a TestInstance through chainable setters, then builds either a full
 * instance or a reduced one that follows a Minimization's flags. The parameters map holds
 * free-form values plus two reserved keys, "testbed" and "user", whose values the typed setters
 * store as Testbed and User objects and the typed getters cast back. createMinimized chooses which
 * fields survive and shrinks the test definition and the testbed parameter with the parent
 * minimization. The static minimize helpers copy each instance into a new builder and minimize it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for TestInstance, both the normal and the minimized versions.
 *
 * Several methods return TestInstanceBuilder to allow chaining.
 *
 */
@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Integer, TestInstance> {

    private Integer id;
    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Boolean allowRestart;
    private Frequency frequency;
    private Map<String, Object> parameters;
    private URI uri;
    private URI resultsUri;
    /**
     * Starts false and is passed through unchanged by both create and createMinimized, whatever
     * the minimization.
     */
    private boolean preventSerializeAsLink = false;

    public TestInstanceBuilder() {
        // Starts with an empty map so parameter setters work at once; the copy constructor, by
        // contrast, can leave parameters null.
        parameters = new HashMap<>();
    }

    public TestInstanceBuilder(TestInstance orig) {
        id = orig.getId();
        name = orig.getName();
        testDefinition = orig.getTestDefinition();
        testVersion = orig.getTestVersion();
        enabled = orig.getEnabled();
        allowRestart = orig.getAllowRestart();
        frequency = orig.getFrequency();
        // Copies the map so later changes through this builder do not alter orig's map; the values
        // are shared, and a null map stays null.
        parameters = orig.getParameters() == null ? null : new HashMap<>(orig.getParameters());
        uri = orig.getUri();
        resultsUri = orig.getResultsUri();
        preventSerializeAsLink = orig.mustPreventSerializeAsLink();
    }

    @Override
    public TestInstanceBuilder setId(Integer id) {
        this.id = id;
        return this;
    }

    @Override
    public TestInstanceBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public TestInstanceBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestInstanceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TestInstanceBuilder setTestDefinition(String testDefinitionId) {
        // Stores a stub definition built with ID_ONLY that carries only the id; no other
        // definition fields are set.
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).createMinimized(FedmonApiCommon.Minimization.ID_ONLY);
        return this;
    }

    public TestInstanceBuilder setTestDefinition(String testDefinitionId, URI testDefinitionUri) {
        this.testDefinition = new TestDefinitionBuilder().setId(testDefinitionId).setUri(testDefinitionUri).createMinimized(FedmonApiCommon.Minimization.ID_ONLY);
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = TestDefinition.class)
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

    @Override
    public TestInstanceBuilder setPreventSerializeAsLink(boolean preventSerializeAsLink) {
        this.preventSerializeAsLink = preventSerializeAsLink;
        return this;
    }

    public TestInstanceBuilder setAllowRestart(Boolean allowRestart) {
        this.allowRestart = allowRestart;
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public TestInstanceBuilder setParameters(Map<String, ?> parameters) {
        // Replaces all parameters, including any testbed or user entry, with a copy; a null
        // argument throws NullPointerException from the HashMap copy constructor.
        this.parameters = new HashMap<>(parameters);
        return this;
    }

    /**
     * Creates the map on demand, because the copy constructor may have left it null.
     */
    public TestInstanceBuilder addParameter(String key, String value) {
        if (parameters == null)
            parameters = new HashMap<>();
        parameters.put(key, value);
        return this;
    }

    /**
     *
     * @param parameters to set, EXCEPT the "testbed" and "user" parameter is preserved.
     * @return this builder
     */
    public TestInstanceBuilder setParametersExceptTestbedAndUser(Map<String, String> parameters) {
        // Example: current {testbed: T, x: 1} with input {testbed: "a", y: "2"} gives {y: "2",
        // testbed: T}. The input's own testbed and user entries are always dropped, so a key
        // absent before stays absent afterwards.
        Map<String,Object> copy = new HashMap<>(parameters);
        copy.remove("testbed");
        copy.remove("user");
        if (this.parameters!=null && this.parameters.containsKey("testbed"))
            copy.put("testbed", this.parameters.get("testbed"));
        if (this.parameters!=null && this.parameters.containsKey("user"))
            copy.put("user", this.parameters.get("user"));
        this.parameters = copy;
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = Testbed.class, name = "testbedParameter")
    public TestInstanceBuilder setTestbedParameter(Testbed testbed) {
        if (parameters == null)
            parameters = new HashMap<>();
        // A null argument removes the key instead of storing null, so getTestbedParameter returns
        // null and createMinimized leaves the testbed out.
        if (testbed == null) {
            parameters.remove("testbed");
        } else {
            parameters.put("testbed", testbed);
        }
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = User.class, name = "userParameter")
    public TestInstanceBuilder setUserParameter(User user) {
        if (parameters == null)
            parameters = new HashMap<>();
        if (user == null) {
            parameters.remove("user");
        } else {
            parameters.put("user", user);
        }
        return this;
    }

    public TestInstanceBuilder setTestbedParameter(String testbedId, URI testbedUri) {
        if (parameters == null)
            parameters = new HashMap<>();
        if (testbedId == null) {
            parameters.remove("testbed");
        } else {
            // Stores an ID_ONLY stub Testbed built from the id and URI; a null URI is passed on as
            // is.
            parameters.put("testbed", new TestbedBuilder().setId(testbedId).setUri(testbedUri).createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
        }
        return this;
    }

    public TestInstanceBuilder setUserParameter(String userId, String username, URI userUri) {
        if (parameters == null)
            parameters = new HashMap<>();
        if (userId == null) {
            parameters.remove("user");
        } else {
            // Stores an ID_ONLY stub User that carries the id, username and URI.
            parameters.put("user", new UserBuilder().setId(userId).setUsername(username).setUri(userUri).createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
        }
        return this;
    }


    @Override
    public TestInstance create() {
        return new TestInstance(id, name, testDefinition, testVersion, enabled, allowRestart, frequency, parameters, uri, resultsUri, preventSerializeAsLink);
    }

    @Override
    public TestInstance createMinimized(FedmonApiCommon.Minimization minimization) {
        // Three outcomes. If other properties are included, the whole map is kept. Otherwise, if
        // the parent is included and a testbed is set, a new map holds only the minimized testbed,
        // so the user and every free-form entry are dropped. In all remaining cases the parameters
        // become null.
        Map<String, Object> parametersToInclude = null;
        if (minimization.includeOtherProperties()) {
            parametersToInclude = parameters;
        } else if (minimization.includeParent() && getTestbedParameter() != null) {
            //keep only the testbed parameter, if it is set
            parametersToInclude = new HashMap<>();
            parametersToInclude.put("testbed",
                    new TestbedBuilder(getTestbedParameter()).createMinimized(minimization.getParentMinimization())
            );
        }
        // includeId keeps id and uri; includeExtraIds keeps name, testVersion and enabled;
        // includeParent keeps the test definition, shrunk with the parent minimization;
        // includeOtherProperties keeps allowRestart, frequency and resultsUri. Every field that is
        // left out becomes null.
        return new TestInstance(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeParent() ?
                        (testDefinition == null ? null : new TestDefinitionBuilder(testDefinition).createMinimized(minimization.getParentMinimization()))
                        : null,
                minimization.includeExtraIds() ? testVersion : null,
                minimization.includeExtraIds() ? enabled : null,
                minimization.includeOtherProperties() ? allowRestart : null,
                minimization.includeOtherProperties() ? frequency : null,
                parametersToInclude,
                minimization.includeId() ? uri : null,
                minimization.includeOtherProperties() ? resultsUri : null,
                preventSerializeAsLink
        );
    }

    public static List<TestInstance> minimize(FedmonApiCommon.Minimization minimization, Collection<TestInstance> in) {
        // A null collection gives null rather than an empty list; otherwise the result holds one
        // minimized copy per element, in the collection's iteration order.
        if (in == null)
            return null;
        List<TestInstance> res = new ArrayList<>();
        for (TestInstance tb : in)
            res.add(new TestInstanceBuilder(tb).createMinimized(minimization));
        return res;
    }

    public static TestInstance minimize(FedmonApiCommon.Minimization minimization, TestInstance in) {
        if (in == null)
            return null;
        // Same as the collection form for a single instance: null in gives null out, and otherwise
        // a minimized copy is returned.
        return new TestInstanceBuilder(in).createMinimized(minimization);
    }

    // --- Getter methods
    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = TestDefinition.class)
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

    @FedmonApiCommon.ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * Returns the builder's own map, not a copy, so changes made by the caller show up in later
     * create calls.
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

    @FedmonApiCommon.ReferenceGetter(objectClass = Testbed.class, name = "testbedParameter")
    public Testbed getTestbedParameter() {
        // Expects the value under "testbed" to be a Testbed, as the typed setters store it; the
        // cast fails for any other value, such as a string put there by addParameter.
        if (parameters != null && parameters.containsKey("testbed")) {
            return (Testbed) parameters.get("testbed");
        }
        return null;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = User.class, name = "userParameter")
    public User getUserParameter() {
        // Same rule for "user": the stored value must be a User for the cast to succeed.
        if (parameters != null && parameters.containsKey("user")) {
            return (User) parameters.get("user");
        }
        return null;
    }

    /**
     * Mirrors the flag that both create methods pass on to the instance they build.
     */
    public boolean isPreventSerializeAsLink() {
        return preventSerializeAsLink;
    }
}
