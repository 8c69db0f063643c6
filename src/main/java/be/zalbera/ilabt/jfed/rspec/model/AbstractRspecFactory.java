/*
 * Copies a whole model by asking the concrete factory for an empty model of the right type and
 * then filling it through the model's setters and add methods. Nodes are copied with new
 * interfaces before links are copied, so each link copy can bind to interfaces that already exist
 * on the copied nodes instead of creating its own. The create methods name new elements through
 * the model's next*Name generators, and the default lease, playbook, keypair and datapath objects
 * are the Basic implementations. The parse, write and merge hooks do nothing, and the parse hooks
 * return false, so subclasses override only what they extend. Factories compare equal by class
 * alone.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.model.impl.BasicDistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicExecuteAnsiblePlaybook;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicLease;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicOpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLEventWriter;

/**
 * What the mutable model factories share: copying a whole model through the factory's own create/copy methods,
 * and no-op extension hooks.
 */
public abstract class AbstractRspecFactory implements RspecFactory {

    /** typeOverride, when not null, replaces the RSpec type ("request", "manifest", ...) of the copy. */
    @Nonnull
    @Override
    public ModelRspec copyModelRspec(@Nonnull ModelRspec source, @Nullable String typeOverride) {
        // A null typeOverride keeps the source's type.
        ModelRspec res = createModelRspec(typeOverride != null ? typeOverride : source.getType());
        copyContent(source, res);
        return res;
    }

    protected void copyContent(ModelRspec src, ModelRspec dst) {
        // The scalar values come first; setParseData ignores null values and merges the namespace
        // map.
        dst.setParseData(src.getSchemaLocation(), src.getOrigDefaultNamespace(), src.getNameSpaceInfo());
        // The raw expiry text is copied, so the source's text is not reparsed or reformatted.
        dst.setExpires(src.getExpiresString());
        dst.setRoutableAddressesAvailable(src.getRoutableAddressesAvailable());
        dst.setRoutableAddressesConfigured(src.getRoutableAddressesConfigured());
        dst.setMultiplexFactor(src.getMultiplexFactor());
        dst.setExtraXml(src.getExtraXml());
        // Nodes must be added before links, because copyLinkInterfaces looks up their interfaces
        // in dst by unique id and node.
        for (RspecNode node : src.getNodes())
            dst.addNode(copyNode(dst, node, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE));
        for (RspecLink link : src.getLinks()) {
            // the copied nodes' interfaces are bound to the link copy, then its properties (link settings) follow
            RspecLink copy = copyLink(dst, link, RspecNode.InterfaceCopyMethod.NO_COPY);
            copyLinkInterfaces(dst, link, copy);
            copy.overwritePropertiesWith(link, true);
            dst.addLink(copy);
        }
        for (OpenflowDataPath dp : src.getOpenflowDataPaths())
            dst.addOpenflowDataPath(new BasicOpenflowDataPath(dp));
        // The same OpenflowSliver instances are added, so the source and the copy share them,
        // unlike the collections wrapped in new Basic objects.
        for (OpenflowSliver s : src.getOpenflowSlivers())
            dst.addOpenflowSliver(s);
        for (Lease lease : src.getLeases())
            dst.addLease(new BasicLease(lease));
        for (Channel channel : src.getChannels())
            dst.addChannel(copyChannel(channel));
        for (GeantTestbedType gtt : src.getGeantTestbedTypes())
            dst.addGeantTestbedType(copyGeantTestbedType(gtt));
        for (AddressPool pool : src.getAddressPools())
            dst.addAddressPool(copyAddressPool(dst, pool));
        for (ExecuteAnsiblePlaybook p : src.getExecuteAnsiblePlaybooks())
            dst.addExecuteAnsiblePlaybook(new BasicExecuteAnsiblePlaybook(p));
        for (DistributeSshKeypair k : src.getDistributeSshKeypairs())
            dst.addDistributeSshKeypair(new BasicDistributeSshKeypair(k));
        dst.setSshKeys(src.getSshKeys());
        // Runs last so that a subclass's mergeExtra sees a copy that is otherwise complete.
        mergeExtra(dst, src);
    }

    /**
     * Supplied by subclasses, together with copyGeantTestbedType, because these model types have
     * no Basic copy constructor here.
     */
    protected abstract Channel copyChannel(Channel channel);

    protected abstract GeantTestbedType copyGeantTestbedType(GeantTestbedType gtt);

    /**
     * Copies the link with its properties. With {@link RspecNode.InterfaceCopyMethod#NO_COPY} the copy has no
     * interfaces (the caller binds them); otherwise the interfaces are copied as {@link #copyLinkInterfaces} does.
     */
    @Nonnull
    @Override
    public RspecLink copyLink(@Nonnull ModelRspec linkIdSource, @Nonnull RspecLink link, @Nonnull RspecNode.InterfaceCopyMethod copyMethod) {
        // The copy keeps the source's client id instead of asking for a fresh name.
        RspecLink res = createLinkWithClientId(linkIdSource, link.getClientId(), null);
        // With NO_COPY the copy is left without interfaces; copyContent binds them itself before
        // overwriting properties.
        if (copyMethod != RspecNode.InterfaceCopyMethod.NO_COPY)
            copyLinkInterfaces(linkIdSource, link, res);
        res.overwritePropertiesWith(link, true);
        return res;
    }

