/*
 * Immutable record of one captured log event: level, time, thread, logger name, formatted message
 * and an optional rendered stack trace. It is filled by LogLineDDBuilder or read back by Jackson
 * through the annotated constructor. It is serialized with null fields omitted, so a line without
 * a stack trace has no "stacktrace" key.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context"} )
public class LogLineDD implements DebugData {
    private static final Logger LOG = LoggerFactory.getLogger(LogLineDD.class);

    private final String level;
    private final Timestamp date;
    private final String thread;
    private final String loggerName;
    private final String message;
    // When the record is built from a logging event, this is null unless the event carried a
    // throwable.
    private final String stacktrace;

    @JsonCreator
    public LogLineDD(@JsonProperty("level") String level,
                   @JsonProperty("date") Timestamp date,
                   @JsonProperty("thread") String thread,
                   @JsonProperty("loggerName") String loggerName,
                   @JsonProperty("message") String message,
                   @JsonProperty("stacktrace") String stacktrace) {
        this.level = level;
        this.date = date;
        this.thread = thread;
        this.loggerName = loggerName;
        this.message = message;
        this.stacktrace = stacktrace;
    }

    @JsonProperty
    public String getLevel() {
        return level;
    }

    // The timestamp is written and read as RFC 3339 text through RFC3339Util, not as a millisecond
    // number.
    @JsonProperty
    @JsonDeserialize(using = RFC3339Util.TimeStampJsonDeserializer.class)
    @JsonSerialize(using = RFC3339Util.TimeStampJsonSerializer.class)
    public Timestamp getDate() {
        return date;
    }

    @JsonProperty
    public String getThread() {
        return thread;
    }

    @JsonProperty
    public String getLoggerName() {
        return loggerName;
    }

    @JsonProperty
    public String getMessage() {
        return message;
    }

    @JsonProperty
    public String getStacktrace() {
        return stacktrace;
    }

    // Writes the simple class name under "@type". The private setter below checks that key on
    // input and throws IllegalArgumentException for any other name, and a "@context" key is
    // ignored.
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

    @Override
    public String toString() {
        // Pretty-prints with a new default ObjectMapper. On failure the error is logged and a
        // message string is returned instead of an exception.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
