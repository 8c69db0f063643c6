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
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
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

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that can add/modify/change a FXModelRspec.
 * The goal is that all modifications of the RSpec should be done through this class.
 * By encapsulating that, we can add logic to it and keep it out of the #guicontroller.
 * <p>
 * "Modification" includes:
 * - adding nodes
 * - adding links (of both normal and stitched type)
 * - converting links to the other type
 * - adding channels
 * - ...
 * </p>
 */
public class ModelRspecEditor {
    public static final String DEFAULT_IPV4_NETMASK = "255.255.255.0";
    public static final String DEFAULT_IPV6_NETMASK = "64";
    private static final Logger LOG = LoggerFactory.getLogger(ModelRspecEditor.class);
    /**
     * Passed to setCapacity_Kbps, so this is 10000 Kbps (10 Mbps). convertLinkToNormalLink treats
     * any capacity equal to this value as one it may clear.
     */
    private static final long DEFAULT_LINK_CAPACITY = 10 * 1000; //10Mbps
    private static final Pattern IP_ADDRESS_PATTERN =
            Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\.(\\d{1,3})");


    private static final FXRspecFactory rspecFactory = FXRspecFactory.getInstance();
    public static final int MAX_NODE_NAME_LENGTH = 10;
    public static final int MAX_IFACE_NAME_LENGTH = 14;

    /**
     * A map with for each node (that was created by us in the current session)
     * the Resource in our config that describes its CM from which it was created.
     * This allows us later to check if the CM allows for example stitched links.
     */
    private final Map<FXRspecNode, Resource> nodeDescriptionMap = new HashMap<>();

    /**
     * Map with the subnetworks used by links, either loaded from the RSpec or created in the current session.
     * !!! This Map should be corrected if the user manually changed an IP
     * (to at least no longer show it as being an automatically assigned subnet) !!!
     */
    private final Map<FXRspecLink, String> linkSubnetworks = new HashMap<>();

    /**
     * The FXModelRspec that is modified by this editor.
     */
    @Nonnull
    private final FXModelRspec modelRspec;
    @Nonnull
    private final JFedGuiConfig config;
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;
    @Nullable
    private EditableExperimentCanvas editableExperimentCanvas = null;
    /**
     * The testbed filter of the editor's toolbox; the node properties dialog offers its servers filtered by it.
     * Never null: an empty filter lets everything through.
     */
    @Nonnull
    private final ObjectProperty<ToolBoxFilter> toolBoxFilter = new SimpleObjectProperty<>(new ToolBoxFilter());

    public ModelRspecEditor(
            @Nonnull FXModelRspec modelRspec,
            @Nonnull TestbedInfoSource testbedInfoSource,
            @Nonnull JFedGuiConfig config) {
        this.modelRspec = modelRspec;
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;

        // load existing links
        for (FXRspecLink link : modelRspec.getLinks()) {
            // Only IPv4 /24 links are tracked. Links with other addressing are never handed new
            // addresses by this editor.
            String subnetwork = getInet4SubnetworkFromLink(link);
            if (subnetwork != null) {
                linkSubnetworks.put(link, subnetwork);
            }
        }
    }

    /**
     * Simple method which returns the subnet if the link has all IPs in the same subnet with netmask 255.255.255.0
     *
     * @param link the link to check
     * @return the subnet, or null
     */
    @Nullable
    public static String getInet4SubnetworkFromLink(@Nonnull FXRspecLink link) {
        // first check if all interfaces are ipv4 with netmask 255.255.255.0
        for (FXRspecInterface iface : link.getInterfaces()) {
            for (RspecInterface.IpAddress addr : iface.getIpAddresses()) {
                if (!Objects.equals("ipv4", addr.getType())) {
                    return null;
                }
                if (!Objects.equals("255.255.255.0", addr.getNetmask())) {
                    return null;
                }
            }
        }

        // now get subnet from first interface:
        Iterator<FXRspecInterface> it = link.getInterfaces().iterator();
        if (!it.hasNext()) {
            return null;
        }
        FXRspecInterface iface = it.next();
        // An interface with zero or several addresses disqualifies the link, as does a link with
        // no interfaces.
        if (iface.getIpAddresses().size() != 1) {
            return null;
        }
        if (!InetAddressUtil.isValidInet4Address(iface.getIpAddresses().get(0).getAddress())) {
            return null;
        }
        String subnetwork = InetAddressUtil.getInet4Subnetwork(
                InetAddressUtil.simplifyInet4Address(iface.getIpAddresses().get(0).getAddress()));

        // check if all other interfaces match the subnet
        while (it.hasNext()) {
            iface = it.next();
            if (iface.getIpAddresses().size() != 1) {
                return null;
            }
            // Each further interface must hold one valid address whose simplified form is in
            // the first interface's subnet.
            if (!InetAddressUtil.isValidInet4Address(iface.getIpAddresses().get(0).getAddress()) || !Objects.equals(subnetwork, InetAddressUtil.getInet4Subnetwork(
                    InetAddressUtil.simplifyInet4Address(iface.getIpAddresses().get(0).getAddress())))) {
                return null;
            }
        }

        return subnetwork;
    }

