/*
 * Marks a source as holding a request RSpec; each constructor only forwards its arguments to
 * CachingRspecSource, and no method is added or overridden.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import javax.annotation.Nonnull;

/**
 * Source for request RSpecs.
 */
public class RequestRspecSource extends CachingRspecSource {
    /**
     * The parameter type allows copying only from another RequestRspecSource, so a
     * ManifestRspecSource cannot be passed here.
     */
    public RequestRspecSource(@Nonnull RequestRspecSource orig) {
        super(orig);
    }

    public RequestRspecSource(@Nonnull StringRspec stringRspec) {
        super(stringRspec);
    }

    public RequestRspecSource(@Nonnull StringRspec stringRspec, @Nonnull ModelRspecType modelRspecType) {
        super(stringRspec, modelRspecType);
    }

    public RequestRspecSource(@Nonnull ModelRspec modelRspec) {
        super(modelRspec);
    }

    public RequestRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType modelRspecType) {
        super(xmlRspecString, modelRspecType);
    }
}
