/*
 * Takes a read-only snapshot of one node from any RspecNode. The constructor reads every property
 * once, copies each collection into an unmodifiable list, and wraps execute, install and Ansible
 * services in their immutable types. Its interfaces are rebuilt as ImmutableRspecInterface objects
 * that point back to this node and start unbound, so links only show up in getLinks once they bind
 * those interfaces. Getters return the stored values, and every setter or adder throws. The unique
 * ids of the node and of its interfaces are recomputed on each call from the stored ids.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.ProxyService;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/** Snapshot of a node, with snapshots of its interfaces. Every setter throws UnsupportedOperationException. */
public class ImmutableRspecNode implements RspecNode {
    private final ImmutableModelRspec modelRspec;
    private final String clientId;
    private final double editorX, editorY, flackEditorX, flackEditorY;
    private final List<HardwareType> hardwareTypes;
    /**
     * Boxed, so a null from the source getter is kept as null rather than being forced to true or
     * false.
     */
    private final Boolean exclusive, available;
    private final List<SliverType> sliverTypes;
    private final NodeLocation location;
    private final GeniUrn componentManagerId, componentId, sliverId;
    private final String componentName, hostName;
    private final boolean routableControlIp;
    private final List<ImmutableExecuteService> executeServices;
    private final List<ImmutableInstallService> installServices;
    private final List<LoginService> loginServices;
    private final List<ProxyService> proxyServices;
    private final List<ImmutableAnsibleService> ansibleServices;
    private final List<ImmutableRspecInterface> interfaces;
    private final List<String> leaseIdRefs, ansibleGroups;
    private final List<ExtraXml> extraXml, extraServicesXml;
    /**
     * Held as an unmodifiable view of an EnumSet, so hasEmptyTag is a plain set lookup.
     */
    private final Collection<EmptyTag> emptyTags;

    /**
     * Maps each element of the source collection through f into a new list and wraps that list as
     * unmodifiable. With the identity function the list is new, but the element objects are shared
     * with the source node. A null collection throws NullPointerException at stream().
     */
    private static <T, R> List<R> copy(Collection<? extends T> c, Function<T, R> f) {
        return Collections.unmodifiableList(c.stream().map(f).collect(Collectors.toList()));
    }

    public ImmutableRspecNode(@Nonnull ImmutableModelRspec modelRspec, @Nonnull RspecNode o) {
        this.modelRspec = modelRspec;
        clientId = o.getClientId();
        editorX = o.getEditorX();
        editorY = o.getEditorY();
        flackEditorX = o.getFlackEditorX();
        flackEditorY = o.getFlackEditorY();
        hardwareTypes = copy(o.getHardwareTypes(), h -> h);
        exclusive = o.getExclusive();
        available = o.getAvailable();
        sliverTypes = copy(o.getSliverTypes(), s -> s);
        location = o.getLocation();
        componentManagerId = o.getComponentManagerId();
        componentId = o.getComponentId();
        sliverId = o.getSliverId();
        componentName = o.getComponentName();
        hostName = o.getHostName();
        routableControlIp = o.getRoutableControlIp();
        // Execute, install and Ansible services are converted element by element into immutable
        // types through their constructors. Login and proxy services below, by contrast, are
        // shared as the same objects.
        executeServices = copy(o.getExecuteServices(), ImmutableExecuteService::new);
        installServices = copy(o.getInstallServices(), ImmutableInstallService::new);
        loginServices = copy(o.getLoginServices(), l -> l);
        proxyServices = copy(o.getProxyServices(), p -> p);
        ansibleServices = copy(o.getAnsibleServices(), ImmutableAnsibleService::new);
        leaseIdRefs = copy(o.getLeaseIdRefs(), s -> s);
        ansibleGroups = copy(o.getAnsibleGroups(), s -> s);
        extraXml = copy(o.getExtraXml(), x -> x);
        extraServicesXml = copy(o.getExtraServicesXml(), x -> x);
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so the empty case uses noneOf instead. For example, a source with no
        // empty tags yields an empty set rather than failing.
        emptyTags = Collections.unmodifiableSet(o.getEmptyTags().isEmpty() ? EnumSet.noneOf(EmptyTag.class) : EnumSet.copyOf(o.getEmptyTags()));
        // Each interface snapshot receives this node while the constructor is still running,
        // together with a null link. The interface constructor shown only stores the node, so
        // nothing that reads node state runs before construction ends.
        List<ImmutableRspecInterface> ifaces = new ArrayList<>();
        for (RspecInterface iface : o.getInterfaces())
            ifaces.add(new ImmutableRspecInterface(modelRspec, this, null, iface));
        // Interface order follows the order of the source node's getInterfaces.
        interfaces = Collections.unmodifiableList(ifaces);
    }

