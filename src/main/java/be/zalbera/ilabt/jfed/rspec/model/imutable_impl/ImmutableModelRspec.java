/*
 * Builds a read-only snapshot of any ModelRspec. The constructor copies the source's header fields
 * and rebuilds its nodes, links and other parts as immutable or Basic copies. The node and link
 * lists are unmodifiable. The other lists are inherited from AbstractModelRspec and handed out
 * only as unmodifiable views, and each mutator throws UnsupportedOperationException. Some entries,
 * such as openflow slivers, extra XML and ssh keys, are added as the same objects the source holds
 * rather than wrapped.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.AbstractModelRspec;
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
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicDistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicLease;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicOpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Read-only snapshot of another model (IMMUTABLE model type). Every mutator throws UnsupportedOperationException. */
public class ImmutableModelRspec extends AbstractModelRspec {
    private final List<ImmutableRspecNode> nodes;
    private final List<ImmutableRspecLink> links;

    public ImmutableModelRspec(@Nonnull ModelRspec orig, @Nullable String typeOverride) {
        // A non-null typeOverride replaces the source's type; the immutable factory makes
        // factory-built parts match this model type.
        super(typeOverride != null ? typeOverride : orig.getType(), ImmutableRspecFactory.getInstance());
        // These inherited fields are assigned directly because the setters below throw.
        schemaLocation = orig.getSchemaLocation();
        origDefaultNamespace = orig.getOrigDefaultNamespace();
        // putAll copies the entries into this model's own map, so later changes to the source's
        // map do not show here.
        nameSpaceInfo.putAll(orig.getNameSpaceInfo());
        expires = orig.getExpiresString();
        routableAddressesAvailable = orig.getRoutableAddressesAvailable();
        routableAddressesConfigured = orig.getRoutableAddressesConfigured();
        multiplexFactor = orig.getMultiplexFactor();
        extraXml.addAll(orig.getExtraXml());
        List<ImmutableRspecNode> n = new ArrayList<>();
        for (RspecNode node : orig.getNodes())
            n.add(new ImmutableRspecNode(this, node));
        // Wrapped once, so getNodes returns the same unmodifiable list on every call.
        nodes = Collections.unmodifiableList(n);
        // links look up the interfaces of the nodes above by client id, so nodes come first
        List<ImmutableRspecLink> l = new ArrayList<>();
        for (RspecLink link : orig.getLinks())
            l.add(new ImmutableRspecLink(this, link));
        links = Collections.unmodifiableList(l);
        // Datapaths become Basic copies; they keep their original XML only when the source holds
        // BasicOpenflowDataPath objects.
        for (OpenflowDataPath dp : orig.getOpenflowDataPaths()) openflowDataPaths.add(new BasicOpenflowDataPath(dp));
        // Slivers are added as the source's own objects, not wrapped.
        openflowSlivers.addAll(orig.getOpenflowSlivers());
        // Leases, channels, testbed types, address pools and playbooks are each rebuilt through an
        // immutable wrapper.
        for (Lease lease : orig.getLeases()) leases.add(new ImmutableLease(lease));
        for (Channel c : orig.getChannels()) channels.add(new ImmutableChannel(c));
        for (GeantTestbedType g : orig.getGeantTestbedTypes()) geantTestbedTypes.add(new ImmutableGeantTestbedType(g));
        for (AddressPool p : orig.getAddressPools()) addressPools.add(new ImmutableAddressPool(p));
        for (ExecuteAnsiblePlaybook p : orig.getExecuteAnsiblePlaybooks()) executeAnsiblePlaybooks.add(new ImmutableExecuteAnsiblePlaybook(p));
        for (DistributeSshKeypair k : orig.getDistributeSshKeypairs()) distributeSshKeypairs.add(new BasicDistributeSshKeypair(k));
        // The UserSpec entries are the same objects as in the source list.
        sshKeys.addAll(orig.getSshKeys());
    }

    @Nonnull @Override public ModelRspecType getModelRspecType() { return ModelRspecType.IMMUTABLE; }
    @Nonnull @Override public List<ImmutableRspecNode> getNodes() { return nodes; }
    @Nonnull @Override public List<ImmutableRspecLink> getLinks() { return links; }

    @Override
    public ImmutableRspecInterface getInterfaceByClientId(@Nonnull String clientId) {
        // Narrows the inherited lookup's return type for callers of this class; a null result
        // passes the cast unchanged.
        return (ImmutableRspecInterface) super.getInterfaceByClientId(clientId);
    }

