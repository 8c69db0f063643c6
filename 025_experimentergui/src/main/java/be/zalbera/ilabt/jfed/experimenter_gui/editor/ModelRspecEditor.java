/*
 * Builds and edits a model rspec for the experiment editor: it places nodes, links, channels, GTS
 * testbed types and address pools at canvas points, and switches links between normal, stitched
 * and impairment-bridge forms. Most link work goes through linkSubnetworks, which ties each link
 * to an IPv4 subnetwork. addLink reserves a free subnetwork, and addNodeToLink gives each new
 * interface the next free last octet in it. The constructor fills this map from the links already
 * in the rspec. nodeDescriptionMap keeps the resource that addNode picked for each node, and it
 * later decides whether that node's interfaces get addresses. The GTS methods parse a testbed
 * type's DSL, match its external networks against configured VLANs and add rspec nodes for any
 * that match.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.InetAddressUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.gts.GtsDslReader;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import com.google.common.base.Preconditions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for a model rspec.
 */
public class ModelRspecEditor {

    public static final String DEFAULT_IPV4_NETMASK = "255.255.255.0";
    public static final String DEFAULT_IPV6_NETMASK = "64";
    private static final Logger LOG = LoggerFactory.getLogger(ModelRspecEditor.class);
    /**
     * Capacity in Kbps, since it is passed to setCapacity_Kbps; convertLinkToNormalLink also uses
     * it to spot capacities that were filled in by default rather than set by the user.
     */
    private static final long DEFAULT_LINK_CAPACITY = 10000;
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.(\\d{1,3})");
    private static final FXRspecFactory rspecFactory = FXRspecFactory.getInstance();
    public static final int MAX_NODE_NAME_LENGTH = 10;
    public static final int MAX_IFACE_NAME_LENGTH = 14;
    /**
     * Filled only by addNode; nodes created any other way have no entry, and
     * isInterfaceConfigurationAllowed then treats them as allowed.
     */
    private final Map<FXRspecNode, Resource> nodeDescriptionMap = new HashMap<>();
    /**
     * Maps links to the IPv4 subnetwork (first three octets) they are on.
     * Links on the same network have the same value in this map.
     */
    private final Map<FXRspecLink, String> linkSubnetworks = new HashMap<>();

    private final FXModelRspec modelRspec;
    private final JFedGuiConfig config;
    private final TestbedInfoSource testbedInfoSource;
    private EditableExperimentCanvas editableExperimentCanvas = null;

    /**
     * Existing links are added to linkSubnetworks so that later subnetwork and last-octet choices
     * avoid the addresses they already use; links without a uniform IPv4 scheme get no entry.
     */
    public ModelRspecEditor(FXModelRspec modelRspec, TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
        this.modelRspec = modelRspec;
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;

        for (FXRspecLink link : modelRspec.getLinks()) {
            String subnetwork = getInet4SubnetworkFromLink(link);
            if (subnetwork != null) {
                linkSubnetworks.put(link, subnetwork);
            }
        }
    }

    public static String getInet4SubnetworkFromLink(FXRspecLink link) {
        for (FXRspecInterface iface : link.getInterfaces()) {
            for (RspecInterface.IpAddress addr : iface.getIpAddresses()) {
                if (!Objects.equals("ipv4", addr.getType()))
                    return null;
                if (!Objects.equals(DEFAULT_IPV4_NETMASK, addr.getNetmask()))
                    return null;
            }
        }

        Iterator<FXRspecInterface> it = link.getInterfaces().iterator();
        if (!it.hasNext())
            return null;
        FXRspecInterface iface = it.next();
        if (iface.getIpAddresses().size() != 1)
            return null;
        if (!InetAddressUtil.isValidInet4Address(iface.getIpAddresses().get(0).getAddress()))
            return null;
        String subnetwork = InetAddressUtil.getInet4Subnetwork(
                InetAddressUtil.simplifyInet4Address(iface.getIpAddresses().get(0).getAddress()));
        while (it.hasNext()) {
            iface = it.next();
            if (iface.getIpAddresses().size() != 1)
                return null;
            if (!InetAddressUtil.isValidInet4Address(iface.getIpAddresses().get(0).getAddress()))
                return null;
            if (!InetAddressUtil.simplifyInet4Address(iface.getIpAddresses().get(0).getAddress()).startsWith(subnetwork + "."))
                return null;
        }
        return subnetwork;
    }

