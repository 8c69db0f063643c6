/*
 * Holds one run of a test instance as a Jackson-mapped bean: its id, the test instance id, start,
 * deadline and stop timestamps, log, result id, run info, lifecycle state and a URI written as
 * "@id". Timestamps go through the RFC3339 serializer and deserializer named on the getters. The
 * Date overloads of the setters are hidden from JSON, so binding uses the Timestamp setters.
 * useImplicitState uses isExpired and the clock to move a task to EXPIRED or CANCELLED, filling
 * stop from the deadline. equals, hashCode and toString cover every field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
 * Fields that are null are left out of the JSON, so a task without a stop time has no "stop" key
 * at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task {
  private static final Logger LOG = LoggerFactory.getLogger(Task.class);
  /**
   * 1000 * 60 * 2 = 120000 milliseconds, which is two minutes.
   */
  public static long CREATED_TASK_DEADLINE_MILLIS = 1000 * 60 * 2;

  private Long id;
  private Integer testInstanceId;
  private Timestamp start;
  private Timestamp deadline;
  private Timestamp stop;
  private String log;
  private Long resultId;
  private String runInfo;
  private State state;

  private URI uri;

  public enum State {
    CREATED, RUNNING, EXPIRED, FINISHED, CANCELLING, CANCELLED
  }
  /**
   * Jackson uses this no-argument constructor and then fills the fields through the annotated
   * setters.
   */
  public Task(){

  }
  public void setId(Long id) {
    this.id = id;
  }
  public Task(Long id, Integer testInstanceId){
    this.id             = id;
    this.testInstanceId = testInstanceId;
  }

  public Task(Long id, Integer testInstanceId, Timestamp start, Timestamp deadline, Timestamp stop, String log, Long resultId, String runInfo, State state) {
    this.id             = id;
    this.testInstanceId = testInstanceId;
    this.start          = start;
    this.deadline       = deadline;
    this.stop           = stop;
    this.log            = log;
    this.resultId       = resultId;
    this.runInfo        = runInfo;
    this.state          = state;
  }

  /**
   * id is left null, and only the id of the given instance is kept. A null testinstance throws
   * NullPointerException.
   */
  public Task(TestInstance testinstance, Timestamp start, Timestamp deadline, Timestamp stop, String log, Long resultId, String runInfo, State state) {
    id             = null;
    testInstanceId = testinstance.getId();
    this.start     = start;
    this.deadline  = deadline;
    this.stop      = stop;
    this.log       = log;
    this.resultId  = resultId;
    this.runInfo   = runInfo;
    this.state     = state;
  }

  /**
   * The copy is shallow: both tasks share the same Timestamp and URI objects, so calling setTime
   * on one timestamp changes both tasks.
   */
  public Task(Task o) {
    id             = o.id;
    testInstanceId = o.testInstanceId;
    start          = o.start;
    deadline       = o.deadline;
    stop           = o.stop;
    log            = o.log;
    resultId       = o.resultId;
    runInfo        = o.runInfo;
    state          = o.state;
    uri            = o.uri;
  }

  @JsonProperty
  public Long getId() {
    return id;
  }

  @JsonProperty
  public Integer getTestInstanceId() {
    return testInstanceId;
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
  public Timestamp getDeadline(){ return deadline; }

  @JsonProperty("start")
  public void setStart(Timestamp start) {
    this.start = start;
  }

  @JsonProperty("deadline")
  public void setDeadline(Timestamp deadline){ this.deadline = deadline; }

  @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
  @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
  @JsonProperty
  public Timestamp getStop() {
    return stop;
  }

  @JsonProperty("stop")
  public void setStop(Timestamp stop) {
    this.stop = stop;
  }

  @JsonProperty
  public String getLog() {
    return log;
  }

  public void setLog(String log) {
    this.log = log;
  }

  @JsonProperty("@id")
  public URI getUri() {
    return uri;
  }

  public void setUri(URI uri) {
    this.uri = uri;
  }

  @JsonProperty
  public Long getResultId() {
    return resultId;
  }

  public void setResultId(Long resultId) {
    this.resultId = resultId;
  }

  @JsonProperty
  public String getRunInfo() {
    return runInfo;
  }

  public void setRunInfo(String runInfo) {
    this.runInfo = runInfo;
  }

  @JsonProperty
  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /**
   * State must be non-null, or isExpired throws. Deadline must be non-null for CREATED, RUNNING
   * and CANCELLING. Example: a RUNNING task with deadline 10:00, checked at 10:05 with stop null,
   * ends as EXPIRED with stop set to 10:00.
   */
  @JsonIgnore
  public void useImplicitState() {
    // isExpired is false for CANCELLING, so this branch never affects a cancelling task. After
    // this branch sets EXPIRED, the second check cannot match.
    if (isExpired()) {
      state = State.EXPIRED;
      if ((stop == null))
        stop = deadline;
    }

    // A CANCELLING task whose deadline has passed is treated as CANCELLED. An existing stop time
    // is kept, and a null one becomes the deadline.
    if ((state == State.CANCELLING) && (deadline.before(Clock.nowDate()))) {
      state = State.CANCELLED;
      if ((stop == null))
        stop = deadline;
    }
  }

  @JsonProperty("@type")
  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  @JsonProperty("@type")
  private void setClassName(String className) {
    if (!(this.getClass().getSimpleName()).equals(className))
      throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
  }

  /**
   * The Timestamp gets the Date's millisecond value. A null Date throws NullPointerException.
   */
  @JsonIgnore
  public void setStart(Date start) {
    this.start = new Timestamp(start.getTime());
  }
  @JsonIgnore
  public void setDeadline(Date deadline){ this.deadline = new Timestamp(deadline.getTime()); }
  @JsonIgnore
  public void setStop(Date stop) {
    this.stop = new Timestamp(stop.getTime());
  }
  
  /**
   * CREATED, RUNNING and CANCELLING count as active, and all other states do not. A null state
   * throws NullPointerException from the switch.
   */
  @JsonIgnore
  public boolean isInActiveState(){
    switch (state) {
      case RUNNING: return true;
      case CANCELLING: return true;
      case CREATED: return true;
      default: return false;
    }
  }
  
  @JsonIgnore
  public boolean isExpired() {
    switch (state) {

      // RUNNING falls through to the CREATED case and shares its deadline check.
      case RUNNING:

      case CREATED:
        Date now = Clock.nowDate();
        // The assert is checked only when assertions are enabled. Without it, a null deadline
        // makes now.after throw NullPointerException.
        assert(deadline!=null);
        // The comparison is strict, so at exactly the deadline millisecond the task is not yet
        // expired.
        return now.after(deadline);

      case CANCELLING:

        return false;

      case EXPIRED:

        return true;

      case FINISHED:

        return false;

      case CANCELLED:

        return false;

      // This case is reached only if State gains a value that is not listed above.
      default:

        throw new RuntimeException("state not handled: " + state);

    }
  }

  /**
   * A new ObjectMapper is built on each call. A serialization failure is logged and returned as
   * text rather than thrown.
   */
  @Override
  public String toString() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      LOG.error("Exception converting Task "+this.getId()+" to JSON",e);
      return "Exception converting Task "+this.getId()+" to JSON: "+e.getMessage();
    }
  }

  /**
   * A subclass instance never equals a Task, because the runtime classes must match. All ten
   * fields are compared, uri included.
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
    if (resultId != null ? !resultId.equals(task.resultId) : task.resultId != null) return false;
    if (runInfo != null ? !runInfo.equals(task.runInfo) : task.runInfo != null) return false;
    if (start != null ? !start.equals(task.start) : task.start != null) return false;
    if (testInstanceId != null ? !testInstanceId.equals(task.testInstanceId) : task.testInstanceId != null)
      return false;
    if (uri != null ? !uri.equals(task.uri) : task.uri != null) return false;

    return true;
  }

  /**
   * The same ten fields as equals are combined, so equal tasks always have equal hash codes.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (testInstanceId != null ? testInstanceId.hashCode() : 0);
    result = 31 * result + (start != null ? start.hashCode() : 0);
    result = 31 * result + (deadline != null ? deadline.hashCode() : 0);
    result = 31 * result + (stop != null ? stop.hashCode() : 0);
    result = 31 * result + (log != null ? log.hashCode() : 0);
    result = 31 * result + (resultId != null ? resultId.hashCode() : 0);
    result = 31 * result + (runInfo != null ? runInfo.hashCode() : 0);
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (uri != null ? uri.hashCode() : 0);
    return result;
  }

}
