/*
 * Holds an editable, observable model of a GTS type: JavaFX properties for its simple fields, plus
 * observable collections of ports, nodes, links, nested types, adjacencies and extra properties. A
 * listener on the adjacency list tries to turn each added adjacency into an AdjacencyInfo by
 * resolving both port ids to a node, link or standalone port of this type, and discards that info
 * when the adjacency is removed. Registered infos are indexed in two maps, one keyed by adjacency
 * and one keyed by each of the two endpoint ports. Each info watches the id properties of its
 * endpoints so the adjacency's port ids follow renames.
 */
package be.zalbera.ilabt.jfed.gts.model.impl;

import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsNode;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsStatus;
import be.zalbera.ilabt.jfed.gts.model.GtsType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers of the add methods must pass the FX implementations, because those methods cast rather
 * than convert; only setPorts builds new FX objects from arbitrary ports.
 */
public class FXGtsType implements GtsType {
    private static final Logger LOG = LoggerFactory.getLogger(FXGtsType.class);

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    private final BooleanProperty definition = new SimpleBooleanProperty();
    private final ObjectProperty<GtsStatus> status = new SimpleObjectProperty<>();
    /**
     * Keyed by port id; addPort uses the port's id at insertion time as the key.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();
    private final ObservableList<FXGtsNode> nodes = FXCollections.observableArrayList();
    private final ObservableList<FXGtsLink> links = FXCollections.observableArrayList();
    private final ObservableList<FXGtsType> types = FXCollections.observableArrayList();
    /**
     * Every change to this list goes through registerAdjacency and unregisterAdjacency, via the
     * listener installed in both constructors.
     */
    private final ObservableList<Adjacency> adjacencies = FXCollections.observableArrayList();
    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();
    /**
     * Both editor coordinates start at -1 from their initializers until set.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);
    /**
     * Only adjacencies that resolved to an info have an entry here; unregisterAdjacency treats a
     * missing entry as an adjacency that was never registered.
     */
    private final ObservableMap<Adjacency, AdjacencyInfo> adjacencyInfos;
    /**
     * Maps each endpoint port to the info that last registered it, so a port used by two
     * adjacencies keeps only the later one.
     */
    private final Map<FXGtsPort, AdjacencyInfo> portToAdjacencyInfo;

    public FXGtsType() {
        super();

        //When the adjacencies change, register/unregister them so they get correctly validated
        adjacencies.addListener((ListChangeListener<Adjacency>) change -> {
            // One change can batch several sub-changes, so next() is looped. Removals run before
            // additions, so an adjacency that setAll removes and re-adds as the same object ends
            // with its new info, instead of having it dropped by the old info's unregister.
            while (change.next()) {
                if (change.wasRemoved())
                    change.getRemoved().forEach(this::unregisterAdjacency);
                if (change.wasAdded())
                    change.getAddedSubList().forEach(this::registerAdjacency);
            }
        });

        // The maps are created after the listener is attached. This works only because adjacencies
        // is still empty here, so the listener cannot fire before the maps exist.
        adjacencyInfos = FXCollections.observableHashMap();
        portToAdjacencyInfo = new HashMap<>();
    }

    public FXGtsType(String name) {
        // Repeats the no-argument constructor's setup and then sets the name; a change to the
        // listener has to be made in both constructors.
        super();
        //When the adjacencies change, register/unregister them so they get correctly validated
        adjacencies.addListener((ListChangeListener<Adjacency>) change -> {
            while (change.next()) {
                if (change.wasRemoved())
                    change.getRemoved().forEach(this::unregisterAdjacency);
                if (change.wasAdded())
                    change.getAddedSubList().forEach(this::registerAdjacency);
            }
        });

        adjacencyInfos = FXCollections.observableHashMap();
        portToAdjacencyInfo = new HashMap<>();

        this.name.set(name);
    }

