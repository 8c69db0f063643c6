/*
 * Log is an immutable, JSON-mapped record of one task log. It holds the log's owning task and
 * result, its start and stop times, its live and complete flags, its size, its media type, a
 * content URI and its own "@id" URI. Jackson reads it through the annotated constructor and writes
 * it through the annotated getters, leaving null fields out and ignoring any incoming "@context".
 * The "@type" property is written as the simple class name and checked on read. The nested
 * LogMediaType enum maps HTTP media type strings onto the few kinds of log content the object can
 * describe.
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

import java.net.URI;
import java.sql.Timestamp;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a task log.
 *
 * Immutable.
 *
 * Also see {@link LogBuilder}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@FedmonApiCommon.FedmonObjectInfo(
        pathName = "log",
        builderClass = LogBuilder.class
)
public class Log implements FedmonApiCommon.FedmonFullObject<Long> {
    /**
     * Used only by toString, to record a JSON conversion failure.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Log.class);

    private final Long id;
    private final String name;
    /**
     * Written and read through the Task link serializer and deserializer named on getTask, not as
     * a plain nested object.
     */
    private final Task task;
    private final Result result;

    /**
     * Both times go through the RFC 3339 timestamp serializer and deserializer named on their
     * getters.
     */
    private final Timestamp startTime;
    private final Timestamp stopTime;

    /**
     * Boxed, so a log may leave live or complete unset; the class enforces no relation between
     * them.
     */
    private final Boolean live;
    private final Boolean complete;
    private final Long size;
    private final LogMediaType mediaType;

    private final URI content;

    private final URI uri;

    /**
     * Each constant wraps a JAX-RS MediaType and caches its string form, so byHttpMediaType can
     * compare strings without rebuilding them.
     */
    public enum LogMediaType {
        TEXT(MediaType.TEXT_PLAIN_TYPE),
        JSON(MediaType.APPLICATION_JSON_TYPE),
        XML(MediaType.APPLICATION_XML_TYPE),
        HTML(MediaType.TEXT_HTML_TYPE),
        BINARY(MediaType.APPLICATION_OCTET_STREAM_TYPE);

        private final String httpMediaTypeString;
        private final MediaType httpMediaTypeJerseyEnum;

        LogMediaType(MediaType httpMediaTypeJerseyEnum) {
            this.httpMediaTypeJerseyEnum = httpMediaTypeJerseyEnum;
            // The string is taken once from MediaType.toString, for example "text/plain" for TEXT,
            // and byHttpMediaType reuses it.
            this.httpMediaTypeString = httpMediaTypeJerseyEnum.toString();
        }

        public String getHttpMediaTypeString() {
            return httpMediaTypeString;
        }

        public MediaType getHttpMediaTypeJerseyEnum() {
            return httpMediaTypeJerseyEnum;
        }

        /**
         * Matching is a case-insensitive prefix test in declaration order, so parameters are
         * tolerated: "Text/Plain; charset=UTF-8" starts with "text/plain" and gives TEXT. A type
         * with no matching constant, such as "image/png", returns null, and the argument must not
         * be null because it is lowercased directly.
         */
        public static LogMediaType byHttpMediaType(String httpMediaTypeString) {
            for (LogMediaType logMediaType : values()) {
                if (httpMediaTypeString.toLowerCase().startsWith(logMediaType.getHttpMediaTypeString().toLowerCase())) {
                    return logMediaType;
                }
            }
            return null;
        }
    }

    /**
     * The only constructor is package-private and is used by Jackson and by code in this package.
     * It stores every argument as given, with no validation, and any of them may be null.
     */
    @JsonCreator
    Log(
            @JsonProperty("id")
                    Long id,
            @JsonProperty("name")
                    String name,
            @JsonProperty("task")
                    Task task,
            @JsonProperty("result")
                    Result result,
            @JsonProperty("startTime")
                    Timestamp startTime,
            @JsonProperty("stopTime")
                    Timestamp stopTime,
            @JsonProperty("live")
                    Boolean live,
            @JsonProperty("complete")
                    Boolean complete,
            @JsonProperty("size")
                    Long size,
            @JsonProperty("mediaType")
                    LogMediaType mediaType,
            @JsonProperty("content")
                    URI content,
            @JsonProperty("@id")
                    URI uri
    ) {
        this.id = id;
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
        this.uri = uri;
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

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializer.TaskDeserializer.class)
    @JsonSerialize(using = FedmonFullObjectLinkSerializer.TaskSerializer.class)
    public Task getTask() {
        return task;
    }
    /**
     * Returns the owning task's id without exposing the task to JSON, or null when no task is set.
     */
    @JsonIgnore
    public Long getTaskId()   { return task==null?null:task.getId();   }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializer.ResultDeserializer.class)
    @JsonSerialize(using = FedmonFullObjectLinkSerializer.ResultSerializer.class)
    public Result getResult() {
        return result;
    }
    @JsonIgnore
    public Long getResultId()   { return result==null?null:result.getId();   }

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
    /**
     * Returns the same boxed value as getLive and is hidden from JSON so the property is written
     * once; callers that unbox it must handle null.
     */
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

    @JsonProperty("@type")
    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("unused")
    @JsonProperty("@type")
    private void setClassName(String className) {
        if (!this.getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two logs are equal only when all twelve fields match, with null matching null. The task
        // and result comparisons depend on their own equals.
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

        if (uri != null ? !uri.equals(log.uri):log.uri!=null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same twelve fields as equals with the usual multiply-by-31 step, so equal logs
        // hash alike.
        int hash = id != null? id.hashCode() : 0;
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
        hash = 31 * hash + (uri!=null?uri.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Pretty-printed JSON, built with a fresh ObjectMapper on each call.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // On failure, the error is logged and a message string is returned instead of
            // throwing, so toString never propagates the exception.
            LOG.error("Exception converting Log " + id + " to JSON", e);
            return "Exception converting Log " + id + " to JSON: " + e.getMessage();
        }
    }
}
