/*
 * Holds one experiment's debug record: a numeric id, the slice and user URNs, and the server
 * resource method records gathered for it. Instances are immutable and come from
 * ExperimentDDBuilder.create or from Jackson through the annotated constructor. On output, null
 * fields are left out, both URNs go through the GeniUrn converters, and an extra "@type" key with
 * the simple class name is written. On input, that key is checked and a "@context" key is ignored.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = {"@context"} )
public class ExperimentDD implements DebugData {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentDD.class);

    private final Long id;
    private final GeniUrn sliceUrn;
    private final GeniUrn userUrn;

    private final List<ServerResourceMethodDD> serverResourceMethodDDs;

    @JsonCreator
    public ExperimentDD(@JsonProperty("id") Long id,
                        @JsonProperty("sliceUrn") GeniUrn sliceUrn,
                        @JsonProperty("userUrn") GeniUrn userUrn,
                        @JsonProperty("serverResourceMethodDDs") List<ServerResourceMethodDD> serverResourceMethodDDs) {
        this.id = id;
        this.sliceUrn = sliceUrn;
        this.userUrn = userUrn;


        // The list is copied before it is wrapped, so later edits to the caller's list do not
        // reach this object, and the getter hands out a read-only view. Null stays null, so a
        // missing list is left out of the JSON while an empty one is written as [].
        this.serverResourceMethodDDs = serverResourceMethodDDs == null ? null : Collections.unmodifiableList(new ArrayList<>(serverResourceMethodDDs));
    }


    @JsonProperty
    public Long getId() {
        return id;
    }

    @JsonProperty
    @JsonDeserialize(using = GeniUrn.JsonDeserializer.class)
    @JsonSerialize(using = GeniUrn.JsonSerializer.class)
    public GeniUrn getSliceUrn() {
        return sliceUrn;
    }

    @JsonProperty
    @JsonDeserialize(using = GeniUrn.JsonDeserializer.class)
    @JsonSerialize(using = GeniUrn.JsonSerializer.class)
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    @JsonProperty
    public List<ServerResourceMethodDD> getServerResourceMethodDDs() {
        return serverResourceMethodDDs;
    }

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
        // Uses a fresh default ObjectMapper on each call. A serialization failure is logged and
        // returned as a message string instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }
}
