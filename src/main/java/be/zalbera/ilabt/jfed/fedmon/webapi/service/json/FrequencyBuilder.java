package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Frequency.class)
public class FrequencyBuilder extends PrimaryIdObjectBuilder<Integer, Frequency, FrequencyBuilder> {
    private String description;
    private String cron;

    /**
     * Builder for a new object.
     */
    public FrequencyBuilder() { }

    /**
     * Builder for creating a new object from an existing object.
     * Useful to create an object with one (or some) changed values.
     * @param orig the original to base the new object on
     */
    public FrequencyBuilder(Frequency orig) {
        super(orig);
        // Set explicitly after super(orig). Description and cron exist only in this builder, so
        // they are copied here too.
        id = orig.getId();
        description = orig.getDescription();
        cron = orig.getCron();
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
        // Full object. The embedded-object flag comes from the builder's non-minimized rule.
        return new Frequency(id, description, cron, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public Frequency createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Id and uri are kept or dropped together, as are description and cron. The embedded flag
        // is taken from the minimization, not from the builder.
        return new Frequency(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeOtherProperties() ? cron : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * Util method that allows to minimalize a frequency object.
     *
     * @param minimization method of minimization
     * @param frequency     original object
     * @return new instance of minimized Frequency with some values cleared out according to minimization
     */
    public static Frequency minimize(JsonLdObjectsMetaData.Minimization minimization, Frequency frequency) {
        // Works on a fresh builder copy. The given frequency's fields are final and are not
        // changed.
        return new FrequencyBuilder(frequency).createMinimized(minimization);
    }

    public String getDescription() {
        return description;
    }

    public String getCron() {
        return cron;
    }
}
