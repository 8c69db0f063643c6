/*
 * Gathers everything the experimenter GUI needs about resource classes, servers and advertised
 * node details into one shared object, built from the GUI config, TestbedInfoSource and the web
 * API. The constructor links the configured resource classes to full Server objects, adds a
 * synthetic "other-servers" class and indexes every resource by server and by server plus sliver
 * type. findAllPossibleResources uses those indexes to narrow candidates for an RSpec node, and
 * matchScore ranks them. Advertisement data is stored per server and per source type; each set*
 * method refreshes one source and then calls updateBestAdvertisementInfo. That method picks the
 * freshest sources and writes the merged result into long-lived observable list properties that
 * callers keep. Server glimpses and node image maps arrive asynchronously, and glimpses are
 * applied on the JavaFX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.ImageMap;
import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.fedmon.TestResult;
import be.zalbera.ilabt.jfed.lowlevel.resourceid.ResourceUrn;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.google.common.collect.ImmutableSet;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All configuration to be given/shown to the experimenter in the GUI (toolbox/nodePopUps/...)
 * It combines info given by the server with some info from Fedmon WebAPI and possibly other sources
 * <p>
 * Implemented as a singleton-like so multiple parts in the GUI can be sure they are using the same object.
 */
@Singleton
public class JFedGuiConfigImpl implements JFedGuiConfig {
    private static final Logger LOG = LoggerFactory.getLogger(JFedGuiConfigImpl.class);

    // source 1: the original Testbed Info Source
    private final TestbedInfoSource testbedInfoSource;
    /**
     * Maps component manager URNs to Server objects, for matching RSpec nodes in
     * findAllPossibleResources and getNodeExclusivity and for attaching fetched image maps to
     * servers.
     */
    private final AuthorityFinder authorityFinder;


    // source 2: the original jFedExperimenterGuiConfig

    private final JFedExperimenterGuiConfig jFedExperimenterGuiConfig;

    /**
     * May be null; in that case refreshServerGlimpses does nothing, so no ServerGlimpse
     * advertisement data is ever loaded and lastServerGlimpseRefresh stays null.
     */
    private final FedmonWebApiClient fedmonWebApiClient;

    // the things we are going to provide
    private Instant lastServerGlimpseRefresh;

    /**
     * Filled by link() and then extended with the "other-servers" entry under its own id;
     * getResourceClasses returns this map's live values view, so that entry is included in it.
     */
    private final Map<String, ResourceClass> resourceClassById; // will also contain the fake other-servers resourceClass
    /**
     * Filled once in the constructor from getResourceType of every class, including
     * "other-servers"; getResourceClassesByType hands out these inner lists directly.
     */
    private final Map<ResourceType, List<ResourceClass>> resourceClassesByType;

    /**
     * When getDefaultResource() is first called on a certain resourceClass
     * we'll pick a random one. But after that, always keep using that one.
     * (if we don't do this, every redraw will select a different default VM when multiple are possible,
     * making code a bit weird and less stable.)
     */
    private final Map<String, Integer> randomByResourceClassId;

    /**
     * Full Server objects resolved by getFullServers from the config's bindable list; ids unknown
     * to TestbedInfoSource are dropped, so this list can be shorter than the configured one.
     */
    private final List<Server> bindableServers;
    /**
     * Servers of resources whose class is visible in the toolbox, sorted by id with null ids last;
     * the TreeSet comparator also removes servers with the same id.
     */
    private final List<Server> serversInVisibleResources;
    /**
     * Resolved like bindableServers, from the config's hide list; unmodifiable, or empty when the
     * config has no list.
     */
    private final List<Server> hiddenServers;

    /**
     * Unmodifiable copy of the config's messages, or an empty list when the config gives none, so
     * callers never get null.
     */
    private final List<TriggeredMessage> triggeredMessages;

    /**
     * Observable per-server view of the merged advertisement data. One instance is created per
     * server and reused on every update, and set() replaces list contents instead of the
     * properties. GUI bindings made to these lists therefore keep receiving later updates.
     */
    private static class AdvertisementProperties {
        private final int serverId; // just for debugging

        /**
         * Disk images of the "available" merge result, across all sliver types.
         */
        @Nonnull
        private final ListProperty<DiskImage> diskImages;
        /**
         * One list property per sliver type. In set(), keys missing from the new available data
         * are removed, so a property obtained earlier for such a key stops receiving updates. Keys
         * that are still present keep their property object.
         */
        @Nonnull
        private final Map<String, ListProperty<DiskImage>> diskImagesBySliverType;
        /**
         * Sorted sliver type names of the "available" merge result.
         */
        @Nonnull
        private final ListProperty<String> sliverTypeNames;
        /**
         * Every hardware type of the "all" merge result, whatever its availability.
         */
        @Nonnull
        private final ListProperty<HardwareTypeInfo> allHardwareTypes;
        /**
         * Hardware types of the "available" merge result, except those explicitly marked
         * unavailable.
         */
        @Nonnull
        private final ListProperty<HardwareTypeInfo> availableHardwareTypes;
        /**
         * Component manager URNs, taken from the "available" merge result.
         */
        @Nonnull
        private final ListProperty<GeniUrn> componentManagerIds;
        /**
         * Every component of the "all" merge result; holds the node login result written in by the
         * fedmon merge step.
         */
        @Nonnull
        private final ListProperty<ComponentInfo> allComponentInfos;
        /**
         * Components of the "available" merge result for which isAvailable holds.
         */
        @Nonnull
        private final ListProperty<ComponentInfo> availableComponentInfos;

        /**
         * Every list starts empty, so a getter asked before any data arrives returns a valid,
         * bindable, empty property.
         */
        public AdvertisementProperties(int serverId) {
            this.serverId = serverId;
            diskImages = new SimpleListProperty<>(FXCollections.observableArrayList());
            diskImagesBySliverType = new HashMap<>();
            sliverTypeNames = new SimpleListProperty<>(FXCollections.observableArrayList());
            allHardwareTypes = new SimpleListProperty<>(FXCollections.observableArrayList());
            availableHardwareTypes = new SimpleListProperty<>(FXCollections.observableArrayList());
            componentManagerIds = new SimpleListProperty<>(FXCollections.observableArrayList());
            allComponentInfos = new SimpleListProperty<>(FXCollections.observableArrayList());
            availableComponentInfos = new SimpleListProperty<>(FXCollections.observableArrayList());
        }

        /**
         * The "all" lists come from infoAll and the "available" lists from infoAvail. Sliver
         * types, disk images and component manager ids come only from infoAvail. Components are
         * filtered by isAvailable, while hardware types are dropped only when their availability
         * is FALSE. For example, a hardware type with unknown (null) availability stays in
         * availableHardwareTypes, while a component with available=false is left out of
         * availableComponentInfos.
         */
        public void set(AdvertisementInfo infoAll, AdvertisementInfo infoAvail) {
            allComponentInfos.setAll(infoAll.componentInfos);
            availableComponentInfos.setAll(infoAvail.componentInfos.stream().filter(ComponentInfo::isAvailable).collect(Collectors.toList()));
            componentManagerIds.setAll(infoAvail.componentManagerIds);
            diskImages.setAll(infoAvail.diskImages);
            allHardwareTypes.setAll(infoAll.hardwareTypes);
            // The test keeps null availability, so hardware types from sources that do not state
            // availability, such as resource classes and ServerGlimpse sliver info, still appear
            // in the available list.
            availableHardwareTypes.setAll(infoAvail.hardwareTypes.stream().filter(hti -> hti.isAvailable() != Boolean.FALSE).collect(Collectors.toList()));
            sliverTypeNames.setAll(infoAvail.sliverTypeNames);


            // diskImagesBySliverType is updated per sliver type, keeping the existing properties

            // first remove all for SliverTypes no longer in infoAvail...
            Set<String> removedKeys = new HashSet<>(diskImagesBySliverType.keySet());
            removedKeys.removeAll(infoAvail.diskImagesBySliverType.keySet());
            for (String key : removedKeys) {
                diskImagesBySliverType.remove(key);
            }

            // and then add any new keys, and set all content again...
            for (Map.Entry<String, SortedSet<DiskImage>> e : infoAvail.diskImagesBySliverType.entrySet()) {
                String sliverType = e.getKey();
                SortedSet<DiskImage> target = e.getValue();
                // Reuses the existing property for a sliver type when there is one, so anything
                // bound to it sees the new content through setAll rather than a new object.
                ListProperty<DiskImage> orig = diskImagesBySliverType.computeIfAbsent(sliverType, k -> new SimpleListProperty<>(FXCollections.observableArrayList()));

                orig.setAll(target);
            }
        }
    }

    /**
     * Identifies where an AdvertisementInfo came from. ServerGlimpse, both RSpec kinds and
     * FedmonNodeStatus are filled by their set* methods, and ResourceClass is filled from
     * configuration. Best marks the temporary merge targets built in updateBestAdvertisementInfo,
     * and User holds entries added by hand.
     */
    private enum AdvertisementInfoSourceType {
        /**
         * Info from ServerGlimpse
         */
        ServerGlimpse,
        /**
         * Info from AvailableAdvertisementRspec
         */
        AvailableAdvertisementRspec,
        /**
         * Info from AllAdvertisementRspec
         */
        AllAdvertisementRspec,
        /**
         * Info from FedmonNodeStatus
         */
        FedmonNodeStatus,
        /**
         * Info from ResourceClass
         */
        ResourceClass,

        // Best
        /**
         * Best info
         */
        Best,
        /**
         * Filled by addUserComponentInfo and addUserHardwareTypeInfo and emptied only by
         * clearUserInfo. Its contents are merged into both views on every update, whatever the
         * freshness of the other sources.
         */
        User,
    }

    /**
     * Key of advertisementInfoById: a server id plus a source type, with value equality, so a
     * newly built key finds the same stored info.
     */
    private static class AdvertisementInfoSourceId {
        public final Integer serverId;
        public final AdvertisementInfoSourceType type;

        public AdvertisementInfoSourceId(Integer serverId, AdvertisementInfoSourceType type) {
            // These asserts run only with assertions enabled; hashCode dereferences serverId
            // without a check, so a null id fails there instead.
            assert serverId != null;
            assert type != null;
            this.serverId = serverId;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AdvertisementInfoSourceId that = (AdvertisementInfoSourceId) o;
            if (!Objects.equals(this.serverId, that.serverId)) return false;
            //noinspection RedundantIfStatement
            if (this.type != that.type) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination of the same two fields equals compares, which
            // keeps hashing consistent with equals.
            int result = serverId.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }
    }

    /**
     * Mutable advertisement data from one source for one server. Each collection is a sorted set,
     * so adding the same item twice, as judged by its comparator, keeps one copy.
     */
    private static class AdvertisementInfo {
        @Nonnull
        private final AdvertisementInfoSourceId sourceId;
        /**
         * Time the data was fetched, set by setAdvertisementRspec and setServerGlimpse. It stays
         * null for the resource class, fedmon and user sources and for merge targets, and
         * olderThan treats null as fresh.
         */
        @Nullable
        private Date date;
        @Nonnull
        private final SortedSet<DiskImage> diskImages;
        @Nonnull
        private final Map<String, SortedSet<DiskImage>> diskImagesBySliverType;
        @Nonnull
        private final SortedSet<String> sliverTypeNames;
        @Nonnull
        private final SortedSet<HardwareTypeInfo> hardwareTypes;
        @Nonnull
        private final SortedSet<GeniUrn> componentManagerIds;
        @Nonnull
        private final SortedSet<ComponentInfo> componentInfos;

