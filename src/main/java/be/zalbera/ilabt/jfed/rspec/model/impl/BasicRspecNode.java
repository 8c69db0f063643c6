/*
 * Models one node of a BasicModelRspec as a mutable bean: identity (client id, component and
 * sliver URNs), editor coordinates, availability flags, service lists, sliver types, interfaces
 * and extra XML. A node is built either empty with just a client id, or as a copy of another
 * RspecNode, where the InterfaceCopyMethod decides whether the source's interfaces are recreated
 * here or moved here. overwritePropertiesWith later merges another node with the same unique id
 * into this one, either replacing all copied fields or only filling in present values and
 * appending missing list entries. copyInterfaces and stealInterfaces hand interface objects this
 * node and never edit the interface list themselves; that list changes only through addInterface
 * and removeInterface.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.ProxyService;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RspecNode
 */
public class BasicRspecNode implements RspecNode {
    /**
     * Only used to warn when a string passed to one of the URN setters cannot be parsed.
     */
    private final static Logger LOG = LoggerFactory.getLogger(BasicRspecNode.class);
    /**
     * The owning rspec, fixed at construction; copyInterfaces compares it by reference to decide
     * whether links can be kept.
     */
    private final BasicModelRspec modelRspec;

    @Override
    public BasicModelRspec getRspec() {
        return modelRspec;
    }

    /**
     * Leaves the owning rspec and client id null, so getRspec on such an instance returns null.
     */
    @SuppressWarnings("unused")
    private BasicRspecNode() {
        modelRspec = null;
    }


    /**
     * Yields a node with empty lists, editor positions of -1 (unset), null Booleans and no sliver
     * type.
     */
    BasicRspecNode(BasicModelRspec newModelRspec, String clientId) {
        this.clientId = clientId;
        this.modelRspec = newModelRspec;
    }

    /**
     * Copies scalars first and lists afterwards. Hardware types, login and proxy services, sliver
     * types, lease refs and extra XML are appended as the same element objects. Execute, install
     * and Ansible services go through their setters and so become new Basic* wrapper objects.
     * Interfaces are handled last, according to interfaceCopyMethod.
     */
    BasicRspecNode(BasicModelRspec newModelRspec, RspecNode rspecNode, InterfaceCopyMethod interfaceCopyMethod) {
        this.modelRspec = newModelRspec;

        clientId = rspecNode.getClientId();

        editorPosX = rspecNode.getEditorX();
        editorPosY = rspecNode.getEditorY();
        flackEditorPosX = rspecNode.getFlackEditorX();
        flackEditorPosY = rspecNode.getFlackEditorY();

        componentId = rspecNode.getComponentId();
        componentManagerId = rspecNode.getComponentManagerId();
        componentName = rspecNode.getComponentName();

        sliverId = rspecNode.getSliverId();

        exclusive = rspecNode.getExclusive();
        available = rspecNode.getAvailable();
        hostname = rspecNode.getHostName();
        nodeLocation = rspecNode.getLocation();

        // The list is still empty on a fresh instance, so this clear has no effect here; the
        // addAll does the copy.
        leaseIdRefs.clear();
        leaseIdRefs.addAll(rspecNode.getLeaseIdRefs());

        setExecuteServices(rspecNode.getExecuteServices());
        hardwareTypes.addAll(rspecNode.getHardwareTypes());
        setInstallServices(rspecNode.getInstallServices());
        loginServices.addAll(rspecNode.getLoginServices());
        proxyServices.addAll(rspecNode.getProxyServices());
        setAnsibleServices(rspecNode.getAnsibleServices());
        ansibleGroups.addAll(rspecNode.getAnsibleGroups());
        sliverTypes.addAll(rspecNode.getSliverTypes());

        hasRoutableControlIp = rspecNode.getRoutableControlIp();

        emptyTags.addAll(rspecNode.getEmptyTags());

        extraXmls.addAll(rspecNode.getExtraXml());
        extraServicesXmls.addAll(rspecNode.getExtraServicesXml());

        // Objects.equals tolerates a null method, and any value other than the two handled here
        // copies no interfaces at all.
        if (Objects.equals(interfaceCopyMethod, InterfaceCopyMethod.CREATE_NEW_INTERFACE)) {
            copyInterfaces(rspecNode);
        }
        if (Objects.equals(interfaceCopyMethod, InterfaceCopyMethod.STEAL_INTERFACE)) {
            // The assert only runs with -ea; otherwise a source that is not a BasicRspecNode fails
            // at the cast with ClassCastException.
            assert (rspecNode instanceof BasicRspecNode);
            stealInterfaces((BasicRspecNode) rspecNode);
        }
    }

