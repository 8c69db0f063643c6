/*
 * Base JavaFX-backed node model. Id, location, provider, status and editor coordinates sit in
 * properties, and ports and extra key-value properties sit in observable maps, so a UI can bind to
 * or listen on any of them. setPorts rebuilds the port map from any GtsPort map, and addPort
 * inserts an existing FXGtsPort. The host subclasses add their own properties on top.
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

public class FXGtsNode implements GtsNode {
    private final StringProperty location = new SimpleStringProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    /**
     * Editor coordinates start at -1 and keep that value until setEditorX or setEditorY is called.
     * A primitive DoubleProperty cannot hold null.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);
    private final ObjectProperty<GtsStatus> status = new SimpleObjectProperty<>();
    /**
     * Keyed by port id and holding only FXGtsPort values. getPorts returns this live map, so edits
     * made through it notify listeners.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();
    /**
     * getExtraProperties returns this map live. Callers add and remove entries on it directly,
     * since there is no setter.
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
        // This check applies only under -ea; without it, a non-FXGtsPort fails at the cast. An
        // existing port with the same id is replaced.
        assert port instanceof FXGtsPort;
        ports.put(port.getId(), (FXGtsPort) port);
    }

    @Override
    public void setPorts(Map<String, ? extends GtsPort> ports) {
        // Each input entry becomes a new FXGtsPort under its key and overwrites any current port
        // with that key. The local ports shadows the field.
        ports.forEach((id, port) -> this.ports.put(id, new FXGtsPort(port)));
        // Removes stale keys so the map ends with exactly the input's keys. If {p1, p2} is held
        // and {p2} is given, p1 is dropped.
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
    public void setEditorX(double x) {
        this.editorX.set(x);
    }

    @Override
    public double getEditorY() {
        return editorY.get();
    }

    public DoubleProperty editorYProperty() {
        return editorY;
    }

    @Override
    public void setEditorY(double y) {
        this.editorY.set(y);
    }
}
