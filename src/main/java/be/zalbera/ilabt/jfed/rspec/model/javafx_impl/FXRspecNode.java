/*
 * Models a node in the JavaFX RSpec model, with observable properties and lists that an editor can
 * bind to, plus the interfaces attached to the node. Interface membership is maintained by
 * FXRspecInterface, which adds and removes itself in this node's interfaces list. The lookups here
 * and getLinks read from that list. The sliver type helpers assume a single sliver type and throw
 * when there are more. overwritePropertiesWith copies the descriptive fields of another node. The
 * copying constructor builds on it, fills in the few fields it skips, and then copies or moves the
 * interfaces.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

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
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicAnsibleService;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

/** Node of an FXModelRspec, with JavaFX properties for what the editor shows. */
public class FXRspecNode implements RspecNode {
    private final FXModelRspec modelRspec;
    private final StringProperty clientId = new SimpleStringProperty();
    private final ObjectProperty<GeniUrn> componentId = new SimpleObjectProperty<>();
    private final ObjectProperty<GeniUrn> componentManagerId = new SimpleObjectProperty<>();
    private final StringProperty componentName = new SimpleStringProperty();
    private final ObjectProperty<GeniUrn> sliverId = new SimpleObjectProperty<>();
    /**
     * Positions start at -1, which overwritePropertiesWith treats as unset when overwriteWithNull
     * is false.
     */
    private final DoubleProperty editorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty editorY = new SimpleDoubleProperty(-1);
    private final DoubleProperty flackEditorX = new SimpleDoubleProperty(-1);
    private final DoubleProperty flackEditorY = new SimpleDoubleProperty(-1);
    /**
     * Object-typed Booleans, so a missing value stays null instead of becoming false.
     */
    private final ObjectProperty<Boolean> exclusive = new SimpleObjectProperty<>();
    private final ObjectProperty<Boolean> available = new SimpleObjectProperty<>();
    private final StringProperty hostName = new SimpleStringProperty();
    private final ObjectProperty<NodeLocation> location = new SimpleObjectProperty<>();
    private final BooleanProperty routableControlIp = new SimpleBooleanProperty(false);
    private final StringProperty resourceClassId = new SimpleStringProperty();
    protected final ObservableList<SliverType> sliverTypes = FXCollections.observableArrayList();
    /**
     * FXRspecInterface reaches this protected field from the same package, and changes to it go
     * through that class rather than through this one.
     */
    protected final ObservableList<FXRspecInterface> interfaces = FXCollections.observableArrayList();
    private final ObservableList<HardwareType> hardwareTypes = FXCollections.observableArrayList();
    private final ObservableList<FXExecuteService> executeServices = FXCollections.observableArrayList();
    private final ObservableList<FXInstallService> installServices = FXCollections.observableArrayList();
    private final ObservableList<BasicAnsibleService> ansibleServices = FXCollections.observableArrayList();
    private final ObservableList<LoginService> loginServices = FXCollections.observableArrayList();
    private final ObservableList<ProxyService> proxyServices = FXCollections.observableArrayList();
    private final ObservableList<String> leaseIdRefs = FXCollections.observableArrayList();
    private final ObservableList<String> ansibleGroups = FXCollections.observableArrayList();
    private final ObservableList<ExperimentCommand> commands = FXCollections.observableArrayList();
    private final List<ExtraXml> extraXml = new ArrayList<>();
    private final List<ExtraXml> extraServicesXml = new ArrayList<>();
    /**
     * An EnumSet keeps one entry per tag, so adding a tag twice has no effect.
     */
    private final Set<EmptyTag> emptyTags = EnumSet.noneOf(EmptyTag.class);

    public FXRspecNode(FXModelRspec modelRspec, String clientId) {
        this.modelRspec = modelRspec;
        this.clientId.set(clientId);
    }

