/*
 * Models one link of a BasicModelRspec: its interfaces, per-direction link settings between them,
 * component manager URNs, link types, extra XML and a set of optional flags. Interfaces join and
 * leave through the package-private add and remove methods, which BasicRspecInterface calls while
 * binding or deleting; removing an interface also drops each setting that refers to it. Settings
 * can be found by interface identity, client id or unique id, and isImpaired reports whether any
 * of them holds a value. Each optional flag is a nullable Boolean: has...Tag tests it for null and
 * is...Enabled treats null as false. overwritePropertiesWith copies all of this from another link
 * of any RspecLink class.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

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

import javax.annotation.Nonnull;

/** Link of a BasicModelRspec. The list getters hand out the live lists. */
public class BasicRspecLink implements RspecLink {
    private final BasicModelRspec modelRspec;
    private String clientId;
    private GeniUrn sliverId;
    private final List<GeniUrn> componentManagerUrns = new ArrayList<>();
    private final List<String> linkTypes = new ArrayList<>();
    private final List<BasicRspecInterface> interfaces = new ArrayList<>();
    private final List<BasicLinkSetting> linkSettings = new ArrayList<>();
    private final List<ExtraXml> extraXml = new ArrayList<>();
    private final List<String> autoShareLanNames = new ArrayList<>();
    /**
     * sharedLan and vlanTag are null when unset; the Boolean fields below use null for no tag and
     * true or false for a tag with that value.
     */
    private String sharedLan;
    private Boolean vlanTagging;
    private Integer vlanTag;
    private Boolean noMacLearning;
    /**
     * Raw text of the no-MAC-learning value, kept so it can be given back as written; both setters
     * keep it in step with noMacLearning.
     */
    private String noMacLearningValueString;
    private Boolean bestEffort;
    private Boolean linkMultiplexing;
    private Boolean interswitchDisallow;

    public BasicRspecLink(BasicModelRspec modelRspec, String clientId) {
        this.modelRspec = modelRspec;
        this.clientId = clientId;
    }

    @Nonnull @Override public BasicModelRspec getRspec() { return modelRspec; }

    @Nonnull
    @Override
    public String getUniqueId() {
        // The id comes from the client id and the text of each component manager URN, with null
        // passed as the unique-id part. It is recomputed on each call, so it follows any change to
        // those values.
        return BasicStringRspec.makeUniqueLinkId(clientId, null, componentManagerUrns.stream().map(GeniUrn::getValue).collect(Collectors.toList()));
    }

    @Override public String getClientId() { return clientId; }
    @Override public void setClientId(String clientId) { this.clientId = clientId; }
    @Nonnull @Override public List<GeniUrn> getComponentManagerUrns() { return componentManagerUrns; }
    @Nonnull @Override public List<String> getLinkTypes() { return linkTypes; }
    @Nonnull @Override public List<BasicLinkSetting> getLinkSettings() { return linkSettings; }

    @Override
    public BasicLinkSetting getLinkSetting(@Nonnull RspecInterface from, @Nonnull RspecInterface to) {
        // Matching is by object identity and by direction: a setting from A to B is not found when
        // asking from B to A.
        for (BasicLinkSetting ls : linkSettings)
            if (ls.getFromIface() == from && ls.getToIface() == to)
                return ls;
        return null;
    }

    /** Gives the setting from one interface of this link to another, creating it when missing. */
    public BasicLinkSetting getOrCreateLinkSetting(@Nonnull RspecInterface from, @Nonnull RspecInterface to) {
        // Repeated calls with the same pair return the same object, so this method adds at most
        // one setting per direction.
        BasicLinkSetting res = getLinkSetting(from, to);
        if (res == null) {
            res = new BasicLinkSetting(from, to);
            linkSettings.add(res);
        }
        return res;
    }

    @Override
    public LinkSetting getLinkSettingByClientIds(@Nonnull String from, @Nonnull String to) {
        for (BasicLinkSetting ls : linkSettings)
            if (Objects.equals(ls.getFromIface().getClientId(), from) && Objects.equals(ls.getToIface().getClientId(), to))
                return ls;
        return null;
    }

