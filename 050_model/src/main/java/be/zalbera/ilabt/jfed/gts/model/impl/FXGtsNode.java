/*
 * Holds a JavaFX-observable node in the GTS model. Its id, location, provider id, status and
 * editor coordinates live in JavaFX properties. These are exposed both through the GtsNode getters
 * and setters and as property objects, so views can bind to them. Ports and extra properties are
 * observable hash maps returned directly, so all callers share the same live maps. Port handling
 * mirrors the link class: setPorts rebuilds the map from a copy-built set of FXGtsPort values, and
 * addPort inserts an existing FXGtsPort under its id.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsNode;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsStatus;

import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Has no explicit constructor, so the implicit public no-argument one creates every instance with
 * empty maps and null text properties.
 */
public class FXGtsNode implements GtsNode {
    private final StringProperty location = new SimpleStringProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();

    /**
     * Both coordinates start at -1 and stay there until setEditorX or setEditorY is called.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);

    /**
     * Holds only FXGtsPort values, which the property-based views can observe directly.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();

    private final ObjectProperty<GtsStatus> status = new SimpleObjectProperty<>();

    /**
     * Free-form key/value map returned as is, so callers change it in place rather than through a
     * setter.
     */
    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();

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
    public String getLocation() {
        return location.get();
    }

    public StringProperty locationProperty() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location.set(location);
    }

    @Override
    public ObservableMap<String, FXGtsPort> getPorts() {
        return ports;
    }

    @Override
    public void addPort(GtsPort port) {
        // With assertions disabled, a port of another type fails at the cast instead. A port whose
        // id is already present replaces the old entry.
        assert port instanceof FXGtsPort;
        this.ports.put(port.getId(), (FXGtsPort) port);
    }

    @Override
    public void setPorts(Map<String, ? extends GtsPort> ports) {
        // Each incoming port is wrapped in a new FXGtsPort under its map key, which may differ
        // from the port's own id.
        ports.forEach((name, port) -> this.ports.put(name, new FXGtsPort(port)));
        // Removing keys that are absent from the argument makes the map end with exactly the
        // argument's keys; for example, old {a, b} and new {b, c} leave {b, c}, with b replaced.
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
    public ObservableMap<String, String> getExtraProperties() {
        return extraProperties;
    }

    @Override
    public double getEditorX() {
        return editorX.get();
    }

    public DoubleProperty editorXProperty() {
        return editorX;
    }

    @Override
    public void setEditorX(double editorX) {
        this.editorX.set(editorX);
    }

    @Override
    public double getEditorY() {
        return editorY.get();
    }

    public DoubleProperty editorYProperty() {
        return editorY;
    }

    @Override
    public void setEditorY(double editorY) {
        this.editorY.set(editorY);
    }
}