    /** Copies all properties of node. CREATE_NEW_INTERFACE copies its interfaces, STEAL_INTERFACE moves them here. */
    public FXRspecNode(FXModelRspec modelRspec, RspecNode node, InterfaceCopyMethod copyMethod) {
        // The client id is copied as is, so a copy within the same RSpec starts with its source's
        // client id.
        this(modelRspec, node.getClientId());
        // Replaces everything overwritePropertiesWith covers, nulls and empty lists included. The
        // lines that follow fill in what that method leaves out.
        overwritePropertiesWith(node, true);
        routableControlIp.set(node.getRoutableControlIp());
        emptyTags.addAll(node.getEmptyTags());
        // Resource class id and commands exist only on FXRspecNode, so a source of another node
        // type leaves them empty.
        if (node instanceof FXRspecNode) {
            resourceClassId.set(((FXRspecNode) node).getResourceClassId());
            commands.addAll(((FXRspecNode) node).getCommands());
        }
        if (copyMethod == InterfaceCopyMethod.CREATE_NEW_INTERFACE) {
            for (RspecInterface iface : node.getInterfaces()) {
                // Within the same RSpec, each copied interface gets a fresh name from
                // nextIfaceName and joins the same link. From another RSpec, it keeps its client
                // id but is left unlinked, because links of that RSpec are not reused.
                boolean sameRspec = node.getRspec() == modelRspec;
                FXRspecInterface copy = new FXRspecInterface(this,
                        sameRspec && iface.isLinkBound() ? (FXRspecLink) iface.getLink() : null,
                        sameRspec ? modelRspec.nextIfaceName(this) : iface.getClientId());
                // Copies the interface's fields but not its client id, node or link, which the
                // constructor call above has already set.
                copy.overwritePropertiesWith(iface, true);
            }
        } else if (copyMethod == InterfaceCopyMethod.STEAL_INTERFACE) {
            // Iterates over a copy because moveToNode removes each interface from the source
            // node's list while the loop runs. Each source interface must be an FXRspecInterface
            // for the cast. Any other copy method, null included, leaves the new node without
            // interfaces.
            for (RspecInterface iface : new ArrayList<>(node.getInterfaces()))
                ((FXRspecInterface) iface).moveToNode(this);
        }
    }