    /**
     * Derives a client id not yet used in the interface's rspec by bumping the trailing number.
     * Example: "n1:if3" gives prefix "n1:if" and number 3, so the first candidate is "n1:if4",
     * then "n1:if5" while taken. An id without trailing digits, such as "eth", starts at -1 and
     * yields "eth0". A null id uses "<nodeClientId>:if" (or just "if" without a node client id)
     * and starts at "...if0". The interface must belong to an rspec, since the loop queries
     * getRspec().
     */
    public static String generateNewInterfaceId(RspecInterface rspecInterface) {
        String id = rspecInterface.getClientId();
        String preDigitName = ((rspecInterface.getNode() == null || rspecInterface.getNode().getClientId() == null ) ?
                "" :
                rspecInterface.getNode().getClientId() + ":")
                + "if";
        int number = -1;
        if (id != null) {
            int digitsCount = 0;
            // Counts the run of digits at the end of the id, scanning backwards from the last
            // character.
            while (digitsCount < id.length() && Character.isDigit(id.charAt(id.length() - digitsCount - 1))) {
                digitsCount++;
            }
            int digitsStartLoc = id.length() - digitsCount;
            number = -1;
            if (digitsCount > 0) {
                // A trailing digit run too large for an int makes parseInt throw
                // NumberFormatException. Leading zeros are lost: "if007" continues as "if8".
                number = Integer.parseInt(id.substring(digitsStartLoc));
            }
            preDigitName = id.substring(0, digitsStartLoc);
        }

        boolean duplicate = true;
        // The number is incremented before the first check, so the result always differs from the
        // interface's current id even when that id is free.
        while (duplicate) {
            number++;
            id = preDigitName + number;
            duplicate = (rspecInterface.getRspec().getInterfaceByClientId(id) != null);
        }
        return id;
    }

    /**
     * For each interface of the source a new BasicRspecInterface is constructed with this node as
     * owner. Afterwards, overwritePropertiesWith with overwriteWithNull = true copies the
     * remaining properties onto it.
     */
    public void copyInterfaces(RspecNode rspecNode) {
        for (RspecInterface rspecInterface : rspecNode.getInterfaces()) {
            BasicRspecInterface res;
            // Within the same rspec the copy may keep pointing at the source's link and needs a
            // fresh client id to avoid a clash. Across rspecs the link object belongs to the other
            // rspec, so the copy keeps the old client id and gets no link.
            if (rspecNode.getRspec() == this.getRspec()) {
                res = new BasicRspecInterface(
                        this,
                        rspecInterface.isLinkBound()?(BasicRspecLink)rspecInterface.getLink():null, // we can only set our link if it exists IN THE SAME rspec as us
                        generateNewInterfaceId(rspecInterface));
            } else {
                res = new BasicRspecInterface(
                        this,
                        rspecInterface.getClientId());
            }
            res.overwritePropertiesWith(rspecInterface, true);
        }
    }

    public void stealInterfaces(BasicRspecNode rspecNode) {
        // Iterates over a snapshot, because moving an interface may alter the source node's live
        // list while the loop is running.
        List<BasicRspecInterface> origIfaces = new ArrayList<>(rspecNode.getInterfaces());
        for (BasicRspecInterface rspecInterface : origIfaces) {
            rspecInterface.moveToNode(this);
        }
    }