    @Override
    public LinkSetting getLinkSettingByUniqueIds(@Nonnull String from, @Nonnull String to) {
        for (BasicLinkSetting ls : linkSettings)
            if (Objects.equals(ls.getFromIface().getUniqueId(), from) && Objects.equals(ls.getToIface().getUniqueId(), to))
                return ls;
        return null;
    }

    @Override
    public boolean isImpaired() {
        // Example: two settings, one with only packet loss set, make the link impaired. A setting
        // with only shownIfNotActive set does not count.
        return linkSettings.stream().anyMatch(BasicLinkSetting::isActive);
    }

    /**
     * Used by BasicRspecInterface while binding. The contains check keeps an interface listed once
     * even if it is added again.
     */
    void addInterface(BasicRspecInterface iface) {
        if (!interfaces.contains(iface))
            interfaces.add(iface);
    }

    void removeInterface(BasicRspecInterface iface) {
        interfaces.remove(iface);
        // Dropping its settings here keeps every setting pointing at interfaces still on the link.
        linkSettings.removeIf(ls -> ls.getFromIface() == iface || ls.getToIface() == iface);
    }

    @Nonnull @Override public List<BasicRspecInterface> getInterfaces() { return interfaces; }

    @Override
    public BasicRspecInterface getInterfaceForNode(@Nonnull RspecNode node) {
        // Returns the first interface whose node is this very object, or null. A node with two
        // interfaces on the link yields only the earlier one.
        return interfaces.stream().filter(i -> i.getNode() == node).findFirst().orElse(null);
    }

    @Override
    public BasicRspecInterface getInterfaceByClientId(@Nonnull String clientId) {
        return interfaces.stream().filter(i -> Objects.equals(i.getClientId(), clientId)).findFirst().orElse(null);
    }

