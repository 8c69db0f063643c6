/*
 * Models a link in the JavaFX RSpec model: its identity, its member interfaces, observable lists
 * and a set of optional flags. Interfaces join and leave through the package-private addInterface
 * and removeInterface, which FXRspecInterface calls from bindLink and delete. Leaving also prunes
 * every link setting that touches the departing interface. Link settings are directional and are
 * created lazily by getLinkSetting for ordered pairs of distinct members. Each optional flag is a
 * nullable Boolean in which null means the tag is absent, so the has...Tag and is...Enabled
 * methods answer separate questions. overwritePropertiesWith merges another link's state into this
 * one and maps its settings onto this link's interfaces by client id.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecLinks;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

/** Link of an FXModelRspec. It keeps one link setting for each ordered pair of its interfaces. */
public class FXRspecLink implements RspecLink {
    private final FXModelRspec modelRspec;
    private final StringProperty clientId = new SimpleStringProperty();
    private final ObjectProperty<GeniUrn> sliverId = new SimpleObjectProperty<>();
    private final ObservableList<GeniUrn> componentManagerUrns = FXCollections.observableArrayList();
    private final ObservableList<String> linkTypes = FXCollections.observableArrayList();
    private final ObservableList<FXRspecInterface> interfaces = FXCollections.observableArrayList();
    /**
     * When filled through getLinkSetting, this holds at most one setting per ordered pair, because
     * that method searches before it creates.
     */
    private final ObservableList<FXLinkSetting> linkSettings = FXCollections.observableArrayList();
    private final ObservableList<String> autoShareLanNames = FXCollections.observableArrayList();
    private final List<ExtraXml> extraXml = new ArrayList<>();
    private final StringProperty sharedLan = new SimpleStringProperty();
    private final ObjectProperty<Integer> vlanTag = new SimpleObjectProperty<>();
    /**
     * For each of these flags, null means the tag is absent. The has...Tag methods test for null,
     * and the is... methods treat null as false.
     */
    private Boolean vlanTagging;
    private Boolean noMacLearning;
    /**
     * Raw text of the no-MAC-learning tag, returned by getNoMacLeaningValueString. Both setters
     * keep it in step with noMacLearning.
     */
    private String noMacLearningValueString;
    private Boolean bestEffort;
    private Boolean linkMultiplexing;
    private Boolean interswitchDisallow;
    /** The unique id the link had before stitching added component managers to it. */
    private String preStitchingUniqueId;

    public FXRspecLink(FXModelRspec modelRspec, String clientId) {
        this.modelRspec = modelRspec;
        this.clientId.set(clientId);
    }