    private String clientId;

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String value) {
        clientId = value;
    }

    /**
     * Combines the client id with the string values of the component and component manager URNs,
     * passing null for absent ones. Changing any of these three fields therefore changes the
     * unique id that overwritePropertiesWith asserts on.
     */
    @Override
    public String getUniqueId() {
        return BasicStringRspec.makeUniqueNodeId(clientId, componentId != null ? componentId.getValue() : null, componentManagerId != null ? componentManagerId.getValue() : null);
    }

    /**
     * -1 marks an unset position; merge mode in overwritePropertiesWith treats any negative value
     * as absent.
     */
    private double editorPosX = -1;
    private double editorPosY = -1;
    @Override
    public double getEditorX() {return editorPosX;}
    @Override
    public void setEditorX(double value) {editorPosX = value;}
    @Override
    public double getEditorY() {return editorPosY;}
    @Override
    public void setEditorY(double value) {editorPosY = value;}

    /**
     * A second, separate pair of coordinates with the same -1 convention as editorPosX/Y.
     */
    private double flackEditorPosX = -1;
    private double flackEditorPosY = -1;
    @Override
    public double getFlackEditorX() {return flackEditorPosX;}
    @Override
    public void setFlackEditorX(double value) {flackEditorPosX = value;}
    @Override
    public double getFlackEditorY() {return flackEditorPosY;}
    @Override
    public void setFlackEditorY(double value) {flackEditorPosY = value;}

    /**
     * Returned live; callers add and remove hardware types directly on this list.
     */
    private final List<HardwareType> hardwareTypes = new ArrayList<>();
    @Override
    public List<HardwareType> getHardwareTypes() {return hardwareTypes;}

    /**
     * Tri-state: null means unspecified, and merge mode only overwrites it with a non-null value.
     */
    private Boolean exclusive;
    @Override
    public Boolean getExclusive() {return exclusive;}
    @Override
    public void setExclusive(Boolean value) {exclusive = value;}

    private Boolean available;
    @Override
    public Boolean getAvailable() {return available;}
    @Override
    public void setAvailable(Boolean available) {this.available = available;}

    /**
     * Expects exactly one sliver type. With none, the assert fails when enabled; otherwise get(0)
     * throws IndexOutOfBoundsException. The single type is rebuilt with its disk images replaced
     * by one image named diskImageName, or by none when the name is null.
     */
    @Override
    public void setSliverTypeDiskImage(String diskImageName) {
        if (sliverTypes.size() > 1)
            throw new RuntimeException("The caller did expected this RSpec to have exactly one sliver types. (probably because expected this to be a request rspec). But this has " + sliverTypes.size() + " sliver types.");

        assert (sliverTypes.size() == 1);
        final SliverTypeBuilder builder = new SliverTypeBuilder(sliverTypes.get(0));
        final List<DiskImage> diskImageList = new ArrayList<>();
        if (diskImageName != null)
            diskImageList.add(new DiskImage(diskImageName));
        builder.setDiskImages(diskImageList);
        //remove all sliver types and set newly made sliver type
        sliverTypes.clear();
        sliverTypes.add(builder.build());
    }

    /**
     * Returns null when no sliver type is set and throws when several are set, so it is only meant
     * for single-type nodes.
     */
    @Override
    public String getSliverTypeName() {
        if (sliverTypes.size() > 1)
            throw new RuntimeException("The caller did not expect this RSpec to have multiple sliver types. (it probably expected this to be a request rspec, which does indeed not have multiple sliver_type's)");
        if (sliverTypes.isEmpty())
            return null;
        return sliverTypes.get(0).getName();
    }

    /**
     * Keeps the other properties of an existing single sliver type and only renames it; with no
     * sliver type, it creates one from the name alone. With more than one and asserts disabled,
     * the first is renamed and the rest are dropped by the clear.
     */
    @Override
    public void setSliverTypeName(String name) {
        assert(sliverTypes.size() <= 1);
        final SliverTypeBuilder builder;
        if (sliverTypes.size() == 1)
            builder = new SliverTypeBuilder(sliverTypes.get(0)).name(name);
        else
            builder = new SliverTypeBuilder(name);
        //remove all sliver types and set newly made sliver type
        sliverTypes.clear();
        sliverTypes.add(builder.build());
    }

    /**
     * Unlike getSliverTypeName, the empty case is checked first, but the outcome is the same:
     * null, the single type, or an exception.
     */
    @Override
    public SliverType getSliverType() {
        if (sliverTypes.isEmpty())
            return null;

        if (sliverTypes.size() > 1)
            throw new RuntimeException("The caller did not expect this RSpec to have multiple sliver types. (it probably expected this to be a request rspec, which does indeed not have multiple sliver_type's)");
        return sliverTypes.get(0);
    }

    /**
     * Replaces the whole list with just this type; passing null leaves the node with no sliver
     * type.
     */
    @Override
    public void setSliverType(SliverType singleType) {
        sliverTypes.clear();
        if (singleType != null)
            sliverTypes.add(singleType);
    }

    /**
     * Returns the name of the only disk image of the only sliver type. It is null when either
     * level is empty and throws when either has more than one entry.
     */
    @Override
    public String getOsImageUrn() {
        if (sliverTypes.size() > 1)
            throw new RuntimeException("The getOsImageUrn convenience method does not support multiple sliver_types");

        if (sliverTypes.isEmpty())
            return null;

        SliverType sliverType = sliverTypes.get(0);

        if (sliverType.getDiskImages().size() > 1)
            throw new RuntimeException("The getOsImageUrn convenience method does not support multiple disk_images in the sliver_type");
        if (sliverType.getDiskImages().isEmpty())
            return null;

        return sliverType.getDiskImages().get(0).getName();
    }

    /**
     * Protected and returned live, so subclasses and callers can hold more than one entry even
     * though the single-type helpers above reject that.
     */
    protected final List<SliverType> sliverTypes = new ArrayList<>();
    @Override
    public List<SliverType> getSliverTypes() {
        return sliverTypes;
    }

    private NodeLocation nodeLocation;
    @Override
    public NodeLocation getLocation() {return nodeLocation;}
    @Override
    public void setLocation(NodeLocation value) {nodeLocation = value;}

    private GeniUrn componentManagerId;
    private GeniUrn componentId;
    private String componentName;

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId;
    }
    /**
     * Parses the string into a GeniUrn. An unparsable value is logged and clears the field instead
     * of keeping the previous value; null also clears it.
     */
    @Override
    public void setComponentManagerId(String value) {
        if (value == null) {
            componentManagerId = null;
            return;
        }
        GeniUrn geniUrn = GeniUrn.parse(value);
        if (geniUrn!=null) {
            componentManagerId = geniUrn;
        } else {
            LOG.warn("Could not set componentManagerId to {} as it is not a valid URN!", value);
            componentManagerId = null;
        }
    }
    /**
     * Unlike the String overload, this stores the URN as given without any check.
     */
    @Override
    public void setComponentManagerId(GeniUrn value) {componentManagerId = value;}
    @Override
    public GeniUrn getComponentId() {
        return componentId;
    }
    @Override
    public void setComponentId(String value) {
        if (value == null) {
            componentId = null;
            return;
        }
        GeniUrn geniUrn = GeniUrn.parse(value);
        if (geniUrn!=null) {
            componentId = geniUrn;
        } else {
            LOG.warn("Could not set componentId to {} as it is not a valid URN!", value);
            componentId = null;
        }
    }
    @Override
    public void setComponentId(GeniUrn value) {this.componentId = value;}
    @Override
    public String getComponentName() {return componentName;}
    @Override
    public void setComponentName(String value) {componentName = value;}

    private GeniUrn sliverId;
    @Override
    public GeniUrn getSliverId() {return sliverId;}
    @Override
    public void setSliverId(GeniUrn sliverId) {this.sliverId = sliverId;}
    /**
     * Same parse-or-clear rule as setComponentManagerId(String): an invalid string logs a warning
     * and leaves sliverId null.
     */
    @Override
    public void setSliverId(String sliverId) {
        if (sliverId == null) {
            this.sliverId = null;
            return;
        }
        GeniUrn tmpUrn = GeniUrn.parse(sliverId);
        if (tmpUrn!=null) {
            this.sliverId = tmpUrn;
        } else {
            LOG.warn("Could not set sliverId to {} as it is not a valid URN!", sliverId);
            this.sliverId = null;
        }
    }


    private String hostname;
    @Override
    public String getHostName() {return hostname;}
    @Override
    public void setHostName(String value) {hostname = value;}

    /**
     * Primitive, so it defaults to false. Only the copy constructor copies it;
     * overwritePropertiesWith leaves it unchanged in both modes.
     */
    private boolean hasRoutableControlIp;
    @Override
    public boolean getRoutableControlIp() {
        return hasRoutableControlIp;
    }
    @Override
    public void setRoutableControlIp(boolean hasRoutableControlIp) {
        this.hasRoutableControlIp=hasRoutableControlIp;
    }

    /**
     * Duplicates are allowed; addLeaseIdRef appends without checking for an existing entry.
     */
    private final List<String> leaseIdRefs = new ArrayList<>();
    @Override
    public List<String> getLeaseIdRefs() {return leaseIdRefs;}
    @Override
    public void addLeaseIdRef(String leaseIdRef) {leaseIdRefs.add(leaseIdRef);}


    /**
     * The setter replaces this list with a new one of wrappers. A list obtained earlier from
     * getExecuteServices then no longer reflects the node.
     */
    private List<BasicExecuteService> executeServices = new ArrayList<>();
    @Override
    public List<BasicExecuteService> getExecuteServices() {
        return executeServices;
    }
    @Override
    public void setExecuteServices(List<? extends ExecuteService> value) {
        executeServices = value.stream().map(BasicExecuteService::new).collect(Collectors.toList());
    }


    private List<BasicInstallService> installServices = new ArrayList<>();
    @Override
    public List<BasicInstallService> getInstallServices() {
        return installServices;
    }
    @Override
    public void setInstallServices(List<? extends InstallService> value) {
        installServices = value.stream().map(BasicInstallService::new).collect(Collectors.toList());
    }

    /**
     * A BasicExecuteService is stored as the same object, so it is shared with the caller; any
     * other implementation is wrapped first.
     */
    @Override
    public void addExecuteService(final ExecuteService executeService) {
        if(executeService instanceof BasicExecuteService) {
            executeServices.add((BasicExecuteService)executeService);
        } else {
            executeServices.add(new BasicExecuteService(executeService));
        }
    }

    @Override
    public void addInstallService(final InstallService installService) {
        if(installService instanceof BasicInstallService) {
            installServices.add((BasicInstallService)installService);
        } else {
            installServices.add(new BasicInstallService(installService));
        }
    }

    /**
     * The setter stores the caller's list itself, so later changes to that list show up in this
     * node. The execute, install and Ansible setters build a new list instead.
     */
    private List<LoginService> loginServices = new ArrayList<>();
    @Override
    public List<LoginService> getLoginServices() {
        return loginServices;
    }
    @Override
    public void setLoginServices(List<LoginService> value) {
        loginServices = value;
    }


    private List<ProxyService> proxyServices = new ArrayList<>();
    @Override
    public List<ProxyService> getProxyServices() {
        return proxyServices;
    }
    @Override
    public void setProxyServices(List<ProxyService> value) {
        proxyServices = value;
    }

    private List<BasicAnsibleService> ansibleServices = new ArrayList<>();
    @Override
    public List<BasicAnsibleService> getAnsibleServices() {
        return ansibleServices;
    }
    @Override
    public void setAnsibleServices(List<? extends AnsibleService> value) {
        // Wraps every element in a new BasicAnsibleService, even elements that already are one,
        // and so detaches the node from the argument list.
        ansibleServices = value.stream().map(BasicAnsibleService::new).collect(Collectors.toList());
    }
    @Override
    public void addAnsibleService(AnsibleService as) {
        if(as instanceof BasicAnsibleService) {
            ansibleServices.add((BasicAnsibleService)as);
        } else {
            ansibleServices.add(new BasicAnsibleService(as));
        }
    }

    /**
     * Package-visible and final; only addInterface and removeInterface in this class change it.
     */
    final List<BasicRspecInterface> interfaces = new ArrayList<>();

    @Override
    public List<BasicRspecInterface> getInterfaces() {
        return interfaces;
    }

    /**
     * Linear scan returning the first interface with an equal client id, or null; a null argument
     * matches an interface whose client id is null.
     */
    @Override
    public BasicRspecInterface getInterfaceByClientId(String clientId) {
        for (BasicRspecInterface iface : interfaces) {
            if (Objects.equals(iface.getClientId(), clientId))
                return iface;
        }
        return null;
    }


    @Override
    public BasicRspecInterface getInterfaceByUniqueId(String uniqueId) {
        for (BasicRspecInterface iface : interfaces) {
            // Compares unique ids rather than client ids; otherwise it works like
            // getInterfaceByClientId.
            if (Objects.equals(iface.getUniqueId(),uniqueId))
                return iface;
        }
        return null;
    }

    /**
     * Without -ea, a non-Basic interface fails at the cast with ClassCastException instead of the
     * assert. The list does not reject the same interface twice.
     */
    protected boolean addInterface(RspecInterface iface) {
        assert(iface instanceof BasicRspecInterface);
        return interfaces.add((BasicRspecInterface)iface);
    }

    protected boolean removeInterface(RspecInterface iface) {
        assert(iface instanceof BasicRspecInterface);
        // Removes the first equal element only and reports whether one was found.
        return interfaces.remove(iface);
    }

    /**
     * Builds one entry per link-bound interface, so a link joined by two interfaces of this node
     * appears twice. The result is a read-only snapshot that later interface changes do not
     * update.
     */
    @Override
    public List<BasicRspecLink> getLinks() {
        return Collections.unmodifiableList(
                interfaces.stream()
                    .filter(BasicRspecInterface::isLinkBound)
                    .map(BasicRspecInterface::getLink)
                    .collect(Collectors.toList()));
    }

    private final List<String> ansibleGroups = new ArrayList<>();
    @Override
    public List<String> getAnsibleGroups() {return ansibleGroups;}

    private final List<ExtraXml> extraServicesXmls = new ArrayList<>();
    private final List<ExtraXml> extraXmls = new ArrayList<>();

    @Override
    @Nonnull
    public List<ExtraXml> getExtraXml() {
        return extraXmls;
    }

    @Override
    @Nonnull
    public List<ExtraXml> getExtraServicesXml() {
        return extraServicesXmls;
    }

    /**
     * A set, so adding the same tag twice keeps one entry; the copy constructor adds the source's
     * tags, and overwritePropertiesWith never touches them.
     */
    private final Set<EmptyTag> emptyTags = new HashSet<RspecNode.EmptyTag>();

    @Override
    public void addEmptyTag(EmptyTag e) {
        emptyTags.add(e);
    }

    @Override
    public boolean hasEmptyTag(EmptyTag e) {
        return emptyTags.contains(e);
    }

    @Override
    public Collection<EmptyTag> getEmptyTags() {
        return emptyTags;
    }
    
    /**
     * Both nodes must share a unique id (checked only with -ea). The client id is never copied.
     * With overwriteWithNull, every copied field takes the other node's value, including nulls and
     * -1 positions, and lists are cleared and refilled. Otherwise only present values are taken
     * and list entries are appended when missing. Lease refs, Ansible services and groups change
     * only in the first mode.
     */
    @Override
    public void overwritePropertiesWith(final RspecNode otherNode, boolean overwriteWithNull) {
        assert (Objects.equals(getUniqueId(), otherNode.getUniqueId()));

        if (overwriteWithNull) {
            componentId = otherNode.getComponentId();
            componentManagerId = otherNode.getComponentManagerId();
            editorPosX = otherNode.getEditorX();
            editorPosY = otherNode.getEditorY();
            flackEditorPosX = otherNode.getFlackEditorX();
            flackEditorPosY = otherNode.getFlackEditorY();
            componentName = otherNode.getComponentName();
            sliverId = otherNode.getSliverId();
            exclusive = otherNode.getExclusive();
            available = otherNode.getAvailable();
            hostname = otherNode.getHostName();
            nodeLocation = otherNode.getLocation();
            leaseIdRefs.clear();
            leaseIdRefs.addAll(otherNode.getLeaseIdRefs());
            executeServices.clear();
            // The setter builds a fresh wrapper list, so the clear on the previous line only
            // empties the list object being replaced.
            setExecuteServices(otherNode.getExecuteServices());
            hardwareTypes.clear();
            hardwareTypes.addAll(otherNode.getHardwareTypes());
            installServices.clear();
            setInstallServices(otherNode.getInstallServices());
        	ansibleServices.clear();
        	setAnsibleServices(otherNode.getAnsibleServices());
            loginServices.clear();
            loginServices.addAll(otherNode.getLoginServices());
            proxyServices.clear();
            proxyServices.addAll(otherNode.getProxyServices());
            sliverTypes.clear();
            sliverTypes.addAll(otherNode.getSliverTypes());
        	ansibleGroups.clear();
        	ansibleGroups.addAll(otherNode.getAnsibleGroups());

            extraXmls.clear();
            extraXmls.addAll(otherNode.getExtraXml());
            extraServicesXmls.clear();
            extraServicesXmls.addAll(otherNode.getExtraServicesXml());
        } else {
            // Merge mode: a null or negative value on the other node means absent and keeps this
            // node's current value.
            if (otherNode.getComponentId() != null)
                componentId = otherNode.getComponentId();
            if (otherNode.getComponentManagerId() != null)
                componentManagerId = otherNode.getComponentManagerId();
            // The check is >= 0.0, so a position of exactly 0 counts as set and is copied.
            if (otherNode.getEditorX() >= 0.0)
                editorPosX = otherNode.getEditorX();
            if (otherNode.getEditorY() >= 0.0)
                editorPosY = otherNode.getEditorY();
            if (otherNode.getFlackEditorX() >= 0.0)
                flackEditorPosX = otherNode.getFlackEditorX();
            if (otherNode.getFlackEditorY() >= 0.0)
                flackEditorPosY = otherNode.getFlackEditorY();
            if (otherNode.getComponentName() != null)
                componentName = otherNode.getComponentName();
            if (otherNode.getSliverId() != null)
                sliverId = otherNode.getSliverId();

            if (otherNode.getExclusive() != null)
                exclusive = otherNode.getExclusive();
            if (otherNode.getAvailable() != null)
                available = otherNode.getAvailable();
            if (otherNode.getHostName() != null)
                hostname = otherNode.getHostName();
            if (otherNode.getLocation() != null)
                nodeLocation = otherNode.getLocation();

            // Execute and install services need their own helpers because the target lists hold
            // Basic* wrappers while the other node may supply other implementations.
            addMissingExecuteServices(executeServices, otherNode.getExecuteServices());
            addMissing(hardwareTypes, otherNode.getHardwareTypes());
            addMissingInstallServices(installServices, otherNode.getInstallServices());
            addMissing(loginServices, otherNode.getLoginServices());
            addMissing(proxyServices, otherNode.getProxyServices());
            addMissing(sliverTypes, otherNode.getSliverTypes());

            addMissing(extraXmls, otherNode.getExtraXml());
            addMissing(extraServicesXmls, otherNode.getExtraServicesXml());
        }
    }

    /**
     * Appends elements of other that target does not already contain, by equals. Because filter
     * and forEach run element by element, a duplicate inside other is added only once. Example:
     * target [a] and other [a, b, b] give [a, b]. Each contains call scans the list, so the cost
     * grows with the product of both sizes.
     */
    private static <T> void addMissing(final List<T> target, final List<T> other) {
        other.stream().filter(o -> !target.contains(o)).forEach(target::add);
    }    
    
    /**
     * Only BasicExecuteService entries are de-duplicated. Any other implementation is wrapped and
     * appended even if an equal service is already present. Example: merging the same foreign
     * service twice leaves two wrappers in target.
     */
    private static void addMissingExecuteServices(final List<BasicExecuteService> target, final List<? extends ExecuteService> other) {
    	for(final ExecuteService o : other) {
    		if(o instanceof BasicExecuteService) {
    			if(!target.contains(o)) {
    				target.add((BasicExecuteService) o);
    			}
    		} else {
    			target.add(new BasicExecuteService(o));
    		}
    	}
    }
    
    /**
     * Same rule as addMissingExecuteServices: Basic instances are added only when missing, and
     * other implementations are always wrapped and appended.
     */
    private static void addMissingInstallServices(final List<BasicInstallService> target, final List<? extends InstallService> other) {
    	for(final InstallService o : other) {
    		if(o instanceof BasicInstallService) {
    			if(!target.contains(o)) {
    				target.add((BasicInstallService) o);
    			}
    		} else {
    			target.add(new BasicInstallService(o));
    		}
    	}
    }

}
