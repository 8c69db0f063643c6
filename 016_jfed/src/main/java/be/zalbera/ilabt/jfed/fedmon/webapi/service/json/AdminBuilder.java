/*
 * Mutable, chainable builder for Admin: the setters store the three settings and the URI, and
 * create passes them unchanged to the Admin constructor. The copy constructor seeds a builder from
 * an existing Admin so an edited copy can be made. Id access is refused in both directions, as in
 * Admin, so generic builder code must not call setId or getId here.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;

@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass=Admin.class)
public class AdminBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Integer, Admin> {
    private Boolean useAltEmails;
    private Boolean disableEmails;
    private Boolean disableProductionTests;
    private URI uri;

    public AdminBuilder(){}

    /**
     * Boolean and URI values are immutable, so later setter calls on this builder leave orig
     * unchanged.
     */
    public AdminBuilder(Admin orig) {
        useAltEmails = orig.getUseAltEmails();
        disableEmails = orig.getDisableEmails();
        disableProductionTests = orig.getDisableProductionTests();
        uri = orig.getUri();
    }

    public AdminBuilder setUseAltEmails(Boolean useAltEmails) {
        this.useAltEmails = useAltEmails;
        return this;
    }

    @Override
    public AdminBuilder setUri(URI uri) {
        this.uri = uri;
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

    @Override
    public Admin create() {
        return new Admin(useAltEmails, disableEmails, disableProductionTests, uri);
    }

    /**
     * Admin has no id, so includeId controls only the URI, while includeOtherProperties keeps or
     * drops all three settings together; with includeId true and includeOtherProperties false the
     * result is Admin(null, null, null, uri).
     */
    @Override
    public Admin createMinimized(FedmonApiCommon.Minimization minimization) {
        return new Admin(
                (minimization.includeOtherProperties()) ? useAltEmails : null,
                (minimization.includeOtherProperties()) ? disableEmails : null,
                (minimization.includeOtherProperties()) ? disableProductionTests : null,
                (minimization.includeId()) ? uri : null
        );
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

    @Override
    public Integer getId() {
        throw new RuntimeException("Admin has no ID");
    }

    /**
     * Throws instead of storing the value, so a builder chain that starts with setId fails
     * immediately.
     */
    @Override
    public FedmonApiCommon.FedmonFullObjectBuilder<Integer, Admin> setId(Integer id) {
        throw new RuntimeException("Admin has no ID");
    }

    @Override
    public URI getUri() {
        return uri;
    }
}
