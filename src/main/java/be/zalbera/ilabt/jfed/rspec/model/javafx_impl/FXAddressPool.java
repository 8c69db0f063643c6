/*
 * An address pool whose client id, component manager, count and type are held in JavaFX properties
 * that can be bound through their property accessors. Its IPv4 addresses are held in an observable
 * list. The copy constructor takes its values from any AddressPool, wrapping each IPv4 in a new
 * BasicIPv4. The editor coordinates stay at -1 unless they are set.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicIPv4;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FXAddressPool implements AddressPool {

    private final StringProperty clientId           = new SimpleStringProperty();
    private final ObjectProperty<GeniUrn> componentManagerId = new SimpleObjectProperty<>();
    /**
     * An object property rather than an int property, so the count can be null.
     */
    private final ObjectProperty<Integer> count     = new SimpleObjectProperty<>();
    private final StringProperty type               = new SimpleStringProperty();
    private final ObservableList<IPv4>  iPv4s        = FXCollections.observableArrayList();

    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);
    
    
    public FXAddressPool() {}

    /**
     * Scalar values are copied by reference. Each IPv4 becomes a new BasicIPv4, so this pool's
     * list holds different objects from the source's list. A null source fails with
     * NullPointerException.
     */
    public FXAddressPool(AddressPool source) {
        setClientId(source.getClientId());
        setComponentManagerId(source.getComponentManagerId());
        setCount(source.getCount());
        setType(source.getType());

        source.getIPv4s()
                .stream()
                .map(BasicIPv4::new)
                .forEach(iPv4s::add);

        setEditorX(source.getEditorX());
        setEditorY(source.getEditorY());
    }

    @Override
    public String getClientId() {
        return clientId.get();
    }
    public StringProperty clientIdProperty() {
        return clientId;
    }
    public void setClientId(String clientId) {
        this.clientId.set(clientId);
    }
    
    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId.get();
    }
    public ObjectProperty<GeniUrn> componentManagerIdProperty() {
        return componentManagerId;
    }
    public void setComponentManagerId(GeniUrn componentManagerId) {
        this.componentManagerId.set(componentManagerId);
    }
    
    @Override
    public Integer getCount() {
        return count.get();
    }
    public ObjectProperty<Integer> countProperty() {
        return count;
    }
    public void setCount(Integer count) {
        this.count.set(count);
    }
    
    @Override
    public String getType() {
        return type.get();
    }
    public StringProperty typeProperty() {
        return type;
    }
    public void setType(String type) {
        this.type.set(type);
    }
    
    /**
     * Duplicates are not checked. deleteIPv4 removes the first equal entry and returns false when
     * no entry matches.
     */
    public void addIPv4(IPv4 iPv4) {
        iPv4s.add(iPv4);
    }
    public boolean deleteIPv4(IPv4 iPv4) {
        return iPv4s.remove(iPv4);
    }
    /**
     * Returns the live list, so changes made through it alter this pool and notify its listeners.
     */
    @Override
    public ObservableList<IPv4> getIPv4s() {
        return iPv4s;
    }
    
    @Override
    public double getEditorX() {
        return editorX.get();
    }

    public DoubleProperty editorXProperty() {
        return editorX;
    }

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

    public void setEditorY(double editorY) {
        this.editorY.set(editorY);
    }
}
