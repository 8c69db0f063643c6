/*
 * Holds a JavaFX-observable link in the GTS model. Its id, provider id, status and capacity live
 * in JavaFX properties, which are exposed both through the GtsLink getters and setters and as
 * property objects for binding. Ports and extra properties are observable hash maps that are
 * returned directly, so callers and listeners share the same live maps.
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
     * Values are always FXGtsPort: setPorts builds them, and addPort casts to that type.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();
    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();
    /**
     * Object property instead of an int property, so the capacity can be null until it is set.
     */
    private final ObjectProperty<Integer> capacity = new SimpleObjectProperty<>();

    /**
     * Package-private, so instances can be created only from inside this impl package.
     */
    FXGtsLink() {}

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
        // Stores a new FXGtsPort built from each incoming port under its map key, replacing any
        // existing entry with that key; a null map throws NullPointerException.
        ports.forEach((id, port) -> this.ports.put(id, new FXGtsPort(port)));
        // Then drops keys that are absent from the incoming map, so the end result mirrors its key
        // set while listeners see puts followed by removals.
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
        // The assert runs only when assertions are enabled; without it, a port of another type
        // fails at the cast with ClassCastException. The port is keyed by its own id and replaces
        // any port that has the same id.
        assert port instanceof FXGtsPort;
        this.ports.put(port.getId(), (FXGtsPort) port);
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
