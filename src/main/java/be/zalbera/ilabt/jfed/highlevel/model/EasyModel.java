package be.zalbera.ilabt.jfed.highlevel.model;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The high-level model as a whole, as the older jobs take it: the user's slices, slivers and SSH keys
 * ({@link SfaModel}).
 */
@Singleton
public class EasyModel {
    private final SfaModel sfaModel;

    @Inject
    public EasyModel(@Nonnull SfaModel sfaModel) {
        this.sfaModel = sfaModel;
    }

    @Nonnull
    public SfaModel getSfaModel() {
        return sfaModel;
    }
}
