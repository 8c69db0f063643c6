package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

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
import java.util.Set;
import java.util.SortedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = "@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "result",
        builderClass = ResultBuilder.class
, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Result extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    public enum ResultStatus {
        SUCCESS(0), FAILURE(3), WARNING(1), CANCELLED(2);

        /** higher is worse: success, warning, cancelled, failure */
        private final int severity;

        ResultStatus(int severity) {
            this.severity = severity;
        }

        public boolean isWorseThan(ResultStatus other) {
            return other == null || severity > other.severity;
        }
    }

    @Nullable
    private final Task task;
    @Nullable
    private final TestInstance testInstance;
    @Nullable
    private final TestDefinition testDefinition;
    @Nullable
    private final Timestamp created;
    @Nullable
    private final Timestamp expire;
    @Nullable
    private final String logFile;
    @Nullable
    private final String logUrl;
    @Nullable
    private final String summary;
    @Nullable
    private final SortedMap<String, Object> results;
    @Nullable
    private final boolean serializeAsEmbeddedObject;


    /**
     * Jackson entry point. The embedded-object flag cannot come from JSON, so it is taken from
     * JsonLdObjects instead.
     */
    @JsonCreator
    Result(@JsonProperty("id") @Nullable Long id,
           @JsonProperty("task") @Nullable Task task,
           @JsonProperty("created") @Nullable Timestamp created,
           @JsonProperty("expire") @Nullable Timestamp expire,
           @JsonProperty("logFile") @Nullable String logFile,
           @JsonProperty("logUrl") @Nullable String logUrl,
           @JsonProperty("summary") @Nullable String summary,
           @JsonProperty("results") @Nullable SortedMap<String, Object> results,
           @JsonProperty("testInstance") @Nullable TestInstance testInstance,
           @JsonProperty("testDefinition") @Nullable TestDefinition testDefinition,
           @JsonProperty("@id") @Nullable URI uri) {
        this(id,
                task,
                created,
                expire,
                logFile,
                logUrl,
                summary,
                results,
                testInstance,
                testDefinition,
                uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor()
        );
    }

    Result(@Nullable Long id,
           @Nullable Task task,
           @Nullable Timestamp created,
           @Nullable Timestamp expire,
           @Nullable String logFile,
           @Nullable String logUrl,
           @Nullable String summary,
           @Nullable SortedMap<String, Object> results,
           @Nullable TestInstance testInstance,
           @Nullable TestDefinition testDefinition,
           @Nullable URI uri,
           boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
        this.task = task;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        // Stored as a read-only view, so callers cannot change the map through this object. It is
        // a view, not a copy.
        this.results = results == null ? null : Collections.unmodifiableSortedMap(results);
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
        this.serializeAsEmbeddedObject = serializeAsEmbeddedObject;
    }

    //region JsonProperties

    /**
     * @return The ID
     */
    @Override
    @JsonProperty
    public @Nullable Long getId() {
        return id;
    }

    /**
     * @return TestInstance ID
     */
    @JsonIgnore
    public @Nullable Integer getTestInstanceId() {
        // Null when there is no test instance, as in the other task and test instance accessors.
        return testInstance == null ? null : testInstance.getId();
    }

    /**
     * @return TestInstance Uri
     */
    @JsonIgnore
    public @Nullable URI getTestInstanceUri() {
        return testInstance == null ? null : testInstance.getUri();
    }

    public boolean mustPreventTestInstanceSerializeAsLink() {
        // False when there is no test instance, so a missing instance never blocks link
        // serialization.
        return testInstance == null ? false : testInstance.getSerializeAsEmbeddedObject();
    }

    /**
     * @return the TestInstance
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    @Nullable TestInstance getTestInstance() {
        return testInstance;
    }

    /**
     * @return Task
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    @Nullable Task getTask() {
        return task;
    }

    /**
     * @return Task ID
     */
    @JsonIgnore
    public @Nullable Long getTaskId() {
        return task == null ? null : task.getId();
    }

    /**
     * @return Task Uri
     */
    @JsonIgnore
    public @Nullable URI getTaskUri() {
        return task == null ? null : task.getUri();
    }


    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public @Nullable Timestamp getCreated() {
        return created;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public @Nullable Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    public @Nullable String getLogFile() {
        return logFile;
    }

    @JsonProperty
    public @Nullable String getLogUrl() {
        return logUrl;
    }

    @JsonProperty
    public @Nullable String getSummary() {
        return summary;
    }

    /**
     * Never null: absent results come back as an empty map, so callers can iterate without a null
     * check.
     */
    @JsonIgnore
    public @NotNull SortedMap<String, Object> getResults() {
        if (results == null) return Collections.emptySortedMap();
        return results;
    }

    /**
     * An empty map is turned into null, so that NON_NULL drops the "results" key. Null and empty
     * results therefore give the same JSON.
     */
    @JsonProperty("results")
    private @Nullable SortedMap<String, Object> getResultsForJson() {
        if (results != null && results.isEmpty()) {
            return null;
        }
        return results;
    }

    /**
     * An empty map gives "{}", a JSON object like any other map, so ResultMapper reads it back as an
     * empty map. Null results are passed to Jackson, which writes "null".
     * Serialization errors are logged and rethrown unchecked.
     */
    @JsonIgnore
    public @NotNull String getResultsAsJsonString() {
        if (results != null && results.isEmpty()) {
            return "{}";
        }

        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(results);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonIgnore
    public @Nullable ResultStatus getSummaryStatus() {
        if (summary == null) return null;
        // Case is ignored, so "success" maps to SUCCESS. Any text that is not a ResultStatus name
        // throws IllegalArgumentException.
        return ResultStatus.valueOf(summary.toUpperCase());
    }

    @JsonIgnore
    public @Nullable Object getSubResult(@NotNull String subResultName) {
        return results == null ? null : results.get(subResultName);
    }

    @JsonIgnore
    public @Nullable String getStringSubResult(@NotNull String subResultName) {
        final Object o = getSubResult(subResultName);
        return o == null ? null : o.toString();
    }

    /**
     * The number at a path of nested sub results, e.g. ("count", "rawPCs", "available").
     * @return null if some part of the path is missing
     * @throws NumberFormatException if the value is no (integer) number
     */
    @JsonIgnore
    public @Nullable Long getNestedLongSubResult(@NotNull String... path) {
        Object o = results;
        for (String key : path) {
            if (!(o instanceof java.util.Map))
                return null;
            o = ((java.util.Map<?, ?>) o).get(key);
        }
        if (o == null)
            return null;
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
    }

    /**
     * Convenience method to parse a sub-result as Long.
     * It returns the given fallback when the subResultName is not present.
     * If it  fails to parse as Long, it returns the given fallback.
     * If the sub result is parsable as Long, it returns that number.
     *
     * @param subResultName name of the sub result to parse
     * @param fallback      fallback value for these cases:
     *                      fallback will be returned when the subResultName is not present.
     *                      if the sub result is not parsable as Long.
     * @return the long
     */
    @JsonIgnore
    public @Nullable Long getLongSubResult(@NotNull String subResultName, @Nullable Long fallback) {
        // The same fallback covers both a missing key and an unparsable value.
        return getLongSubResult(subResultName, fallback, fallback);
    }

    /**
     * Convenience method to parse a sub-result as Long.
     * It returns the given notPresentFallback when the subResultName is not present.
     * If it  fails to parse as Long, it returns the given parseFallback.
     * If the sub result is parsable as Long, it returns that number.
     *
     * @param subResultName     name of the sub result to parse
     * @param notPresentFallback fallback value when the subResultName is not present.
     * @param parseFallback     fallback value when the sub result is not parsable.
     * @return the long
     */
    @JsonIgnore
    public @Nullable Long getLongSubResult(@NotNull String subResultName, @Nullable Long notPresentFallback, @Nullable Long parseFallback) {
        // Example: "42" gives 42. A missing key gives notPresentFallback. "4x" is logged and gives
        // parseFallback.
        final String raw = getStringSubResult(subResultName);
        if (raw == null) return notPresentFallback;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Long subresult \"" + subResultName + "\": \"" + raw + "\"", e);
            return parseFallback;
        }
    }

    @JsonIgnore
    public @NotNull Set<String> getSubResultKeys() {
        // Built from getResults(), so this is empty rather than null when there are no results.
        return getResults().keySet();
    }

    @Override
    @JsonProperty("@id")
    public @Nullable URI getUri() {
        return uri;
    }

    

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    @SuppressWarnings("unused")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }
    //endregion

    @Override
    public String toString() {
        // Returns an error text instead of throwing, so logging a Result can never fail.
        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result " + getId() + " to JSON", e);
            return "Exception converting Result " + getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Equals method. Task and TestInstance are compared by their IDs only.
     *
     * @param o other object
     * @return result of the object equal check.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (expire != null ? !expire.equals(result.expire) : result.expire != null) return false;
        if (id != null ? !id.equals(result.id) : result.id != null) return false;
        if (logFile != null ? !logFile.equals(result.logFile) : result.logFile != null) return false;
        if (logUrl != null ? !logUrl.equals(result.logUrl) : result.logUrl != null) return false;
        if (getResults() != null ? !getResults().equals(result.getResults()) : result.getResults() != null) return false;
        if (summary != null ? !summary.equals(result.summary) : result.summary != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(result.getTestInstanceId()) : result.getTestInstanceId() != null)
            return false;
        if (getTaskId() != null ? !getTaskId().equals(result.getTaskId()) : result.getTaskId() != null) return false;
        if (created != null ? !created.equals(result.created) : result.created != null) return false;
        if (uri != null ? !uri.equals(result.uri) : result.uri != null) return false;

        return true;
    }

    /**
     * hashcode. Task and TestInstance are involved by their IDs only.
     *
     * @return hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same fields and ID-only references as equals, so equal objects get equal hash
        // codes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (getTaskId() != null ? getTaskId().hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result = 31 * result + (getResults() != null ? getResults().hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }


    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        return testDefinition == null ? null : testDefinition.getId();
    }
}