    @Override
    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name.set(name);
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
    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description.set(description);
    }

    @Override
    public ObservableMap<String, FXGtsPort> getPorts() {
        return ports;
    }

    /**
     * Each incoming port becomes a new FXGtsPort, so an existing entry with the same id is
     * replaced by a new object; afterwards, keys absent from the argument are dropped. Example:
     * current {a, b} and argument {b, c} leave b (new object) and c, with a removed.
     */
    @Override
    public void setPorts(Map<String, ? extends GtsPort> ports) {
        //Make sure everything is a FXGtsPort
        ports.forEach((id, port) -> this.ports.put(id, new FXGtsPort(port)));
        //remove ports not present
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
    public ObservableList<Adjacency> getAdjacencies() {
        return adjacencies;
    }

    @Override
    public void setAdjacencies(List<Adjacency> adjacencies) {
        this.adjacencies.setAll(adjacencies);
    }

    /**
     * The assert only runs with assertions enabled; otherwise a non-FX port fails at the cast with
     * ClassCastException. Any port already stored under the same id is replaced.
     */
    @Override
    public void addPort(GtsPort port) {
        assert port instanceof FXGtsPort;
        ports.put(port.getId(), (FXGtsPort) port);
    }

    @Override
    public ObservableList<FXGtsNode> getNodes() {
        return nodes;
    }

    /**
     * Same cast rule as addPort; duplicates are not checked, so the same node can be added twice.
     */
    @Override
    public void addNode(GtsNode node) {
        assert node instanceof FXGtsNode;
        nodes.add((FXGtsNode) node);
    }

    @Override
    public ObservableList<FXGtsLink> getLinks() {
        return links;
    }

    @Override
    public void addLink(GtsLink link) {
        assert link instanceof FXGtsLink;
        links.add((FXGtsLink) link);
    }

    @Override
    public ObservableList<FXGtsType> getTypes() {
        return types;
    }

    @Override
    public void addType(GtsType type) {
        assert type instanceof FXGtsType;
        types.add((FXGtsType) type);
    }

    @Override
    public ObservableMap<String, String> getExtraProperties() {
        return extraProperties;
    }

    /**
     * Linear scan returning the first node whose id equals the argument, or null if none matches.
     * Objects.equals lets a null id match a node whose id is null.
     */
    public FXGtsNode getNodeById(String id) {
        return nodes.stream().filter(node -> Objects.equals(id, node.getId())).findFirst().orElse(null);
    }

    public FXGtsLink getLinkById(String id) {
        return links.stream().filter(link -> Objects.equals(id, link.getId())).findFirst().orElse(null);
    }

    public FXGtsPort getPortById(String id) {
        return ports.get(id);
    }

    @Override
    public boolean isDefinition() {
        return definition.get();
    }

    public BooleanProperty definitionProperty() {
        return definition;
    }

    @Override
    public void setDefinition(boolean definition) {
        this.definition.set(definition);
    }

    /**
     * Yields every direct child first, then each child's descendants in turn. Example: children A
     * and B, A holding A1, A1 holding A11, B holding B1, gives A, B, A1, A11, B1.
     */
    private Stream<FXGtsType> getAllTypeStream() {
        return Stream.concat(
                types.stream(),
                types.stream().flatMap(FXGtsType::getAllTypeStream)
        );
    }

    @Override
    public FXGtsType getTypeDefinitionByName(String name) {
        // Searches the whole nested tree and returns the first definition in getAllTypeStream
        // order. name must be non-null because equals is called on it.
        return getAllTypeStream().filter(type -> type.isDefinition() && name.equals(type.getName())).findFirst().orElse(null);
    }

    @Override
    public GtsType getTypeInstanceById(String id) {
        // Unlike getTypeDefinitionByName, this searches only direct child types and accepts only
        // non-definitions; id must be non-null.
        return types.stream().filter(type -> !type.isDefinition() && id.equals(type.getName())).findFirst().orElse(null);
    }

    /**
     * Counts an id as used if a node, link or standalone port of this type, or a direct child type
     * instance, matches it. Nodes and links inside nested types are not checked.
     */
    public boolean isIdInUse(String id) {
        return getNodeById(id) != null
                || getLinkById(id) != null
                || getPortById(id) != null
                || getTypeInstanceById(id) != null;
    }

    /**
     * Matches either end of an adjacency using PortId equality and returns the first in list
     * order. Pass a null parentName to find a standalone port of this type, as getPortParent does.
     */
    public Adjacency findAdjacency(String parentName, String portName) {
        GtsAdjacency.PortId portId = new GtsAdjacency.PortId(parentName, portName);
        return adjacencies.stream().filter(adj -> adj.getPortId1().equals(portId) || adj.getPortId2().equals(portId)).findFirst().orElse(null);
    }

    public AdjacencyInfo getAdjacencyInfo(Adjacency adjacency) {
        return adjacencyInfos.get(adjacency);
    }

    /**
     * Returns the info most recently registered for this port, or null.
     */
    public AdjacencyInfo getAdjacencyInfo(FXGtsPort port) {
        return portToAdjacencyInfo.get(port);
    }

    public ObservableMap<Adjacency, AdjacencyInfo> getAdjacencyInfos() {
        return adjacencyInfos;
    }

    /**
     * Being an inner class, each info writes into the maps of the FXGtsType that created it. The
     * base class handles only the adjacency-keyed map; the subclasses add the port index and the
     * id listeners.
     */
    public class AdjacencyInfo {
        private final Adjacency adjacency;

        protected AdjacencyInfo(Adjacency adjacency) {
            this.adjacency = adjacency;
        }

        /**
         * Replaces any info already stored for the same adjacency.
         */
        public void register() {
            FXGtsType.this.adjacencyInfos.put(adjacency, this);
        }

        public void unregister() {
            FXGtsType.this.adjacencyInfos.remove(adjacency);
        }

        public GtsType.Adjacency getAdjacency() {
            return adjacency;
        }

    }

    /**
     * Links a node's port to a link's port. nodeIsPortId1 records which side of the adjacency
     * holds the node end, so each listener rewrites only its own end.
     */
    public class NodeToLinkAdjacencyInfo extends AdjacencyInfo {
        private final FXGtsNode node;
        private final FXGtsPort nodePort;
        private final FXGtsLink link;
        private final FXGtsPort linkPort;
        private final boolean nodeIsPortId1;
        private final InvalidationListener nodeIdListener;
        private final InvalidationListener linkIdListener;

        /**
         * Listeners are attached on construction and detached only by unregister.
         */
        private NodeToLinkAdjacencyInfo(Adjacency adjacency, FXGtsNode node, FXGtsPort nodePort, FXGtsLink link, FXGtsPort linkPort, boolean nodeIsPortId1) {
            super(adjacency);

            this.node = node;
            this.nodePort = nodePort;
            this.link = link;
            this.linkPort = linkPort;
            this.nodeIsPortId1 = nodeIsPortId1;

            //If the ids are updated, we update the adjacency accordingly
            nodeIdListener = observable -> {
                // Rebuilds the whole PortId from the node's current id and the port's id. Example:
                // renaming node n1 to n2 with port eth0, and nodeIsPortId1 true, sets portId1 to
                // (n2, eth0).
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(node.getId(), nodePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId1(newPortId);
                else
                    adjacency.setPortId2(newPortId);
            };
            node.idProperty().addListener(nodeIdListener);
            // Mirror of the node listener: the link end is always on the side opposite the node.
            linkIdListener = observable -> {
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(link.getId(), linkPort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId2(newPortId);
                else
                    adjacency.setPortId1(newPortId);
            };
            link.idProperty().addListener(linkIdListener);
        }

        public FXGtsNode getNode() {
            return node;
        }

        public FXGtsPort getNodePort() {
            return nodePort;
        }

        public FXGtsLink getLink() {
            return link;
        }

        public FXGtsPort getLinkPort() {
            return linkPort;
        }

        @Override
        public void register() {
            super.register();
            // Both endpoint ports point at this info, so getAdjacencyInfo(port) finds it from
            // either end.
            FXGtsType.this.portToAdjacencyInfo.put(nodePort, this);
            FXGtsType.this.portToAdjacencyInfo.put(linkPort, this);
        }

        @Override
        public void unregister() {
            super.unregister();
            // The two-argument remove drops a mapping only while it still points at this info, so
            // a port that another adjacency has since claimed stays mapped.
            FXGtsType.this.portToAdjacencyInfo.remove(nodePort, this);
            FXGtsType.this.portToAdjacencyInfo.remove(linkPort, this);
            // Detaching the id listeners stops later renames from rewriting an adjacency that has
            // been removed.
            node.idProperty().removeListener(nodeIdListener);
            link.idProperty().removeListener(linkIdListener);
        }

    }

    /**
     * Same structure as NodeToLinkAdjacencyInfo, with a nested type's port in place of a node's.
     * The boolean field stores typeIsPortId1, while the listeners read the constructor parameter
     * directly.
     */
    public class TypeToLinkAdjacencyInfo extends AdjacencyInfo {
        private final FXGtsType type;
        private final FXGtsPort typePort;
        private final FXGtsLink link;
        private final FXGtsPort linkPort;
        private final boolean nodeIsPortId1;
        private final InvalidationListener typeIdListener;
        private final InvalidationListener linkIdListener;

        private TypeToLinkAdjacencyInfo(Adjacency adjacency, FXGtsType type, FXGtsPort typePort, FXGtsLink link, FXGtsPort linkPort, boolean typeIsPortId1) {
            super(adjacency);

            this.type = type;
            this.typePort = typePort;
            this.link = link;
            this.linkPort = linkPort;
            this.nodeIsPortId1 = typeIsPortId1;

            //If the ids are updated, we update the adjacency accordingly
            typeIdListener = observable -> {
                // The nested type's own id serves as the parent id of its end.
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(type.getId(), typePort.getId());
                if (typeIsPortId1)
                    adjacency.setPortId1(newPortId);
                else
                    adjacency.setPortId2(newPortId);
            };
            type.idProperty().addListener(typeIdListener);
            linkIdListener = observable -> {
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(link.getId(), linkPort.getId());
                if (typeIsPortId1)
                    adjacency.setPortId2(newPortId);
                else
                    adjacency.setPortId1(newPortId);
            };
            link.idProperty().addListener(linkIdListener);
        }

        public FXGtsType getType() {
            return type;
        }

        public FXGtsPort getTypePort() {
            return typePort;
        }

        public FXGtsLink getLink() {
            return link;
        }

        public FXGtsPort getLinkPort() {
            return linkPort;
        }

        @Override
        public void register() {
            super.register();
            FXGtsType.this.portToAdjacencyInfo.put(typePort, this);
            FXGtsType.this.portToAdjacencyInfo.put(linkPort, this);
        }

        @Override
        public void unregister() {
            super.unregister();
            FXGtsType.this.portToAdjacencyInfo.remove(typePort, this);
            FXGtsType.this.portToAdjacencyInfo.remove(linkPort, this);
            type.idProperty().removeListener(typeIdListener);
            link.idProperty().removeListener(linkIdListener);
        }

    }

    /**
     * Links a port of a node to a standalone port held in this type's own port map.
     */
    public class PortsAdjacencyInfo extends AdjacencyInfo {
        private final FXGtsNode node;
        private final FXGtsPort nodePort;
        private final FXGtsPort standalonePort;
        private final boolean nodeIsPortId1;
        private final InvalidationListener nodeIdListener;
        private final InvalidationListener standalonePortIdListener;

        private PortsAdjacencyInfo(Adjacency adjacency, FXGtsNode node, FXGtsPort nodePort, FXGtsPort standalonePort, boolean nodeIsPortId1) {
            super(adjacency);

            this.node = node;
            this.nodePort = nodePort;
            this.standalonePort = standalonePort;
            this.nodeIsPortId1 = nodeIsPortId1;

            nodeIdListener = observable -> {
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(node.getId(), nodePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId1(newPortId);
                else
                    adjacency.setPortId2(newPortId);
            };
            node.idProperty().addListener(nodeIdListener);
            standalonePortIdListener = observable -> {
                // A standalone port's end uses a null parent id, matching the null-parent case in
                // getPortParent; only id changes on the port itself are followed.
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(null, standalonePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId2(newPortId);
                else
                    adjacency.setPortId1(newPortId);
            };
            standalonePort.idProperty().addListener(standalonePortIdListener);
        }

        public FXGtsNode getNode() {
            return node;
        }

        public FXGtsPort getNodePort() {
            return nodePort;
        }

        public FXGtsPort getStandalonePort() {
            return standalonePort;
        }

        @Override
        public void register() {
            super.register();
            FXGtsType.this.portToAdjacencyInfo.put(nodePort, this);
            FXGtsType.this.portToAdjacencyInfo.put(standalonePort, this);
        }

        /**
         * As for the link-based infos, a port mapping is dropped only while it still points at
         * this info.
         */
        @Override
        public void unregister() {
            super.unregister();
            FXGtsType.this.portToAdjacencyInfo.remove(nodePort, this);
            FXGtsType.this.portToAdjacencyInfo.remove(standalonePort, this);
            node.idProperty().removeListener(nodeIdListener);
            standalonePort.idProperty().removeListener(standalonePortIdListener);
        }

    }

    /**
     * Resolves each end with getPortParent and chooses the info class from the pair of results. A
     * node with a standalone port, in either order, gives a PortsAdjacencyInfo; a node with a
     * link, in either order, gives a NodeToLinkAdjacencyInfo. Any other pairing leaves the info
     * null, including two nodes, two links, a link with a standalone port, or an end that did not
     * resolve.
     */
    private void registerAdjacency(Adjacency adjacency) {
        Object port1Parent = getPortParent(adjacency.getPortId1());
        Object port2Parent = getPortParent(adjacency.getPortId2());

        AdjacencyInfo adjacencyInfo = null;

        if (port1Parent instanceof FXGtsNode) {

            FXGtsNode node1 = (FXGtsNode) port1Parent;
            // getPortParent has already checked that the node has this port key, so the lookup
            // returns the stored entry.
            FXGtsPort node1Port = node1.getPorts().get(adjacency.getPortId1().getPortId());

            // For a standalone port, getPortParent returns the port itself rather than its parent.
            if (port2Parent instanceof FXGtsPort) {
                // Example: portId1 (n1, eth0) resolving to node n1 and portId2 (null, p0)
                // resolving to this type's port p0 give a PortsAdjacencyInfo with nodeIsPortId1
                // true.
                adjacencyInfo = new PortsAdjacencyInfo(adjacency, node1, node1Port, (FXGtsPort) port2Parent, true);

            } else if (port2Parent instanceof FXGtsLink) {
                FXGtsLink link2 = (FXGtsLink) port2Parent;
                FXGtsPort link2Port = link2.getPorts().get(adjacency.getPortId2().getPortId());

                adjacencyInfo = new NodeToLinkAdjacencyInfo(adjacency, node1, node1Port, link2, link2Port, true);
            }

        } else if (port1Parent instanceof FXGtsPort) {

            if (port2Parent instanceof FXGtsNode) {
                FXGtsNode node2 = (FXGtsNode) port2Parent;
                FXGtsPort node2Port = node2.getPorts().get(adjacency.getPortId2().getPortId());

                // false tells the info that the node sits on portId2 and the standalone port on
                // portId1.
                adjacencyInfo = new PortsAdjacencyInfo(adjacency, node2, node2Port, (FXGtsPort) port1Parent, false);
            }

        } else if (port1Parent instanceof FXGtsLink) {
            FXGtsLink link1 = (FXGtsLink) port1Parent;
            FXGtsPort link1Port = link1.getPorts().get(adjacency.getPortId1().getPortId());

            if (port2Parent instanceof FXGtsNode) {
                FXGtsNode node2 = (FXGtsNode) port2Parent;
                FXGtsPort node2Port = node2.getPorts().get(adjacency.getPortId2().getPortId());

                // The link is on portId1 here, so false makes the listeners write the node end to
                // portId2.
                adjacencyInfo = new NodeToLinkAdjacencyInfo(adjacency, node2, node2Port, link1, link1Port, false);
            }
        }

        // Invalid adjacencies stay in the list but get no info, so they are neither indexed by
        // port nor kept in step with renames.
        if (adjacencyInfo == null) {
            LOG.error("Adjacency {} is not valid: could not create a AdjacencyInfo for it", adjacency);
            return;
        }

        adjacencyInfo.register();
    }

    private void unregisterAdjacency(Adjacency adjacency) {
        // Looked up by adjacency; entries exist only for adjacencies that registerAdjacency
        // managed to resolve.
        AdjacencyInfo adjacencyInfo = adjacencyInfos.get(adjacency);
        //Invalid adjacencies were never registered
        if (adjacencyInfo != null)
            adjacencyInfo.unregister();
    }

    /**
     * Returns the node or link owning the port, or, for a null parent id, the standalone port
     * itself; registerAdjacency tells these apart with instanceof.
     */
    private Object getPortParent(GtsAdjacency.PortId portId) {
        if (portId.getParentId() == null) {
            // No error is logged when this standalone port is missing; the null result simply
            // makes registerAdjacency reject the adjacency.
            return getPorts().get(portId.getPortId());
        }

        // Nodes are checked before links, so if a node and a link share an id, the node is
        // returned.
        FXGtsNode node = getNodeById(portId.getParentId());

        if (node != null) {
            // A node found without the named port is reported and yields null; the search does not
            // go on to links.
            if (!node.getPorts().containsKey(portId.getPortId())) {
                LOG.error("Found node with id {}, but it does not have a port called {}", portId.getParentId(), portId.getPortId());
                return null;
            }

            return node;
        }

        FXGtsLink link = getLinkById(portId.getParentId());
        if (link != null) {
            if (!link.getPorts().containsKey(portId.getPortId())) {
                LOG.error("Found link with id {}, but it does not have a port called {}", portId.getParentId(), portId.getPortId());
                return null;
            }

            return link;
        }

        // Reached only when neither a node nor a link has this parent id.
        LOG.error("Could not find a node or link with id {}", portId.getParentId());
        return null;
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
