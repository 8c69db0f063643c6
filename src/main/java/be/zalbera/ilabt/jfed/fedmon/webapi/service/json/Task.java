/*
 * Immutable JSON-LD record of one run of a test instance: the linked test instance and result,
 * start, deadline and stop timestamps, the log, run info and a lifecycle `State`. Jackson builds
 * it through the `@JsonCreator` constructor. Timestamps are written and read as RFC 3339, and the
 * test instance and result travel as links rather than full objects. `isInActiveState` and
 * `isExpired` derive status from `state`, and for created or running tasks also compare `Clock`'s
 * current time with the deadline. `equals` and `hashCode` compare the linked test instance and
 * result only by their ids.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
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

import java.net.URI;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "task", builderClass= TaskBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Task extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Task.class);

    // Adding a value needs a new case in `isExpired`, which otherwise throws for it, and a
    // decision in `isInActiveState`, which treats unlisted values as inactive.
    public enum State {
        CREATED,
        RUNNING,
        EXPIRED,
        FINISHED,
        CANCELLING,
        CANCELLED
    }

    // 2*60*1000 = 120,000 ms. Both constants are public and non-final.
    public static long CREATED_TASK_DEADLINE_MILLIS = 2*60*1000; // 2 minutes
    // 120*60*1000 = 7,200,000 ms.
    public static long STRESSTEST_CREATED_TASK_DEADLINE_MILLIS = 120*60*1000; // 2hours





    private final TestInstance testInstance;
    private final Timestamp start;
    private final Timestamp deadline;
    private final Timestamp stop;
    private final String log;
    private final Result result;
    private final String runInfo;
    private final State state;


    // Used by Jackson: JSON `@id` becomes `uri`, and the embed flag comes from
    // `mustSerializeAsEmbeddedObjectForJacksonConstructor()` instead of from the JSON.
    @JsonCreator
    Task(
            @JsonProperty("id") Long id,
            @JsonProperty("testInstance") TestInstance testInstance,
            @JsonProperty("start") Timestamp start,
            @JsonProperty("deadline") Timestamp deadline,
            @JsonProperty("stop") Timestamp stop,
            @JsonProperty("log") String log,
            @JsonProperty("result") Result result,
            @JsonProperty("runInfo") String runInfo,
            @JsonProperty("state") State state,
            @JsonProperty("@id") URI uri) {
        this(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    // Stores each value as given, with no null checks or defaults; the flag is handed to
    // `PrimaryIdObject`.
    Task(
            Long id,
            TestInstance testInstance,
            Timestamp start,
            Timestamp deadline,
            Timestamp stop,
            String log,
            Result result,
            String runInfo,
            State state,
            URI uri,
            boolean serializeInfoSerializeAsEmbeddedObject
    ) {
        super(id, uri, serializeInfoSerializeAsEmbeddedObject);
        this.testInstance = testInstance;
        this.start = start;
        this.deadline = deadline;
        this.stop = stop;
        this.log = log;
        this.result = result;
        this.runInfo = runInfo;
        this.state = state;
    }

    // Null-safe id of the linked test instance; `equals` and `hashCode` use this instead of the
    // whole object.
    @JsonIgnore
    public Integer getTestInstanceId() {
        return testInstance==null ? null : testInstance.getId();
    }

    @JsonIgnore
    public URI getTestInstanceUri() {
        return testInstance==null ? null : testInstance.getUri();
    }

    // Package-private yet marked `@JsonProperty`, so Jackson still writes it, as a parent link,
    // and reads it back through the `TestInstance` link deserializer.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getStart() {
        return start;
    }
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getDeadline() {
        return deadline;
    }
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getStop() {
        return stop;
    }
    @JsonProperty
    public String getLog() {
        return log;
    }



    // Always written as a link, never as an embedded result object.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    Result getResult() {
        return result;
    }

    @JsonIgnore
    public Long getResultId() {
        return result==null ? null : result.getId();
    }

    @JsonIgnore
    public URI getResultUri() {
        return result==null ? null : result.getUri();
    }


    @JsonProperty
    public String getRunInfo() {
        return runInfo;
    }
    @JsonProperty
    public State getState() {
        return state;
    }


    // `CREATED`, `RUNNING` and `CANCELLING` count as active. A null `state` makes the switch throw
    // `NullPointerException`.
    @JsonIgnore
    public boolean isInActiveState() {
        switch (state) {
            case RUNNING:
            case CANCELLING:
            case CREATED:
                return true;
            default:
                return false;
        }
    }

    // For `CREATED` and `RUNNING`, expiry is strictly "now is after the deadline": at exactly the
    // deadline the result is false, and one millisecond later it is true. With assertions off, a
    // null deadline fails in `Date.after` instead of at the assert. `EXPIRED` always returns true,
    // and the other states return false.
    @JsonIgnore
    public boolean isExpired() {
        switch (state) {
            case RUNNING:
            case CREATED: {
                Date now = Clock.nowDate();
                assert deadline!=null;
                return now.after(deadline);
            }

            case CANCELLING:
                return false;

            case EXPIRED:
                return true;
            case FINISHED:
                return false;

            case CANCELLED:
                return false;
        }
        // Reached only by a `State` value with no case above; a null state has already thrown at
        // the switch.
        throw new RuntimeException("state not handled: "+state);
    }


    // Pretty-prints the task as JSON with a new plain `ObjectMapper` on every call. On a
    // serialization error it logs and returns a message instead of throwing, so `toString` never
    // fails.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Task "+ getId() +" to JSON", e);

            return "Exception converting Task "+ getId()+" to JSON: "+e.getMessage();
        }
    }

    // Requires the exact same class, so subclass instances are never equal. The linked test
    // instance and result are compared only by id: two tasks linking different objects that share
    // an id count as equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        if (state != null ? !state.equals(task.state) : task.state != null) return false;
        if (deadline != null ? !deadline.equals(task.deadline) : task.deadline != null) return false;
        if (stop != null ? !stop.equals(task.stop) : task.stop != null) return false;
        if (id != null ? !id.equals(task.id) : task.id != null) return false;
        if (log != null ? !log.equals(task.log) : task.log != null) return false;
        if (getResultId() != null ? !getResultId().equals(task.getResultId()) : task.getResultId() != null) return false;
        if (runInfo != null ? !runInfo.equals(task.runInfo) : task.runInfo != null) return false;
        if (start != null ? !start.equals(task.start) : task.start != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(task.getTestInstanceId()) : task.getTestInstanceId() != null) return false;
        if (uri != null ? !uri.equals(task.uri) : task.uri != null) return false;

        return true;
    }

    // Hashes the same fields as `equals`, linked objects again by id, with null counting as 0 and
    // each step multiplying by 31. This keeps equal tasks with equal hash codes.
    @Override
    public int hashCode() {
        int result1 = id != null ? id.hashCode() : 0;
        result1 = 31 * result1 + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result1 = 31 * result1 + (start != null ? start.hashCode() : 0);
        result1 = 31 * result1 + (deadline != null ? deadline.hashCode() : 0);
        result1 = 31 * result1 + (stop != null ? stop.hashCode() : 0);
        result1 = 31 * result1 + (log != null ? log.hashCode() : 0);
        result1 = 31 * result1 + (getResultId() != null ? getResultId().hashCode() : 0);
        result1 = 31 * result1 + (runInfo != null ? runInfo.hashCode() : 0);
        result1 = 31 * result1 + (state != null ? state.hashCode() : 0);
        result1 = 31 * result1 + (uri != null ? uri.hashCode() : 0);
        return result1;
    }
}
