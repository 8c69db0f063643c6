/*
 * Describes one resource as JavaFX observable properties and maps it to a resourceBase XML element
 * through its public getters and setters. A resource carries capability and port maps, two failure
 * flags, an ID and a provider ID, a type, a status drawn from the reservation status values, and
 * one attached reservation. The static copy method overwrites one resource with another's values,
 * but only when both have the same provider ID. Port and its nested STP hold plain per-port fields
 * with no observable properties.
 */
package be.zalbera.jfed.gts_highlevel.model;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resourceBase")
public class GtsXmlResource {
    /**
     * Holds no map until setCapabilities is called, so getCapabilities returns null on a new
     * instance. The ports property behaves the same way.
     */
    private final MapProperty<String,String> capabilities = new SimpleMapProperty<>();
    private final BooleanProperty failOnActivate = new SimpleBooleanProperty();
    private final BooleanProperty failOnDeactivate = new SimpleBooleanProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    /**
     * Holds a single reservation object, not a list. More reservations can only be reached through
     * that reservation's children.
     */
    private final ObjectProperty<GtsXmlReservation> reservations = new SimpleObjectProperty<>();
    /**
     * Reuses the reservation status values, so resources and reservations share one set of states.
     */
    private final ObjectProperty<GtsXmlReservation.Status> status = new SimpleObjectProperty<>();
    private final ObjectProperty<Type> type = new SimpleObjectProperty<>();
    private final MapProperty<String,Port> ports = new SimpleMapProperty<>();

    public Map<String, String> getCapabilities() {
        return capabilities.get();
    }

    public void setCapabilities(Map<String, String> capabilities) {
        // FXCollections.observableMap wraps the given map instead of copying it, so later changes
        // made to the caller's map show through getCapabilities.
        this.capabilities.set(FXCollections.observableMap(capabilities));
    }

    /**
     * Reads the same flag as getFailOnActivate. Both getter forms return one value.
     */
    public boolean isFailOnActivate() {
        return failOnActivate.get();
    }


    /**
     * Reads the same flag as getFailOnDeactive.
     */
    public boolean isFailOnDeactivate() {
        return failOnDeactivate.get();
    }

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public String getProviderId() {
        return providerId.get();
    }

    public void setProviderId(String providerId) {
        this.providerId.set(providerId);
    }

    public GtsXmlReservation getReservations() {
        return reservations.get();
    }

    public void setReservations(GtsXmlReservation reservations) {
        this.reservations.set(reservations);
    }

    public ObjectProperty<GtsXmlReservation> reservationsProperty() {
        return reservations;
    }

    public GtsXmlReservation.Status getStatus() {
        return status.get();
    }

    public void setStatus(GtsXmlReservation.Status status) {
        this.status.set(status);
    }

    public Type getType() {
        return type.get();
    }

    public void setType(Type type) {
        this.type.set(type);
    }


    public MapProperty<String, String> capabilitiesProperty() {
        return capabilities;
    }

    /** Whether to fail on activation or not. */
    public boolean getFailOnActivate() {
        return failOnActivate.get();
    }

    public void setFailOnActivate(boolean failOnActivate) {
        this.failOnActivate.set(failOnActivate);
    }

    public BooleanProperty failOnActivateProperty() {
        return failOnActivate;
    }

    /** Whether to fail on deactivation or not. */
    public boolean getFailOnDeactive() {
        return failOnDeactivate.get();
    }

    public void setFailOnDeactivate(boolean failOnDeactivate) {
        this.failOnDeactivate.set(failOnDeactivate);
    }

    public BooleanProperty failOnDeactivateProperty() {
        return failOnDeactivate;
    }

    public StringProperty idProperty() { return id; }

    public MapProperty<String, Port> portsProperty() {
        return ports;
    }

    public StringProperty providerIdProperty() {
        return providerId;
    }

    public ObjectProperty<GtsXmlReservation.Status> statusProperty() {
        return status;
    }

    public ObjectProperty<Type> typeProperty() {
        return type;
    }

    public enum Type {
        Host,
        Link,
        Testbed,
        OFX,
        ExternalDomain
    }

    public Map<String,Port> getPorts() {
        return ports.get();
    }

    public void setPorts(Map<String, Port> ports) {
        // Wraps the given map the same way setCapabilities does, so the caller's map stays the
        // backing store for the ports.
        this.ports.set(FXCollections.observableMap(ports));
    }

    /**
     * Copies all values from the second resource object to the first resource object.
     * Intended copying between similar objects, so two objects with different provider ID's cannot be copied.
     *
     * @param target the object to be used as target (all values will be written to this object).
     * @param source source object to copy all values from.
     */
    public static void copy(GtsXmlResource target, GtsXmlResource source) {
        // Returning early here keeps a self-copy from rewriting each property with its own value.
        if(source == target) {
            return;
        }
        // equals is called on the target's provider ID, so the target must have one set. A null or
        // different source ID fails the check and throws, for example target "a" and source "b".
        if(!target.getProviderId().equals(source.getProviderId())) {
            throw new IllegalStateException("Copying info between objects with different provider ID's is not supported. (and is probably a bug).");
        }
        // The ID is copied even though the provider IDs already match. The maps and the
        // reservation are passed by reference, so afterwards target and source share the same
        // capability map, port map and reservation object.
        target.id.set(source.id.get());
        target.capabilities.set(source.capabilities.get());
        target.failOnActivate.set(source.failOnActivate.get());
        target.failOnDeactivate.setValue(source.failOnDeactivate.get());
        target.ports.set(source.ports.get());
        target.reservations.set(source.reservations.get());
        target.status.set(source.status.get());
        target.type.set(source.type.get());
    }

    /**
     * Port keeps plain fields, so changing a port fires no property events. Only replacing the
     * whole ports map through setPorts or the property is observable.
     */
    public static class Port {
        private String id, connection, mode, parent;
        private Map<String, String> properties;
        private int version;
        private STP STP;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getConnection() {
            return connection;
        }

        public void setConnection(String connection) {
            this.connection = connection;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, String> properties) {
            this.properties = properties;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public STP getSTP() {
            return STP;
        }

        public void setSTP(STP STP) {
            this.STP = STP;
        }

        private static class STP {
            private String localId, networkId;
            private boolean remote;

            public String getLocalId() {
                return localId;
            }

            public void setLocalId(String localId) {
                this.localId = localId;
            }

            public String getNetworkId() {
                return networkId;
            }

            public void setNetworkId(String networkId) {
                this.networkId = networkId;
            }

            public boolean isRemote() {
                return remote;
            }

            public void setRemote(boolean remote) {
                this.remote = remote;
            }
        }
    }

    @Override
    public String toString() {
        // Appends each property object itself, so the output shows every property's own toString
        // rather than only the bare values.
        return "GtsResource{" +
                "capabilities=" + capabilities +
                ", failOnActivate=" + failOnActivate +
                ", failOnDeactivate=" + failOnDeactivate +
                ", id=" + id +
                ", providerId=" + providerId +
                ", reservations=" + reservations +
                ", status=" + status +
                ", type=" + type +
                ", ports=" + ports +
                '}';
    }
}
