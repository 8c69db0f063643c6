/*
 * Declares a link or LAN of an RSpec model: its ids, component managers, link types, per-direction
 * link settings, member interfaces, and boolean tags for VLAN tagging, no MAC learning, best
 * effort, link multiplexing and interswitch disallow. Most tags come as a has...Tag query, an
 * is... query and a setter that takes a nullable Boolean. RspecLinks.isStitched decides stitching
 * only from getComponentManagerUrns and getLinkTypes, with an optional TestbedInfoSource to tell
 * testbeds apart.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A link (or LAN) of an RSpec, joining the interfaces of its nodes. */
public interface RspecLink {
    @Nonnull ModelRspec getRspec();
    @Nonnull String getUniqueId();
    @Nullable String getClientId();
    void setClientId(@Nullable String clientId);
    @Nonnull List<GeniUrn> getComponentManagerUrns();
    @Nonnull List<String> getLinkTypes();
    @Nonnull List<? extends LinkSetting> getLinkSettings();
    /**
     * Three lookups of the setting for the direction from one interface to another: by interface
     * objects, by client ids, or by unique ids. Each may return null.
     */
    @Nullable LinkSetting getLinkSetting(@Nonnull RspecInterface fromIface, @Nonnull RspecInterface toIface);
    @Nullable LinkSetting getLinkSettingByClientIds(@Nonnull String fromIface, @Nonnull String toIface);
    @Nullable LinkSetting getLinkSettingByUniqueIds(@Nonnull String fromIface, @Nonnull String toIface);
    boolean isImpaired();
    @Nonnull List<? extends RspecInterface> getInterfaces();
    @Nullable RspecInterface getInterfaceForNode(@Nonnull RspecNode node);
    @Nullable RspecInterface getInterfaceByClientId(@Nonnull String clientId);
    @Nullable RspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId);
    @Nullable GeniUrn getSliverId();
    void setSliverId(@Nullable GeniUrn sliverId);
    void setSliverId(@Nullable String sliverId);
    /** A link is stitched when it spans several testbeds (only lan/vlan links can be). */
    boolean isStitched(@Nullable TestbedInfoSource testbedInfoSource);
    @Nonnull List<ExtraXml> getExtraXml();
    @Nullable String getSharedLan();
    void setSharedLan(@Nullable String sharedLanName);
    boolean isVlanTaggingEnabled();
    boolean hasVlanTaggingTag();
    void setVlanTagging(@Nullable Boolean value);
    @Nullable Integer getVlanTag();
    void setVlanTag(@Nullable Integer vlanTag);
    boolean isNoMacLearning();
    boolean hasNoMacLearningTag();
    void setNoMacLearning(@Nullable Boolean value);
    /**
     * Pairs with the String overload of setNoMacLearning, beside the Boolean overload above.
     */
    @Nullable String getNoMacLeaningValueString();
    void setNoMacLearning(@Nullable String value);
    boolean isBestEffortEnabled();
    boolean hasBestEffortTag();
    void setBestEffort(@Nullable Boolean value);
    boolean isLinkMultiplexingEnabled();
    boolean hasLinkMultiplexingTag();
    void setLinkMultiplexing(@Nullable Boolean value);
    boolean hasAutoShareLan();
    @Nonnull List<String> getAutoShareLanNames();
    boolean isInterswitchDisallowed();
    boolean hasInterswitchDisallowTag();
    void setInterswitchDisallow(@Nullable Boolean value);
    void overwritePropertiesWith(@Nonnull RspecLink otherLink, boolean overwriteWithNull);
}
