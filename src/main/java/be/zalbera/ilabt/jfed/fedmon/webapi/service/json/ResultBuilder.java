/*
 * Collects the fields of a Result through chained setters and turns them into a Result with
 * create() or a reduced one with createMinimized(). The task reference is held only as an id plus
 * URI and is rebuilt into a new Task on every create and getTask call. The summary is kept as
 * uppercase text and parsed back into Result.ResultStatus whenever two statuses must be compared.
 * Sub-results live in a key-sorted TreeMap, which setNestedSubResult can grow into a tree of
 * nested maps.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Result.class)
public class ResultBuilder extends PrimaryIdObjectBuilder<Long, Result, ResultBuilder> {
    /**
     * taskId alone decides whether a Task is built; a taskUri set while taskId is null is dropped
     * by create, createMinimized and getTask.
     */
    private Long taskId;
    private URI taskUri; // optional

    private Timestamp created;
    private Timestamp expire;

    private String logFile;
    private String logUrl;

    private String summary;
    /**
     * May be null after setResults(null) or after copying a Result without results; addResults,
     * addSubResult and setNestedSubResult create a new map again in that case.
     */
    private SortedMap<String, Object> results;

    private TestInstance testInstance;
    private TestDefinition testDefinition;


    /**
     * Starting with an empty map lets sub-results be added without a null check until
     * setResults(null) is called.
     */
    public ResultBuilder() {
        this.results = new TreeMap<>();
    }

    /**
     * The results map is copied into a new TreeMap, so adding sub-results here leaves the
     * original's map as it was, while the test instance and definition objects are shared with the
     * original.
     */
    public ResultBuilder(Result orig) {
        super(orig);
        this.taskId = orig.getTaskId();
        this.taskUri = (orig.getTask() != null) ? orig.getTask().getUri() : null;
        this.created = orig.getCreated();
        this.expire = orig.getExpire();
        this.logFile = orig.getLogFile();
        this.logUrl = orig.getLogUrl();
        this.summary = orig.getSummary();
        this.results = (orig.getResults() == null) ? null : new TreeMap<>(orig.getResults());
        this.testInstance=orig.getTestInstance();
        this.testDefinition=orig.getTestDefinition();
    }


    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class)
    public ResultBuilder setTask(Task task) {
        // A null task clears both the id and the URI, so no stale URI survives to a later create.
        if (task==null) {
            this.taskId = null;
            this.taskUri = null;
        } else {
            this.taskId = task.getId();
            this.taskUri = task.getUri();
        }
        return this;
    }

    public ResultBuilder setTask(Long taskId, URI taskUri) {
        this.taskId = taskId;
        this.taskUri = taskUri;
        return this;
    }
    public ResultBuilder setCreated(Timestamp created) {
        this.created = created;
        return this;
    }
    public ResultBuilder setExpire(Timestamp expire) {
        this.expire = expire;
        return this;
    }

    public ResultBuilder setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }
    public ResultBuilder setLogUrl(String logUrl) {
        this.logUrl = logUrl;
        return this;
    }


    public ResultBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }
    /**
     * The first call stores the value as given; later calls replace it only when strictly worse.
     * Both sides are uppercased before valueOf, so a lowercase constant name is accepted, but any
     * text that is not a constant name, including an earlier value stored by setSummary(String),
     * makes valueOf throw IllegalArgumentException.
     */
    public ResultBuilder setSummaryIfWorse(@Nonnull String summary) {
        if (this.summary == null) {
            this.summary = summary.toUpperCase();
        } else {
            if (Result.ResultStatus.valueOf(summary.toUpperCase()).isWorseThan(Result.ResultStatus.valueOf(this.summary.toUpperCase()))) {
                this.summary = summary.toUpperCase();
            }
        }
        return this;
    }

    /**
     * getSummaryStatus and setSummaryIfWorse read this text back with valueOf, so the uppercased
     * toString must match a constant name.
     */
    public ResultBuilder setSummary(Result.ResultStatus summary) {
        this.summary = (summary==null) ? null : summary.toString().toUpperCase();
        return this;
    }
    /**
     * Same rule as the String overload: a status that ties with or is better than the stored one
     * leaves the summary unchanged.
     */
    public ResultBuilder setSummaryIfWorse(@Nonnull Result.ResultStatus summary) {
        if (this.summary == null) {
            this.summary = summary.toString().toUpperCase();
        } else {
            if (summary.isWorseThan(Result.ResultStatus.valueOf(this.summary.toUpperCase()))) {
                this.summary = summary.toString().toUpperCase();
            }
        }
        return this;
    }

    /**
     * Copies into a new TreeMap, so later changes to the caller's map do not reach this builder.
     */
    public ResultBuilder setResults(Map<String, ? extends Object> results) {
        this.results = (results==null) ? null : new TreeMap<>(results);
        return this;
    }
    public ResultBuilder setResults(SortedMap<String, ? extends Object> results) {
        this.results = (results==null) ? null : new TreeMap<>(results);
        return this;
    }

    /**
     * Existing keys are overwritten by the new values; unlike addSubResult, logFile and logUrl
     * keys are not rejected here, and a null argument fails in putAll.
     */
    public ResultBuilder addResults(Map<String, ? extends Object> extraResults) {
        results = (results==null) ? new TreeMap<>() : results;
        results.putAll(extraResults);
        return this;
    }
    public ResultBuilder addSubResult(String subResultName, Object subResultValue) {
        // Matching ignores case, so "LOGFILE" is rejected too; these values belong in their own
        // fields.
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName+" is not a sub result. Use setLogFile() and setLogUrl() instead");
        }
        if (results==null) { results = new TreeMap<>(); }
        results.put(subResultName, subResultValue);
        return this;
    }
    /**
     * Walks the keys, creating an empty TreeMap for each missing intermediate level and putting
     * the value under the last key. For keys ("a","b","c") on empty results it stores results.a =
     * {b = {c = value}}. It returns void, so it cannot be chained like the setters.
     */
    public void setNestedSubResult(@Nullable Object value,
                                   @Nonnull String ... keys) {
        if (keys.length==0) { throw new IllegalArgumentException("getNestedSubResult requires at least one key"); }

        // Seeding goes through addSubResult, so a first key of logFile or logUrl throws here; with
        // a single key the seeded map is then replaced by the value.
        if (getResults()==null) {
            assert keys[0]!=null;
            addSubResult(keys[0], new TreeMap<>());
        }
        Map<String, Object> cur = getResults();
        for(int i=0; i<keys.length; i++) {
            boolean last = i==keys.length-1;
            String key=keys[i];
            assert key != null;
            if (last) {
                cur.put(key, value);
            } else {
                Object v = cur.get(key);
                if (v==null) {
                    v=new TreeMap<>();
                    cur.put(key, v);
                }
                // An existing non-map value on the path, such as a String under "a" when keys are
                // ("a","b"), stops the walk with an exception naming the level.
                if (! (v instanceof Map)) {
                    throw new RuntimeException("Intermediate subresult is not a Map at level "+i
                            +": subresults="+getResults()+" keys="+Arrays.asList(keys));
                }
                // Only the Map type is checked, so a map with non-String keys is also accepted at
                // this point.
                cur = (Map<String, Object>) v;
                assert cur != null;
            }
        }

    }


    public ResultBuilder setTestInstanceId(Integer testInstanceId) {
        // The resulting TestInstance carries only the id.
        this.testInstance = (testInstanceId==null) ? null : new TestInstanceBuilder().setId(testInstanceId).create();
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public ResultBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    public ResultBuilder setTestInstance(Integer testInstanceId, String testDefinitionId) {
        // A null instance id clears the instance and ignores testDefinitionId; the separate
        // testDefinition field is not touched by this call.
        this.testInstance = (testInstanceId==null) ? null :
                new TestInstanceBuilder().setId(testInstanceId)
                        .setTestDefinition(testDefinitionId)
                        .create();
        return this;
    }

    public ResultBuilder setTestDefinitionId(String testDefinitionId) {
        this.testDefinition = (testDefinitionId==null) ? null : new TestDefinitionBuilder().setId(testDefinitionId).create();
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
    public ResultBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }


    @Override
    public Result create() {
        // The Task is rebuilt from id and URI on each call, so every created Result gets its own
        // Task object.
        Task task = (taskId==null) ? null :
                new TaskBuilder().setId(taskId).setUri(taskUri).create();

        return new Result(this.id, task, this.created, this.expire,
                this.logFile, this.logUrl, this.summary, this.results,
                this.testInstance, this.testDefinition,
                this.uri, this.mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Result createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        Task task = (taskId==null) ? null :
                new TaskBuilder().setId(taskId).setUri(taskUri).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);

        return new Result(minimization.includeId() ? this.id : null,
                minimization.includeOtherProperties() ? task : null,
                minimization.includeOtherProperties() ? this.created : null,
                minimization.includeOtherProperties() ? this.expire : null,
                minimization.includeOtherProperties() ? this.logFile : null,
                minimization.includeOtherProperties() ? this.logUrl : null,
                minimization.includeOtherProperties() ? this.summary : null,
                minimization.includeOtherProperties() ? this.results : null,
                (!minimization.includeOtherProperties() && !minimization.includeParent()) ? null :  // parent is testInstance
                        (testInstance==null)?null: new TestInstanceBuilder(testInstance).createMinimized(
                                minimization.includeChildren() ? minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY
                        ),
                (!minimization.includeOtherProperties() && !minimization.includeParent()) ? null :
                        (testDefinition==null)?null: new TestDefinitionBuilder(testDefinition).createMinimized(
                                minimization.includeChildren() ? minimization.getChildrenMinimization() : JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY
                        ),
                minimization.includeId() ? this.uri : null,
                minimization.serializeAsEmbeddedObject());
    }


// ----- GETTERS -----

    public Long getTaskId() { return taskId; }
    public URI getTaskUri() { return taskUri; }
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class)
    public Task getTask() {
        // Builds a new Task on every call, so two calls return equal-content but distinct objects.
        if (taskId == null) { return null; }
        return new TaskBuilder().setId(taskId).setUri(taskUri).create();
    }
    public Timestamp getCreated() { return created; }
    public Timestamp getExpire() { return expire; }
    public String getLogFile() { return logFile; }
    public String getLogUrl() { return logUrl; }
    public String getSummary() { return summary;    }
    /**
     * Throws IllegalArgumentException when the stored summary is not a constant name.
     */
    public Result.ResultStatus getSummaryStatus() { return summary==null ? null : Result.ResultStatus.valueOf(summary.toUpperCase()); }
    public SortedMap<String, Object> getResults() { return results; }
    public Object getSubResult(String subResultName) {
        return results==null?null:results.get(subResultName);
    }
    /**
     * Returns null for a missing key, a null value or null results; any non-String value throws.
     */
    public String getStringSubResult(String subResultName) {
        Object res = (results==null) ? null : results.get(subResultName);
        if (res==null) { return null; }
        if (res instanceof String) {
            return (String)res;
        }
        throw new RuntimeException("Result.subResult["+subResultName+"] is not a String but a "+res.getClass().getName());
    }
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() { return testInstance; }
    /**
     * The id is read from the held TestInstance, so it is null whenever that object is null.
     */
    public Integer getTestInstanceId() { return (testInstance==null)?null:testInstance.getId(); }
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() { return testDefinition; }
    public String getTestDefinitionId() { return (testDefinition==null)?null:testDefinition.getId(); }

}
