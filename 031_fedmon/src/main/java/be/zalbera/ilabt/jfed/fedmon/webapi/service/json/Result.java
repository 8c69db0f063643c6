/*
 * Result is the read-only JSON form of one test run: an id, a task reference, a test instance,
 * timestamps, log locations, a summary string, a sorted map of named sub-results, the testbeds
 * involved, and its own URI under "@id". Jackson builds instances through the annotated
 * constructor, and ResultBuilder in the same package builds them too. Getters marked for JSON
 * decide what is written, while the @JsonIgnore convenience getters reach into the task and test
 * instance and never return null collections. Equality and hashing compare task and test instance
 * by id only, so two results with differently filled nested objects can still be equal.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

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
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@FedmonApiCommon.FedmonObjectInfo(pathName = "result", builderClass = ResultBuilder.class)
public class Result implements FedmonApiCommon.FedmonFullObject<Long> {
    private final static Logger LOG = LoggerFactory.getLogger(Result.class);
    
    public enum ResultStatus {
        SUCCESS,
        FAILURE,
        WARNING,
        CANCELLED,
    }
    
    private final Long id;
    private final Task task;
    private final TestInstance testInstance;
    private final Timestamp created;
    private final Timestamp expire;
    private final String logFile;
    private final String logUrl;
    private final String summary;
    private final SortedMap<String, String> results;
    private final List<Testbed> testbeds;
    private final URI uri;
    
    /**
     * Package-private, so outside code gets instances from JSON or from ResultBuilder; the two
     * collections are wrapped read-only here, and a null collection stays null instead of becoming
     * empty.
     */
    @JsonCreator
    Result(@JsonProperty("id") Long id, 
            @JsonProperty("task") Task task,
            @JsonProperty("created") Timestamp created, 
            @JsonProperty("expire") Timestamp expire,
            @JsonProperty("logFile") String logFile, 
            @JsonProperty("logUrl") String logUrl, 
            @JsonProperty("summary") String summary,
            @JsonProperty("results") SortedMap<String, String>  results, 
            @JsonProperty("testInstance") TestInstance testInstance, 
            @JsonProperty("testbeds") List<Testbed> testbeds, 
            @JsonProperty("@id") URI uri) {
        this.id = id;
        this.task = task;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        this.results = results == null ? null : Collections.unmodifiableSortedMap(results);
        this.testInstance = testInstance;
        this.testbeds = testbeds == null ? null : Collections.unmodifiableList(testbeds);
        this.uri = uri;
    }

    @Override
    @JsonProperty
    public Long getId() {
        return id;
    }

    /**
     * Yields null when there is no test instance, so callers need no null check on testInstance
     * first.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        return testInstance == null ? null : testInstance.getId();
    }

    @JsonProperty
    public TestInstance getTestInstance() {
        return testInstance;
    }
    
    @JsonProperty
    Task getTask() {
        return task;
    }


    @JsonIgnore
    public Long getTaskId() {
        return task == null ? null : task.getId();
    }

    
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getCreated() {
        return created;
    }
    
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    public String getLogFile() {
        return logFile;
    }

    @JsonProperty
    public String getLogUrl() {
        return logUrl;
    }
    
    @JsonProperty
    public String getSummary() {
        return summary;
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        return testInstance == null ? null : testInstance.getTestDefinitionId();
    }

    @JsonIgnore
    public String getTestVersion() {
        return testInstance == null ? null : testInstance.getTestVersion();
    }

    @JsonIgnore
    public String getTestName() {
        return testInstance == null ? null : testInstance.getName();
    }

    @JsonIgnore
    public Boolean getTestInstanceEnabled() {
        return testInstance == null ? null : testInstance.getEnabled();
    }
    
    @JsonIgnore
    public SortedMap<String, String> getResults() {
        if (results == null) { // may not return null to not get NullPointerExceptions!
            return Collections.emptySortedMap();
        }
        return results;
    }
    /**
     * Feeds the "results" JSON key: an empty map becomes null, and the NON_NULL rule on the class
     * then drops the key, so empty and absent results both serialize as no key at all.
     */
    @JsonProperty("results")
    private SortedMap<String, String> getResultsForJson() {
        if (results != null && results.isEmpty()) {
            return null; // this will make it leave identifier out from JSON!
        }
        return results;
    }

    /**
     * The summary is upper-cased before lookup, so "warning" gives WARNING; text matching none of
     * the four names makes valueOf throw IllegalArgumentException, and a null summary gives null.
     */
    @JsonIgnore
    public ResultStatus getSummaryStatus() {
        if (summary == null) {
            return null;
        }
        return ResultStatus.valueOf(summary.toUpperCase());
    }
    
    @JsonIgnore
    public String getSubResult(String subResultName) {
        return getResults().get(subResultName);
    }
    
    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long  fallback) {
        return getLongSubResult(subResultName, fallback, fallback);
    }
    
    /**
     * A missing key returns notPresentFallback, and text that Long.parseLong rejects is logged and
     * returns parseFallback; for example "42" gives 42, while "4.2" or "" give parseFallback.
     */
    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long  notPresentFallback, Long parseFallback) {
        String raw = getSubResult(subResultName);
        if (raw == null) {
            return notPresentFallback;
        } else {
            try {
                return Long.parseLong(raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing Long subresult \""+subResultName+"\": \"" + raw +"\"", e);
                return parseFallback;
            }
        }
    }

    @JsonIgnore
    public Set<String> getSubResultKeys() {
        return getResults().keySet();
    }

    /**
     * Like getResults, this replaces a null list with an empty one, so callers can iterate without
     * a null check.
     */
    @JsonIgnore
    public List<Testbed> getTestbeds() {
        if (testbeds == null) {
            return Collections.emptyList();
        }
        return testbeds;
    }
    /**
     * Same trick as getResultsForJson: an empty list is turned into null so the "testbeds" key is
     * omitted.
     */
    @JsonProperty("testbeds")
    private List<Testbed> getTestbedsForJson() {
        if (testbeds != null && testbeds.isEmpty()) {
            return null;
        }
        return testbeds;
    }
    
    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }

    /**
     * Renders the pretty-printed JSON produced by the Dropwizard Jackson mapper; on a
     * serialization error it logs and returns a message with the id instead of throwing.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result "+getId()+" to JSON",e);
            return "Exception converting Result "+getId()+" to JSON: " + e.getMessage();
        }
    }

    /**
     * Results and testbeds are compared through their getters, which turn null into an empty
     * collection, so a null map equals an empty one; task and test instance count as equal when
     * their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (expire != null ? !expire.equals(result.expire) : result.expire != null) return false;
        if (id != null ? !id.equals(result.id) : result.id != null) return false;
        if (logFile != null ? !logFile.equals(result.logFile) : result.logFile != null) return false;
        if (logUrl != null ? !logUrl.equals(result.logUrl) : result.logUrl != null) return false;
        if (getResults() != null ? !getResults().equals(result.getResults()) : result.getResults() != null) return false;
        if (summary != null ? !summary.equals(result.summary) : result.summary != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(result.getTestInstanceId()) : result.getTestInstanceId() != null) return false;
        if (getTaskId() != null ? !getTaskId().equals(result.getTaskId()) : result.getTaskId() != null) return false;
        if (getTestbeds() != null ? !getTestbeds().equals(result.getTestbeds()) : result.getTestbeds() != null) return false;
        if (created != null ? !created.equals(result.created) : result.created != null) return false;
        return !(uri != null ? !uri.equals(result.uri) : result.uri != null);

    }

    /**
     * Uses the same fields and the same null-to-empty and id-only derivations as equals, so equal
     * results always give equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (getTaskId() != null ? getTaskId().hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result = 31 * result + (getResults() != null ? getResults().hashCode() : 0);
        result = 31 * result + (getTestbeds() != null ? getTestbeds().hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
    
    
}
