/*
 * Maps each ModelRspecType to the factory that its implementation's getInstance returns, so
 * callers pick plain, JavaFX or immutable model objects by one enum value.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.model.impl.BasicRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.imutable_impl.ImmutableRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecFactory;

import javax.annotation.Nonnull;

/** Gives the factory of each model type. */
public final class RspecFactoryFactory {
    private RspecFactoryFactory() {
    }

    @Nonnull
    public static RspecFactory getRspecFactoryInstance(@Nonnull ModelRspecType type) {
        // A null type throws NullPointerException at the switch; the default branch is reached
        // only by an enum constant that has no case here.
        switch (type) {
            case BASIC: return BasicRspecFactory.getInstance();
            case FX: return FXRspecFactory.getInstance();
            case IMMUTABLE: return ImmutableRspecFactory.getInstance();
            default: throw new IllegalArgumentException("Unknown model type " + type);
        }
    }
}