    /**
     * Works like the IPv4 version, but it needs type ipv6 with prefix length 64, checks only the
     * first address for validity, and matches the other addresses by a plain prefix with no
     * separator.
     */
    public static String getInet6SubnetworkFromLink(FXRspecLink link) {
        for (FXRspecInterface iface : link.getInterfaces()) {
            for (RspecInterface.IpAddress addr : iface.getIpAddresses()) {
                if (!Objects.equals("ipv6", addr.getType()))
                    return null;
                if (!Objects.equals(DEFAULT_IPV6_NETMASK, addr.getNetmask()))
                    return null;
            }
        }

        Iterator<FXRspecInterface> it = link.getInterfaces().iterator();
        if (!it.hasNext())
            return null;
        FXRspecInterface iface = it.next();
        if (iface.getIpAddresses().size() != 1)
            return null;
        if (!InetAddressUtil.isValidInet6Address(iface.getIpAddresses().get(0).getAddress()))
            return null;
        String subnetwork = InetAddressUtil.getInet6Subnetwork(
                iface.getIpAddresses().get(0).getAddress());
        while (it.hasNext()) {
            iface = it.next();
            if (iface.getIpAddresses().size() != 1)
                return null;
            if (!iface.getIpAddresses().get(0).getAddress().startsWith(subnetwork))
                return null;
        }
        return subnetwork;
    }

    private static void clearInterface(FXRspecInterface iface) {
        iface.getIpAddresses().clear();
    }

    public void setEditableExperimentCanvas(EditableExperimentCanvas editableExperimentCanvas) {
        this.editableExperimentCanvas = editableExperimentCanvas;
    }

    public FXModelRspec getModelRspec() {
        return this.modelRspec;
    }

    /**
     * Removing the "lan" type marks the link as stitched; every ordered pair of distinct
     * interfaces that has no capacity is then given DEFAULT_LINK_CAPACITY.
     */
    public void convertLinkToStitchedLink(FXRspecLink rspecLink) {
        rspecLink.getLinkTypes().remove("lan");
        //Add default capacity
        for (FXRspecInterface iface1 : rspecLink.getInterfaces()) {
            for (FXRspecInterface iface2 : rspecLink.getInterfaces()) {
                if (iface1 == iface2)
                    continue;
                // Both directions, iface1 to iface2 and iface2 to iface1, are visited as separate
                // pairs, so each direction gets its own setting.
                if (!rspecLink.getLinkSetting(iface1, iface2).isCapacitySet())
                    rspecLink.getLinkSetting(iface1, iface2).setCapacity_Kbps(DEFAULT_LINK_CAPACITY);
            }
        }
    }

    /**
     * Undoes convertLinkToStitchedLink: the link types become exactly "lan", and a capacity is
     * reset to 0 only when it still equals the default, so a capacity the user chose, such as
     * 5000, stays as it is.
     */
    public void convertLinkToNormalLink(FXRspecLink rspecLink) {
        rspecLink.getLinkTypes().setAll("lan");
        for (FXRspecInterface iface1 : rspecLink.getInterfaces()) {
            for (FXRspecInterface iface2 : rspecLink.getInterfaces()) {
                if (iface1 == iface2)
                    continue;
                if (rspecLink.getLinkSetting(iface1, iface2).getCapacity_Kbps() == DEFAULT_LINK_CAPACITY)
                    rspecLink.getLinkSetting(iface1, iface2).setCapacity_Kbps(0); //disable capacity
            }
        }
    }

    /**
     * Returns the first 192.168.x subnetwork that is not yet used by any link.
     *
     * @return The next available subnetwork, or null if all are in use
     */
    public String getNextAvailableInet4Subnetwork() {
        // Counts from 0 upward and stops at the first "192.168.n" that no link uses; if 192.168.0
        // and 192.168.1 are taken, the result is "192.168.2".
        int subnetwork = -1;
        String subnetworkString = null;
        boolean inUse = true;
        while (inUse && subnetwork < 255) {
            subnetwork++;
            subnetworkString = "192.168." + (subnetwork % 255);
            inUse = linkSubnetworks.containsValue(subnetworkString);
        }
        // The counter reaches 255 only when all of 192.168.0 to 192.168.254 are in use; the string
        // built on that last pass is thrown away and null is returned.
        if (subnetwork < 255)
            return subnetworkString;
        return null;
    }

