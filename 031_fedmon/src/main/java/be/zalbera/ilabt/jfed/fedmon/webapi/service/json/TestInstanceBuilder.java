/*
 * Collects the fields of a TestInstance through chained setters, each returning this builder, and
 * hands them to the TestInstance constructor in create, or in createMinimized, which nulls fields
 * by the groups a Minimization allows. The copy constructor and the static minimize helpers work
 * together: each input instance is copied into a fresh builder, then minimized. Testbed and user
 * references have no fields of their own; they live in the parameters map under the keys "testbed"
 * and "user", next to plain string parameters, and the typed getters cast them back out. Most
 * references can be set either as whole objects or from an id and URI, in which case a small
 * object holding only those values is built.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass=TestInstance.class)
public class TestInstanceBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Integer, TestInstance> {
    
    private Integer id;
    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Boolean allowRestart;
    private Frequency frequency;
    private Timestamp nextRun;
    private Timestamp lastRun;
    /**
     * Keys "testbed" and "user" hold Testbed and User objects; every other key holds a string. The
     * map is null only when copied from an instance whose parameters were null.
     */
    private Map<String,Object> parameters; // can be string, {@link Testbed} or {@link User}
    private Result lastResult;
    private Result lastResultExcludingCancelled;
    private Task activeTask;
    private TestStatistics testStatistics;

    private URI uri;
    private URI resultsUri;
    
    public TestInstanceBuilder() {
        // Starts with an empty map rather than null, so create on a fresh builder passes an empty
        // parameter map.
        this.parameters = new HashMap<>();
    }
    
    // make copy (only including stuff that can be set by this builder!)
    public TestInstanceBuilder(TestInstance orig) {
        this.id=orig.getId();
        this.name = orig.getName();
        this.testDefinition = orig.getTestDefinition();
        this.testVersion=orig.getTestVersion();
        this.enabled = orig.getEnabled();
        this.allowRestart=orig.getAllowRestart();
        this.frequency=orig.getFrequency();
        this.nextRun=orig.getNextRun();
        this.lastRun=orig.getLastRun();
        // The map is copied, so the parameter setters below change only this builder's map, not
        // orig's. A null map stays null, and each parameter setter creates a map on first use. The
        // other fields take the same object references as orig.
        this.parameters = orig.getParameters() == null ? null : new HashMap<>(orig.getParameters());
        this.lastResult=orig.getLastResult();
        this.lastResultExcludingCancelled=orig.getLastResultExcludingCancelled();
        this.activeTask=orig.getActiveTask();
        this.testStatistics=orig.getTestStatistics();
        
        this.uri=orig.getUri();
        this.resultsUri=orig.getResultsUri();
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

    /**
     * The reference holds only the id, minimized with ID_ONLY; its URI is left unset.
     */
    public TestInstanceBuilder setTestDefinition(String testDefinitionId) {
        this.testDefinition = new TestDefinitionBuilder()
                .setId(testDefinitionId)
                .createMinimized(FedmonApiCommon.Minimization.ID_ONLY);
        return this;
    }

    /**
     * Like the single-argument form, but the reference also carries the given URI.
     */
    public TestInstanceBuilder setTestDefinition(String testDefinitionId, URI testDefinitionUri) {
        this.testDefinition = new TestDefinitionBuilder()
                .setId(testDefinitionId)
                .setUri(testDefinitionUri)
                .createMinimized(FedmonApiCommon.Minimization.ID_ONLY);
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

    public TestInstanceBuilder setAllowRestart(Boolean allowRestart) {
        this.allowRestart = allowRestart;
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public TestInstanceBuilder setNextRun(Timestamp nextRun) {
        this.nextRun = nextRun;
        return this;
    }

    public TestInstanceBuilder setLastRun(Timestamp lastRun) {
        this.lastRun = lastRun;
        return this;
    }

    public TestInstanceBuilder setParameters(Map<String, ?> parameters) {
        // Replaces the whole map with a copy, including any testbed or user entry, so the argument
        // must not be null; HashMap's copy constructor throws NullPointerException on null. Values
        // under "testbed" or "user" must be Testbed or User objects, or the typed getters fail
        // when they cast.
        this.parameters = new HashMap<>(parameters);
        return this;
    }
    
    /**
     * Creates the map if it is null, which can happen after copying an instance without
     * parameters. Only string values go in here; use the typed setters for "testbed" and "user".
     */
    public TestInstanceBuilder addParameter(String key, String value) {
        if (this.parameters == null) {
            this.parameters = new HashMap<>();
        }
        this.parameters.put(key, value);
        return this;
    }

    public TestInstanceBuilder setParametersExceptTestbedAndUser(Map<String, String> parameters) {
        // Drops the "testbed" and "user" keys so their string forms never sit where the typed
        // getters cast. Example: {"testbed":"x","timeout":"5"} becomes {"timeout":"5"}. It also
        // discards any testbed or user object already set, so call setTestbedParameter and
        // setUserParameter after this.
        Map<String,Object> copy = new HashMap<>(parameters);
        copy.remove("testbed");
        copy.remove("user");
        this.parameters=copy;
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = Testbed.class, name="testbedParameter")
    public TestInstanceBuilder setTestbedParameter(Testbed testbed) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // A null testbed removes the key instead of storing null, so getTestbedParameter returns
        // null in both cases.
        if (testbed == null) {
            parameters.remove("testbed");
        } else {
            parameters.put("testbed", testbed);
        }
        return this;
    }

    
    @FedmonApiCommon.ReferenceSetter(objectClass = User.class, name="userParameter")
    public TestInstanceBuilder setUserParameter(User user) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // A null user removes the entry, just as a null testbed does.
        if (user == null) {
            parameters.remove("user");
        } else {
            parameters.put("user", user);
        }
        return this;
    }

    
    /**
     * A null id removes the entry. Otherwise it stores a Testbed minimized to ID_ONLY, built from
     * the id and the URI, which may be null.
     */
    public TestInstanceBuilder setTestbedParameter(String testbedId, URI testbedUri) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (testbedId == null) {
            parameters.remove("testbed");
        } else {
            parameters.put("testbed", new TestbedBuilder()
                    .setId(testbedId)
                    .setUri(testbedUri)
                    .createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
        }
        return this;
    }
    
    /**
     * Same rule as the testbed form: a null id removes "user". Otherwise the id, username and URI
     * go into a User minimized with ID_ONLY.
     */
    public TestInstanceBuilder setUserParameter(String userId, String username, URI userUri) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (userId == null) {
            parameters.remove("user");
        } else {
            parameters.put("user", new UserBuilder()
                    .setId(userId)
                    .setUsername(username)
                    .setUri(userUri)
                    .createMinimized(FedmonApiCommon.Minimization.ID_ONLY));
        }
        return this;
    }
    
    public TestInstanceBuilder setTestStatistics(TestStatistics testStatistics) {
        this.testStatistics = testStatistics;
        return this;
    }

    /**
     * A null id clears the field whatever the URI is. Otherwise a Result is built with create (not
     * minimized) holding just the id and URI. The two setters below work the same way.
     */
    public TestInstanceBuilder setLastResult(Long lastResultId, URI lastResultUri) {
        this.lastResult = lastResultId == null ? null : new ResultBuilder()
                    .setId(lastResultId)
                    .setUri(lastResultUri)
                    .create();
        return this;
    }
    @FedmonApiCommon.ReferenceSetter(objectClass = Result.class, name="lastResult")
    public TestInstanceBuilder setLastResult(Result lastResult) {
        this.lastResult  = lastResult;
        return this;
    }

    public TestInstanceBuilder setLastResultExcludingCancelled(Long lastResultIdExcludingCancelled, URI lastResultUriExcludingCancelled) {
        lastResultExcludingCancelled = lastResultIdExcludingCancelled == null ? null : new ResultBuilder()
                .setId(lastResultIdExcludingCancelled)
                .setUri(lastResultUriExcludingCancelled)
                .create();
        return this;
    }
    @FedmonApiCommon.ReferenceSetter(objectClass = Result.class, name="lastResultExcludingCancelled")
    public TestInstanceBuilder setLastResultExcludingCancelled(Result lastResultExcludingCancelled) {
        this.lastResultExcludingCancelled  = lastResultExcludingCancelled;
        return this;
    }

    public TestInstanceBuilder setActiveTask(Long activeTaskId, URI activeTaskUri) {
        this.activeTask = activeTaskId == null ? null : new TaskBuilder()
                    .setId(activeTaskId)
                    .setUri(activeTaskUri)
                    .create();
        return this;
    }
    @FedmonApiCommon.ReferenceSetter(objectClass = Task.class, name="activeTask")
    public TestInstanceBuilder setActiveTask(Task activeTask) {
        this.activeTask = activeTask;
        return this;
    }

    @Override
    public TestInstance create() {
        // Passes every field as set, nulls included, in the constructor's positional order, which
        // must match TestInstance's parameter order.
        return new TestInstance(id, name, testDefinition, testVersion, enabled, allowRestart, frequency, nextRun, lastRun, parameters, lastResult, lastResultExcludingCancelled, activeTask, testStatistics, uri, resultsUri);
    }
    
    @Override
    public TestInstance createMinimized(FedmonApiCommon.Minimization minimization) {
        // Three groups decide what survives. includeId keeps id and uri; includeExtraIds keeps
        // name, testVersion, enabled and the test definition, which is itself reduced to ID_ONLY
        // through a copy builder; includeOtherProperties keeps everything else, resultsUri
        // included. Example: if only includeId is true, the result holds just id and uri.
        return new TestInstance(minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeExtraIds() ? (testDefinition == null ? null : new TestDefinitionBuilder(testDefinition).createMinimized(FedmonApiCommon.Minimization.ID_ONLY)) : null,
                minimization.includeExtraIds() ? testVersion : null,
                minimization.includeExtraIds() ? enabled : null,
                minimization.includeOtherProperties() ? allowRestart : null,
                minimization.includeOtherProperties() ? frequency : null,
                minimization.includeOtherProperties() ? nextRun : null,
                minimization.includeOtherProperties() ? lastRun : null,
                minimization.includeOtherProperties() ? parameters : null,
                minimization.includeOtherProperties() ? lastResult : null,
                minimization.includeOtherProperties() ? lastResultExcludingCancelled : null,
                minimization.includeOtherProperties() ? activeTask : null,
                minimization.includeOtherProperties() ? testStatistics : null,
                minimization.includeId() ? uri : null,
                minimization.includeOtherProperties() ? resultsUri : null);
    }
    /**
     * A null collection gives null and an empty one gives an empty list. Otherwise each element
     * goes through its own copy builder, so the output keeps the input's iteration order.
     */
    public static List<TestInstance> minimize(FedmonApiCommon.Minimization minimization, Collection<TestInstance> in) {
        if (in==null) {return null;}
        List<TestInstance> res = new ArrayList<>();
        for (TestInstance tb : in) {
            res.add(new TestInstanceBuilder(tb).createMinimized(minimization));
        }
        return res;
    }
    public static TestInstance minimize(FedmonApiCommon.Minimization minimization, TestInstance in) {
        if (in==null) {return null;}
        return new TestInstanceBuilder(in).createMinimized(minimization);
    }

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

    public Timestamp getNextRun() {
        return nextRun;
    }

    public Timestamp getLastRun() {
        return lastRun;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * The id and URI getters below read through the referenced object and return null when no
     * reference is set.
     */
    public Long getLastResultId() {
        return lastResult == null ? null : lastResult.getId();
    }

    public Long getLastResultIdExcludingCancelled() {
        return lastResultExcludingCancelled == null ? null : lastResultExcludingCancelled.getId();
    }

    public Long getActiveTaskId() {
        return activeTask == null ? null : activeTask.getId();
    }

    public URI getLastResultUri() {
        return lastResult == null ? null : lastResult.getUri();
    }

    public URI getLastResultUriExcludingCancelled() {
        return lastResultExcludingCancelled == null ? null : lastResultExcludingCancelled.getUri();
    }

    public URI getActiveTaskUri() {
        return activeTask == null ? null : activeTask.getUri();
    }

    
    public TestStatistics getTestStatistics() {
        return testStatistics;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    public URI getResultsUri() {
        return resultsUri;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = Result.class, name = "lastResult")
    public Result getLastResult() {
        return lastResult;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = Result.class, name = "lastResultExcludingCancelled")
    public Result getLastResultExcludingCancelled() {
        return lastResultExcludingCancelled;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = Task.class, name = "activeTask")
    public Task getActiveTask() {
        return activeTask;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = Testbed.class, name = "testbedParameter")
    public Testbed getTestbedParameter() {
        // A value stored under "testbed" must be a Testbed; a string put there through
        // setParameters or addParameter makes this cast throw ClassCastException. The same holds
        // for "user" below.
        if (parameters != null && parameters.containsKey("testbed")) {
            return (Testbed) parameters.get("testbed");
        }
        return null;
    }

    
    @FedmonApiCommon.ReferenceGetter(objectClass = User.class, name = "userParameter")
    public User getUserParameter() {
        if (parameters != null && parameters.containsKey("user")) {
            return (User) parameters.get("user");
        }
        return null;
    }    

}