    /**
     * Simple method which returns the subnet if the link has all IPs in the same subnet with netmask 64
     *
     * @param link the link to check
     * @return the subnet, or null
     */
    @Nullable
    public static String getInet6SubnetworkFromLink(@Nonnull FXRspecLink link) {
        // first check if all interfaces are ipv6 with netmask 64
        for (FXRspecInterface iface : link.getInterfaces()) {
            for (RspecInterface.IpAddress addr : iface.getIpAddresses()) {
                // A single address on any interface that is not ipv6 with netmask 64 disqualifies
                // the whole link.
                if (!Objects.equals("ipv6", addr.getType())) {
                    return null;
                }
                if (!Objects.equals("64", addr.getNetmask())) {
                    return null;
                }
            }
        }

        // now get subnet from first interface:
        Iterator<FXRspecInterface> it = link.getInterfaces().iterator();
        if (!it.hasNext()) {
            return null;
        }
        FXRspecInterface iface = it.next();
        if (iface.getIpAddresses().size() != 1) {
            return null;
        }
        if (!InetAddressUtil.isValidInet6Address(iface.getIpAddresses().get(0).getAddress())) {
            return null;
        }
        String subnetwork = InetAddressUtil.getInet6Subnetwork(iface.getIpAddresses().get(0).getAddress());

        // check if all other interfaces match the subnet
        while (it.hasNext()) {
            iface = it.next();
            if (iface.getIpAddresses().size() != 1) {
                return null;
            }
            // Later interfaces are only compared by prefix on their raw address string.
            if (!iface.getIpAddresses().get(0).getAddress().startsWith(subnetwork)) {
                return null;
            }
        }

        return subnetwork;
    }

    private static class AvailablePort implements Comparable<AvailablePort> {
        @Nonnull
        private final Map.Entry<FXGtsPort, FXRspecInterface> entry;

        private AvailablePort(@Nonnull Map.Entry<FXGtsPort, FXRspecInterface> entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            return entry.getKey().getId();
        }

        /**
         * Orders by port id.
         */
        @Override
        public int compareTo(@Nonnull AvailablePort o) {
            // Ids must be non-null. String order compares character by character, so "10" sorts
            // before "9".
            assert entry.getKey().getId() != null;
            assert o.entry.getKey().getId() != null;
            return entry.getKey().getId().compareTo(o.entry.getKey().getId());
        }
    }

    /**
     * Removes only the IP addresses; the interface stays on its node and link.
     */
    private static void clearInterface(@Nonnull FXRspecInterface iface) {
        iface.getIpAddresses().clear();
    }

    public void setEditableExperimentCanvas(@Nullable EditableExperimentCanvas editableExperimentCanvas) {
        this.editableExperimentCanvas = editableExperimentCanvas;
    }

    @Nonnull
    public FXModelRspec getModelRspec() {
        return modelRspec;
    }

    @Nonnull
    public ObjectProperty<ToolBoxFilter> toolBoxFilterProperty() {
        return toolBoxFilter;
    }

    /**
     * Convert a FXRspecLink to a StitchedLink by removing the 'lan' linktype and
     * setting all link capacities that are not set yet to 10000.
     *
     * @param rspecLink the link to convert
     */
    public void convertLinkToStitchedLink(@Nonnull FXRspecLink rspecLink) {
        // Only "lan" is removed; any other link types stay.
        rspecLink.getLinkTypes().remove("lan");
        //Also make sure that all interfaces have a bandwidth setting:
        for (FXRspecInterface iface1 : rspecLink.getInterfaces()) {
            // Every ordered pair of interfaces is visited, so both directions of each pair get a
            // capacity.
            for (FXRspecInterface iface2 : rspecLink.getInterfaces()) {
                if (iface1 == iface2) {
                    continue;
                }
                if (!rspecLink.getLinkSetting(iface1, iface2).isCapacitySet()) {
                    rspecLink.getLinkSetting(iface1, iface2).setCapacity_Kbps(DEFAULT_LINK_CAPACITY);
                }
            }
        }
    }

