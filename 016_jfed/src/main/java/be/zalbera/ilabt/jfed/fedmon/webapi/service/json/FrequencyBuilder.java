/*
 * Mutable, chainable builder for Frequency: the setters store the values, and create passes them
 * unchanged to the Frequency constructor. The copy constructor seeds a builder from an existing
 * Frequency so an edited copy can be made, and the getters expose the pending values.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.net.URI;

@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass=Frequency.class)
public class FrequencyBuilder implements FedmonApiCommon.FedmonFullObjectBuilder<Integer, Frequency> {

    private Integer id;
    private String description;
    private String cron;
    private URI uri;

    public FrequencyBuilder(){}

    /**
     * Integer, String and URI values are immutable, so later changes to this builder leave orig
     * unchanged.
     */
    public FrequencyBuilder(Frequency orig) {
        id = orig.getId();
        description = orig.getDescription();
        cron = orig.getCron();
        uri = orig.getUri();
    }

    @Override
    public FrequencyBuilder setId(Integer id) {
        this.id = id;
        return this;
    }

    @Override
    public FrequencyBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public FrequencyBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public FrequencyBuilder setCron(String cron) {
        this.cron = cron;
        return this;
    }

    @Override
    public Frequency create() {
        return new Frequency(id, description, cron, uri);
    }

    @Override
    public Frequency createMinimized(FedmonApiCommon.Minimization minimization) {
        return new Frequency(
                (minimization.includeId()) ? id : null,
                (minimization.includeOtherProperties()) ? description : null,
                (minimization.includeOtherProperties()) ? cron : null,
                (minimization.includeId()) ? uri : null
        );
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getCron() {
        return cron;
    }

    @Override
    public URI getUri() {
        return uri;
    }
}
