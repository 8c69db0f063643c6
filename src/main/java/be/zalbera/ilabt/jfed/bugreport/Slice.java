/*
 * Holds one slice's URN, status, expiration date and slivers, built by Jackson through the
 * @JsonCreator constructor and written back through the annotated getters. Null fields are left
 * out of the JSON, and an incoming "@context" key is skipped. toString renders the slice as
 * pretty-printed JSON, and equals and hashCode compare all four fields null-safely.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.model.Sliver;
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slice built with a null status is written with no "status" key, and a JSON document without
 * that key gives null to the constructor.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class Slice {

    /**
     * Used only by toString, when JSON conversion fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Slice.class);

    /**
     * The fields are final, but slivers holds whatever list was passed in, so that list can still
     * change from outside.
     */
    private final  String sliceUrn;
    private final String status;
    private final Instant expirationDate;
    private final List<Sliver> slivers;

    /**
     * Each JSON key goes to the parameter with the same name, and absent keys arrive as null.
     * Nothing is validated here, so every getter can return null.
     */
    @JsonCreator
    public Slice(
            @JsonProperty("sliceUrn") String sliceUrn,
            @JsonProperty("status") String status,
            @JsonProperty("expirationDate") Instant expirationDate,
            @JsonProperty("slivers") List<Sliver> slivers) {
        this.sliceUrn = sliceUrn;
        this.status = status;
        this.expirationDate = expirationDate;
        this.slivers = slivers;
    }

    @JsonProperty
    public String getSliceUrn() {
        return sliceUrn;
    }

    @JsonProperty
    public String getStatus() {
        return status;
    }

    @JsonProperty
    public List<Sliver> getSlivers() {
        return slivers;
    }

    /**
     * The expiration date uses the RFC 3339 serializer pair, like the time in LogLine.
     */
    @JsonProperty
    @JsonSerialize(using = JsonInstantRFC3339Serializer.class)
    @JsonDeserialize(using = JsonInstantRFC3339Deserializer.class)
    public Instant getExpirationDate() {
        return expirationDate;
    }

    public String toString() {
        // A plain mapper is built on every call, so the date is written only through the
        // serializer named on getExpirationDate.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The failure is logged with its stack trace and a message string is returned, so
            // toString never throws the checked exception.
            LOG.error("Exception converting " + getClass().getName() + " to JSON", e);
            return "Exception converting Testbed " + getClass().getName() + " to JSON: " + e.getMessage();
        }
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets a subclass instance compare equal to a Slice with the same
        // fields.
        if (!(o instanceof Slice)) return false;

        Slice slice = (Slice) o;

        // Two nulls count as equal, and a null against a non-null value counts as unequal.
        if (sliceUrn != null ? !sliceUrn.equals(slice.sliceUrn) : slice.sliceUrn != null) return false;
        if (status != null ? !status.equals(slice.status) : slice.status != null) return false;
        if (expirationDate != null ? !expirationDate.equals(slice.expirationDate) : slice.expirationDate != null)
            return false;
        // Uses List.equals, so the slivers must match in order and element by element.
        return slivers != null ? slivers.equals(slice.slivers) : slice.slivers == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals. A null field adds 0.
        int result = sliceUrn != null ? sliceUrn.hashCode() : 0;
        // Each step multiplies the running value by 31 and adds the next field's hash, so a slice
        // with all four fields null hashes to 0.
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
        result = 31 * result + (slivers != null ? slivers.hashCode() : 0);
        return result;
    }
}
