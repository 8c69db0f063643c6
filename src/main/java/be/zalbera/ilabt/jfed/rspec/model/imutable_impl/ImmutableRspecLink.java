/*
 * Holds a read-only copy of an RSpec link, built from any RspecLink and attached to a given
 * ImmutableModelRspec. The constructor copies plain values, wraps list values in unmodifiable
 * copies and stores each optional boolean tag as a three-state Boolean. It then binds the
 * interfaces: it reuses those already present in the new model or creates new ones owned by this
 * link, and rebuilds the link settings against those copies. Every setter and mutator throws
 * UnsupportedOperationException, so state is fixed once construction ends; lookups are linear
 * scans over the copied lists.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmutableRspecLink implements RspecLink {
    private final static Logger LOG = LoggerFactory.getLogger(ImmutableRspecLink.class);
    
    /**
     * Unmodifiable copy of the original's extra XML, or null if the original returned null.
     */
    protected final List<ExtraXml> extraXml;
    private final List<GeniUrn> componentManagerUrns;
    private final List<String> linkTypes;
    private final List<ImmutableRspecInterface> interfaces;
    /**
     * Settings whose endpoints are the interface objects in this link's own interface list, never
     * the original's, so identity comparisons in getLinkSetting work.
     */
    private final List<ImmutableLinkSetting> linkSettings;
    private final String clientId;
    private final GeniUrn sliverId;
    private final String sharedLanName;

    /**
     * The model this copy belongs to; new interfaces created by the constructor are attached to it
     * as well.
     */
    @Nonnull
    private final ImmutableModelRspec modelRspec;
    
    private final List<String> autoSharedLanNames;
    
    //these Boolean fields can be null (=tag not present), this has 3 states. In this way we preserve the orig semantics exactly
    private final Boolean vlanTagging;
    /**
     * Copied as returned by the original with no has-tag check; null means no tag.
     */
    private final Integer vlanTag;
    private final Boolean noMacLearning;
    private final Boolean linkMultiplexing;
    private final Boolean bestEffort;
    private final Boolean interswitchDisallow;
    /**
     * Raw value text of the no-MAC-learning tag, kept only when that tag is present, otherwise
     * null.
     */
    private final String noMacLearningValueString;
    
    
    /**
     * @return new unmodifiable copy of the list, or null when input was null
     */
    private static <T> List<T> listInit(List<T> orig) { //TODO move to a copy util class?
        // A null input stays null instead of becoming an empty list, so callers that return null
        // lists keep that through the copy.
        if (orig == null) {
            return null;
        }else{
            // Copying before wrapping means later changes to the original list do not show through
            // this link.
            return Collections.unmodifiableList(new ArrayList<>(orig));
        }
    }
    
    public ImmutableRspecLink(@Nonnull ImmutableModelRspec newModelRspec, @Nonnull RspecLink orig){
        // Must be assigned first, because the interface loop below passes getRspec() to new
        // interfaces.
        this.modelRspec = newModelRspec;
        
        // clientId and the component manager URNs must be set before the interface loop, because
        // the error message there calls getUniqueId, which reads both.
        this.clientId = orig.getClientId();
        this.extraXml = listInit(orig.getExtraXml());
        this.sliverId = orig.getSliverId();
        this.componentManagerUrns = listInit(orig.getComponentManagerUrns()); // immutable GeniUrn
        this.linkTypes = listInit(orig.getLinkTypes()); // string
        this.sharedLanName = orig.getSharedLan();
        this.autoSharedLanNames = listInit(orig.getAutoShareLanNames());
        // Example: a source without the tag gives null, while a tag whose value is false gives
        // FALSE, so hasVlanTaggingTag is true and isVlanTaggingEnabled is false.
        this.vlanTagging = orig.hasVlanTaggingTag() ? orig.isVlanTaggingEnabled() : null;
        this.vlanTag = orig.getVlanTag(); // immutable integer
        this.noMacLearning = orig.hasNoMacLearningTag() ? orig.isNoMacLearning() : null;
        this.noMacLearningValueString = orig.hasNoMacLearningTag() ? orig.getNoMacLeaningValueString() : null;
        this.bestEffort = orig.hasBestEffortTag() ? orig.isBestEffortEnabled(): null;
        this.linkMultiplexing = orig.hasLinkMultiplexingTag() ? orig.isLinkMultiplexingEnabled() : null;
        this.interswitchDisallow = orig.hasInterswitchDisallowTag() ? orig.isInterswitchDisallowed() : null;
        
        List<ImmutableRspecInterface> copiedInterfaces = new ArrayList<>();
        for (RspecInterface origInterface : orig.getInterfaces()) {
            // A non-null result means the new model already holds a copy of this interface, for
            // example one made while copying its node.
            ImmutableRspecInterface copiedIface = newModelRspec.getInterfaceByClientId(origInterface.getClientId());
            if (copiedIface != null) {
                // A copy bound to this same link is only logged and bound again. A copy bound to a
                // different link aborts construction with IllegalStateException.
                if (copiedIface.isLinkBound()){
                    //already bound, either by direct binding in new or new binding in old
                    // we have to check what that binding was
                    
                    if (copiedIface.getLink() == this) {
                        //was already bound with this link. We can ignore the
                        //(illogical, bug in orig?) double binding
                        LOG.warn("The interface " + copiedIface.getUniqueId() + " was already bound to link " + copiedIface.getLink().getUniqueId() + " and that binding occurred again. (will ignore, as that is safe.)");
                    }else {
                        //we are binding to another link -> error!
                        throw new IllegalStateException("The interface " + copiedIface.getUniqueId() + " was already bound to link " + copiedIface.getLink().getUniqueId() + " but it also needed to be bound to link " + this.getUniqueId());
                    }
                }
                
                // Runs both for an unbound copy and for one already bound to this link.
                copiedIface.bindLink(this);
            }else {
                //this interface was not bound to a node yet, we can create a new bound one

                //NOTE: as new of same binding is OK, new of opposite binding is OK
                //  -> no need for that extra test...
                
                copiedIface = new ImmutableRspecInterface(this.getRspec(), null, this, origInterface);
            }
            copiedInterfaces.add(copiedIface);
        }
        // Must be assigned before the link-setting loop, since getInterfaceByClientId scans this
        // field.
        this.interfaces = Collections.unmodifiableList(copiedInterfaces);
        
        List<ImmutableLinkSetting> copiedLinkSetting = new ArrayList<>();
        for (LinkSetting origLinkSetting : orig.getLinkSettings()) {
            // Endpoints are resolved by client id among this link's copied interfaces, not the
            // original objects; the first match wins if client ids repeat.
            ImmutableRspecInterface fromIface = this.getInterfaceByClientId(origLinkSetting.getFromIface().getClientId());
            ImmutableRspecInterface toIface = this.getInterfaceByClientId(origLinkSetting.getToIface().getClientId());

            // These checks run only when assertions are enabled.
            assert fromIface != null;
            assert toIface != null;
            ImmutableLinkSetting copiedSetting = new ImmutableLinkSetting(fromIface, toIface, origLinkSetting);
            copiedLinkSetting.add(copiedSetting);
        }
        this.linkSettings = Collections.unmodifiableList(copiedLinkSetting);
    }

    @Override
    public void overwritePropertiesWith(@Nonnull RspecLink otherLink, boolean overwriteWithNull) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public ImmutableModelRspec getRspec() {
        return modelRspec;
    }

    @Override
    @Nonnull
    public String getUniqueId() {
        // Recomputed on every call from the client id and the component manager URN strings; the
        // second argument is always null.
        return BasicStringRspec.makeUniqueLinkId(clientId, null, getComponentManagerUrnStrings());
    }

    @Nonnull
    public List<String> getComponentManagerUrnStrings(){
        // Builds a new list on each call, so changes to it do not affect this link.
        return componentManagerUrns.stream().map(GeniUrn::getValue).collect(Collectors.toList());
    }

    @Override
    @Nullable
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(@Nullable String value) {
        throw new UnsupportedOperationException();
    }

    @Nonnull //but can be empty!
    @Override
    public List<GeniUrn> getComponentManagerUrns() {
        return componentManagerUrns;
    }


    @Nonnull //but can be empty!
    @Override
    public List<String> getLinkTypes() {
        return linkTypes;
    }

    @Nonnull
    @Override
    public List<? extends LinkSetting> getLinkSettings() {
        return linkSettings;
    }

    @Nullable //when link-setting not found
    @Override
    public ImmutableLinkSetting getLinkSetting(@Nonnull RspecInterface fromIface, @Nonnull RspecInterface toIface) {
        // Lookups compare by reference, so both interfaces must be this model's immutable copies;
        // these assertions check that when enabled.
        assert fromIface != null;
        assert fromIface instanceof ImmutableRspecInterface;
        assert toIface != null;
        assert toIface instanceof ImmutableRspecInterface;
        assert fromIface.getRspec() == this.getRspec();
        assert toIface.getRspec() == this.getRspec();

        for (ImmutableLinkSetting ls : linkSettings) {
            // Direction matters: a setting from A to B is not returned for a query from B to A.
            // Returns the first match.
            if (ls.getFromIface() == fromIface && ls.getToIface() == toIface) {
                return ls;
            }
        }
       
        return null;
    }

    @Nullable //when link-setting not found
    @Override
    public ImmutableLinkSetting getLinkSettingByClientIds(@Nonnull String fromIfaceName, @Nonnull String toIfaceName) {
        for (ImmutableLinkSetting ls : linkSettings) {
            // Objects.equals lets a null client id match a null name.
            if (Objects.equals(ls.getFromIface().getClientId(), fromIfaceName) && Objects.equals(ls.getToIface().getClientId(), toIfaceName)) {
                return ls;
            }
        }

        return null;
    }

    @Nullable //when link-setting not found
    @Override
    public ImmutableLinkSetting getLinkSettingByUniqueIds(@Nonnull String fromIfaceName, @Nonnull String toIfaceName) {
        for (ImmutableLinkSetting ls : linkSettings) {
            if (Objects.equals(ls.getFromIface().getUniqueId(), fromIfaceName) && Objects.equals(ls.getToIface().getUniqueId(), toIfaceName)) {
                return ls;
            }
        }

        return null;
    }

    @Override
    public boolean isImpaired() {
        // Returns true at the first active setting; an empty list gives false.
        synchronized (linkSettings) {
            //check if active impairment is on for this link
            for (ImmutableLinkSetting ls : linkSettings) {
                if (ls.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean addInterface(@Nonnull RspecInterface iface){
        throw new UnsupportedOperationException();
    }
    protected boolean removeInterface(@Nonnull RspecInterface iface){
        throw new UnsupportedOperationException();
    }

    @Nonnull //but can be empty if link has no interfaces (weird)
    @Override
    public List<ImmutableRspecInterface> getInterfaces() {
        return interfaces;
    }

    @Nullable
    @Override
    public ImmutableRspecInterface getInterfaceForNode(@Nonnull RspecNode node){
        // Only checked when assertions are enabled; matching is by reference, so a node from
        // another model never matches.
        assert node instanceof ImmutableRspecNode;
        for (ImmutableRspecInterface iface : interfaces) {
            if (iface.getNode() == node) {
                return iface;
            }
        }
        return null;

    }

    @Nullable //when interface not found
    @Override
    public ImmutableRspecInterface getInterfaceByClientId(@Nonnull String clientId) {
        for (ImmutableRspecInterface iface : interfaces) {
            if (Objects.equals(iface.getClientId(), clientId)) {
                return iface;
            }
        }
        return null;
    }

    @Nullable //when interface not found
    @Override
    public ImmutableRspecInterface getInterfaceByUniqueId(@Nonnull String uniqueId) {
        for (ImmutableRspecInterface iface : interfaces) {
            if (Objects.equals(iface.getUniqueId(), uniqueId)) {
                return iface;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public GeniUrn getSliverId() {
        return sliverId;
    }

    @Override
    public void setSliverId(@Nullable GeniUrn sliverId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSliverId(@Nullable String sliverId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStitched(@Nullable TestbedInfoSource testbedInfoSource) {
        // A link with zero or one component manager is never stitched.
        if (getComponentManagerUrns().size() < 2) {
            return false;
        }else{
            // Example: ["lan"] or ["VLAN"] go on to the testbed check, ["ethernet"] and
            // ["lan","vlan"] return false, and an empty type list also goes on.
            if (getLinkTypes().size() > 1 ||
                    ( getLinkTypes().size() == 1 &&
                      (!getLinkTypes().get(0).equalsIgnoreCase("lan"))  &&
                      (!getLinkTypes().get(0).equalsIgnoreCase("vlan")) )){
                return false;
            }else{
                // Without a testbed source the link is assumed stitched (the return true at the
                // end).
                if (testbedInfoSource != null) {
                    //there are multiple CMs that have equal linkTypes, check what testbed they are in
                    
                    //find server for each CM urn
                    Server firstServer = null;
                    for (GeniUrn urn : getComponentManagerUrns()) {
                        // The URN may match a top-level authority, and a top-level match is
                        // preferred.
                        Server server = testbedInfoSource.getByUrn(urn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_TOPLEVEL);
                        if (server == null) {
                            // One unknown authority is enough to treat the link as stitched.
                            LOG.warn("Authority not found for " + urn + " during stitch check -> falling back to assuming link is stitched");
                            return true;
                        }
                        // The first server found is the reference. Example: URNs that resolve to
                        // servers with the same default component manager URN give false; a
                        // second, different one gives true at once.
                        if (firstServer == null) {
                            firstServer = server;
                        } else {
                            //is the current testbed different?
                            if (!Objects.equals(firstServer.getDefaultComponentManagerUrn(), server.getDefaultComponentManagerUrn())) {
                                //now we know it is stitched!
                                return true;
                            }
                        }

                    } //for all urns isStitched test
                    //not stitched
                    return false;
                }
                
                return true;
            }
        }
    }
    
    @Nonnull
    @Override
    public List<ExtraXml> getExtraXml() {
        return extraXml;
    }

    @Override
    @Nullable
    public String getSharedLan() {
        return this.sharedLanName;
    }

    @Override
    public void setSharedLan(@Nullable String sharedLanName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isVlanTaggingEnabled() {
        // Both an absent tag (null) and a tag set to false give false; use hasVlanTaggingTag to
        // tell them apart.
        return vlanTagging != null && vlanTagging;
    }

    @Override
    public boolean hasVlanTaggingTag() {
        return vlanTagging != null;
    }

    @Override
    public void setVlanTagging(@Nullable Boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Integer getVlanTag() {
        // Null when no VLAN tag was set in the source link.
        return vlanTag;
    }

    @Override
    public void setVlanTag(@Nullable Integer vlanTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNoMacLearning() {
        // Absent tag and false both give false.
        return noMacLearning != null && noMacLearning;
    }

    @Override
    public boolean hasNoMacLearningTag() {
        return noMacLearning != null;
    }

    @Override
    public void setNoMacLearning(@Nullable Boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String getNoMacLeaningValueString(){
        // Checking the Boolean rather than the string keeps this consistent with
        // hasNoMacLearningTag.
        if (noMacLearning == null) {
            return null; //tag not present
        }else{
            return noMacLearningValueString;
        }
    }

    @Override
    public void setNoMacLearning(@Nullable String value){
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBestEffortEnabled() {
        // Absent tag and false both give false.
        return bestEffort != null && bestEffort;
    }

    @Override
    public boolean hasBestEffortTag() {
        return bestEffort != null;
    }

    @Override
    public void setBestEffort(@Nullable Boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLinkMultiplexingEnabled() {
        // Absent tag and false both give false.
        return linkMultiplexing != null && linkMultiplexing;
    }

    @Override
    public boolean hasLinkMultiplexingTag() {
        return linkMultiplexing != null;
    }

    @Override
    public void setLinkMultiplexing(@Nullable Boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasAutoShareLan() {
        // True when the copied name list holds at least one entry.
        return !autoSharedLanNames.isEmpty();
    }

    @Nonnull
    @Override
    public List<String> getAutoShareLanNames() {
        return autoSharedLanNames;
    }

    @Override
    public boolean isInterswitchDisallowed() {
        // Absent tag and false both give false; hasInterswitchDisallowTag tells them apart.
        return interswitchDisallow != null && interswitchDisallow;
    }

    @Override
    public boolean hasInterswitchDisallowTag(){
        return interswitchDisallow != null;
    }

    @Override
    public void setInterswitchDisallow(@Nullable Boolean value){
        throw new UnsupportedOperationException();
    }

}
