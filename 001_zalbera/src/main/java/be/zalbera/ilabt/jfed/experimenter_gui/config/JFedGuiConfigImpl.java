/*
 * Builds and serves the experimenter GUI configuration. It rebuilds the injected resource classes
 * into linked objects and indexes their resources by server, and by server plus sliver type. It
 * uses those indexes to find the resource class or resource that best fits an RSpec node, by
 * filtering and then scoring candidates. For each server it also keeps several raw sources of node
 * information: full and available-only advertisement RSpecs, server glimpses, monitoring test
 * results, resource classes and user input, each stored as an AdvertisementInfo keyed by server
 * and source. Every setter refills one source and then calls updateBestAdvertisementInfo, which
 * picks the freshest base, layers the other sources on top and copies the result into long-lived
 * observable lists that the UI reads. Node maps and health statuses arrive on background threads
 * and are stored in maps guarded by their own monitors.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map.ImageMap;
import be.zalbera.ilabt.jfed.experimenter_gui.health.HealthServiceClient;
import be.zalbera.ilabt.jfed.experimenter_gui.health.HealthStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.fedmon.TestResult;
import be.zalbera.ilabt.jfed.lowlevel.resourceid.ResourceUrn;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.google.common.collect.ImmutableSet;

import java.time.Duration;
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
import java.util.stream.Collectors;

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
 * Injected as a singleton, so the per-server caches and the random default-resource choices are
 * shared by every user of the same injector.
 */
@Singleton
public class JFedGuiConfigImpl implements JFedGuiConfig {
    private final static Logger LOG = LoggerFactory.getLogger(JFedGuiConfigImpl.class);

    /**
     * Full list of servers, used to resolve server ids found in resources, in bindable servers and
     * for the default component manager added to each merged view.
     */
    private final TestbedInfoSource testbedInfoSource;
    /**
     * Maps a component manager URN to a Server; used when matching RSpec nodes and when placing
     * fetched node maps and health statuses under a server id.
     */
    private final AuthorityFinder authorityFinder;
    /**
     * Raw configuration fetched once from the provider; flags, the GTS config and the order of
     * resource classes are read from it directly on every call.
     */
    private final JFedExperimenterGuiConfig jFedExperimenterGuiConfig;
    /**
     * Resource classes rebuilt by link, keyed by class id; a class that failed to build is absent,
     * so lookups by id can return null.
     */
    private final Map<String, ResourceClass> resourceClassById;
    /**
     * Resource classes grouped by getResourceType at construction; a type with no classes has no
     * entry, and getResourceClassesByType turns that into an empty list.
     */
    private final Map<ResourceType, List<ResourceClass>> resourceClassesByType;
    // Variables used to store the randomly chosen index for a resource class. When a randomly chosen index already exists, it will be reused.
    private final Map<String, Integer> randomByResourceClassId;
    /**
     * Full Server objects from testbedInfoSource matching the configured bindable ids, in config
     * order; ids not found there are left out, and the list is unmodifiable.
     */
    private final List<Server> bindableServers;
    /**
     * Unmodifiable copy of the configured triggered messages, or an empty list when none are
     * configured.
     */
    private final List<TriggeredMessage> triggeredMessages;

    /**
     * Observable per-server view of the merged advertisement info. Its list properties are created
     * once and afterwards only refilled, so anything bound to them in the UI follows each update
     * without being rebound.
     */
    private static class AdvertisementProperties {
        private final int serverId;
        @Nonnull
        private final ListProperty<DiskImage> diskImages;
        @Nonnull
        private final Map<String, ListProperty<DiskImage>> diskImagesBySliverType;
        @Nonnull
        private final ListProperty<String> sliverTypeNames;
        @Nonnull
        private final ListProperty<HardwareTypeInfo> allHardwareTypes;
        @Nonnull
        private final ListProperty<HardwareTypeInfo> availableHardwareTypes;
        @Nonnull
        private final ListProperty<GeniUrn> componentManagerIds;
        @Nonnull
        private final ListProperty<ComponentInfo> allComponentInfos;
        @Nonnull
        private final ListProperty<ComponentInfo> availableComponentInfos;

        public AdvertisementProperties(int serverId) {
            this.serverId = serverId;
            this.diskImages = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.diskImagesBySliverType = new HashMap<>();
            this.sliverTypeNames = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.allHardwareTypes = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.availableHardwareTypes = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.componentManagerIds = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.allComponentInfos = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.availableComponentInfos = new SimpleListProperty<>(FXCollections.observableArrayList());
        }

        // this method changes the list content to match the given one, but keeps the same list object,
        // so the ListProperties referring to them remain the same.
        public void set(AdvertisementInfo info) {
            this.allComponentInfos.setAll(info.componentInfos);
            // The available-only view keeps just the components whose isAvailable is true; the
            // full list keeps everything.
            this.availableComponentInfos.setAll(info.componentInfos.stream()
                    .filter(ComponentInfo::isAvailable)
                    .collect(Collectors.toList()));
            this.componentManagerIds.setAll(info.componentManagerIds);
            this.diskImages.setAll(info.diskImages);
            this.allHardwareTypes.setAll(info.hardwareTypes);
            // Unlike components, a hardware type is dropped here only when its availability is the
            // Boolean.FALSE constant, so types with unknown (null) availability, such as those
            // from resource classes, still count as available.
            this.availableHardwareTypes.setAll(info.hardwareTypes.stream()
                    .filter(hti -> hti.isAvailable() != Boolean.FALSE)
                    .collect(Collectors.toList()));
            this.sliverTypeNames.setAll(info.sliverTypeNames);

            // Entries for sliver types no longer present in the info are removed from the map;
            // lists for the remaining or new sliver types are refilled in place or created, so an
            // existing per-sliver-type property keeps its identity.
            Set<String> removedKeys = new HashSet<>(diskImagesBySliverType.keySet());
            removedKeys.removeAll(info.diskImagesBySliverType.keySet());
            for (String key : removedKeys)
                diskImagesBySliverType.remove(key);

            for (Map.Entry<String, SortedSet<DiskImage>> e : info.diskImagesBySliverType.entrySet()) {
                String sliverType = e.getKey();
                SortedSet<DiskImage> target = e.getValue();
                ListProperty<DiskImage> orig = diskImagesBySliverType.computeIfAbsent(sliverType,
                        k -> new SimpleListProperty<>(FXCollections.observableArrayList()));
                orig.setAll(target);
            }
        }
    }

    /**
     * Origins of per-server node information. Best marks only the temporary merge result built in
     * updateBestAdvertisementInfo and is never looked up in advertisementInfoById; User holds
     * components and hardware types entered by the user.
     */
    private enum AdvertisementInfoSourceType {
        ServerGlimpse, AvailableAdvertisementRspec, AllAdvertisementRspec, FedmonNodeStatus, ResourceClass, Best, User
    }

    /**
     * Map key combining a server id and a source type, so each server has at most one
     * AdvertisementInfo per source. Both parts must be non-null, because hashCode dereferences
     * them.
     */
    private static class AdvertisementInfoSourceId {
        public final Integer serverId;
        public final AdvertisementInfoSourceType type;

        public AdvertisementInfoSourceId(Integer serverId, AdvertisementInfoSourceType type) {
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
            if (!Objects.equals(serverId, that.serverId)) return false;
            if (type != that.type) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines both parts with the usual 31 multiplier, matching the fields that equals
            // compares.
            int result = serverId.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }
    }

    /**
     * One source's snapshot of what a server offers: disk images overall and per sliver type,
     * sliver type names, hardware types, component manager URNs and components, with an optional
     * date. Every collection is a sorted set, so adding a value the set's comparator already
     * considers present leaves the set unchanged.
     */
    private static class AdvertisementInfo {
        // not sure if all this should be @Nonnull...

        @Nonnull
        private final AdvertisementInfoSourceId sourceId;
        /**
         * Fetch or timestamp date of the data. Null means unknown, and olderThan then treats the
         * info as fresh.
         */
        @Nullable
        private Date date;
        @Nonnull
        private final SortedSet<DiskImage> diskImages;
        @Nonnull
        private final Map<String, SortedSet<DiskImage>> diskImagesBySliverType;
        @Nonnull
        private final SortedSet<String> sliverTypeNames; // for testbeds without real hardwareTypes but that do have sliver_types, use the sliver_type here.
        @Nonnull
        private final SortedSet<HardwareTypeInfo> hardwareTypes;
        @Nonnull
        private final SortedSet<GeniUrn> componentManagerIds;
        @Nonnull
        private final SortedSet<ComponentInfo> componentInfos;

