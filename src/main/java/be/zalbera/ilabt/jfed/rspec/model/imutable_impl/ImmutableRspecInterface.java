/*
 * Holds a read-only copy of one interface, taken from any RspecInterface when the snapshot of its
 * owning node or link is built. Every value is read once in the constructor. The only later change
 * allowed is a bindLink that attaches a link snapshot. The unique id is not stored but recomputed
 * on each call from the client id and the node's unique id.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Snapshot of an interface. Only the link can be set, once, by the ImmutableRspecLink that is being built; every
 * other setter throws UnsupportedOperationException.
 */
public class ImmutableRspecInterface implements RspecInterface {
    private final ImmutableModelRspec modelRspec;
    private final ImmutableRspecNode node;
    /**
     * Not final, because it starts as the constructor argument (null when an ImmutableRspecNode
     * builds the interface) and bindLink may fill it in later.
     */
    private ImmutableRspecLink link;
    private final String clientId;
    private final String componentId;
    private final GeniUrn sliverId;
    private final String macAddress;
    private final List<IpAddress> ipAddresses;
    private final List<ExtraXml> extraXml;

    public ImmutableRspecInterface(@Nonnull ImmutableModelRspec modelRspec, ImmutableRspecNode node, ImmutableRspecLink link, @Nonnull RspecInterface orig) {
        this.modelRspec = modelRspec;
        this.node = node;
        this.link = link;
        this.clientId = orig.getClientId();
        this.componentId = orig.getComponentId();
        this.sliverId = orig.getSliverId();
        this.macAddress = orig.getMacAddress();
        // Both lists are copied into new unmodifiable lists, so later edits of the source's lists
        // do not reach this snapshot. The element objects themselves are shared, not copied.
        this.ipAddresses = Collections.unmodifiableList(new ArrayList<>(orig.getIpAddresses()));
        this.extraXml = Collections.unmodifiableList(new ArrayList<>(orig.getExtraXml()));
    }

    @Nonnull @Override public ImmutableModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // Computed on every call rather than stored, so it follows the node's own unique id. Null
        // stands in for the node part when there is no node.
        return BasicStringRspec.makeUniqueInterfaceId(clientId, node == null ? null : node.getUniqueId());
    }

    @Override public String getClientId() { return clientId; }
    @Override public void setClientId(String clientId) { throw new UnsupportedOperationException(); }
    @Override public ImmutableRspecNode getNode() { return node; }
    @Override public ImmutableRspecLink getLink() { return link; }
    @Override public boolean isLinkBound() { return link != null; }

    @Override
    public void bindLink(@Nonnull RspecLink newLink) {
        // Binding the same link object again is accepted and changes nothing, while binding a
        // different one throws. The cast means only an ImmutableRspecLink can be bound; any other
        // link type fails with ClassCastException.
        if (link != null && link != newLink)
            throw new UnsupportedOperationException("interface " + clientId + " is already bound to a link");
        link = (ImmutableRspecLink) newLink;
    }

    @Override public void delete() { throw new UnsupportedOperationException(); }
    @Override public String getComponentId() { return componentId; }
    @Override public void setComponentId(String componentId) { throw new UnsupportedOperationException(); }
    @Override public GeniUrn getSliverId() { return sliverId; }
    @Override public void setSliverId(GeniUrn sliverId) { throw new UnsupportedOperationException(); }
    @Override public void setSliverId(String sliverId) { throw new UnsupportedOperationException(); }
    @Override public String getMacAddress() { return macAddress; }
    @Override public void setMacAddress(String macAddress) { throw new UnsupportedOperationException(); }
    @Nonnull @Override public List<IpAddress> getIpAddresses() { return ipAddresses; }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }
    @Override public void overwritePropertiesWith(@Nonnull RspecInterface other, boolean overwriteWithNull) { throw new UnsupportedOperationException(); }

    /**
     * Returns null when the interface has no client id.
     */
    @Override
    public String toString() { return clientId; }
}