    /**
     * Collects the host numbers 1 to 254 used by the first address of each interface on links
     * mapped to this subnetwork, then returns the lowest free one; if .1 and .2 are used, it
     * returns 3.
     */
    private int getNextLastIpAddressDigits(String subNetwork) {
        boolean[] usedLastDigits = new boolean[254];
        for (Map.Entry<FXRspecLink, String> entry : linkSubnetworks.entrySet()) {
            if (!Objects.equals(subNetwork, entry.getValue()))
                continue;
            FXRspecLink link = entry.getKey();
            for (FXRspecInterface iface : link.getInterfaces()) {
                if (iface.getIpAddresses().isEmpty())
                    continue;
                // Interfaces with no address are skipped, and only the first address is read. An
                // address that belongs to another subnetwork or has a host number outside 1 to 254
                // stops the search with -1.
                Matcher matcher = IP_ADDRESS_PATTERN.matcher(iface.getIpAddresses().get(0).getAddress());
                if (matcher.matches()) {
                    if (!Objects.equals(subNetwork, matcher.group(1)))
                        return -1; //not part of our sub network, although it should be
                    int lastDigit = Integer.parseInt(matcher.group(2));
                    if (lastDigit < 1 || lastDigit > 254)
                        return -1; //not a proper value
                    usedLastDigits[lastDigit - 1] = true;
                } else {
                    return -1; //not a valid IPv4 address
                }
            }
        }
        // Returns -1 when all 254 host numbers are used; the three-argument
        // configureIfaceForSubnetwork rejects -1 through its precondition.
        int lastDigit = 1;
        while (lastDigit < 255 && usedLastDigits[lastDigit - 1]) {
            ++lastDigit;
        }
        if (lastDigit == 255)
            return -1; //no more digits available
        return lastDigit;
    }

    /**
     * Picks the host number from the current map contents, so the link must already be in
     * linkSubnetworks and its earlier interfaces must already have their addresses, or a number
     * could be handed out twice.
     */
    private void configureIfaceForSubnetwork(FXRspecInterface iface, String subnetwork) {
        configureIfaceForSubnetwork(iface, subnetwork, getNextLastIpAddressDigits(subnetwork));
    }

    private void configureIfaceForSubnetwork(FXRspecInterface iface, String subnetwork, int lastDigit) {
        Preconditions.checkNotNull(iface);
        Preconditions.checkNotNull(subnetwork);
        // A host number of 0 or 255 fails here with IllegalArgumentException, which includes the
        // -1 that getNextLastIpAddressDigits returns when it finds nothing.
        Preconditions.checkArgument(lastDigit > 0 && lastDigit < 255, "Got an illegal last digit");
        iface.getIpAddresses().add(new RspecInterface.IpAddress(
                subnetwork + "." + lastDigit,
                DEFAULT_IPV4_NETMASK, "ipv4"));
    }