    @Nonnull @Override public FXModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // Built from the client id plus the string value of each component manager URN, in list
        // order; the second argument is always null here. Adding a component manager therefore
        // changes this id.
        return BasicStringRspec.makeUniqueLinkId(getClientId(), null, componentManagerUrns.stream().map(GeniUrn::getValue).collect(Collectors.toList()));
    }

    /**
     * Falls back to the current unique id when no earlier id has been recorded.
     */
    public String getPreStitchingUniqueId() { return preStitchingUniqueId != null ? preStitchingUniqueId : getUniqueId(); }
    public void setPreStitchingUniqueId(String id) { preStitchingUniqueId = id; }
    @Override public String getClientId() { return clientId.get(); }
    @Override public void setClientId(String value) { clientId.set(value); }
    public StringProperty clientIdProperty() { return clientId; }
    @Nonnull @Override public ObservableList<GeniUrn> getComponentManagerUrns() { return componentManagerUrns; }
    @Nonnull @Override public ObservableList<String> getLinkTypes() { return linkTypes; }
    @Nonnull @Override public ObservableList<FXLinkSetting> getLinkSettings() { return linkSettings; }

    /** The setting from one interface of this link to another; created when missing. */
    @Override
    public FXLinkSetting getLinkSetting(@Nonnull RspecInterface from, @Nonnull RspecInterface to) {
        // Existing settings are matched by object identity and in the given direction only, so the
        // setting for (a, b) is a different one from the setting for (b, a).
        for (FXLinkSetting ls : linkSettings)
            if (ls.getFromIface() == from && ls.getToIface() == to)
                return ls;
        // No setting is made for an interface outside this link or for an interface paired with
        // itself. For members a and b, getLinkSetting(a, b) adds a setting on the first call and
        // returns that same one afterwards, while getLinkSetting(a, a) gives null.
        if (!interfaces.contains(from) || !interfaces.contains(to) || from == to)
            return null;
        FXLinkSetting res = new FXLinkSetting((FXRspecInterface) from, (FXRspecInterface) to);
        // Adding fires a change on the observable list, so the first lookup of a pair can notify
        // listeners.
        linkSettings.add(res);
        return res;
    }

    @Override
    public LinkSetting getLinkSettingByClientIds(@Nonnull String from, @Nonnull String to) {
        FXRspecInterface f = getInterfaceByClientId(from), t = getInterfaceByClientId(to);
        // Returns null when either client id matches no member. If several members share a client
        // id, the first one wins.
        return f == null || t == null ? null : getLinkSetting(f, t);
    }

    @Override
    public LinkSetting getLinkSettingByUniqueIds(@Nonnull String from, @Nonnull String to) {
        FXRspecInterface f = getInterfaceByUniqueId(from), t = getInterfaceByUniqueId(to);
        return f == null || t == null ? null : getLinkSetting(f, t);
    }

    @Override
    public boolean isImpaired() {
        // The link counts as impaired as soon as one setting is active. A link with no settings is
        // not impaired.
        return linkSettings.stream().anyMatch(FXLinkSetting::isActive);
    }

    void addInterface(FXRspecInterface iface) {
        // Prevents a duplicate entry when the same interface is added twice.
        if (!interfaces.contains(iface))
            interfaces.add(iface);
    }

    void removeInterface(FXRspecInterface iface) {
        interfaces.remove(iface);
        // Settings in either direction that involve the removed interface are dropped with it.
        linkSettings.removeIf(ls -> ls.getFromIface() == iface || ls.getToIface() == iface);
    }

    @Nonnull @Override public ObservableList<FXRspecInterface> getInterfaces() { return interfaces; }

    @Override
    public FXRspecInterface getInterfaceForNode(@Nonnull RspecNode node) {
        // Returns the first member whose node is this exact object, or null when none belongs to
        // it.
        return interfaces.stream().filter(i -> i.getNode() == node).findFirst().orElse(null);
    }

    @Override
    public FXRspecInterface getInterfaceByClientId(@Nonnull String clientId) {
        return interfaces.stream().filter(i -> Objects.equals(i.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public FXRspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId) {
        // Each member's unique id is recomputed for every comparison.
        return interfaces.stream().filter(i -> Objects.equals(i.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override public GeniUrn getSliverId() { return sliverId.get(); }
    @Override public void setSliverId(GeniUrn value) { sliverId.set(value); }
    @Override public void setSliverId(String value) { sliverId.set(GeniUrn.parse(value)); }
    @Override public boolean isStitched(TestbedInfoSource testbedInfoSource) { return RspecLinks.isStitched(this, testbedInfoSource); }
    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }
    @Override public String getSharedLan() { return sharedLan.get(); }
    @Override public void setSharedLan(String value) { sharedLan.set(value); }
    public StringProperty sharedLanProperty() { return sharedLan; }
    @Override public boolean isVlanTaggingEnabled() { return vlanTagging != null && vlanTagging; }
    @Override public boolean hasVlanTaggingTag() { return vlanTagging != null; }
    @Override public void setVlanTagging(Boolean value) { vlanTagging = value; }
    @Override public Integer getVlanTag() { return vlanTag.get(); }
    @Override public void setVlanTag(Integer value) { vlanTag.set(value); }
    public ObjectProperty<Integer> vlanTagProperty() { return vlanTag; }
    @Override public boolean isNoMacLearning() { return noMacLearning != null && noMacLearning; }
    @Override public boolean hasNoMacLearningTag() { return noMacLearning != null; }
    /**
     * Keeps the text form in step: true is stored as "true", and null clears both fields.
     */
    @Override public void setNoMacLearning(Boolean value) { noMacLearning = value; noMacLearningValueString = value == null ? null : value.toString(); }
    @Override public String getNoMacLeaningValueString() { return noMacLearning == null ? null : noMacLearningValueString; }

    @Override
    public void setNoMacLearning(String value) {
        noMacLearningValueString = value;
        // Any non-null text other than false, ignoring case and surrounding spaces, turns the flag
        // on. For example, " False " gives false and "yes" gives true. The text itself is stored
        // unchanged.
        noMacLearning = value == null ? null : !value.trim().equalsIgnoreCase("false");
    }

    @Override public boolean isBestEffortEnabled() { return bestEffort != null && bestEffort; }
    @Override public boolean hasBestEffortTag() { return bestEffort != null; }
    @Override public void setBestEffort(Boolean value) { bestEffort = value; }
    @Override public boolean isLinkMultiplexingEnabled() { return linkMultiplexing != null && linkMultiplexing; }
    @Override public boolean hasLinkMultiplexingTag() { return linkMultiplexing != null; }
    @Override public void setLinkMultiplexing(Boolean value) { linkMultiplexing = value; }
    @Override public boolean hasAutoShareLan() { return !autoShareLanNames.isEmpty(); }
    @Nonnull @Override public ObservableList<String> getAutoShareLanNames() { return autoShareLanNames; }
    @Override public boolean isInterswitchDisallowed() { return interswitchDisallow != null && interswitchDisallow; }
    @Override public boolean hasInterswitchDisallowTag() { return interswitchDisallow != null; }
    @Override public void setInterswitchDisallow(Boolean value) { interswitchDisallow = value; }

    /** Copies all link properties but the client id and the interfaces; link settings are matched by interface client id. */
    @Override
    public void overwritePropertiesWith(@Nonnull RspecLink o, boolean overwriteWithNull) {
        // Without overwriteWithNull, only values that o actually has are taken. With it, each
        // property handled here is replaced, and absent ones become null or empty.
        if (overwriteWithNull || o.getSliverId() != null) setSliverId(o.getSliverId());
        if (overwriteWithNull || !o.getComponentManagerUrns().isEmpty()) componentManagerUrns.setAll(o.getComponentManagerUrns());
        if (overwriteWithNull || !o.getLinkTypes().isEmpty()) linkTypes.setAll(o.getLinkTypes());
        if (overwriteWithNull || !o.getExtraXml().isEmpty()) { extraXml.clear(); extraXml.addAll(o.getExtraXml()); }
        if (overwriteWithNull || !o.getAutoShareLanNames().isEmpty()) autoShareLanNames.setAll(o.getAutoShareLanNames());
        if (overwriteWithNull || o.getSharedLan() != null) setSharedLan(o.getSharedLan());
        // For the flags, presence is tested with has...Tag. An absent tag on o therefore clears
        // the flag only under overwriteWithNull; for example, o without a vlan tagging tag and
        // overwriteWithNull set to true leaves vlanTagging null.
        if (overwriteWithNull || o.hasVlanTaggingTag()) vlanTagging = o.hasVlanTaggingTag() ? o.isVlanTaggingEnabled() : null;
        if (overwriteWithNull || o.getVlanTag() != null) setVlanTag(o.getVlanTag());
        // Goes through the string setter, so the text from o is kept along with the flag.
        if (overwriteWithNull || o.hasNoMacLearningTag()) setNoMacLearning(o.getNoMacLeaningValueString());
        if (overwriteWithNull || o.hasBestEffortTag()) bestEffort = o.hasBestEffortTag() ? o.isBestEffortEnabled() : null;
        if (overwriteWithNull || o.hasLinkMultiplexingTag()) linkMultiplexing = o.hasLinkMultiplexingTag() ? o.isLinkMultiplexingEnabled() : null;
        if (overwriteWithNull || o.hasInterswitchDisallowTag()) interswitchDisallow = o.hasInterswitchDisallowTag() ? o.isInterswitchDisallowed() : null;
        // The earlier id is taken only from another FXRspecLink that has one. Otherwise the
        // current value stays, even with overwriteWithNull.
        if (o instanceof FXRspecLink && ((FXRspecLink) o).preStitchingUniqueId != null)
            preStitchingUniqueId = ((FXRspecLink) o).preStitchingUniqueId;
        // Settings are matched by client id because o's interfaces may be different objects from
        // this link's. A setting whose interfaces have no namesakes here is skipped. A missing
        // setting is first created by getLinkSetting and then made the same as o's.
        for (LinkSetting ls : o.getLinkSettings()) {
            FXRspecInterface from = getInterfaceByClientId(ls.getFromIface().getClientId());
            FXRspecInterface to = getInterfaceByClientId(ls.getToIface().getClientId());
            if (from != null && to != null)
                getLinkSetting(from, to).setSameAs(ls);
        }
    }

    @Override
    public String toString() { return getClientId(); }
}
