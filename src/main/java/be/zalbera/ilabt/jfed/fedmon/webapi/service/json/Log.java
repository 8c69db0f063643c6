/*
 * Holds one log record of a monitoring run for the web API's JSON-LD exchange: its links to a Task
 * and a Result, start and stop times, live and complete flags, size, media type and a content URI.
 * Jackson builds instances through the annotated constructor, which hands off to the full
 * constructor that LogBuilder also calls, so every path ends in the same final-field assignment.
 * The @JsonProperty getters decide what is written. The is* and *Id helpers are @JsonIgnore'd so
 * they add no duplicate keys. Task and result go through dedicated link serializers and
 * deserializers, and @type is checked against the class name when read.
 */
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

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "log", builderClass = LogBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Log extends PrimaryIdObject<Long> {
  private static final Logger LOG = LoggerFactory.getLogger(Log.class);

  // TODO: check restrictions of name field
  // TODO: is name field "Nullable"?
  private final String name;

  private final Task task;
  private final Result result;
  private final Timestamp startTime;
  private final Timestamp stopTime;
  private final Boolean live;
  private final Boolean complete;

  private final Long size;

  private final LogMediaType mediaType;

  private final URI content;

  // Each constant carries the HTTP media type string used to translate between enum values and
  // Content-Type style strings.
  public enum LogMediaType {
    TEXT("text/plain"),
    JSON("application/json"),
    XML("application/xml"),
    HTML("text/html"),
    BINARY("application/octet-stream");

    private final String httpMediaTypeString;

    LogMediaType(String httpMediaTypeString) {
      this.httpMediaTypeString = httpMediaTypeString;
    }

    public String getHttpMediaTypeString() {
      return httpMediaTypeString;
    }

    /**
     * Matching is a case-insensitive prefix test in declaration order, so "Application/JSON;
     * charset=utf-8" yields JSON. The first match wins, and null is returned when nothing matches.
     * A null argument throws NullPointerException at toLowerCase.
     */
    public static LogMediaType byHttpMediaType(String httpMediaTypeString) {
      for (LogMediaType logMediaType : values()) {
        if (httpMediaTypeString.toLowerCase().startsWith(logMediaType.getHttpMediaTypeString().toLowerCase()))
          return logMediaType;
      }
      return null;
    }

    /**
     * Upper-cases the name before valueOf, so "json" gives JSON. It takes constant names, not
     * media type strings, and an unknown name throws IllegalArgumentException.
     */
    public static LogMediaType caseInsensitiveValueOf(String v) {
      return valueOf(v.toUpperCase());
    }
  }

  // Jackson entry point: the JSON-LD "@id" key supplies uri, and the embedding flag comes from
  // JsonLdObjectsMetaData rather than from the input.
  @JsonCreator
  Log(@JsonProperty("id") Long id,
      @JsonProperty("name") String name,
      @JsonProperty("task") Task task,
      @JsonProperty("result") Result result,
      @JsonProperty("startTime") Timestamp startTime,
      @JsonProperty("stopTime") Timestamp stopTime,
      @JsonProperty("live") Boolean live,
      @JsonProperty("complete") Boolean complete,
      @JsonProperty("size") Long size,
      @JsonProperty("mediaType") LogMediaType mediaType,
      @JsonProperty("content") URI content,
      @JsonProperty("@id") URI uri) {

    this(id, name, task, result, startTime, stopTime, live, complete, size, mediaType, content, uri,
            JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
  }

  // Package-private and without validation, so any field may be null. LogBuilder.create and
  // createMinimized reach it directly with their own embedding flag.
  Log(Long id, String name, Task task, Result result, Timestamp startTime, Timestamp stopTime, Boolean live, Boolean complete, Long size, LogMediaType mediaType, URI content, URI uri, boolean serializeAsEmbeddedObject) {
        super(id, uri, serializeAsEmbeddedObject);
    this.name = name;
    this.task = task;
    this.result = result;
    this.startTime = startTime;
    this.stopTime = stopTime;
    this.live = live;
    this.complete = complete;
    this.size = size;
    this.mediaType = mediaType;
    this.content = content;
  }

  @Override
  @JsonProperty
  public Long getId() {
    return id;
  }

  @JsonProperty
  public String getName() {
    return name;
  }

  // The task is written through NeverEmbedParentLinkSerializer and read back through
  // TaskDeserializer, so both sides of the link format must change together.
  @JsonProperty
  @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
  @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
  public Task getTask() {
    return task;
  }

  // Returns null when no task is set. @JsonIgnore keeps this derived value out of the JSON, since
  // the task link already carries it.
  @JsonIgnore
  public Long getTaskId() {
    return task == null ? null : task.getId();
  }

  @JsonProperty
  @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
  @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
  public Result getResult() {
    return result;
  }

  @JsonIgnore
  public Long getResultId() {
    return result == null ? null : result.getId();
  }

  // Both timestamps use the RFC 3339 serializer and deserializer pair, so the written and accepted
  // formats stay symmetric.
  @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
  @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
  @JsonProperty
  public Timestamp getStartTime() {
    return startTime;
  }

  @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
  @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
  @JsonProperty
  public Timestamp getStopTime() {
    return stopTime;
  }

  @JsonProperty
  public Boolean getLive() {
    return live;
  }

  // Same boxed value as getLive, possibly null. @JsonIgnore stops Jackson from seeing two
  // accessors for one "live" property.
  @JsonIgnore
  public Boolean isLive() {
    return live;
  }

  @JsonProperty
  public Boolean getComplete() {
    return complete;
  }

  @JsonIgnore
  public Boolean isComplete() {
    return complete;
  }

  @JsonProperty
  public LogMediaType getMediaType() {
    return mediaType;
  }

  @JsonProperty
  public Long getSize() {
    return size;
  }

  @JsonProperty
  public URI getContent() {
    return content;
  }

  @Override
  @JsonProperty("@id")
  public URI getUri() {
    return uri;
  }

  

  // Writes the runtime simple class name, "Log" here, as the JSON-LD @type.
  @Override
  @JsonProperty("@type")
  public String getClassName() {
    return getClass().getSimpleName();
  }

  // Jackson calls this private setter when @type is present in the input. Any value other than the
  // simple class name, e.g. "Task", aborts deserialization with IllegalArgumentException.
  @JsonProperty("@type")
  private void setClassName(String className) {
    if (!getClass().getSimpleName().equals(className))
      throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
  }

  // The exact getClass check means a subclass instance never equals a Log. All twelve fields take
  // part, including id and uri, so two logs differing only in "@id" are unequal.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Log log = (Log) o;

    if (size != null ? !size.equals(log.size) : log.size != null) return false;
    if (complete != null ? !complete.equals(log.complete) : log.complete != null) return false;
    if (content != null ? !content.equals(log.content) : log.content != null) return false;
    if (id != null ? !id.equals(log.id) : log.id != null) return false;
    if (name != null ? !name.equals(log.name) : log.name != null) return false;
    if (live != null ? !live.equals(log.live) : log.live != null) return false;
    if (result != null ? !result.equals(log.result) : log.result != null) return false;
    if (startTime != null ? !startTime.equals(log.startTime) : log.startTime != null) return false;
    if (stopTime != null ? !stopTime.equals(log.stopTime) : log.stopTime != null) return false;
    if (task != null ? !task.equals(log.task) : log.task != null) return false;
    if (mediaType != null ? !mediaType.equals(log.mediaType) : log.mediaType != null) return false;
    if (uri != null ? !uri.equals(log.uri) : log.uri != null) return false;

    return true;
  }

  // Combines the same twelve fields as equals with the 31-multiplier scheme, null counting as 0.
  // Equal logs therefore hash alike, and the two methods must be changed together.
  @Override
  public int hashCode() {
    int hash = id != null ? id.hashCode() : 0;
    hash = 31 * hash + (task != null ? task.hashCode() : 0);
    hash = 31 * hash + (result != null ? result.hashCode() : 0);
    hash = 31 * hash + (name != null ? name.hashCode() : 0);
    hash = 31 * hash + (startTime != null ? startTime.hashCode() : 0);
    hash = 31 * hash + (stopTime != null ? stopTime.hashCode() : 0);
    hash = 31 * hash + (live != null ? live.hashCode() : 0);
    hash = 31 * hash + (complete != null ? complete.hashCode() : 0);
    hash = 31 * hash + (size != null ? size.hashCode() : 0);
    hash = 31 * hash + (content != null ? content.hashCode() : 0);
    hash = 31 * hash + (mediaType != null ? mediaType.hashCode() : 0);
    hash = 31 * hash + (uri != null ? uri.hashCode() : 0);
    return hash;
  }

  // Builds a fresh ObjectMapper per call and pretty-prints through the same annotations as the API
  // output. A serialization failure is logged and returned as text instead of thrown, so toString
  // never propagates it.
  @Override
  public String toString() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      LOG.error("Exception converting Log " + id + " to JSON", e);
      return "Exception converting Log " + id + " to JSON: " + e.getMessage();
    }
  }
}
