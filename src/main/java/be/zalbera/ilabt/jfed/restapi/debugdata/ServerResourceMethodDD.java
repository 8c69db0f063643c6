/*
 * Immutable record of one handled server resource method: its start and stop times, the method
 * name, the client API calls made while it ran and the log lines it produced.
 * ServerResourceMethodDDBuilder creates it, and Jackson can read it back through the annotated
 * constructor. Null fields are left out of the JSON, and both timestamps use the RFC3339Util
 * converters. An "@type" key with the simple class name is written on output and checked on input.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context"} )
public class ServerResourceMethodDD implements DebugData {
    private static final Logger LOG = LoggerFactory.getLogger(ServerResourceMethodDD.class);

    private final Timestamp start;
    private final Timestamp stop;
    private final String method;
    private final List<ClientApiCallDD> clientApiCalls;
    private final List<LogLineDD> logLines;

    @JsonCreator
    public ServerResourceMethodDD(@JsonProperty("start") Timestamp start,
                   @JsonProperty("stop") Timestamp stop,
                   @JsonProperty("method") String method,
                   @JsonProperty("clientApiCalls") List<ClientApiCallDD> clientApiCalls,
                   @JsonProperty("logLines") List<LogLineDD> logLines) {
        this.start = start;
        this.stop = stop;
        this.method = method;
        // Both lists are copied and wrapped read-only, so this record cannot be changed through
        // the lists passed in or through the getters. Null stays null, which omits the key, while
        // an empty list is written as [].
        this.clientApiCalls = clientApiCalls == null ? null : Collections.unmodifiableList(new ArrayList<>(clientApiCalls));
        this.logLines = logLines == null ? null : Collections.unmodifiableList(new ArrayList<>(logLines));
    }

    @JsonProperty
    @JsonDeserialize(using = RFC3339Util.TimeStampJsonDeserializer.class)
    @JsonSerialize(using = RFC3339Util.TimeStampJsonSerializer.class)
    public Timestamp getStart() {
        return start;
    }

    @JsonProperty
    @JsonDeserialize(using = RFC3339Util.TimeStampJsonDeserializer.class)
    @JsonSerialize(using = RFC3339Util.TimeStampJsonSerializer.class)
    public Timestamp getStop() {
        return stop;
    }

    @JsonProperty
    public String getMethod() {
        return method;
    }

    @JsonProperty
    public List<ClientApiCallDD> getClientApiCalls() {
        return clientApiCalls;
    }

    @JsonProperty
    public List<LogLineDD> getLogLines() {
        return logLines;

    }

    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        // Reading a document whose "@type" names another class, such as "ExperimentDD", throws
        // IllegalArgumentException and stops deserialization.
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
