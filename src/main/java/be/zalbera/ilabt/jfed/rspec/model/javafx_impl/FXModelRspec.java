/*
 * Keeps an editable RSpec request model in JavaFX observable lists and properties, so that views
 * bound to them see every change. Add methods check the element type or wrap foreign
 * implementations. Lookups scan the lists in order and return the first match or null. Deleting a
 * node removes its interfaces, any link it leaves with one endpoint or none, and its barrier
 * commands. toGeni3Rspec hands the whole model to StaxRspecWriter for output, and the schema and
 * namespace data stored by setParseData are read back through the getters that the writer can use.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteAnsiblePlaybook;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.Lease;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowSliver;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicDistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicExecuteAnsiblePlaybook;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicOpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.StaxRspecWriter;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every getter returns the model's own live list rather than a copy, so a caller who adds or
 * removes through it changes the model directly and skips the checks in the add methods.
 */
public class FXModelRspec implements ModelRspec {
    private static final Logger LOG = LoggerFactory.getLogger(FXModelRspec.class);

    /**
     * Package-private, and refilled in place by setExtraXml, so the list object itself stays the
     * same for the whole life of the model.
     */
    final List<ExtraXml> extraXml = new ArrayList<>();
    private final ObservableList<ExperimentBarrierSegment> barrierSegments = FXCollections.observableArrayList();

    /**
     * setParseData merges into this map with putAll and nothing ever clears it, so repeated calls
     * build up entries; getNameSpaceInfo returns the map itself.
     */
    private final Map<String, String> origNameSpaceInfo = new HashMap<>();
    private final ObservableList<FXRspecNode> nodes = FXCollections.observableArrayList();
    private final ObservableList<FXRspecLink> links = FXCollections.observableArrayList();
    private final ObservableList<BasicOpenflowDataPath> openflowDataPaths = FXCollections.observableArrayList();
    private final ObservableList<OpenflowSliver> openflowSlivers = FXCollections.observableArrayList();
    private final ObservableList<Lease> leases = FXCollections.observableArrayList();
    private final ObservableList<FXRspecChannel> channels = FXCollections.observableArrayList();
    private final ObservableList<FXGeantTestbedType> geantTestbedTypes = FXCollections.observableArrayList();
    private final ObservableList<FXAddressPool> addressPools = FXCollections.observableArrayList();
    private final ObservableList<BasicExecuteAnsiblePlaybook> ansibleCookbooks = FXCollections.observableArrayList();
    private final ObservableList<BasicDistributeSshKeypair> distributeSshKeypairs = FXCollections.observableArrayList();
    private final StringProperty expiresDate = new SimpleStringProperty();
    /**
     * Each Used flag marks whether the matching integer is set, because an IntegerProperty cannot
     * hold null; the getters return null while the flag is false.
     */
    private final BooleanProperty routableAddressesAvailableUsed = new SimpleBooleanProperty(false);
    private final BooleanProperty routableAddressesConfiguredUsed = new SimpleBooleanProperty(false);
    private final IntegerProperty routableAddressesAvailable = new SimpleIntegerProperty();
    private final IntegerProperty routableAddressesConfigured = new SimpleIntegerProperty();
    /**
     * An object property rather than an IntegerProperty, so null can mean "no multiplex factor",
     * and it is exposed through multiplexFactorProperty for binding.
     */
    private final ObjectProperty<Integer> multiplexFactor = new SimpleObjectProperty<>();
    private String origDefaultNamespace = null;
    private String origSchemaLocation = null;
    /**
     * Returned by getType; separate from getModelRspecType, which always reports FX whatever this
     * string holds.
     */
    private final String rspecType;

    private final ObservableList<UserSpec> sshKeys = FXCollections.observableArrayList();

    private final RspecFactory factory;

    public FXModelRspec(String rspecType) {
        this.rspecType = rspecType;
        // The factory is chosen by model type, and copy() uses it to build the duplicate.
        this.factory = RspecFactoryFactory.getRspecFactoryInstance(getModelRspecType());
    }

    @Override
    public ModelRspecType getModelRspecType() {
        return ModelRspecType.FX;
    }

    @Override
    public void setParseData(String origSchemaLocation, String origDefaultNamespace, Map<String, String> origNameSpaceInfo) {
        this.origSchemaLocation = origSchemaLocation;
        this.origDefaultNamespace = origDefaultNamespace;
        this.origNameSpaceInfo.putAll(origNameSpaceInfo);
    }