    /**
     * Converts a link to an impairment bridge rspec node, consisting of two lan links
     *
     * @param rspecLink the link with only two interfaces
     * @return The newly created rspec node, or null if the link does not have exactly two ifaces or no subnetwork is available
     */
    public DelayRspecNode convertLinkToImpairmentBridge(FXRspecLink rspecLink) {
        if (rspecLink.getInterfaces().size() != 2)
            return null;
        // The bridge keeps the link's own subnetwork when one is known, so the two node addresses
        // stay on the same network as before.
        String impairmentBridgeSubnetwork;
        if (linkSubnetworks.containsKey(rspecLink)) {
            impairmentBridgeSubnetwork = linkSubnetworks.get(rspecLink);
        } else {
            impairmentBridgeSubnetwork = getNextAvailableInet4Subnetwork();
        }
        if (impairmentBridgeSubnetwork == null) {
            return null;
        }
        // The end nodes and interface client ids are read before deleteLink, because the two new
        // interfaces reuse those ids after the original link is gone.
        FXRspecInterface iface1 = rspecLink.getInterfaces().get(0);
        FXRspecNode node1 = iface1.getNode();
        String ifaceId1 = iface1.getClientId();
        FXRspecInterface iface2 = rspecLink.getInterfaces().get(1);
        FXRspecNode node2 = iface2.getNode();
        String ifaceId2 = iface2.getClientId();
        modelRspec.deleteLink(rspecLink); //we don't need the original link anymore

        DelayRspecNode impairmentBridgeNode = new DelayRspecNode(modelRspec, getNextImpairmentBridgeName());
        // The bridge goes midway between the two end nodes; for example, nodes at x 100 and 300
        // put it at x 200.
        impairmentBridgeNode.setEditorX((node1.getEditorX() + node2.getEditorX()) / 2);
        impairmentBridgeNode.setEditorY((node1.getEditorY() + node2.getEditorY()) / 2);
        impairmentBridgeNode.setExclusive(true);
        impairmentBridgeNode.setComponentManagerId(node1.getComponentManagerId());
        modelRspec.getNodes().add(impairmentBridgeNode);

        // Each new link is put in linkSubnetworks before its node-side interface is configured, so
        // the host-number lookup for this interface, and for the second link's interface, scans
        // both links.
        FXRspecLink newLink1 = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), "lan");
        linkSubnetworks.put(newLink1, impairmentBridgeSubnetwork);
        FXRspecInterface link1Iface1 = rspecFactory.createInterface(node1, newLink1, ifaceId1);
        configureIfaceForSubnetwork(link1Iface1, impairmentBridgeSubnetwork);
        // The bridge-side interfaces get ":left" and ":right" ids and no IP address; only the end
        // nodes' interfaces are addressed.
        rspecFactory.createInterface(impairmentBridgeNode, newLink1, impairmentBridgeNode.getClientId() + ":left");
        modelRspec.getLinks().add(newLink1);

        FXRspecLink newLink2 = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), "lan");
        linkSubnetworks.put(newLink2, impairmentBridgeSubnetwork);
        FXRspecInterface link2Iface1 = rspecFactory.createInterface(node2, newLink2, ifaceId2);
        configureIfaceForSubnetwork(link2Iface1, impairmentBridgeSubnetwork);
        rspecFactory.createInterface(impairmentBridgeNode, newLink2, impairmentBridgeNode.getClientId() + ":right");
        modelRspec.getLinks().add(newLink2);
        return impairmentBridgeNode;
    }

    /**
     * Tries "bridge0", then "bridge1" and so on, until no node has that client id.
     */
    private String getNextImpairmentBridgeName() {
        int nr = 0;
        while (modelRspec.getNodeByClientId("bridge" + nr) != null)
            nr++;
        return "bridge" + nr;
    }

    /**
     * A node may have addresses configured unless its recorded resource's testbed reports
     * allowLinks as Boolean.FALSE; a missing resource, server, testbed or value all count as
     * allowed.
     */
    private boolean isInterfaceConfigurationAllowed(FXRspecNode node) {
        Resource resource = nodeDescriptionMap.get(node);
        if (resource == null) return true;
        if (resource.getServer() == null) return true;
        if (resource.getServer().getTestbed() == null) return true;
        return resource.getServer().getTestbed().getAllowLinks() != Boolean.FALSE;
    }

    /**
     * Takes the default resource from the configuration and falls back to the class's first
     * resource only when the assertion above is off. With no resource at all it throws
     * RuntimeException. The chosen resource sets the component manager, exclusivity, component id,
     * sliver type and hardware type.
     */
    public FXRspecNode addNode(ResourceClass resourceClass, Point2D location) {
        assert (resourceClass != null);
        assert (resourceClass.getResources() != null);
        Resource defaultResource = config.getDefaultResource(resourceClass);
        assert (defaultResource != null) : "There is no default resource for " + resourceClass.getId();
        if (defaultResource == null && !resourceClass.getResources().isEmpty()) {
            defaultResource = resourceClass.getResources().get(0);
        }
        if (defaultResource == null) {
            throw new RuntimeException("There is no resource for " + resourceClass.getId());
        }

        FXRspecNode rspecNode = rspecFactory.createNodeWithClientId(modelRspec, modelRspec.nextNodeName());
        rspecNode.setResourceClassId(resourceClass.getId());
        rspecNode.setComponentManagerId(defaultResource.getServer().getDefaultComponentManagerAsGeniUrn());
        rspecNode.setExclusive(defaultResource.getDefaultExclusive());
        // A null allow flag counts as allowed here, so a fixed component id is skipped only when
        // the resource explicitly forbids it.
        if (defaultResource.getAllowFixedNodeAssignment() != Boolean.FALSE) {
            rspecNode.setComponentId(defaultResource.getComponentUrn());
        }
        // A disk image can only be carried inside a sliver type, so with no sliver type a required
        // image is only logged as an error and the node is still created.
        if (defaultResource.getSliverType() != null) {
            SliverTypeBuilder sliverTypeBuilder = new SliverTypeBuilder(defaultResource.getSliverType());
            if (defaultResource.getAllowDiskImage() != Boolean.FALSE && defaultResource.getDiskImage() != null) {
                sliverTypeBuilder.addDiskImage(defaultResource.getDiskImage());
            }
            rspecNode.setSliverType(sliverTypeBuilder.build());
        } else {
            //no sliver type, so a disk image cannot be set
            if (defaultResource.getRequireDiskImage() != Boolean.FALSE) {
                LOG.error("Disk image requires a sliver type!");
            }
        }

        // Unlike the other flags, a hardware type is added only when the resource explicitly
        // allows it with Boolean.TRUE.
        if (defaultResource.getAllowHardwareType() == Boolean.TRUE && defaultResource.getHardwareType() != null) {
            rspecNode.getHardwareTypes().add(new HardwareType(defaultResource.getHardwareType()));
        }

        rspecNode.setEditorX(location.getX());
        rspecNode.setEditorY(location.getY());
        modelRspec.getNodes().add(rspecNode);

        // Recording the resource is what later lets isInterfaceConfigurationAllowed check this
        // node's testbed when links are attached.
        nodeDescriptionMap.put(rspecNode, defaultResource);
        return rspecNode;
    }

    /**
     * Creates a lan link, reserves a free subnetwork, attaches both nodes, and turns the link into
     * a stitched link when the component managers differ. If no subnetwork is free, the interfaces
     * get no address.
     */
    public FXRspecLink addLink(FXRspecNode node1, FXRspecNode node2) {
        LOG.trace("Adding link between {} and {}", node1.getClientId(), node2.getUniqueId());
        FXRspecLink rspecLink = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), "lan");

        // The subnetwork has to be in the map before the nodes are attached, because addNodeToLink
        // only assigns addresses on links the map already knows.
        String subnetwork = getNextAvailableInet4Subnetwork();
        if (subnetwork != null)
            linkSubnetworks.put(rspecLink, subnetwork);

        addNodeToLink(node1, rspecLink);
        addNodeToLink(node2, rspecLink);

        modelRspec.getLinks().add(rspecLink);

        if (shouldBeStitchedLink(node1, node2)) {
            convertLinkToStitchedLink(rspecLink);
        }
        return rspecLink;
    }

    public FXRspecInterface addUnboundInterface(FXRspecNode node) {
        LOG.trace("Adding an unbound link to node {}", node.getUniqueId());
        return rspecFactory.createInterface(node, modelRspec.nextIfaceName(node));
    }

    /**
     * Creates the node's interface and gives it the next address in the link's subnetwork when the
     * node's testbed allows that.
     */
    private FXRspecInterface addNodeToLink(FXRspecNode node, FXRspecLink link) {
        FXRspecInterface iface = rspecFactory.createInterface(node, link, modelRspec.nextIfaceName(node));
        LOG.trace("Added node {} to link {} with iface {}", node.getUniqueId(), link.getUniqueId(), iface.getClientId());
        if (isInterfaceConfigurationAllowed(node)) {
            if (linkSubnetworks.containsKey(link)) {
                configureIfaceForSubnetwork(iface, linkSubnetworks.get(link));
            }
        } else {
            //Check if it's an edge point PG VLAN, in which case links are sometimes allowed
            Server nodeServer = testbedInfoSource.getByUrn(node.getComponentManagerId(), TestbedInfoSource.SubAuthMatchAllowed.ALLOW_OTHER_SUBAUTHORITY, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
            // If the testbed forbids links and its server is not an edge VLAN, the link loses its
            // subnetwork and every interface on it has its addresses cleared, including those of
            // nodes attached earlier.
            if (nodeServer == null || !nodeServer.isEdgeVlan()) {
                if (linkSubnetworks.containsKey(link)) {
                    linkSubnetworks.remove(link);
                }
                link.getInterfaces().forEach(ModelRspecEditor::clearInterface);
            }
        }
        return iface;
    }

    /**
     * Returns true whenever an interface object was created; a link whose addresses were cleared
     * in addNodeToLink still counts as success.
     */
    public boolean addLink(FXRspecLink link, FXRspecNode node) {
        return addNodeToLink(node, link) != null;
    }

    public FXRspecChannel addChannel(Point2D location) {
        FXRspecChannel channel = (FXRspecChannel) rspecFactory.createChannel(modelRspec);
        channel.setEditorX(location.getX());
        channel.setEditorY(location.getY());
        modelRspec.addChannel(channel);
        return channel;
    }

    private boolean shouldBeStitchedLink(FXRspecNode node1, FXRspecNode node2) {
        // The link is stitched when the nodes' component managers differ, or when node2 has none.
        return (!Objects.equals(node1.getComponentManagerId(), node2.getComponentManagerId()) //a CM to another CM is a stitched link
                || node2.getComponentManagerId() == null);
    }

    public FXGeantTestbedType addGeantTestbedType(Point2D location) {
        FXGeantTestbedType gtt = (FXGeantTestbedType) rspecFactory.createGeantTestbedType(nextGeantTestbedTypeName());
        gtt.setEditorX(location.getX());
        gtt.setEditorY(location.getY());
        modelRspec.addGeantTestbedType(gtt);
        return gtt;
    }

    /**
     * A new pool starts with count 1 and type "any", and gets the first free client id from
     * nextAddressPoolName.
     */
    public FXAddressPool addAddressPool(Point2D location) {
        FXAddressPool addressPool = (FXAddressPool) rspecFactory.createAddressPool(modelRspec);
        addressPool.setClientId(nextAddressPoolName());
        addressPool.setCount(1);
        addressPool.setType("any");
        addressPool.setEditorX(location.getX());
        addressPool.setEditorY(location.getY());
        modelRspec.addAddressPool(addressPool);
        return addressPool;
    }


    /**
     * The first name has no number; later ones are "UntitledGts1", "UntitledGts2" and so on.
     */
    private String nextGeantTestbedTypeName() {
        String base = "UntitledGts";
        String name = base;
        int number = 0;
        while (modelRspec.getGeantTestbedTypes().stream().map(GeantTestbedType::getName).anyMatch(name::equals)) {
            name = base + (++number);
        }
        return name;
    }

    /**
     * Unlike GTS type names, pool names always have a number, starting at "pool0".
     */
    private String nextAddressPoolName() {
        String base = "pool";
        String name;
        int number = 0;
        do {
            name = base + number;
            number++;
        } while (modelRspec.getAddressPools().stream().map(AddressPool::getClientId).anyMatch(name::equals));
        return name;
    }

    /**
     * Throws IllegalArgumentException if another node already has the new id; interface ids are
     * then rewritten to match the new node id.
     */
    public void updateNodeClientId(FXRspecNode node, String newClientId) throws IllegalArgumentException {
        if (modelRspec.getNodeByClientId(newClientId) != null)
            throw new IllegalArgumentException("New clientId already exists in current Rspec");
        String oldClientId = node.getClientId();
        assert (oldClientId != null);
        node.setClientId(newClientId);

        for (FXRspecInterface fxRspecInterface : node.getInterfaces()) {
            // String.replace swaps every occurrence of the old id, so node "n1" turning into "n2"
            // changes interface "n1:if0" into "n2:if0".
            fxRspecInterface.setClientId(fxRspecInterface.getClientId().replace(oldClientId, newClientId));
        }
    }

    /**
     * Accepts 1 to 10 ASCII letters, digits or hyphens with no leading hyphen; "node-1" passes,
     * while "-a", "web_server" and "" fail.
     */
    public static boolean isValidNodeName(String text) {
        if (text.isEmpty()) return false;
        if (text.length() > MAX_NODE_NAME_LENGTH) return false;
        if (text.startsWith("-")) return false;
        for (char c : text.toCharArray()) {
            boolean validChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '-');
            if (!validChar) return false;
        }
        return true;
    }


    /**
     * Rebuilds the type's list of active external domains from its DSL: each external network with
     * a port adds its location and the id of the first port returned by the port map's iterator. A
     * network that matches a configured VLAN also gets an rspec node.
     */
    public void checkForGtsToRspecVlans(FXGeantTestbedType gtt) {
        GtsDslReader reader = new GtsDslReader(new StringReader(gtt.getDsl()));
        FXGtsType type = (FXGtsType) reader.call();
        List<FXGeantTestbedType.ActiveExternalDomain> currentDomains = new ArrayList<>();
        for (FXGtsNode node : type.getNodes()) {
            if (node instanceof FXGtsExternalNetwork) {
                FXGtsExternalNetwork externalNetwork = (FXGtsExternalNetwork) node;
                if (externalNetwork.getPorts().isEmpty())
                    continue; //skip network if empty
                GtsPort port = externalNetwork.getPorts().values().iterator().next(); //we know there is at least one
                currentDomains.add(new FXGeantTestbedType.ActiveExternalDomain(node.getLocation(), port.getId()));
                GtsConfig.VlanInfo vlan = findGtsToRspecVlan(externalNetwork);
                if (vlan != null) {
                    // The domain's index in currentDomains is passed on as the placement slot, so
                    // the nodes added for successive domains are spread around the GTS type.
                    addExternalNetworkIfNecessary(gtt, vlan, currentDomains.size() - 1);
                }
            }
        }
        // setAll replaces the list wholesale, so domains that are no longer in the DSL disappear.
        gtt.getActiveExternalDomains().setAll(currentDomains);
    }

    /**
     * Returns false if a node already uses the VLAN's URN as its component manager id, so calling
     * this again for the same VLAN adds no second node.
     */
    private boolean addExternalNetworkIfNecessary(FXGeantTestbedType gtt, GtsConfig.VlanInfo vlan, int count) {
        for (FXRspecNode node : modelRspec.getNodes()) {
            if (node.getComponentManagerId() == null) continue; //no cm id = cannot find vlan node
            if (vlan.getUrn().equals(node.getComponentManagerId().toString())) {
                return false; //already exists
            }
        }
        FXRspecNode rspecNode = rspecFactory.createNodeWithClientId(modelRspec, vlan.getId());
        rspecNode.setComponentManagerId(vlan.getUrn());
        rspecNode.setSliverTypeName("fake");
        // The angle in radians is count minus 0.5, on an ellipse of 200 by 100 around the GTS
        // type; slot 0 gives offsets of about -96 in x and +88 in y, and slot 1 gives about +96
        // and +88.
        double locationDegree = -0.5 + count;
        rspecNode.setEditorX(gtt.getEditorX() + Math.sin(locationDegree) * 200);
        rspecNode.setEditorY(gtt.getEditorY() + Math.cos(locationDegree) * 100);
        modelRspec.getNodes().add(rspecNode);
        return true;
    }

    /**
     * Returns the first configured VLAN whose external domain has the same location and port id as
     * this network's first port, or null if none matches.
     */
    private GtsConfig.VlanInfo findGtsToRspecVlan(FXGtsExternalNetwork externalNetwork) {
        if (externalNetwork.getPorts().isEmpty())
            return null; //empty network
        GtsPort port = externalNetwork.getPorts().values().iterator().next(); //we know there is at least one
        for (GtsConfig.VlanInfo vlanInfo : config.getGtsConfig().getGtsToFed4FIREVlans()) {
            // Finds the external domain that the VLAN refers to by id; VLANs whose domain is not
            // configured are logged by VLAN id and skipped.
            GtsConfig.ExternalDomain externalDomain = config.getGtsConfig().getExternalDomains().stream().filter((ed) -> ed.getId().equals(vlanInfo.getGtsExternalDomain())).findFirst().orElse(null);
            if (externalDomain == null) {
                LOG.warn("Could not find GTS ExternalDomain with ID {}", vlanInfo.getId());
                continue;
            }
            if (externalNetwork.getLocation().equals(externalDomain.getLocation()) && port.getId().equals(externalDomain.getPort())) {
                //location and port match, return vlan
                return vlanInfo;
            }
        }
        return null;
    }

    /**
     * Pairs a GTS port with an rspec interface; it orders and prints by the port id alone.
     */
    private static class AvailablePort implements Comparable<AvailablePort> {
        private final Map.Entry<FXGtsPort, FXRspecInterface> entry;

        private AvailablePort(Map.Entry<FXGtsPort, FXRspecInterface> entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            return entry.getKey().getId();
        }

        /**
         * Both port ids must be non-null, and ports with equal ids compare as equal even when
         * their interfaces differ.
         */
        @Override
        public int compareTo(@Nonnull AvailablePort o) {
            assert (entry.getKey().getId() != null);
            assert (o.entry.getKey().getId() != null);
            return entry.getKey().getId().compareTo(o.entry.getKey().getId());
        }
    }
}
