/*
 * Mutable, chainable builder for Admin: it holds the same five settings as Admin, while the URI
 * field comes from the base builder. It can start empty or from an existing Admin. After that the
 * setters overwrite single values, and create or createMinimized produce a new Admin from the
 * current state.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.UriOnlyObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Admin.class)
public class AdminBuilder extends UriOnlyObjectBuilder<Admin, AdminBuilder> {
    private Boolean useAltEmails;
    private Boolean disableEmails;
    private String maintenanceMessage;
    private Boolean disableAllTests;
    private Boolean disableProductionTests;


    public AdminBuilder() {
        super();
    }

    /**
     * Copies all five settings through Admin's getters and leaves the URI to the base constructor.
     */
    public AdminBuilder(Admin orig) {
        super(orig);
        this.useAltEmails = orig.getUseAltEmails();
        this.disableEmails = orig.getDisableEmails();
        this.disableProductionTests = orig.getDisableProductionTests();
        this.disableAllTests = orig.getDisableAllTests();
        this.maintenanceMessage = orig.getMaintenanceMessage();
    }

    /**
     * Each setter returns this, so calls can be chained before create.
     */
    public AdminBuilder setUseAltEmails(Boolean useAltEmails) {
        this.useAltEmails = useAltEmails;
        return this;
    }

    public AdminBuilder setDisableEmails(Boolean disableEmails) {
        this.disableEmails = disableEmails;
        return this;
    }

    public AdminBuilder setDisableProductionTests(Boolean disableProductionTests) {
        this.disableProductionTests = disableProductionTests;
        return this;
    }

    public AdminBuilder setMaintenanceMessage(String maintenanceMessage) {
        this.maintenanceMessage = maintenanceMessage;
        return this;
    }

    public AdminBuilder setDisableAllTests(Boolean disableAllTests) {
        this.disableAllTests = disableAllTests;
        return this;
    }


    /**
     * The argument order follows Admin's constructor, with disableProductionTests before
     * disableAllTests; uri is inherited from the base builder.
     */
    @Override
    public Admin create() {
        return new Admin(useAltEmails, disableEmails, disableProductionTests, disableAllTests, maintenanceMessage, uri);
    }

    /**
     * includeOtherProperties switches all five settings on or off together, and includeId controls
     * only the URI. With includeId true and includeOtherProperties false, the result carries just
     * the URI, and every other property is null, so Admin's NON_NULL setting omits it.
     */
    @Override
    public Admin createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Admin(minimization.includeOtherProperties() ? useAltEmails : null,
                minimization.includeOtherProperties() ? disableEmails : null,
                minimization.includeOtherProperties() ? disableProductionTests : null,
                minimization.includeOtherProperties() ? disableAllTests : null,
                minimization.includeOtherProperties() ? maintenanceMessage : null,
                minimization.includeId() ? uri : null);
    }

    public Boolean getUseAltEmails() {
        return useAltEmails;
    }

    public Boolean getDisableEmails() {
        return disableEmails;
    }

    public Boolean getDisableProductionTests() {
        return disableProductionTests;
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public Boolean getDisableAllTests() {
        return disableAllTests;
    }
}
