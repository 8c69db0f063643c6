/*
 * Adds a required port name to the host model; unlike the inherited fields it is a plain field, so
 * changes to it raise no property events.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsExternalNetwork;

public class FXGtsExternalNetwork extends FXGtsHost implements GtsExternalNetwork {
    private String requiredPortName = null;

    /*package*/ FXGtsExternalNetwork() {
        super();
    }

    public String getRequiredPortName() {
        return requiredPortName;
    }

    public void setRequiredPortName(String portName) {
        this.requiredPortName = portName;
    }
}
