/*
 * Carries a single settings record as JSON: four nullable Boolean flags and a maintenance message,
 * plus a URI held by its base class. Instances come either from Jackson, through the
 * package-private constructor, or from AdminBuilder, which the class-level metadata names as its
 * builder. Getters expose the values for output. equals and hashCode fold in the base class's
 * result before the five fields, and toString prints pretty JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.UriOnlyObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "admin",
        builderClass = AdminBuilder.class,
        idType = JsonLdObjectsMetaData.IdType.NONE,
        uriType = JsonLdObjectsMetaData.UriType.SINGLETON)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
public class Admin extends UriOnlyObject {
    private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

    private final Boolean useAltEmails;
    private final Boolean disableEmails;
    private final String maintenanceMessage;
    private final Boolean disableAllTests;
    private final Boolean disableProductionTests;

    // The parameter order puts disableProductionTests before disableAllTests, unlike the field
    // order. AdminBuilder.create relies on this order, and because both are Boolean a swap would
    // still compile.
    @JsonCreator
    Admin(@JsonProperty("useAltEmails") Boolean useAltEmails,
          @JsonProperty("disableEmails") Boolean disableEmails,
          @JsonProperty("disableProductionTests") Boolean disableProductionTests,
          @JsonProperty("disableAllTests") Boolean disableAllTests,
          @JsonProperty("maintenanceMessage") String maintenanceMessage,
          @JsonProperty("@id") URI uri) {
        super(uri, false);
        this.useAltEmails = useAltEmails;
        this.disableEmails = disableEmails;
        this.disableProductionTests = disableProductionTests;
        this.disableAllTests = disableAllTests;
        this.maintenanceMessage = maintenanceMessage;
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

    @JsonProperty
    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    @JsonProperty
    public Boolean getDisableAllTests() {
        return disableAllTests;
    }

    // The base class comparison runs first; then each field is compared with a null-safe check in
    // which two nulls match.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Admin)) return false;
        if (!super.equals(o)) return false;

        Admin admin = (Admin) o;

        if (useAltEmails != null ? !useAltEmails.equals(admin.useAltEmails) : admin.useAltEmails != null) return false;
        if (disableEmails != null ? !disableEmails.equals(admin.disableEmails) : admin.disableEmails != null)
            return false;
        if (maintenanceMessage != null ? !maintenanceMessage.equals(admin.maintenanceMessage) : admin.maintenanceMessage != null)
            return false;
        if (disableAllTests != null ? !disableAllTests.equals(admin.disableAllTests) : admin.disableAllTests != null)
            return false;
        return disableProductionTests != null ? disableProductionTests.equals(admin.disableProductionTests) : admin.disableProductionTests == null;

    }

    // Combines the base class hash with the five fields in order, multiplying by 31 at each step.
    // A null field adds 0, so with all fields null the result is the base hash times 31^5
    // (28629151), wrapping on int overflow.
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (useAltEmails != null ? useAltEmails.hashCode() : 0);
        result = 31 * result + (disableEmails != null ? disableEmails.hashCode() : 0);
        result = 31 * result + (maintenanceMessage != null ? maintenanceMessage.hashCode() : 0);
        result = 31 * result + (disableAllTests != null ? disableAllTests.hashCode() : 0);
        result = 31 * result + (disableProductionTests != null ? disableProductionTests.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Failures are logged and returned as text, so toString never throws.
            LOG.error("Exception converting Admin Info to JSON", e);
            return "Exception converting Admin Info to JSON: " + e.getMessage();
        }
    }
}
