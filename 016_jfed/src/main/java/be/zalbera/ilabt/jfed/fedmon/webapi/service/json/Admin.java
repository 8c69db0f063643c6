/*
 * Holds three optional Boolean settings and the object's URI as an immutable value that Jackson
 * reads and writes as JSON. On read, Jackson builds it through the annotated constructor, maps the
 * "@id" key to the URI, ignores "@context" and passes "@type" to the private setter, which rejects
 * other type names. On write, the getters emit the three settings, "@type" and "@id". Null
 * settings appear as JSON null with the default mapper used in toString, since no inclusion rule
 * is set. getId always throws, so code that handles full objects generically must not ask an Admin
 * for its id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties({"@context"})
@FedmonApiCommon.FedmonObjectInfo(pathName="admin", builderClass=AdminBuilder.class)
public class Admin implements FedmonApiCommon.FedmonFullObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

    private final Boolean useAltEmails;
    private final Boolean disableEmails;
    private final Boolean disableProductionTests;
    private final URI uri;

    // Package-private, so outside this package instances come from Jackson or AdminBuilder; every
    // argument may be null, and a missing JSON key arrives here as null.
    @JsonCreator
    Admin(
            @JsonProperty("useAltEmails") Boolean useAltEmails, 
            @JsonProperty("disableEmails") Boolean disableEmails, 
            @JsonProperty("disableProductionTests") Boolean disableProductionTests,
            @JsonProperty("@id") URI uri
    ) {
        this.useAltEmails = useAltEmails;
        this.disableEmails = disableEmails;
        this.disableProductionTests = disableProductionTests;
        this.uri = uri;
    }

    @JsonProperty
    public Boolean getUseAltEmails() {
        return useAltEmails;
    }

    @JsonProperty
    public Boolean getDisableEmails() {
        return disableEmails;
    }

    @JsonProperty
    public Boolean getDisableProductionTests() {
        return disableProductionTests;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    // Jackson passes the incoming "@type" here; for example "Frequency" throws
    // IllegalArgumentException and aborts the read. When "@type" is absent this is not called, so
    // the object is still accepted.
    @JsonProperty("@type")
    private void setClassName(String className) {
        if(!this.getClass().getSimpleName().equals(className))
            throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    // All four fields are compared null-safely, and an instance of a subclass never equals an
    // Admin because the classes must match exactly.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Admin that = (Admin) o;

        if (disableEmails != null ? !disableEmails.equals(that.disableEmails) : that.disableEmails != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (disableProductionTests != null ? !disableProductionTests.equals(that.disableProductionTests) : that.disableProductionTests != null)
            return false;
        if (useAltEmails != null ? !useAltEmails.equals(that.useAltEmails) : that.useAltEmails != null) return false;

        return true;
    }

    // Mixes the same four fields that equals compares with the usual 31 multiplier, so equal
    // objects hash alike.
    @Override
    public int hashCode() {
        int result = useAltEmails != null ? useAltEmails.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (disableEmails != null ? disableEmails.hashCode() : 0);
        result = 31 * result + (disableProductionTests != null ? disableProductionTests.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A fresh default mapper is made on each call; a serialization failure is logged and
        // folded into the returned text instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Admin Info to JSON", e);
            return "Exception converting Admin Info to JSON: " + e.getMessage();
        }
    }

    // @JsonIgnore keeps Jackson from calling this getter during serialization, where the exception
    // would otherwise make every write of an Admin fail.
    @JsonIgnore
    @Override
    public Integer getId() {
        //Admin has no ID, but the interface requires it
        throw new RuntimeException("Admin has no ID");
    }
}
