/*
 * Edits an FXGtsType topology. It adds hosts, OFX nodes, external networks, the type's own ports,
 * links, adjacencies, and nested type definitions and instances at canvas positions, giving each a
 * generated id not yet in use. Nodes and links are joined through adjacencies: each link has a
 * "src" and a "dst" port, each tied to a port added on a node. Removing a node also removes its
 * links, and removing a link also removes its adjacencies and the node ports it used, so the model
 * keeps no dangling references.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsNode;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsFactory;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsOfx;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSModelEditor {

    public static final String DEFAULT_IPV4_NETMASK = "255.255.255.0";
    private static final Logger LOG = LoggerFactory.getLogger(GTSModelEditor.class);
    /**
     * Generated port ids are this prefix plus a counter, such as "p1" or "p2".
     */
    private static final String PORT_PREFIX = "p";
    private final FXGtsType model;
    private final FXGtsFactory gtsFactory = new FXGtsFactory();

    public GTSModelEditor(FXGtsType model) {
        this.model = model;
    }

    /** Editor of a child type: its parent editor (null for a top type) is not needed for editing the type itself. */
    public GTSModelEditor(FXGtsType model, GTSModelEditor parentEditor) {
        this(model);
    }

    public FXGtsType getModel() {
        return model;
    }

    /**
     * The id is the first free "host<n>" from "host0". The location is stored as the node's editor
     * coordinates.
     */
    public FXGtsHost addHost(Point2D location) {
        FXGtsHost host = gtsFactory.createGtsHost();

        host.setId(nextNodeName("host"));

        host.setEditorX(location.getX());
        host.setEditorY(location.getY());

        model.addNode(host);

        return host;
    }

    /**
     * Adds a port to the edited type itself rather than to a node. Its id is the first free "p<n>"
     * among the type's ports.
     */
    public FXGtsPort addPort(Point2D location) {
        FXGtsPort port = gtsFactory.createGtsPort();

        port.setId(nextPortName(model));

        port.setEditorX(location.getX());
        port.setEditorY(location.getY());

        model.addPort(port);

        return port;
    }

    /**
     * The OFX node gets fixed controller and fabric settings plus a CONTROL-mode port "pControl".
     * That id is outside the "p<n>" pattern, so ports added later for links still start at "p1".
     */
    public FXGtsOfx addOFX(Point2D location) {
        FXGtsOfx ofx = gtsFactory.createGtsOfx();
        ofx.setId(nextNodeName("ofx"));
        ofx.setEditorX(location.getX());
        ofx.setEditorY(location.getY());
        ofx.setControllerIPv4("10.10.100.100");
        ofx.setControllerPort(9966);
        ofx.setFabricIPv4("10.10.100.1");
        ofx.setFabricSubnetmaskv4("255.255.255.0");

        FXGtsPort controlPort = gtsFactory.createGtsPort();
        controlPort.setId("pControl");
        controlPort.setMode("CONTROL");
        ofx.addPort(controlPort);

        model.addNode(ofx);

        return ofx;
    }

    public FXGtsExternalNetwork addExternalInterface(Point2D location) {
        FXGtsExternalNetwork lab = gtsFactory.createGtsExternalNetwork();

        // The id is the first free "lab<n>" from "lab0", checked against node ids.
        lab.setId(nextNodeName("lab"));

        lab.setEditorX(location.getX());
        lab.setEditorY(location.getY());

        // External network node always gets a single "tunnel" port
        FXGtsPort tunnelPort = gtsFactory.createGtsPort();
        tunnelPort.setId("tunnel");
        lab.addPort(tunnelPort);

        model.addNode(lab);

        return lab;
    }

    /**
     * Counts up from 0 until no node has the id. For example, with "host0" and "host1" present,
     * the result is "host2".
     */
    private String nextNodeName(String prefix) {
        int c = 0;
        String res = prefix + c;
        while (model.getNodeById(res) != null) {
            c++;
            res = prefix + c;
        }
        return res;
    }

    /**
     * The same scheme as nextNodeName, checked against link ids and starting at "link0".
     */
    private String nextLinkName(String prefix) {
        int c = 0;
        String res = prefix + c;
        while (model.getLinkById(res) != null) {
            c++;
            res = prefix + c;
        }
        return res;
    }

    /**
     * Counts up from 1 and fills gaps. A node with ports "p1" and "p3" gets "p2".
     */
    private static String nextPortName(GtsNode node) {
        int c = 1;
        String res = PORT_PREFIX + c;
        while (node.getPorts().get(res) != null) {
            c++;
            res = PORT_PREFIX + c;
        }
        return res;
    }

    /**
     * The same scheme as the node overload, checked against the type's own port map.
     */
    private static String nextPortName(GtsType type) {
        int c = 1;
        String res = PORT_PREFIX + c;
        while (type.getPorts().get(res) != null) {
            c++;
            res = PORT_PREFIX + c;
        }
        return res;
    }

    /**
     * The link is added to the model before its ports are wired. node1 gets a new port tied to the
     * link's "src", and node2 a new port tied to "dst", which adds two adjacencies. If node1 and
     * node2 are the same ordinary node, it gets two ports, "p1" and "p2".
     */
    public FXGtsLink addLink(GtsNode node1, GtsNode node2) {
        FXGtsLink link = gtsFactory.createGtsLink();
        link.setId(nextLinkName("link"));

        model.getLinks().add(link);

        // source linkPort
        GtsPort srcPort = gtsFactory.createGtsPort();
        srcPort.setId("src");
        link.addPort(srcPort);

        // port on node1, connected to the source linkPort
        FXGtsPort port1 = addNextPortToNode(node1);
        connectPorts(node1, port1, link, srcPort);

        // destination linkPort
        GtsPort dstPort = gtsFactory.createGtsPort();
        dstPort.setId("dst");
        link.addPort(dstPort);

        // port on node2, connected to the destination linkPort
        FXGtsPort port2 = addNextPortToNode(node2);
        connectPorts(node2, port2, link, dstPort);

        return link;
    }

    /**
     * A new port on the node is tied to the given port with no link, so the second PortId carries
     * a null owner id.
     */
    public GtsType.Adjacency addAdjacency(GtsNode node, GtsPort port) {
        FXGtsPort newNodePort = addNextPortToNode(node);
        return connectPorts(node, newNodePort, null, port);
    }

    /**
     * An external network keeps a single port: the existing one is reused, or one is created under
     * its required name. Every other node gets its next free "p<n>".
     */
    private FXGtsPort addNextPortToNode(GtsNode node) {
        String nextPortName;
        if (node instanceof FXGtsExternalNetwork) {
            if (!node.getPorts().isEmpty()) {
                // external network node already has its port
                return (FXGtsPort) node.getPorts().values().iterator().next();
            } else
                nextPortName = ((FXGtsExternalNetwork) node).getRequiredPortName();
        } else
            nextPortName = nextPortName(node);

        FXGtsPort port = gtsFactory.createGtsPort();

        port.setId(nextPortName);

        // TODO: set interface

        node.addPort(port);

        return port;
    }

    /**
     * Creates an adjacency between the given node and link using the given ports
     * as adjacency ends. This method creates the adjacency and also takes care
     * of adding it to the GtsType.
     *
     * @return the adjacency that has just been created
     */
    private GtsType.Adjacency connectPorts(@Nullable GtsNode node, @Nonnull GtsPort nodePort,
                                           @Nullable GtsLink link, @Nonnull GtsPort linkPort) {
        // Each end is an (owner id, port id) pair. A missing node or link gives a null owner id.
        GtsType.Adjacency adjacency = new GtsType.Adjacency(
                new GtsAdjacency.PortId(node != null ? node.getId() : null, nodePort.getId()),
                new GtsAdjacency.PortId(link != null ? link.getId() : null, linkPort.getId()));
        model.getAdjacencies().add(adjacency);
        return adjacency;
    }

    /**
     * Ports that lead to a link only put that link on a list. The links are removed after the
     * loop, because removeLink takes ports off this node and the port map must not change while it
     * is being iterated. Port-to-port adjacencies are removed at once.
     */
    public void removeNode(FXGtsNode node) {
        assert model.getNodes().contains(node);

        List<FXGtsLink> linksToRemove = new ArrayList<>();

        for (FXGtsPort port : node.getPorts().values()) {
            FXGtsType.AdjacencyInfo adjacencyInfo = model.getAdjacencyInfo(port);
            if (adjacencyInfo instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
                linksToRemove.add(((FXGtsType.NodeToLinkAdjacencyInfo) adjacencyInfo).getLink());
                continue;
            }
            if (adjacencyInfo instanceof FXGtsType.PortsAdjacencyInfo) {
                FXGtsType.PortsAdjacencyInfo pAdjInfo = (FXGtsType.PortsAdjacencyInfo) adjacencyInfo;
                model.getAdjacencies().remove(pAdjInfo.getAdjacency());
            }
        }
        // The single port of an external network node can serve several links, but leads to one
        // of them at most.
        if (node instanceof GtsExternalNetwork) {
            // Checks every port of every link for an adjacency that ends on this node, adding each
            // such link to the list only once.
            for (FXGtsLink link : model.getLinks()) {
                for (FXGtsPort linkPort : link.getPorts().values()) {
                    FXGtsType.AdjacencyInfo linkAdjInfo = model.getAdjacencyInfo(linkPort);
                    if (linkAdjInfo instanceof FXGtsType.NodeToLinkAdjacencyInfo
                            && ((FXGtsType.NodeToLinkAdjacencyInfo) linkAdjInfo).getNode() == node
                            && !linksToRemove.contains(link))
                        linksToRemove.add(link);
                }
            }
        }

        linksToRemove.forEach(this::removeLink);

        assert node.getPorts().isEmpty() || (node instanceof GtsExternalNetwork);

        model.getNodes().remove(node);
    }

    /**
     * Each link port is cast as a node-to-link adjacency, so every link port must be connected.
     * The adjacency goes, and so does the node-side port, except on an external network, whose one
     * port stays for its other links.
     */
    public void removeLink(FXGtsLink link) {
        assert model.getLinks().contains(link);

        for (FXGtsPort port : link.getPorts().values()) {
            FXGtsType.NodeToLinkAdjacencyInfo ntlAdjInfo = (FXGtsType.NodeToLinkAdjacencyInfo) model.getAdjacencyInfo(port);
            model.getAdjacencies().remove(ntlAdjInfo.getAdjacency());
            if (!(ntlAdjInfo.getNode() instanceof GtsExternalNetwork))
                ntlAdjInfo.getNode().getPorts().remove(ntlAdjInfo.getNodePort().getId());
        }

        model.getLinks().remove(link);
    }

    /** Adds a new (empty) type definition at the given location. */
    public FXGtsType addTypeDefinition(Point2D location) {
        // Finds the first free "Type<n>" from "Type0". With "Type0" present, the new definition is
        // "Type1".
        int c = 0;
        while (model.getTypeDefinitionByName("Type" + c) != null) {
            c++;
        }
        FXGtsType type = new FXGtsType("Type" + c);
        type.setDefinition(true);
        type.setEditorX(location.getX());
        type.setEditorY(location.getY());
        model.addType(type);
        return type;
    }

    /** Adds an instance of the given type definition next to it. */
    public FXGtsType addTypeInstance(FXGtsType definition) {
        assert definition.isDefinition();
        // The instance takes the definition's name. Its id is the lowercased name plus a counter
        // that skips ids used by the model or by other instances, so definition "Type1" gives
        // "type10" first, then "type11". It is placed 40 units right of and below the definition.
        FXGtsType instance = new FXGtsType(definition.getName());
        instance.setDefinition(false);
        String prefix = definition.getName().toLowerCase();
        int c = 0;
        while (model.isIdInUse(prefix + c) || isTypeInstanceId(prefix + c)) {
            c++;
        }
        instance.setId(prefix + c);
        instance.setEditorX(definition.getEditorX() + 40);
        instance.setEditorY(definition.getEditorY() + 40);
        model.addType(instance);
        return instance;
    }

    private boolean isTypeInstanceId(String id) {
        return model.getTypes().stream().anyMatch(t -> !t.isDefinition() && id.equals(t.getId()));
    }

    /** The number of instances of the given type definition in this type. */
    public int countTypeInstances(FXGtsType definition) {
        // Instances are matched by name, not by reference, so every non-definition with the
        // definition's name is counted.
        return (int) model.getTypes().stream()
                .filter(t -> !t.isDefinition() && definition.getName().equals(t.getName()))
                .count();
    }

    public void removeType(FXGtsType type) {
        assert model.getTypes().contains(type);
        model.getTypes().remove(type);
    }
}
