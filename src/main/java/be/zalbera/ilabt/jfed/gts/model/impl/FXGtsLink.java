/*
 * Holds a link's id, provider, status, capacity, ports and free-form extra properties in JavaFX
 * observables so views can bind to them. Ports are keyed by id in an observable map that setPorts
 * rebuilds and addPort extends.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsStatus;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class FXGtsLink implements GtsLink {
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    private final ObjectProperty<GtsStatus> status = new SimpleObjectProperty<>();
    /**
     * Keyed by port id and holding only FXGtsPort values. getPorts hands out this live map.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();
    private final ObjectProperty<Integer> capacity = new SimpleObjectProperty<>();
    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();

    /*package*/ FXGtsLink() {
    }

    @Override
    public String getId() {
        return id.get();
    }

    public StringProperty idProperty() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id.set(id);
    }

    @Override
    public ObservableMap<String, FXGtsPort> getPorts() {
        return ports;
    }

    @Override
    public void setPorts(Map<String, ? extends GtsPort> ports) {
        // The parameter ports shadows the field here. Each incoming entry is stored as a new
        // FXGtsPort and replaces any existing entry under that key.
        ports.forEach((id, port) -> this.ports.put(id, new FXGtsPort(port)));
        // Keys missing from the input are then dropped. If {a, b} is held and {b, c} is passed,
        // the puts give {a, b, c} and this step leaves {b, c}.
        this.ports.keySet().retainAll(ports.keySet());
    }

    @Override
    public String getProviderId() {
        return providerId.get();
    }

    public StringProperty providerIdProperty() {
        return providerId;
    }

    @Override
    public void setProviderId(String providerId) {
        this.providerId.set(providerId);
    }

    @Override
    public GtsStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<GtsStatus> statusProperty() {
        return status;
    }

    @Override
    public void setStatus(GtsStatus status) {
        this.status.set(status);
    }

    @Override
    public void addPort(GtsPort port) {
        // The assert runs only when assertions are enabled; without them, a port of another type
        // fails at the cast with ClassCastException. The port is stored as given, and a later port
        // with the same id replaces it.
        assert port instanceof FXGtsPort;
        ports.put(port.getId(), (FXGtsPort) port);
    }

    @Override
    public ObservableMap<String, String> getExtraProperties() {
        return extraProperties;
    }

    @Override
    public Integer getCapacity() {
        return capacity.get();
    }

    public ObjectProperty<Integer> capacityProperty() {
        return capacity;
    }

    @Override
    public void setCapacity(Integer capacity) {
        this.capacity.set(capacity);
    }
}
