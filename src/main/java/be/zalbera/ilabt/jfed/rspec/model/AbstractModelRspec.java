/*
 * Holds the state every RSpec model shares: the type, parse metadata, the lists of extra elements
 * such as leases, channels and address pools, the expiry text and three optional counters. Nodes
 * and links stay with subclasses, and this class reaches them only through getNodes() and
 * getLinks(). Every lookup is a linear scan that returns the first match or null. The name
 * generators probe upward from the current count until they reach a free client id. Writing XML
 * goes through StaxRspecWriter, and copying goes back through the factory, which rebuilds the
 * model by calling this class's setters and add methods.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.StaxRspecWriter;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What the BASIC and IMMUTABLE models share: everything but the storage of nodes and links. */
public abstract class AbstractModelRspec implements ModelRspec {
    /**
     * Fixed at construction and returned by getType(); copy() passes no override, so a copy keeps
     * this value.
     */
    private final String type;
    protected final RspecFactory factory;
    protected String schemaLocation;
    protected String origDefaultNamespace;
    /**
     * Built up by setParseData() and never cleared here; the getter returns this live map.
     */
    protected final Map<String, String> nameSpaceInfo = new HashMap<>();
    protected final List<ExtraXml> extraXml = new ArrayList<>();
    protected final List<OpenflowDataPath> openflowDataPaths = new ArrayList<>();
    protected final List<OpenflowSliver> openflowSlivers = new ArrayList<>();
    protected final List<Lease> leases = new ArrayList<>();
    protected final List<Channel> channels = new ArrayList<>();
    protected final List<GeantTestbedType> geantTestbedTypes = new ArrayList<>();
    protected final List<AddressPool> addressPools = new ArrayList<>();
    protected final List<ExecuteAnsiblePlaybook> executeAnsiblePlaybooks = new ArrayList<>();
    protected final List<DistributeSshKeypair> distributeSshKeypairs = new ArrayList<>();
    protected final List<UserSpec> sshKeys = new ArrayList<>();
    /**
     * Kept as text so that a value set through setExpires(String) is written back unchanged; the
     * Date accessors convert on each call.
     */
    protected String expires;
    /**
     * These three counters are null until set, and the setters accept null to unset them.
     */
    protected Integer routableAddressesAvailable;
    protected Integer routableAddressesConfigured;
    protected Integer multiplexFactor;

    protected AbstractModelRspec(String type, RspecFactory factory) {
        this.type = type;
        this.factory = factory;
    }

    @Override
    public void setParseData(@Nullable String schemaLocation, @Nullable String origDefaultNamespace, @Nonnull Map<String, String> nameSpaceInfo) {
        // A null argument leaves the current value in place instead of clearing it, so a copy
        // whose source has no schema location keeps whatever the target already had.
        if (schemaLocation != null) this.schemaLocation = schemaLocation;
        if (origDefaultNamespace != null) this.origDefaultNamespace = origDefaultNamespace;
        // The map is merged: prefixes already present are overwritten by the new mapping, and the
        // others stay.
        this.nameSpaceInfo.putAll(nameSpaceInfo);
    }

    @Override public String getSchemaLocation() { return schemaLocation; }
    @Override public String getOrigDefaultNamespace() { return origDefaultNamespace; }
    @Nonnull @Override public Map<String, String> getNameSpaceInfo() { return nameSpaceInfo; }
    @Override public String getType() { return type; }

    /**
     * Compares component managers after GeniUrn.removeSubAuth() on both sides, so sub-authorities
     * are ignored. It returns false when either the authority's default component manager or the
     * node's id is null.
     */
    protected static boolean sameAuthority(Server authority, RspecNode node) {
        GeniUrn cm = authority.getDefaultComponentManagerAsGeniUrn();
        return cm != null && node.getComponentManagerId() != null
                && Objects.equals(GeniUrn.removeSubAuth(cm), GeniUrn.removeSubAuth(node.getComponentManagerId()));
    }

    @Nonnull
    @Override
    public List<GeniUrn> getAllComponentManagerUrns() {
        // A LinkedHashSet drops duplicates and keeps first-seen order: node managers first, then
        // links, channels and address pools. Two nodes and one link on the same manager yield one
        // entry.
        Set<GeniUrn> urns = new LinkedHashSet<>();
        getNodes().stream().map(RspecNode::getComponentManagerId).filter(Objects::nonNull).forEach(urns::add);
        getLinks().forEach(l -> urns.addAll(l.getComponentManagerUrns()));
        channels.stream().map(Channel::getComponentManagerId).filter(Objects::nonNull).forEach(urns::add);
        addressPools.stream().map(AddressPool::getComponentManagerId).filter(Objects::nonNull).forEach(urns::add);
        return new ArrayList<>(urns);
    }

