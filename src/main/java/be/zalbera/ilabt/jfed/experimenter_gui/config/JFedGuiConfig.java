/*
 * Defines the contract the experimenter GUI queries for feature flags, resource classes, resource
 * matching for RSpec nodes and servers, and live per-server data exposed as JavaFX observable
 * lists and properties. Each boolean feature switch is a default method that reads a named flag
 * and counts only an explicit TRUE as on. The convenience lookup overloads forward to the
 * three-argument findBestResource and findAllPossibleResources, passing null for an omitted
 * resource class or override server. Per-server data is pushed in by setters keyed by server id.
 * The nested HardwareTypeInfo and ComponentInfo are value types with final fields whose identity
 * rests only on a name or URN.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface JFedGuiConfig {

    // known string flags:
    String FLAG_ESPEC = "espec";
    String FLAG_SHOW_TUTORIAL_BUTTON = "showTutorialButton";
    String FLAG_SLA_AVAILABLE = "slaAvailable";
    String FLAG_QOE_REPORTING = "reportQOE";
    String FLAG_SHOW_REPUTATION = "showReputation";
    String FLAG_DISABLE_EXP_DELETE = "disableExperimentDelete";
    String FLAG_DISABLE_EXP_ACTION = "disableExperimentAction";
    String FLAG_DISABLE_EXP_RENEW = "disableExperimentRenew";
    String FLAG_DISABLE_EXP_START = "disableExperimentStart";
    String FLAG_DISABLE_PREFERENCES = "disablePreferences";

    boolean hasFlag(String flagName);

    /**
     * Typed flag getters return null when there is no value; the default switches below rely on
     * that and treat null as off.
     */
    @Nullable Boolean getBooleanFlag(String flagName);
    @Nullable String getStringFlag(String flagName);
    @Nullable Integer getIntegerFlag(String flagName);
    @Nullable Long getLongFlag(String flagName);

    @Nullable GtsConfig getGtsConfig();

    /**
     * Objects.equals with Boolean.TRUE first yields true only for an explicit TRUE, so a null or
     * missing flag gives false instead of the NullPointerException that unboxing would throw.
     */
    default boolean isShowTutorialButtonEnabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_SHOW_TUTORIAL_BUTTON));
    }

    default boolean isEspecEnabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_ESPEC));
    }

    default boolean isSlaAvailable() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_SLA_AVAILABLE));
    }

    default boolean isQOEReportingEnabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_QOE_REPORTING));
    }

    default boolean isShowReputationEnabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_SHOW_REPUTATION));
    }

    /**
     * The disable flags invert the meaning: with the flag absent or null the method returns false,
     * so the action stays enabled by default.
     */
    default boolean isExperimentDeleteDisabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_DISABLE_EXP_DELETE));
    }

    default boolean isExperimentActionDisabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_DISABLE_EXP_ACTION));
    }

    default boolean isExperimentRenewDisabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_DISABLE_EXP_RENEW));
    }

    default boolean isExperimentStartDisabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_DISABLE_EXP_START));
    }

    default boolean isPreferencesDisabled() {
        return Objects.equals(Boolean.TRUE, getBooleanFlag(FLAG_DISABLE_PREFERENCES));
    }

    @Nullable ResourceClass getResourceClass(String resourceClassId);

    @Nonnull Collection<ResourceClass> getResourceClasses();

    @Nonnull List<TriggeredMessage> getTriggeredMessages();

    @Nonnull ResourceType getResourceType(@Nonnull ResourceClass resourceClass);

    @Nonnull Collection<ResourceClass> getResourceClassesByType(@Nonnull ResourceType resourceType);

    @Nullable ResourceClass getDefaultResourceClass();

    @Nonnull List<Server> getBindableServers();
    @Nonnull List<Server> getAllServersInVisibleResources();
    @Nonnull List<Server> getHiddenServers();

    @Nullable ResourceClass findBestResourceClass(@Nonnull RspecNode node);

    @Nonnull List<ResourceClass> findAllPossibleResourceClasses(@Nonnull RspecNode node);

    @Nonnull List<Resource> findAllPossibleResources(@Nonnull Server server);

    @Nonnull List<ResourceClass> findAllPossibleResourceClasses(@Nonnull Server server);

    /**
     * Core matching method that every findBestResource overload below forwards to; a null resource
     * class or a null overrideServer is the value the shorter overloads pass when the caller omits
     * it.
     */
    @Nullable Resource findBestResource(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideServer);

    @Nonnull List<Resource> findAllPossibleResources(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideServer);

    /**
     * Groups resource classes for display; each constant carries a fixed human-readable label
     * returned by getFriendlyName, for example VM gives "VMs".
     */
    enum ResourceType {
        RAW_PC("Bare Metal"), VM("VMs"), OTHER("Other");

        private final String friendlyName;

        ResourceType(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return friendlyName;
        }
    }

    /**
     * Each overload in this group fills the omitted arguments with null and delegates, so
     * implementations only have to handle the two three-argument methods.
     */
    @Nullable default Resource findBestResource(@Nullable ResourceClass resourceClass, RspecNode node) {
        return findBestResource(resourceClass, node, null);
    }
    /**
     * Despite the singular name, this and the other findAllPossibleResource overloads return the
     * list from findAllPossibleResources.
     */
    @Nonnull default List<Resource> findAllPossibleResource(@Nullable ResourceClass resourceClass, RspecNode node) {
        return findAllPossibleResources(resourceClass, node, null);
    }
    /**
     * overrideComponentManager is passed straight through as the overrideServer argument.
     */
    @Nullable default Resource findBestResource(RspecNode node, @Nullable Server overrideComponentManager) {
        return findBestResource(null, node, overrideComponentManager);
    }
    @Nonnull default List<Resource> findAllPossibleResource(RspecNode node, @Nullable Server overrideComponentManager) {
        return findAllPossibleResources(null, node, overrideComponentManager);
    }
    @Nullable default Resource findBestResource(RspecNode node) {
        return findBestResource(null, node, null);
    }
    @Nonnull default List<Resource> findAllPossibleResource(RspecNode node) {
        return findAllPossibleResources(null, node, null);
    }

    @Nullable Resource getDefaultResource(ResourceClass resourceClass);

    @Nullable Boolean getNodeExclusivity(GeniUrn componentManagerUrn, String nodeId);

    /**
     * The two factories map a boolean the opposite way round: getScopeForAvailable(true) gives
     * AVAILABLE_ONLY while getScopeForAll(true) gives ALL, and getScopeForAvailable(false) gives
     * ALL.
     */
    enum Scope {
        ALL, AVAILABLE_ONLY;

        public static Scope getScopeForAvailable(boolean available) {
            return available ? AVAILABLE_ONLY : ALL;
        }
        public static Scope getScopeForAll(boolean all) {
            return all ? ALL : AVAILABLE_ONLY;
        }
    }

    boolean hasUpToDateComponentInfo(@Nonnull Server server, @Nonnull Scope scope);

    ObservableList<ComponentInfo> getComponentInfo(@Nonnull Server server, @Nonnull Scope scope, @Nullable final Resource resource);

    ObservableList<String> getSliverTypeNames(@Nonnull Server server);

    List<String> getAdvertisedSliverTypeNames(@Nonnull Server server);

    ObservableList<HardwareTypeInfo> getHardwareTypes(@Nonnull Server server, @Nonnull Scope scope, @Nullable final Resource resource);

    ReadOnlyListProperty<DiskImage> getDiskImages(@Nonnull Server server, @Nullable String sliverTypeName);
    ReadOnlyListProperty<String> getFlavors(@Nonnull Server server, @Nullable String sliverTypeName);

    /**
     * A null sliver type name is passed, the same as calling the two-argument form with null.
     */
    default ReadOnlyListProperty<DiskImage> getDiskImages(@Nonnull Server server) {
        return getDiskImages(server, null);
    }

    /**
     * Takes both the server and the sliver type from the resource, so the images follow the
     * resource's sliver type rather than covering the whole server.
     */
    default ReadOnlyListProperty<DiskImage> getDiskImages(@Nonnull Resource resource) {
        return getDiskImages(resource.getServer(), resource.getSliverType());
    }
    default ReadOnlyListProperty<String> getFlavors(@Nonnull Resource resource) {
        return getFlavors(resource.getServer(), resource.getSliverType());
    }

    default ReadOnlyListProperty<String> getFlavors(@Nonnull Server server) {
        return getFlavors(server, null);
    }

    @Nonnull ObjectProperty<Integer> getServerReputation(@Nonnull Server server);

    @Nonnull ObservableList<MaintenanceInfo> getServerMaintenance(@Nonnull Server server);

    @Nonnull ObjectProperty<ServerGlimpse.HealthInfo> getServerHealthInfo(@Nonnull Server server);

    @Nonnull ObjectProperty<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo> getHardwareTypeInfo(@Nonnull Server server);

    @Nonnull ObservableList<TestbedSiteInfo> getTestbedSiteInfo(@Nonnull Server server);

    @Nonnull ReadOnlyObjectProperty<? extends AdvertisementCounts> getServerNodeCounts(@Nonnull Server server);

    /**
     * available is a nullable Boolean here, unlike the boolean taken by setAdvertisementRspec.
     */
    ReadOnlyObjectProperty<AdvertisementRspecSource> getAdvertisement(Server server, @Nullable Boolean available);

    NodesVisualization getNodesVisualization(Server server);
    ImageMap<GeniUrn> getImageMap(Server server);

    @Nullable ServerGlimpse getServerGlimpse(Server server);

    void refreshServerGlimpsesIfNeeded();
    void forceRefreshServerGlimpses();

    @Nonnull Color getColor(Server server);
    @Nonnull Color getColor(Testbed testbed);
    @Nonnull Color getColor(String name);

    /**
     * These setters take an Integer server id, while the getters above take a Server object.
     */
    void setAdvertisementRspec(Integer serverId, boolean available, ModelRspec modelRspec, Date fetchDate);
    void setServerGlimpse(Integer serverId, ServerGlimpse glimpse);
    void setFedmonNodeTestInfo(Integer serverId, Map<GeniUrn, Result> testResults);
    void initResourceClassAdvertisementInfo();

    @Nonnull ComponentInfo addUserComponentInfo(Integer serverId, GeniUrn urn);
    @Nonnull HardwareTypeInfo addUserHardwareTypeInfo(Integer serverId, String hardwareTypeName, Boolean available);
    void clearUserInfo(Integer serverId);

    enum NodesVisualization {
        MAP, IMAGE
    }

    /**
     * Orders, compares and hashes only by hardware type name, so two instances with the same name
     * but different availability are equal, and a hash set keeps just the first one added.
     */
    class HardwareTypeInfo implements Comparable{
        private final String hardwareTypeName;
        private final Boolean available; // null: unknown

        /**
         * Availability is left null, meaning unknown.
         */
        public HardwareTypeInfo(String hardwareTypeName) {
            this(hardwareTypeName, null);
        }

        public HardwareTypeInfo(String hardwareTypeName, Boolean available) {
            // The assert is checked only when assertions are enabled; with a null name, compareTo,
            // equals and hashCode all dereference it and throw NullPointerException.
            assert hardwareTypeName != null;
            this.hardwareTypeName = hardwareTypeName;
            this.available = available;
        }

        public String getHardwareTypeName() {
            return hardwareTypeName;
        }

        /**
         * Returns a Boolean that may be null; unboxing it into a boolean without a check throws
         * NullPointerException.
         */
        public Boolean isAvailable() {
            return available;
        }

        @Override
        public int compareTo(@Nonnull Object o) {
            // Raw Comparable, so the cast throws ClassCastException when given anything other than
            // a HardwareTypeInfo.
            return hardwareTypeName.compareTo(((HardwareTypeInfo)o).hardwareTypeName);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact-class check means an instance of a subclass is never equal to a plain
            // HardwareTypeInfo.
            if (o == null || getClass() != o.getClass()) return false;

            HardwareTypeInfo that = (HardwareTypeInfo) o;

            if (!hardwareTypeName.equals(that.hardwareTypeName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return hardwareTypeName.hashCode();
        }

        @Override
        public String toString() {
            return hardwareTypeName;
        }
    }

    /**
     * Describes one node (component) with final fields and defensive copies; the copyWith methods
     * return a new instance instead of changing this one. Sorting, equality and display all go by
     * the name, or by the URN when there is no name.
     */
    class ComponentInfo implements Comparable{
        private static final Logger LOG = LoggerFactory.getLogger(ComponentInfo.class);

        public enum ExtraStatusInfoType {
            NODE_LOGIN, SENSOR
        }

        @Nullable private final String name;
        @Nullable private final GeniUrn urn;
        @Nullable private final GeniUrn componentManagerUrn;
        @Nullable private final String siteId;
        @Nullable private final NodeLocation nodeLocation;
        private final boolean available;
        /**
         * Per-test results; a missing key means no result is known for that test, which isSuccess
         * reports as null.
         */
        @Nonnull private final Map<ExtraStatusInfoType, Boolean> extraStatusInfo;
        @Nonnull private final Map<String, String> extraInfo;
        @Nullable private final List<String> hardwareTypeNames; // Available hardware types at the node. Beware: null is unknown, not empty collection.
        /**
         * Like hardwareTypeNames, null here means unknown, and hasSliverType then answers false.
         */
        @Nullable private final List<String> sliverTypeNames;

        public ComponentInfo(@Nullable String name, @Nullable GeniUrn urn, boolean available,
                             @Nullable Map<ExtraStatusInfoType, Boolean> extraStatusInfo,
                             @Nullable Map<String, String> extraInfo,
                             @Nullable NodeLocation nodeLocation,
                             @Nullable Collection<String> hardwareTypeNames,
                             @Nullable Collection<String> sliverTypeNames,
                             @Nullable GeniUrn componentManagerUrn,
                             @Nullable String siteId) {
            // At least one identifier is needed because compareTo, toString and the comparator
            // fall back from the name to the URN.
            assert name != null || urn != null;
            this.name = name;
            this.urn = urn;
            this.available = available;
            this.nodeLocation = nodeLocation;
            // The input collections are copied into new lists, so later changes to the caller's
            // collections do not reach this object.
            this.hardwareTypeNames = (hardwareTypeNames == null ? null : new ArrayList<>(hardwareTypeNames));
            this.sliverTypeNames = (sliverTypeNames == null ? null : new ArrayList<>(sliverTypeNames));
            this.componentManagerUrn = componentManagerUrn;
            this.siteId = siteId;

            // Null maps become an empty map, so getExtraInfo and isSuccess can look keys up
            // without null checks.
            if (extraStatusInfo == null) {
                this.extraStatusInfo = Collections.emptyMap();
            } else {
                // The entries are copied into an EnumMap, which iterates in ExtraStatusInfoType
                // declaration order, and then wrapped as unmodifiable.
                @SuppressWarnings("Convert2Diamond")
                final EnumMap<ExtraStatusInfoType, Boolean> newExtraStatusInfo = new EnumMap<ExtraStatusInfoType, Boolean>(ExtraStatusInfoType.class);
                newExtraStatusInfo.putAll(extraStatusInfo);
                this.extraStatusInfo = Collections.unmodifiableMap(newExtraStatusInfo);
            }

            if (extraInfo == null) {
                this.extraInfo = Collections.emptyMap();
            } else {
                this.extraInfo = Collections.unmodifiableMap(new HashMap<String, String>(extraInfo));
            }
        }

        /**
         * Builds a URN-only entry with exactly one status result; name, location, hardware types
         * and sliver types stay null, meaning unknown.
         */
        @Nonnull public static ComponentInfo create(@Nonnull GeniUrn urn, boolean available, @Nonnull ExtraStatusInfoType extraStatusInfoType, boolean status, @Nullable Map<String,String> extraInfo, @Nullable GeniUrn componentManagerUrn, @Nullable String siteId) {
            return new ComponentInfo(null, urn, available, Collections.singletonMap(extraStatusInfoType, status), extraInfo, null, null, null, componentManagerUrn, siteId);
        }

        /**
         * Adds or overwrites a single status entry; for example, with NODE_LOGIN=true already set,
         * passing NODE_LOGIN and false gives a copy whose isAvailable() is false.
         */
        @Nonnull public ComponentInfo copyWithAdditionalStatusInfo(@Nonnull ExtraStatusInfoType extraStatusInfoType, boolean status) {
            @SuppressWarnings("Convert2Diamond")
            final EnumMap<ExtraStatusInfoType, Boolean> newExtraStatusInfo = new EnumMap<ExtraStatusInfoType, Boolean>(ExtraStatusInfoType.class);
            newExtraStatusInfo.putAll(this.extraStatusInfo);
            newExtraStatusInfo.put(extraStatusInfoType, status);

            return new ComponentInfo(getName(), getUrn(), this.available, newExtraStatusInfo, this.extraInfo, nodeLocation, hardwareTypeNames, sliverTypeNames, componentManagerUrn, siteId);
        }

        /**
         * A null argument reuses the current map; otherwise the new keys overwrite existing ones
         * with the same key. The constructor copies the map again in either case.
         */
        @Nonnull public ComponentInfo copyWithAdditionalExtraInfo(@Nullable Map<String, String> additionalExtraInfo) {
            final Map<String, String> newExtraInfo;
            if (additionalExtraInfo == null) {
                newExtraInfo = extraInfo;
            } else {
                newExtraInfo = new HashMap<>(extraInfo);
                newExtraInfo.putAll(additionalExtraInfo);
            }

            return new ComponentInfo(getName(), getUrn(), this.available, this.extraStatusInfo, newExtraInfo, this.nodeLocation, this.hardwareTypeNames, sliverTypeNames, componentManagerUrn, siteId);
        }

        /**
         * Status entries and extra info from other override this one's on key clashes, but name,
         * URN, availability, location and type lists all come from this. The component manager URN
         * and site id keep this object's value and fall back to other's only when this one's is
         * null.
         */
        @Nonnull  public ComponentInfo copyWithMergedExtraInfo(@Nonnull ComponentInfo other) {
            @SuppressWarnings("Convert2Diamond")
            final EnumMap<ExtraStatusInfoType, Boolean> newExtraStatusInfo = new EnumMap<ExtraStatusInfoType, Boolean>(ExtraStatusInfoType.class);
            newExtraStatusInfo.putAll(this.extraStatusInfo);
            newExtraStatusInfo.putAll(other.extraStatusInfo);

            final Map<String, String> newExtraInfo;
            newExtraInfo = new HashMap<>(extraInfo);
            newExtraInfo.putAll(other.extraInfo);

            return new ComponentInfo(getName(), getUrn(), this.available, newExtraStatusInfo, newExtraInfo, this.nodeLocation, this.hardwareTypeNames, sliverTypeNames, componentManagerUrn != null ? componentManagerUrn : other.componentManagerUrn, siteId != null ? siteId : other.siteId);
        }

        @Nonnull public ComponentInfo copyWithAdditionalExtraInfo(@Nonnull String key, @Nonnull String value) {
            return copyWithAdditionalExtraInfo(Collections.singletonMap(key, value));
        }

        @Nullable public String getName() {
            return name;
        }

        @Nullable public GeniUrn getUrn() {
            return urn;
        }

        /**
         * The raw availability as passed in, ignoring any node login test result.
         */
        public boolean isAvailableInRspec() {
            return available;
        }

        /**
         * For example, available=true with NODE_LOGIN=false gives false, while available=true with
         * no NODE_LOGIN entry gives true; a successful login test never makes an unavailable node
         * available.
         */
        public boolean isAvailable() {
            // only available if RSpec says so AND node login test is not explicitly failed
            if (Objects.equals(isNodeLoginTestSuccess(), Boolean.FALSE)) {
                return false;
            }

            return available;
        }

        public boolean hasExtraStatus(@Nonnull ComponentInfo.ExtraStatusInfoType type) {
            return extraStatusInfo.containsKey(type);
        }

        /**
         * Returns the stored result, or null when no result for that type was recorded.
         */
        @Nullable public Boolean isSuccess(@Nonnull ComponentInfo.ExtraStatusInfoType type) {
            if (extraStatusInfo.containsKey(type)) {
                return extraStatusInfo.get(type);
            } else {
                return null;
            }
        }

        @Nullable public Boolean isNodeLoginTestSuccess() {
            return isSuccess(ExtraStatusInfoType.NODE_LOGIN);
        }

        @Nullable public String getExtraInfo(@Nonnull String key) {
            return extraInfo.get(key);
        }

        // null means "unknown", not "empty collection"
        @Nullable public List<String> getHardwareTypeNames() {
            return hardwareTypeNames;
        }

        /**
         * Returns false both when the type is absent and when the list is null (unknown), so
         * callers that need to tell these apart must check getHardwareTypeNames for null.
         */
        public boolean hasHardwareType(String hardwareTypeName) {
            final boolean res;
            if (hardwareTypeNames == null) {
                res = false;
            } else {
                res = hardwareTypeNames.contains(hardwareTypeName);
            }
            return res;
        }

        @Nullable public List<String> getSliverTypeNames() {
            return sliverTypeNames;
        }

        public boolean hasSliverType(String sliverTypeName) {
            final boolean res;
            if (sliverTypeNames == null) {
                res = false;
            } else {
                res = sliverTypeNames.contains(sliverTypeName);
            }
            return res;
        }

        @Nullable public GeniUrn getComponentManagerUrn() {
            return componentManagerUrn;
        }

        @Nullable public String getSiteId() {
            return siteId;
        }

        @Override
        public int compareTo(@Nonnull Object o) {
            if (!(o instanceof ComponentInfo)) {
                throw new RuntimeException("Can't compare ComponentInfo to "+o.getClass().getName());
            }
            final ComponentInfo ci = (ComponentInfo)o;

            // The sort key is the name, or the URN's toString() when the name is null; for
            // example, a node named "n1" sorts before a node named "n2" regardless of their URNs.
            final String s1 = getName() == null ? getUrn().toString() : getName();
            final String s2 = ci.getName() == null ? ci.getUrn().toString() : ci.getName();

            if (s1 == null || s2 == null) {
                // this should never happen
                throw new NullPointerException("ComponentInfo must always have some ID");
            }

            return s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ComponentInfo that = (ComponentInfo) o;

            // Equality uses name and URN together, so a copy made by any copyWith method equals
            // the original even when its status or extra info differs.
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (urn != null ? !urn.equals(that.urn) : that.urn != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals with the usual 31 multiplier; a null field
            // counts as 0.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (urn != null ? urn.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Falls back to the URN's getValue(), while compareTo falls back to toString().
            if (name != null) {
                return name;
            } else {
                return urn.getValue();
            }
        }

        public NodeLocation getLocation() {
            return nodeLocation;
        }

        /**
         * Needs both latitude and longitude; a location with only one coordinate counts as having
         * no location.
         */
        public boolean hasLocation() {
            return nodeLocation != null
                    && nodeLocation.getLatitude() != null
                    && nodeLocation.getLongitude() != null;
        }
    }

    /**
     * Uses the same name-else-URN key as ComponentInfo.compareTo, but is typed, so it needs no
     * cast and does no class check.
     */
    Comparator<ComponentInfo> COMPONENT_INFO_BY_ID_COMPARATOR = new Comparator<ComponentInfo>() {
        @Override
        public int compare(ComponentInfo o1, ComponentInfo o2) {
            final String s1 = o1.getName() == null ? o1.getUrn().toString() : o1.getName();
            final String s2 = o2.getName() == null ? o2.getUrn().toString() : o2.getName();

            if (s1 == null || s2 == null) {
                // this should never happen
                throw new NullPointerException("ComponentInfo must always have some ID");
            }

            return s1.compareTo(s2);
        }
    };

    String RESOURCE_CLASS_ID_OTHER_SERVERS = "other-servers";
}
