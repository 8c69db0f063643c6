/*
 * Holds a JavaFX-observable topology type: its scalar fields as bindable properties, plus its
 * standalone ports, nodes, links, adjacencies and free-form string properties. Changes to the
 * adjacency list drive a side index. A listener set up in each constructor turns each added
 * adjacency into an AdjacencyInfo, resolved against the nodes, links and ports present at that
 * moment, and tears it down on removal. Nodes, links and ports must therefore be added before the
 * adjacencies that name them. While registered, each info watches the id properties of its ends
 * and rewrites the adjacency's port ids, so the adjacency follows renames.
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

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXGtsType implements GtsType {
    private static final Logger LOG = LoggerFactory.getLogger(FXGtsType.class);

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty providerId = new SimpleStringProperty();
    private final BooleanProperty definition = new SimpleBooleanProperty();
    private final ObjectProperty<GtsStatus> status = new SimpleObjectProperty<>();

    /**
     * Standalone ports of the type itself, keyed by port id; adjacencies refer to these with a
     * null parent id.
     */
    private final ObservableMap<String, FXGtsPort> ports = FXCollections.observableHashMap();
    private final ObservableList<FXGtsNode> nodes = FXCollections.observableArrayList();
    private final ObservableList<FXGtsLink> links = FXCollections.observableArrayList();

    /**
     * Every add, remove or setAll on this list is mirrored into adjacencyInfos and
     * portToAdjacencyInfo by the constructor's listener.
     */
    private final ObservableList<Adjacency> adjacencies = FXCollections.observableArrayList();

    private final ObservableMap<String, String> extraProperties = FXCollections.observableHashMap();


    public FXGtsType() {
        // Removals are handled before additions within each change. When setAll re-adds the same
        // adjacency, it is first unregistered and then registered again. With the opposite order,
        // the later remove would drop the fresh entry.
        adjacencies.addListener((ListChangeListener<Adjacency>) change -> {
            while (change.next()) {
                if (change.wasRemoved())
                    change.getRemoved().forEach(this::unregisterAdjacency);
                if (change.wasAdded())
                    change.getAddedSubList().forEach(this::registerAdjacency);
            }
        });
    }
    /**
     * Installs the same adjacency listener as the no-arg constructor, then sets the name; both
     * constructors need it, or adjacencies would never be indexed.
     */
    public FXGtsType(String name) {
        adjacencies.addListener((ListChangeListener<Adjacency>) change -> {
            while (change.next()) {
                if (change.wasRemoved())
                    change.getRemoved().forEach(this::unregisterAdjacency);
                if (change.wasAdded())
                    change.getAddedSubList().forEach(this::registerAdjacency);
            }
        });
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

    @Override
    public void setPorts(Map<String, ? extends GtsPort> ports) {
        // Each incoming port is wrapped in a new FXGtsPort, replacing any entry with the same id.
        // retainAll then drops ids absent from the input. Example: current {a, b} and input {b, c}
        // gives puts for b and c, then retain leaves {b, c}. An empty input clears the map.
        ports.forEach((id, port) -> this.ports.put(id, new FXGtsPort(port)));
        // remove additional items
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
        // setAll fires a single change with both removed and added items, so the listener
        // unregisters the old infos and registers the new ones.
        this.adjacencies.setAll(adjacencies);
    }

    @Override
    public void addPort(GtsPort port) {
        // The assert only runs with assertions enabled; otherwise a port of another class fails at
        // the cast below with ClassCastException.
        assert port instanceof FXGtsPort;
        // A port with an id already present replaces the earlier one.
        ports.put(port.getId(), (FXGtsPort)port);
    }

    @Override
    public ObservableList<FXGtsNode> getNodes() {
        return nodes;
    }

    @Override
    public void addNode(GtsNode node) {
        // Same contract as addPort: only FXGtsNode instances are accepted. No duplicate-id check
        // is made, so getNodeById returns the first node in list order.
        assert node instanceof FXGtsNode;
        nodes.add((FXGtsNode)node);
    }

    @Override
    public ObservableList<FXGtsLink> getLinks() {
        return links;
    }

    @Override
    public void addLink(GtsLink link) {
        assert link instanceof FXGtsLink;
        links.add((FXGtsLink)link);
    }

    @Override
    public ObservableMap<String, String> getExtraProperties() {
        return extraProperties;
    }

    public FXGtsNode getNodeById(String id) {
        // Linear scan that returns null when nothing matches. The id must be non-null, since
        // equals is called on it.
        return nodes.stream().filter(node -> id.equals(node.getId())).findFirst().orElse(null);
    }
    public FXGtsLink getLinkById(String id) {
        return links.stream().filter(link -> id.equals(link.getId())).findFirst().orElse(null);
    }
    public FXGtsPort getPortById(String id) {
        // Hash lookup; returns null for an unknown id.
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

    public Adjacency findAdjacency(String parentName, String portName) {
        // Pass a null parentName to look for a standalone port of the type. The built PortId is
        // compared with equals against both ends, and the first adjacency in list order that
        // matches either end is returned, or null.
        GtsAdjacency.PortId portId = new GtsAdjacency.PortId(parentName, portName);
        return adjacencies.stream().filter(adj -> adj.getPortId1().equals(portId) || adj.getPortId2().equals(portId)).findFirst().orElse(null);
    }

    /**
     * This class contains information on an adjacency.
     */
    public class AdjacencyInfo {
        private final Adjacency adjacency;

        protected AdjacencyInfo(Adjacency adjacency) {
            this.adjacency = adjacency;
        }

        /**
         * An inner class, so this writes to the enclosing type's map; a later info for the same
         * adjacency key replaces this one.
         */
        public void register() {
            adjacencyInfos.put(adjacency, this);
        }
        public void unregister() {
            adjacencyInfos.remove(adjacency);
        }

        public Adjacency getAdjacency() {
            return adjacency;
        }
    }

    /**
     * AdjacencyInfo class that specifically handles adjacencies that connect 1 node with 1 link.
     */
    public class NodeToLinkAdjacencyInfo extends AdjacencyInfo {
        private final FXGtsNode node;
        private final FXGtsPort nodePort;
        private final FXGtsLink link;
        private final FXGtsPort linkPort;
        /**
         * Records which end of the adjacency is the node, so each listener knows which port id
         * slot it owns.
         */
        private final boolean nodeIsPortId1;
        private final InvalidationListener nodeIdListener;
        private final InvalidationListener linkIdListener;

        private NodeToLinkAdjacencyInfo(Adjacency adjacency, FXGtsNode node, FXGtsPort nodePort, FXGtsLink link, FXGtsPort linkPort, boolean nodeIsPortId1) {
            super(adjacency);
            this.node = node;
            this.nodePort = nodePort;
            this.link = link;
            this.linkPort = linkPort;
            this.nodeIsPortId1 = nodeIsPortId1;

            // update port ids when node/link ids change
            nodeIdListener = observable -> {
                // Rebuilds the node end from the current ids. Example: node renamed from n1 to n2
                // with port p, and nodeIsPortId1 true, gives portId1 (n2, p). Reading getId also
                // revalidates the property, so later changes fire again.
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(node.getId(), nodePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId1(newPortId);
                else
                    adjacency.setPortId2(newPortId);
            };
            // Listeners are attached here and detached only in unregister.
            node.idProperty().addListener(nodeIdListener);
            linkIdListener = observable -> {
                // The link always occupies the slot the node does not, hence the inverted
                // branches.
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
            // Both ports point to this info. If a port takes part in several adjacencies, only the
            // most recently registered info is kept for it.
            portToAdjacencyInfo.put(nodePort, this);
            portToAdjacencyInfo.put(linkPort, this);
        }

        @Override
        public void unregister() {
            super.unregister();
            // The two-argument remove deletes only if the port still maps to this info, so it
            // leaves a newer mapping for a shared port intact.
            portToAdjacencyInfo.remove(nodePort, this);
            portToAdjacencyInfo.remove(linkPort, this);
            // Detaching stops a removed adjacency from still being rewritten when the node or link
            // is renamed.
            node.idProperty().removeListener(nodeIdListener);
            link.idProperty().removeListener(linkIdListener);
        }
    }

    /**
     * AdjacencyInfo that specifically handles adjacencies that connect a node port with a standalone port of this type.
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

            // update port ids when node/standalone port ids change
            nodeIdListener = observable -> {
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(node.getId(), nodePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId1(newPortId);
                else
                    adjacency.setPortId2(newPortId);
            };
            node.idProperty().addListener(nodeIdListener);
            standalonePortIdListener = observable -> {
                // A standalone port has no parent, so the parent id is null, matching the
                // null-parent branch of getPortParent.
                GtsAdjacency.PortId newPortId = new GtsAdjacency.PortId(null, standalonePort.getId());
                if (nodeIsPortId1)
                    adjacency.setPortId2(newPortId);
                else
                    adjacency.setPortId1(newPortId);
            };
            // A rename of the standalone port rewrites the opposite slot from the node's.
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
            portToAdjacencyInfo.put(nodePort, this);
            portToAdjacencyInfo.put(standalonePort, this);
        }

        @Override
        public void unregister() {
            super.unregister();
            // Conditional removes, as in NodeToLinkAdjacencyInfo, so a shared port keeps a newer
            // mapping.
            portToAdjacencyInfo.remove(nodePort, this);
            portToAdjacencyInfo.remove(standalonePort, this);
            node.idProperty().removeListener(nodeIdListener);
            standalonePort.idProperty().removeListener(standalonePortIdListener);
        }
    }

    /**
     * Observable so views can react when infos are registered or dropped. It is filled only
     * through AdjacencyInfo.register and unregister.
     */
    private final ObservableMap<Adjacency, AdjacencyInfo> adjacencyInfos = FXCollections.observableHashMap();
    /**
     * Keyed by port instance; each node, link or standalone port maps to at most one info.
     */
    private final Map<FXGtsPort, AdjacencyInfo> portToAdjacencyInfo = new HashMap<>();

    public AdjacencyInfo getAdjacencyInfo(Adjacency adjacency) {
        return adjacencyInfos.get(adjacency);
    }
    /**
     * Returns null for a port that is in no registered adjacency.
     */
    public AdjacencyInfo getAdjacencyInfo(FXGtsPort port) {
        return portToAdjacencyInfo.get(port);
    }

    public ObservableMap<Adjacency, AdjacencyInfo> getAdjacencyInfos() {
        return adjacencyInfos;
    }


    /**
     * Resolves both ends, then accepts only node–link, link–node, node–standalone port and
     * standalone port–node. Any other pairing, or an end that cannot be resolved, is logged and
     * skipped and never enters either index.
     */
    private void registerAdjacency(Adjacency adjacency) {
        Object port1Parent = getPortParent(adjacency.getPortId1());
        Object port2Parent = getPortParent(adjacency.getPortId2());

        AdjacencyInfo adjacencyInfo = null;
        if (port1Parent instanceof FXGtsNode) {
            FXGtsNode node1 = (FXGtsNode) port1Parent;
            // getPortParent has already checked that this port id is a key of the node's ports.
            FXGtsPort node1Port = node1.getPorts().get(adjacency.getPortId1().getPortId());
            if (port2Parent instanceof FXGtsPort) {
                // An FXGtsPort as the parent means portId2 had a null parent id, so it is the
                // standalone port itself.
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
                // The node is the second end here, so nodeIsPortId1 is false and the listeners
                // write the node into slot 2.
                adjacencyInfo = new PortsAdjacencyInfo(adjacency, node2, node2Port, (FXGtsPort) port1Parent, false);
            }
        } else if (port1Parent instanceof FXGtsLink) {
            FXGtsLink link1 = (FXGtsLink) port1Parent;
            FXGtsPort link1Port = link1.getPorts().get(adjacency.getPortId1().getPortId());
            if (port2Parent instanceof FXGtsNode) {
                FXGtsNode node2 = (FXGtsNode) port2Parent;
                FXGtsPort node2Port = node2.getPorts().get(adjacency.getPortId2().getPortId());
                adjacencyInfo = new NodeToLinkAdjacencyInfo(adjacency, node2, node2Port, link1, link1Port, false);
            }
        }
        // Still null when no accepted pairing matched.
        if (adjacencyInfo == null) {
            LOG.error("Adjacency {} is not valid: could not create a AdjacencyInfo for it", adjacency);
            return;
        }
        adjacencyInfo.register();
    }
    private void unregisterAdjacency(Adjacency adjacency) {
        // An adjacency that failed to register has no entry here, so the lookup yields null.
        AdjacencyInfo adjacencyInfo = adjacencyInfos.get(adjacency);
        // invalid adjacencies never got an AdjacencyInfo
        if (adjacencyInfo != null)
            adjacencyInfo.unregister();
    }

    private Object getPortParent(GtsAdjacency.PortId portId) {
        // With no parent id, the standalone port itself is returned, or null if this type has no
        // such port. registerAdjacency tells this case apart with instanceof FXGtsPort.
        if (portId.getParentId() == null)
            return getPorts().get(portId.getPortId());

        // maybe it is a node
        FXGtsNode node = getNodeById(portId.getParentId());
        if (node != null) {
            // A known parent without the named port is rejected, so registerAdjacency never builds
            // an info around a missing port.
            if (!node.getPorts().containsKey(portId.getPortId())) {
                LOG.error("Found node with id {}, but it does not have a port called {}", portId.getParentId(), portId.getPortId());
                return null;
            }
            return node;
        }
        // maybe it is a link
        FXGtsLink link = getLinkById(portId.getParentId());
        if (link != null) {
            if (!link.getPorts().containsKey(portId.getPortId())) {
                LOG.error("Found link with id {}, but it does not have a port called {}", portId.getParentId(), portId.getPortId());
                return null;
            }
            return link;
        }
        // Neither a node nor a link has this id; null makes registerAdjacency skip the adjacency.
        LOG.error("Could not find a node or link with id {}", portId.getParentId());
        // id does not exist
        return null;
    }

}