    @Override
    public RspecNode getNodeByUniqueId(@Nonnull String uniqueId) {
        // Objects.equals lets a node whose unique id is null be skipped safely when a non-null id
        // is searched for.
        return getNodes().stream().filter(n -> Objects.equals(n.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override
    public RspecNode getNodeByClientId(@Nonnull String clientId) {
        return getNodes().stream().filter(n -> Objects.equals(n.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public RspecNode getNodeByComponentId(@Nonnull String componentId) {
        // Compares the component URN's string value, and skips nodes that have no component id.
        return getNodes().stream().filter(n -> n.getComponentId() != null && Objects.equals(n.getComponentId().getValue(), componentId)).findFirst().orElse(null);
    }

    @Override
    public RspecLink getLinkByClientId(@Nonnull String clientId) {
        return getLinks().stream().filter(l -> Objects.equals(l.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public RspecLink getLinkByUniqueId(@Nonnull String uniqueId) {
        return getLinks().stream().filter(l -> Objects.equals(l.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override
    public RspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId) {
        // Interfaces are searched node by node in getNodes() order, so only interfaces owned by a
        // node are found.
        for (RspecNode node : getNodes()) {
            RspecInterface iface = node.getInterfaceByUniqueId(uniqueId);
            if (iface != null) return iface;
        }
        return null;
    }

    @Override
    public RspecInterface getInterfaceByClientId(@Nonnull String clientId) {
        for (RspecNode node : getNodes()) {
            RspecInterface iface = node.getInterfaceByClientId(clientId);
            if (iface != null) return iface;
        }
        return null;
    }

    /**
     * These getters return the live lists, so changes made by a caller go straight into the model.
     */
    @Override public void addOpenflowDataPath(@Nonnull OpenflowDataPath dataPath) { openflowDataPaths.add(dataPath); }
    @Nonnull @Override public List<OpenflowDataPath> getOpenflowDataPaths() { return openflowDataPaths; }
    @Override public void addOpenflowSliver(@Nonnull OpenflowSliver sliver) { openflowSlivers.add(sliver); }
    @Nonnull @Override public List<OpenflowSliver> getOpenflowSlivers() { return openflowSlivers; }
    @Override public void addLease(@Nonnull Lease lease) { leases.add(lease); }
    @Nonnull @Override public List<Lease> getLeases() { return leases; }
    @Override public void addChannel(@Nonnull Channel channel) { channels.add(channel); }
    /**
     * List.remove uses equals, removes only the first equal element and returns false when none is
     * present.
     */
    @Override public boolean deleteChannel(@Nonnull Channel channel) { return channels.remove(channel); }
    @Nonnull @Override public List<Channel> getChannels() { return channels; }

    @Override
    public Channel getChannelByComponentId(@Nonnull GeniUrn componentId) {
        return channels.stream().filter(c -> Objects.equals(c.getComponentId(), componentId)).findFirst().orElse(null);
    }

    @Override public void addGeantTestbedType(@Nonnull GeantTestbedType t) { geantTestbedTypes.add(t); }
    @Nonnull @Override public List<GeantTestbedType> getGeantTestbedTypes() { return geantTestbedTypes; }

    @Override
    public GeantTestbedType getGeantTestbedTypeByName(@Nonnull String name) {
        return geantTestbedTypes.stream().filter(g -> Objects.equals(g.getName(), name)).findFirst().orElse(null);
    }

    @Override public void addAddressPool(@Nonnull AddressPool pool) { addressPools.add(pool); }
    @Override public boolean deleteAddressPool(@Nonnull AddressPool pool) { return addressPools.remove(pool); }
    @Nonnull @Override public List<AddressPool> getAddressPools() { return addressPools; }

    @Override
    public AddressPool getAddressPoolByClientId(@Nonnull String clientId) {
        return addressPools.stream().filter(p -> Objects.equals(p.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override public void addExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook p) { executeAnsiblePlaybooks.add(p); }
    @Override public boolean deleteExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook p) { return executeAnsiblePlaybooks.remove(p); }
    @Nonnull @Override public List<ExecuteAnsiblePlaybook> getExecuteAnsiblePlaybooks() { return executeAnsiblePlaybooks; }
    @Override public void addDistributeSshKeypair(@Nonnull DistributeSshKeypair k) { distributeSshKeypairs.add(k); }
    @Override public boolean deleteDistributeSshKeypair(@Nonnull DistributeSshKeypair k) { return distributeSshKeypairs.remove(k); }
    @Nonnull @Override public List<DistributeSshKeypair> getDistributeSshKeypairs() { return distributeSshKeypairs; }
    @Nonnull @Override public List<UserSpec> getSshKeys() { return sshKeys; }

    @Nonnull
    @Override
    public String nextLinkName() {
        // The search starts at the link count and counts upward without filling gaps. With links
        // link0, link1 and link3, it tries link3, finds it taken, and returns link4.
        int c = getLinks().size();
        while (getLinkByClientId("link" + c) != null) c++;
        return "link" + c;
    }

    @Nonnull
    @Override
    public String nextNodeName() {
        // Same probing as nextLinkName. With three nodes named node0, node1 and node2, the first
        // try, node3, is free.
        int c = getNodes().size();
        while (getNodeByClientId("node" + c) != null) c++;
        return "node" + c;
    }

    @Nonnull
    @Override
    public String nextIfaceName(@Nonnull RspecNode belongingTo) {
        // The candidate is checked against interfaces of every node, not only belongingTo. For
        // node "pc" with two interfaces, the first try is "pc:if2".
        int c = belongingTo.getInterfaces().size();
        while (getInterfaceByClientId(belongingTo.getClientId() + ":if" + c) != null) c++;
        return belongingTo.getClientId() + ":if" + c;
    }

    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }

    @Override
    public void setExtraXml(@Nonnull List<ExtraXml> newExtraXml) {
        // The argument is copied before clearing, so passing this model's own list, as in
        // setExtraXml(getExtraXml()), does not leave it empty.
        List<ExtraXml> copy = new ArrayList<>(newExtraXml);
        extraXml.clear();
        extraXml.addAll(copy);
    }

    /** PLE drops everything not of the PlanetLab Europe component manager; the other cases write the plain RSpec. */
    @Nonnull
    @Override
    public String toGeni3Rspec(@Nonnull RequestRspecSpecialCases specialCase) {
        StaxRspecWriter writer = new StaxRspecWriter(this);
        // In the PLE case the writer gets a filter holding a single allowed component manager URN,
        // omits the schema location, and sets the empty-sliver flag. In all other cases the writer
        // keeps its defaults.
        if (specialCase == RequestRspecSpecialCases.PLE) {
            List<String> allowed = new ArrayList<>();
            allowed.add("urn:publicid:IDN+ple:ibbtple+authority+cm");
            writer.setComponentManagerFilter(allowed);
            writer.setAddSchemaLocation(false);
            writer.setAddEmptySliverToNodeHack(true);
        }
        try {
            return writer.call();
        } catch (RspecParseException e) {
            // The checked RspecParseException is wrapped in an unchecked exception with the cause
            // kept, so callers need not declare it.
            throw new RuntimeException("Error converting to Rspec: " + e, e);
        }
    }

    @Nonnull
    @Override
    public String toGeni3Rspec() {
        return toGeni3Rspec(RequestRspecSpecialCases.NONE);
    }

    @Override
    public Date getExpires() throws ParseException {
        // Returns null when unset. Malformed text, which setExpires(String) never checks, shows up
        // here as a ParseException.
        return expires == null ? null : RFC3339Util.iso8601StringToDate(expires);
    }

    @Override
    public void setExpires(@Nullable Date expires) {
        this.expires = expires == null ? null : RFC3339Util.dateToRFC3339String(expires, true);
    }

    @Override public String getExpiresString() { return expires; }
    /**
     * Stored exactly as given, with no validation.
     */
    @Override public void setExpires(@Nullable String expires) { this.expires = expires; }
    @Override public Integer getRoutableAddressesAvailable() { return routableAddressesAvailable; }
    @Override public Integer getRoutableAddressesConfigured() { return routableAddressesConfigured; }
    @Override public void setRoutableAddressesAvailable(@Nullable Integer val) { routableAddressesAvailable = val; }
    @Override public void setRoutableAddressesConfigured(@Nullable Integer val) { routableAddressesConfigured = val; }
    @Override public Integer getMultiplexFactor() { return multiplexFactor; }
    @Override public void setMultiplexFactor(@Nullable Integer multiplexFactor) { this.multiplexFactor = multiplexFactor; }

    @Nonnull
    @Override
    public ModelRspec copy() {
        // A null type override makes the factory reuse getType() for the copy.
        return factory.copyModelRspec(this, null);
    }
}