    @Override public ImmutableModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // Recomputed on each call from the client id and the string values of the component and
        // component manager URNs. Null is passed for an absent URN.
        return BasicStringRspec.makeUniqueNodeId(clientId, componentId == null ? null : componentId.getValue(), componentManagerId == null ? null : componentManagerId.getValue());
    }

    private static <T> T unsupported() { throw new UnsupportedOperationException(); }

    @Override public String getClientId() { return clientId; }
    @Override public void setClientId(String clientId) { unsupported(); }
    @Override public double getEditorX() { return editorX; }
    @Override public void setEditorX(double x) { unsupported(); }
    @Override public double getEditorY() { return editorY; }
    @Override public void setEditorY(double y) { unsupported(); }
    @Override public double getFlackEditorX() { return flackEditorX; }
    @Override public void setFlackEditorX(double v) { unsupported(); }
    @Override public double getFlackEditorY() { return flackEditorY; }
    @Override public void setFlackEditorY(double v) { unsupported(); }
    @Override public List<HardwareType> getHardwareTypes() { return hardwareTypes; }
    @Override public Boolean getExclusive() { return exclusive; }
    @Override public void setExclusive(Boolean exclusive) { unsupported(); }
    @Override public Boolean getAvailable() { return available; }
    @Override public void setAvailable(Boolean available) { unsupported(); }

    /**
     * Goes through getSliverType, so it throws for a node with more than one sliver type.
     */
    @Override
    public String getSliverTypeName() {
        SliverType st = getSliverType();
        return st == null ? null : st.getName();
    }

    @Override public void setSliverTypeName(String sliverType) { unsupported(); }
    @Override public void setSliverTypeDiskImage(String diskImage) { unsupported(); }

    /**
     * Zero sliver types gives null, exactly one gives that type, and two or more throw
     * RuntimeException. getSliverTypeName and getOsImageUrn both inherit this rule.
     */
    @Override
    public SliverType getSliverType() {
        if (sliverTypes.isEmpty()) return null;
        if (sliverTypes.size() > 1)
            throw new RuntimeException("The caller did not expect this RSpec node to have multiple sliver types");
        return sliverTypes.get(0);
    }

    @Override public void setSliverType(SliverType sliverType) { unsupported(); }

    @Override
    public String getOsImageUrn() {
        SliverType st = getSliverType();
        // For example, a single sliver type with disk images a and b yields the name of a. No
        // sliver type, or a sliver type with no disk images, yields null.
        return st == null || st.getDiskImages().isEmpty() ? null : st.getDiskImages().get(0).getName();
    }

    @Override public List<SliverType> getSliverTypes() { return sliverTypes; }
    @Override public NodeLocation getLocation() { return location; }
    @Override public void setLocation(NodeLocation location) { unsupported(); }
    @Override public GeniUrn getComponentManagerId() { return componentManagerId; }
    @Override public void setComponentManagerId(GeniUrn urn) { unsupported(); }
    @Override public void setComponentManagerId(String componentManagerId) { unsupported(); }
    @Override public GeniUrn getComponentId() { return componentId; }
    @Override public void setComponentId(GeniUrn urn) { unsupported(); }
    @Override public void setComponentId(String componentId) { unsupported(); }
    @Override public String getComponentName() { return componentName; }
    @Override public void setComponentName(String componentName) { unsupported(); }
    @Override public GeniUrn getSliverId() { return sliverId; }
    @Override public void setSliverId(GeniUrn sliverId) { unsupported(); }
    @Override public void setSliverId(String sliverId) { unsupported(); }
    @Override public String getHostName() { return hostName; }
    @Override public void setHostName(String hostName) { unsupported(); }
    @Override public boolean getRoutableControlIp() { return routableControlIp; }
    @Override public void setRoutableControlIp(boolean routableControlIp) { unsupported(); }
    @Override public List<ImmutableExecuteService> getExecuteServices() { return executeServices; }
    @Override public void setExecuteServices(List<? extends ExecuteService> services) { unsupported(); }
    @Override public void addExecuteService(ExecuteService service) { unsupported(); }
    @Override public List<ImmutableInstallService> getInstallServices() { return installServices; }
    @Override public void setInstallServices(List<? extends InstallService> services) { unsupported(); }
    @Override public void addInstallService(InstallService service) { unsupported(); }
    @Override public List<LoginService> getLoginServices() { return loginServices; }
    @Override public void setLoginServices(List<LoginService> services) { unsupported(); }
    @Override public List<ProxyService> getProxyServices() { return proxyServices; }
    @Override public void setProxyServices(List<ProxyService> proxyServices) { unsupported(); }
    @Override public List<ImmutableAnsibleService> getAnsibleServices() { return ansibleServices; }
    @Override public void setAnsibleServices(List<? extends AnsibleService> services) { unsupported(); }
    @Override public void addAnsibleService(AnsibleService service) { unsupported(); }
    @Override public List<ImmutableRspecInterface> getInterfaces() { return interfaces; }

    @Override
    public ImmutableRspecInterface getInterfaceByClientId(String clientId) {
        // Returns the first interface whose client id equals the argument, or null when there is
        // none. Objects.equals lets a null argument match an interface that has no client id.
        return interfaces.stream().filter(i -> Objects.equals(i.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public ImmutableRspecInterface getInterfaceByUniqueId(String uniqueId) {
        // Each interface recomputes its unique id during the scan, so the search builds one id per
        // interface it checks.
        return interfaces.stream().filter(i -> Objects.equals(i.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override
    public List<ImmutableRspecLink> getLinks() {
        // Produces one entry per bound interface, in interface order and including duplicates, so
        // a link reached through two interfaces of this node appears twice. The list is new on
        // each call and, unlike the other getters, not unmodifiable.
        return interfaces.stream().filter(ImmutableRspecInterface::isLinkBound).map(ImmutableRspecInterface::getLink).collect(Collectors.toList());
    }

    @Override public void addLeaseIdRef(String ref) { unsupported(); }
    @Override public List<String> getLeaseIdRefs() { return leaseIdRefs; }
    @Override public List<String> getAnsibleGroups() { return ansibleGroups; }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }
    @Override public List<ExtraXml> getExtraServicesXml() { return extraServicesXml; }
    @Override public void addEmptyTag(EmptyTag t) { unsupported(); }
    /**
     * Reads the set captured in the constructor, so later changes to the source node do not show
     * here.
     */
    @Override public boolean hasEmptyTag(EmptyTag t) { return emptyTags.contains(t); }
    @Override public Collection<EmptyTag> getEmptyTags() { return emptyTags; }
    /**
     * Throws even when withInterfaces is false.
     */
    @Override public void overwritePropertiesWith(RspecNode other, boolean withInterfaces) { unsupported(); }

    @Override
    public String toString() { return clientId; }
}
