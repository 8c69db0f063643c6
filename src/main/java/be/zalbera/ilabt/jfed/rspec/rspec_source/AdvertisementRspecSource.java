/*
 * Gives advertisement RSpecs their own source type, adding nothing beyond the model caching it
 * inherits.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import javax.annotation.Nonnull;

/** Source for advertisement RSpecs (the answer of ListResources). */
public class AdvertisementRspecSource extends CachingRspecSource {
    /**
     * The model type chosen here becomes the default type of the cached mutable model; the
     * statistics code passes BASIC.
     */
    public AdvertisementRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType modelRspecType) {
        super(xmlRspecString, modelRspecType);
    }

    public AdvertisementRspecSource(@Nonnull StringRspec stringRspec, @Nonnull ModelRspecType modelRspecType) {
        super(stringRspec, modelRspecType);
    }

    public AdvertisementRspecSource(@Nonnull ModelRspec modelRspec) {
        super(modelRspec);
    }
}
