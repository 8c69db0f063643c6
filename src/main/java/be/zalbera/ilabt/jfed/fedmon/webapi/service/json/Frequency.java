/*
 * Holds one test schedule as a JSON-LD object: an Integer id, a description, a cron string and a
 * URI. Jackson builds it through the annotated constructor, and the builder named in the class
 * annotation uses the five-argument package-private constructor. Both constructors pass id, URI
 * and the embedded-object flag to PrimaryIdObject. isNever reads description and cron to decide
 * whether the schedule runs at all. equals and hashCode cover the same four values, and toString
 * prints the object as indented JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

/**
 * Frequency of test
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "frequency", builderClass = FrequencyBuilder.class, uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Frequency extends PrimaryIdObject<Integer> {
    /**
     * Either value may be null; a null cron makes isNever return true.
     */
    private final String description;
    private final String cron;

    @JsonCreator
    /*package*/ Frequency(@JsonProperty("id") Integer id,
                     @JsonProperty("description") String description,
                     @JsonProperty("cron") String cron,
                     @JsonProperty("@id") URI uri) {
        // Jackson has no embedded-object flag to read, so its value comes from
        // JsonLdObjectsMetaData.
        this(id, description, cron, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /*package*/ Frequency(Integer id,
                     String description,
                     String cron,
                     URI uri,
                     boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The parent keeps id and uri, which equals and hashCode read back directly.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.description = description;
        this.cron = cron;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getCron() {
        return cron;
    }

    /**
     * check if this is a "Never automatic run" frequency
     * Can either be from description or from CRON format
     * @return true if frequency means never run
     */
    @JsonIgnore
    public boolean isNever() {
        // The check ignores case, so "Never" and "NEVER run" both return true here.
        if (description != null && description.toLowerCase().startsWith("never"))
            return true;
        // Only spaces are removed before matching, so "Not automatic" and "notAutomatic" both
        // count as never.
        if (description != null && description.toLowerCase().replaceAll(" ", "").startsWith("notautomatic"))
            return true;

        // 3 3 31 2 0 = never run!
        if (cron != null && cron.trim().equals("3 3 31 2 0"))
            return true;

        // TODO mogelijks andere cron-config die ook "never" zijn toevoegen...

        if (cron == null)
            return true;

        // Reached only when cron is non-null, is not the never-run expression, and neither
        // description rule matched.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frequency frequency = (Frequency) o;

        // Each field is compared so that two nulls are equal and a null and a non-null are not.
        if (cron != null ? !cron.equals(frequency.cron) : frequency.cron != null) return false;
        if (description != null ? !description.equals(frequency.description) : frequency.description != null)
            return false;
        if (id != null ? !id.equals(frequency.id) : frequency.id != null) return false;
        if (uri != null ? !uri.equals(frequency.uri) : frequency.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal objects always get equal
        // hashes.
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (cron != null ? cron.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A new mapper is built on every call, and the JSON leaves out null fields.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A failure is returned as text instead of thrown, so logging an instance never throws
            // from here.
            return "Exception converting Frequency to JSON: " + e.getMessage();
        }
    }
}
