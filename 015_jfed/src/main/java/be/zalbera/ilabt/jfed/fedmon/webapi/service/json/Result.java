/*
 * Carries one test run outcome between the web API and its clients as Jackson-mapped JSON. It
 * holds links to the task and test instance, creation and expiry timestamps, the log location, a
 * summary status string, a map of named sub-results and a list of testbeds. FedmonLogic builds a
 * first version when a task starts, with an expire time taken from the test's cron schedule, and
 * later calls fill in the summary and sub-results. Sub-results are read back as strings or as
 * parsed longs, and the summary can be handled as the ResultStatus enum. Null fields are left out
 * of the JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO used for jackson based de/serialization
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Result {
    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    /**
     * Null until assigned; with NON_NULL inclusion, a Result without an id has no "id" key in its
     * JSON.
     */
    private Long id;

    private Integer testInstanceId;
    private Long taskId;
    private Timestamp created;
    private Timestamp expire;
    private String logFile;
    private String logUrl;

    private String summary;
    /**
     * Named sub-results as strings; may be null until addSubResult creates it or a setter or
     * constructor supplies one.
     */
    private Map<String, String> results;

    private List<Testbed> testbeds;

    private URI uri;

    private String testDefinitionName;
    private String testVersion;
    private String testName;
    private Boolean testInstanceEnabled;

    /**
     * Typed view of summary: setSummary(ResultStatus) stores the constant name, and
     * getSummaryStatus parses it back.
     */
    public enum ResultStatus {
        SUCCESS,
        FAILURE,
        WARNING,
        CANCELLED;
    }

    public Result() {
        //no-arg constructor (used by jackson)
    }

    /**
     * Same as the constructor below but without an id. Both store the results map as passed,
     * without copying, unlike setResults.
     */
    public Result(
            Long taskId,
            Timestamp created,
            Timestamp expire,
            String logFile, String logUrl, String summary,
            Map<String, String> results,
            Integer testInstanceId,
            String testDefinitionName,
            String testVersion,
            String testName,
            Boolean testInstanceEnabled
    ) {
        this.taskId = taskId;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        this.results = results;

        this.testInstanceId = testInstanceId;
        this.testDefinitionName = testDefinitionName;
        this.testVersion = testVersion;
        this.testName = testName;
        this.testInstanceEnabled = testInstanceEnabled;
    }

    public Result(
            Long id,
            Long taskId,
            Timestamp created,
            Timestamp expire,
            String logFile, String logUrl, String summary,
            Map<String, String> results,
            Integer testInstanceId,
            String testDefinitionName,
            String testVersion,
            String testName,
            Boolean testInstanceEnabled
    ) {
        this.id = id;

        this.taskId = taskId;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        this.results = results;

        this.testInstanceId = testInstanceId;
        this.testDefinitionName = testDefinitionName;
        this.testVersion = testVersion;
        this.testName = testName;
        this.testInstanceEnabled = testInstanceEnabled;
    }


    @JsonProperty
    public Long getId() {
        return id;
    }

    @JsonProperty
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("testinstance")
    public Integer getTestInstanceId() {
        return testInstanceId;
    }

    @JsonProperty("testinstance")
    public void setTestInstanceId(Integer testInstanceId) {
        this.testInstanceId = testInstanceId;
    }

    @JsonProperty("taskid")
    public Long getTaskId() {
        return taskId;
    }

    @JsonProperty("taskid")
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * created and expire use the RFC 3339 serializer and deserializer classes on both getter and
     * setter, so reading and writing use the same text form.
     */
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty("created")
    public Timestamp getCreated() {
        return created;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty("created")
    public void setCreated(Timestamp created) {
        this.created = created;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getExpire() {
        return expire;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public void setExpire(Timestamp expire) {
        this.expire = expire;
    }

    @JsonProperty
    public String getLogFile() {
        return logFile;
    }

    @JsonProperty
    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    @JsonProperty
    public String getLogUrl() {
        return logUrl;
    }

    @JsonProperty
    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    @JsonProperty
    public String getSummary() {
        return summary;
    }

    @JsonProperty
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @JsonProperty("testdefinitionname")
    public String getTestDefinitionName() {
        return testDefinitionName;
    }

    @JsonProperty("testdefinitionname")
    public void setTestDefinitionName(String testDefinitionName) {
        this.testDefinitionName = testDefinitionName;
    }

    @JsonProperty("testversionname")
    public String getTestVersion() {
        return testVersion;
    }

    @JsonProperty("testversionname")
    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    @JsonProperty("testname")
    public String getTestName() {
        return testName;
    }

    @JsonProperty("testname")
    public void setTestName(String testName) {
        this.testName = testName;
    }

    @JsonProperty
    public Boolean getTestInstanceEnabled() {
        return testInstanceEnabled;
    }

    @JsonProperty
    public void setTestInstanceEnabled(Boolean testInstanceEnabled) {
        this.testInstanceEnabled = testInstanceEnabled;
    }

    @JsonProperty
    public Map<String, String> getResults() {
        return results;
    }

    @JsonProperty
    public void setResults(Map<String, String> results) {
        // Copies into a new map, so later changes to the caller's map do not show here.
        // A null argument throws NullPointerException.
        this.results = new HashMap<>(results);
    }

    /**
     * Ignored by Jackson so that the JSON "summary" value binds only through the String setter.
     * Stores name(), e.g. WARNING becomes "WARNING"; a null status throws NullPointerException.
     */
    @JsonIgnore
    public void setSummary(ResultStatus summary) {
        this.summary = summary.name();
    }

    @JsonIgnore
    public ResultStatus getSummaryStatus() {
        // No summary yet gives null rather than an exception.
        if (summary == null) {
            return null;
        }
        // Upper-cases first, so "success" and "Success" both map to SUCCESS. Any other text, such
        // as "error", makes valueOf throw IllegalArgumentException.
        return ResultStatus.valueOf(summary.toUpperCase());
    }

    @JsonIgnore
    public String getSubResult(String name) {
        // Needs results to be set; unlike addSubResult, this does not create the map. Returns null
        // for an unknown name, which getLongSubResult treats as missing.
        return results.get(name);
    }

    @JsonIgnore
    public Long getLongSubResult(String name, Long fallback) {
        // Uses one fallback for both a missing value and a value that does not parse.
        return getLongSubResult(name, fallback, fallback);
    }

    @JsonIgnore
    public Long getLongSubResult(String name, Long fallbackMissing, Long fallbackFormatError) {
        // Trace: "42" returns 42, no entry returns fallbackMissing, and "42ms" makes parseLong
        // fail, so the error is logged and fallbackFormatError is returned.
        String valueStr = getSubResult(name);
        if (valueStr == null) {
            return fallbackMissing;
        }
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Long subresult \"" + name + "\": \"" + valueStr + "\"", e);
            return fallbackFormatError;
        }
    }

    @JsonIgnore
    public Set<String> getSubResultKeys() {
        // Returns the map's live key set, not a copy, so it reflects later addSubResult calls;
        // needs results to be set.
        return results.keySet();
    }

    @JsonIgnore
    public void addSubResult(String subResultName, String subResultValue) {
        // logFile and logUrl have their own fields, so these names are refused as sub-results in
        // any letter case, such as "LOGURL", which keeps them out of the map.
        if (subResultName.equalsIgnoreCase("logFile") || subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName + " is not a sub result. Use setLogFile() and setLogUrl() instead");
        }
        // Creates the map lazily so that a Result made by the no-arg constructor can take
        // sub-results.
        if (results == null) {
            results = new HashMap<>();
        }
        // An existing entry with the same name is replaced.
        results.put(subResultName, subResultValue);
    }

    @JsonProperty
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    @JsonProperty
    public void setTestbeds(List<Testbed> testbeds) {
        // Stores an unmodifiable copy, so neither the caller's list nor callers of getTestbeds()
        // can change it. A null list throws NullPointerException from the ArrayList copy.
        this.testbeds = Collections.unmodifiableList(new ArrayList<>(testbeds));
    }

    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @JsonProperty("@id")
    public void setUri(URI uri) {
        this.uri = uri;
    }

    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    @Override
    public String toString() {
        // Pretty-printed JSON of the same properties the API writes. On failure the error is
        // logged with the id, and a message string is returned instead of an exception.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result " + getId() + " to JSON", e);
            return "Exception converting Result " + getId() + " to JSON: " + e.getMessage();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares all fifteen fields null-safely, including uri and testbeds. hashCode below
        // folds the same fifteen fields with the usual 31 multiplier, so equal objects hash
        // equally.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (expire != null ? !expire.equals(result.expire) : result.expire != null) return false;
        if (id != null ? !id.equals(result.id) : result.id != null) return false;
        if (logFile != null ? !logFile.equals(result.logFile) : result.logFile != null) return false;
        if (logUrl != null ? !logUrl.equals(result.logUrl) : result.logUrl != null) return false;
        if (results != null ? !results.equals(result.results) : result.results != null) return false;
        if (summary != null ? !summary.equals(result.summary) : result.summary != null) return false;
        if (taskId != null ? !taskId.equals(result.taskId) : result.taskId != null) return false;
        if (testDefinitionName != null ? !testDefinitionName.equals(result.testDefinitionName) : result.testDefinitionName != null)
            return false;
        if (testInstanceEnabled != null ? !testInstanceEnabled.equals(result.testInstanceEnabled) : result.testInstanceEnabled != null)
            return false;
        if (testName != null ? !testName.equals(result.testName) : result.testName != null) return false;
        if (testVersion != null ? !testVersion.equals(result.testVersion) : result.testVersion != null) return false;
        if (testbeds != null ? !testbeds.equals(result.testbeds) : result.testbeds != null) return false;
        if (testInstanceId != null ? !testInstanceId.equals(result.testInstanceId) : result.testInstanceId != null) return false;
        if (created != null ? !created.equals(result.created) : result.created != null) return false;
        if (uri != null ? !uri.equals(result.uri) : result.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (testInstanceId != null ? testInstanceId.hashCode() : 0);
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (testDefinitionName != null ? testDefinitionName.hashCode() : 0);
        result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
        result = 31 * result + (testName != null ? testName.hashCode() : 0);
        result = 31 * result + (testInstanceEnabled != null ? testInstanceEnabled.hashCode() : 0);
        result = 31 * result + (results != null ? results.hashCode() : 0);
        result = 31 * result + (testbeds != null ? testbeds.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
}
