/*
 * Immutable JSON value for a cron-based frequency: a numeric id, a description, a cron string and
 * the object's URI, mapped by Jackson through the annotated constructor and getters. Null fields
 * are left out when written, "@context" is ignored on read, and the private "@type" setter rejects
 * other type names. isNever derives from the description and cron text whether the frequency is
 * disabled, and it is kept out of the JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@FedmonApiCommon.FedmonObjectInfo(pathName="frequency", builderClass=FrequencyBuilder.class)
public class Frequency implements FedmonApiCommon.FedmonFullObject<Integer> {

    private final Integer id;
    private final String description;
    private final String cron;
    private final URI uri;

    // Package-private, so instances come from Jackson or FrequencyBuilder; any argument may be
    // null, and a missing JSON key arrives as null.
    @JsonCreator
    Frequency(
            @JsonProperty("id") Integer id,
            @JsonProperty("description") String description,
            @JsonProperty("cron") String cron,
            @JsonProperty("@id") URI uri
    ) {
        this.id = id;
        this.description = description;
        this.cron = cron;
        this.uri = uri;
    }

    @Override
    @JsonProperty
    public Integer getId() {
        return id;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getCron() {
        return cron;
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    // Jackson passes the incoming "@type" here; "Admin", for example, throws
    // IllegalArgumentException and stops the read.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if(!this.getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
    }

    // The checks run in order and the first true one wins. Description "Never run" gives true
    // whatever the cron (it is lower-cased with the default locale). Description "daily" with cron
    // exactly "3 3 31 2 0" gives true, and so does any null cron. Description null with cron "0 *
    // * * *" gives false. The cron check is an exact string match, so extra spaces do not count.
    @JsonIgnore
    public boolean isNever() {
        if(description != null && description.toLowerCase().startsWith("never"))
            return true;
        if(cron != null && cron.equals("3 3 31 2 0"))
            return true;
        if(cron == null) //if cron is not set we consider it to be the same as never
            return true;
        return false;
    }

    // All four fields are compared null-safely, and the classes must match exactly.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frequency frequency = (Frequency) o;

        if (cron != null ? !cron.equals(frequency.cron) : frequency.cron != null) return false;
        if (description != null ? !description.equals(frequency.description) : frequency.description != null)
            return false;
        if (id != null ? !id.equals(frequency.id) : frequency.id != null) return false;
        if (uri != null ? !uri.equals(frequency.uri) : frequency.uri != null) return false;

        return true;
    }

    // Mixes the same four fields that equals compares, so equal frequencies hash alike.
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (cron != null ? cron.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A fresh default mapper is made per call, and NON_NULL leaves null fields out of the
        // text. A failure is returned as a message and not logged.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return "Exception converting Frequency to JSON: " + e.getMessage();
        }
    }
}
