/*
 * Represents one network interface and keeps both sides of its wiring consistent. Creating,
 * binding, moving or deleting an interface also updates the interface lists of its node and link.
 * The model is found through the node first and the link otherwise, and the unique id is built
 * from the client id and the node's unique id. Besides the wiring it holds component id, sliver
 * URN, MAC address, IP addresses and extra XML, which overwritePropertiesWith copies from another
 * interface.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Interface of a BasicRspecNode. Creating one adds it to its node (and link, when given). */
public class BasicRspecInterface implements RspecInterface {
    private BasicRspecNode node;
    private BasicRspecLink link;
    private String clientId;
    private String componentId;
    private GeniUrn sliverId;
    private String macAddress;
    private final List<IpAddress> ipAddresses = new ArrayList<>();
    private final List<ExtraXml> extraXml = new ArrayList<>();

    public BasicRspecInterface(BasicRspecNode node, String clientId) {
        this(node, null, clientId);
    }

    /**
     * Registering here means callers need no separate add step after construction.
     */
    public BasicRspecInterface(BasicRspecNode node, BasicRspecLink link, String clientId) {
        this.node = node;
        this.clientId = clientId;
        // A null node is accepted for link-only interfaces, as the factory creates them.
        if (node != null)
            node.addInterface(this);
        if (link != null)
            bindLink(link);
    }

    @Nonnull
    @Override
    public BasicModelRspec getRspec() {
        // Precondition: node or link is set; with both null this throws NullPointerException.
        return node != null ? node.getRspec() : link.getRspec();
    }

    @Nonnull
    @Override
    public String getUniqueId() {
        // A link-only interface passes null as the node part of its id.
        return BasicStringRspec.makeUniqueInterfaceId(clientId, node == null ? null : node.getUniqueId());
    }

    @Override public String getClientId() { return clientId; }
    @Override public void setClientId(String clientId) { this.clientId = clientId; }
    @Override public BasicRspecNode getNode() { return node; }
    @Override public BasicRspecLink getLink() { return link; }
    @Override public boolean isLinkBound() { return link != null; }

    @Override
    public void bindLink(@Nonnull RspecLink newLink) {
        // Rebinding to the same link returns early. Otherwise removeInterface on that link would
        // also drop the link settings of this interface.
        if (link == newLink) return;
        // Leaving the old link first also removes each link setting there that starts or ends at
        // this interface.
        if (link != null) link.removeInterface(this);
        link = (BasicRspecLink) newLink;
        link.addInterface(this);
    }

    /** Moves this interface from its node to another node (of the same RSpec). */
    public void moveToNode(BasicRspecNode newNode) {
        // The old node lets go of this interface before the new one adds it, so it is listed under
        // one node.
        if (node != null) node.removeInterface(this);
        node = newNode;
        newNode.addInterface(this);
    }

    @Override
    public void delete() {
        // Removes this interface from both lists. link is cleared so isLinkBound turns false,
        // while node is kept, so getNode still returns the former node.
        if (link != null) link.removeInterface(this);
        if (node != null) node.removeInterface(this);
        link = null;
    }

    @Override public String getComponentId() { return componentId; }
    @Override public void setComponentId(String componentId) { this.componentId = componentId; }
    @Override public GeniUrn getSliverId() { return sliverId; }
    @Override public void setSliverId(GeniUrn sliverId) { this.sliverId = sliverId; }
    @Override public void setSliverId(String sliverId) { this.sliverId = GeniUrn.parse(sliverId); }
    @Override public String getMacAddress() { return macAddress; }
    @Override public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    @Nonnull @Override public List<IpAddress> getIpAddresses() { return ipAddresses; }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }

    /** Copies everything but client id, node and link. Without overwriteWithNull, null/empty values of other are skipped. */
    @Override
    public void overwritePropertiesWith(@Nonnull RspecInterface other, boolean overwriteWithNull) {
        // With overwriteWithNull false, a null or empty value in other keeps this one's value.
        // Example: other with MAC null and one IP address keeps this MAC but replaces the IP list.
        // The lists are filled element by element, so later adds or removes on other's lists do
        // not reach this interface.
        if (overwriteWithNull || other.getComponentId() != null) componentId = other.getComponentId();
        if (overwriteWithNull || other.getSliverId() != null) sliverId = other.getSliverId();
        if (overwriteWithNull || other.getMacAddress() != null) macAddress = other.getMacAddress();
        if (overwriteWithNull || !other.getIpAddresses().isEmpty()) {
            ipAddresses.clear();
            ipAddresses.addAll(other.getIpAddresses());
        }
        if (overwriteWithNull || !other.getExtraXml().isEmpty()) {
            extraXml.clear();
            extraXml.addAll(other.getExtraXml());
        }
    }

    @Override
    public String toString() { return clientId; }
}
