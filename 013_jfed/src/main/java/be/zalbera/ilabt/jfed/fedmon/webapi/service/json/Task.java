/*
 * Holds one immutable run of a test instance as a JSON-LD object that Jackson reads and writes:
 * its timing, log, run info, lifecycle state, and links to its test instance and its result.
 * Instances come from the Jackson constructor or from TaskBuilder. Both constructors go through
 * the full constructor, which stores an extra flag that tells the JSON-LD serializers whether to
 * embed the object. isInActiveState and isExpired read the state field, and isExpired also
 * compares the deadline with Clock. equals and hashCode compare the linked test instance and
 * result by id only.
 */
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjects.JsonLdObjectInfo(pathName = "task", builderClass = TaskBuilder.class)
public class Task implements JsonLdObjects.LdObjectWithId<Long>{
    private static final Logger LOG = LoggerFactory.getLogger(Task.class);

    /** Amount of millis that a created task is allowed to be alive. */
    public static long CREATED_TASK_DEADLINE_MILLIS = 2*60*1000; //2 minutes

    /** Same as CREATED_TASK_DEADLINE_MILLIS, but when TestRun is created from a stress test */
    public static long STRESSTEST_CREATED_TASK_DEADLINE_MILLIS = 2*60*60*1000; //2 hours


    /**
     * isInActiveState counts CREATED, RUNNING and CANCELLING as active; isExpired can only turn
     * true by the clock in CREATED and RUNNING.
     */
    public static enum State {
        /** An evtMgr created this task, but the Instance has not yet been reported */
        CREATED,
        /** This task is reported to be running */
        RUNNING,
        /** The deadline has passed, but the task was still running at that time.
         * Result and/or stop will probably be missing. */
        EXPIRED,
        /** Task is reported to be finished */
        FINISHED,
        /** an evtMgr cancelled this task, but no answer from instance yet (= still running) */
        CANCELLING,
        /** an evtMgr cancelled this task and instance reported back that is was cancelled */
        CANCELLED
    }

    private final Long id;
    /**
     * Written as a link to the parent object, and compared in equals and hashCode only through its
     * id.
     */
    private final TestInstance testInstance;
    private final Timestamp start;
    private final Timestamp deadline;
    private final Timestamp stop;
    private final String log;
    /**
     * Always written as a link and never embedded; compared in equals only through its id.
     */
    private final Result result;
    private final String runInfo;
    private final Task.State state;
    private final URI uri;

    /**
     * Not read from JSON and not part of equals or hashCode; it only steers how the JSON-LD
     * serializers write this object.
     */
    private final boolean serializeInfo_SerializeAsEmbeddedObject;


    @JsonCreator
    Task(
            @JsonProperty("id")                 Long id,
            @JsonProperty("testInstance")       TestInstance testInstance,
            @JsonProperty("start")              Timestamp start,
            @JsonProperty("deadline")           Timestamp deadline,
            @JsonProperty("stop")               Timestamp stop,
            @JsonProperty("log")                String log,
            @JsonProperty("result")             Result result,
            @JsonProperty("runInfo")            String runInfo,
            @JsonProperty("state")              Task.State state,
            @JsonProperty("@id")                URI uri) {
        this(id, testInstance, start, deadline, stop, log, result, runInfo, state, uri,
                // embedding info for objects created by Jackson
                JsonLdObjects.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Stores every argument as given without checks, so any field may be null; isInActiveState and
     * isExpired, however, need a non-null state.
     */
    Task(Long id, TestInstance testInstance, Timestamp start, Timestamp deadline, Timestamp stop, String log, Result result, String runInfo, Task.State state, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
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
        this.serializeInfo_SerializeAsEmbeddedObject = serializeInfo_SerializeAsEmbeddedObject;
    }


    @Override @JsonProperty
    public Long getId() {
        return id;
    }

    /**
     * Returns null when no test instance is linked, instead of failing.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        return testInstance==null?null:testInstance.getId();
    }
    @JsonIgnore
    public URI getTestInstanceUri() {
        return testInstance==null?null:testInstance.getUri();
    }

    /**
     * Reading the JSON yields a full TestInstance, while writing it gives only a parent link; the
     * getter is package-private so that TaskBuilder can copy it.
     */
    @JsonProperty @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class) // we want full instance
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }

    /**
     * The same RFC 3339 serializer and deserializer pair is used for start, deadline and stop, so
     * the string format round-trips.
     */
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

    @Override @JsonProperty("@id")
    public URI getUri() { return uri; }
    @Override
    public boolean getSerializeAsEmbeddedObject() { return this.serializeInfo_SerializeAsEmbeddedObject; }


    /**
     * The deserializer builds a full Result, but output only ever holds a link to it.
     */
    @JsonProperty @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class) // we want full result
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    Result getResult() {
        return result;
    }

    @JsonIgnore
    public Long getResultId() {
        return result==null?null:result.getId();
    }
    @JsonIgnore
    public URI getResultUri() {
        return result==null?null:result.getUri();
    }

    @JsonProperty
    public String getRunInfo() {
        return runInfo;
    }

    @JsonProperty
    public Task.State getState() {
        return state;
    }

    @Override @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @SuppressWarnings("unused")
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
    }

    /**
     * A null state makes the switch throw NullPointerException; the final throw is reached only if
     * a new State constant is added without a case here.
     */
    @JsonIgnore
    public boolean isInActiveState() {
        switch (state) {

            case CREATED:
                return true;
            case RUNNING:
                return true;
            case EXPIRED:
                return false;
            case FINISHED:
                return false;
            case CANCELLING:
                return true;
            case CANCELLED:
                return false;
        }
        // should not happen, but java ide wants this...
        throw new RuntimeException("state not handled: " + state);
    }

    /**
     * In CREATED and RUNNING the task counts as expired only once the current time is strictly
     * after the deadline; for example, with a deadline of 10:00:00, a call at 10:00:01 returns
     * true and one at exactly 10:00:00 returns false. The asserts run only when assertions are
     * enabled. EXPIRED always returns true, and the finished and cancel states return false even
     * past the deadline.
     */
    @JsonIgnore
    public boolean isExpired() {
        switch (state) {

            case CREATED:
                Date now = Clock.nowDate();
                assert(deadline!=null);
                return now.after(deadline);
            case RUNNING:
                Date now2 = Clock.nowDate();
                assert(deadline!=null);
                return now2.after(deadline);
            case EXPIRED:
                return true;
            case FINISHED:
                return false;
            case CANCELLING:
                return false;
            case CANCELLED:
                return false;
        }
        // should not happen, but java ide wants this...
        throw new RuntimeException("state not handled: " + state);
    }

    /**
     * Builds a new ObjectMapper on each call and pretty-prints the same annotated JSON. A
     * conversion failure is logged and returned as text rather than thrown.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Task " + this.getId() + " to JSON", e);
            return "Exception converting Task " + this.getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * The linked test instance and result are compared by id only, so two tasks that link
     * different objects with the same ids are equal; the embedding flag is ignored.
     */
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
        if (getResultId() != null ? !getResultId().equals(task.getResultId()) : task.getResultId() != null)
            return false;
        if (runInfo != null ? !runInfo.equals(task.runInfo) : task.runInfo != null) return false;
        if (start != null ? !start.equals(task.start) : task.start != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(task.getTestInstanceId()) : task.getTestInstanceId() != null) return false;
        if (uri != null ? !uri.equals(task.uri) : task.uri != null) return false;

        return true;
    }

    /**
     * Uses exactly the fields and linked ids that equals compares, so equal tasks get equal
     * hashes.
     */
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