    @Override
    public String getSchemaLocation() {
        return origSchemaLocation;
    }

    @Override
    public String getOrigDefaultNamespace() {
        return origDefaultNamespace;
    }

    @Override
    public Map<String, String> getNameSpaceInfo() {
        return origNameSpaceInfo;
    }

    @Override
    public void addNode(RspecNode node) {
        Objects.requireNonNull(node, "may not add null node");
        if (!(node instanceof FXRspecNode))
            throw new IllegalArgumentException("may only add FXRspecNode, not " + node.getClass().getName() );
        nodes.add((FXRspecNode) node);
    }

    @Override
    public void addLink(RspecLink link) {
        Objects.requireNonNull(link, "may not add null link");
        if (!(link instanceof FXRspecLink))
            throw new IllegalArgumentException("may only add FXRspecLink, not " + link.getClass().getName() );
        links.add((FXRspecLink) link);
    }

    @Override
    public ObservableList<FXRspecNode> getNodes() {
        return nodes;
    }

    /**
     * Adding to this list directly skips the duplicate order-number check made in
     * addBarrierSegment.
     */
    public ObservableList<ExperimentBarrierSegment>  getBarrierSegments() {
        return barrierSegments;
    }

    /**
     * Order numbers must be unique among segments, since getBarrierSegmentById returns the first
     * match. A duplicate throws and leaves the list unchanged.
     */
    public void addBarrierSegment(ExperimentBarrierSegment b) {
        for (ExperimentBarrierSegment bs : barrierSegments)
            if (bs.getOrderNumber() == b.getOrderNumber())
                throw new RuntimeException("Duplicate order " + b.getOrderNumber());
        barrierSegments.add(b);
    }

    @Override
    public ObservableList<FXRspecLink> getLinks() {
        return links;
    }

    @Override
    public void addOpenflowDataPath(OpenflowDataPath dp) {
        // With assertions off, a different implementation fails on the cast with a
        // ClassCastException instead.
        assert (dp instanceof BasicOpenflowDataPath);
        openflowDataPaths.add((BasicOpenflowDataPath)dp);
    }

    @Override
    public List<BasicOpenflowDataPath> getOpenflowDataPaths() {
        return openflowDataPaths;
    }

    @Override
    public void addOpenflowSliver(OpenflowSliver sliver) {
        openflowSlivers.add(sliver);
    }

    @Override
    public List<OpenflowSliver> getOpenflowSlivers() {
        return openflowSlivers;
    }

    @Override
    public void addLease(Lease lease) {
        leases.add(lease);
    }

    @Override
    public List<Lease> getLeases() {
        return leases;
    }

    @Override
    public void addChannel(Channel channel) {
        assert (channel instanceof FXRspecChannel);
        channels.add((FXRspecChannel) channel);
    }

    @Override
    public boolean deleteChannel(Channel channel) {
        // No cast happens here, so with assertions off an object of another type is simply not
        // found and false is returned.
        assert (channel instanceof FXRspecChannel);
        return channels.remove(channel);
    }

    @Override
    public ObservableList<FXRspecChannel> getChannels() {
        return channels;
    }

    @Override
    public void addGeantTestbedType(GeantTestbedType gtt) {
        assert (gtt instanceof FXGeantTestbedType);
        geantTestbedTypes.add((FXGeantTestbedType)gtt);
    }

    public boolean deleteGeantTestbedType(GeantTestbedType gtt) {
        assert (gtt instanceof FXGeantTestbedType);
        return geantTestbedTypes.remove(gtt);
    }

    @Override
    public ObservableList<FXGeantTestbedType> getGeantTestbedTypes() {
        return geantTestbedTypes;
    }

    @Override
    public void addAddressPool(AddressPool addressPool) {
        if (addressPool instanceof FXAddressPool)
            addressPools.add((FXAddressPool) addressPool);
        else
            addressPools.add(new FXAddressPool(addressPool));
    }

    @Override
    public boolean deleteAddressPool(AddressPool addressPool) {
        return addressPools.remove(addressPool);
    }

    @Override
    public ObservableList<FXAddressPool> getAddressPools() {
        return addressPools;
    }

