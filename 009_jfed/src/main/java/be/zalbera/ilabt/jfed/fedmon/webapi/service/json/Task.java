package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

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

/**
 * a Task is an object describing information about a test that is scheduled to run in the near future or is currently running or has run recently.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "task", builderClass = TaskBuilder.class)
public class Task implements JsonLdObjects.LdObjectWithId<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Task.class);

    //to initialize tasks, we will set a hard deadline from the creation time:
    public static long CREATED_TASK_DEADLINE_MILLIS = 2 * 60 * 1000;//2 * 60 * 1000 is 2 minutes
    /**
     * 120 * 60 * 1000 = 7,200,000 ms. Both deadline fields are public and non-final, so they can
     * be reassigned at runtime.
     */
    public static long STRESSTEST_CREATED_TASK_DEADLINE_MILLIS = 120 * 60 * 1000;//2 hours

    /**
     * CREATED, RUNNING and CANCELLING count as active in isInActiveState(). For CREATED and
     * RUNNING, isExpired() also checks the deadline.
     */
    public enum State {
        /**
         * newly created task, that isn't running yet and hasn't expired yet.
         */
        CREATED,
        /**
         * the task has been started
         */
        RUNNING,
        /**
         * the created or running task has not completed while the deadline passed.
         */
        EXPIRED,
        /**
         * the task execution has finished within the deadline.
         */
        FINISHED,
        /**
         * the task has been requested to be cancelled, but the state can still change as long as the cancel is not executed yet.
         */
        CANCELLING,
        /**
         * the task has expired somewhere during the cancelling phase and the task has been cancelled.
         */
        CANCELLED,
    }

    private final Long id;
    private final TestInstance testInstance;
    private final Timestamp start;
    private final Timestamp deadline;
    private final Timestamp stop;
    private final String log;
    private final Result result;
    private final String runInfo;
    private final State state;
    private final URI uri;


    /**
     * The constructor is package-private, so code outside this package builds tasks through
     * TaskBuilder. Values are stored as given, with no null or state checks.
     */
    @JsonCreator
    Task(@JsonProperty("id") Long id,
         @JsonProperty("testInstance") TestInstance testInstance,
         @JsonProperty("start") Timestamp start,
         @JsonProperty("deadline") Timestamp deadline,
         @JsonProperty("stop") Timestamp stop,
         @JsonProperty("log") String log,
         @JsonProperty("result") Result result,
         @JsonProperty("runInfo") String runInfo,
         @JsonProperty("state") State state,
         @JsonProperty("@id") URI uri) {
        this.id = id;
        this.testInstance = testInstance;
        this.start = start;
        this.deadline = deadline;
        this.stop = stop;
        this.log = log;
        this.result = result;
        this.runInfo = runInfo;
        this.state = state;
        this.uri = uri;
    }

    @Override
    @JsonProperty
    public Long getId() {
        return id;
    }

    /**
     * Not serialized. This is derived from the nested test instance, and is null when there is
     * none.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        return testInstance == null ? null : testInstance.getId();
    }

    @JsonIgnore
    public URI getTestInstanceUri() {
        return testInstance == null ? null : testInstance.getUri();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = FedmonFullObjectLinkSerializers.TestInstanceSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStart() {
        return start;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getDeadline() {
        return deadline;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStop() {
        return stop;
    }

    @JsonProperty
    public String getLog() {
        return log;
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean getSerializeAsEmbeddedObject() {
        // Always false, so a Task is never embedded inside another object.
        return false;
    }

    @JsonProperty
    Result getResult() {
        return result;
    }

    @JsonIgnore
    public Long getResultId() {
        return result == null ? null : result.getId();
    }
    @JsonIgnore
    public URI getResultUri() {
        return result == null ? null : result.getUri();
    }

    @JsonProperty
    public String getRunInfo() {
        return runInfo;
    }

    @JsonProperty
    public State getState() {
        return state;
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
     * this returns true if state is CREATED or RUNNING or CANCELLING
     *
     * @return true if the task is in the created, running or cancelling state.
     */
    @JsonIgnore
    public boolean isInActiveState() {
        // The switch throws a NullPointerException when state is null.
        switch (state) {
            case RUNNING:
            case CANCELLING:
            case CREATED:
                return true;
            default:
                return false;
        }
    }

    /**
     * for CREATED and RUNNING tasks this checks whether the deadline has passed, for all other states it uses the state.
     *
     * @return true if the task is in EXPIRED state, or is created or running with its deadline passed
     */
    @JsonIgnore
    public boolean isExpired() {
        // The comparison is strict, so a task whose deadline equals the current Clock time is not
        // yet expired. CREATED and RUNNING need a non-null deadline: without assertions, a null
        // one fails in Date.after. A null state throws before any branch runs.
        switch (state) {
            case RUNNING:
            case CREATED:
                Date now = Clock.nowDate();
                assert(deadline != null);
                return now.after(deadline);
            case CANCELLING:
                return false;
            case EXPIRED:
                return true;
            case FINISHED:
                return false;
            case CANCELLED:
                return false;
            default:
                throw new RuntimeException("state not handled: " + state);
        }
    }

    @Override
    public String toString() {
        // A new mapper is made on every call. JSON errors are logged and returned as text rather
        // than thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Task " + getId() + " to JSON", e);
            return "Exception converting Task " + getId() + " to JSON: " + e.getMessage();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        // The test instance and result are compared by id only, so tasks whose references carry
        // different detail are still equal. hashCode uses the same fields, which keeps it
        // consistent with this.
        if (state != null ? !state.equals(task.state) : task.state != null) return false;
        if (deadline != null ? !deadline.equals(task.deadline) : task.deadline != null) return false;
        if (stop != null ? !stop.equals(task.stop) : task.stop != null) return false;
        if (id != null ? !id.equals(task.id) : task.id != null) return false;
        if (log != null ? !log.equals(task.log) : task.log != null) return false;
        if (getResultId() != null ? !getResultId().equals(task.getResultId()) : task.getResultId() != null) return false;
        if (runInfo != null ? !runInfo.equals(task.runInfo) : task.runInfo != null) return false;
        if (start != null ? !start.equals(task.start) : task.start != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(task.getTestInstanceId()) : task.getTestInstanceId() != null)
            return false;
        if (uri != null ? !uri.equals(task.uri) : task.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (deadline != null ? deadline.hashCode() : 0);
        result = 31 * result + (stop != null ? stop.hashCode() : 0);
        result = 31 * result + (log != null ? log.hashCode() : 0);
        result = 31 * result + (getResultId() != null ? getResultId().hashCode() : 0);
        result = 31 * result + (runInfo != null ? runInfo.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
}