    @Override
    public ImmutableRspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId) {
        return (ImmutableRspecInterface) super.getInterfaceByUniqueId(uniqueId);
    }

    @Nonnull
    @Override
    public List<ImmutableRspecNode> getNodesByAuthority(@Nonnull Server authority) {
        List<ImmutableRspecNode> res = new ArrayList<>();
        // Same authority filter as the Basic model uses, but over the immutable nodes. The result
        // is a fresh, modifiable list, so changing it leaves this model unchanged.
        for (ImmutableRspecNode node : nodes)
            if (sameAuthority(authority, node))
                res.add(node);
        return res;
    }

    /**
     * Each call makes a new unmodifiable view over the inherited list: reading works, while add or
     * remove throws UnsupportedOperationException.
     */
    @Nonnull @Override public List<OpenflowDataPath> getOpenflowDataPaths() { return Collections.unmodifiableList(openflowDataPaths); }
    @Nonnull @Override public List<OpenflowSliver> getOpenflowSlivers() { return Collections.unmodifiableList(openflowSlivers); }
    @Nonnull @Override public List<Lease> getLeases() { return Collections.unmodifiableList(leases); }
    @Nonnull @Override public List<Channel> getChannels() { return Collections.unmodifiableList(channels); }
    @Nonnull @Override public List<GeantTestbedType> getGeantTestbedTypes() { return Collections.unmodifiableList(geantTestbedTypes); }
    @Nonnull @Override public List<AddressPool> getAddressPools() { return Collections.unmodifiableList(addressPools); }
    @Nonnull @Override public List<ExecuteAnsiblePlaybook> getExecuteAnsiblePlaybooks() { return Collections.unmodifiableList(executeAnsiblePlaybooks); }
    @Nonnull @Override public List<DistributeSshKeypair> getDistributeSshKeypairs() { return Collections.unmodifiableList(distributeSshKeypairs); }
    @Nonnull @Override public List<UserSpec> getSshKeys() { return Collections.unmodifiableList(sshKeys); }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return Collections.unmodifiableList(extraXml); }

    /**
     * The generic return type lets the boolean delete methods write return unsupported(); it
     * throws before anything is returned.
     */
    private static <T> T unsupported() { throw new UnsupportedOperationException("ImmutableModelRspec can not be changed"); }

    /**
     * Each of these throws UnsupportedOperationException, which is why the constructor fills the
     * inherited fields directly.
     */
    @Override public void setParseData(String s, String d, @Nonnull java.util.Map<String, String> n) { unsupported(); }
    @Override public void addNode(@Nonnull RspecNode node) { unsupported(); }
    @Override public void deleteNode(@Nonnull RspecNode node) { unsupported(); }
    @Override public void addLink(@Nonnull RspecLink link) { unsupported(); }
    @Override public void deleteLink(@Nonnull RspecLink link) { unsupported(); }
    @Override public void addOpenflowDataPath(@Nonnull OpenflowDataPath dataPath) { unsupported(); }
    @Override public void addOpenflowSliver(@Nonnull OpenflowSliver sliver) { unsupported(); }
    @Override public void addLease(@Nonnull Lease lease) { unsupported(); }
    @Override public void addChannel(@Nonnull Channel channel) { unsupported(); }
    @Override public boolean deleteChannel(@Nonnull Channel channel) { return unsupported(); }
    @Override public void addGeantTestbedType(@Nonnull GeantTestbedType t) { unsupported(); }
    @Override public void addAddressPool(@Nonnull AddressPool pool) { unsupported(); }
    @Override public boolean deleteAddressPool(@Nonnull AddressPool pool) { return unsupported(); }
    @Override public void addExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook p) { unsupported(); }
    @Override public boolean deleteExecuteAnsiblePlaybook(@Nonnull ExecuteAnsiblePlaybook p) { return unsupported(); }
    @Override public void addDistributeSshKeypair(@Nonnull DistributeSshKeypair k) { unsupported(); }
    @Override public boolean deleteDistributeSshKeypair(@Nonnull DistributeSshKeypair k) { return unsupported(); }
    @Override public void setSshKeys(@Nonnull List<UserSpec> sshKeys) { unsupported(); }
    @Override public void setExtraXml(@Nonnull List<ExtraXml> extraXml) { unsupported(); }
    @Override public void setExpires(@Nullable Date expires) { unsupported(); }
    @Override public void setExpires(@Nullable String expires) { unsupported(); }
    @Override public void setRoutableAddressesAvailable(@Nullable Integer val) { unsupported(); }
    @Override public void setRoutableAddressesConfigured(@Nullable Integer val) { unsupported(); }
    @Override public void setMultiplexFactor(@Nullable Integer multiplexFactor) { unsupported(); }
}
