/*
 * Mutable fluent builder for Log: each setter stores one value and returns this, and create or
 * createMinimized copies the stored values into the package-private Log constructor. The copy
 * constructor loads every field from an existing Log, so one can change a few values and create
 * again. The id and uri fields come from PrimaryIdObjectBuilder. The Reference annotations expose
 * task and result to JsonLdObjectsMetaData as object references.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Log.class)
public class LogBuilder extends PrimaryIdObjectBuilder<Long, Log, LogBuilder> {
  private static final Logger LOG = LoggerFactory.getLogger(LogBuilder.class);

  // TODO: check restrictions of name field
  // TODO: is name field "Nullable"?
  private String name;

  private Task task;
  private Result result;
  private Timestamp startTime;
  private Timestamp stopTime;
  private Boolean live;
  private Boolean complete;
  private Long size;
  private Log.LogMediaType mediaType;
  private URI content;



  /**
   * Only complete gets a default (false). Every other field stays null and is omitted by Log's
   * NON_NULL output unless set.
   */
  public LogBuilder() {
    complete = false;
  }

  /**
   * Copies references, not contents: the new builder shares the same Task, Result and Timestamp
   * objects as orig. It keeps orig's complete value even when that is null.
   */
  public LogBuilder(Log orig) {
    id = orig.getId();
    task = orig.getTask();
    result  = orig.getResult();
    startTime = orig.getStartTime();
    name = orig.getName();
    stopTime = orig.getStopTime();
    live = orig.getLive();
    complete = orig.getComplete();
    size = orig.getSize();
    mediaType = orig.getMediaType();
    content = orig.getContent();
    uri = orig.getUri();
  }

  @Override
  public LogBuilder setId(Long id) {
    this.id = id;
    return this;
  }

  @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class, name = "task")
  public LogBuilder setTask(Task task) {
    this.task = task;
    return this;
  }

  /**
   * A non-null id is wrapped in a Task built by TaskBuilder with only that id set. Null clears the
   * task.
   */
  public LogBuilder setTaskId(Long taskId) {
    this.task = taskId==null ? null : new TaskBuilder().setId(taskId).create();
    return this;
  }

  @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class, name = "result")
  public LogBuilder setResult(Result result) {
    this.result = result;
    return this;
  }

  /**
   * Same as setTaskId, producing a Result holding only the given id.
   */
  public LogBuilder setResultId(Long resultId) {
    this.result = resultId==null ? null : new ResultBuilder().setId(resultId).create();
    return this;
  }

  public LogBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public LogBuilder setStartTime(Timestamp startTime) {
    this.startTime = startTime;
    return this;
  }

  public LogBuilder setStopTime(Timestamp stopTime) {
    this.stopTime = stopTime;
    return this;
  }

  public LogBuilder setLive(Boolean live) {
    this.live = live;
    return this;
  }

  public LogBuilder setComplete(Boolean complete) {
    this.complete = complete;
    return this;
  }

  public LogBuilder setSize(Long size) {
    this.size = size;
    return this;
  }

  public LogBuilder setMediaType(Log.LogMediaType mediaType) {
    this.mediaType = mediaType;
    return this;
  }

  /**
   * valueOf is case-sensitive and takes constant names, so "JSON" works but "json" or
   * "application/json" throw IllegalArgumentException. The assert only runs with assertions
   * enabled.
   */
  public LogBuilder setMediaType(String mediaType) {
    this.mediaType = mediaType == null ? null : Log.LogMediaType.valueOf(mediaType);
    assert(mediaType == null) == (this.mediaType == null);
    return this;
  }

  public LogBuilder setContent(URI content) {
    this.content = content;
    return this;
  }

  @Override
  public LogBuilder setUri(URI uri) {
    this.uri = uri;
    return this;
  }

  @Override
  public Log create() {
    // The embedding flag comes from the base builder's non-minimized default rather than a caller
    // choice.
    return new Log(id, name, task, result, startTime, stopTime, live, complete, size, mediaType, content, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
  }

  @Override
  public Log createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
    return new Log(
            (minimization.includeId() ? id : null),
            (minimization.includeOtherProperties() ? name : null),
            (minimization.includeOtherProperties() ? task : null),
            (minimization.includeOtherProperties() ? result : null),
            (minimization.includeOtherProperties() ? startTime : null),
            (minimization.includeOtherProperties()  ? stopTime : null),
            (minimization.includeOtherProperties()? live : null),
            (minimization.includeOtherProperties() ? complete : null),
            (minimization.includeOtherProperties() ? size : null),
            (minimization.includeOtherProperties() ? mediaType : null),
            (minimization.includeOtherProperties() ? content : null),
            (minimization.includeId() ? uri : null),
            (minimization.serializeAsEmbeddedObject())
    );
  }

  @Override
  public Long getId() {
    return id;
  }

  @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class, name = "task")
  public Task getTask() {
    return task;
  }

  @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class, name = "result")
  public Result getResult() {
    return result;
  }

  /**
   * Derived from the stored Result, so it is null until a result or result id is set.
   */
  public Long getResultId() {
    return result != null ? result.getId() : null;
  }

  public Long getTaskId() {
    return task != null ? task.getId() : null;
  }

  public Timestamp getStartTime() {
    return startTime;
  }

  public String getName() {
    return name;
  }

  public Timestamp getStopTime() {
    return stopTime;
  }

  public Boolean getLive() {
    return live;
  }

  public Boolean getComplete() {
    return complete;
  }

  public Long getSize() {
    return size;
  }

  public Log.LogMediaType getMediaType() {
    return mediaType;
  }

  public URI getContent() {
    return content;
  }

  @Override
  public URI getUri() {
    return uri;
  }
}
