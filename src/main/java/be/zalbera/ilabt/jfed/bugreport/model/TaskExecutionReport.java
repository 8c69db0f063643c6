/*
 * Describes one task execution: a string id, a name, a state, a task class, start and stop
 * instants, the ids of the API calls it made, and a free-form stats map. Jackson creates it
 * through the string-id constructor, and a second constructor turns a numeric id into that string.
 * Dates are read with the RFC 3339 deserializer declared on the constructor parameters and written
 * with the matching serializer declared on the getters. equals compares all eight fields, while
 * hashCode uses only four of them.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One task run by a job (state), with the ids of the API calls it made. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class TaskExecutionReport {
    private final String id;
    private final String name;
    private final String state;
    private final String taskClass;
    private final Instant start;
    private final Instant stop;
    /**
     * Ids are stored as Integer objects, so equality uses the numeric value, and the list order
     * matters.
     */
    private final List<Integer> apiCallDetailIds;
    /**
     * The values are untyped, so after a JSON round trip they hold whatever Jackson makes of them,
     * for example Integer or Double for numbers.
     */
    private final Map<String, Object> stats;

    /**
     * This is the constructor Jackson uses. Missing keys give null, and nothing is validated or
     * copied.
     */
    @JsonCreator
    public TaskExecutionReport(@JsonProperty("id") String id,
                               @JsonProperty("name") String name,
                               @JsonProperty("state") String state,
                               @JsonProperty("taskClass") String taskClass,
                               @JsonProperty("start") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant start,
                               @JsonProperty("stop") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant stop,
                               @JsonProperty("apiCallDetailIds") List<Integer> apiCallDetailIds,
                               @JsonProperty("stats") Map<String, Object> stats) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.taskClass = taskClass;
        this.start = start;
        this.stop = stop;
        this.apiCallDetailIds = apiCallDetailIds;
        this.stats = stats;
    }

    /** For a task execution, whose id is a number. */
    public TaskExecutionReport(int id, String name, String state, String taskClass, Instant start, Instant stop,
                               List<Integer> apiCallDetailIds, Map<String, Object> stats) {
        // Delegates with the decimal string, so the numeric id 42 is stored and written to JSON as
        // "42".
        this(Integer.toString(id), name, state, taskClass, start, stop, apiCallDetailIds, stats);
    }

    @JsonProperty public String getId() { return id; }
    @JsonProperty public String getName() { return name; }
    @JsonProperty public String getState() { return state; }
    @JsonProperty public String getTaskClass() { return taskClass; }

    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getStart() { return start; }

    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getStop() { return stop; }

    @JsonProperty public List<Integer> getApiCallDetailIds() { return apiCallDetailIds; }
    @JsonProperty public Map<String, Object> getStats() { return stats; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskExecutionReport)) return false;
        final TaskExecutionReport t = (TaskExecutionReport) o;
        // Each field is compared with Objects.equals, so nulls are allowed, and the stats maps
        // compare entry by entry regardless of order.
        return Objects.equals(id, t.id) && Objects.equals(name, t.name) && Objects.equals(state, t.state)
                && Objects.equals(taskClass, t.taskClass) && Objects.equals(start, t.start) && Objects.equals(stop, t.stop)
                && Objects.equals(apiCallDetailIds, t.apiCallDetailIds) && Objects.equals(stats, t.stats);
    }

    @Override
    public int hashCode() {
        // Only id, name, start and the call ids are hashed. Because these are a subset of the
        // fields equals checks, equal reports still get equal hashes. Reports that differ only in
        // state, class, stop or stats share a hash bucket.
        return Objects.hash(id, name, start, apiCallDetailIds);
    }
}
