/*
 * Keeps an ExperimentCanvas in step with an FXModelRspec. The constructor draws every existing
 * node, link, channel, GTS testbed type and address pool, then listens to the model's lists and
 * adds or removes the matching canvas element on each change. One map per model type ties each
 * model object to its canvas element, and the public getters read these maps. GTS testbed types
 * also get VLAN links: their DSL is parsed into active external domains, each domain is matched
 * against the configured VLANs, and the matching VLAN's URN is looked up as a node's component
 * manager id.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelRspecToCanvasBinding {
    private final static Logger LOG = LoggerFactory.getLogger(ModelRspecToCanvasBinding.class);

    @Nonnull
    protected final FXModelRspec model;
    @Nonnull
    private final ExperimentCanvas canvas;
    @Nonnull
    private final JFedGuiConfig config;

    @Nonnull
    private final CanvasNodeFactory canvasNodeFactory;

    /**
     * Each remove method below expects its key to be here, so entries must be added and removed
     * only through the add and remove methods.
     */
    private final Map<FXRspecNode, RspecCanvasNode> nodes = new HashMap<>();
    private final Map<FXRspecLink, RspecCanvasLink> links = new HashMap<>();
    private final Map<FXRspecChannel, RspecChannelCanvasNode> channels = new HashMap<>();
    private final Map<FXGeantTestbedType, RspecGTSNode> geantTestbedTypes = new HashMap<>();
    private final Map<FXAddressPool, AddressPoolCanvasNode> addressPools = new HashMap<>();
    /**
     * Both GTS VLAN maps point at the same link objects, indexed by domain and by the model node
     * at end B, so removing either a domain or a node can find its link.
     */
    private final Map<FXGeantTestbedType.ActiveExternalDomain, GtsVlanLink> gtsVlanLinksByActiveExternalDomain = new HashMap<>();
    private final Map<FXRspecNode, GtsVlanLink> gtsVlanLinksByNode = new HashMap<>();

    /**
     * Returns the first configured VLAN whose external domain has the same location and port as
     * the given active domain. It returns null if the GTS config, its VLAN list or its domain list
     * is null, or if nothing matches.
     */
    public GtsConfig.VlanInfo findGtsVlan(FXGeantTestbedType.ActiveExternalDomain activeExternalDomain) {
        if ((config.getGtsConfig() == null) || (config.getGtsConfig().getGtsToFed4FIREVlans() == null) || (config.getGtsConfig().getExternalDomains() == null))
            return null;

        for (GtsConfig.VlanInfo vlanInfo : config.getGtsConfig().getGtsToFed4FIREVlans()) {
            // The domain list is scanned linearly for each VLAN, so the cost grows with VLANs
            // times domains.
            GtsConfig.ExternalDomain externalDomain = config.getGtsConfig().getExternalDomains().stream().filter((ed) -> ed.getId().equals(vlanInfo.getGtsExternalDomain())).findFirst().orElse(null);
            if (externalDomain == null) {
                LOG.warn("Could not find GTS ExternalDomain with ID {}", vlanInfo.getGtsExternalDomain());
                continue;
            }

            if (externalDomain.getLocation().equals(activeExternalDomain.getGtsLocation()) && externalDomain.getPort().equals(activeExternalDomain.getGtsPortId())) {
                return vlanInfo;
            }
        }

        return null;
    }

    /**
     * Creates links only for domains that have none yet, so repeated calls add nothing twice.
     * Domains with no matching VLAN, or no node whose component manager id equals the VLAN's URN,
     * are skipped and tried again on the next call.
     */
    private void checkGtsVlans() {
        for (FXGeantTestbedType geantTestbedType : geantTestbedTypes.keySet()) {
            for (FXGeantTestbedType.ActiveExternalDomain activeExternalDomain : geantTestbedType.getActiveExternalDomains()) {
                if (gtsVlanLinksByActiveExternalDomain.containsKey(activeExternalDomain))
                    continue;

                GtsConfig.VlanInfo vlan = findGtsVlan(activeExternalDomain);
                if (vlan == null)
                    continue;

                // Takes the first node in model order whose component manager id equals the URN.
                FXRspecNode dedicatedConnectionNode = findDedicatedConnectionNode(vlan.getUrn());
                if (dedicatedConnectionNode == null)
                    continue;

                GtsVlanLink link = new GtsVlanLink(
                        geantTestbedTypes.get(geantTestbedType),
                        nodes.get(dedicatedConnectionNode),
                        activeExternalDomain);
                // The link goes into both maps before it reaches the canvas, so either removal
                // path can find it later.
                gtsVlanLinksByActiveExternalDomain.put(activeExternalDomain, link);
                gtsVlanLinksByNode.put(dedicatedConnectionNode, link);
                canvas.addLink(link);
            }
        }
    }

    /**
     * An unknown domain is a no-op. The two-argument remove drops the node entry only while it
     * still maps to this exact link.
     */
    private void removeGtsVlanLink(FXGeantTestbedType.ActiveExternalDomain activeExternalDomain) {
        GtsVlanLink link = gtsVlanLinksByActiveExternalDomain.remove(activeExternalDomain);
        if (link != null) {
            gtsVlanLinksByNode.remove(link.getNodeB().getRspecNode(), link);
            canvas.removeLink(link);
        }
    }

    private FXRspecNode findDedicatedConnectionNode(String urn) {
        for (FXRspecNode node : model.getNodes()) {
            if (Objects.equals(urn, node.getComponentManagerId()))
                return node;
        }
        return null;
    }

    /**
     * These listeners are kept in fields because the model only holds weak wrappers of them. The
     * binding must stay reachable or canvas updates stop. Within each change, nodes and links are
     * removed before they are added, so a replacement keeps the new canvas element; the other
     * lists handle additions before removals.
     */
    private final ListChangeListener<FXRspecNode> rspecNodeListChangeListener = change -> {
        while (change.next()) {
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeNodeFromCanvas);
            }
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addNodeToCanvas);
                // Runs after the added nodes are mapped, so a new node whose component manager id
                // is a VLAN URN can get its link right away.
                checkGtsVlans();
            }
        }
    };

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
     * Reruns the whole VLAN check whenever any type's active domain list changes. The same
     * instance is shared by all types.
     */
    private final InvalidationListener gtsVlanListener = observable -> checkGtsVlans();

    /**
     * Only removals are handled here; new domains are picked up by gtsVlanListener.
     */
    private final ListChangeListener<FXGeantTestbedType.ActiveExternalDomain> checkRemovedDomainsListener = c -> {
        while (c.next())
            c.getRemoved().forEach(this::removeGtsVlanLink);
    };

    /**
     * For each GTS type with a DSL, parses it, turns each external network that has ports into a
     * domain of its location and first port id, and replaces the type's active domain list. Types
     * with a null or unparseable DSL keep their current list.
     */
    private void computeGtsActiveDomains() {
        for (FXGeantTestbedType gtt : geantTestbedTypes.keySet()) {
            if (gtt.getDsl() == null)
                continue;

            try {
                GtsDslReader reader = new GtsDslReader(new StringReader(gtt.getDsl()));
                FXGtsType type = (FXGtsType) reader.call();

                List<FXGeantTestbedType.ActiveExternalDomain> currentDomains = new ArrayList<>();

                for (FXGtsNode node : type.getNodes()) {
                    if (node instanceof FXGtsExternalNetwork) {
                        FXGtsExternalNetwork externalNetwork = (FXGtsExternalNetwork) node;

                        // We cannot determine the port id if a network has 0 ports.
                        if (externalNetwork.getPorts().isEmpty())
                            continue;

                        // Uses whichever port the ports map yields first.
                        GtsPort port = externalNetwork.getPorts().values().iterator().next();

                        currentDomains.add(new FXGeantTestbedType.ActiveExternalDomain(node.getLocation(), port.getId()));
                    }
                }

                // setAll replaces the list in one change, which fires both domain listeners:
                // removed domains lose their links, then the VLAN check runs.
                gtt.getActiveExternalDomains().setAll(currentDomains);
            } catch (GtsDslReader.GtsDslParseException ex) {
                LOG.warn("Could not parse dsl of {}. Ignoring", gtt.getName());
            }
        }
    }

    /**
     * The order matters. GTS types must be in their map, with listeners on their domain lists,
     * before computeGtsActiveDomains runs, because that method iterates the map and relies on the
     * listeners. The final checkGtsVlans covers domain lists that setAll left unchanged.
     */
    public ModelRspecToCanvasBinding(@Nonnull FXModelRspec model, @Nonnull ExperimentCanvas canvas, @Nonnull JFedGuiConfig config, @Nonnull CanvasNodeFactory canvasNodeFactory) {
        this.model = model;
        this.canvas = canvas;
        this.config = config;
        this.canvasNodeFactory = canvasNodeFactory;

        //add initial nodes to canvas
        for (FXRspecNode node : model.getNodes()) {
            assert node != null;
            // The default resource class is filled in only for nodes present at construction; it
            // stays null when the config finds no match.
            if (node.getResourceClassId() == null) {
                ResourceClass resourceClass = this.config.findBestResourceClass(node);
                if (resourceClass != null)
                    node.setResourceClassId(resourceClass.getId());
            }
            addNodeToCanvas(node);
        }

        //add initial links, channels, GTS types and address pools to canvas
        model.getLinks().forEach(this::addLinkToCanvas);
        model.getChannels().forEach(this::addChannelToCanvas);
        model.getGeantTestbedTypes().forEach(this::addGeantTestbedTypeToCanvas);
        model.getAddressPools().forEach(this::addAddressPoolToCanvas);

        //keep track of changes to the model and make changes to the canvas
        model.getNodes().addListener(new WeakListChangeListener<>(rspecNodeListChangeListener));
        model.getLinks().addListener(new WeakListChangeListener<>(rspecLinkListChangeListener));
        model.getChannels().addListener(new WeakListChangeListener<>(rspecChannelListChangeListener));
        model.getGeantTestbedTypes().addListener(new WeakListChangeListener<>(geantTestbedTypeListChangeListener));
        model.getAddressPools().addListener(new WeakListChangeListener<>(addressPoolListChangeListener));

        computeGtsActiveDomains();
        checkGtsVlans();
    }

    private void addNodeToCanvas(@Nonnull FXRspecNode rspecNode) {
        RspecCanvasNode newNode = canvasNodeFactory.createRspecCanvasNode(rspecNode);
        nodes.put(rspecNode, newNode);
        canvas.addNode(newNode);
    }

    /**
     * Unlike the other add methods, this one does not call the canvas; the link is built with a
     * reference to this binding and stored only in the map.
     */
    private void addLinkToCanvas(@Nonnull FXRspecLink rspecLink) {
        RspecCanvasLink newLink = new RspecCanvasLink(rspecLink, this);
        links.put(rspecLink, newLink);
    }

    private void removeLinkFromCanvas(@Nonnull FXRspecLink rspecLink) {
        RspecCanvasLink rspecCanvasLink = links.get(rspecLink);
        // An unknown link throws NullPointerException here, because get returned null.
        rspecCanvasLink.remove();
        links.remove(rspecLink);
    }

    private void addChannelToCanvas(@Nonnull FXRspecChannel rspecChannel) {
        RspecChannelCanvasNode newChannel = canvasNodeFactory.createRspecChannelCanvasNode(rspecChannel);
        channels.put(rspecChannel, newChannel);
        canvas.addNode(newChannel);
    }

    private void removeChannelFromCanvas(@Nonnull FXRspecChannel rspecChannel) {
        RspecChannelCanvasNode rspecChannelCanvasNode = channels.remove(rspecChannel);
        canvas.removeNode(rspecChannelCanvasNode);
    }

    /**
     * The map is keyed by FXGeantTestbedType, so this finds an entry only for an equal instance
     * and returns null otherwise.
     */
    public RspecGTSNode getRspecGTSNode(@Nonnull GeantTestbedType gtt) {
        return geantTestbedTypes.get(gtt);
    }

    public AddressPoolCanvasNode getAddressPoolCanvasNode(@Nonnull FXAddressPool addressPool) {
        return addressPools.get(addressPool);
    }

    private void addGeantTestbedTypeToCanvas(@Nonnull FXGeantTestbedType gtt) {
        RspecGTSNode newGTSNode = canvasNodeFactory.createRspecGTSNode(gtt);
        geantTestbedTypes.put(gtt, newGTSNode);
        canvas.addNode(newGTSNode);

        // These listeners make later domain changes on this type create or drop VLAN links.
        gtt.getActiveExternalDomains().addListener(gtsVlanListener);
        gtt.getActiveExternalDomains().addListener(checkRemovedDomainsListener);
    }

    private void removeGeantTestbedTypeFromCanvas(@Nonnull FXGeantTestbedType gtt) {
        // Links go first, while the domain list still holds the domains to look up. Detaching the
        // listeners afterwards stops later domain changes on this type from touching the canvas.
        gtt.getActiveExternalDomains().forEach(this::removeGtsVlanLink);
        RspecGTSNode gtsNode = geantTestbedTypes.remove(gtt);
        canvas.removeNode(gtsNode);
        gtt.getActiveExternalDomains().removeListener(gtsVlanListener);
        gtt.getActiveExternalDomains().removeListener(checkRemovedDomainsListener);
    }

    private void addAddressPoolToCanvas(@Nonnull FXAddressPool addressPool) {
        AddressPoolCanvasNode newAddressPoolCanvasNode = canvasNodeFactory.createAddressPoolCanvasNode(addressPool);
        addressPools.put(addressPool, newAddressPoolCanvasNode);
        canvas.addNode(newAddressPoolCanvasNode);
    }

    private void removeAddressPoolFromCanvas(@Nonnull FXAddressPool addressPool) {
        AddressPoolCanvasNode addressPoolCanvasNode = addressPools.remove(addressPool);
        canvas.removeNode(addressPoolCanvasNode);
    }

    /**
     * Also drops any GTS VLAN link ending at this node, from both maps and from the canvas. The
     * node must be known, or the GTS VLAN link lookup throws NullPointerException.
     */
    private void removeNodeFromCanvas(@Nonnull FXRspecNode rspecNode) {
        RspecCanvasNode rspecCanvasNode = nodes.remove(rspecNode);
        canvas.removeNode(rspecCanvasNode);
        // The by-node map is keyed by the model node, which is taken back from the canvas node.
        GtsVlanLink gtsVlanLink = gtsVlanLinksByNode.remove(rspecCanvasNode.getRspecNode());
        if (gtsVlanLink != null) {
            gtsVlanLinksByActiveExternalDomain.remove(gtsVlanLink.getActiveExternalDomain());
            canvas.removeLink(gtsVlanLink);
        }
        // Catches links that exist only in the domain map. For example, if domains D1 and D2 both
        // resolve to node N, the by-node entry for N holds only D2's link, so this sweep removes
        // D1's.
        gtsVlanLinksByActiveExternalDomain.values().removeIf(l -> {
            if (l.getNodeB() != rspecCanvasNode)
                return false;
            canvas.removeLink(l);
            return true;
        });
    }

    /**
     * Returns null when the node has not been drawn by this binding.
     */
    @Nullable
    public RspecCanvasNode getRspecCanvasNode(@Nonnull FXRspecNode node) {
        return nodes.get(node);
    }

    @Nullable
    public RspecCanvasLink getRspecCanvasLink(@Nonnull FXRspecLink link) {
        return links.get(link);
    }

    @Nonnull
    public FXModelRspec getModelRspec() {
        return model;
    }

    @Nonnull
    public ExperimentCanvas getExperimentCanvas() {
        return canvas;
    }
}