    @Override
    public BasicRspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId) {
        return interfaces.stream().filter(i -> Objects.equals(i.getUniqueId(), uniqueId)).findFirst().orElse(null);
    }

    @Override public GeniUrn getSliverId() { return sliverId; }
    @Override public void setSliverId(GeniUrn sliverId) { this.sliverId = sliverId; }
    @Override public void setSliverId(String sliverId) { this.sliverId = GeniUrn.parse(sliverId); }

    @Override
    public boolean isStitched(TestbedInfoSource testbedInfoSource) {
        return RspecLinks.isStitched(this, testbedInfoSource);
    }

    @Nonnull @Override public List<ExtraXml> getExtraXml() { return extraXml; }
    @Override public String getSharedLan() { return sharedLan; }
    @Override public void setSharedLan(String sharedLan) { this.sharedLan = sharedLan; }
    /**
     * Example: null gives enabled false and tag false; Boolean.FALSE gives enabled false and tag
     * true; Boolean.TRUE gives both true.
     */
    @Override public boolean isVlanTaggingEnabled() { return vlanTagging != null && vlanTagging; }
    @Override public boolean hasVlanTaggingTag() { return vlanTagging != null; }
    @Override public void setVlanTagging(Boolean value) { vlanTagging = value; }
    @Override public Integer getVlanTag() { return vlanTag; }
    @Override public void setVlanTag(Integer vlanTag) { this.vlanTag = vlanTag; }
    @Override public boolean isNoMacLearning() { return noMacLearning != null && noMacLearning; }
    @Override public boolean hasNoMacLearningTag() { return noMacLearning != null; }
    /**
     * Storing the Boolean's text keeps the raw value in step, so copying through
     * getNoMacLeaningValueString gives back "true" or "false".
     */
    @Override public void setNoMacLearning(Boolean value) { noMacLearning = value; noMacLearningValueString = value == null ? null : value.toString(); }
    /**
     * Gives null whenever no tag is set, whatever string was stored before.
     */
    @Override public String getNoMacLeaningValueString() { return noMacLearning == null ? null : noMacLearningValueString; }

    /** Keeps the text as written (e.g. "" or "true"); any value other than "false" turns no-MAC-learning on. */
    @Override
    public void setNoMacLearning(String value) {
        noMacLearningValueString = value;
        // Examples: "" and "yes" give true, " FALSE " gives false after trim and the
        // case-insensitive compare, and null clears the tag and the text.
        noMacLearning = value == null ? null : !value.trim().equalsIgnoreCase("false");
    }

    @Override public boolean isBestEffortEnabled() { return bestEffort != null && bestEffort; }
    @Override public boolean hasBestEffortTag() { return bestEffort != null; }
    @Override public void setBestEffort(Boolean value) { bestEffort = value; }
    @Override public boolean isLinkMultiplexingEnabled() { return linkMultiplexing != null && linkMultiplexing; }
    @Override public boolean hasLinkMultiplexingTag() { return linkMultiplexing != null; }
    @Override public void setLinkMultiplexing(Boolean value) { linkMultiplexing = value; }
    @Override public boolean hasAutoShareLan() { return !autoShareLanNames.isEmpty(); }
    @Nonnull @Override public List<String> getAutoShareLanNames() { return autoShareLanNames; }
    @Override public boolean isInterswitchDisallowed() { return interswitchDisallow != null && interswitchDisallow; }
    @Override public boolean hasInterswitchDisallowTag() { return interswitchDisallow != null; }
    @Override public void setInterswitchDisallow(Boolean value) { interswitchDisallow = value; }

    /** Copies all link properties but the client id and interfaces (link settings are matched by interface client id). */
    @Override
    public void overwritePropertiesWith(@Nonnull RspecLink o, boolean overwriteWithNull) {
        if (overwriteWithNull || o.getSliverId() != null) sliverId = o.getSliverId();
        if (overwriteWithNull || !o.getComponentManagerUrns().isEmpty()) { componentManagerUrns.clear(); componentManagerUrns.addAll(o.getComponentManagerUrns()); }
        if (overwriteWithNull || !o.getLinkTypes().isEmpty()) { linkTypes.clear(); linkTypes.addAll(o.getLinkTypes()); }
        if (overwriteWithNull || !o.getExtraXml().isEmpty()) { extraXml.clear(); extraXml.addAll(o.getExtraXml()); }
        if (overwriteWithNull || !o.getAutoShareLanNames().isEmpty()) { autoShareLanNames.clear(); autoShareLanNames.addAll(o.getAutoShareLanNames()); }
        if (overwriteWithNull || o.getSharedLan() != null) sharedLan = o.getSharedLan();
        // With overwriteWithNull true and no tag on o, this stores null and clears the tag;
        // otherwise o's boolean value is copied.
        if (overwriteWithNull || o.hasVlanTaggingTag()) vlanTagging = o.hasVlanTaggingTag() ? o.isVlanTaggingEnabled() : null;
        if (overwriteWithNull || o.getVlanTag() != null) vlanTag = o.getVlanTag();
        // Goes through the String setter with o's raw text, so a written form such as "" is kept;
        // null text clears the tag.
        if (overwriteWithNull || o.hasNoMacLearningTag()) setNoMacLearning(o.getNoMacLeaningValueString());
        if (overwriteWithNull || o.hasBestEffortTag()) bestEffort = o.hasBestEffortTag() ? o.isBestEffortEnabled() : null;
        if (overwriteWithNull || o.hasLinkMultiplexingTag()) linkMultiplexing = o.hasLinkMultiplexingTag() ? o.isLinkMultiplexingEnabled() : null;
        if (overwriteWithNull || o.hasInterswitchDisallowTag()) interswitchDisallow = o.hasInterswitchDisallowTag() ? o.isInterswitchDisallowed() : null;
        // Settings are matched to this link's interfaces by client id, so they carry over between
        // links of different model types. A setting with an end that has no interface here under
        // that client id is skipped. Settings not present in o are left in place. This link's
        // interfaces must already be bound for any setting to carry over.
        for (LinkSetting ls : o.getLinkSettings()) {
            BasicRspecInterface from = getInterfaceByClientId(ls.getFromIface().getClientId());
            BasicRspecInterface to = getInterfaceByClientId(ls.getToIface().getClientId());
            if (from != null && to != null)
                getOrCreateLinkSetting(from, to).setSameAs(ls);
        }
    }

    @Override
    public String toString() { return clientId; }
}