        /**
         * Component manager URNs are ordered and deduplicated by their string value.
         */
        private final static Comparator<GeniUrn> geniUrnComparator = Comparator.comparing(ResourceUrn::getValue);
        /**
         * Two disk images count as the same if their names match or their URLs match; otherwise
         * they are ordered by name, or by URL when the name is null. Example: images named ubuntu
         * with and without a URL compare as 0, so a TreeSet keeps whichever was added first. Each
         * image needs a name or a URL, which the asserts check.
         */
        private final static Comparator<DiskImage> diskImageComparator = (o1, o2) -> {
            if (o1.getName() != null && o2.getName() != null && Objects.equals(o1.getName(), o2.getName()))
                return 0;
            if (o1.getUrl() != null && o2.getUrl() != null && Objects.equals(o1.getUrl(), o2.getUrl()))
                return 0;

            String s1 = o1.getName() == null ? o1.getUrl() : o1.getName();
            String s2 = o2.getName() == null ? o2.getUrl() : o2.getName();
            assert s1 != null;
            assert s2 != null;
            return s1.compareTo(s2);
        };

        public AdvertisementInfo(Integer serverId, AdvertisementInfoSourceType type) {
            this(new AdvertisementInfoSourceId(serverId, type));
        }

        /**
         * Creates empty sets with the comparators above; hardware types, sliver type names and
         * components use their natural ordering.
         */
        public AdvertisementInfo(@Nonnull AdvertisementInfoSourceId sourceId) {
            this.sourceId = sourceId;
            diskImages = new TreeSet<>(diskImageComparator);
            diskImagesBySliverType = new HashMap<>();
            sliverTypeNames = new TreeSet<>();
            hardwareTypes = new TreeSet<>();
            componentManagerIds = new TreeSet<>(geniUrnComparator);
            componentInfos = new TreeSet<>();
        }

        /**
         * Returns the per-sliver-type set, creating and storing an empty one on first use, so
         * addDiskImage(sliverType, ...) never sees null.
         */
        public SortedSet<DiskImage> getDiskImages(String sliverType) {
            return diskImagesBySliverType.computeIfAbsent(sliverType, key -> new TreeSet<>(diskImageComparator));
        }

        /**
         * Looks at every collection except the per-sliver-type disk images, and ignores the date.
         * An info filled from an RSpec without nodes therefore has a date but reports no info, and
         * is not a candidate when the best source is chosen.
         */
        public boolean hasInfo() {
            if (!diskImages.isEmpty())
                return true;
            if (!sliverTypeNames.isEmpty())
                return true;
            if (!hardwareTypes.isEmpty())
                return true;
            if (!componentManagerIds.isEmpty())
                return true;
            if (!componentInfos.isEmpty())
                return true;
            return false;
        }

        /**
         * Compares the date to now minus the duration. Example: with a one hour duration and a
         * date 90 minutes ago, the cut-off is 60 minutes ago and the date lies before it, so the
         * result is true.
         */
        public boolean olderThan(Duration duration) {
            if (date == null) // no date means we can't determine if it's older, so lets just say false.
                return false;
            Date now = new Date();
            Date comp = new Date(now.getTime() - duration.toMillis());
            return date.before(comp);
        }

        /**
         * set the content of this AdvertisementInfo to exactly the same as the given other, but keep the sourceId of this.
         *
         * @param other source to copy from
         */
        public void set(AdvertisementInfo other) {
            // The date is not copied, so the copy keeps its own date; for the Best info built in
            // updateBestAdvertisementInfo that date stays null.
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

            // Per-sliver-type sets are made to mirror the other map: keys absent there are
            // removed, and the rest are cleared and refilled.
            Set<String> removedKeys = new HashSet<>(diskImagesBySliverType.keySet());
            removedKeys.removeAll(other.diskImagesBySliverType.keySet());
            for (String key : removedKeys)
                diskImagesBySliverType.remove(key);

            for (Map.Entry<String, SortedSet<DiskImage>> e : other.diskImagesBySliverType.entrySet()) {
                String sliverType = e.getKey();
                SortedSet<DiskImage> target = e.getValue();
                SortedSet<DiskImage> orig = diskImagesBySliverType.computeIfAbsent(sliverType,
                        k -> new TreeSet<>(diskImageComparator));
                orig.clear();
                orig.addAll(target);
            }
        }

        public void addSliverTypeNames(Collection<String> sliverTypeNames) {
            this.sliverTypeNames.addAll(sliverTypeNames);
        }

        public void addSliverTypeName(String sliverTypeName) {
            this.sliverTypeNames.add(sliverTypeName);
        }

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
            this.hardwareTypes.add(hardwareType);
        }

        public void addDiskImages(Collection<DiskImage> diskImages) {
            this.diskImages.addAll(diskImages);
        }

        public void addDiskImage(DiskImage diskImage) {
            this.diskImages.add(diskImage);
        }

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
         * Same rule as in the constructor: an id starting with http becomes a URL-only image,
         * anything else a name-only image. Example: an id such as ubuntu18 becomes an image named
         * ubuntu18.
         */
        public void addDiskImage(String diskImageId) {
            assert diskImageId != null;
            DiskImage diskImage = diskImageId.startsWith("http")
                    ? new DiskImage(null, diskImageId, null, null, null, null)
                    : new DiskImage(diskImageId);
            addDiskImage(diskImage);
        }

        /**
         * The component is named after the URN's resource name; the login-test result and the
         * location are left null.
         */
        public void addComponentInfo(GeniUrn componentUrn, boolean available) {
            ComponentInfo componentInfo = new ComponentInfo(componentUrn.getResourceName(),
                    componentUrn,
                    available,
                    null,
                    null);
            addComponentInfo(componentInfo);
        }

        /**
         * Empties every collection and resets the date but keeps the sourceId. Setters call this
         * before refilling a source so that entries from an earlier fill do not survive.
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
     * Raw per-source info, created on first access by getAdvertisementInfo and kept for the life
     * of this object.
     */
    private final Map<AdvertisementInfoSourceId, AdvertisementInfo> advertisementInfoById = new HashMap<>();
    /**
     * Merged observable view per server, created on first use by updateBestAdvertisementInfo and
     * afterwards refilled in place.
     */
    private final Map<Integer, AdvertisementProperties> advertisementPropertiesByServerId = new HashMap<>();
    // map server -> ObjectProperty<AdvertisementRspecSource>
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> availableAdvertisementByServerId;
    /**
     * Object properties handed out by getAdvertisement, one per server in each map; each is
     * created empty on first request and the same object is returned on later calls.
     */
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> allAdvertisementByServerId;
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> anyAdvertisementByServerId;

    // map server -> NodesMap
    private final HashMap<Integer, ImageMap<GeniUrn>> imageMapByServerId;
    // map server -> HealthStatus
    private final HashMap<Integer, HealthStatus> healthStatusByServerId;
    /**
     * Every resource of every built class whose server resolved, in class-map iteration order;
     * scanned when a node names no component manager.
     */
    private final List<Resource> allResources;
    private final Map<Integer, List<Resource>> resourcesByServerId;
    /**
     * Resources grouped by server id and sliver type. A resource without a sliver type appears
     * only in the two collections above.
     */
    private final Map<Pair<Integer, String>, List<Resource>> resourcesByServerIdAndSliverName;

    /**
     * Shared generator for the random default-resource choice made in getDefaultResource.
     */
    private final static Random rand = new Random();


