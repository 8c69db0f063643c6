/*
 * Extends the node model with CPU speed, image and disk, each held in a JavaFX property. Getters
 * and setters go through the property, so bound views see every change.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsHost;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FXGtsHost extends FXGtsNode implements GtsHost {
    /**
     * These are boxed object properties rather than numeric ones, so cpuSpeed and disk can hold
     * null and read back null until they are set.
     */
    private final ObjectProperty<Double> cpuSpeed = new SimpleObjectProperty<>();
    private final StringProperty image = new SimpleStringProperty();
    private final ObjectProperty<Integer> disk = new SimpleObjectProperty<>();

    /*package*/ FXGtsHost() {
        super();
    }

    @Override
    public Double getCpuSpeed() {
        return cpuSpeed.get();
    }

    public ObjectProperty<Double> cpuSpeedProperty() {
        return cpuSpeed;
    }

    @Override
    public void setCpuSpeed(Double cpuSpeed) {
        this.cpuSpeed.set(cpuSpeed);
    }

    @Override
    public String getImage() {
        return image.get();
    }

    public StringProperty imageProperty() {
        return image;
    }

    @Override
    public void setImage(String image) {
        this.image.set(image);
    }

    @Override
    public Integer getDisk() {
        return disk.get();
    }

    public ObjectProperty<Integer> diskProperty() {
        return disk;
    }

    @Override
    public void setDisk(Integer disk) {
        this.disk.set(disk);
    }
}
