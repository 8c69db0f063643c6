package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;

import javax.annotation.Nonnull;

/** A request source whose models are only ever handed out as fresh copies (never the cached mutable one). */
public class ImmutableRequestRspecSource extends RequestRspecSource {
    public ImmutableRequestRspecSource(@Nonnull String xmlRspecString, @Nonnull ModelRspecType modelRspecType) {
        super(xmlRspecString, modelRspecType);
    }

    public ImmutableRequestRspecSource(@Nonnull ModelRspec modelRspec) {
        super(modelRspec);
    }

    @Override
    public <M extends ModelRspec> M getModelRspec() {
        return (M) getMutableModelRspec();
    }
}