    /**
     * Convert a FXRspecLink to a normal link by setting 'lan' as the only linktype and
     * removing any capacity settings of 10000 (the default for stitched links).
     *
     * @param rspecLink the link to convert
     */
    public void convertLinkToNormalLink(@Nonnull FXRspecLink rspecLink) {
        // setAll replaces every other link type with the single "lan".
        rspecLink.getLinkTypes().setAll("lan");
        //Remove any capacities of 10000 which we would have set ourselves:
        for (FXRspecInterface iface1 : rspecLink.getInterfaces()) {
            for (FXRspecInterface iface2 : rspecLink.getInterfaces()) {
                if (iface1 == iface2) {
                    continue;
                }
                // Any capacity of exactly 10000 Kbps is reset to 0, whether the stitched
                // conversion set it or the user did, so a user-chosen 10 Mbps is also cleared.
                if (rspecLink.getLinkSetting(iface1, iface2).getCapacity_Kbps() == DEFAULT_LINK_CAPACITY) {
                    rspecLink.getLinkSetting(iface1, iface2).setCapacity_Kbps(0L);
                }
            }
        }
    }

    /**
     * Get next /24 subnetwork out of 192.168. that is not used by any link known to this editor
     * (does not check for IPs existing in the rspec itself, only those from links known to this editor)
     *
     * @return ipv4 subnetwork. Ex. : "192.168.0" if none are in use, or null if all are in use
     */
    @Nullable
    public String getNextAvailableInet4Subnetwork() {
        int subnetwork = -1;
        String subnetworkString = "";
        boolean inUse = true;
        // Tries 192.168.0 up to 192.168.254 and returns the first one no tracked link uses. When
        // subnetwork reaches 255 the loop stops and null is returned, so 192.168.255 is never
        // handed out.
        while (inUse && subnetwork < 255) {
            subnetwork++;
            subnetworkString = "192.168." + (subnetwork % 255);
            inUse = linkSubnetworks.containsValue(subnetworkString);
        }
        if (subnetwork < 255) {
            return subnetworkString;
        }
        //all subnets used
        return null;
    }

    /**
     * Find the lowest last number not yet used by an IP in the given subnetwork.
     *
     * @param subNetwork Subnetwork of the link, eg. "192.168.55"
     * @return next usable number in the last digit
     */
    private int getNextLastIpAddressDigits(@Nonnull String subNetwork) {
        // true if a digit was seen
        final boolean[] usedLastDigits = new boolean[254]; //(254 is the max size of a /24 subnet)

        for (Map.Entry<FXRspecLink, String> entry : linkSubnetworks.entrySet()) {
            if (!Objects.equals(subNetwork, entry.getValue())) {
                continue;
            }
            for (FXRspecInterface iface : entry.getKey().getInterfaces()) {
                if (iface.getIpAddresses().isEmpty()) {
                    continue;
                }
                // Only the first address of each interface is checked. On a link tracked under
                // this subnet, any value that is not a dotted quad (for example an IPv6 address)
                // throws instead of being skipped.
                Matcher matcher = IP_ADDRESS_PATTERN.matcher(iface.getIpAddresses().get(0).getAddress());
                if (!matcher.matches()) {
                    throw new IllegalArgumentException(
                            "RSpec contains an invalid IP: " + iface.getIpAddresses().get(0).getAddress());
                }
                if (!Objects.equals(subNetwork, matcher.group(1))) {
                    //this IP is from an other subnetwork (not one we care about)
                    LOG.debug("Ignoring IP on link with non matching subnet. subnet=" + subNetwork + " ip=" + iface.getIpAddresses().get(0).getAddress());
                    continue;
                }
                // Host numbers run from 1 to 254 and map to indexes 0 to 253 of usedLastDigits.
                int lastDigit = Integer.parseInt(matcher.group(2));
                if (lastDigit < 1
                        || lastDigit > 254) {
                    throw new IllegalArgumentException(
                            "RSpec contains an IP with a wrong last number (" + lastDigit + ") : " + iface.getIpAddresses().get(0).getAddress());
                }
                usedLastDigits[lastDigit - 1] = true;
            }
        }

        // Picks the lowest free host number. If all 254 are taken, this throws instead of
        // returning.
        int lastDigit = 1;
        while (lastDigit < 255 && usedLastDigits[lastDigit - 1]) {
            lastDigit++;
        }
        if (lastDigit == 255) {
            throw new IllegalStateException("RSpec already contains uses all IPs in the subnet: " + subNetwork);
        }

        return lastDigit;
    }

