package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.gts.GtsDslReader;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The links, channels and nodes stored in the state are represented using model objects, but model objects do not
 * have a layout fields (x and y) since they are not Node instances. This class combines a {@link FXRspecNode} instance
 * and a {@link RspecCanvasNode} instance to encompass both data and presentation.
 * <p>
 * Canvas objects for the elements already in the model are created in the constructor; elements added to or removed
 * from the model later are added to or removed from the canvas by list listeners.
 * State changes like positions, labels and colors are then updated using bindings in the Canvas ones.
 */
public class ModelRspecToCanvasBinding {
    private static final Logger LOG = LoggerFactory.getLogger(ModelRspecToCanvasBinding.class);
    protected final FXModelRspec model;
    private final ExperimentCanvas canvas;
    private final JFedGuiConfig config;
    private final CanvasNodeFactory canvasNodeFactory;
    /**
     * Each model object maps to exactly one canvas object. The lookups below return null for
     * anything that was never added or was already removed.
     */
    private final Map<FXRspecNode, RspecCanvasNode> nodes = new HashMap<>();
    private final Map<FXRspecLink, RspecCanvasLink> links = new HashMap<>();
    private final Map<FXRspecChannel, RspecChannelCanvasNode> channels = new HashMap<>();
    private final Map<FXGeantTestbedType, RspecGTSNode> geantTestbedTypes = new HashMap<>();
    private final Map<FXAddressPool, AddressPoolCanvasNode> addressPools = new HashMap<>();
    /**
     * These two maps are kept in step: every GtsVlanLink is stored in both, keyed by its domain
     * and by the model node behind its node B.
     */
    private final Map<FXGeantTestbedType.ActiveExternalDomain, GtsVlanLink> gtsVlanLinksByActiveExternalDomain = new HashMap<>();
    private final Map<FXRspecNode, GtsVlanLink> gtsVlanLinksByNode = new HashMap<>();

