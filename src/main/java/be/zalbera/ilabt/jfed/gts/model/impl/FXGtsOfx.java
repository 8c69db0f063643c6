/*
 * Extends the host model with a controller address and port, plus a fabric IPv4 address and subnet
 * mask. Each is held in a JavaFX property, so setters notify bound views.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsOfx;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FXGtsOfx extends FXGtsHost implements GtsOfx {
    /**
     * The addresses and the mask are kept as plain strings; nothing here parses or validates them.
     */
    private final StringProperty controllerIPv4 = new SimpleStringProperty();
    /**
     * Typed as SimpleObjectProperty rather than the ObjectProperty interface, so
     * controllerPortProperty exposes the concrete class. The boxed Integer reads null until a port
     * is set.
     */
    private final SimpleObjectProperty<Integer> controllerPort = new SimpleObjectProperty<>();
    private final StringProperty fabricIPv4 = new SimpleStringProperty();
    private final StringProperty fabricSubnetmaskv4 = new SimpleStringProperty();

    /*package*/ FXGtsOfx() {
        super();
    }

    @Override
    public String getControllerIPv4() {
        return controllerIPv4.get();
    }

    public StringProperty controllerIPv4Property() {
        return controllerIPv4;
    }

    @Override
    public void setControllerIPv4(String controllerIPv4) {
        this.controllerIPv4.set(controllerIPv4);
    }

    @Override
    public Integer getControllerPort() {
        return controllerPort.get();
    }

    public SimpleObjectProperty<Integer> controllerPortProperty() {
        return controllerPort;
    }

    @Override
    public void setControllerPort(Integer controllerPort) {
        // Accepts null, which sets the port back to unset.
        this.controllerPort.set(controllerPort);
    }

    @Override
    public String getFabricIPv4() {
        return fabricIPv4.get();
    }

    public StringProperty fabricIPv4Property() {
        return fabricIPv4;
    }

    @Override
    public void setFabricIPv4(String fabricIPv4) {
        this.fabricIPv4.set(fabricIPv4);
    }

    @Override
    public String getFabricSubnetmaskv4() {
        return fabricSubnetmaskv4.get();
    }

    public StringProperty fabricSubnetmaskv4Property() {
        return fabricSubnetmaskv4;
    }

    @Override
    public void setFabricSubnetmaskv4(String fabricSubnetmaskv4) {
        this.fabricSubnetmaskv4.set(fabricSubnetmaskv4);
    }
}