    private void configureIfaceForSubnetwork(@Nonnull FXRspecInterface iface, @Nonnull String subnetwork) {
        configureIfaceForSubnetwork(iface, subnetwork, getNextLastIpAddressDigits(subnetwork));
    }

    /**
     * Take an existing interface (that does not have an IP yet) and configure it so that it has
     * an IP in the wanted subnetwork.
     *
     * @param iface      The interface to configure
     * @param subnetwork Subnet to use. eg "192.168.55"
     * @param lastDigit  Last digit(s) of the IP to get. eg 5 to get "192.168.55.5"
     */
    private void configureIfaceForSubnetwork(@Nonnull FXRspecInterface iface, @Nonnull String subnetwork, int lastDigit) {
        Preconditions.checkNotNull(iface);
        Preconditions.checkNotNull(subnetwork);
        // Only host numbers 1 to 254 are accepted, the same range getNextLastIpAddressDigits
        // returns.
        Preconditions.checkArgument(lastDigit > 0 && lastDigit < 255, "Got an illegal last digit");
        String url = subnetwork + "." + lastDigit;
        iface.getIpAddresses().add(new RspecInterface.IpAddress(url, DEFAULT_IPV4_NETMASK, "ipv4"));
    }

    @Nullable
    public DelayRspecNode convertLinkToImpairmentBridge(@Nonnull FXRspecLink rspecLink) {
        // Only point-to-point links are converted. A link without exactly two interfaces is left
        // untouched and null is returned.
        if (rspecLink.getInterfaces().size() != 2) {
            // we cannot convert a multipoint link...
            return null;
        }

        // Reuses the link's own subnet when it has one, so both new links get addresses in the old
        // range. Otherwise a fresh /24 is taken; null means none is free and nothing has been
        // changed yet.
        final String impairmentBridgeSubnetwork = (linkSubnetworks.containsKey(rspecLink) ? linkSubnetworks.get(
                rspecLink) : getNextAvailableInet4Subnetwork());
        if (impairmentBridgeSubnetwork == null) {
            return null;
        }


        // Nodes and interface client ids are captured before the link is deleted, so the
        // re-created interfaces keep their original names.
        FXRspecInterface iface1 = rspecLink.getInterfaces().get(0);
        FXRspecNode node1 = iface1.getNode();
        String ifaceId1 = iface1.getClientId();
        FXRspecInterface iface2 = rspecLink.getInterfaces().get(1);
        FXRspecNode node2 = iface2.getNode();
        String ifaceId2 = iface2.getClientId();

        // delete the old link
        modelRspec.deleteLink(rspecLink);

        // first add bridge
        DelayRspecNode impairmentBridgeNode = new DelayRspecNode(modelRspec, getNextImpairmentBridgeName());
        // Places the bridge halfway between the two endpoints on the canvas.
        impairmentBridgeNode.setEditorX((node1.getEditorX() + node2.getEditorX()) / 2);
        impairmentBridgeNode.setEditorY((node1.getEditorY() + node2.getEditorY()) / 2);
        impairmentBridgeNode.setExclusive(true);
        // The bridge is placed on the first endpoint's component manager.
        impairmentBridgeNode.setComponentManagerId(node1.getComponentManagerId());
        modelRspec.getNodes().add(impairmentBridgeNode);

        // Add interface-1 back
        FXRspecLink newLink1 = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), "lan");
        linkSubnetworks.put(newLink1, impairmentBridgeSubnetwork);
        FXRspecInterface link1Iface1 = rspecFactory.createInterface(node1, newLink1, ifaceId1);
        configureIfaceForSubnetwork(link1Iface1, impairmentBridgeSubnetwork);
        // add (next) interface of bridge
        rspecFactory.createInterface(impairmentBridgeNode, newLink1, impairmentBridgeNode.getClientId() + ":left");
        modelRspec.getLinks().add(newLink1);

        // Add interface-2
        FXRspecLink newLink2 = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), "lan");
        linkSubnetworks.put(newLink2, impairmentBridgeSubnetwork);
        FXRspecInterface link2Iface1 = rspecFactory.createInterface(node2, newLink2, ifaceId2);
        configureIfaceForSubnetwork(link2Iface1, impairmentBridgeSubnetwork);
        // add (next) interface of bridge
        rspecFactory.createInterface(impairmentBridgeNode, newLink2, impairmentBridgeNode.getClientId() + ":right");
        modelRspec.getLinks().add(newLink2);

        return impairmentBridgeNode;
    }

    /**
     * User visible name, used as default for bridges.
     * If there does not exist a bridge, return "bridge0" as first option.
     * If "bridge0" exists, try "bridge1", ...
     *
     * @return respects regex: [a-zA-Z][a-zA-Z0-9]* (and usually only "bridgeX")
     */
    @Nonnull
    private String getNextImpairmentBridgeName() {
        int nr = 0;
        // Uses the first free "bridgeN" client id, counting from bridge0.
        while (modelRspec.getNodeByClientId("bridge" + nr) != null) {
            nr++;
        }
        return "bridge" + nr;
    }

    /**
     * This method makes sure that creating an interface on a node is allowed by the testbed type.
     * This method should be used before letting the user create a new interface on a node, this method checks if this is allowed.
     * This is done based on the Resource from the config that the node was created from.
     *
     * @param node the FXRspecNode on which a new interface is wanted
     * @return true if adding a new interface is allowed by the type of testbed
     */
    private boolean isInterfaceConfigurationAllowed(@Nonnull FXRspecNode node) {
        Resource resource = nodeDescriptionMap.get(node);
        // Nodes not created in this session, such as nodes loaded from the RSpec, have no Resource
        // and are always allowed.
        return (resource == null) || resource.getAllowLinksOrDefault() || resource.getAllowStitchedLinksOrDefault();
    }

    /**
     * Add a Node in the given location and return it.
     */
    @Nonnull
    public FXRspecNode addNode(@Nonnull ResourceClass resourceClass, @Nonnull Point2D location) {
        assert resourceClass != null;
        assert resourceClass.getResources() != null;

        Resource defaultResource = config.getDefaultResource(resourceClass);
        assert defaultResource != null : "There is no default resource for " + resourceClass.getId();

        // Falls back to the first resource of the class. With assertions enabled, the assert above
        // fails first.
        if (defaultResource ==
                null && !resourceClass.getResources().isEmpty()) { //no default resource --> take first resource in list
            defaultResource = resourceClass.getResources().get(0);
        }
        if (defaultResource ==
                null) { //no default resource --> throw runtime exception and do not let user continue with this action
            throw new RuntimeException("There is no resource for " + resourceClass.getId());
        }
        //create new FXRspecNode in the model (throughout this editor)
        FXRspecNode rspecNode = rspecFactory.createNodeWithClientId(modelRspec, modelRspec.nextNodeName());
        //and set all relevant properties according to the configuration we have
        rspecNode.setResourceClassId(resourceClass.getId());
        // A null component manager here makes later links from or to this node stitched (see
        // shouldBeStitchedLink).
        rspecNode.setComponentManagerId(
                defaultResource.getServer().getDefaultComponentManagerAsGeniUrn()); //might also be null, depending on the resource
        rspecNode.setExclusive(defaultResource.getDefaultExclusive());

        // A null allowFixedNodeAssignment counts as allowed. Only an explicit FALSE skips the
        // component id.
        if (!Objects.equals(defaultResource.getAllowFixedNodeAssignment(),
                Boolean.FALSE)) {  //TODO: show dialog to ask for node name, might be null
            rspecNode.setComponentId(defaultResource.getComponentUrn());
        }

        if (defaultResource.getSliverType() != null) {
            SliverTypeBuilder sliverTypeBuilder = new SliverTypeBuilder(defaultResource.getSliverType());
            // A disk image is added unless it is explicitly disallowed.
            if (!Objects.equals(defaultResource.getAllowDiskImage(), Boolean.FALSE) && defaultResource.getDiskImage() != null) {
                sliverTypeBuilder.addDiskImage(new DiskImage(defaultResource.getDiskImage()));
            }
            //TODO: what when disk image is required but not allowed? Can that happen?
            rspecNode.setSliverType(sliverTypeBuilder.build());
        } else if (!Objects.equals(defaultResource.getRequireDiskImage(), Boolean.FALSE)) {
            LOG.error("Disk image requires a sliver type!");
        }

        // Unlike the flags above, the hardware type is only added when it is explicitly allowed
        // (TRUE).
        if (Objects.equals(defaultResource.getAllowHardwareType(), Boolean.TRUE) && defaultResource.getHardwareType() != null) {
            rspecNode.getHardwareTypes().add(new HardwareType(defaultResource.getHardwareType()));  //TODO with OVS rethink?
        }

        //set position immediately
        rspecNode.setEditorX(location.getX());
        rspecNode.setEditorY(location.getY());
        modelRspec.getNodes().add(rspecNode);

        //Keep the Resource in a map, so we can for (for example) check if stitching is allowed
        nodeDescriptionMap.put(rspecNode, defaultResource);

        return rspecNode;
    }

    /**
     * Add a link between the 2 given nodes and return it.
     * The link is made a stitched link if the nodes have different component managers,
     * or if the second node has no component manager.
     */
    @Nonnull
    public FXRspecLink addLink(@Nonnull FXRspecNode node1, @Nonnull FXRspecNode node2) {
        LOG.trace("Adding link between {} and {}", node1.getClientId(), node2.getUniqueId());
        // create link
        //should be made stitched link if one node does not belong to a cluster:
        String linkType = "lan";
        // The resource's default link type is only used when both nodes share a component manager.
        // Otherwise the link starts as "lan" and may then be converted below.
        if (Objects.equals(node1.getComponentManagerId(), node2.getComponentManagerId())) {
            ResourceClass resourceClass
                    = (node1.getResourceClassId() == null) ? null : config.getResourceClass(node1.getResourceClassId());
            @Nullable Resource nodesResource = config.findBestResource(resourceClass, node1, null);
            if (nodesResource != null) {
                linkType = nodesResource.getDefaultLinkTypeOrDefault();
            }
        }

        FXRspecLink rspecLink = rspecFactory.createLinkWithClientId(modelRspec, modelRspec.nextLinkName(), linkType);
        // The subnet is recorded before any interface is added, so addNodeToLink can give each
        // endpoint an address in it.
        String subnetwork = getNextAvailableInet4Subnetwork();
        if (subnetwork != null) {
            linkSubnetworks.put(rspecLink, subnetwork);
        }

        addNodeToLink(node1, rspecLink);
        addNodeToLink(node2, rspecLink);

        //add to model:
        modelRspec.getLinks().add(rspecLink);

        // The stitched conversion runs after both interfaces exist, so capacities are filled in
        // for every interface pair.
        if (shouldBeStitchedLink(node1, node2)) {
            convertLinkToStitchedLink(rspecLink);
        }

        return rspecLink;
    }

    /**
     * Add an interface that is not attached to a link to a node
     * (use mostly for adding address pools)
     *
     * @param node the node to add the interface to
     * @return the new interface
     */
    @Nonnull
    public FXRspecInterface addUnboundInterface(@Nonnull FXRspecNode node) {
        LOG.trace("Adding an unbound link to node {}", node.getUniqueId());
        // The interface is created without a link, for example to attach an address pool.
        return rspecFactory.createInterface(node, modelRspec.nextIfaceName(node));
    }

    /**
     * Add a node to an existing link by creating a new interface for it.
     * The interface gets an IP in the link's subnetwork if interface configuration is allowed for the node.
     */
    @Nonnull
    private FXRspecInterface addNodeToLink(@Nonnull FXRspecNode node, @Nonnull FXRspecLink link) {
        FXRspecInterface iface = rspecFactory.createInterface(node, link, modelRspec.nextIfaceName(node));
        LOG.trace("Added node {} to link {} with iface {}", node.getUniqueId(), link.getUniqueId(),
                iface.getClientId());

        //Only connect client with fixed IP/MAC if allowed
        if (isInterfaceConfigurationAllowed(node)) {
            if (linkSubnetworks.containsKey(link)) {
                configureIfaceForSubnetwork(iface, linkSubnetworks.get(link));
            }
        } else {
            //newNode does not allow normal links
            //remove fixed mac/ip if it does not have it
            //AdvInfo for VLAN edges might have IP info that can only be used when no other interface is connected.
            Server nodeServer = testbedInfoSource.getByUrn(node.getComponentManagerId(), TestbedInfoSource.SubAuthMatchAllowed.ALLOW_OTHER_SUBAUTHORITY, TestbedInfoSource.SubAuthMatchPreference.PREFER_EXACT_SUBAUTHORITY);
            // Unless the node's server is an edge VLAN, the whole link stops being tracked as an
            // auto-assigned subnet, and the IPs on every interface of the link are removed,
            // including those of nodes added earlier.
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
     * Add a node to an existing link by creating a new interface for it.
     */
    public boolean addLink(@Nonnull FXRspecLink link, @Nonnull FXRspecNode node) {
        // Returns true whenever addNodeToLink returns an interface.
        return addNodeToLink(node, link) != null;
    }

    /**
     * Add a channel at the given location and return it.
     */
    @Nonnull
    public FXRspecChannel addChannel(@Nonnull Point2D location) {
        FXRspecChannel channel = rspecFactory.createChannel(modelRspec);
        channel.setEditorX(location.getX());
        channel.setEditorY(location.getY());
        modelRspec.addChannel(channel);

        return channel;
    }

    private boolean shouldBeStitchedLink(@Nonnull FXRspecNode node1, @Nonnull FXRspecNode node2) {
        // True when the nodes' component managers differ, or when node2 has none. Two nodes
        // without a component manager give true.
        return !Objects.equals(node1.getComponentManagerId(),
                node2.getComponentManagerId()) || node2.getComponentManagerId() == null;
    }

    @Nonnull
    public FXGeantTestbedType addGeantTestbedType(@Nonnull Point2D location) {
        FXGeantTestbedType gtt = rspecFactory.createGeantTestbedType(nextGeantTestbedTypeName());
        gtt.setEditorX(location.getX());
        gtt.setEditorY(location.getY());
        modelRspec.addGeantTestbedType(gtt);

        return gtt;
    }

    @Nonnull
    public FXAddressPool addAddressPool(@Nonnull Point2D location) {
        FXAddressPool addressPool = rspecFactory.createAddressPool(modelRspec);
        addressPool.setClientId(nextAddressPoolName());
        // A new pool starts with one address and type "any".
        addressPool.setCount(1);
        addressPool.setType("any"); //TODO: no idea why this field is required
        addressPool.setEditorX(location.getX());
        addressPool.setEditorY(location.getY());
        modelRspec.addAddressPool(addressPool);

        return addressPool;
    }

    @Nonnull
    private String nextGeantTestbedTypeName() {
        final String base = "UntitledGts";
        String name = base;
        int number = 0;
        while (modelRspec.getGeantTestbedTypes().stream().map(GeantTestbedType::getName).anyMatch(
                name::equals)) {
            // The pre-increment makes the first retry "UntitledGts1"; the base name itself is
            // tried first.
            name = base + ++number;
        }
        return name;
    }

    @Nonnull
    private String nextAddressPoolName() {
        final String base = "pool";
        int number = 0;
        // Names start at "pool0" and count up to the first one that is unused.
        String name = base + number;
        while (modelRspec.getAddressPools().stream().map(AddressPool::getClientId).anyMatch(name::equals)) {
            name = base + ++number;
        }
        return name;
    }

    public void updateNodeClientId(@Nonnull FXRspecNode node, @Nonnull String newClientId)
            throws IllegalArgumentException {
        // Also throws when newClientId equals the node's current id, because that node is found.
        if (modelRspec.getNodeByClientId(newClientId) != null) {
            //The clientID already exists in the rspec!
            throw new IllegalArgumentException("New clientId already exists in current Rspec");
        }

        String oldClientId = node.getClientId();
        assert oldClientId != null;
        node.setClientId(newClientId);
        //Update the client ids of the interfaces with the same id:
        for (FXRspecInterface fxRspecInterface : node.getInterfaces()) {
            // String.replace swaps every occurrence of the old id inside each interface id. For
            // example, renaming "node0" to "web" turns "node0:if0" into "web:if0".
            fxRspecInterface.setClientId(fxRspecInterface.getClientId().replace(oldClientId, newClientId));
        }
    }

    public static boolean isValidNodeName(@Nonnull String text) {
        // A valid name is 1 to 10 characters from a-z, A-Z, 0-9 and '-', and does not start with
        // '-'. It may start with a digit or end with a dash.
        if (text.isEmpty()) {
            return false; //empty name not allowed.
        }
        if (text.length() > MAX_NODE_NAME_LENGTH) {
            return false; //too long: update is not valid.
        }
        if (text.startsWith("-")) {
            return false; //cannot start with a dash
        }

        // char must be one of:
        // a-z  A-Z  0-9  -
        for (char c : text.toCharArray()) {

            boolean validChar = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || (c == '-');

            if (!validChar) {
                return false;
            }
        }
        return true;
    }

    /*
    Unsure if we have to do this, but I think we should actually not touch the GTS nodes when they already exist:
    It would be better if the vlans are a live relationship between the GTS config and the RSpec. This means that
    a change in the GTS does not actually make a change in the RSpecs that use it. If it disappears or is renamed in
    the GTS, we should probably mention that in the Log, but not change the RSpec.
    (the RSPec in guiland is already unable to know what GTS it uses so we can't remove the nodes in the GTS editor for example).
     */
    public void checkForGtsToRspecVlans(@Nonnull FXGeantTestbedType gtt) {
        // The DSL text of the testbed type is parsed into a GTS model each time this runs.
        GtsDslReader reader = new GtsDslReader(new StringReader(gtt.getDsl()));
        FXGtsType type = (FXGtsType) reader.call();
        List<FXGeantTestbedType.ActiveExternalDomain> currentDomains = new ArrayList<>();

        for (FXGtsNode node : type.getNodes()) {
            if (node instanceof FXGtsExternalNetwork) {
                FXGtsExternalNetwork externalNetwork = (FXGtsExternalNetwork) node;
                if (externalNetwork.getPorts().isEmpty()) {
                    continue;
                }
                // Only the first port in the map's iteration order is used, the same one
                // findGtsToRspecVlan matches on.
                GtsPort port = externalNetwork.getPorts().values().iterator().next();
                currentDomains.add(new FXGeantTestbedType.ActiveExternalDomain(node.getLocation(), port.getId()));
                GtsConfig.VlanInfo vlan = findGtsToRspecVlan(externalNetwork);
                if (vlan != null) {
                    // The index of this domain in currentDomains determines where the VLAN node is
                    // placed.
                    addExternalNetworkIfNecessary(gtt, vlan, currentDomains.size() - 1);
                }
            }
        }

        // Replaces the whole list, so domains that are no longer in the DSL disappear; the RSpec
        // nodes already added stay.
        gtt.getActiveExternalDomains().setAll(currentDomains);
    }

    private boolean addExternalNetworkIfNecessary(
            @Nonnull FXGeantTestbedType gtt, @Nonnull GtsConfig.VlanInfo vlan, int count) {
        //check if RSpec already contains node with the urn of the vlan:
        for (FXRspecNode node : modelRspec.getNodes()) {
            // A node whose component manager already matches the VLAN urn counts as present, so no
            // duplicate node is created.
            if (node.getComponentManagerId() != null && vlan.getUrn().equals(node.getComponentManagerId().toString())) {
                return false;
            }
        }

        FXRspecNode rspecNode = rspecFactory.createNodeWithClientId(modelRspec, vlan.getId());
        rspecNode.setComponentManagerId(vlan.getUrn());
        rspecNode.setSliverTypeName("fake"); //TODO: how do we know this sliver type is even correct?

        // TODO: test/debug if this is how we want to place this.
        // Perhaps the export to RSpec step should do this, to keep profiles pretty, making the VLAN nodes appear outside the component?
        double locationDegree = -0.5 + (double) count;
        rspecNode.setEditorX(gtt.getEditorX() + Math.sin(locationDegree) * 200);
        rspecNode.setEditorY(gtt.getEditorY() + Math.cos(locationDegree) * 100);

        modelRspec.getNodes().add(rspecNode);
        return true;
    }

    @Nullable
    private GtsConfig.VlanInfo findGtsToRspecVlan(@Nonnull FXGtsExternalNetwork externalNetwork) {
        if (externalNetwork.getPorts().isEmpty()) {
            return null;
        }
        GtsPort port = externalNetwork.getPorts().values().iterator().next();
        // A VLAN whose external domain id is not configured is skipped with a warning.
        for (GtsConfig.VlanInfo vlanInfo : config.getGtsConfig().getGtsToFed4FIREVlans()) {
            GtsConfig.ExternalDomain externalDomain = config.getGtsConfig().getExternalDomains().stream()
                    .filter(ed -> ed.getId().equals(vlanInfo.getGtsExternalDomain()))
                    .findFirst().orElse(null);
            if (externalDomain == null) {
                LOG.warn("Could not find GTS ExternalDomain with ID {}", vlanInfo.getId());
                continue;
            }
            // A VLAN matches when both the location and the first port id equal those of its
            // configured external domain.
            if (externalNetwork.getLocation().equals(externalDomain.getLocation()) && port
                    .getId().equals(externalDomain.getPort())) {
                return vlanInfo;
            }
        }
        return null;
    }
}