        /**
         * Orders URNs by their string value, so two GeniUrn objects with the same text count as
         * one entry in componentManagerIds.
         */
        private static final Comparator<GeniUrn> geniUrnComparator = Comparator.comparing(ResourceUrn::getValue);
        /**
         * Two images count as the same when they share a non-null name or a non-null URL;
         * otherwise they are ordered by name, or by URL when the name is missing. For example,
         * {name "a", url "u1"} and {name "b", url "u1"} compare as 0, so a TreeSet keeps only the
         * first one added. The asserts expect every image to have a name or a URL.
         */
        private static final Comparator<DiskImage> diskImageComparator = (o1, o2) -> {
            // if both have the same non-null name: EQUAL.
            if ((o1.getName() != null) && (o2.getName() != null) && Objects.equals(o1.getName(), o2.getName())) {
                return 0;
            }

            // if both have the same non-null URL: EQUAL.
            if ((o1.getUrl() != null) && (o2.getUrl() != null) && Objects.equals(o1.getUrl(), o2.getUrl())) {
                return 0;
            }

            // Now, just compare the names (or the URL if there is no name)

            String s1 = o1.getName() == null ? o1.getUrl() : o1.getName();
            String s2 = o2.getName() == null ? o2.getUrl() : o2.getName();
            assert s1 != null;
            assert s2 != null;
            return s1.compareTo(s2);
        };

        /**
         * Convenience form used for the Best merge targets in updateBestAdvertisementInfo.
         */
        public AdvertisementInfo(Integer serverId, AdvertisementInfoSourceType type) {
            this(new AdvertisementInfoSourceId(serverId, type));
        }

        /**
         * Also matches Function<AdvertisementInfoSourceId, AdvertisementInfo>, which lets
         * getAdvertisementInfo pass AdvertisementInfo::new to computeIfAbsent.
         */
        public AdvertisementInfo(@Nonnull AdvertisementInfoSourceId sourceId) {
            this.sourceId = sourceId;
            this.diskImages = new TreeSet<>(diskImageComparator);
            this.diskImagesBySliverType = new HashMap<>();
            this.sliverTypeNames = new TreeSet<>();
            this.hardwareTypes = new TreeSet<>();
            this.componentManagerIds = new TreeSet<>(geniUrnComparator);
            this.componentInfos = new TreeSet<>();
        }

        /**
         * Creates and stores an empty set for an unknown sliver type, so merely asking adds the
         * key to diskImagesBySliverType.
         */
        public SortedSet<DiskImage> getDiskImages(String sliverType) {
            return diskImagesBySliverType.computeIfAbsent(sliverType, key -> new TreeSet<>(diskImageComparator));
        }

        /**
         * Ignores diskImagesBySliverType and date. This works because every caller that adds a
         * per-sliver-type image here also adds it to diskImages.
         */
        public boolean hasInfo() {
            if (!diskImages.isEmpty()) return true;
            if (!sliverTypeNames.isEmpty()) return true;
            if (!hardwareTypes.isEmpty()) return true;
            if (!componentManagerIds.isEmpty()) return true;
            if (!componentInfos.isEmpty()) return true;
            return false;
        }

        /**
         * Example: with a duration of one hour and data fetched 90 minutes ago, comp is one hour
         * ago, date is before it and the result is true. With a null date the result is always
         * false, so undated data never expires.
         */
        public boolean olderThan(Duration duration) {
            if (date == null) {
                // no date set
                return false;
            }
            Date now = new Date();
            Date comp = new Date(now.getTime() - duration.toMillis());
            return date.before(comp);
        }

        /**
         * Copies contents but not date, so the Best targets filled through this keep a null date.
         * Per-sliver-type sets that already exist are cleared and refilled rather than replaced.
         */
        public void set(AdvertisementInfo other) {
            componentInfos.clear();
            componentManagerIds.clear();
            diskImages.clear();
            hardwareTypes.clear();
            sliverTypeNames.clear();
            componentInfos.addAll(other.componentInfos);
            componentManagerIds.addAll(other.componentManagerIds);
            diskImages.addAll(other.diskImages);
            hardwareTypes.addAll(other.hardwareTypes);
            sliverTypeNames.addAll(other.sliverTypeNames);

            // clear and add all diskImagesBySliverType

            // first remove all for SliverTypes no longer in other...
            Set<String> removedKeys = new HashSet<>(diskImagesBySliverType.keySet());
            // Keys that the other info lacks are removed, so after this the key set equals
            // other's.
            removedKeys.removeAll(other.diskImagesBySliverType.keySet());
            for (String key : removedKeys) {
                diskImagesBySliverType.remove(key);
            }

            // and then add any new keys, and clear and re-add the content...
            for (Map.Entry<String, SortedSet<DiskImage>> e : other.diskImagesBySliverType.entrySet()) {
                String sliverType = e.getKey();
                SortedSet<DiskImage> target = e.getValue();
                SortedSet<DiskImage> orig = diskImagesBySliverType.computeIfAbsent(sliverType, k -> new TreeSet<>(diskImageComparator));

                orig.clear();
                orig.addAll(target);
            }
        }

        public void addSliverTypeNames(Collection<String> sliverTypeNames) {
            this.sliverTypeNames.addAll(sliverTypeNames);
        }

        public void addSliverTypeName(String sliverTypeName) {
            sliverTypeNames.add(sliverTypeName);
        }

        /**
         * Every name becomes a HardwareTypeInfo with the same availability; the TreeSet uses
         * HardwareTypeInfo's natural order to drop duplicates.
         */
        public void addHardwareTypeNames(Collection<String> hardwareTypeNames, Boolean available) {
            for (String hardwareTypeName : hardwareTypeNames) {
                addHardwareTypeName(hardwareTypeName, available);
            }
        }

        public void addHardwareTypes(Collection<HardwareTypeInfo> hardwareTypes) {
            this.hardwareTypes.addAll(hardwareTypes);
        }

        public void addHardwareTypeName(String hardwareTypeName, Boolean available) {
            this.hardwareTypes.add(new HardwareTypeInfo(hardwareTypeName, available));
        }

        public void addHardwareType(HardwareTypeInfo hardwareType) {
            hardwareTypes.add(hardwareType);
        }

        public void addDiskImages(Collection<DiskImage> diskImages) {
            this.diskImages.addAll(diskImages);
        }

        public void addDiskImage(DiskImage diskImage) {
            this.diskImages.add(diskImage);
        }

        /**
         * Adds only to the per-sliver-type set; callers also call addDiskImage(DiskImage) so
         * hasInfo sees the image.
         */
        public void addDiskImage(String sliverType, DiskImage diskImage) {
            getDiskImages(sliverType).add(diskImage);
        }

        public void addComponentInfos(Collection<ComponentInfo> componentInfos) {
            this.componentInfos.addAll(componentInfos);
        }

        public void addComponentInfo(ComponentInfo componentInfo) {
            this.componentInfos.add(componentInfo);
        }

        /**
         * Applies the same rule as the constructor: an id starting with "http" becomes a URL-only
         * image, and anything else becomes a name-only image.
         */
        public void addDiskImage(String diskImageId) {
            assert diskImageId != null;
            DiskImage diskImage = diskImageId.startsWith("http") ?
                    new DiskImage(null, diskImageId, null, null, null, null) :
                    new DiskImage(diskImageId);
            addDiskImage(diskImage);
        }

        /**
         * The display name is the URN's resource name; login test result, location and hardware
         * types are left null.
         */
        public void addComponentInfo(GeniUrn componentUrn, boolean available) {
            ComponentInfo componentInfo = new ComponentInfo(componentUrn.getResourceName(), componentUrn, available, null, null, null);
            addComponentInfo(componentInfo);
        }

        /**
         * Also resets date, so a refill has to set date after clearing it, as
         * setAdvertisementRspec and setServerGlimpse do.
         */
        public void clear() {
            componentInfos.clear();
            componentManagerIds.clear();
            diskImages.clear();
            hardwareTypes.clear();
            sliverTypeNames.clear();
            diskImagesBySliverType.clear();
            date = null;
        }
    }

    /**
     * Raw per-source data, created on demand by getAdvertisementInfo and never removed; set*
     * methods clear and refill their entry instead of replacing it.
     */
    private final Map<AdvertisementInfoSourceId, AdvertisementInfo> advertisementInfoById = new HashMap<>();
    /**
     * Merged observable view per server, created on the first updateBestAdvertisementInfo for that
     * server and reused after that.
     */
    private final Map<Integer, AdvertisementProperties> advertisementPropertiesByServerId = new HashMap<>();


    /**
     * Package-visible. In this class getAdvertisement only creates empty properties here on
     * demand; nothing here sets their values.
     */
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> availableAdvertisementByServerId;
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> allAdvertisementByServerId;
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> anyAdvertisementByServerId;
    /**
     * Written from the background image-map fetch and read from GUI calls, so every access
     * synchronizes on this map.
     */
    private final HashMap<Integer, ImageMap<GeniUrn>> imageMapByServerId;
    /**
     * Written only inside the Platform.runLater block of refreshServerGlimpses and read without a
     * lock by getServerGlimpse.
     */
    private final HashMap<Integer, ServerGlimpse> serverGlimpseByServerId;

    /**
     * Every resource that has a server with an id, across all classes including "other-servers";
     * scanned when a node names no component manager.
     */
    private final List<Resource> allResources;

    /**
     * Same resources grouped by server id; this is the broadest candidate list in
     * findAllPossibleResources.
     */
    private final Map<Integer, List<Resource>> resourcesByServerId; // includes resources in fake resourceClass!
    /**
     * Same resources grouped by server id and sliver type name; resources without a sliver type
     * appear only in resourcesByServerId.
     */
    private final Map<Pair<Integer, String>, List<Resource>> resourcesByServerIdAndSliverName; // includes resources in fake resourceClass!

    /**
     * Gives a draggable node for every server that no configured class covers, so nodes on such
     * servers can still be matched to a resource.
     */
    @Nonnull
    private final ResourceClass otherServerResourceClass; // special fake resourceclass "other-servers" to create a node on any server for which the resourceclasses do not contain a node

    /**
     * Shared by every instance; used only to pick the memoized default resource index in
     * getDefaultResource.
     */
    private static final Random rand = new Random();

    /**
     * Steps run in order: link the classes, add "other-servers", build type and server indexes,
     * resolve server lists, collect toolbox servers and resource-class advertisement data, then
     * start the background fetches. getResourceType and the indexes need the complete
     * resourceClassById, so they come after link and the extra put.
     */
    @Inject
    public JFedGuiConfigImpl(TestbedInfoSource testbedInfoSource,
                             AuthorityFinder authorityFinder,
                             JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider,
                             TestbedNodesMapFetcher testbedNodesMapFetcher,
                             FedmonWebApiClient fedmonWebApiClient) {
        LOG.debug("Initialising JFedGuiConfigImpl");
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        // The provider is asked once; every later flag and class lookup reads this same config
        // object.
        this.jFedExperimenterGuiConfig = jFedExperimenterGuiConfigProvider.get();
        this.fedmonWebApiClient = fedmonWebApiClient;

        // get all resourceclasses and resources and servers from configuration,
        // replacing minimal Server info with a full Server object from testbedInfoSource

        assert testbedInfoSource != null;
        assert jFedExperimenterGuiConfig != null;

        // link the resourceClasses with all database objects (including the resources of course!)
        //                                     and also link the servers inside resources
        this.resourceClassById = link(testbedInfoSource, jFedExperimenterGuiConfig.getResourceClasses());

        // add a special fake resourceclass "other-servers" to create a node on any server for which the resourceclasses do not contain a node
        otherServerResourceClass = generateOtherServerResourceClass(testbedInfoSource, resourceClassById.values());
        // link() returns a mutable HashMap, which is what allows this put. A configured class with
        // the id "other-servers" would be replaced here.
        resourceClassById.put(otherServerResourceClass.getId(), otherServerResourceClass);

        // now group all the resourceClasses by their ResourceType
        this.resourceClassesByType = new EnumMap<>(ResourceType.class);

        // now make a list of all resources in all resourceClasses
        // make it per server in the end (NOT per resourceClass)
        // so that we know all possible resources on that server that we can match an advertisement RSpec node to
        this.allResources = new ArrayList<>();
        this.resourcesByServerId = new HashMap<>();
        this.resourcesByServerIdAndSliverName = new HashMap<>();
        // Resources whose server is missing or has no id are left out of every index, so
        // findAllPossibleResources can never return them.
        for (ResourceClass resourceClass : resourceClassById.values()) {
            // getResourceType may follow instantiateAsId through resourceClassById, which is why
            // this grouping runs after the map is complete.
            ResourceType resourceType = getResourceType(resourceClass);
            List<ResourceClass> resourceClasses = resourceClassesByType.computeIfAbsent(resourceType, key -> new ArrayList<>());
            resourceClasses.add(resourceClass);
            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                String sliverType = resource.getSliverType();
                if (server != null && server.getId() != null) {
                    allResources.add(resource);
                    resourcesByServerId.computeIfAbsent(server.getId(), key -> new ArrayList<>())
                            .add(resource);
                    if (sliverType != null) {
                        resourcesByServerIdAndSliverName.computeIfAbsent(new Pair<>(server.getId(), sliverType), key -> new ArrayList<>())
                                .add(resource);
                    }
                }
            }
        }

