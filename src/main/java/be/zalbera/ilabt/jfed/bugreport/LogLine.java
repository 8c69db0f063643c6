/*
 * Holds one log record (time, class name, level, message, exception text and thread name) as an
 * immutable value that Jackson can write to and read from JSON. Reading goes through the annotated
 * constructor and writing through the annotated getters, while equals and hashCode compare all six
 * fields so that equal records hash alike.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class LogLine {

    private static final Logger LOG = LoggerFactory.getLogger(LogLine.class);

    private Instant time;
    private String className;
    private String level;
    private String message;
    private String exception;
    private String threadName;

    /**
     * Jackson calls this constructor with the value of each named JSON key; a key missing from the
     * input arrives as null.
     */
    @JsonCreator
    public LogLine(
            @JsonProperty("time") Instant time,
            @JsonProperty("className") String className,
            @JsonProperty("level") String level,
            @JsonProperty("message") String message,
            @JsonProperty("exception") String exception,
            @JsonProperty("threadName") String threadName) {
        this.time = time;
        this.className = className;
        this.level = level;
        this.message = message;
        this.exception = exception;
        this.threadName = threadName;
    }

    /**
     * The time property is written and read with the named RFC 3339 serializer and deserializer
     * classes.
     */
    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class)
    public Instant getTime() {
        return time;
    }

    @JsonProperty
    public String getClassName() {
        return className;
    }

    @JsonProperty
    public String getLevel() {
        return level;
    }

    @JsonProperty
    public String getMessage() {
        return message;
    }

    @JsonProperty
    public String getException() {
        return exception;
    }

    @JsonProperty
    public String getThreadName() {
        return threadName;
    }

    /**
     * Builds a new ObjectMapper on each call and returns pretty-printed JSON of this line; if
     * serialization fails it logs the error and returns an error text instead, so toString never
     * propagates JsonProcessingException.
     */
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + getClass().getName() + " to JSON", e);
            return "Exception converting Testbed " + getClass().getName() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Compares each of the six fields with null-safe equality, where two nulls count as equal; the
     * instanceof test, rather than a class comparison, lets a subclass instance compare equal.
     */
    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogLine)) return false;

        LogLine logLine = (LogLine) o;

        if (time != null ? !time.equals(logLine.time) : logLine.time != null) return false;
        if (className != null ? !className.equals(logLine.className) : logLine.className != null) return false;
        if (level != null ? !level.equals(logLine.level) : logLine.level != null) return false;
        if (message != null ? !message.equals(logLine.message) : logLine.message != null) return false;
        if (exception != null ? !exception.equals(logLine.exception) : logLine.exception != null) return false;
        return threadName != null ? threadName.equals(logLine.threadName) : logLine.threadName == null;

    }

    /**
     * Combines the same six fields in order with the multiply-by-31 scheme, treating null as 0, so
     * it stays consistent with equals; if only time is set, the result is time.hashCode()
     * multiplied by 31 five times.
     */
    @Override
    public int hashCode() {
        int result = time != null ? time.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (level != null ? level.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);
        result = 31 * result + (threadName != null ? threadName.hashCode() : 0);
        return result;
    }
}
