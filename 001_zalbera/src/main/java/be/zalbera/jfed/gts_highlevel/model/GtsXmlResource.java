/*
 * Describes one resource with its reservation, status, type, capabilities and ports, each kept in
 * a JavaFX property so views can observe it; JAXB maps the class to a resourceBase root element.
 * Ports are plain beans, and each may hold an STP with a local id, a network id and a remote flag.
 * The map setters wrap the given map in an observable view. The static copy method moves every
 * value from one resource into another with the same provider id, sharing the maps and the
 * reservation object instead of duplicating them.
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
    public enum Type {
        Host,
        Link,
        Testbed,
        OFX,
        ExternalDomain
    }

    /**
     * Created without a backing map, so getCapabilities returns null until setCapabilities or copy
     * supplies one; ports starts out the same way.
     */
    private final MapProperty<String, String> capabilities = new SimpleMapProperty<>();
    private final BooleanProperty failOnActivate = new SimpleBooleanProperty();
    private final BooleanProperty failOnDeactivate = new SimpleBooleanProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    /**
     * Holds one reservation object, whose children list carries any nested reservations.
     */
    private final ObjectProperty<GtsXmlReservation> reservations = new SimpleObjectProperty<>();
    /**
     * Uses the reservation Status enum, so a resource takes the same set of states as a
     * reservation.
     */
    private final ObjectProperty<GtsXmlReservation.Status> status = new SimpleObjectProperty<>();
    private final ObjectProperty<Type> type = new SimpleObjectProperty<>();
    private final MapProperty<String, Port> ports = new SimpleMapProperty<>();

    /**
     * Plain bean with no JavaFX properties, so changing a port's fields fires no listener; only
     * changes to the ports map itself are observable.
     */
    public static class Port {
        private String id;
        private String connection;
        private String mode;
        private String parent;
        private Map<String, String> properties;
        private int version;
        /**
         * The field has the same name as its type; the getter and setter pass the same STP
         * instance through without copying it.
         */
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
            private String localId;
            private String networkId;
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

    public GtsXmlResource() {
    }

    public Map<String, String> getCapabilities() {
        return capabilities.get();
    }

    /**
     * FXCollections.observableMap returns a view backed by the given map: writes through the view
     * notify listeners, while writes made directly to the caller's map show up here but fire no
     * events.
     */
    public void setCapabilities(Map<String, String> capabilities) {
        this.capabilities.set(FXCollections.observableMap(capabilities));
    }

    public boolean isFailOnActivate() {
        return failOnActivate.get();
    }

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

    /**
     * Returns the same flag as isFailOnActivate; both accessors read failOnActivate.
     */
    public boolean getFailOnActivate() {
        return failOnActivate.get();
    }

    public void setFailOnActivate(boolean failOnActivate) {
        this.failOnActivate.set(failOnActivate);
    }

    public BooleanProperty failOnActivateProperty() {
        return failOnActivate;
    }

    /**
     * Reads the same flag as isFailOnDeactivate.
     */
    public boolean getFailOnDeactive() {
        return failOnDeactivate.get();
    }

    public void setFailOnDeactivate(boolean failOnDeactivate) {
        this.failOnDeactivate.set(failOnDeactivate);
    }

    public BooleanProperty failOnDeactivateProperty() {
        return failOnDeactivate;
    }

    public StringProperty idProperty() {
        return id;
    }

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

    public Map<String, Port> getPorts() {
        return ports.get();
    }

    /**
     * Wraps the given map the same way as setCapabilities, so the caller's map stays the backing
     * store.
     */
    public void setPorts(Map<String, Port> ports) {
        this.ports.set(FXCollections.observableMap(ports));
    }

    /**
     * Copy info in source to target
     *
     * @param target the target object to update
     * @param source the source object to take data from
     */
    public static void copy(GtsXmlResource target, GtsXmlResource source) {
        // A resource copied onto itself has nothing to change, and returning here also skips the
        // provider id check.
        if (target == source)
            return;
        // The provider id is the identity checked here, while GtsXmlReservation.copy checks the
        // id. A mismatch throws IllegalStateException before target is touched.
        if (!target.getProviderId().equals(source.getProviderId()))
            throw new IllegalStateException("Copying info between objects with different provider ID's is not supported. (and is probably a bug).");

        // Only the provider id has to match, so the resource id is overwritten as well.
        target.id.set(source.id.get());
        // Hands over the same map instance rather than a copy, so afterwards both resources share
        // one capabilities map; ports and the reservation below are shared the same way.
        target.capabilities.set(source.capabilities.get());
        target.failOnActivate.set(source.failOnActivate.get());
        // setValue with a boolean has the same effect as set.
        target.failOnDeactivate.setValue(source.failOnDeactivate.get());

        target.ports.set(source.ports.get());
        target.reservations.set(source.reservations.get());
        target.status.set(source.status.get());
        target.type.set(source.type.get());
    }

    @Override
    public String toString() {
        // Concatenates the property objects themselves, so each entry shows the property's own
        // toString output rather than only its bare value.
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
