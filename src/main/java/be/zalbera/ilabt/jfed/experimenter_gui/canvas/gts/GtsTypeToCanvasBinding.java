/*
 * Keeps an experiment canvas in step with one GTS type model. The constructor first creates a
 * canvas item for every node, link, nested type, standalone port and adjacency already in the
 * model. Adjacencies come last so they can find both of their ends. It then listens for changes to
 * the same collections. Each addition creates an item, records it in a model-to-item map and hands
 * it to the canvas; each removal takes it out of the map and off the canvas. GtsCanvasAdjacency
 * and GtsCanvasLink both receive this binding and use these maps for lookups.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsTypeToCanvasBinding {
    private final static Logger LOG = LoggerFactory.getLogger(GtsTypeToCanvasBinding.class);

    private final FXGtsType model;
    private final ExperimentCanvas canvas;

    /**
     * One canvas item per model object; the maps are the only record of which items this binding
     * has put on the canvas.
     */
    private final Map<FXGtsNode, GtsCanvasNode> nodes = new HashMap<>();
    private final Map<FXGtsLink, GtsCanvasLink> links = new HashMap<>();
    private final Map<FXGtsPort, GtsCanvasPort> ports = new HashMap<>();
    private final Map<FXGtsType, GtsCanvasType> types = new HashMap<>();

    /**
     * Connector items, keyed by the adjacency record they were built from, so a removed record can
     * find its item again.
     */
    private final Map<FXGtsType.AdjacencyInfo, GtsCanvasAdjacency> adjacencies = new HashMap<>();

    /**
     * Actions that detach the position listeners an adjacency attached. Only node-to-link
     * adjacencies store one.
     */
    private final Map<FXGtsType.AdjacencyInfo, Runnable> adjacencyListenerRemovers = new HashMap<>();

    /**
     * Within each change step, removals are handled before additions; a list replacement reports
     * both.
     */
    private final ListChangeListener<FXGtsNode> gtsNodeListChangeListener = change -> {
        while (change.next()) {
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeNodeFromCanvas);
            }
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addNodeToCanvas);
            }
        }
    };

    /**
     * Same handling as the node list, applied to links.
     */
    private final ListChangeListener<FXGtsLink> gtsLinkListChangeListener = change -> {
        while (change.next()) {
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeLinkFromCanvas);
            }
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addLinkToCanvas);
            }
        }
    };

    /**
     * Same handling as the node list, applied to nested types.
     */
    private final ListChangeListener<FXGtsType> gtsTypeListChangeListener = change -> {
        while (change.next()) {
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeTypeFromCanvas);
            }
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addTypeToCanvas);
            }
        }
    };

    /**
     * A map change fires once per key. When a key's record is replaced, both flags are set, and
     * the old connector and its listeners are removed before the new one is added.
     */
    private final MapChangeListener<GtsType.Adjacency, FXGtsType.AdjacencyInfo> gtsAdjacencyInfoMapChangeListener = change -> {
        if (change.wasRemoved()) {
            removeAdjacencyFromCanvas(change.getValueRemoved());
        }
        if (change.wasAdded()) {
            addAdjacencyToCanvas(change.getValueAdded());
        }
    };

    /**
     * Unlike the other listeners, this one adds first. On a replaced key, the new port item is
     * created and mapped before the old one is removed.
     */
    private final MapChangeListener<String, FXGtsPort> gtsPortMapChangeListener = change -> {
        if (change.wasAdded()) {
            addPortToCanvas(change.getValueAdded());
        }
        if (change.wasRemoved()) {
            removePortFromCanvas(change.getValueRemoved());
        }
    };

    /**
     * Removes the connector from the map and the canvas, then runs the stored remover if there is
     * one. After that, moving the node no longer triggers the link's position update.
     */
    private void removeAdjacencyFromCanvas(FXGtsType.AdjacencyInfo adjacencyInfo) {
        GtsCanvasAdjacency canvasAdjacency = adjacencies.remove(adjacencyInfo);
        canvas.removeLink(canvasAdjacency);
        // Adjacencies that are not node-to-link have no stored remover and give null here.
        Runnable listenerRemover = adjacencyListenerRemovers.remove(adjacencyInfo);
        if (listenerRemover != null) {
            listenerRemover.run();
        }
    }

    /**
     * The factory reads this binding's maps, so both end items must already be registered when
     * this runs.
     */
    private void addAdjacencyToCanvas(FXGtsType.AdjacencyInfo adjacencyInfo) {
        GtsCanvasAdjacency canvasAdjacency = GtsCanvasAdjacency.createGtsCanvasAdjacency(adjacencyInfo, this);
        adjacencies.put(adjacencyInfo, canvasAdjacency);
        canvas.addLink(canvasAdjacency);


        // For a node-to-link adjacency, the link's update-position listener is attached to the
        // node's layout coordinates and its bounds in parent. The listener then runs whenever the
        // node moves or changes size.
        if (adjacencyInfo instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
            FXGtsType.NodeToLinkAdjacencyInfo ntlAdjInfo = (FXGtsType.NodeToLinkAdjacencyInfo) adjacencyInfo;

            GtsCanvasLink canvasLink = getGtsCanvasLink(ntlAdjInfo.getLink());
            CanvasNode canvasNode = getGtsCanvasNode(ntlAdjInfo.getNode());

            canvasNode.layoutXProperty().addListener(canvasLink.getUpdatePositionListener());
            canvasNode.layoutYProperty().addListener(canvasLink.getUpdatePositionListener());
            canvasNode.boundsInParentProperty().addListener(canvasLink.getUpdatePositionListener());
            // The remover captures these exact node and link items, so it detaches the listeners
            // from the same properties they were added to.
            adjacencyListenerRemovers.put(adjacencyInfo, () -> {
                canvasNode.layoutXProperty().removeListener(canvasLink.getUpdatePositionListener());
                canvasNode.layoutYProperty().removeListener(canvasLink.getUpdatePositionListener());
                canvasNode.boundsInParentProperty().removeListener(canvasLink.getUpdatePositionListener());
            });

        }
    }

    /**
     * The order matters: nodes, links, types and ports are registered before adjacencies, because
     * creating an adjacency looks up its ends in those maps.
     */
    public GtsTypeToCanvasBinding(FXGtsType model, ExperimentCanvas canvas) {
        this.model = model;
        this.canvas = canvas;

        model.getNodes().forEach(this::addNodeToCanvas);
        model.getLinks().forEach(this::addLinkToCanvas);
        model.getTypes().forEach(this::addTypeToCanvas);
        model.getPorts().values().forEach(this::addPortToCanvas);
        model.getAdjacencyInfos().values().forEach(this::addAdjacencyToCanvas);

        // The weak wrappers let the model drop these listeners once this binding is garbage
        // collected. The strong references sit only in this object's fields, so the binding itself
        // must stay reachable for updates to keep arriving.
        model.getNodes().addListener(new WeakListChangeListener<>(gtsNodeListChangeListener));
        model.getLinks().addListener(new WeakListChangeListener<>(gtsLinkListChangeListener));
        model.getTypes().addListener(new WeakListChangeListener<>(gtsTypeListChangeListener));
        model.getPorts().addListener(new WeakMapChangeListener<>(gtsPortMapChangeListener));
        model.getAdjacencyInfos().addListener(new WeakMapChangeListener<>(gtsAdjacencyInfoMapChangeListener));
    }

    private void addNodeToCanvas(final FXGtsNode gtsNode) {
        GtsCanvasNode newNode = new GtsCanvasNode(gtsNode);
        nodes.put(gtsNode, newNode);
        canvas.addNode(newNode);
    }

    /**
     * If the node was never registered, remove returns null, and that null is passed on to the
     * canvas.
     */
    private void removeNodeFromCanvas(final FXGtsNode gtsNode) {
        GtsCanvasNode canvasNode = nodes.remove(gtsNode);
        canvas.removeNode(canvasNode);
    }

    private void addLinkToCanvas(FXGtsLink gtsLink) {
        // The link item receives this binding so it can look up other canvas items.
        GtsCanvasLink newLink = new GtsCanvasLink(gtsLink, this);
        links.put(gtsLink, newLink);
        canvas.addLinkCenter(newLink);
    }

    private void removeLinkFromCanvas(FXGtsLink gtsLink) {
        GtsCanvasLink canvasLink = links.remove(gtsLink);
        canvas.removeLinkCenter(canvasLink);
    }

    /**
     * The isDefinition flag picks the item class: definitions are labelled with their name, and
     * instances with their id plus their name.
     */
    private void addTypeToCanvas(FXGtsType gtsType) {
        GtsCanvasType newCanvasTypeNode;
        if (gtsType.isDefinition()) {
            newCanvasTypeNode = new GtsCanvasTypeDefinition(gtsType);
        } else {
            newCanvasTypeNode = new GtsCanvasTypeInstance(gtsType);
        }
        types.put(gtsType, newCanvasTypeNode);
        canvas.addNode(newCanvasTypeNode);
    }

    private void removeTypeFromCanvas(FXGtsType gtsType) {
        GtsCanvasType canvasNode = types.remove(gtsType);
        canvas.removeNode(canvasNode);
    }

    private void addPortToCanvas(FXGtsPort gtsPort) {
        GtsCanvasPort newPort = new GtsCanvasPort(gtsPort);
        ports.put(gtsPort, newPort);
        canvas.addNode(newPort);
    }

    private void removePortFromCanvas(FXGtsPort gtsPort) {
        GtsCanvasPort canvasPort = ports.remove(gtsPort);
        canvas.removeNode(canvasPort);
    }

    /**
     * These lookups return null for any model object not registered with this binding.
     */
    public GtsCanvasNode getGtsCanvasNode(FXGtsNode node) {
        return nodes.get(node);
    }

    public GtsCanvasPort getGtsCanvasPort(FXGtsPort port) {
        return ports.get(port);
    }

    public GtsCanvasType getGtsCanvasType(FXGtsType type) {
        return types.get(type);
    }

    public FXGtsType getModel() {
        return model;
    }

    /**
     * Resolves a port reference to the canvas item that carries it. With no parent id, it is a
     * standalone port of this type. Otherwise, the parent id is tried as a node first and then as
     * a link, and the port id must be one of that parent's ports. For example, parent "n1" naming
     * a node returns n1's node item, not a port item. Every failed lookup throws
     * IllegalArgumentException.
     */
    public Node getNode(GtsAdjacency.PortId portId) {
        if (portId.getParentId() == null) {
            FXGtsPort port = model.getPortById(portId.getPortId());
            if (port == null) {
                throw new IllegalArgumentException(String.format("Could not find a port with id '%s' in type '%s'", portId.getPortId(), model.getName()));
            }
            return getGtsCanvasPort(port);
        } else {
            FXGtsNode node = model.getNodeById(portId.getParentId());
            if (node != null) {
                if (! node.getPorts().containsKey(portId.getPortId())) {
                    throw new IllegalArgumentException(String.format("Could not find a port with id '%s' in node '%s'", portId.getPortId(), node.getId()));
                }
                return getGtsCanvasNode(node);
            } else {
                FXGtsLink link = model.getLinkById(portId.getParentId());
                if (link != null) {
                    if (! link.getPorts().containsKey(portId.getPortId())) {
                        throw new IllegalArgumentException(String.format("Could not find a port with id '%s' in link '%s'", portId.getPortId(), link.getId()));
                    }
                    return getGtsCanvasLink(link);
                } else {
                    throw new IllegalArgumentException(String.format("Could not find a node or link with id '%s' in type '%s'", portId.getParentId(), model.getName()));
                }
            }
        }
    }

    public GtsCanvasLink getGtsCanvasLink(FXGtsLink link) {
        return links.get(link);
    }
}
