/*
 * Models one network interface of a node in the JavaFX RSpec model and keeps its data in
 * observable properties that views can bind to. Membership works both ways: the constructor,
 * bindLink, moveToNode and delete each update this object and also the interface lists of its node
 * and link, so those lists stay in step with getNode and getLink. The unique id is worked out on
 * each call from the client id and the current node. overwritePropertiesWith copies the
 * descriptive fields of another interface but leaves its client id, node and link alone.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

/** Interface of an FXRspecNode. Creating one adds it to its node (and link, when given). */
public class FXRspecInterface implements RspecInterface {
    private final ObjectProperty<FXRspecNode> node = new SimpleObjectProperty<>();
    private final ObjectProperty<FXRspecLink> link = new SimpleObjectProperty<>();
    private final FXModelRspec modelRspec;
    private final StringProperty clientId = new SimpleStringProperty();
    private final StringProperty componentId = new SimpleStringProperty();
    private final ObjectProperty<GeniUrn> sliverId = new SimpleObjectProperty<>();
    private final StringProperty macAddress = new SimpleStringProperty();
    private final ObservableList<IpAddress> ipAddresses = FXCollections.observableArrayList();
    private final List<ExtraXml> extraXml = new ArrayList<>();

    public FXRspecInterface(FXRspecNode node, FXRspecLink link, String clientId) {
        // The RSpec comes from the node when there is one and from the link otherwise, so at least
        // one of the two must be non-null.
        this.modelRspec = node != null ? node.getRspec() : link.getRspec();
        this.clientId.set(clientId);
        if (node != null) {
            this.node.set(node);
            // The node's list is changed directly, since the protected field is reachable within
            // the package. The link side goes through bindLink, which also keeps the link's list
            // free of duplicates.
            node.interfaces.add(this);
        }
        if (link != null)
            bindLink(link);
    }

    @Nonnull @Override public FXModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // This is recomputed on every call. It changes when the client id or the node's own ids
        // change, or after moveToNode. An interface without a node passes null for the node part.
        return BasicStringRspec.makeUniqueInterfaceId(getClientId(), getNode() == null ? null : getNode().getUniqueId());
    }

    @Override public String getClientId() { return clientId.get(); }
    @Override public void setClientId(String value) { clientId.set(value); }
    public StringProperty clientIdProperty() { return clientId; }
    @Override public FXRspecNode getNode() { return node.get(); }
    public ObjectProperty<FXRspecNode> nodeProperty() { return node; }
    @Override public FXRspecLink getLink() { return link.get(); }
    public ObjectProperty<FXRspecLink> linkProperty() { return link; }
    @Override public boolean isLinkBound() { return link.get() != null; }
    public boolean isBound() { return isLinkBound() && isNodeBound(); }

    @Override
    public void bindLink(@Nonnull RspecLink newLink) {
        // Rebinding to the link already held does nothing, so repeated calls do not drop this
        // interface's link settings.
        if (link.get() == newLink) return;
        // Leaving the old link first makes that link forget this interface and every link setting
        // that starts or ends at it.
        if (link.get() != null) link.get().removeInterface(this);
        link.set((FXRspecLink) newLink);
        ((FXRspecLink) newLink).addInterface(this);
    }

    /** Moves this interface to another node of the same RSpec. */
    public void moveToNode(FXRspecNode newNode) {
        // Only node membership moves; the link binding stays as it is. The old node's list is
        // updated first, so this method never leaves the interface listed under both nodes.
        if (node.get() != null) node.get().interfaces.remove(this);
        node.set(newNode);
        newNode.interfaces.add(this);
    }

    @Override
    public void delete() {
        // Both the link and the node forget this interface. Removal from the link also drops its
        // link settings in both directions.
        if (link.get() != null) link.get().removeInterface(this);
        if (node.get() != null) node.get().interfaces.remove(this);
        link.set(null);
    }

    @Override public String getComponentId() { return componentId.get(); }
    @Override public void setComponentId(String value) { componentId.set(value); }
    @Override public GeniUrn getSliverId() { return sliverId.get(); }
    @Override public void setSliverId(GeniUrn value) { sliverId.set(value); }
    /**
     * The text form goes through GeniUrn.parse before it is stored.
     */
    @Override public void setSliverId(String value) { sliverId.set(GeniUrn.parse(value)); }
    @Override public String getMacAddress() { return macAddress.get(); }
    @Override public void setMacAddress(String value) { macAddress.set(value); }
    public StringProperty macAddressProperty() { return macAddress; }
    @Nonnull @Override public ObservableList<IpAddress> getIpAddresses() { return ipAddresses; }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }

    @Override
    public void overwritePropertiesWith(@Nonnull RspecInterface o, boolean overwriteWithNull) {
        // Without overwriteWithNull, a null field or empty list on o keeps the current value. With
        // it, each field handled here is replaced even by null or an empty list. Client id, node
        // and link are never copied.
        if (overwriteWithNull || o.getComponentId() != null) setComponentId(o.getComponentId());
        if (overwriteWithNull || o.getSliverId() != null) setSliverId(o.getSliverId());
        if (overwriteWithNull || o.getMacAddress() != null) setMacAddress(o.getMacAddress());
        // setAll replaces the whole contents as one list change rather than merging with the
        // current addresses.
        if (overwriteWithNull || !o.getIpAddresses().isEmpty()) ipAddresses.setAll(o.getIpAddresses());
        if (overwriteWithNull || !o.getExtraXml().isEmpty()) { extraXml.clear(); extraXml.addAll(o.getExtraXml()); }
    }

    @Override
    public String toString() { return getClientId(); }
}