    @Override
    public FXAddressPool getAddressPoolByClientId(String clientId) {
        return addressPools.stream()
                .filter(addressPool -> Objects.equals(clientId, addressPool.getClientId()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public void addExecuteAnsiblePlaybook(ExecuteAnsiblePlaybook executeAnsiblePlaybook) {
        if (executeAnsiblePlaybook instanceof BasicExecuteAnsiblePlaybook) {
            ansibleCookbooks.add((BasicExecuteAnsiblePlaybook) executeAnsiblePlaybook);
        } else {
            ansibleCookbooks.add(new BasicExecuteAnsiblePlaybook(executeAnsiblePlaybook));
        }
    }

    @Override
    public boolean deleteExecuteAnsiblePlaybook(ExecuteAnsiblePlaybook executeAnsiblePlaybook) {
        return ansibleCookbooks.remove(executeAnsiblePlaybook);
    }

    @Override
    public List<? extends BasicExecuteAnsiblePlaybook> getExecuteAnsiblePlaybooks() {
        return ansibleCookbooks;
    }

    @Override
    public void addDistributeSshKeypair(DistributeSshKeypair distributeSshKeypair) {
        if (distributeSshKeypair instanceof BasicDistributeSshKeypair)
            distributeSshKeypairs.add((BasicDistributeSshKeypair) distributeSshKeypair);
        else
            distributeSshKeypairs.add(new BasicDistributeSshKeypair(distributeSshKeypair));
    }

    @Override
    public boolean deleteDistributeSshKeypair(DistributeSshKeypair distributeSshKeypair) {
        return distributeSshKeypairs.remove(distributeSshKeypair);
    }

    @Override
    public List<? extends DistributeSshKeypair> getDistributeSshKeypairs() {
        return distributeSshKeypairs;
    }

    @Override
    public FXRspecNode getNodeByUniqueId(String id) {
        for (FXRspecNode node : nodes)
            if (Objects.equals(node.getUniqueId(), id))
                return node;
        return null;
    }

    @Override
    public FXRspecNode getNodeByClientId(String id) {
        for(FXRspecNode node : nodes)
            if(Objects.equals(id, node.getClientId()))
                return node;
        return null;
    }

    @Override
    public FXRspecNode getNodeByComponentId(String id) {
        for(FXRspecNode node : nodes)
            if(node.getComponentId() != null)
                if(Objects.equals(node.getComponentId().toString(), id))
                    return node;
        return null;
    }

    @Override
    public FXRspecChannel getChannelByComponentId(GeniUrn urn) {
        return channels.stream()
                .filter(channel -> Objects.equals(channel.getComponentId(), urn))
                .findAny()
                .orElse(null);
    }

    @Override
    public List<FXRspecNode> getNodesByAuthority(Server authority) {
        assert (authority != null);
        List<FXRspecNode> nodesOfAuthority = new ArrayList<>();
        for (FXRspecNode node : nodes) {
            assert (node != null);
            // A node matches when its component manager equals the authority's default one,
            // ignoring the sub-authority part.
            if (authority.getDefaultComponentManagerAsGeniUrn().equalsIgnoringSubAuth(node.getComponentManagerId()))
                nodesOfAuthority.add(node);
        }
        return nodesOfAuthority;
    }

    /**
     * Returns the first segment whose order number equals id; addBarrierSegment keeps those
     * numbers unique, so there is at most one match.
     */
    public ExperimentBarrierSegment getBarrierSegmentById(int id) {
        for(ExperimentBarrierSegment b : barrierSegments)
            if(b.getOrderNumber() == id)
                return b;
        return null;
    }

    @Override
    public FXRspecLink getLinkByClientId(String id) {
        for(FXRspecLink link : links)
            if(Objects.equals(link.getClientId(), id))
                return link;
        return null;
    }

    @Override
    public FXRspecLink getLinkByUniqueId(String id) {
        for(FXRspecLink link : links)
            if(Objects.equals(link.getUniqueId(), id))
                return link;
        return null;
    }

    /**
     * Links with at most two interfaces are collected before any interface is deleted, because
     * deleting the node's interfaces lowers each link's interface count and the test would no
     * longer see the original size. Such a link would be left with one endpoint or none, so it is
     * removed after the node.
     */
    @Override
    public void deleteNode(RspecNode node) {
        assert (node instanceof FXRspecNode);
        List<RspecLink> linksToDelete = new ArrayList<>();
        List<RspecInterface> ifacesToDelete = new ArrayList<>();
        // A copy of the node's interfaces is built first, so the deletes run after the walk over
        // node.getInterfaces() is done.
        for (RspecInterface iface : node.getInterfaces()) {
            if (iface.isLinkBound()) {
                RspecLink link = iface.getLink();
                // Example: a link joining this node and one other has 2 interfaces and is marked
                // for deletion; a link joining three nodes has 3, keeps its other 2 interfaces and
                // stays.
                if (link != null && link.getInterfaces().size() <= 2)
                    linksToDelete.add(link);
            }
            ifacesToDelete.add(iface);
        }
        // Interfaces are deleted before the node leaves the list, so each one is detached while
        // its node is still part of the model.
        ifacesToDelete.forEach(RspecInterface::delete);
        nodes.remove(node);
        // deleteLink removes the interfaces that the marked links still hold on other nodes, so no
        // dangling endpoint is left behind.
        linksToDelete.forEach(this::deleteLink);

        // Commands in every barrier segment whose node id equals this node's client id are removed
        // as well.
        for (ExperimentBarrierSegment b : barrierSegments)
            b.getCommands()
                    .stream()
                    .filter(c -> Objects.equals(c.getNodeUniqueID(), node.getClientId()))
                    .forEach(b::deleteCommand);
    }

    @Override
    public void deleteLink(RspecLink link) {
        assert (link instanceof FXRspecLink);
        // The interfaces are copied first, so the loop does not walk the link's own list while
        // each delete may change it.
        List<RspecInterface> ifacesToDelete = new ArrayList<>(link.getInterfaces());
        ifacesToDelete.forEach(RspecInterface::delete);
        links.remove(link);
    }

    @Override
    public String toGeni3Rspec(RequestRspecSpecialCases specialCase) {
        // A new writer is built for each call, so the PLE settings never carry over into a later
        // NONE call.
        StaxRspecWriter staxRspecWriter = new StaxRspecWriter(this);

        // Only NONE and PLE are handled; any other constant reaches default and throws.
        switch (specialCase) {
            case NONE:
                // Leave everything as is
                break;

            // For PLE, only that single component manager is written, the schemaLocation is left
            // out, and the empty-sliver hack on nodes is switched on.
            case PLE:
                List<String> allowedComponentManagers = new ArrayList<>();
                // The filter list holds exactly one component manager URN, so parts managed by any
                // other authority are left out of the output.
                allowedComponentManagers.add("urn:publicid:IDN+ple:ibbtple+authority+cm");
                staxRspecWriter.setComponentManagerFilter(allowedComponentManagers);
                staxRspecWriter.setAddSchemaLocation(false);
                staxRspecWriter.setAddEmptySliverToNodeHack(true);
                break;

            default:
                throw new RuntimeException("Special case " + specialCase + " not supported");
        }

        try {
            // The checked RspecParseException is logged and rethrown unchecked, which is why
            // neither toGeni3Rspec overload declares it.
            return staxRspecWriter.call();
        } catch (RspecParseException e) {
            LOG.error("Error converting to Rspec: ", e);
            throw new RuntimeException("Error converting to Rspec: " + e, e);
        }
    }

    @Override
    public String toGeni3Rspec() {
        // The plain form is the NONE case: the writer runs with its default settings.
        return toGeni3Rspec(RequestRspecSpecialCases.NONE);
    }

    @Override
    public Date getExpires() throws ParseException {
        if (expiresDate.get() == null)
            return null;
        return RFC3339Util.iso8601StringToDate(expiresDate.get());
    }

    @Override
    public void setExpires(Date expires) {
        if (expires == null)
            expiresDate.setValue(null);
        else
            expiresDate.setValue(RFC3339Util.dateToRFC3339String(expires, true));
    }

    @Override
    public String getExpiresString() {
        return expiresDate.get();
    }

    @Override
    public void setExpires(String expires) {
        expiresDate.setValue(expires);
    }

    @Override
    public Integer getRoutableAddressesAvailable() {
        return routableAddressesAvailableUsed.getValue() ? this.routableAddressesAvailable.getValue() : null;
    }

    @Override
    public Integer getRoutableAddressesConfigured() {
        return routableAddressesConfiguredUsed.getValue() ? this.routableAddressesConfigured.getValue() : null;
    }

    @Override
    public void setRoutableAddressesAvailable(Integer i) {
        if (i == null)
            routableAddressesAvailableUsed.set(false);
        else {
            routableAddressesAvailableUsed.set(true);
            routableAddressesAvailable.set(i);
        }
    }

    @Override
    public void setRoutableAddressesConfigured(Integer i) {
        if (i == null)
            routableAddressesConfiguredUsed.set(false);
        else {
            routableAddressesConfiguredUsed.set(true);
            routableAddressesConfigured.set(i);
        }
    }

    @Override
    public FXGeantTestbedType getGeantTestbedTypeByName(String geantTestbedTypeName) {
        return geantTestbedTypes.stream()
                .filter(gtt -> Objects.equals(gtt.getName(), geantTestbedTypeName))
                .findFirst().orElse(null);
    }

    @Override
    public List<GeniUrn> getAllComponentManagerUrns() {
        // A HashSet drops duplicate URNs by GeniUrn equals, so a manager used by several nodes and
        // links appears only once.
        Set<GeniUrn> urns = new HashSet<>();

        // Nulls are only filtered out for nodes. Channels and address pools may add null, which is
        // removed below.
        nodes.stream()
                .map(RspecNode::getComponentManagerId)
                .filter(Objects::nonNull)
                .forEach(urns::add);

        links.stream()
                .flatMap(link -> link.getComponentManagerUrns().stream())
                .forEach(urns::add);

        channels.stream()
                .map(Channel::getComponentManagerId)
                .forEach(urns::add);

        addressPools.stream()
                .map(AddressPool::getComponentManagerId)
                .forEach(urns::add);

        // Workaround for invalid rspecs that lack a component_manager_id somewhere
        if (urns.contains(null)) {
            LOG.warn("Detected a null component_manager_id. This rspec is not valid! Doing a workaround now...");
            urns.remove(null);
        }

        // The result follows HashSet iteration order, not the order of nodes or links in the
        // model.
        return new ArrayList<>(urns);
    }

    @Override
    public ObservableList<UserSpec> getSshKeys() {
        return sshKeys;
    }

    @Override
    public void setSshKeys(List<UserSpec> newKeys) {
        // setAll replaces the contents in place, so observers of the list returned by getSshKeys
        // keep the same list and see the change.
        sshKeys.setAll(new ArrayList<>(newKeys));
    }

    /*
     * @return name of next link (to use when adding new link) */
    @Override
    public String nextLinkName() {
        // The search starts at the current count and moves up. Example: links named link0 and
        // link2 give a size of 2, link2 is taken, so the result is link3.
        int c = links.size();
        String res = "link" + c;
        while (getLinkByClientId(res) != null) {
            c++;
            res = "link" + c;
        }
        return res;
    }

    /*
     * @return name of next node (to use when adding new node) */
    @Override
    public String nextNodeName() {
        // Same probing as nextLinkName. Example: a lone node named node0 gives a start of 1, node1
        // is free and is returned.
        int c = nodes.size();
        String res = "node" + c;
        while (getNodeByClientId(res) != null) {
            c++;
            res = "node" + c;
        }
        return res;
    }

    @Override
    public String getType() {
        return rspecType;
    }

    @Override
    public String nextIfaceName(RspecNode node) {
        int c = node.getInterfaces().size();
        String res = node.getClientId() + ":if" + c;
        while (getInterfaceByClientId(res) != null) {
            c++;
            res = node.getClientId() + ":if" + c;
        }
        return res;
    }

    @Override
    public FXRspecInterface getInterfaceByUniqueId(String uniqueId) {
        for (FXRspecNode node : nodes) {
            FXRspecInterface iface = node.getInterfaceByUniqueId(uniqueId);
            if (iface != null)
                return iface;
        }
        return null;
    }

    @Override
    public FXRspecInterface getInterfaceByClientId(String clientId) {
        return nodes.stream()
                .map(node -> node.getInterfaceByClientId(clientId))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public Integer getMultiplexFactor() {
        return multiplexFactor.get();
    }

    public ObjectProperty<Integer> multiplexFactorProperty() {
        return multiplexFactor;
    }

    @Override
    public void setMultiplexFactor(Integer multiplexFactor) {
        this.multiplexFactor.set(multiplexFactor);
    }

    @Override
    public List<ExtraXml> getExtraXml() {
        return extraXml;
    }

    @Override
    public void setExtraXml(List<ExtraXml> extraXml) {
        // The existing list is refilled rather than replaced, so references returned earlier by
        // getExtraXml see the new contents.
        this.extraXml.clear();
        // Passing the very list returned by getExtraXml would first empty it through clear and
        // then add nothing, so callers pass a separate list.
        this.extraXml.addAll(extraXml);
    }

    @Override
    public ModelRspec copy() {
        return factory.copyModelRspec(this, null);
    }
}