    /**
     * This will automatically add the new nodes to the canvas when new nodes are added to the RSpec.
     * This is a strong reference, but when the RSpec is removed, the reference will also disappear,
     * so the garbage collector will remove this instance. To be sure, we created a WeakListChangeListener.
     */
    private final ListChangeListener<FXRspecNode> rspecNodeListChangeListener = change -> {
        // A replacement in the list reports both flags on the same sub-change; removals are
        // handled before additions.
        while (change.next()) {
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeNodeFromCanvas);
            }

            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addNodeToCanvas);
                checkGtsVlans();
            }
        }
    };

    /**
     * This will automatically add the new links to the canvas when new links are added to the RSpec.
     * This is a strong reference, but when the RSpec is removed, the reference will also disappear,
     * so the garbage collector will remove this instance. To be sure, we created a WeakListChangeListener.
     */
    private final ListChangeListener<FXRspecLink> rspecLinkListChangeListener = change -> {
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
     * This will automatically add the new channels to the canvas when new channels are added to the RSpec.
     * This is a strong reference, but when the RSpec is removed, the reference will also disappear,
     * so the garbage collector will remove this instance. To be sure, we created a WeakListChangeListener.
     */
    private final ListChangeListener<FXRspecChannel> rspecChannelListChangeListener = change -> {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addChannelToCanvas);
            }
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeChannelFromCanvas);
            }
        }
    };

    /**
     * This will automatically add the new address pools to the canvas when new address pools are added to the RSpec.
     * This is a strong reference, but when the RSpec is removed, the reference will also disappear,
     * so the garbage collector will remove this instance. To be sure, we created a WeakListChangeListener.
     */
    private final ListChangeListener<FXAddressPool> addressPoolListChangeListener = change -> {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addAddressPoolToCanvas);
            }
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeAddressPoolFromCanvas);
            }
        }
    };

    /**
     * This will automatically add the new GTS types to the canvas when new GTS types are added to the RSpec.
     * This is a strong reference, but when the RSpec is removed, the reference will also disappear,
     * so the garbage collector will remove this instance. To be sure, we created a WeakListChangeListener.
     */
    private final ListChangeListener<FXGeantTestbedType> geantTestbedTypeListChangeListener = change -> {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addGeantTestbedTypeToCanvas);
            }
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeGeantTestbedTypeFromCanvas);
            }
        }
    };

    /**
     * This listener is applied to {@link FXGeantTestbedType#getActiveExternalDomains()} of every {@link FXGeantTestbedType}
     * in this RSpec. It calls {@link #checkGtsVlans()} whenever the list changes.
     */
    private final InvalidationListener gtsVlanListener = observable -> checkGtsVlans();

    /**
     * This listener is applied to {@link FXGeantTestbedType#getActiveExternalDomains()} of every {@link FXGeantTestbedType}
     * in this RSpec. It removes {@link GtsVlanLink}s whose {@link FXGeantTestbedType.ActiveExternalDomain} was removed.
     */
    private final ListChangeListener<FXGeantTestbedType.ActiveExternalDomain> checkRemovedDomainsListener = c -> {
        while (c.next()) {
            c.getRemoved().forEach(this::removeGtsVlanLink);
        }
    };

    /**
     * Can be run repeatedly: a domain that already has a link is skipped. A link is created only
     * when the domain has a known VLAN and some node's component manager id equals that VLAN's
     * URN; otherwise the domain is skipped without notice. This runs at construction, on
     * domain-list changes and when nodes are added.
     */
    private void checkGtsVlans() {
        for (FXGeantTestbedType geantTestbedType : geantTestbedTypes.keySet()) {
            for (FXGeantTestbedType.ActiveExternalDomain activeExternalDomain : geantTestbedType.getActiveExternalDomains()) {
                if (gtsVlanLinksByActiveExternalDomain.containsKey(activeExternalDomain)) {
                    continue;
                }
                FXGeantTestbedType.GtsVlan vlan = FXGeantTestbedType.findGtsVlan(activeExternalDomain);
                if (vlan == null) {
                    continue;
                }
                FXRspecNode dedicatedConnectionNode = findDedicatedConnectionNode(vlan.getVlanUrn());
                if (dedicatedConnectionNode == null) {
                    continue;
                }

                GtsVlanLink link = new GtsVlanLink(
                        geantTestbedTypes.get(geantTestbedType),
                        nodes.get(dedicatedConnectionNode),
                        activeExternalDomain
                );
                // Both maps are filled together so that either removal path can clean up the
                // other.
                gtsVlanLinksByActiveExternalDomain.put(activeExternalDomain, link);
                gtsVlanLinksByNode.put(dedicatedConnectionNode, link);
                canvas.addLink(link);
            }
        }
    }

    private void removeGtsVlanLink(FXGeantTestbedType.ActiveExternalDomain activeExternalDomain) {
        // When the domain has no link, remove returns null and nothing else happens.
        GtsVlanLink link = gtsVlanLinksByActiveExternalDomain.remove(activeExternalDomain);
        if (link != null) {
            // The node map is keyed by the model node, so it is reached through node B.
            gtsVlanLinksByNode.remove(link.getNodeB().getRspecNode());
            canvas.removeLink(link);
        }
    }


    /**
     * Returns the first node in model order whose component manager id equals the URN, or null
     * when none does. Because Objects.equals is used, a null URN matches a node that has no
     * component manager id.
     */
    private FXRspecNode findDedicatedConnectionNode(GeniUrn urn) {
        for (FXRspecNode node : model.getNodes()) {
            if (Objects.equals(urn, node.getComponentManagerId())) {
                return node;
            }
        }

        return null;
    }

    /**
     * Construct canvas elements for all nodes, links, channels, GTS types and address pools in a ModelRspec, and add
     * them to the canvas.
     * <p>
     * Elements added to the model later will be automatically added to the canvas.
     * <p>
     * BE AWARE THAT THIS CONSTRUCTOR HAS SIDE EFFECTS: it registers listeners on the model, and sets a resource class
     * on nodes that have none.
     *
     * @param model                     The RSpec model.
     * @param canvas                    The canvas.
     * @param config                    The GUI config, used to find a resource class for nodes without one.
     * @param canvasNodeFactory         Creates the canvas nodes.
     */
    public ModelRspecToCanvasBinding(FXModelRspec model, ExperimentCanvas canvas, JFedGuiConfig config,
                                     CanvasNodeFactory canvasNodeFactory) {
        this.model = model;
        this.canvas = canvas;
        this.config = config;
        this.canvasNodeFactory = canvasNodeFactory;

        //NOTE: be aware that using weakListeners might cause the listener to not be called when it has been
        //      garbage collected
        //NOTE: be aware that the fields rspecNodeListChangeListener etc. need to be instance variables
        //      if not they will be garbage collected as well

        for (FXRspecNode node : model.getNodes()) {
            // A resource class is filled in only for nodes present at construction, and only when
            // the config finds one; nodes added later through the listener are left as they are.
            if (node.getResourceClassId() == null) {
                //set "generic" resourceclass if not set
                ResourceClass resourceClass = this.config.findBestResourceClass(node);
                if (resourceClass != null) {
                    node.setResourceClassId(resourceClass.getId());
                }
            }
            // Nodes are put in the map before any RspecCanvasLink is built, and each link receives
            // this binding, which exposes that map.
            addNodeToCanvas(node);
        }
        model.getLinks().forEach(this::addLinkToCanvas);
        model.getChannels().forEach(this::addChannelToCanvas);
        model.getGeantTestbedTypes().forEach(this::addGeantTestbedTypeToCanvas);
        model.getAddressPools().forEach(this::addAddressPoolToCanvas);

        // The listeners are registered only after the first pass, so elements already in the lists
        // are not added a second time.
        model.getNodes().addListener(new WeakListChangeListener<>(rspecNodeListChangeListener));
        model.getLinks().addListener(new WeakListChangeListener<>(rspecLinkListChangeListener));
        model.getChannels().addListener(new WeakListChangeListener<>(rspecChannelListChangeListener));
        model.getGeantTestbedTypes().addListener(new WeakListChangeListener<>(geantTestbedTypeListChangeListener));
        model.getAddressPools().addListener(new WeakListChangeListener<>(addressPoolListChangeListener));

        // This runs after the GTS types are in the map because it iterates the map. Its setAll may
        // already trigger checkGtsVlans through gtsVlanListener; the explicit call covers types
        // whose domain lists were not changed.
        computeGtsActiveDomains();
        checkGtsVlans();
    }

    /**
     * Rebuilds each GTS type's active domains from its DSL, one per external network that has at
     * least one port. Types without a DSL keep their current domains. If the DSL fails to parse, a
     * warning is logged and the list is left untouched; other exceptions are passed on to the
     * caller.
     */
    private void computeGtsActiveDomains() {
        for (FXGeantTestbedType gtt : geantTestbedTypes.keySet()) {
            if (gtt.getDsl() == null) {
                continue;
            }

            try {
                GtsDslReader reader = new GtsDslReader(new StringReader(gtt.getDsl()));
                FXGtsType type = (FXGtsType) reader.call();

                List<FXGeantTestbedType.ActiveExternalDomain> currentDomains = new ArrayList<>();
                for (FXGtsNode node : type.getNodes()) {
                    if (node instanceof FXGtsExternalNetwork) {
                        FXGtsExternalNetwork externalNetwork = (FXGtsExternalNetwork) node;
                        if (externalNetwork.getPorts().isEmpty()) {
                            continue;
                        }

                        // Only one port is used: the first in the port map's iteration order.
                        GtsPort port = externalNetwork.getPorts().values().iterator().next();
                        currentDomains.add(new FXGeantTestbedType.ActiveExternalDomain(node.getLocation(), port.getId()));
                    }
                }

                gtt.getActiveExternalDomains().setAll(currentDomains);
            } catch (GtsDslReader.GtsDslParseException ex) {
                LOG.warn("Could not parse dsl of {}. Ignoring", gtt.getName());
            }
        }
    }

    private void addNodeToCanvas(FXRspecNode rspecNode) {
        RspecCanvasNode newNode = canvasNodeFactory.createRspecCanvasNode(rspecNode);
        nodes.put(rspecNode, newNode);
        canvas.addNode(newNode);
    }

    private void addLinkToCanvas(FXRspecLink rspecLink) {
        // Nothing is added to the canvas here. Canvas handling is left to RspecCanvasLink, which
        // gets this binding, and removal likewise goes through its remove().
        RspecCanvasLink newLink = new RspecCanvasLink(rspecLink, this);
        links.put(rspecLink, newLink);
    }

    private void removeLinkFromCanvas(FXRspecLink rspecLink) {
        // The link must have been added before; an unknown link throws a NullPointerException on
        // the next line.
        RspecCanvasLink rspecCanvasLink = links.get(rspecLink);
        rspecCanvasLink.remove();
        links.remove(rspecLink);
    }

    private void addChannelToCanvas(FXRspecChannel rspecChannel) {
        RspecChannelCanvasNode newChannel = canvasNodeFactory.createRspecChannelCanvasNode(rspecChannel);
        channels.put(rspecChannel, newChannel);
        canvas.addNode(newChannel);
    }

    private void removeChannelFromCanvas(FXRspecChannel rspecChannel) {
        RspecChannelCanvasNode rspecChannelCanvasNode = channels.remove(rspecChannel);
        canvas.removeNode(rspecChannelCanvasNode);
    }

    /**
     * Accepts the GeantTestbedType interface, but the map is keyed by FXGeantTestbedType, so only
     * those instances are found; anything else gives null.
     */
    public RspecGTSNode getRspecGTSNode(GeantTestbedType gtt) {
        return geantTestbedTypes.get(gtt);
    }

    public AddressPoolCanvasNode getAddressPoolCanvasNode(FXAddressPool addressPool) {
        return addressPools.get(addressPool);
    }


    private void addGeantTestbedTypeToCanvas(FXGeantTestbedType gtt) {
        RspecGTSNode newGTSNode = canvasNodeFactory.createRspecGTSNode(gtt);
        geantTestbedTypes.put(gtt, newGTSNode);
        canvas.addNode(newGTSNode);
        // Both listeners are attached: one builds links for new domains, the other drops links
        // whose domain was removed.
        gtt.getActiveExternalDomains().addListener(gtsVlanListener);
        gtt.getActiveExternalDomains().addListener(checkRemovedDomainsListener);
    }

    private void removeGeantTestbedTypeFromCanvas(FXGeantTestbedType gtt) {
        RspecGTSNode gtsNode = geantTestbedTypes.remove(gtt);
        canvas.removeNode(gtsNode);
        gtt.getActiveExternalDomains().removeListener(gtsVlanListener);
        gtt.getActiveExternalDomains().removeListener(checkRemovedDomainsListener);
        gtt.getActiveExternalDomains().forEach(this::removeGtsVlanLink);
    }

    private void addAddressPoolToCanvas(FXAddressPool addressPool) {
        AddressPoolCanvasNode newAddressPoolCanvasNode = canvasNodeFactory.createAddressPoolCanvasNode(addressPool);
        addressPools.put(addressPool, newAddressPoolCanvasNode);
        canvas.addNode(newAddressPoolCanvasNode);
    }

    private void removeAddressPoolFromCanvas(FXAddressPool addressPool) {
        AddressPoolCanvasNode addressPoolCanvasNode = addressPools.remove(addressPool);
        canvas.removeNode(addressPoolCanvasNode);
    }

    private void removeNodeFromCanvas(FXRspecNode rspecNode) {
        // The node must be known; for an unknown node rspecCanvasNode is null and the lookup below
        // throws.
        RspecCanvasNode rspecCanvasNode = nodes.remove(rspecNode);
        canvas.removeNode(rspecCanvasNode);

        //Remove dedicated link
        GtsVlanLink gtsVlanLink = gtsVlanLinksByNode.remove(rspecCanvasNode.getRspecNode());
        if (gtsVlanLink != null) {
            // The domain entry is dropped too, so checkGtsVlans can build a new link for that
            // domain on its next run.
            gtsVlanLinksByActiveExternalDomain.remove(gtsVlanLink.getActiveExternalDomain());
            canvas.removeLink(gtsVlanLink);
        }
        gtsVlanLinksByActiveExternalDomain.values().removeIf(link -> {
            if (!Objects.equals(link.getNodeB().getRspecNode(), rspecNode)) {
                return false;
            }
            canvas.removeLink(link);
            return true;
        });
    }

    public RspecCanvasNode getRspecCanvasNode(FXRspecNode node) {
        return nodes.get(node);
    }

    public RspecCanvasLink getRspecCanvasLink(FXRspecLink link) {
        return links.get(link);
    }

    public FXModelRspec getModelRspec() {
        return model;
    }

    public ExperimentCanvas getExperimentCanvas() {
        return canvas;
    }
}