    /**
     * Create the experimenter GUI configuration.
     * Node maps and testbed health status are fetched asynchronously.
     *
     * @param testbedInfoSource             A (static) list of known testbed servers and their details
     * @param authorityFinder               Finds an authority, given some kind of id
     * @param jFedExperimenterGuiConfigProvider jFed configuration for Experimenter GUI
     * @param testbedNodesMapFetcher        Fetches map to show on servers
     * @param healthServiceClient           Client to check testbed health
     */
    @Inject
    public JFedGuiConfigImpl(TestbedInfoSource testbedInfoSource,
                             AuthorityFinder authorityFinder,
                             JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider,
                             TestbedNodesMapFetcher testbedNodesMapFetcher,
                             HealthServiceClient healthServiceClient) {
        // Construction order matters: link runs first because every later index reads
        // resourceClassById, and the ResourceClass advertisement sources are filled last from
        // those indexes.
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.jFedExperimenterGuiConfig = jFedExperimenterGuiConfigProvider.get();

        assert this.testbedInfoSource != null;
        assert this.jFedExperimenterGuiConfig != null;
        this.resourceClassById = link(testbedInfoSource, jFedExperimenterGuiConfig.getResourceClasses());
        this.resourceClassesByType = new EnumMap<>(ResourceType.class);

        this.allResources = new ArrayList<>();
        this.resourcesByServerId = new HashMap<>();
        this.resourcesByServerIdAndSliverName = new HashMap<>();
        // For each built class, record its type and index each of its resources by server and by
        // server plus sliver type. A resource whose server did not resolve in link is left out of
        // every index.
        for (ResourceClass resourceClass : resourceClassById.values()) {
            ResourceType resourceType = getResourceType(resourceClass);
            assert resourceType != null;
            if (resourceType != null) {
                List<ResourceClass> resourceClasses = resourceClassesByType.computeIfAbsent(resourceType, key -> new ArrayList<>());
                resourceClasses.add(resourceClass);
            } else
                LOG.error("getResourceType(" + resourceClass.getId() + ") returns null");

            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                String sliverType = resource.getSliverType();
                assert server != null;
                assert server.getId() != null;
                if (server != null && server.getId() != null) {
                    allResources.add(resource);
                    resourcesByServerId.computeIfAbsent(server.getId(), key -> new ArrayList<>()).add(resource);
                    if (sliverType != null) {
                        resourcesByServerIdAndSliverName
                                .computeIfAbsent(new Pair<>(server.getId(), sliverType), key -> new ArrayList<>())
                                .add(resource);
                    }
                }
            }
        }

        if (jFedExperimenterGuiConfig.getBindableServers() != null) {
            List<Server> bindableServersTmp = new ArrayList<>();

            // Each configured bindable server carries only an id. It is replaced by the full
            // Server from testbedInfoSource, and the asserts check that server's links to its
            // testbed and services.
            for (Server minimizedServer : jFedExperimenterGuiConfig.getBindableServers()) {
                assert minimizedServer != null;
                assert minimizedServer.getId() != null;
                Server fullServer = testbedInfoSource.getServerById(minimizedServer.getId());
                assert fullServer != null : "Did not find bindable server " + minimizedServer.getId() + " in testbedInfoSource";
                if (fullServer == null) {
                    LOG.error("Server " + minimizedServer.getId() + " is in jFedExperimenterGuiConfig.getBindableServers() but was not found in testbedInfoSource");
                    continue;
                }
                assert fullServer.getName() != null;
                assert Objects.equals(fullServer.getId(), minimizedServer.getId());
                assert fullServer.getTestbed() != null;
                assert fullServer.getTestbed().getId() != null;
                assert fullServer.getTestbed().getServers() != null;
                assert fullServer.getTestbed().getServers().contains(fullServer);
                assert fullServer.getServices() != null;
                assert fullServer.getServices().isEmpty() || fullServer.getServices().get(0).getServer() == fullServer;
                bindableServersTmp.add(fullServer);
            }
            bindableServers = Collections.unmodifiableList(bindableServersTmp);
        } else {
            bindableServers = Collections.emptyList();
        }