    /**
     * Interfaces of the link whose node is in linkIdSource (matched by unique id) are bound to the copy; interfaces
     * without a node there are created on the copy alone.
     */
    private void copyLinkInterfaces(@Nonnull ModelRspec linkIdSource, @Nonnull RspecLink link, @Nonnull RspecLink res) {
        for (RspecInterface iface : link.getInterfaces()) {
            // The first try looks up the same unique id in linkIdSource, but only for interfaces
            // attached to a node.
            RspecInterface target = iface.getNode() == null ? null : linkIdSource.getInterfaceByUniqueId(iface.getUniqueId());
            // The fallback finds the node by unique id and then its interface by client id, which
            // covers interfaces that were given new unique ids when their node was copied.
            if (target == null && iface.getClientId() != null && iface.getNode() != null) {
                RspecNode node = linkIdSource.getNodeByUniqueId(iface.getNode().getUniqueId());
                target = node == null ? null : node.getInterfaceByClientId(iface.getClientId());
            }
            // With no match, an interface is created on the link copy alone and takes the source
            // interface's properties.
            if (target == null) {
                target = createInterface(res, iface.getClientId());
                target.overwritePropertiesWith(iface, true);
            } else
                target.bindLink(res);
        }
    }

    @Nonnull
    @Override
    public RspecNode copyNodeIncludingInterfaces(@Nonnull ModelRspec linkIdSource, @Nonnull RspecNode node) {
        return copyNode(linkIdSource, node, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE);
    }

    @Nonnull
    @Override
    public RspecNode createNode(@Nonnull ModelRspec nodeIdSource) {
        // For a model with node0 and node1, the new node is named node2.
        return createNodeWithClientId(nodeIdSource, nodeIdSource.nextNodeName());
    }

    @Nonnull
    @Override
    public RspecLink createLink(@Nonnull ModelRspec linkIdSource, @Nullable String clientId) {
        // An explicit client id is used as given, even if it is already taken.
        return createLinkWithClientId(linkIdSource, clientId != null ? clientId : linkIdSource.nextLinkName(), null);
    }

    @Nonnull
    @Override
    public RspecInterface createInterface(@Nonnull RspecNode node, @Nonnull RspecLink link) {
        // The name comes from the node's own model, scoped to that node's client id.
        return createInterface(node, link, node.getRspec().nextIfaceName(node));
    }

    @Nonnull
    @Override
    public RspecNode convertToSpecialNode(@Nonnull RspecNode node) throws RspecParseException {
        // By default no node is special, so the node comes back unchanged.
        return node;
    }

    @Override
    public boolean processExtraRspecXml(@Nonnull ModelRspec rspec, @Nonnull EventListExtraXml extraData) throws RspecParseException {
        // Returning false reports that the extra XML was not handled here.
        return false;
    }

    @Override
    public boolean processExtraNodeXml(@Nonnull RspecNode node, @Nonnull EventListExtraXml extraData) throws RspecParseException {
        return false;
    }

    @Override
    public boolean processExtraLinkXml(@Nonnull RspecLink link, @Nonnull EventListExtraXml extraData) throws RspecParseException {
        return false;
    }

    @Override public void writeExtraRspecXml(@Nonnull ModelRspec rspec, @Nonnull XMLEventWriter w) { }
    @Override public void writeExtraNodeXml(@Nonnull RspecNode node, @Nonnull XMLEventWriter w) { }
    @Override public void writeExtraLinkXml(@Nonnull RspecLink link, @Nonnull XMLEventWriter w) { }
    @Override public void mergeExtra(@Nonnull ModelRspec target, @Nonnull ModelRspec source) { }
    @Override public void finishParsing(@Nonnull ModelRspec rspec) { }

    @Nonnull
    @Override
    public OpenflowDataPath createOpenflowDataPath(@Nonnull ModelRspec model, @Nonnull EventListExtraXml originalExtraXml,
                                                   @Nullable String name, @Nullable String dpid, @Nullable String type) {
        return new BasicOpenflowDataPath(originalExtraXml, name, dpid, type);
    }

    /** A lease as written by testbeds with advance reservation; type, key and value are not kept. */
    @Nonnull
    @Override
    public Lease createLease(@Nonnull ModelRspec model, @Nullable String id, @Nullable String type, @Nullable Date start,
                             @Nullable Date end, @Nullable String key, @Nullable String value) {
        // The client id is null, and type, key and value are dropped.
        return new BasicLease(null, id, start, end);
    }

    /** clientId and leaseId of a lease with its validity. */
    @Nonnull
    @Override
    public Lease createLease(@Nonnull ModelRspec model, @Nullable String clientId, @Nullable String leaseId, @Nullable Date start, @Nullable Date end) {
        return new BasicLease(clientId, leaseId, start, end);
    }

    @Nonnull
    @Override
    public ExecuteAnsiblePlaybook createExecuteAnsibleCookbook(@Nonnull ModelRspec model, @Nullable String source, @Nullable String outputFilename) {
        return new BasicExecuteAnsiblePlaybook(source, outputFilename);
    }

    @Nonnull
    @Override
    public DistributeSshKeypair createDistributeSshKeypair(@Nonnull ModelRspec model, @Nullable String name, @Nullable GeniUrn user) {
        return new BasicDistributeSshKeypair(name, user);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two factories of the same class are equal, and hashCode follows the same rule.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
