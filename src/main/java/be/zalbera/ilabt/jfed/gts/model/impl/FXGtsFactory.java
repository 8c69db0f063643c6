/*
 * Builds each model object through the package-private constructors and returns the JavaFX-backed
 * types, so callers get their property accessors without casting.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsFactory;

public class FXGtsFactory implements GtsFactory {
    @Override
    public FXGtsHost createGtsHost() {
        return new FXGtsHost();
    }

    @Override
    public FXGtsOfx createGtsOfx() {
        return new FXGtsOfx();
    }

    @Override
    public FXGtsExternalNetwork createGtsExternalNetwork() {
        return new FXGtsExternalNetwork();
    }

    @Override
    public FXGtsLink createGtsLink() {
        return new FXGtsLink();
    }

    @Override
    public FXGtsPort createGtsPort() {
        return new FXGtsPort();
    }

    @Override
    public FXGtsType createGtsType() {
        return new FXGtsType();
    }

    /**
     * This overload is not part of the interface and passes the id straight to the FXGtsType
     * constructor.
     */
    public FXGtsType createGtsType(String id) {
        return new FXGtsType(id);
    }
}