        // The configured list is copied and wrapped, so callers cannot change it through
        // getTriggeredMessages.
        triggeredMessages = jFedExperimenterGuiConfig.getTriggeredMessages() == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(jFedExperimenterGuiConfig.getTriggeredMessages()));

        // Seeds each server's ResourceClass source with the sliver types, hardware types
        // (availability unknown) and disk images named by its resources. A disk image is also
        // filed under the resource's sliver type when it has one.
        for (ResourceClass resourceClass : resourceClassById.values()) {
            assert resourceClass.getResources() != null;
            if (resourceClass.getResources() == null)
                continue;

            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                assert server != null;
                if (server == null)
                    continue;

                if (resource.getSliverType() != null) {
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass)
                            .addSliverTypeName(resource.getSliverType());
                }

                if (resource.getHardwareType() != null) {
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass)
                            .addHardwareTypeName(resource.getHardwareType(), null);
                }

                if (resource.getDiskImage() != null) {
                    DiskImage thisDiskImage;
                    // A disk image value starting with http is taken as a URL; anything else is
                    // taken as a name.
                    if (resource.getDiskImage().startsWith("http")) {
                        thisDiskImage = new DiskImage(null, resource.getDiskImage(), null, null, null, null);
                    } else {
                        thisDiskImage = new DiskImage(resource.getDiskImage());
                    }

                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass)
                            .addDiskImage(thisDiskImage);

                    if (resource.getSliverType() != null) {
                        getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass)
                                .addDiskImage(resource.getSliverType(), thisDiskImage);
                    }
                }
            }
        }

        availableAdvertisementByServerId = new HashMap<>();
        allAdvertisementByServerId = new HashMap<>();
        anyAdvertisementByServerId = new HashMap<>();

        imageMapByServerId = new HashMap<>();
        // Node maps are fetched on a background thread from the common fork-join pool. Until the
        // fetch completes, imageMapByServerId is empty and getNodesVisualization reports MAP for
        // every server. Each entry is stored under the server id that authorityFinder resolves its
        // URN to; unknown URNs are only logged.
        if (testbedNodesMapFetcher != null) {
            CompletableFuture.supplyAsync(testbedNodesMapFetcher::call).thenAccept(map -> {
                for (Map.Entry<GeniUrn, ImageMap<GeniUrn>> nodesMapEntry : map.entrySet()) {
                    GeniUrn urn = nodesMapEntry.getKey();
                    Server server = authorityFinder.findByAnyUrn(urn, AuthorityFinder.Purpose.REQUEST_RSPEC);
                    if (server != null) {
                        // Writes happen on the background thread and reads on the caller's thread,
                        // so both sides lock on the map itself.
                        synchronized (imageMapByServerId) {
                            imageMapByServerId.put(server.getId(), nodesMapEntry.getValue());
                        }
                    } else {
                        LOG.info("Received nodes map of unknown testbed '{}'", nodesMapEntry.getKey());
                    }
                }
            });
        }

        healthStatusByServerId = new HashMap<>();
        if (healthServiceClient != null) {
            // Health statuses follow the same pattern: they are fetched asynchronously, mapped
            // from URN to server id, and written under the map's lock, which getHealthStatus also
            // takes.
            CompletableFuture.supplyAsync(healthServiceClient::call).thenAccept(map -> {
                for (Map.Entry<GeniUrn, HealthStatus> healthStatusEntry : map.entrySet()) {
                    GeniUrn urn = healthStatusEntry.getKey();
                    Server server = authorityFinder.findByAnyUrn(urn, AuthorityFinder.Purpose.REQUEST_RSPEC);
                    if (server != null) {
                        assert server.getId() != null;
                        synchronized (healthStatusByServerId) {
                            healthStatusByServerId.put(server.getId(), healthStatusEntry.getValue());
                        }
                    } else {
                        LOG.info("Received health status for unknown testbed '{}' ({} servers known)", healthStatusEntry.getKey(), testbedInfoSource.getServers() == null ? 0 : testbedInfoSource.getServers().size());
                    }
                }
            });
        }

        // Starts empty; getDefaultResource fills it one class id at a time.
        randomByResourceClassId = new HashMap<>();

        // Adds the component URNs and disk images from each server's resources to the
        // ResourceClass sources; the sorted sets absorb sliver and hardware types already added
        // above.
        initResourceClassAdvertisementInfo();
    }

    /**
     * Rebuilds each configured resource class through builders, so that a class's default
     * resources are the same objects as entries in its resource list and each resource points at
     * the full Server from testbedInfoSource. Returns the built classes keyed by id. A class whose
     * builder throws IllegalStateException is logged and left out.
     */
    private static Map<String, ResourceClass> link(TestbedInfoSource testbedInfoSource, @Nullable List<ResourceClass> resourceClasses) {
        // resources in a resourceClass.defaultResources should have the same object ids as resources in the resourceClass.resources
        // resourceClasses have a list of resources, but they have a list of resourceBuilders. The builders are built separately, so these links might be broken.

        Map<Integer, ResourceBuilder> rBuilders = new HashMap<>();
        Map<String, ResourceClass> res = new HashMap<>();
        if (resourceClasses != null) {
            for (ResourceClass sourceResourceClass : resourceClasses) {
                assert sourceResourceClass.getId() != null;
                // The class builder starts as a copy of the source class with every resource link
                // cleared, so only the builders set below end up in the built class.
                ResourceClassBuilder rcBuilder = new ResourceClassBuilder(sourceResourceClass);
                rcBuilder.setDefaultResource(null);
                rcBuilder.setResources(null);
                rcBuilder.setDefaultResourceBuilders(null);
                rcBuilder.setResourceBuilders(null);

                // Within one class only the first resource for each server is kept. Example: if a
                // class lists two resources for server 5, the second one is logged and skipped.
                Set<Integer> seenServerIds = new HashSet<>();

                List<ResourceBuilder> resourceBuilders = new ArrayList<>(sourceResourceClass.getResources().size());
                for (Resource sourceResource : sourceResourceClass.getResources()) {
                    assert sourceResource.getServerId() != null;
                    if (seenServerIds.contains(sourceResource.getServerId())) {
                        LOG.warn("Found duplicate server {} in resouceClass {}. Ignoring Resource {}", sourceResource.getServerId(), sourceResourceClass.getId(), sourceResource.getId());
                        continue;
                    }
                    seenServerIds.add(sourceResource.getServerId());

                    // Builders are cached by resource id across all classes, so a resource id that
                    // appears in several classes is built from its first occurrence and shared.
                    // Missing flags get defaults: allow-disk-image, allow-fixed-node-assignment,
                    // layer3 and default-exclusive become true; allow-hardware-type,
                    // allow-modify-exclusive and all require flags become false. matchScore
                    // unboxes these flags, so it depends on them being filled here.
                    ResourceBuilder resourceBuilder = rBuilders.computeIfAbsent(sourceResource.getId(), key -> {
                        ResourceBuilder rb = new ResourceBuilder(sourceResource);
                        rb.setServer(null);
                        rb.setServerBuilder(null);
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


                        //Set the server
                        assert sourceResource.getServerId() != null;
                        // The source's server is replaced by the full Server looked up by id. If
                        // the lookup fails, the builder has no server, and the constructor then
                        // skips that resource when indexing.
                        if (sourceResource.getServerId() != null) {
                            Server actualServer = testbedInfoSource.getServerById(sourceResource.getServerId());
                            assert actualServer != null;
                            if (actualServer != null) {
                                rb.setServer(actualServer);
                            } else {
                                LOG.error("Server " + sourceResource.getServerId() + " in Resource " + sourceResource.getId() + " not found in TestbedInfoSource");
                            }
                        }
                        rb.setResourceClass(null);
                        rb.setResourceClassBuilder(null);

                        return rb;
                    });

                    resourceBuilders.add(resourceBuilder);
                }

                rcBuilder.setResourceBuilders(resourceBuilders);

                // Default resources are matched by id to builders already cached from this class
                // or an earlier one. An id without a cached builder is logged and dropped.
                if (sourceResourceClass.getDefaultResource() != null && !sourceResourceClass.getDefaultResource().isEmpty()) {
                    List<ResourceBuilder> defaultResource = new ArrayList<>(sourceResourceClass.getDefaultResource().size());
                    for (Resource sourceDefaultResource : sourceResourceClass.getDefaultResource()) {
                        ResourceBuilder defaultResourceBuilder = rBuilders.get(sourceDefaultResource.getId());
                        assert defaultResourceBuilder != null;
                        if (defaultResourceBuilder != null)
                            defaultResource.add(defaultResourceBuilder);
                        else
                            LOG.warn("Default resource is NOT in getResourceBuilders(). Ignoring.");
                    }
                    rcBuilder.setDefaultResourceBuilders(defaultResource);
                } else {
                    // With no defaults configured, the class gets an empty default list.
                    rcBuilder.setDefaultResource(Collections.emptyList());
                }

                // Building can fail with IllegalStateException. Such a class is logged and not put
                // in the result, so it is missing from every later lookup.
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
    public GtsConfig getGtsConfig() {
        return jFedExperimenterGuiConfig.getGtsConfig();
    }

    /**
     * True when the flag key exists, even if its value is null; false when no flags are
     * configured.
     */
    @Override
    public boolean hasFlag(String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return false;
        return jFedExperimenterGuiConfig.getFlags().containsKey(flagName);
    }

    @Override
    public Boolean getBooleanFlag(String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        // Conversion of the raw value is left to TextUtil.objectToBoolean; a missing flags map or
        // a missing value gives null.
        return TextUtil.objectToBoolean(flagVal);
    }

    @Override
    public String getStringFlag(String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        // Any non-null value is turned into its string form by concatenation, so the number 3
        // becomes the text 3.
        return flagVal + "";
    }

    @Override
    public Integer getIntegerFlag(String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            // The value is parsed from its string form, so a number that prints with a fraction
            // fails. Example: a Double 3.0 becomes the text 3.0, which Integer.parseInt rejects,
            // and the method logs the error and returns null.
            return Integer.parseInt(flagVal + "");
        } catch (NumberFormatException e) {
            LOG.error("Flag \"" + flagName + "\" has non int value \"" + flagVal + "\" (falling back to null)", e);
            return null;
        }
    }

    @Override
    public Long getLongFlag(String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            // Uses the same string-form parsing as getIntegerFlag, but with Long.parseLong; an
            // unparsable value gives null.
            return Long.parseLong(flagVal + "");
        } catch (NumberFormatException e) {
            LOG.error("Flag \"" + flagName + "\" has non long value \"" + flagVal + "\" (falling back to null)", e);
            return null;
        }
    }

    @Override
    @Nullable
    public ResourceClass getResourceClass(String id) {
        return resourceClassById.get(id);
    }

    @Override
    public Collection<ResourceClass> getResourceClasses() {
        // Returns the live values view of the id map, which follows hash order rather than
        // configuration order and holds only the classes that link built.
        return resourceClassById.values();
    }

    @Override
    @Nonnull
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    /**
     * Classifies a class by the sliver type of its first default resource, compared
     * case-insensitively. A class with an instantiate-as id is first replaced by the class it
     * names, one step only; if that class is missing, the result is null. Example: a first default
     * sliver type of EMULAB-XEN gives VM, while no defaults or an unlisted sliver type give OTHER.
     */
    @Override
    @Nullable
    public ResourceType getResourceType(ResourceClass resourceClass) {
        if (resourceClass.getInstantiateAsId() != null) {
            resourceClass = resourceClassById.get(resourceClass.getInstantiateAsId());
            assert resourceClass != null;
            if (resourceClass == null)
                return null;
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
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("raw-pc"))
            return ResourceType.RAW_PC;
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("default-vm"))
            return ResourceType.VM;
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-openvz"))
            return ResourceType.VM;
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-xen"))
            return ResourceType.VM;

        return ResourceType.OTHER;
    }

    @Override
    public Collection<ResourceClass> getResourceClassesByType(ResourceType resourceType) {
        Collection<ResourceClass> res = resourceClassesByType.get(resourceType);
        if (res == null)
            return Collections.emptyList();
        return res;
    }

    @Override
    public ResourceClass getDefaultResourceClass() {
        assert jFedExperimenterGuiConfig != null;
        // The default is the first class in configuration order. It is looked up in the built map,
        // so the result is null if that class failed to build.
        if (jFedExperimenterGuiConfig.getResourceClasses() != null && !jFedExperimenterGuiConfig.getResourceClasses().isEmpty()) {
            String id = jFedExperimenterGuiConfig.getResourceClasses().get(0).getId();
            assert id != null;
            return resourceClassById.get(id);
        } else
            return null;
    }

    @Override
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    // this does not take busy/available states into account
    private int matchScore(@Nonnull Resource resource, @Nonnull RspecNode node) {
        // Scores how well a resource fits a node; higher is better, and only the relative order
        // matters to findBestResource. Mismatches subtract (20 for the component manager, 15 for
        // the sliver type, 10 for most other broken rules), and exact matches on hardware type,
        // component or disk image add 4. Example: a node whose sliver type, component manager and
        // hardware type all match, with no disk image or pinned component on either side and
        // matching exclusivity, scores 4 + 1 = 5.
        int score = 0;

        //sliver type and component manager
        Server server = resource.getServer();
        assert server != null;
        assert server.getId() != null;
        assert server.getDefaultComponentManagerAsGeniUrn() != null;
        // A resource with sliver type default-vm is treated as generic and is not penalised for a
        // different node sliver type; a node without a sliver type penalises any resource that has
        // one.
        if (node.getSliverTypeName() != null) {
            if (resource.getSliverType() == null) {
                score -= 15;
            } else {
                if (!Objects.equals(resource.getSliverType(), node.getSliverTypeName())
                        && !Objects.equals(resource.getSliverType(), "default-vm")) { //if resource sliver type != node sliver type AND resource is not generic
                    score -= 15;
                }
            }
        } else {
            if (resource.getSliverType() != null)
                score -= 15;
        }
        // Only the server's default component manager is compared, and the penalty applies when
        // the node names a different one.
        if (node.getComponentManagerId() != null) {
            if (server.getDefaultComponentManagerAsGeniUrn() == null) {
                score -= 20;
            } else {
                if (!Objects.equals(node.getComponentManagerId(), resource.getServer().getDefaultComponentManagerAsGeniUrn())) {
                    score -= 20; //when I specify a component manager ID and the resource does NOT match it, that is especially important I guess.
                }
            }
        }

        //hwtype
        if (node.getHardwareTypes() == null || node.getHardwareTypes().isEmpty() || node.getHardwareTypes().get(0).getName() == null) {
            // When the node gives no usable first hardware type, a resource requiring one loses 10
            // and a resource that would set one loses 5. When the node gives one, only its first
            // entry is considered.
            if (resource.getRequireHardwareType()) { // resource requires a hw type, but node does not specify one -> bad resource
                score -= 10;
            } else {
                if (resource.getAllowHardwareType() && resource.getHardwareType() != null) {
                    score -= 5; // resource has a hardware type defined even if node doesn't require it
                }
            }
        } else {
            String hwTypeName = node.getHardwareTypes().get(0).getName();
            if (!resource.getAllowHardwareType()) { // resource does not allow a hardware type to be defined, but node does specify a hardware type -> bad resource
                score -= 10;
            } else {
                if (resource.getHardwareType() != null) {
                    if (Objects.equals(resource.getHardwareType(), hwTypeName)) {
                        score += 4;
                    } else {
                        score -= 10; // resource does not match hardware type in node
                    }
                }
            }
        }

        //fixed node assignment
        if (node.getComponentManagerId() == null) {
            // The node's component manager id is taken as the sign that the node is bound. Unbound
            // nodes penalise resources that require or pin a component; bound nodes reward a
            // resource whose component URN equals the node's component id.
            if (resource.getRequireFixedNodeAssignment()) { // resource requires fixed node assignment, but node has no component_manager_id -> bad resource
                score -= 10;
            } else {
                if (resource.getAllowFixedNodeAssignment() && resource.getComponentUrn() != null) {
                    score -= 5; // resource has a fixed node even if node doesn't specify it
                }
            }
        } else {
            if (!resource.getAllowFixedNodeAssignment()) { // resource does not allow fixed node assignment, but node has a component_manager_id -> bad resource
                score -= 10;
            } else {
                if (resource.getComponentUrn() != null) {
                    if (node.getComponentId() != null && Objects.equals(resource.getComponentUrn(), node.getComponentId().getValue())) {
                        score += 4;
                    } else {
                        score -= 10; // resource does not match node manager id
                    }
                }
            }
        }

        //disk image
        if (node.getSliverTypes() == null || node.getSliverTypes().isEmpty() || node.getSliverTypes().get(0).getDiskImages() == null || node.getSliverTypes().get(0).getDiskImages().isEmpty()) {
            // Only the first disk image of the first sliver type is considered. A match by either
            // name or URL against the resource's single disk image string earns 4.
            if (resource.getRequireDiskImage()) { // resource requires a disk image, but node does not specify a disk image -> bad resource
                score -= 10;
            } else {
                if (resource.getAllowDiskImage() && resource.getDiskImage() != null) {
                    score -= 2; // resource has a disk image defined even if node doesn't require it
                }
            }
        } else {
            DiskImage diskImage = node.getSliverTypes().get(0).getDiskImages().get(0);
            if (!resource.getAllowDiskImage()) { // resource does not allow a disk image to be defined, but node does specify a disk image -> bad resource
                score -= 10;
            } else {
                if (resource.getDiskImage() != null) {
                    boolean matchName = diskImage.getName() != null && Objects.equals(diskImage.getName(), resource.getDiskImage());
                    boolean matchUrl = diskImage.getUrl() != null && Objects.equals(diskImage.getUrl(), resource.getDiskImage());

                    if (matchName || matchUrl) {
                        score += 4;
                    } else {
                        score -= 10; // resource does not match disk image in node
                    }
                }
            }
        }

        //exclusive
        if (node.getExclusive() != null && resource.getDefaultExclusive() != null) {
            // Exclusivity adjusts the score by small amounts so that it breaks ties. A match adds
            // 1, a mismatch costs 10 unless the resource allows changing exclusivity, and a
            // resource that states exclusivity for a node that does not loses 1.
            if (resource.getDefaultExclusive() != node.getExclusive()) {
                if (resource.getAllowModifyExclusive()) {
                    score += 0; //bad, but only optional...
                } else {
                    score -= 10;
                }
            } else {
                score += 1; // tiny positive score if it matches, so if everything else matches but this one not, then this one will be chosen.
            }
        } else {
            if (resource.getDefaultExclusive() != null)
                score -= 1; //resource specifies that it is exclusive=true/false, but node does not specify it -> less optimal
        }

        return score;
    }

    @Override
    @Nullable
    public ResourceClass findBestResourceClass(RspecNode node) {
        // Class of the best resource across all classes; null when no resource fits.
        Resource bestResource = findBestResource(null, node, null);
        return bestResource != null ? bestResource.getResourceClass() : null;
    }

    @Override
    public List<ResourceClass> findAllPossibleResourceClasses(RspecNode node) {
        List<Resource> resources = findAllPossibleResources(null, node, null);
        // Classes are deduplicated through a HashSet, so the order of the returned list is
        // unspecified.
        Set<ResourceClass> res = new HashSet<>();
        for (Resource resource : resources) {
            res.add(resource.getResourceClass());
        }
        return new ArrayList<>(res);
    }

    @Override
    @Nullable
    public Resource findBestResource(@Nullable ResourceClass resourceClass, RspecNode node, @Nullable Server overrideComponentManager) {
        // Scoring only happens when there is a choice; a single candidate is returned without
        // scoring.
        List<Resource> all = findAllPossibleResources(resourceClass, node, overrideComponentManager);
        if (all.isEmpty()) return null;

        // if more than one match, use score to determine best match

        Resource best = all.get(0);
        if (all.size() == 1)
            return best;

        int bestScore = matchScore(best, node);
        LOG.debug("score for resource " + best.getId() + " of " + best.getResourceClassId() + " is " + bestScore);
        for (int i = 1; i < all.size(); ++i) {
            int curScore = matchScore(all.get(i), node);
            LOG.debug("score for resource " + all.get(i).getId() + " of " + all.get(i).getResourceClassId() + " is " + curScore);

            // A later candidate wins on a higher score, or on an equal score when the current
            // best's class id contains generic. Example: scores of 3 for a resource of class
            // generic-pc and then 3 for one of class fast-pc give fast-pc; in the reverse order,
            // fast-pc stays best.
            if (curScore > bestScore || (curScore == bestScore && best.getResourceClassId() != null && best.getResourceClassId().contains("generic"))) {
                bestScore = curScore;
                best = all.get(i);
            }
        }

        return best;
    }

    @Override
    public List<Resource> findAllPossibleResources(@Nullable ResourceClass resourceClass, RspecNode node, @Nullable Server overrideComponentManager) {
        assert overrideComponentManager == null || overrideComponentManager.getDefaultComponentManagerAsGeniUrn() != null;

        // The override server, when given, wins over the node's own component_manager_id;
        // otherwise the node's URN is resolved through authorityFinder.
        GeniUrn componentManagerUrn = overrideComponentManager != null ? overrideComponentManager.getDefaultComponentManagerAsGeniUrn() : node.getComponentManagerId();
        Server server = overrideComponentManager != null ? overrideComponentManager : componentManagerUrn == null ? null
                : authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
        String sliverTypeName = node.getSliverTypeName();
        if (server != null) {
            assert server.getId() != null;
            List<Resource> resources;
            // Lookup falls back in steps: resources for the exact sliver type, then the server's
            // default-vm resources, then every resource of the server. Example: a node asking for
            // emulab-xen on a server that only has default-vm resources gets those, and a server
            // with neither gets all its resources.
            if (sliverTypeName != null) {
                resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), sliverTypeName));
                if (resources == null) {
                    resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), "default-vm"));
                    if (resources == null)
                        resources = resourcesByServerId.get(server.getId());
                }
            } else
                resources = resourcesByServerId.get(server.getId());
            if (resources == null)
                return Collections.emptyList();

            List<Resource> res = new ArrayList<>(resources.size());
            for (Resource candidate : resources) {
                if (resourceClass != null)
                    if (!candidate.getResourceClass().getId().equals(resourceClass.getId()))
                        continue;
                res.add(candidate);
            }

            return res;
        } else if (componentManagerUrn == null) {
            // No component manager is known, so every resource is scanned. A resource without a
            // sliver type matches any node sliver type; one with a sliver type must equal the
            // node's.
            assert node.getComponentManagerId() == null;
            List<Resource> res = new ArrayList<>(allResources.size());
            for (Resource candidate : allResources) {
                if (resourceClass != null)
                    if (!candidate.getResourceClass().getId().equals(resourceClass.getId()))
                        continue;
                if (sliverTypeName != null)
                    if (candidate.getSliverType() != null && !Objects.equals(sliverTypeName, candidate.getSliverType()))
                        continue;

                res.add(candidate);
            }
            return res;
        } else {
            // A component manager was named but no server matches it, so nothing fits.
            LOG.warn("No server found for node with component_manager_id=" + componentManagerUrn);
            return Collections.emptyList();
        }
    }

    /**
     * A class is a leaf when it names no other class to instantiate as; a class naming itself also
     * counts as a leaf, so the walk in getLeaf stops there.
     */
    public boolean isLeaf(ResourceClass resourceClass) {
        if (resourceClass.getInstantiateAsId() == null)
            return true;
        if (Objects.equals(resourceClass.getInstantiateAsId(), resourceClass.getId())) { // a resourceClass instantiated as itself is treated as a leaf
            LOG.warn("error in resourceClass InstantiateAs: " + resourceClass.getId() + " InstantiateAs itself");
            return true;
        }

        return false;
    }

    /**
     * Instantiate the given resourceClass to be the actual leaf for which it is instantiated.
     *
     * @param resourceClass the resourceClass to instantiate into a real allocable resourceClass
     * @return the real allocable resourceClass that resourceClass is instantiated as
     */
    public ResourceClass getLeaf(ResourceClass resourceClass) {
        // Calling this on a leaf logs a warning and returns the class itself.
        if (isLeaf(resourceClass)) {
            LOG.warn("Called getLeaf on a leaf " + resourceClass.getId());
            return resourceClass;
        }

        // Follows instantiate-as ids until a leaf is reached; an id with no built class ends the
        // walk with null.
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

    @Override
    public Resource getDefaultResource(ResourceClass resourceClass) {
        // A non-leaf class without defaults borrows them from its leaf.
        if ((resourceClass.getDefaultResource() == null || resourceClass.getDefaultResource().isEmpty())
                && !isLeaf(resourceClass)) {
            ResourceClass parent = resourceClass;
            resourceClass = getLeaf(resourceClass);
            if (resourceClass == null) {
                LOG.error("resourceClass {} has no leaf!", parent.getId());
                return null;
            }
        }

        if (resourceClass.getDefaultResource() != null && !resourceClass.getDefaultResource().isEmpty()) {
            // make default resource persistent per resource class

            Integer randomIndex = randomByResourceClassId.get(resourceClass.getId());
            // Once chosen, the index is reused, so every call for the same class id returns the
            // same default resource for the life of this object. Example: with three defaults the
            // first call might draw index 1 from nextInt(3), and later calls then always return
            // the second default.
            if (randomIndex != null) {
                assert randomIndex >= 0;
                assert randomIndex < resourceClass.getDefaultResource().size();
                return resourceClass.getDefaultResource().get(randomIndex);
            }

            randomIndex = rand.nextInt(resourceClass.getDefaultResource().size());

            randomByResourceClassId.put(resourceClass.getId(), randomIndex);
            return resourceClass.getDefaultResource().get(randomIndex);
        } else if (resourceClass.getResources() != null && !resourceClass.getResources().isEmpty()) {
            return resourceClass.getResources().get(0);
        } else
            return null;
    }

    @Override
    public Boolean getNodeExclusivity(GeniUrn componentManagerUrn, String sliverTypeName) {
        // Combines the default exclusivity of the resources for one server and sliver type. The
        // result is null when the server is unknown, when there are no such resources or when none
        // of them states exclusivity; false when they disagree; otherwise the common value.
        // Example: values null, true, true give true, while true then false gives false.
        Server server = authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
        if (server == null)
            return null;

        List<Resource> resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), sliverTypeName));
        if (resources == null || resources.isEmpty())
            return null;

        Boolean res = null;
        for (Resource resource : resources) {
            if (resource.getDefaultExclusive() != null) {
                if (res == null) {
                    res = resource.getDefaultExclusive();
                } else {
                    if (res != resource.getDefaultExclusive()) {
                        LOG.warn("Conflicting node exclusivity for server=" + server.getId() + " sliverType=" + sliverTypeName + " all resource IDs: " + resources.stream().map(Resource::getId).collect(Collectors.toList()));
                        return false;
                    }
                }

            }

        }

        return res;
    }

    @Override
    public ReadOnlyListProperty<ComponentInfo> getComponentInfo(Server server, Scope scope) {
        // Both scopes read the merged view, which is built on the first call; the returned
        // property is refilled in place by later updates. Any other scope is rejected.
        switch (scope) {
            case ALL:
                return getBestAdvertisementProperties(server.getId()).allComponentInfos;
            case AVAILABLE_ONLY:
                return getBestAdvertisementProperties(server.getId()).availableComponentInfos;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    @Override
    public ReadOnlyListProperty<String> getSliverTypeNames(Server server) {
        return getBestAdvertisementProperties(server.getId()).sliverTypeNames;
    }

    @Override
    public ReadOnlyListProperty<HardwareTypeInfo> getHardwareTypes(Server server, Scope scope) {
        switch (scope) {
            case ALL:
                return getBestAdvertisementProperties(server.getId()).allHardwareTypes;
            case AVAILABLE_ONLY:
                return getBestAdvertisementProperties(server.getId()).availableHardwareTypes;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    @Override
    public ReadOnlyListProperty<DiskImage> getDiskImages(Server server, @Nullable String sliverTypeName) {
        // Without a sliver type the overall disk image list is returned. With one, the
        // per-sliver-type property is created empty if absent and is filled by the next rebuild if
        // the merged info lists that sliver type.
        if (sliverTypeName == null)
            return getBestAdvertisementProperties(server.getId()).diskImages;
        else
            return getBestAdvertisementProperties(server.getId()).diskImagesBySliverType.computeIfAbsent(sliverTypeName,
                    key -> new SimpleListProperty<>(FXCollections.observableArrayList()));
    }

    @Override
    public ReadOnlyObjectProperty<AdvertisementRspecSource> getAdvertisement(Server server, @Nullable Boolean availableOnly) {
        // Keeps three separate properties per server: one for available-only, one for all, and one
        // for when the caller does not choose. Each is created empty on first request, and the
        // same object is returned afterwards.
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

    @Override
    public NodesVisualization getNodesVisualization(Server server) {
        // A server with a fetched node map is shown as an image and every other server as a map;
        // the answer can change once the background fetch finishes.
        synchronized (imageMapByServerId) {
            return imageMapByServerId.containsKey(server.getId()) ? NodesVisualization.IMAGE : NodesVisualization.MAP;
        }
    }

    @Override
    public ImageMap<GeniUrn> getImageMap(Server server) {
        synchronized (imageMapByServerId) {
            return imageMapByServerId.get(server.getId());
        }
    }

    @Override
    public HealthStatus getHealthStatus(Server server) {
        // Null until the background health fetch has stored a status for this server, and also for
        // servers it never resolved.
        synchronized (healthStatusByServerId) {
            return healthStatusByServerId.get(server.getId());
        }
    }

    @Override
    public Color getColor(Server server) {
        // Resolves server to testbed to color name. A blank or missing color name gives null here,
        // while the string variant returns TRANSPARENT for a null or unknown name.
        return server != null && server.getTestbed() != null ? getColor(server.getTestbed()) : null;
    }

    @Override
    public Color getColor(Testbed testbed) {
        return testbed != null && testbed.getColor() != null && !testbed.getColor().trim().isEmpty() ? getColor(testbed.getColor()) : null;
    }

    @Override
    public Color getColor(String colorName) {
        if (colorName == null)
            return Color.TRANSPARENT;

        try {
            // The name is upper-cased before Color.valueOf; a name JavaFX does not recognise is
            // logged and yields TRANSPARENT.
            return Color.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            LOG.warn("Cannot convert color \"{}\" to javafx.scene.paint.Color", colorName, ex);
            return Color.TRANSPARENT;
        }
    }

    private AdvertisementInfo getAdvertisementInfo(@Nonnull Server server, @Nonnull AdvertisementInfoSourceType type) {
        return getAdvertisementInfo(server.getId(), type);
    }

    private AdvertisementInfo getAdvertisementInfo(@Nonnull Integer serverId, @Nonnull AdvertisementInfoSourceType type) {
        // Creates and stores an empty info for the key on first access, so callers never get null
        // and later reads see the same object.
        return advertisementInfoById.computeIfAbsent(new AdvertisementInfoSourceId(serverId, type), AdvertisementInfo::new);
    }

    private AdvertisementProperties getBestAdvertisementProperties(@Nonnull Integer serverId) {
        // The merged view is computed on the first request only; after that it changes only when a
        // setter calls updateBestAdvertisementInfo.
        AdvertisementProperties res = advertisementPropertiesByServerId.get(serverId);
        if (res == null) {
            return updateBestAdvertisementInfo(serverId);
        } else
            return res;
    }

    /**
     * Rebuilds the merged view for one server in a fixed order. It picks one base among the full
     * RSpec, the available RSpec and the glimpse, adds resource class info, overlays monitoring
     * login results by component URN, adds the server's default component manager, adds user
     * entries, and finally copies everything into the observable properties.
     */
    private AdvertisementProperties updateBestAdvertisementInfo(@Nonnull Integer serverId) {
        AdvertisementInfo tmp = new AdvertisementInfo(serverId, AdvertisementInfoSourceType.Best);

        AdvertisementInfo allRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        AdvertisementInfo availableRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec);
        AdvertisementInfo fedmonNodeStatus = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus);
        AdvertisementInfo serverGlimpse = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);
        AdvertisementInfo resourceClass = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ResourceClass);
        AdvertisementInfo user = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        // An RSpec source is a candidate when it has info and its date is unknown or within the
        // last hour; a glimpse only needs to have info.
        boolean allRspecIsCandate = allRspec.hasInfo() && !allRspec.olderThan(Duration.ofHours(1));
        boolean availableRspecIsCandate = availableRspec.hasInfo() && !availableRspec.olderThan(Duration.ofHours(1));
        boolean serverGlimpseIsCandate = serverGlimpse.hasInfo();

        // The base is the full RSpec by default, else the available RSpec, else the glimpse, and a
        // newer candidate then replaces the chosen one. Example: a full RSpec two hours old, an
        // available RSpec ten minutes old and a glimpse timestamped five minutes ago give the
        // glimpse. When no source is a candidate, the full RSpec info is still copied, even if it
        // is old or empty.
        AdvertisementInfoSourceType preference = AdvertisementInfoSourceType.AllAdvertisementRspec;
        if (!allRspecIsCandate && availableRspecIsCandate)
            preference = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
        if (!allRspecIsCandate && !availableRspecIsCandate && serverGlimpseIsCandate)
            preference = AdvertisementInfoSourceType.ServerGlimpse;

        if (preference == AdvertisementInfoSourceType.AllAdvertisementRspec && availableRspecIsCandate && availableRspec.date != null && allRspec.date != null) {
            // if available one is newer, replace with that one.
            if (allRspec.date.before(availableRspec.date))
                preference = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
        }
        if (preference == AdvertisementInfoSourceType.AllAdvertisementRspec && serverGlimpseIsCandate && serverGlimpse.date != null && allRspec.date != null) {
            // if glimpse one is newer, replace with that one.
            if (allRspec.date.before(serverGlimpse.date))
                preference = AdvertisementInfoSourceType.ServerGlimpse;
        }
        if (preference == AdvertisementInfoSourceType.AvailableAdvertisementRspec && serverGlimpseIsCandate && serverGlimpse.date != null && availableRspec.date != null) {
            // if glimpse one is newer, replace with that one.
            if (availableRspec.date.before(serverGlimpse.date))
                preference = AdvertisementInfoSourceType.ServerGlimpse;
        }

        switch (preference) {
            case AllAdvertisementRspec:
                tmp.set(allRspec);
                break;
            case AvailableAdvertisementRspec:
                tmp.set(availableRspec);
                break;
            case ServerGlimpse:
                tmp.set(serverGlimpse);
                break;
            // Only the three values handled above are ever assigned to preference, so this branch
            // is not reached.
            default:
                throw new RuntimeException("Bad preference: bug in code. " + preference);
        }

        // Resource class info is added on top of the base; the sorted sets ignore values the base
        // already holds.
        if (resourceClass.hasInfo()) {
            tmp.addSliverTypeNames(resourceClass.sliverTypeNames);
            tmp.addHardwareTypes(resourceClass.hardwareTypes);
            tmp.addDiskImages(resourceClass.diskImages);
            tmp.addComponentInfos(resourceClass.componentInfos);
        }


        // Monitoring results only update the login-test field of components that the base already
        // lists under the same URN. Availability, name and location stay as in the base, and
        // monitored URNs missing from the base are not added. Rebuilding the set from the URN map
        // also drops base components that have no URN.
        if (fedmonNodeStatus.hasInfo()) {
            // output now in variable tmp. If fedmon was run for a node, write this result on top
            // of the retrieved info...
            Map<GeniUrn, ComponentInfo> componentInfoByUrn = new HashMap<>();
            for (ComponentInfo ci : tmp.componentInfos) {
                if (ci.getUrn() != null)
                    componentInfoByUrn.put(ci.getUrn(), ci);
            }
            for (ComponentInfo fnsCi : fedmonNodeStatus.componentInfos) {
                if (fnsCi.getUrn() != null) {
                    ComponentInfo tmpCi = componentInfoByUrn.get(fnsCi.getUrn());
                    if (tmpCi != null) {
                        ComponentInfo newCi = new ComponentInfo(tmpCi.getName(),
                                tmpCi.getUrn(),
                                tmpCi.isAvailable(),
                                fnsCi.isNodeLoginTestSuccess(),
                                tmpCi.getLocation());
                        componentInfoByUrn.put(fnsCi.getUrn(), newCi);
                    }
                }
            }
            tmp.componentInfos.clear();
            tmp.componentInfos.addAll(componentInfoByUrn.values());

        }

        // also add default compontent manager id
        Server server = testbedInfoSource.getServerById(serverId);
        // For a known server, its default component manager is always listed, even when no source
        // mentioned it.
        if (server != null) {
            GeniUrn defaultComponentManagerId = server.getDefaultComponentManagerAsGeniUrn();
            if (defaultComponentManagerId != null)
                if (!tmp.componentManagerIds.contains(defaultComponentManagerId))
                    tmp.componentManagerIds.add(defaultComponentManagerId);
        }

        // at last, add user defined component and hardware type info
        tmp.componentInfos.addAll(user.componentInfos);
        // User entries are added last, so they appear whichever base was chosen; clearUserInfo
        // empties them and rebuilds.
        tmp.addHardwareTypes(user.hardwareTypes);

        // The properties object is created once per server and then refilled, so existing bindings
        // stay intact.
        AdvertisementProperties res = advertisementPropertiesByServerId.computeIfAbsent(serverId, si -> new AdvertisementProperties(serverId));
        res.set(tmp);
        return res;
    }

    /**
     * contains (substring) => ignore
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
     * is equal => ignore (names are compared case insensitive)
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_BLACKLIST = ImmutableSet.of(
            "pc"
    );

    /**
     * A hardware type is ignored when its name is missing, equals pc in any case, or contains any
     * listed substring once lower-cased. Example: pc and PC are ignored, and so is any name
     * containing switch or vm, while pc3000 is kept.
     */
    public static boolean isHardwareTypeToIgnore(HardwareType hardwareType) {
        String name = hardwareType.getName();
        if (name == null)
            return true;

        String lowerCaseName = name.toLowerCase();
        if (HARDWARE_TYPE_NAMES_BLACKLIST.contains(lowerCaseName)) {
            return true;
        }

        if (HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST.stream().anyMatch(lowerCaseName::contains)) {
            return true;
        }

        return false;
    }

    @Override
    public void setAdvertisementRspec(Integer serverId, boolean availableAdvertisementRspec, List<? extends RspecNode> nodes, Date fetchDate) {
        // Replaces one of the two RSpec sources entirely. The chosen info is cleared and given the
        // fetch date before the nodes are read, and the merged view is rebuilt at the end.
        AdvertisementInfo advInfo = availableAdvertisementRspec
                ? getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec)
                : getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        advInfo.clear();
        advInfo.date = fetchDate;

        for (RspecNode node : nodes) {
            if (node.getHardwareTypes() != null) {
                for (HardwareType hardwareType : node.getHardwareTypes()) {
                    if (hardwareType.getName() == null)
                        continue;
                    if (isHardwareTypeToIgnore(hardwareType))
                        continue;
                    // Hardware type availability comes from the node when it is stated; otherwise
                    // nodes in an available-only RSpec count as available and nodes in a full
                    // RSpec stay unknown.
                    advInfo.addHardwareTypeName(hardwareType.getName(), node.getAvailable() != null ? node.getAvailable() : (availableAdvertisementRspec ? true : null));
                }
            }

            if (node.getComponentManagerId() != null) {
                advInfo.componentManagerIds.add(node.getComponentManagerId());
            }

            if (node.getComponentId() != null) {
                // A component without a stated availability takes the RSpec kind: available for an
                // available-only RSpec, unavailable for a full one.
                boolean available = node.getAvailable() != null ? node.getAvailable() : availableAdvertisementRspec;
                ComponentInfo componentInfo = new ComponentInfo(node.getComponentName(), node.getComponentId(), available, null, node.getLocation());
                advInfo.addComponentInfo(componentInfo);
            }

            if (node.getSliverTypes() != null) {
                for (SliverType sliverType : node.getSliverTypes()) {
                    String sliverTypeName = sliverType.getName();
                    if (sliverTypeName != null) {
                        advInfo.addSliverTypeName(sliverTypeName);
                    } else {
                        LOG.warn("sliver_type without name attribute in advertisement RSpec. That should never occur.");
                    }

                    if (sliverType.getDiskImages() == null) {
                        continue;
                    }

                    // Each disk image goes into the overall set and, when the sliver type has a
                    // name, also into that sliver type's set.
                    for (DiskImage diskImage : sliverType.getDiskImages()) {
                        assert diskImage != null;
                        advInfo.addDiskImage(diskImage);
                        if (sliverTypeName != null) {
                            advInfo.addDiskImage(sliverTypeName, diskImage);
                        }
                    }
                }
            }
        }

        updateBestAdvertisementInfo(serverId);

    }

    @Override
    public void setServerGlimpse(Integer serverId, ServerGlimpse serverGlimpse) {
        LOG.debug("Setting ServerGlimpse for server " + serverId);

        assert serverGlimpse != null;
        // Replaces the glimpse source with the glimpse's content; its timestamp becomes the date
        // used when choosing the freshest base.
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);
        advInfo.clear();
        ServerGlimpse.AdvertisementInfo sai = serverGlimpse.getAdvertisementInfo();

        advInfo.date = sai.getTimestamp();

        // Component manager ids that GeniUrn.parse cannot turn into a URN are dropped by the null
        // filter.
        advInfo.componentManagerIds.addAll(sai.getComponentManagerIds().stream()
                .map(GeniUrn::parse)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        if (sai.getDiskImages() != null) {
            for (ServerGlimpse.AdvertisementInfo.DiskImage di : sai.getDiskImages()) {
                if (di == null)
                    continue;
                // A glimpse disk image is kept only when it has a name or a URL, which the disk
                // image comparator requires; it is also filed under each sliver type it lists.
                if (di.getName() != null || di.getUrl() != null) {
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
                if (st == null)
                    continue;
                // Hardware types are only read from sliver type entries that carry a sliver type
                // name.
                if (st.getSliverType() != null) {
                    advInfo.sliverTypeNames.add(st.getSliverType());
                    for (String hwt : st.getHardwareTypes()) {
                        if (hwt != null)
                            advInfo.hardwareTypes.add(new HardwareTypeInfo(hwt));
                    }
                }
            }
        }

        // The available and unavailable component lists become components with the matching
        // availability; an unparsable URN is logged and skipped, and the remaining URNs are still
        // processed.
        if (sai.getAvailableComponentIds() != null) {
            for (String compUrn : sai.getAvailableComponentIds()) {
                try {
                    advInfo.addComponentInfo(new GeniUrn(compUrn), true);
                } catch (GeniUrn.GeniUrnParseException e) {
                    LOG.error("Error parsing component urn in ServerGlimpse: \"" + compUrn + "\"");
                }
            }
        }
        if (sai.getUnavailableComponentIds() != null) {
            for (String compUrn : sai.getUnavailableComponentIds()) {
                try {
                    advInfo.addComponentInfo(new GeniUrn(compUrn), false);
                } catch (GeniUrn.GeniUrnParseException e) {
                    LOG.error("Error parsing component urn in ServerGlimpse: \"" + compUrn + "\"");
                }
            }
        }

        updateBestAdvertisementInfo(serverId);
    }

    @Override
    public void setFedmonNodeTestInfo(Integer serverId, Map<GeniUrn, TestResult> fedmonResults) {
        assert serverId != null;
        assert fedmonResults != null;

        // Replaces the monitoring source: each URN becomes a component whose availability and
        // login-test result are both the test's success summary. Only the login-test result is
        // used later, when updateBestAdvertisementInfo overlays it on components from the base.
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus);
        advInfo.clear();

        for (Map.Entry<GeniUrn, TestResult> entry : fedmonResults.entrySet()) {
            GeniUrn compId = entry.getKey();
            TestResult testResult = entry.getValue();
            ComponentInfo componentInfo = new ComponentInfo(null, compId, testResult.isSuccessSummary(), testResult.isSuccessSummary(), null);
            advInfo.addComponentInfo(componentInfo);
        }

        updateBestAdvertisementInfo(serverId);
    }

    /**
     * Add a component_id specified by the user to the nodes in this testbed.
     * It is stored in the user info source, and added on top of the best
     * advertisement info that is used for showing in the node list.
     * Clear operation will only remove the info in the user source.
     *
     * @param serverId id of server in testbed to add this component_id for
     * @param componentId the user entered component_id
     * @return the added component info
     */
    @Override
    public ComponentInfo addUserComponentInfo(Integer serverId, GeniUrn componentId) {
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        // User components are marked available and named after the URN's resource name.
        ComponentInfo componentInfo = new ComponentInfo(componentId.getResourceName(),
                componentId,
                true,
                null,
                null);
        advInfo.addComponentInfo(componentInfo);

        updateBestAdvertisementInfo(serverId);

        return componentInfo;
    }


    /**
     * Add a hardware type specified by the user to the nodes in this testbed.
     * It is stored in the user info source. Clear operation will only
     * remove the info in this source.
     *
     * @param serverId id of server in testbed to add this hardwareTypeName for
     * @param hardwareTypeName user specified hardware type name
     * @param available whether the hardware type is available on the nodes of this testbed
     * @return the added hardware type info
     */
    @Override
    public HardwareTypeInfo addUserHardwareTypeInfo(Integer serverId, String hardwareTypeName, Boolean available) {
        // The hardware type goes into the User source, so it appears in the merged view on top of
        // whichever base is chosen.
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        HardwareTypeInfo hardwareTypeInfo = new HardwareTypeInfo(hardwareTypeName, available);
        advInfo.addHardwareType(hardwareTypeInfo);

        updateBestAdvertisementInfo(serverId);

        return hardwareTypeInfo;
    }

    @Override
    public void clearUserInfo(Integer serverId) {
        AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);
        // Only the User source is emptied; the rebuild then shows the other sources unchanged.
        advInfo.clear();

        updateBestAdvertisementInfo(serverId);
    }

    /**
     * Fills the ResourceClass source of each server from the indexed resources: sliver types,
     * hardware types with unknown availability, disk images by the http-prefix rule, and component
     * URNs as available components. It neither clears the sources first nor rebuilds existing
     * merged views, so a view built before this call shows the new entries only after its next
     * rebuild.
     */
    @Override
    public void initResourceClassAdvertisementInfo() {

        for (Map.Entry<Integer, List<Resource>> e : resourcesByServerId.entrySet()) {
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
                    resourceClassAdvertisementInfo.addDiskImage(resource.getDiskImage());
                }

                if (resource.getComponentUrn() != null) {
                    try {
                        // An unparsable component URN is logged and skipped; the remaining
                        // resources are still processed.
                        resourceClassAdvertisementInfo.addComponentInfo(new GeniUrn(resource.getComponentUrn()), true);
                    } catch (GeniUrn.GeniUrnParseException e1) {
                        LOG.error("Resource " + resource.getId() + " contained invalid component_urn", e1);
                    }
                }
            }
        }

    }
}
