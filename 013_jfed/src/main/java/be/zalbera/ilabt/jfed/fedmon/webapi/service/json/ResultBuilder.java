/*
 * Collects the fields of a Result through chained setters, each returning the same builder, and
 * turns them into a Result with create or createMinimized. The task is held only as an id plus URI
 * and rebuilt as a fresh Task object by getTask, create and createMinimized. The test instance, by
 * contrast, is held as an object. The sub results are kept in a TreeMap copy, so keys stay sorted
 * and later changes to a caller's map do not reach the builder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for Result.
 * This class is NOT thread-safe.
 */
@JsonLdObjects.JsonLdObjectBuilderInfo(objectClass = Result.class)
public class ResultBuilder implements JsonLdObjects.LdObjectWithIdBuilder<Long, Result> {
    private Long id;
    private Long taskId;
    private URI taskUri;
    private Timestamp created;
    private Timestamp expire;
    private String logFile;
    private String logUrl;
    private String summary;
    /**
     * Sorted by key. It can be null after the copying constructor or setResults(null), and
     * addSubResult recreates it on demand.
     */
    private SortedMap<String, String> results;
    private TestInstance testInstance;
    private URI uri;


    public ResultBuilder() {
        // Only this constructor starts with an empty map, so a fresh builder's getResults returns
        // an empty map rather than null.
        results  = new TreeMap<>();
    }

    public ResultBuilder(Result orig) {
        this.id = orig.getId();
        this.taskId = orig.getTaskId();
        // Only the task's id and URI are kept, and a missing task leaves the URI null.
        this.taskUri = orig.getTask() != null ? orig.getTask().getUri() : null;
        this.created = orig.getCreated();
        this.expire = orig.getExpire();
        this.logFile = orig.getLogFile();
        this.logUrl = orig.getLogUrl();
        this.summary = orig.getSummary();
        // A new TreeMap, so addSubResult on this builder writes to its own map, not to the one
        // taken from orig.
        this.results = orig.getResults() == null ? null : new TreeMap<>(orig.getResults());
        this.testInstance = orig.getTestInstance();
        this.uri = orig.getUri();
    }

    @JsonLdObjects.ReferenceSetter(objectClass = Task.class)
    public ResultBuilder setTask(Task task) {
        // The task must be non-null, since task.getId() is called on it directly.
        this.taskId = task.getId();
        this.taskUri = task.getUri();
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

    @Override
    public ResultBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public ResultBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public ResultBuilder setSummary(Result.ResultStatus summary) {
        // Stores the constant in upper case, e.g. WARNING gives "WARNING", which getSummaryStatus
        // can turn back into the enum.
        this.summary = summary == null ? null : summary.toString().toUpperCase();
        return this;
    }

    public ResultBuilder setResults(Map<String, String> results) {
        // Copies the map, so later edits to the argument do not affect the builder; null clears
        // the results.
        this.results = results == null ? null : new TreeMap<>(results);
        return this;
    }

    public ResultBuilder setResults(SortedMap<String, String> results) {
        this.results = results == null ? null : new TreeMap<>(results);
        return this;
    }

    @JsonIgnore
    public ResultBuilder addSubResult(@NotNull String subResultName, @NotNull String subResultValue) {
        // The check ignores case, so "LOGURL" is also rejected with an unchecked exception, while
        // other keys are stored with their case as given.
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName + " is not a sub result. Use setLogFile() and setLogUrl() instead");
        }
        // Needed after setResults(null) or a copy from a Result without results.
        if (results == null) results = new TreeMap<>();
        // Adding a name twice keeps only the last value.
        results.put(subResultName, subResultValue);

        return this;
    }

    public ResultBuilder setTestInstanceId(Integer testInstanceId) {
        // Builds a stub test instance that carries only the id.
        this.testInstance = testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).create();
        return this;
    }

    @JsonLdObjects.ReferenceSetter(objectClass = TestInstance.class)
    public ResultBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @JsonIgnore
    public ResultBuilder setTestInstance(Integer testInstanceId, String testDefinitionId) {
        // When testInstanceId is null, testDefinitionId is ignored and the test instance is
        // cleared.
        this.testInstance = testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).setTestDefinition(testDefinitionId).create();
        return this;
    }



    @Override
    public ResultBuilder setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Result create() {
        // A Task is built only when taskId is set, so a task URI without an id is dropped.
        Task task = taskId == null ? null : new TaskBuilder().setId(taskId).setUri(taskUri).create();
        final Result res = new Result(id, task, created, expire, logFile, logUrl, summary, results, testInstance, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        return res;
    }

    @Override
    public Result createMinimized(JsonLdObjects.Minimization minimization) {

        // The task is always reduced to its id, whatever minimization is asked for.
        Task task = taskId == null ? null : new TaskBuilder().setId(taskId).setUri(taskUri).createMinimized(JsonLdObjects.Minimization.MINIMAL_ID_ONLY);

        // id and uri follow includeId, and the plain fields follow includeOtherProperties. The
        // test instance is kept when other properties or children are included. It is minimized
        // with the child minimization when includeChildren is set, otherwise to its id only.
        final Result res = new Result(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? task : null,
                minimization.includeOtherProperties() ? created : null,
                minimization.includeOtherProperties() ? expire : null,
                minimization.includeOtherProperties() ? logFile : null,
                minimization.includeOtherProperties() ? logUrl : null,
                minimization.includeOtherProperties() ? summary : null,
                minimization.includeOtherProperties() ? results : null,
                (minimization.includeOtherProperties() || minimization.includeChildren()) ?
                        (testInstance == null ? null : new TestInstanceBuilder(testInstance).createMinimized(minimization.includeChildren() ? minimization.getChildrenMinimization() : JsonLdObjects.Minimization.MINIMAL_ID_ONLY)) :
                        null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject()
        );
        return res;
    }



    @Override
    public Long getId() {
        return id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public URI getTaskUri() {
        return taskUri;
    }

    @JsonLdObjects.ReferenceGetter(objectClass = Task.class)
    public Task getTask() {
        if (taskId == null) return null;
        // Each call returns a new Task, so two calls give equal content but different objects.
        return new TaskBuilder().setId(taskId).setUri(taskUri).create();
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getExpire() {
        return expire;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getSummary() {
        return summary;
    }

    public Result.ResultStatus getSummaryStatus() {
        // valueOf throws IllegalArgumentException when summary, once upper-cased, names no
        // constant, e.g. "ok".
        return summary == null ? null : Result.ResultStatus.valueOf(summary.toUpperCase());
    }

    public SortedMap<String, String> getResults() {
        return results;
    }

    public String getSubResult(String subResultName) {
        // Returns null both when there is no map and when the name is absent.
        return results == null ? null : results.get(subResultName);
    }

    @JsonLdObjects.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public Integer getTestInstanceId() {
        // Null when no test instance is set.
        return testInstance == null ? null : testInstance.getId();
    }

    @Override
    public URI getUri() {
        return uri;
    }

}
