/*
 * ResultBuilder collects the fields of a Result in mutable form and turns them into immutable
 * Result objects through create, or through createMinimized when only some fields should be kept.
 * The task is held only as an id and URI, and each time one is needed a new Task is built from
 * just those two values. A copy constructor lets an existing Result be loaded, changed and
 * rebuilt. Sub-results are kept in a TreeMap, so key order in the built result is sorted, and most
 * setters return the builder so calls can be chained.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass = Result.class)
public class ResultBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Long, Result> {
    private Long id;
    private Long taskId;
    private URI taskUri;
    private Timestamp created;
    private Timestamp expire;
    private String logFile;
    private String logUrl;
    private String summary;
    private SortedMap<String, String> results;
    private List<Testbed> testbeds;
    private TestInstance testInstance;
    private URI uri;

    /**
     * Starts with an empty map and an empty list, so addSubResult and the getters work before any
     * setter is called.
     */
    public ResultBuilder() {
        results = new TreeMap<>();
        testbeds = new ArrayList<>();
    }
    
    /**
     * Result.getResults and Result.getTestbeds never return null, so both collections here are
     * always fresh mutable copies, even when the original had none.
     */
    public ResultBuilder(Result orig) {
        id = orig.getId();
        taskId = orig.getTaskId();
        taskUri = orig.getTask() == null ? null : orig.getTask().getUri();
        created = orig.getCreated();
        expire = orig.getExpire();
        logFile = orig.getLogFile();
        logUrl = orig.getLogUrl();
        summary = orig.getSummary();
        results = orig.getResults() == null ? null : new TreeMap<>(orig.getResults());
		testbeds = orig.getTestbeds() == null ? null : new ArrayList<>(orig.getTestbeds());
        testInstance = orig.getTestInstance();
        uri = orig.getUri();
    }


    /**
     * The task must not be null, since its id and URI are read at once; only those two values are
     * kept.
     */
    @FedmonApiCommon.ReferenceSetter(objectClass = Task.class)
    public ResultBuilder setTask(Task task) {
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

    /**
     * Enum names are already upper case, so SUCCESS is stored as "SUCCESS"; a null status clears
     * the summary.
     */
    public ResultBuilder setSummary(Result.ResultStatus summary) {
        this.summary =  summary == null ? null : summary.toString().toUpperCase();
        return this;
    }
    
    /**
     * With a plain Map the copy uses the natural String key order.
     */
    public ResultBuilder setResults(Map<String, String> results) {
        this.results = results == null ? null : new TreeMap<>(results);
        return this;
    }
    /**
     * Chosen when the argument's static type is SortedMap; the TreeMap copy then keeps that map's
     * comparator and key order.
     */
    public ResultBuilder setResults(SortedMap<String, String> results) {
        this.results = results == null ? null : new TreeMap<>(results);
        return this;
    }

    @FedmonApiCommon.ReferenceListSetter(objectClass = Testbed.class)
    public ResultBuilder setTestbeds(List<Testbed> testbeds) {
        this.testbeds = testbeds == null ? null : new ArrayList<>(testbeds);
        return this;
    }
    
    /**
     * The names "logFile" and "logUrl" are refused in any letter case, so "LOGURL" also throws,
     * because those values have their own fields; a repeated name replaces the earlier value.
     */
    @JsonIgnore
    public ResultBuilder addSubResult(String subResultName, String subResultValue) {
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName+" is not a sub result. Use setLogFile() and setLogUrl() instead");
        }
        // The map is recreated here because setResults(null) may have cleared it.
        if (results == null) {
            results = new TreeMap<>();
        }
        results.put(subResultName, subResultValue);
        return this;
    }

    /**
     * Builds a new TestInstance holding only these five values, with the test definition given by
     * its id.
     */
    public ResultBuilder setTestInstance(Integer testInstanceId, String testDefinitionId, String testVersion, String testName, Boolean testInstanceEnabled) {
        this.testInstance = new TestInstanceBuilder()
                .setId(testInstanceId)
                .setName(testName)
                .setTestDefinition(testDefinitionId)
                .setTestVersion(testVersion)
                .setEnabled(testInstanceEnabled)
                .create();
        return this;
    }
    
    public ResultBuilder setTestInstance(Integer testInstanceId, TestDefinition testDefinition, String testVersion, String testName, Boolean testInstanceEnabled) {
        this.testInstance = new TestInstanceBuilder()
                .setId(testInstanceId)
                .setName(testName)
                 .setTestDefinition(testDefinition)
                .setTestVersion(testVersion)
                .setEnabled(testInstanceEnabled)
                .create();
        return this;
    }

    @FedmonApiCommon.ReferenceSetter(objectClass = TestInstance.class)
    public ResultBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @Override
    public ResultBuilder setId(Long id) {
        this.id = id;
        return this;
    }
    
    /**
     * A Task object is made only when a task id is set, so a URI without an id yields no task; the
     * results map and testbeds list are passed as they are held here.
     */
    @Override
    public Result create() {
        Task task = taskId == null ? null :  new TaskBuilder().setId(taskId).setUri(taskUri).create();

        Result res = new Result(
                id, 
                task,
                created, expire, logFile, logUrl, summary, results, testInstance, testbeds, uri);

        return res;
    }
    
    @Override
    public Result createMinimized(FedmonApiCommon.Minimization minimization) {
        Task task = taskId == null ? null :  new TaskBuilder().setId(taskId).setUri(taskUri).create();

        Result res = new Result(
                    minimization.includeId()              ? id                : null,
                    minimization.includeOtherProperties() ? task              : null,
                    minimization.includeOtherProperties() ? created           : null,
                    minimization.includeOtherProperties() ? expire            : null,
                    minimization.includeOtherProperties() ? logFile           : null,
                    minimization.includeOtherProperties() ? logUrl            : null,
                    minimization.includeOtherProperties() ? summary           : null,
                    minimization.includeOtherProperties() ? results           : null,
                    minimization.includeOtherProperties() ? testInstance      : null,
                    minimization.includeOtherProperties() ? testbeds          : null,
                    minimization.includeId()              ? uri               : null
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

    /**
     * Returns a new Task built from the stored id and URI on each call, or null when no task id is
     * set.
     */
    @FedmonApiCommon.ReferenceGetter(objectClass = Task.class)
    public Task getTask() {
        if (taskId == null) {
            return null;
        }
        return  new TaskBuilder().setId(taskId).setUri(taskUri).create();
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
        return summary == null ? null : Result.ResultStatus.valueOf(summary.toUpperCase());
    }
    
    /**
     * Unlike Result.getResults, this can return null after setResults(null).
     */
    public SortedMap<String, String> getResults() {
        return results;
    }
    
    public String getSubResult(String subResultName) {
        return results == null ? null : results.get(subResultName);
    }

    @FedmonApiCommon.ReferenceListGetter(objectClass = Testbed.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    @FedmonApiCommon.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public Integer getTestInstanceId() {
        return testInstance == null ? null : testInstance.getId();
    }

    @Override
    public URI getUri() {
        return uri;
    }
}
