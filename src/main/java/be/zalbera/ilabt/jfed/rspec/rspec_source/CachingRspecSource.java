package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An ImmutableRspecSource that also keeps one mutable model of its default type: getModelRspec() gives the same
 * object on every call, so changes made to it stay visible to later callers of this source.
 */
public abstract class CachingRspecSource extends ImmutableRspecSource {
    @Nullable
    private ModelRspec cachedModelRspec;

    protected CachingRspecSource(@Nonnull RspecSource orig) {
        super(orig);
    }

    protected CachingRspecSource(@Nonnull StringRspec stringRspec) {
        super(stringRspec);
    }

    protected CachingRspecSource(@Nonnull StringRspec stringRspec, @Nonnull ModelRspecType defaultMutableModelRspecType) {
        super(stringRspec, defaultMutableModelRspecType);
    }

    protected CachingRspecSource(@Nonnull ModelRspec modelRspec) {
        super(modelRspec);
    }

    protected CachingRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType defaultMutableModelRspecType) {
        super(xmlRspecString, defaultMutableModelRspecType);
    }

    /** The cached mutable model of the default type (made on first call); null when the RSpec can not be parsed. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <M extends ModelRspec> M getModelRspec() {
        if (cachedModelRspec == null)
            cachedModelRspec = getMutableModelRspec();
        return (M) cachedModelRspec;
    }

    /** The cached mutable model if one was made, else the immutable one (parsing when needed). */
    @Nullable
    public ModelRspec getAnyModelRspec() {
        return cachedModelRspec != null ? cachedModelRspec : getImmutableModelRspec();
    }
}
