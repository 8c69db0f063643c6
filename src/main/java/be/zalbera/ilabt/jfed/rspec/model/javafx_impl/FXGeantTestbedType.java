/*
 * Holds one GEANT testbed entry in JavaFX observable properties: its URN identifiers, name, dsl
 * text, editor position, an optional VPN service and a list of web VNC services. The getters and
 * setters required by GeantTestbedType read and write those properties, and the matching property
 * accessors expose the same objects for binding and listening. The copy constructor fills a new
 * instance from any GeantTestbedType through the setters. Two nested immutable holders pair GTS
 * location and port strings.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Class that holds the required information of an Geant RSpec. Most common
 * are geant:dsl, but there can also be geant:vpn
 */
public class FXGeantTestbedType implements GeantTestbedType {

    /**
     * Each object and string property starts out holding null, so its getter returns null until a
     * setter or constructor fills it.
     */
    private final ObjectProperty<GeniUrn> componentManagerId = new SimpleObjectProperty<>();
    private final ObjectProperty<GeniUrn> componentId = new SimpleObjectProperty<>();
    private final ObjectProperty<GeniUrn> sliverId = new SimpleObjectProperty<>();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty dsl = new SimpleStringProperty();
    /**
     * Editor coordinates default to 0, unlike FXAddressPool, which uses -1.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty();
    private final DoubleProperty editorY = new SimpleDoubleProperty();
    /**
     * Holds a single VpnService reference or null; setVpnService swaps the whole reference and
     * never merges fields.
     */
    private final ObjectProperty<VpnService> vpnService = new SimpleObjectProperty<>();
    /**
     * The list instance is final and never replaced, so the list returned by getWebVncServices
     * stays current for the life of the object.
     */
    private final ObservableList<WebVncService> webVncServices = FXCollections.observableArrayList();
    /**
     * Not part of GeantTestbedType, so neither copy constructor nor interface users carry it over.
     */
    private final ObservableList<ActiveExternalDomain> activeExternalDomains = FXCollections.observableArrayList();

    public FXGeantTestbedType() {}

    /**
     * Only the name is filled; URNs, dsl and VPN service stay null, editor coordinates stay 0.0
     * and both lists stay empty.
     */
    public FXGeantTestbedType(String name) {
        this.name.setValue(name);
    }

    /**
     * Copy constructor. The VPN service object and each WebVncService are shared with the source.
     * activeExternalDomains starts empty on the copy.
     */
    public FXGeantTestbedType(GeantTestbedType gtt) {
        // The setters fire change events here, but no listener can be attached yet, so the order
        // of these calls has no visible effect.
        setName(gtt.getName());
        setDsl(gtt.getDsl());
        setComponentManagerId(gtt.getComponentManagerId());
        setComponentId(gtt.getComponentId());
        setSliverId(gtt.getSliverId());
        setEditorX(gtt.getEditorX());
        setEditorY(gtt.getEditorY());
        setVpnService(gtt.getVpnService());
        // The argument is copied into an ArrayList, which throws NullPointerException when the
        // list is null, so the source must return a non-null list.
        setWebVncServices(gtt.getWebVncServices());
    }

    @Override
    public String getDsl() {
        // Returns null while dsl is unset.
        return dsl.get();
    }

    /**
     * Returns the live property, so views can bind to it; once the property is bound, setDsl
     * throws, because JavaFX refuses to set a bound property.
     */
    public StringProperty dslProperty() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl.set(dsl);
    }

    @Override
    public double getEditorX() {
        // Returns 0.0 until a value is set.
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

    @Override
    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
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
    public GeniUrn getComponentId() {
        return componentId.get();
    }

    public ObjectProperty<GeniUrn> componentIdProperty() {
        return componentId;
    }

    public void setComponentId(GeniUrn componentId) {
        this.componentId.set(componentId);
    }

    @Override
    public GeniUrn getSliverId() {
        return sliverId.get();
    }

    public ObjectProperty<GeniUrn> sliverIdProperty() {
        return sliverId;
    }

    public void setSliverId(GeniUrn sliverId) {
        this.sliverId.set(sliverId);
    }

    @Override
    public VpnService getVpnService() {
        // A null result means no VPN service is set.
        return vpnService.get();
    }

    public ObjectProperty<VpnService> vpnServiceProperty() {
        return vpnService;
    }

    public void setVpnService(VpnService vpnService) {
        this.vpnService.set(vpnService);
    }

    @Override
    public ObservableList<WebVncService> getWebVncServices() {
        // Returns the live list rather than a copy, so a caller's add or remove changes this
        // object and notifies listeners.
        return webVncServices;
    }

    /**
     * Replaces the contents while keeping the same list instance, so listeners attached to
     * getWebVncServices stay attached.
     */
    public void setWebVncServices(List<WebVncService> webVncServices) {
        // Copying first gives setAll a snapshot, so passing this object's own list does not empty
        // it while it is cleared. A null argument throws NullPointerException.
        this.webVncServices.setAll(new ArrayList<>(webVncServices));
    }

    /**
     * Nothing checks for duplicates, so the same service added twice appears twice.
     */
    public void addWebVncService(WebVncService webVncService) {
        this.webVncServices.add(webVncService);
    }

    /**
     * The returned list is the only way to change the active domains; callers add and remove
     * entries on it directly.
     */
    public ObservableList<ActiveExternalDomain> getActiveExternalDomains() {
        return activeExternalDomains;
    }

    /**
     * Immutable location and port pair. There is no equals override, so list contains and remove
     * match by identity.
     */
    public static class ActiveExternalDomain {
        /**
         * Both values are fixed at construction and may be null, since the constructor does not
         * check them.
         */
        private final String gtsLocation;
        private final String gtsPortId;

        public ActiveExternalDomain(String gtsLocation, String gtsPortId) {
            this.gtsLocation = gtsLocation;
            this.gtsPortId = gtsPortId;
        }

        public String getGtsLocation() {
            return gtsLocation;
        }

        public String getGtsPortId() {
            return gtsPortId;
        }
    }

    /**
     * The constructor is private, so instances can only be created from code inside
     * FXGeantTestbedType.
     */
    public static class GtsVlan {
        /**
         * All four values are final, and none is checked for null when the object is built.
         */
        private final String gtsLocation;
        private final String gtsPortId;
        private final GeniUrn vlanUrn;
        private final String rspecNodeName;

        private GtsVlan(String gtsLocation, String gtsPortId, GeniUrn vlanUrn, String rspecNodeName) {
            this.gtsLocation = gtsLocation;
            this.gtsPortId = gtsPortId;
            this.vlanUrn = vlanUrn;
            this.rspecNodeName = rspecNodeName;
        }

        public String getGtsLocation() {
            return gtsLocation;
        }

        public String getGtsPortId() {
            return gtsPortId;
        }

        /**
         * Returns the URN exactly as it was passed to the constructor, including null.
         */
        public GeniUrn getVlanUrn() {
            return vlanUrn;
        }

        public String getRspecNodeName() {
            return rspecNodeName;
        }
    }
}