    @Override public FXModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // Built from the client id plus the string values of the component id and component
        // manager id, with nulls passed through. Interface unique ids include this one, so
        // changing these ids changes theirs as well.
        return BasicStringRspec.makeUniqueNodeId(getClientId(), getComponentId() == null ? null : getComponentId().getValue(),
                getComponentManagerId() == null ? null : getComponentManagerId().getValue());
    }

    @Override public String getClientId() { return clientId.get(); }
    @Override public void setClientId(String value) { clientId.set(value); }
    public StringProperty clientIdProperty() { return clientId; }
    /**
     * Alias of clientIdProperty; both return the same property object.
     */
    public StringProperty idProperty() { return clientId; }
    @Override public double getEditorX() { return editorX.get(); }
    @Override public void setEditorX(double x) { editorX.set(x); }
    public DoubleProperty editorXProperty() { return editorX; }
    @Override public double getEditorY() { return editorY.get(); }
    @Override public void setEditorY(double y) { editorY.set(y); }
    public DoubleProperty editorYProperty() { return editorY; }
    @Override public double getFlackEditorX() { return flackEditorX.get(); }
    @Override public void setFlackEditorX(double x) { flackEditorX.set(x); }
    @Override public double getFlackEditorY() { return flackEditorY.get(); }
    @Override public void setFlackEditorY(double y) { flackEditorY.set(y); }
    @Override public ObservableList<HardwareType> getHardwareTypes() { return hardwareTypes; }
    @Override public Boolean getExclusive() { return exclusive.get(); }
    @Override public void setExclusive(Boolean value) { exclusive.set(value); }
    public ObjectProperty<Boolean> exclusiveProperty() { return exclusive; }
    @Override public Boolean getAvailable() { return available.get(); }
    @Override public void setAvailable(Boolean value) { available.set(value); }
    public String getResourceClassId() { return resourceClassId.get(); }
    public void setResourceClassId(String value) { resourceClassId.set(value); }
    public StringProperty resourceClassIdProperty() { return resourceClassId; }
    /**
     * Alias of resourceClassIdProperty; both return the same property object.
     */
    public StringProperty nodeDescriptionIdProperty() { return resourceClassId; }
    public ObservableList<ExperimentCommand> getCommands() { return commands; }

    @Override
    public String getSliverTypeName() {
        // Throws, through getSliverType, when there is more than one sliver type.
        SliverType st = getSliverType();
        return st == null ? null : st.getName();
    }

    /** Renames the single sliver type (keeping its disk images), or creates it when there is none. */
    @Override
    public void setSliverTypeName(String name) {
        if (sliverTypes.size() > 1)
            throw new RuntimeException("setSliverTypeName needs at most one sliver type, but there are " + sliverTypes.size());
        // A builder seeded with the existing type keeps its other settings, disk images included.
        // When there is no sliver type, a new one with just the name is made. In both cases setAll
        // leaves exactly one entry.
        sliverTypes.setAll(sliverTypes.isEmpty() ? new SliverTypeBuilder(name).build() : new SliverTypeBuilder(sliverTypes.get(0)).name(name).build());
    }

    /** Replaces the disk images of the single sliver type by just this one (none when null). */
    @Override
    public void setSliverTypeDiskImage(String diskImage) {
        // Unlike renaming, this needs an existing sliver type, so it throws on zero types as well
        // as on several.
        if (sliverTypes.size() != 1)
            throw new RuntimeException("setSliverTypeDiskImage needs exactly one sliver type, but there are " + sliverTypes.size());
        List<DiskImage> images = new ArrayList<>();
        // With null the type is rebuilt with an empty list, which removes all disk images.
        if (diskImage != null)
            images.add(new DiskImage(diskImage));
        sliverTypes.setAll(new SliverTypeBuilder(sliverTypes.get(0)).setDiskImages(images).build());
    }

    @Override
    public SliverType getSliverType() {
        if (sliverTypes.isEmpty())
            return null;
        // More than one sliver type is treated as an error rather than answered with the first
        // one.
        if (sliverTypes.size() > 1)
            throw new RuntimeException("The caller did not expect this RSpec node to have multiple sliver types");
        return sliverTypes.get(0);
    }

    @Override
    public void setSliverType(SliverType sliverType) {
        // Null clears the list; any other value becomes the only entry.
        if (sliverType == null) sliverTypes.clear();
        else sliverTypes.setAll(sliverType);
    }

    @Override
    public String getOsImageUrn() {
        SliverType st = getSliverType();
        // Returns null when there is no sliver type or it has no disk images. Otherwise it returns
        // the first image's name and ignores any others. It throws on multiple sliver types.
        if (st == null || st.getDiskImages().isEmpty())
            return null;
        return st.getDiskImages().get(0).getName();
    }

    @Override public ObservableList<SliverType> getSliverTypes() { return sliverTypes; }
    @Override public NodeLocation getLocation() { return location.get(); }
    @Override public void setLocation(NodeLocation value) { location.set(value); }
    @Override public GeniUrn getComponentManagerId() { return componentManagerId.get(); }
    @Override public void setComponentManagerId(GeniUrn urn) { componentManagerId.set(urn); }
    @Override public void setComponentManagerId(String value) { componentManagerId.set(GeniUrn.parse(value)); }
    public ObjectProperty<GeniUrn> componentManagerIdProperty() { return componentManagerId; }
    @Override public GeniUrn getComponentId() { return componentId.get(); }
    @Override public void setComponentId(GeniUrn urn) { componentId.set(urn); }
    @Override public void setComponentId(String value) { componentId.set(GeniUrn.parse(value)); }
    public ObjectProperty<GeniUrn> componentIdProperty() { return componentId; }
    @Override public String getComponentName() { return componentName.get(); }
    @Override public void setComponentName(String value) { componentName.set(value); }
    @Override public GeniUrn getSliverId() { return sliverId.get(); }
    @Override public void setSliverId(GeniUrn value) { sliverId.set(value); }
    @Override public void setSliverId(String value) { sliverId.set(GeniUrn.parse(value)); }
    public ObjectProperty<GeniUrn> sliverIdProperty() { return sliverId; }
    @Override public String getHostName() { return hostName.get(); }
    @Override public void setHostName(String value) { hostName.set(value); }
    @Override public boolean getRoutableControlIp() { return routableControlIp.get(); }
    @Override public void setRoutableControlIp(boolean value) { routableControlIp.set(value); }
    @Override public ObservableList<FXExecuteService> getExecuteServices() { return executeServices; }

    @Override
    public void setExecuteServices(List<? extends ExecuteService> services) {
        // Every service is wrapped in a new FXExecuteService, even one that already is one. The
        // install and ansible setters below do the same with their own types.
        executeServices.setAll(services.stream().map(FXExecuteService::new).collect(Collectors.toList()));
    }

    /**
     * Unlike the setter, this reuses an instance that already has the right type and wraps only
     * other services.
     */
    @Override public void addExecuteService(ExecuteService s) { executeServices.add(s instanceof FXExecuteService ? (FXExecuteService) s : new FXExecuteService(s)); }
    @Override public ObservableList<FXInstallService> getInstallServices() { return installServices; }

    @Override
    public void setInstallServices(List<? extends InstallService> services) {
        installServices.setAll(services.stream().map(FXInstallService::new).collect(Collectors.toList()));
    }

    @Override public void addInstallService(InstallService s) { installServices.add(s instanceof FXInstallService ? (FXInstallService) s : new FXInstallService(s)); }
    @Override public ObservableList<LoginService> getLoginServices() { return loginServices; }
    /**
     * Login and proxy services are stored as given, without wrapping.
     */
    @Override public void setLoginServices(List<LoginService> services) { loginServices.setAll(services); }
    @Override public ObservableList<ProxyService> getProxyServices() { return proxyServices; }
    @Override public void setProxyServices(List<ProxyService> services) { proxyServices.setAll(services); }
    @Override public ObservableList<BasicAnsibleService> getAnsibleServices() { return ansibleServices; }

    @Override
    public void setAnsibleServices(List<? extends AnsibleService> services) {
        ansibleServices.setAll(services.stream().map(BasicAnsibleService::new).collect(Collectors.toList()));
    }

    @Override public void addAnsibleService(AnsibleService s) { ansibleServices.add(s instanceof BasicAnsibleService ? (BasicAnsibleService) s : new BasicAnsibleService(s)); }
    @Override public ObservableList<FXRspecInterface> getInterfaces() { return interfaces; }

    @Override
    public FXRspecInterface getInterfaceByClientId(String clientId) {
        // Returns the first interface with an equal client id. A null argument finds an interface
        // whose client id is null.
        return interfaces.stream().filter(i -> Objects.equals(i.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public FXRspecInterface getInterfaceByUniqueId(String uniqueId) {
        // Unique ids are recomputed for every interface on each call.
        return interfaces.stream().filter(i -> Objects.equals(i.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override
    public List<FXRspecLink> getLinks() {
        // Yields one entry per linked interface, so a node with two interfaces on the same link
        // lists that link twice. Unlinked interfaces are skipped.
        return interfaces.stream().filter(FXRspecInterface::isLinkBound).map(FXRspecInterface::getLink).collect(Collectors.toList());
    }

    @Override public void addLeaseIdRef(String ref) { leaseIdRefs.add(ref); }
    @Override public ObservableList<String> getLeaseIdRefs() { return leaseIdRefs; }
    @Override public ObservableList<String> getAnsibleGroups() { return ansibleGroups; }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }
    @Override public List<ExtraXml> getExtraServicesXml() { return extraServicesXml; }
    @Override public void addEmptyTag(EmptyTag t) { emptyTags.add(t); }
    @Override public boolean hasEmptyTag(EmptyTag t) { return emptyTags.contains(t); }
    /**
     * Returns the live set, so changes made by callers affect this node.
     */
    @Override public Collection<EmptyTag> getEmptyTags() { return emptyTags; }

    /**
     * Copies all properties but the client id. With overwriteWithNull every value is taken; otherwise only
     * non-null values, positions of at least 0 and non-empty lists. withInterfaces has no effect on interfaces.
     */
    @Override
    public void overwritePropertiesWith(RspecNode o, boolean overwriteWithNull) {
        // Left untouched here: client id, interfaces, routable control IP, resource class id,
        // commands and empty tags. The copying constructor sets all of these except the interfaces
        // itself, and handles interfaces according to its copy method.
        if (overwriteWithNull || o.getComponentId() != null) setComponentId(o.getComponentId());
        if (overwriteWithNull || o.getComponentManagerId() != null) setComponentManagerId(o.getComponentManagerId());
        if (overwriteWithNull || o.getComponentName() != null) setComponentName(o.getComponentName());
        if (overwriteWithNull || o.getSliverId() != null) setSliverId(o.getSliverId());
        // Positions use >= 0 as their presence test because -1 marks an unset position. A source
        // at -1 keeps this node's position unless overwriteWithNull is set, and a source at 0 is
        // copied.
        if (overwriteWithNull || o.getEditorX() >= 0) setEditorX(o.getEditorX());
        if (overwriteWithNull || o.getEditorY() >= 0) setEditorY(o.getEditorY());
        if (overwriteWithNull || o.getFlackEditorX() >= 0) setFlackEditorX(o.getFlackEditorX());
        if (overwriteWithNull || o.getFlackEditorY() >= 0) setFlackEditorY(o.getFlackEditorY());
        if (overwriteWithNull || o.getExclusive() != null) setExclusive(o.getExclusive());
        if (overwriteWithNull || o.getAvailable() != null) setAvailable(o.getAvailable());
        if (overwriteWithNull || o.getHostName() != null) setHostName(o.getHostName());
        if (overwriteWithNull || o.getLocation() != null) setLocation(o.getLocation());
        // Lists are replaced whole rather than merged: a non-empty list on o fully replaces this
        // node's list.
        if (overwriteWithNull || !o.getSliverTypes().isEmpty()) sliverTypes.setAll(o.getSliverTypes());
        if (overwriteWithNull || !o.getHardwareTypes().isEmpty()) hardwareTypes.setAll(o.getHardwareTypes());
        // Uses the setters so that each service is wrapped again as the FX type.
        if (overwriteWithNull || !o.getExecuteServices().isEmpty()) setExecuteServices(o.getExecuteServices());
        if (overwriteWithNull || !o.getInstallServices().isEmpty()) setInstallServices(o.getInstallServices());
        if (overwriteWithNull || !o.getAnsibleServices().isEmpty()) setAnsibleServices(o.getAnsibleServices());
        if (overwriteWithNull || !o.getLoginServices().isEmpty()) loginServices.setAll(o.getLoginServices());
        if (overwriteWithNull || !o.getProxyServices().isEmpty()) proxyServices.setAll(o.getProxyServices());
        if (overwriteWithNull || !o.getLeaseIdRefs().isEmpty()) leaseIdRefs.setAll(o.getLeaseIdRefs());
        if (overwriteWithNull || !o.getAnsibleGroups().isEmpty()) ansibleGroups.setAll(o.getAnsibleGroups());
        // Plain lists have no setAll, so they are cleared and refilled. The ExtraXml objects are
        // added by reference.
        if (overwriteWithNull || !o.getExtraXml().isEmpty()) { extraXml.clear(); extraXml.addAll(o.getExtraXml()); }
        if (overwriteWithNull || !o.getExtraServicesXml().isEmpty()) { extraServicesXml.clear(); extraServicesXml.addAll(o.getExtraServicesXml()); }
    }

    @Override
    public String toString() { return getClientId(); }
}
