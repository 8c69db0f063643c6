/*
 * Holds one reported error with its sliver URN, component URN and time, all in final fields, and
 * maps it to and from JSON with Jackson. Each URN and the timestamp go through custom serializer
 * pairs, with the reader on the constructor parameter and the writer on the getter, so both sides
 * must agree on one format. Null fields are left out of written JSON, and an incoming @context key
 * is ignored.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.Objects;

/** One error a testbed reported for a sliver (or a component in it). */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class ErrorDetails {
    private final String error;
    private final GeniUrn sliverUrn;
    private final GeniUrn componentUrn;
    private final Instant timestamp;

    /**
     * Any property absent from the JSON arrives as null. No field is checked, so an error with no
     * sliver, component or time is accepted.
     */
    @JsonCreator
    public ErrorDetails(@JsonProperty("error") String error,
                        @JsonProperty("sliverUrn") @JsonDeserialize(using = JsonGeniUrnDeserializer.class) GeniUrn sliverUrn,
                        @JsonProperty("componentUrn") @JsonDeserialize(using = JsonGeniUrnDeserializer.class) GeniUrn componentUrn,
                        @JsonProperty("timestamp") @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class) Instant timestamp) {
        this.error = error;
        this.sliverUrn = sliverUrn;
        this.componentUrn = componentUrn;
        this.timestamp = timestamp;
    }

    @JsonProperty public String getError() { return error; }
    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    public GeniUrn getSliverUrn() { return sliverUrn; }

    @JsonProperty
    @JsonSerialize(using = JsonGeniUrnSerializer.class)
    public GeniUrn getComponentUrn() { return componentUrn; }

    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    public Instant getTimestamp() { return timestamp; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErrorDetails)) return false;
        final ErrorDetails e = (ErrorDetails) o;
        // All four fields take part, and null equals null. hashCode uses the same fields, so a
        // field added here must go into both methods.
        return Objects.equals(error, e.error) && Objects.equals(sliverUrn, e.sliverUrn)
                && Objects.equals(componentUrn, e.componentUrn) && Objects.equals(timestamp, e.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(error, sliverUrn, componentUrn, timestamp);
    }
}
