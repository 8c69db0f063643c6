/*
 * Holds one port's settings as JavaFX properties that views can bind to and observe, while the
 * GtsPort getters and setters read and write those same properties. The copy constructor goes
 * through the setters, so a copy starts with the source's values. The extra properties are copied
 * entry by entry into the copy's own observable map, so adding or removing keys in one map does
 * not change the other.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsPort;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Observable port of a node, link or type. Editor coordinates start at -1 (no position).
 */
public class FXGtsPort implements GtsPort {
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty mode = new SimpleStringProperty();
    /**
     * Object-typed so a port can have no line rate: null stays null here, where an int field would
     * read as 0.
     */
    private final ObjectProperty<Integer> lineRate = new SimpleObjectProperty<>();
    private final StringProperty directionality = new SimpleStringProperty();
    /**
     * Both editor coordinates default to -1, so a port built with the no-argument constructor
     * reports (-1, -1) until a position is set.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);
    /**
     * getExtraProperties returns this map itself, so callers change it in place and any listener
     * on it sees those changes.
     */
    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();

    public FXGtsPort() {
    }

    /** Copies all fields of the given port. */
    public FXGtsPort(GtsPort port) {
        setId(port.getId());
        setMode(port.getMode());
        setLineRate(port.getLineRate());
        setDirectionality(port.getDirectionality());
        setEditorX(port.getEditorX());
        setEditorY(port.getEditorY());
        // putAll adds the source's entries to this port's own map, which starts empty in a new
        // instance; later puts or removals on either map do not reach the other.
        extraProperties.putAll(port.getExtraProperties());
    }

    @Override
    public String getId() {
        return id.get();
    }

    /**
     * Each property accessor returns the live property for binding, and setting it has the same
     * effect as calling the matching setter.
     */
    public StringProperty idProperty() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id.set(id);
    }

    @Override
    public String getMode() {
        return mode.get();
    }

    public StringProperty modeProperty() {
        return mode;
    }

    @Override
    public void setMode(String mode) {
        this.mode.set(mode);
    }

    @Override
    public Integer getLineRate() {
        return lineRate.get();
    }

    public ObjectProperty<Integer> lineRateProperty() {
        return lineRate;
    }

    @Override
    public void setLineRate(Integer lineRate) {
        this.lineRate.set(lineRate);
    }

    @Override
    public String getDirectionality() {
        return directionality.get();
    }

    public StringProperty directionalityProperty() {
        return directionality;
    }

    @Override
    public void setDirectionality(String directionality) {
        this.directionality.set(directionality);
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