        // get servers to Bind and the ones to hide
        this.bindableServers = getFullServers(jFedExperimenterGuiConfig.getBindableServers());
        // Resolved the same way as bindableServers.
        this.hiddenServers = getFullServers(jFedExperimenterGuiConfig.getHideServers());

        // Copies the configured list so later changes to the config object do not change what
        // getTriggeredMessages returns.
        this.triggeredMessages = jFedExperimenterGuiConfig.getTriggeredMessages() == null ?
                Collections.emptyList() :
                Collections.unmodifiableList(new ArrayList<>(jFedExperimenterGuiConfig.getTriggeredMessages()));

        // get servers in toolbox
        Set<Server> serversInVisibleResourcesTmp = new TreeSet<>(Comparator.comparing(PrimaryIdObject::getId, Comparator.nullsLast(Comparator.naturalOrder())));
        // A second pass over every class. It collects toolbox servers and also records each
        // resource's sliver type, hardware type and disk image as ResourceClass advertisement info
        // for its server.
        for (ResourceClass resourceClass : resourceClassById.values()) {
            assert resourceClass.getResources() != null;
            // Only one assert guards this, and it runs only with assertions enabled, so the null
            // check still protects normal runs.
            if (resourceClass.getResources() == null)
                continue; // should never occur, but this is external data...
            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                if (server == null)
                    continue; // should never occur but this is external data...
                // Only classes marked visible contribute servers here, so the "other-servers"
                // class, which is set invisible, adds none.
                if (resourceClass.getVisibleInToolbox()) {
                    serversInVisibleResourcesTmp.add(server);
                }
                if (resource.getSliverType() != null) {
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addSliverTypeName(resource.getSliverType());
                }
                if (resource.getHardwareType() != null) {
                    // Configured hardware types carry no availability (null), so
                    // AdvertisementProperties.set keeps them in the available list.
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addHardwareTypeName(resource.getHardwareType(), null);
                }
                if (resource.getDiskImage() != null) {
                    DiskImage thisDiskImage;
                    // Same "http" prefix rule as AdvertisementInfo.addDiskImage(String): URLs
                    // become URL-only images, other values become name-only images.
                    if (resource.getDiskImage().startsWith("http")) {
                        thisDiskImage = new DiskImage(null, resource.getDiskImage(), null, null, null, null);
                    } else {
                        thisDiskImage = new DiskImage(resource.getDiskImage());
                    }
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addDiskImage(thisDiskImage);
                    if (resource.getSliverType() != null) {
                        getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addDiskImage(resource.getSliverType(), thisDiskImage);
                    }
                }
            }
        }
        // Freezes the sorted set as an unmodifiable list in id order.
        this.serversInVisibleResources = Collections.unmodifiableList(new ArrayList<>(serversInVisibleResourcesTmp));

        // allocate all Maps for the right getters
        this.availableAdvertisementByServerId = new HashMap<>();
        this.allAdvertisementByServerId = new HashMap<>();
        this.anyAdvertisementByServerId = new HashMap<>();

        this.imageMapByServerId = new HashMap<>();
        // With no fetcher, the image map stays empty and getNodesVisualization answers MAP for
        // every server.
        if (testbedNodesMapFetcher != null) {
            // fetch all NodeMaps in the background
            CompletableFuture
                    .supplyAsync(testbedNodesMapFetcher::call)
                    .thenAccept(map -> {
                        // Runs on whichever thread completes the fetch, not on the JavaFX thread.
                        // If the fetch throws, this block is skipped and no image maps are stored.
                        for (Map.Entry<GeniUrn, ImageMap<GeniUrn>> nodesMapEntry : map.entrySet()) {

                            // find the server for this nodes map
                            GeniUrn urn = nodesMapEntry.getKey();
                            // A URN that does not resolve to a server is only logged; its map is
                            // dropped.
                            Server server = authorityFinder.findByAnyUrn(urn, AuthorityFinder.Purpose.REQUEST_RSPEC);

                            if (server != null) {
                                // Matches the locking in getNodesVisualization and getImageMap,
                                // which read this map from GUI code.
                                synchronized (imageMapByServerId) {
                                    imageMapByServerId.put(server.getId(), nodesMapEntry.getValue());
                                }
                            } else
                                LOG.info("Received nodes map of unknown testbed '{}'", nodesMapEntry.getKey());
                        }
                    });
        }

        this.serverGlimpseByServerId = new HashMap<>();
        // Starts an asynchronous fetch and returns at once; glimpse data appears later, when the
        // JavaFX thread runs the posted update.
        refreshServerGlimpses();

        // init this now so that first call to getDefaultResource() will get a newly chosen one
        this.randomByResourceClassId = new HashMap<>();

        // Runs last because it iterates resourcesByServerId; it adds component URNs from resources
        // to the ResourceClass source.
        initResourceClassAdvertisementInfo();
    }

    /**
     * Refreshes only when the last completed refresh is more than 10 minutes old: finished 11
     * minutes ago triggers a fetch, 5 minutes ago does not. A null timestamp, meaning no refresh
     * has completed yet or one is running, never triggers. Nulling the timestamp inside the lock
     * stops concurrent callers from each starting a fetch.
     */
    @Override
    public void refreshServerGlimpsesIfNeeded() {
        try {
            boolean mustRefresh = false;
            synchronized (this) {
                if (lastServerGlimpseRefresh != null
                        && lastServerGlimpseRefresh.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES))) {
                    lastServerGlimpseRefresh = null;
                    mustRefresh = true;
                }
            }
            if (mustRefresh) {
                LOG.debug("Need to fetch new ServerGlimpses");
                refreshServerGlimpses();
            }
        } catch (Throwable e) {
            LOG.error("Problem in refreshServerGlimpsesIfNeeded() will be ignored", e);
        }
    }
    /**
     * Starts a fetch whatever the timestamp says, even while another fetch is still running;
     * exceptions are logged and swallowed like in the periodic variant.
     */
    @Override
    public void forceRefreshServerGlimpses() {
        try {
            synchronized (this) {
                lastServerGlimpseRefresh = null;
            }
            LOG.debug("Force fetch new ServerGlimpses");
            refreshServerGlimpses();
        } catch (Throwable e) {
            LOG.error("Problem in forceRefreshServerGlimpses() will be ignored", e);
        }
    }
    /**
     * Fetches every ServerGlimpse off the calling thread and turns a client error into an empty
     * list. It then posts the processing to the JavaFX thread, because setServerGlimpse updates
     * observable lists that the GUI binds to. The timestamp is set after processing even when the
     * list was empty or some entries failed, so the next periodic refresh waits another 10
     * minutes.
     */
    private void refreshServerGlimpses() {
        if (fedmonWebApiClient != null) {
            CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return fedmonWebApiClient.getAll(ServerGlimpse.class);
                        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                            LOG.error("Error fetching all ServerGlimpse", e);
                            return Collections.<ServerGlimpse>emptyList();
                        }
                    })
                    .thenAccept(serverGlimpseList -> Platform.runLater(() -> {
                        // processed on the FX thread to avoid multi threading problems

                        LOG.info("Received ServerGlimpse list with {} ServerGlimpses", serverGlimpseList.size());

                        // Counters used only for the summary log line after the loop.
                        int nonNullCount = 0;
                        int nullCount = 0;
                        int failCount = 0;
                        for (ServerGlimpse serverGlimpse : serverGlimpseList) {
                            // A glimpse without a server id cannot be filed under a server, so it
                            // is only logged and counted.
                            if (serverGlimpse.getServerId() != null) {
                                try {
                                    // The raw glimpse is stored first, so getServerGlimpse returns
                                    // it even if converting it in setServerGlimpse then throws.
                                    this.serverGlimpseByServerId.put(serverGlimpse.getServerId(), serverGlimpse);
                                    setServerGlimpse(serverGlimpse.getServerId(), serverGlimpse);
                                    nonNullCount++;
                                } catch (Throwable e) {
                                    LOG.error("Exception while processing received ServerGlimpse", e);
                                    failCount++;
                                }
                            } else {
                                LOG.info("Received ServerGlimpse without server: {} ", serverGlimpse);
                                nullCount++;
                            }
                        }
                        LOG.info("Processed ServerGlimpse list with {} nonNull ServerGlimpses, {} exceptions and {} nulls", nonNullCount, failCount, nullCount);
                        synchronized (this) {
                            this.lastServerGlimpseRefresh = Instant.now();
                        }
                    }));
        }

    }

    /**
     * Builds one resource for each server in TestbedInfoSource that has an id not used by any
     * configured resource. For example, with servers 1, 2 and 3 and only server 2 configured,
     * resources 10000 and 10001 are made for servers 1 and 3. Each allows every setting and
     * requires none, and has sliver type "unknown". A node with a real sliver type on such a
     * server is therefore reached through the per-server fallback in findAllPossibleResources.
     */
    @Nonnull
    private static ResourceClass generateOtherServerResourceClass(@Nonnull TestbedInfoSource testbedInfoSource, @Nonnull Collection<ResourceClass> resourceClasses) {
        // creates a single resourceClass with possible resources spread over all servers not in any resourceClass

        ResourceClassBuilder res = new ResourceClassBuilder();
        Set<Integer> serverIds = new HashSet<>();
        for (ResourceClass rc : resourceClasses) {
            for (Resource r : rc.getResources()) {
                if (r.getServerId() != null) {
                    serverIds.add(r.getServerId());
                }
            }
        }

        // A lambda cannot change a plain local int, so the counter is an AtomicInteger; ids start
        // at 10000.
        AtomicInteger fakeId = new AtomicInteger(10000);

        List<ResourceBuilder> otherServersResources = testbedInfoSource.getServers()
                .stream()
                .filter(s -> s.getId() != null)
                .filter(s -> !serverIds.contains(s.getId()))
                .map(s -> {
                    ResourceBuilder newResource = new ResourceBuilder();
                    newResource.setId(fakeId.getAndIncrement());
                    newResource.setServer(s); // the full database object!
                    newResource.setAllowDiskImage(true);
                    newResource.setAllowFixedNodeAssignment(true);
                    newResource.setAllowHardwareType(true);
                    newResource.setAllowModifyExclusive(true);
                    newResource.setRequireDiskImage(false);
                    newResource.setRequireFixedNodeAssignment(false);
                    newResource.setRequireHardwareType(false);
                    newResource.setComponentUrn(null);
                    newResource.setDiskImage(null);
                    newResource.setHardwareType(null);
                    newResource.setResourceClassBuilder(res);
                    newResource.setRspecElementName("node");
                    newResource.setSliverType("unknown");
                    newResource.setDefaultExclusive(true);
                    newResource.setLayer3(true);

                    return newResource;
                })
                .collect(Collectors.toList());

        // Invisible in the toolbox, so its servers do not enter serversInVisibleResources, but
        // still draggable; weight -10.
        res.setId("other-servers");
        res.setDraggableFromToolbox(true);
        res.setVisibleInToolbox(false);
        res.setWeight(-10);
        res.setHrn("Other Servers");
        res.setImageId("other-servers");
        res.setResourceBuilders(otherServersResources);

        LOG.debug("Created other-servers ResourceClass with {} Resources", otherServersResources.size());

        return res.create();
    }

    /**
     * Replaces the config's minimal Server objects with full ones looked up by id. Ids unknown to
     * TestbedInfoSource are logged and skipped. A null input yields an empty list. The asserts
     * check that the full object is linked both ways to its testbed and services.
     */
    @Nonnull
    private List<Server> getFullServers(@Nullable List<Server> in) {
        if (in != null) {
            List<Server> res = new ArrayList<>();
            for (Server minimizedServer : in) {
                assert minimizedServer != null;
                assert minimizedServer.getId() != null;
                Server fullServer = testbedInfoSource.getServerById(minimizedServer.getId());
                if (fullServer == null) {
                    LOG.error("Server " + minimizedServer.getId() + " that was in a jFedExperimenterGuiConfig list, was not found in testbedInfoSource");
                } else {
                    assert fullServer.getName() != null;
                    assert Objects.equals(fullServer.getId(), minimizedServer.getId());
                    assert fullServer.getTestbed() != null;
                    assert fullServer.getTestbed().getId() != null;
                    assert fullServer.getTestbed().getServers() != null;
                    assert fullServer.getTestbed().getServers().contains(fullServer);
                    assert fullServer.getServices() != null;
                    assert fullServer.getServices().isEmpty() || fullServer.getServices().get(0).getServer() == fullServer;

                    res.add(fullServer);
                }
            }
            return Collections.unmodifiableList(res);
        } else {
            return Collections.emptyList();
        }
    }

    @Nonnull
    public ResourceClass getOtherServersResourceClass() {
        return otherServerResourceClass;
    }

    /**
     * Compares by id rather than by identity, so any ResourceClass object carrying the
     * "other-servers" id counts.
     */
    public boolean isOtherServersResourceClass(@Nonnull ResourceClass resourceClass) {
        return Objects.equals(resourceClass.getId(), getOtherServersResourceClass().getId());
    }

    /**
     * Rebuilds each configured class through builders so resources can point to full Server
     * objects. A resource id seen before, even in an earlier class, reuses the same builder from
     * rBuilders. Within one class, only the first resource per server is kept: resources 5 (server
     * 1), 6 (server 1) and 7 (server 2) keep 5 and 7. A null or empty input yields an empty map.
     */
    @Nonnull
    private static Map<String, ResourceClass> link(@Nonnull TestbedInfoSource testbedInfoSource, @Nullable List<ResourceClass> resourceClasses) {
        // link the resourceClasses with all database objects (including the resources of course!)
        //                                     and also link the servers inside resources
        Map<Integer, ResourceBuilder> rBuilders = new HashMap<>();
        Map<String, ResourceClass> res = new HashMap<>();

        if (resourceClasses != null) {
            for (ResourceClass sourceResourceClass : resourceClasses) {
                // first set this on the convenient and easy... and mutable... class!
                assert sourceResourceClass.getId() != null;
                ResourceClassBuilder rcBuilder = new ResourceClassBuilder(sourceResourceClass);
                // clear that, so we can set it again after all non-"builder" resources/resourceClasses/... are created
                rcBuilder.setDefaultResource(null);
                rcBuilder.setResources(null);
                rcBuilder.setDefaultResourceBuilders(null);
                rcBuilder.setResourceBuilders(null);

                Set<Integer> seenServerIds = new HashSet<>();

                List<ResourceBuilder> resourceBuilders = new ArrayList<>(sourceResourceClass.getResources().size());
                for (Resource sourceResource : sourceResourceClass.getResources()) {
                    assert sourceResource.getServerId() != null;

                    if (seenServerIds.contains(sourceResource.getServerId())) {
                        LOG.warn("Found duplicate server {} in resouceClass {}. Ignoring Resource {}", sourceResource.getServerId(), sourceResourceClass.getId(), sourceResource.getId());
                    } else {
                        seenServerIds.add(sourceResource.getServerId());

                        // first set this on the convenient and easy... and mutable... class!
                        ResourceBuilder resourceBuilder = rBuilders.computeIfAbsent(sourceResource.getId(), key -> {
                            ResourceBuilder rb = new ResourceBuilder(sourceResource);
                            // clear that, so we can set it again after all non-"builder" resources/resourceClasses/... are created
                            rb.setServer(null);
                            rb.setServerBuilder(null);

                            // fill in defaults for missing boolean settings
                            if (rb.getAllowDiskImage() == null) {
                                LOG.warn("null ad bool in resource " + rb.getId());
                                rb.setAllowDiskImage(true);
                            }
                            if (rb.getAllowFixedNodeAssignment() == null) {
                                LOG.warn("null af bool in resource " + rb.getId());
                                rb.setAllowFixedNodeAssignment(true);
                            }
                            if (rb.getLayer3() == null) {
                                LOG.warn("null l  bool in resource " + rb.getId());
                                rb.setLayer3(true);
                            }
                            if (rb.getDefaultExclusive() == null) {
                                LOG.warn("null ae bool in resource " + rb.getId());
                                rb.setDefaultExclusive(true);
                            }
                            if (rb.getAllowHardwareType() == null) {
                                LOG.warn("null ah bool in resource " + rb.getId());
                                rb.setAllowHardwareType(false);
                            }
                            if (rb.getAllowModifyExclusive() == null) {
                                LOG.warn("null am bool in resource " + rb.getId());
                                rb.setAllowModifyExclusive(false);
                            }
                            if (rb.getRequireFixedNodeAssignment() == null) {
                                LOG.warn("null rf bool in resource " + rb.getId());
                                rb.setRequireFixedNodeAssignment(false);
                            }
                            if (rb.getRequireDiskImage() == null) {
                                LOG.warn("null rd bool in resource " + rb.getId());
                                rb.setRequireDiskImage(false);
                            }
                            if (rb.getRequireHardwareType() == null) {
                                LOG.warn("null rh bool in resource " + rb.getId());
                                rb.setRequireHardwareType(false);
                            }

                            assert sourceResource.getServerId() != null;
                            if (sourceResource.getServerId() != null) {
                                Server actualServer = testbedInfoSource.getServerById(sourceResource.getServerId());
                                if (actualServer != null) {
                                    rb.setServer(actualServer);
                                } else {
                                    // Such a resource keeps a null server; the constructor then
                                    // leaves it out of every index, so no node is ever matched to
                                    // it.
                                    LOG.error("Server " + sourceResource.getServerId() + " in Resource " + sourceResource.getId() + " not found in TestbedInfoSource");
                                }
                            }

                            // The class link is cleared on the shared builder; what the resource
                            // ends up linked to is decided when the class builders are created.
                            rb.setResourceClass(null);
                            rb.setResourceClassBuilder(null);

                            return rb;
                        });
                        resourceBuilders.add(resourceBuilder);
                    }
                }
                rcBuilder.setResourceBuilders(resourceBuilders);

                // A missing or empty default list becomes empty, which makes getResourceType
                // answer OTHER for the class.
                if (sourceResourceClass.getDefaultResource() == null || sourceResourceClass.getDefaultResource().isEmpty()) {
                    rcBuilder.setDefaultResourceBuilders(Collections.emptyList());
                } else {
                    List<ResourceBuilder> defaultResource = new ArrayList<>(sourceResourceClass.getDefaultResource().size());
                    for (Resource sourceDefaultResource : sourceResourceClass.getDefaultResource()) {
                        // Looked up among builders created so far, from this class or an earlier
                        // one; unknown ids are dropped with a warning.
                        ResourceBuilder defaultResourceBuilder = rBuilders.get(sourceDefaultResource.getId());
                        if (defaultResourceBuilder != null) {
                            defaultResource.add(defaultResourceBuilder);
                        } else {
                            LOG.warn("Default resource is NOT in getResourceBuilders(). Ignoring.");
                        }
                    }
                    rcBuilder.setDefaultResourceBuilders(defaultResource);
                }

                // A class whose builder rejects its state is logged and left out of the map, so
                // lookups by its id return null.
                try {
                    ResourceClass rc = rcBuilder.create();
                    res.put(rc.getId(), rc);
                } catch (IllegalStateException ex) {
                    LOG.error("Error while creating resourceClass {}. It will be IGNORED!", sourceResourceClass.getId(), ex);
                }

            }
        }

        return res;
    }

    @Override
    @Nullable
    public GtsConfig getGtsConfig() {
        return jFedExperimenterGuiConfig.getGtsConfig();
    }

    /**
     * Checks only that the key exists, so a flag configured with a null value still counts as
     * present.
     */
    @Override
    public boolean hasFlag(@Nonnull String flagName) {
        return jFedExperimenterGuiConfig.getFlags() != null
                && jFedExperimenterGuiConfig.getFlags().containsKey(flagName);
    }

    /**
     * Null when there are no flags or the value is null; any other value is converted by
     * TextUtil.objectToBoolean.
     */
    @Override
    @Nullable
    public Boolean getBooleanFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null) {
            return null;
        }
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        return TextUtil.objectToBoolean(flagVal);
    }

    /**
     * Concatenating with "" gives the value's toString form; for example a numeric flag 5 becomes
     * "5".
     */
    @Override
    @Nullable
    public String getStringFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null) {
            return null;
        }
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        return flagVal + "";
    }

    /**
     * Parses the string form of the value: 5 or "5" gives 5, while 5.0 gives "5.0", which fails
     * and returns null after logging.
     */
    @Override
    @Nullable
    public Integer getIntegerFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null) {
            return null;
        }
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            return Integer.parseInt(flagVal + "");
        } catch (NumberFormatException e) {
            LOG.error("Flag \"" + flagName + "\" has non int value \"" + flagVal + "\" (falling back to null)", e);
            return null;
        }
    }

    /**
     * Same as getIntegerFlag but with Long: "12345678901" parses here although it would overflow
     * an int.
     */
    @Override
    @Nullable
    public Long getLongFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null) {
            return null;
        }
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            return Long.parseLong(flagVal + "");
        } catch (NumberFormatException e) {
            LOG.error("Flag \"" + flagName + "\" has non long value \"" + flagVal + "\" (falling back to null)", e);
            return null;
        }
    }

    @Override
    @Nullable
    public ResourceClass getResourceClass(@Nonnull String id) {
        return resourceClassById.get(id);
    }

    /**
     * Live view of the map values; it includes "other-servers" and reflects later changes to the
     * map.
     */
    @Override
    @Nonnull
    public Collection<ResourceClass> getResourceClasses() {
        return resourceClassById.values();
    }

    @Override
    @Nonnull
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    /**
     * @param resourceClass resourceClass to get type of. Must exist in {@link #getResourceClasses() }
     * @return ResourceType for the specified resourceClass
     */
    @Override
    @Nonnull
    public ResourceType getResourceType(@Nonnull ResourceClass resourceClass) {
        // special case: resourceClass instantiates another one
        if (resourceClass.getInstantiateAsId() != null) {
            // Follows instantiateAsId only one step, then reads the sliver type of the first
            // default resource, ignoring case. For example "Emulab-Xen" gives VM and "raw-pc"
            // gives RAW_PC. A class without default resources, or one pointing to an unknown id,
            // gives OTHER.
            resourceClass = resourceClassById.get(resourceClass.getInstantiateAsId());
            if (resourceClass == null) {
                LOG.warn("getResourceType resourceClass.getInstantiateAsId() points to non existing resource.");
                return ResourceType.OTHER;
            }
        }

        if (resourceClass.getDefaultResource() == null)
            return ResourceType.OTHER;

        if (resourceClass.getDefaultResource().isEmpty())
            return ResourceType.OTHER;

        Resource firstDefaultResource = resourceClass.getDefaultResource().get(0);
        if (firstDefaultResource == null)
            return ResourceType.OTHER;

        if (firstDefaultResource.getSliverType() == null)
            return ResourceType.OTHER;

        if (firstDefaultResource.getSliverType().equalsIgnoreCase("raw-pc")) {
            return ResourceType.RAW_PC;
        } else if (firstDefaultResource.getSliverType().equalsIgnoreCase("default-vm")) {
            return ResourceType.VM;
        } else if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-openvz")) {
            return ResourceType.VM;
        } else if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-xen")) {
            return ResourceType.VM;
        } else {
            return ResourceType.OTHER;
        }

    }

    /**
     * @param resourceType what type of ResourceClasses should be given.
     * @return a list of the ResourceClasses of the given ResourceType. Might be empty but never null.
     */
    @Override
    @Nonnull
    public Collection<ResourceClass> getResourceClassesByType(@Nonnull ResourceType resourceType) {
        // Returns the internal list itself when one exists, and an empty list for a type that no
        // class has.
        Collection<ResourceClass> res = resourceClassesByType.get(resourceType);
        if (res == null)
            return Collections.emptyList();
        else
            return res;
    }

    /**
     * @return The ResourceClass that should be selected in the dialog by default,
     * or null if this configuration has no resources.
     */
    @Nullable
    @Override
    public ResourceClass getDefaultResourceClass() {
        // Picks the first class in configuration order and looks it up by id; the result is null
        // when that class was dropped by link(). "other-servers" is never chosen.
        assert jFedExperimenterGuiConfig != null;
        if (jFedExperimenterGuiConfig.getResourceClasses() != null && !jFedExperimenterGuiConfig.getResourceClasses().isEmpty()) {
            String id = jFedExperimenterGuiConfig.getResourceClasses().get(0).getId();
            assert id != null;
            return resourceClassById.get(id);
        } else {
            return null;
        }
    }

    @Override
    @Nonnull
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @Override
    @Nonnull
    public List<Server> getAllServersInVisibleResources() {
        return serversInVisibleResources;
    }

    @Override
    @Nonnull
    public List<Server> getHiddenServers() {
        return hiddenServers;
    }

    /**
     * Adds penalties and bonuses per aspect; a higher score is a better fit, and the bonuses give
     * at most 13. Example: the node has sliver type "raw-pc", a matching component manager, no
     * hardware type or disk image, and exclusive true. Resource R (raw-pc, defaultExclusive true,
     * nothing fixed) scores 0+0+0+0+0+1 = 1. Resource S (default-vm, defaultExclusive false,
     * allowModifyExclusive false) scores 0 for its sliver type and -10 for exclusivity, so R wins.
     */
    private int matchScore(@Nonnull Resource tested, @Nonnull RspecNode node) {
        // assumes we already checked that the componentManagerId matches!

        int score = 0;

        Server server = tested.getServer();
        assert server != null;
        assert server.getId() != null;
        assert server.getDefaultComponentManagerAsGeniUrn() != null;

        //noinspection ConstantConditions
        if (node.getSliverTypeName() != null) {
            // try to match sliver
            if (tested.getSliverType() == null) {
                // A resource without a sliver type, asked for a node that names one, gets the same
                // -15 as a wrong sliver type.
                score -= 15; // something that is supposed to match exactly
            } else if (Objects.equals(tested.getSliverType(), node.getSliverTypeName())) {
                // exact match: no penalty
            } else if (Objects.equals(tested.getSliverType(), "default-vm")) {
                // usually, if raw-pc matches exactly, but the resource has a default-vm,
                // it is also an OK candidate... but that is all (so 0 is fine here)
            } else {
                score -= 15; // something that is supposed to match exactly to wrong value
            }
        } else {
            // The resource pins a sliver type but the node names none, so the resource is less
            // general than needed: -15.
            if (tested.getSliverType() != null) {
                // tested wants to be something exact, but node does not care then...
                score -= 15;
            }
        }

        //noinspection ConstantConditions
        if (node.getComponentManagerId() != null) {
            // try to match component_manager_id
            if (server.getDefaultComponentManagerAsGeniUrn() == null) {
                score -= 20;
            } else if (Objects.equals(node.getComponentManagerId(), tested.getServer().getDefaultComponentManagerAsGeniUrn())) {
                // match: no penalty
            } else {
                score -= 20; // something that is supposed to match exactly to wrong value
            }
        }

        // Only the first hardware type of the node is compared.
        if (node.getHardwareTypes() != null && !node.getHardwareTypes().isEmpty() && node.getHardwareTypes().get(0).getName() != null) {
            // try to match hardware type
            String hwTypeName = node.getHardwareTypes().get(0).getName();
            // A resource that may not set a hardware type gets -10. One that may, but fixes none,
            // gets 0. A fixed type gets +4 when it is the same and -10 when it differs.
            if (!tested.getAllowHardwareType()) {
                score -= 10;
            } else if (tested.getHardwareType() != null) {
                if (Objects.equals(tested.getHardwareType(), hwTypeName)) {
                    score += 4;
                } else {
                    score -= 10;
                }
            }
        } else {
            // The node names no hardware type: a resource that requires one gets -10, and one that
            // merely fixes one gets -5.
            if (tested.getRequireHardwareType()) {
                score -= 10;
            } else if (tested.getAllowHardwareType()) {
                // if tested has a hardwareType but if node does not care, that is less important...
                if (tested.getHardwareType() != null) {
                    score -= 5;
                }
            }
        }

        // This block keys on the node's component manager id. When it is set, a resource that
        // forbids fixed assignment gets -10, and a fixed component URN gets +4 only when it equals
        // the node's component id and -10 otherwise.
        if (node.getComponentManagerId() != null) {
            if (!tested.getAllowFixedNodeAssignment()) {
                score -= 10;
            } else if (tested.getComponentUrn() != null) {
                if (node.getComponentId() != null && Objects.equals(tested.getComponentUrn(), node.getComponentId().getValue())) {
                    score += 4;
                } else {
                    score -= 10;
                }
            }
        } else {
            // Without a component manager on the node, a resource that requires a fixed node gets
            // -10, and one that only names a component gets -5.
            if (tested.getRequireFixedNodeAssignment()) {
                // tested wants to be something exact, but node does not care then...
                score -= 10;
            } else if (tested.getAllowFixedNodeAssignment()) {
                if (tested.getComponentUrn() != null) {
                    score -= 5; // less important. if not good, still an OK candidate...
                }
            }
        }

        // Only the first disk image of the first sliver type is compared.
        if (node.getSliverTypes() != null && !node.getSliverTypes().isEmpty()
                && node.getSliverTypes().get(0).getDiskImages() != null && !node.getSliverTypes().get(0).getDiskImages().isEmpty()) {
            // try to match disk image
            DiskImage diskImage = node.getSliverTypes().get(0).getDiskImages().get(0);
            if (!tested.getAllowDiskImage()) {
                score -= 10;
            } else if (tested.getDiskImage() != null) {
                // The resource's disk image string may hold either an image name or a URL, so both
                // fields of the node's image are tried.
                boolean matchName = (diskImage.getName() != null && Objects.equals(diskImage.getName(), tested.getDiskImage()));
                boolean matchUrl = (diskImage.getUrl() != null && Objects.equals(diskImage.getUrl(), tested.getDiskImage()));
                if (matchName || matchUrl) {
                    score += 4;
                } else {
                    score -= 10;
                }
            }

        } else {
            // The node names no image: a resource that requires one gets -10, and one that carries
            // one gets -2.
            if (tested.getRequireDiskImage()) {
                // tested wants to be something exact, but node does not care then...
                score -= 10;
            } else if (tested.getAllowDiskImage()) {
                if (tested.getDiskImage() != null) {
                    score -= 2; // less important. if not good, still an OK candidate...
                }
            }
        }

        // Matching exclusivity gives +1. A mismatch costs -10 unless the resource allows changing
        // it. When the node states none, a resource with a default loses 1.
        if (node.getExclusive() != null && tested.getDefaultExclusive() != null) {
            if (tested.getDefaultExclusive() != node.getExclusive()) {
                if (!tested.getAllowModifyExclusive()) {
                    score -= 10;
                } else {
                    score += 0; // exclusivity can be modified: no penalty
                }
            } else {
                score += 1;
            }
        } else {
            if (tested.getDefaultExclusive() != null) {
                score--;
            }
        }

        return score;
    }

    /**
     * Passes no class filter and no override, so the node's own component manager decides the
     * server; the class of the top-scoring resource is returned.
     */
    @Nullable
    @Override
    public ResourceClass findBestResourceClass(@Nonnull RspecNode node) {
        Resource bestResource = findBestResource(null, node, null);
        return bestResource != null ? bestResource.getResourceClass() : null;
    }

    /**
     * Collects the classes of every candidate through a HashSet, so duplicates disappear and the
     * returned order is unspecified.
     */
    @Nonnull
    @Override
    public List<ResourceClass> findAllPossibleResourceClasses(@Nonnull RspecNode node) {
        List<Resource> resources = findAllPossibleResources(null, node, null);

        Set<ResourceClass> res = new HashSet<>();
        for (Resource resource : resources) {
            res.add(resource.getResourceClass());
        }
        return new ArrayList<>(res);
    }

    /**
     * Scores every candidate and keeps the first with the highest score. On a tie, a later
     * candidate replaces the current best only when the best's class id contains "generic". For
     * example [generic:1, specific:1] gives specific, while [specific:1, generic:1] keeps
     * specific. A single candidate is returned without scoring.
     */
    @Nullable
    @Override
    public Resource findBestResource(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideComponentManager) {
        List<Resource> all = findAllPossibleResources(resourceClass, node, overrideComponentManager);
        if (all.isEmpty()) return null;

        // some resources match better than others, find the best.
        // the above findAllResources takes care that it does not find resources that are definitely NOT for that node

        // if multiple resources are possible matches, select the one with the highest score
        Resource best = all.get(0);

        // optimisation
        if (all.size() == 1)
            return best;

        int bestScore = matchScore(best, node);
        LOG.debug("score for resource " + best.getId() + " of " + best.getResourceClassId() + " is " + bestScore);
        for (int i = 1; i < all.size(); i++) {
            int curScore = matchScore(all.get(i), node);
            LOG.debug("score for resource " + all.get(i).getId() + " of " + all.get(i).getResourceClassId() + " is " + curScore);
            if (curScore > bestScore
                    || (curScore == bestScore && best.getResourceClassId() != null && best.getResourceClassId().contains("generic"))) {
                bestScore = curScore;
                best = all.get(i);
            }
        }

        return best;
    }

    /**
     * The server comes from the override, or else from the node's component manager through
     * authorityFinder. For a known server, candidates are the exact (server, sliver type) list,
     * then (server, "default-vm"), then the whole server. A node asking for "emulab-xen" on a
     * server with only raw-pc and default-vm resources gets the default-vm ones. With no component
     * manager, all resources are scanned. An unresolvable component manager gives an empty list.
     */
    @Nonnull
    @Override
    public List<Resource> findAllPossibleResources(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideComponentManager) {
        //  a result will match if:
        //  - server matches or no server
        //  - sliverType matches or no sliverType

        assert overrideComponentManager == null || overrideComponentManager.getDefaultComponentManagerAsGeniUrn() != null;
        // The override replaces the node's component manager entirely, so resources are taken from
        // the override server even if the node names another one.
        GeniUrn componentManagerUrn = overrideComponentManager != null ? overrideComponentManager.getDefaultComponentManagerAsGeniUrn() : node.getComponentManagerId();

        Server server = overrideComponentManager != null ? overrideComponentManager :
                componentManagerUrn == null ? null : authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);

        String sliverTypeName = node.getSliverTypeName();

        if (server != null) {
            assert server.getId() != null;
            List<Resource> resources;
            if (sliverTypeName != null) {
                resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), sliverTypeName));
                if (resources == null) {
                    resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), "default-vm"));
                    if (resources == null) {
                        resources = resourcesByServerId.get(server.getId());
                    }
                }
            } else {
                resources = resourcesByServerId.get(server.getId());
            }
            // Only happens when the server has no indexed resource at all, not even through
            // "other-servers".
            if (resources == null)
                return Collections.emptyList();

            List<Resource> res = new ArrayList<>(resources.size());
            for (Resource candidate : resources) {
                // The class filter compares ids, which expects each indexed resource to be linked
                // to a class with an id.
                if (resourceClass != null && !candidate.getResourceClass().getId().equals(resourceClass.getId())) {
                    continue;
                }
                res.add(candidate);
            }
            return res;
        } else {
            if (componentManagerUrn == null) {
                assert node.getComponentManagerId() == null;
                // find on all
                List<Resource> res = new ArrayList<>(allResources.size());
                for (Resource candidate : allResources) {
                    // Resources without a sliver type, or with the same one, are kept; only a
                    // conflicting non-null sliver type is dropped.
                    if ((resourceClass != null && !candidate.getResourceClass().getId().equals(resourceClass.getId()))
                            ||
                            (sliverTypeName != null
                                    && candidate.getSliverType() != null
                                    && !Objects.equals(sliverTypeName, candidate.getSliverType()))) {
                        continue;
                    }
                    res.add(candidate);
                }
                return res;
            } else {
                // server in RSpec does not exist!
                LOG.warn("No server found for node with component_manager_id=" + componentManagerUrn);
                return Collections.emptyList();
            }
        }
    }

    /**
     * A class that instantiates itself is treated as a leaf, so getLeaf does not follow it
     * forever.
     */
    public boolean isLeaf(ResourceClass resourceClass) {
        if (resourceClass.getInstantiateAsId() == null) {
            return true; // no instantiateAs: it is a leaf node!
        } else {
            if (Objects.equals(resourceClass.getInstantiateAsId(), resourceClass.getId())) {
                LOG.warn("error in resourceClass InstantiateAs: " + resourceClass.getId() + " InstantiateAs itself");
                return true;
            }
            return false;
        }
    }

    /**
     * Follows instantiateAsId from class to class until a leaf is reached. It returns null when
     * the chain reaches an id missing from resourceClassById, and the input itself, with a
     * warning, when it is already a leaf.
     */
    public ResourceClass getLeaf(ResourceClass resourceClass) {
        // while resourceClass is not a leaf, replace it with its instantiateAs
        // returns the leaf on which getDefaultResource() will be called.

        if (isLeaf(resourceClass)) {
            LOG.warn("Called getLeaf on a leaf " + resourceClass.getId());
            return resourceClass;
        } else {
            ResourceClass res = resourceClass;
            while (!isLeaf(res)) {
                assert res.getInstantiateAsId() != null;
                res = getResourceClass(res.getInstantiateAsId());
                if (res == null) {
                    LOG.error("Error in resourceClass InstantiateAs. res = null");
                    return null;
                }
            }
            assert isLeaf(res);
            return res;
        }
    }

    /**
     * Classes with no default resources of their own are first resolved to their leaf. Among
     * several default resources one index is chosen at random once per class id and then reused:
     * with 3 defaults and a draw of 2, index 2 is returned on every later call. Without defaults,
     * the first resource is returned, and null when there is none.
     */
    @Override
    public Resource getDefaultResource(ResourceClass resourceClass) {
        if (
                (resourceClass.getDefaultResource() == null || resourceClass.getDefaultResource().isEmpty())
                        && !isLeaf(resourceClass)
        ) {
            // resourceClass is not a leaf, go to correct leaf to get the defaultResource!
            ResourceClass parent = resourceClass;
            resourceClass = getLeaf(resourceClass);
            if (resourceClass == null) {
                LOG.error("resourceClass {} has no leaf!", parent.getId());
                return null;
            }
        }

        if (resourceClass.getDefaultResource() != null && !resourceClass.getDefaultResource().isEmpty()) {
            Integer randomIndex = randomByResourceClassId.get(resourceClass.getId());
            if (randomIndex != null) {
                assert randomIndex >= 0;
                // The memoized index was drawn below the default list size, so these asserts hold
                // as long as that list has not shrunk.
                assert randomIndex < resourceClass.getDefaultResource().size();
                return resourceClass.getDefaultResource().get(randomIndex);
            } else {
                // randomIndex not (yet) known...just pick a random one.
                randomIndex = rand.nextInt(resourceClass.getDefaultResource().size());
                randomByResourceClassId.put(resourceClass.getId(), randomIndex);
                return resourceClass.getDefaultResource().get(randomIndex);
            }
        } else if (resourceClass.getResources() != null && !resourceClass.getResources().isEmpty()) {
            return resourceClass.getResources().get(0);
        } else {
            return null;
        }
    }

    /**
     * Looks only at the exact (server, sliver type) list, with no default-vm fallback. It returns
     * null when the server or the list is unknown or no resource states a default. Otherwise it
     * returns the common value, and false when values conflict. For example [true, null, true]
     * gives true and [true, false] gives false.
     */
    @Override
    public Boolean getNodeExclusivity(GeniUrn componentManagerUrn, String sliverTypeName) {
        Server server = authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
        if (server == null)
            return null;

        List<Resource> resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), sliverTypeName));
        if (resources == null || resources.isEmpty()) {
            // unknown node!
            return null;
        } else {
            Boolean res = null;
            for (Resource resource : resources) {
                if (resource.getDefaultExclusive() != null) {
                    if (res == null) {
                        res = resource.getDefaultExclusive();
                    } else {
                        if (res != resource.getDefaultExclusive()) {
                            LOG.warn("Conflicting node exclusivity for server="
                                    + server.getId()
                                    + " sliverType="
                                    + sliverTypeName
                                    + " all resource IDs: "
                                    + resources.stream().map(PrimaryIdObject::getId).collect(Collectors.toList())
                            );
                            return false;
                        }
                    }
                }
            }

            return res;
        }
    }

    /**
     * checks if recent (less than an hour old) advertisement info is known for this server.
     *
     * @param server which server to check
     * @param scope  check all or only available?
     * @return true if up to date info is known
     */
    @Override
    public boolean hasUpToDateComponentInfo(Server server, Scope scope) {

        // Unboxes the server id, so a server without an id throws here. Only the RSpec and
        // ServerGlimpse sources are checked; configuration, fedmon and user data never make info
        // count as up to date.
        int serverId = server.getId();

        AdvertisementInfo allRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        AdvertisementInfo availableRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec);
        AdvertisementInfo serverGlimpse = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);

        // Data without a date counts as fresh, because olderThan returns false for a null date.
        boolean allRspecIsCandidate = allRspec.hasInfo() && !allRspec.olderThan(Duration.ofHours(1));
        boolean availableRspecIsCandidate = availableRspec.hasInfo() && !availableRspec.olderThan(Duration.ofHours(1));
        boolean serverGlimpseIsCandidate = serverGlimpse.hasInfo() && !serverGlimpse.olderThan(Duration.ofHours(1));

        // ALL accepts the full RSpec or a ServerGlimpse. AVAILABLE_ONLY also accepts the available
        // RSpec info.
        switch (scope) {
            case ALL:
                return allRspecIsCandidate || serverGlimpseIsCandidate;
            case AVAILABLE_ONLY:
                return allRspecIsCandidate || serverGlimpseIsCandidate || availableRspecIsCandidate;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    /**
     * Returns the server's shared property, which stays the same object across calls and is
     * refilled in place by later set* calls. The first call for a server computes the merge.
     */
    @Override
    public ReadOnlyListProperty<ComponentInfo> getComponentInfo(Server server, Scope scope) {
        // check all data sources and decide what to return

        switch (scope) {
            case ALL:
                return getBestAdvertisementProperties(server.getId()).allComponentInfos;
            case AVAILABLE_ONLY:
                return getBestAdvertisementProperties(server.getId()).availableComponentInfos;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    /**
     * Sliver type names come from the available merge plus configured resources, so the list can
     * be non-empty before any advertisement arrives.
     */
    @Override
    public ReadOnlyListProperty<String> getSliverTypeNames(Server server) {
        // check all data sources and decide what to return
        return getBestAdvertisementProperties(server.getId()).sliverTypeNames;
    }

    @Override
    public ReadOnlyListProperty<HardwareTypeInfo> getHardwareTypes(Server server, Scope scope) {
        // check all data sources and decide what to return
        switch (scope) {
            case ALL:
                return getBestAdvertisementProperties(server.getId()).allHardwareTypes;
            case AVAILABLE_ONLY:
                return getBestAdvertisementProperties(server.getId()).availableHardwareTypes;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    /**
     * A null sliver type gives all disk images. For a sliver type not yet known, an empty property
     * is created in the map. AdvertisementProperties.set keeps that entry only while the merged
     * available data has images for that sliver type.
     */
    @Override
    public ReadOnlyListProperty<DiskImage> getDiskImages(Server server, @Nullable String sliverTypeName) {
        // check all data sources and decide what to return
        if (sliverTypeName == null) {
            return getBestAdvertisementProperties(server.getId()).diskImages;
        } else {
            return getBestAdvertisementProperties(server.getId()).diskImagesBySliverType.computeIfAbsent(
                    sliverTypeName,
                    key -> new SimpleListProperty<>(FXCollections.observableArrayList())
            );
        }
    }

    /**
     * The three flavours live in separate maps: true gives the available one, false gives the full
     * one, and null gives the "any" one. Each is created empty on first request and then reused.
     */
    @Override
    public ReadOnlyObjectProperty<AdvertisementRspecSource> getAdvertisement(Server server, @Nullable Boolean availableOnly) {
        if (availableOnly != null) {
            if (availableOnly) {
                return availableAdvertisementByServerId.computeIfAbsent(server.getId(), key -> new SimpleObjectProperty<>());
            } else {
                return allAdvertisementByServerId.computeIfAbsent(server.getId(), key -> new SimpleObjectProperty<>());
            }
        } else {
            return anyAdvertisementByServerId.computeIfAbsent(server.getId(), key -> new SimpleObjectProperty<>());
        }
    }

    /**
     * Answers IMAGE once a background image map has been stored for the server and MAP before
     * that, so the answer can change while the GUI runs.
     */
    @Override
    public NodesVisualization getNodesVisualization(Server server) {
        synchronized (imageMapByServerId) {
            return imageMapByServerId.containsKey(server.getId()) ? NodesVisualization.IMAGE : NodesVisualization.MAP;
        }
    }

    @Override
    public ImageMap<GeniUrn> getImageMap(@Nonnull Server server) {
        synchronized (imageMapByServerId) {
            return imageMapByServerId.get(server.getId());
        }
    }

    /**
     * Null until a refresh has completed and included this server; read without locking.
     */
    @Override
    public ServerGlimpse getServerGlimpse(Server server) {
        return serverGlimpseByServerId.get(server.getId());
    }

    /**
     * A missing server or testbed gives TRANSPARENT, so callers can draw without null checks.
     */
    @Nonnull
    @Override
    public Color getColor(Server server) {
        return (server != null && server.getTestbed() != null) ? getColor(server.getTestbed()) : Color.TRANSPARENT;
    }

    @Nonnull
    @Override
    public Color getColor(Testbed testbed) {
        // A null, empty or all-blank colour string also gives TRANSPARENT.
        return (testbed != null && testbed.getColor() != null && !testbed.getColor().trim().isEmpty()) ?
                getColor(testbed.getColor()) :
                Color.TRANSPARENT;
    }

    /**
     * The name is upper-cased and parsed with Color.valueOf: "red" becomes "RED", which parses. A
     * value that cannot be parsed is logged and gives TRANSPARENT instead of throwing.
     */
    @Nonnull
    @Override
    public Color getColor(String colorName) {
        if (colorName == null) return Color.TRANSPARENT;
        try {
            return Color.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            LOG.warn("Cannot convert color \"{}\" to javafx.scene.paint.Color", colorName, ex);
            return Color.TRANSPARENT;
        }
    }

    private AdvertisementInfo getAdvertisementInfo(@Nonnull Server server, @Nonnull AdvertisementInfoSourceType type) {
        return getAdvertisementInfo(server.getId(), type);
    }

    /**
     * Never returns null: a missing (server, source) entry is created empty and stored, so asking
     * has the side effect of adding an entry.
     */
    private AdvertisementInfo getAdvertisementInfo(@Nonnull Integer serverId, @Nonnull AdvertisementInfoSourceType type) {
        return advertisementInfoById.computeIfAbsent(new AdvertisementInfoSourceId(serverId, type), AdvertisementInfo::new);
    }

    /**
     * Computes the merge the first time a server is asked for and reuses the stored properties
     * after that; only updateBestAdvertisementInfo changes their content.
     */
    private AdvertisementProperties getBestAdvertisementProperties(@Nonnull Integer serverId) {
        AdvertisementProperties res = advertisementPropertiesByServerId.get(serverId);
        if (res == null) {
            return updateBestAdvertisementInfo(serverId);
        } else {
            return res;
        }
    }

    /**
     * Rebuilds both merged views for a server from scratch. A source is a candidate when it holds
     * data not older than one hour. One source is chosen for the "all" view and one for the
     * "available" view. Configured resource data, fedmon login results, the server's default
     * component manager and user entries are then added to these. The result is written into the
     * server's reused properties.
     */
    private AdvertisementProperties updateBestAdvertisementInfo(@Nonnull Integer serverId) {
        AdvertisementInfo tmpAll = new AdvertisementInfo(serverId, AdvertisementInfoSourceType.Best);
        AdvertisementInfo tmpAvail = new AdvertisementInfo(serverId, AdvertisementInfoSourceType.Best);

        AdvertisementInfo allRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        AdvertisementInfo availableRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec);
        AdvertisementInfo fedmonNodeStatus = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus);
        AdvertisementInfo serverGlimpse = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);
        AdvertisementInfo resourceClass = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ResourceClass);
        AdvertisementInfo user = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);


        //
        // allRspec If not older than 1 hour and not empty of content -> ALL
        //

        boolean allRspecIsCandidate = allRspec.hasInfo() && !allRspec.olderThan(Duration.ofHours(1));

        //
        // availableRspec If not older than 1 hour and not empty of content -> AVAIL
        //

        boolean availableRspecIsCandidate = availableRspec.hasInfo() && !availableRspec.olderThan(Duration.ofHours(1));

        //
        // serverGlimpse If not older than 1 hour and not empty of content -> ALL+AVAIL
        //

        boolean serverGlimpseIsCandidate = serverGlimpse.hasInfo() && !serverGlimpse.olderThan(Duration.ofHours(1));

        //
        // Take the most appropriate ALL Rspec, and most appropriate AVAILABLE Rspec
        //

        AdvertisementInfoSourceType preferenceAll = null;
        // Both stay null when no source is a candidate; the views then hold only configured,
        // component manager and user data.
        AdvertisementInfoSourceType preferenceAvail = null;

        // With only the available RSpec fresh, it serves both views, so the "all" lists show just
        // what that RSpec advertised.
        if (!allRspecIsCandidate && !serverGlimpseIsCandidate && availableRspecIsCandidate) {
            // only the available RSpec is usable: use it for both
            preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
            // When both the full RSpec and the glimpse are fresh, the newer one fills the "all"
            // view. The RSpec wins ties and missing dates.
            preferenceAll = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
        } else {
            // from both sources, check date and then append
            // nullcheck is necessary
            if (allRspecIsCandidate && serverGlimpseIsCandidate) {
                //noinspection ConstantConditions
                if (serverGlimpse.date != null && allRspec.date != null && allRspec.date.before(serverGlimpse.date)) {
                    // if serverGlimpse is more recent then allRspec, use ONLY serverGlimpse
                    preferenceAll = AdvertisementInfoSourceType.ServerGlimpse;
                } else {
                    // otherwise, use ONLY allRspec
                    preferenceAll = AdvertisementInfoSourceType.AllAdvertisementRspec;
                }
            } else {
                // In this branch at most one of the two is a candidate, so only one of these
                // assignments takes effect.
                if (serverGlimpseIsCandidate) {
                    preferenceAll = AdvertisementInfoSourceType.ServerGlimpse;
                }
                if (allRspecIsCandidate) {
                    preferenceAll = AdvertisementInfoSourceType.AllAdvertisementRspec;
                }
            }

            // All three fresh: the available view takes the newest of the three. The full RSpec is
            // used when any date is missing.
            if (allRspecIsCandidate && serverGlimpseIsCandidate && availableRspecIsCandidate) {
                // from all sources, use the most recent one
                // nullcheck is necessary
                //noinspection ConstantConditions
                if (serverGlimpse.date != null && allRspec.date != null && availableRspec.date != null) {
                    // Example: full RSpec 30 minutes old, available RSpec 50, glimpse 10; both
                    // RSpecs predate the glimpse, so the glimpse is chosen.
                    if (allRspec.date.before(serverGlimpse.date) && availableRspec.date.before(serverGlimpse.date)) {
                        // if serverGlimpse is the most recent, use ONLY serverGlimpse
                        preferenceAvail = AdvertisementInfoSourceType.ServerGlimpse;
                    } else if (allRspec.date.after(serverGlimpse.date) && allRspec.date.after(availableRspec.date)) {
                        // if allRspec is the most recent, use ONLY allRspec
                        preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
                    } else {
                        // if availableRspec is the most recent, use ONLY availableRspec
                        preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
                    }
                } else { // not all dates are available
                    // Without all three dates the full RSpec is chosen, because a newest source
                    // cannot be determined.
                    preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
                }
            } else {
                // Later assignments override earlier ones, so the priority is available RSpec,
                // then full RSpec, then glimpse. For example, with both RSpecs fresh and the
                // glimpse stale, the available RSpec fills the available view.
                if (serverGlimpseIsCandidate) {
                    preferenceAvail = AdvertisementInfoSourceType.ServerGlimpse;
                }
                if (allRspecIsCandidate) {
                    preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
                }
                if (availableRspecIsCandidate) {
                    preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
                }
            }
        }

        // Only the three fetched source types can be chosen above, so the default branch is
        // unreachable as long as the choices stay that way.
        if (preferenceAll != null) {
            switch (preferenceAll) {
                case AllAdvertisementRspec: {
                    tmpAll.set(allRspec);
                    break;
                }
                case AvailableAdvertisementRspec: {
                    tmpAll.set(availableRspec);
                    break;
                }
                case ServerGlimpse: {
                    tmpAll.set(serverGlimpse);
                    break;
                }
                default:
                    throw new RuntimeException("Bad preferenceAll: bug in code. " + preferenceAll);
            }
        }
        if (preferenceAvail != null) {
            switch (preferenceAvail) {
                case AllAdvertisementRspec: {
                    tmpAvail.set(allRspec);
                    break;
                }
                case AvailableAdvertisementRspec: {
                    tmpAvail.set(availableRspec);
                    break;
                }
                case ServerGlimpse: {
                    tmpAvail.set(serverGlimpse);
                    break;
                }
                default:
                    throw new RuntimeException("Bad preferenceAvail: bug in code. " + preferenceAvail);
            }
        }
        // Configured resource data is added to both views, so configured sliver types, hardware
        // types, images and component URNs always appear. The sorted sets drop entries already
        // present.
        if (resourceClass.hasInfo()) {
            tmpAll.addSliverTypeNames(resourceClass.sliverTypeNames);
            tmpAll.addHardwareTypes(resourceClass.hardwareTypes);
            tmpAll.addDiskImages(resourceClass.diskImages);
            tmpAll.addComponentInfos(resourceClass.componentInfos);

            tmpAvail.addSliverTypeNames(resourceClass.sliverTypeNames);
            tmpAvail.addHardwareTypes(resourceClass.hardwareTypes);
            tmpAvail.addDiskImages(resourceClass.diskImages);
            tmpAvail.addComponentInfos(resourceClass.componentInfos);
        }


        //
        // always add extra from fedmon
        //

        if (fedmonNodeStatus.hasInfo()) {
            // we have to copy all componentInfos and change some attributes if needed.
            // so first put them in a map with URN as key, then update them
            Map<GeniUrn, ComponentInfo> componentInfoByUrn = new HashMap<>();
            // Only the "all" view gets login test results. Components without a URN are left out
            // of this map, and so disappear from the "all" view when it is refilled below.
            for (ComponentInfo ci : tmpAll.componentInfos) {
                if (ci.getUrn() != null) {
                    componentInfoByUrn.put(ci.getUrn(), ci);
                }
            }

            // now update all from fedmonNodeStatus where needed
            for (ComponentInfo fnsCi : fedmonNodeStatus.componentInfos) {
                // Fedmon entries carry only a URN and the test outcome; the merge keeps everything
                // else from the advertised component.
                if (fnsCi.getUrn() != null) {
                    ComponentInfo tmpCi = componentInfoByUrn.get(fnsCi.getUrn());
                    if (tmpCi != null) {
                        // replace with updated version
                        ComponentInfo newCi = new ComponentInfo(
                                tmpCi.getName(),
                                tmpCi.getUrn(),
                                tmpCi.isAvailable(),
                                fnsCi.isNodeLoginTestSuccess(),
                                tmpCi.getLocation(),
                                tmpCi.getHardwareTypeNames()
                        );

                        // Putting under the same URN key replaces the earlier object in the map,
                        // which is why the results are collected in a map first.
                        componentInfoByUrn.put(fnsCi.getUrn(), newCi);
                    }
                    // only existing entries are updated, nodes only known by fedmon are not added
                }
            }

            // now set again from map...
            tmpAll.componentInfos.clear();
            // The set is refilled from the map values, so the updated components replace the old
            // ones and components that lack a URN are gone.
            tmpAll.componentInfos.addAll(componentInfoByUrn.values());
        }


        //
        // always add componentManagerIds and merge
        //
        Server server = testbedInfoSource.getServerById(serverId);
        // A server unknown to TestbedInfoSource adds no component manager id; the contains checks
        // avoid adding a duplicate entry.
        if (server != null) {
            GeniUrn defaultComponentManagerId = server.getDefaultComponentManagerAsGeniUrn();
            if (defaultComponentManagerId != null && !tmpAll.componentManagerIds.contains(defaultComponentManagerId)) {
                tmpAll.componentManagerIds.add(defaultComponentManagerId);
            }
            if (defaultComponentManagerId != null && !tmpAvail.componentManagerIds.contains(defaultComponentManagerId)) {
                tmpAvail.componentManagerIds.add(defaultComponentManagerId);
            }
        }


        //
        // always add user and merge
        //
        tmpAll.componentInfos.addAll(user.componentInfos);
        // User entries are added after the fedmon step, so a user-added component never gets a
        // login test result.
        tmpAll.addHardwareTypes(user.hardwareTypes);
        tmpAvail.componentInfos.addAll(user.componentInfos);
        tmpAvail.addHardwareTypes(user.hardwareTypes);

        // set properties
        AdvertisementProperties res = advertisementPropertiesByServerId.computeIfAbsent(serverId, si -> new AdvertisementProperties(serverId));
        // The stored properties are reused for each update, so everything bound to them since the
        // first call sees the new merge.
        res.set(tmpAll, tmpAvail);

        return res;
    }

    /**
     * Matched case-insensitively as substrings: any hardware type name containing one of these is
     * ignored; for example "Switch-X" contains "switch".
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST = ImmutableSet.of(
            "80211",
            "flex900",
            "xcvr2450",
            "delay",
            "interconnect",
            "ipv4",
            "lan",
            "vm",
            "switch"
    );
    /**
     * Matched case-insensitively against the whole name only; for example "PC" is ignored but a
     * longer name that merely starts with it is not.
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_BLACKLIST = ImmutableSet.of(
            "pc"
    );

    /**
     * a few hardwaretypes should never be shown in the user interface.
     * Filter them out here
     */
    public static boolean isHardwareTypeToIgnore(HardwareType hardwareType) {
        // A type without a name is also ignored, because it could not be shown or matched.
        String name = hardwareType.getName();
        if (name == null) return true;
        String lowerCaseName = name.toLowerCase();
        if (HARDWARE_TYPE_NAMES_BLACKLIST.contains(lowerCaseName)) {
            return true;
        }
        if (HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST
                .stream()
                .anyMatch(lowerCaseName::contains)) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the stored data of one RSpec kind for the server. It clears that data, stamps the
     * fetch date and collects hardware types, component managers, components, sliver types and
     * disk images from the nodes. Finally it recomputes the merged views. An empty node list still
     * clears the data, and hasInfo then rules it out as a candidate.
     */
    @Override
    public void setAdvertisementRspec(
            Integer serverId,
            boolean availableAdvertisementRspec,
            List<? extends RspecNode> nodes,
            Date fetchDate) {
        AdvertisementInfo advInfo = availableAdvertisementRspec
                ? getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec)
                : getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        advInfo.clear();
        advInfo.date = fetchDate;

        for (RspecNode node : nodes) {
            if (node.getHardwareTypes() != null) {
                for (HardwareType hardwareType : node.getHardwareTypes()) {
                    // Ignored hardware types are left out of the type list but still appear in
                    // each component's hardwareTypeNames below.
                    if (hardwareType.getName() == null || isHardwareTypeToIgnore(hardwareType)) {
                        continue;
                    }

                    // A hardware type takes the node's own availability. When the node has none,
                    // the available RSpec gives true and the full RSpec gives null (unknown),
                    // which keeps the type in the available hardware list.
                    advInfo.addHardwareTypeName(
                            hardwareType.getName(),
                            node.getAvailable() != null ?
                                    node.getAvailable() :
                                    (availableAdvertisementRspec ? true : null));
                }
            }
            if (node.getComponentManagerId() != null) {
                advInfo.componentManagerIds.add(node.getComponentManagerId());
            }
            if (node.getComponentId() != null) {
                // A component takes the node's availability, or else true for the available RSpec
                // and false for the full RSpec. A full-RSpec node without the attribute is
                // therefore left out of availableComponentInfos.
                boolean available = node.getAvailable() != null ?
                        node.getAvailable() :
                        availableAdvertisementRspec;
                List<String> hardwareTypeNames =
                        node.getHardwareTypes() == null ?
                                null :
                                node.getHardwareTypes()
                                        .stream()
                                        .filter(Objects::nonNull)
                                        .map(HardwareType::getName)
                                        .filter(Objects::nonNull)
                                        .collect(Collectors.toList());
                ComponentInfo componentInfo =
                        new ComponentInfo(
                                node.getComponentName(),
                                node.getComponentId(),
                                available,
                                null,
                                node.getLocation(),
                                hardwareTypeNames
                        );
                advInfo.addComponentInfo(componentInfo);
            }

            if (node.getSliverTypes() != null) {
                for (SliverType sliverType : node.getSliverTypes()) {
                    String sliverTypeName = sliverType.getName();
                    if (sliverTypeName != null) {
                        advInfo.addSliverTypeName(sliverTypeName);
                    } else { // should never occur
                        LOG.warn("sliver_type without name attribute in advertisement RSpec. That should never occur.");
                    }
                    if (sliverType.getDiskImages() == null) {
                        continue;
                    }
                    for (DiskImage diskImage : sliverType.getDiskImages()) {
                        assert diskImage != null;
                        // Each image goes into the overall set and, when the sliver type has a
                        // name, into that sliver type's set, which keeps hasInfo and the per-type
                        // lookups consistent.
                        advInfo.addDiskImage(diskImage);
                        if (sliverTypeName != null) {
                            advInfo.addDiskImage(sliverTypeName, diskImage);
                        }
                    }
                }
            }
        }
        // Called after every node is processed, so the merge never sees a half-filled source.
        updateBestAdvertisementInfo(serverId);
    }

    /**
     * Converts a glimpse into the ServerGlimpse source for the server, using the glimpse's own
     * timestamp as the fetch date. When the glimpse carries no advertisement info, the earlier
     * data is kept unchanged. The merged views are recomputed in both cases.
     */
    @Override
    public void setServerGlimpse(@Nonnull Integer serverId, @Nonnull ServerGlimpse serverGlimpse) {
        assert serverGlimpse != null;
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);
        assert advInfo != null;
        ServerGlimpse.AdvertisementInfo sai = serverGlimpse.getAdvertisementInfo();
        if (sai != null) {
            advInfo.clear();
            advInfo.date = sai.getTimestamp();
            if (sai.getComponentManagerIds() != null) {
                assert advInfo.componentManagerIds != null;
                // Component manager strings that GeniUrn.parse rejects become null and are
                // filtered out rather than stored.
                advInfo.componentManagerIds.addAll(
                        sai
                                .getComponentManagerIds()
                                .stream()
                                .map(GeniUrn::parse)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())
                );
            }
            if (sai.getDiskImages() != null) {
                assert advInfo.diskImages != null;
                for (ServerGlimpse.AdvertisementInfo.DiskImage di : sai.getDiskImages()) {
                    // Images need a name or a URL, which the disk image comparator relies on; the
                    // last constructor argument is passed as false.
                    if (di != null && (di.getName() != null || di.getUrl() != null)) {
                        DiskImage diskImage = new DiskImage(di.getName(), di.getUrl(), di.getOs(), di.getVersion(), di.getDescription(), false);
                        advInfo.diskImages.add(diskImage);
                        for (String sliverTypeName : di.getSliverTypes()) {
                            advInfo.addDiskImage(sliverTypeName, diskImage);
                        }
                    }
                }
            }

            if (sai.getSliverTypeInfo() != null) {
                for (ServerGlimpse.AdvertisementInfo.SliverTypeInfo st : sai.getSliverTypeInfo()) {
                    if (st != null && st.getSliverType() != null) {
                        advInfo.sliverTypeNames.add(st.getSliverType());
                        // Hardware types from sliver type info carry no availability, so they stay
                        // in the available hardware list.
                        for (String hwt : st.getHardwareTypes()) {
                            if (hwt != null) {
                                advInfo.hardwareTypes.add(new HardwareTypeInfo(hwt));
                            }
                        }
                    }
                }
            }
            // Components whose id does not parse as a URN are skipped. A component counts as
            // available unless the glimpse says false, so a missing value gives true. Coordinates
            // are stored as strings.
            if (sai.getComponentDetails() != null) {
                for (ServerGlimpse.AdvertisementInfo.ComponentDetails comDet : sai.getComponentDetails()) {
                    GeniUrn componentUrn = GeniUrn.parse(comDet.getId());
                    if (componentUrn != null) {
                        NodeLocation nodeLocation = comDet.getLocation() == null ?
                                null :
                                new NodeLocation(
                                        comDet.getLocation().getCountry(),
                                        comDet.getLocation().getLatitude() == null ? null : comDet.getLocation().getLatitude().toString(),
                                        comDet.getLocation().getLongitude() == null ? null : comDet.getLocation().getLongitude().toString()
                                );
                        advInfo.addComponentInfo(
                                new ComponentInfo(
                                        componentUrn.getResourceName(),
                                        componentUrn,
                                        !Objects.equals(comDet.getAvailable(), Boolean.FALSE),
                                        null,
                                        nodeLocation,
                                        comDet.getHardwareTypes()// already strings...
                                )
                        );
                    }
                }
            }
        }
        updateBestAdvertisementInfo(serverId);
    }

    /**
     * Replaces all fedmon data for the server with one entry per tested URN. The summary result is
     * used as both availability and login test result, but the merge only copies the login result
     * onto components that are already known.
     */
    @Override
    public void setFedmonNodeTestInfo(Integer serverId, Map<GeniUrn, TestResult> fedmonResults) {
        assert serverId != null;
        assert fedmonResults != null;
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus);
        advInfo.clear();
        for (Map.Entry<GeniUrn, TestResult> entry : fedmonResults.entrySet()) {
            GeniUrn compId = entry.getKey();
            TestResult testResult = entry.getValue();
            ComponentInfo componentInfo = new ComponentInfo(null, compId, testResult.isSuccessSummary(), testResult.isSuccessSummary(), null, null);
            advInfo.addComponentInfo(componentInfo);
        }
        updateBestAdvertisementInfo(serverId);
    }

    /**
     * The component is marked available and stays until clearUserInfo. The same object is
     * returned, so the caller holds what the merged lists contain.
     */
    @Nonnull
    @Override
    public ComponentInfo addUserComponentInfo(Integer serverId, GeniUrn componentId) {
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);
        ComponentInfo componentInfo = new ComponentInfo(componentId.getResourceName(), componentId, true, null, null, null);
        advInfo.addComponentInfo(componentInfo);
        updateBestAdvertisementInfo(serverId);
        return componentInfo;
    }

    /**
     * The entry keeps the given availability; a null value keeps it in the available hardware
     * list, and the entry stays until clearUserInfo.
     */
    @Nonnull
    @Override
    public HardwareTypeInfo addUserHardwareTypeInfo(Integer serverId, String hardwareTypeName, Boolean available) {
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);
        HardwareTypeInfo hardwareTypeInfo = new HardwareTypeInfo(hardwareTypeName, available);
        advInfo.addHardwareType(hardwareTypeInfo);
        updateBestAdvertisementInfo(serverId);
        return hardwareTypeInfo;
    }

    /**
     * Empties only the user source; the recompute then drops user entries from both views while
     * other sources stay untouched.
     */
    @Override
    public void clearUserInfo(Integer serverId) {
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);
        advInfo.clear();
        updateBestAdvertisementInfo(serverId);
    }

    //  !!! do not call, this is called internally !!!
    @Override
    public void initResourceClassAdvertisementInfo() {
        // for each server, add the sliver types, hardware types, disk images and component URNs
        // of its resources to the ResourceClass advertisement info
        for (Map.Entry<Integer, List<Resource>> e : resourcesByServerId.entrySet()) {
            // Runs once at the end of the constructor. It adds each indexed resource's sliver
            // type, hardware type and disk image, and its component URN as an available component,
            // to that server's ResourceClass source. Sorted sets collapse duplicates of the
            // constructor's earlier pass. No merge is triggered here; the views are computed on
            // the first request.
            Integer serverId = e.getKey();
            List<Resource> resources = e.getValue();
            AdvertisementInfo resourceClassAdvertisementInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ResourceClass);
            for (Resource resource : resources) {

                if (resource.getSliverType() != null) {
                    resourceClassAdvertisementInfo.addSliverTypeName(resource.getSliverType());
                }
                if (resource.getHardwareType() != null) {
                    resourceClassAdvertisementInfo.addHardwareTypeName(resource.getHardwareType(), null);
                }
                if (resource.getDiskImage() != null) {
                    // The string form applies the "http" prefix rule, so a URL is stored as a
                    // URL-only image.
                    resourceClassAdvertisementInfo.addDiskImage(resource.getDiskImage());
                }
                if (resource.getComponentUrn() != null) {
                    try {
                        // A component URN that fails to parse is logged and skipped while the
                        // other fields of the resource are still recorded.
                        resourceClassAdvertisementInfo.addComponentInfo(new GeniUrn(resource.getComponentUrn()), true);
                    } catch (GeniUrn.GeniUrnParseException e1) {
                        LOG.error("Resource " + resource.getId() + " contained invalid component_urn", e1);
                    }
                }
            }
        }
    }
}
