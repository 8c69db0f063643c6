/*
 * Builds the experimenter GUI's model of resource classes and per-server advertisement data from a
 * JFedExperimenterGuiConfig and a TestbedInfoSource. The constructor relinks the configured
 * resources to full Server objects and adds a synthetic class for servers that no class
 * references. It then indexes resources by server and by server plus sliver type, and starts
 * background fetches of node maps and ServerGlimpses. Each data source for a server is kept as its
 * own AdvertisementInfo; the setters refill one source and then call updateBestAdvertisementInfo,
 * which picks the freshest source and merges static, fedmon and user data into reused JavaFX
 * properties that the GUI observes. Those merges run on the JavaFX application thread, while node
 * maps are stored from a background thread under a lock. RSpec nodes are matched to Resources by
 * collecting candidates and ranking them with matchScore.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapParseException;
import be.zalbera.ilabt.jfed.experimenter_gui.util.TestbedNodesMapsFetcher;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.statistics.RSpecStatistics;
import be.zalbera.ilabt.jfed.rspec.statistics.RspecStatisticsMaker;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that manages the JFedGuiConfig and its parts.
 */
@Singleton
public class JFedGuiConfigImpl implements JFedGuiConfig {
    private static final Logger LOG = LoggerFactory.getLogger(JFedGuiConfigImpl.class);

    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final JFedExperimenterGuiConfig jFedExperimenterGuiConfig;
    private final FedmonWebApiClient fedmonWebApiClient;
    /**
     * Null until a glimpse fetch has been processed, and set back to null while a new fetch is
     * pending; guarded by synchronized(this). refreshServerGlimpsesIfNeeded only refreshes when
     * this is non-null and stale, so a null value also stops parallel callers from starting a
     * second fetch.
     */
    private Instant lastServerGlimpseRefresh;

    /**
     * Keyed by resource class id; holds the classes rebuilt by link plus the synthetic
     * other-servers class, so every lookup by id also finds that class.
     */
    private final Map<String, ResourceClass> resourceClassById;
    /**
     * Grouping of all classes by getResourceType; a type with no classes has no key here, and
     * getResourceClassesByType turns that into an empty list.
     */
    private final Map<ResourceType, List<ResourceClass>> resourceClassesByType;
    /**
     * Caches the randomly chosen default-resource index per resource class id, so
     * getDefaultResource keeps returning the same default resource for a class for the lifetime of
     * this instance.
     */
    private final Map<String, Integer /* random nr */ > randomByResourceClassId;
    /**
     * The bindable servers from the config, resolved to the full Server objects from
     * testbedInfoSource; ids that cannot be resolved are left out.
     */
    private final List<Server> bindableServers;
    /**
     * Distinct servers used by resources of classes visible in the toolbox, ordered by server id;
     * unmodifiable.
     */
    private final List<Server> serversInVisibleResources;
    /**
     * Servers the config asks to hide, resolved the same way as bindableServers.
     */
    private final List<Server> hiddenServers;
    /**
     * Unmodifiable copy of the config's triggered messages, or an empty list when the config has
     * none.
     */
    private final List<TriggeredMessage> triggeredMessages;

    /**
     * Observable per-server view of the best merged advertisement data. Its properties are created
     * once and then only updated in place by set, so lists and properties that getters hand to the
     * GUI stay connected across updates.
     */
    private static class AdvertisementProperties {
        private final int serverId;

        /**
         * All DiskImages the server advertises.
         */
        @Nonnull
        private final ListProperty<DiskImage> diskImages;
        /**
         * The DiskImages the server advertises for given SliverType (string=sliverType).
         */
        @Nonnull
        private final Map<String, ListProperty<DiskImage>> diskImagesBySliverType;
        /**
         * All SliverTypes the server advertises
         */
        @Nonnull
        private final ListProperty<String> sliverTypeNames;
        /**
         * All HardwareTypeInfo the server advertises (contains name and availability)
         * NULL availability means that availability is unknown.
         */
        @Nonnull
        private final ListProperty<HardwareTypeInfo> allHardwareTypes;
        /**
         * All HardwareTypeInfo the server advertises in available mode
         * NULL availability means that availability is unknown.
         */
        @Nonnull
        private final ListProperty<HardwareTypeInfo> availableHardwareTypes;
        /**
         * Component manager URNs, taken from the available-only view.
         */
        @Nonnull
        private final ListProperty<GeniUrn> componentManagerIds;
        /**
         * Component infos of the "all" view, unfiltered.
         */
        @Nonnull
        private final ListProperty<ComponentInfo> allComponentInfos;
        /**
         * Component infos of the available-only view, restricted to those that report themselves
         * available.
         */
        @Nonnull
        private final ListProperty<ComponentInfo> availableComponentInfos;

        /**
         * a Map from Hardware type name to a set sliver type names that match this hardware type name.
         */
        @Nonnull
        private final ObjectProperty<Map<String, Set<String>>> hardwareTypeNameToSliverTypeName;
        /**
         * a Map from Sliver type name to a set of hardware type names that match this sliver type name.
         */
        @Nonnull
        private final ObjectProperty<Map<String, Set<String>>> sliverTypeNameToHardwareTypeName; //TODO: rename to sliverTypeNameToHardwareTypeNames
        /**
         * Health info copied from the server's ServerGlimpse; null when no glimpse is known.
         */
        @Nonnull
        private final ObjectProperty<ServerGlimpse.HealthInfo> healthInfo;
        /**
         * Reputation copied from the server's ServerGlimpse; null when no glimpse is known.
         */
        @Nonnull
        private final ObjectProperty<Integer> reputation;
        /**
         * Maintenance entries from the server's ServerGlimpse; empty when the glimpse has none or
         * no glimpse is known.
         */
        @Nonnull
        private final ListProperty<MaintenanceInfo> maintenance;
        /**
         * Counts from the merged sources; stays null until a source with count entries has been
         * seen.
         */
        @Nonnull
        private final ObjectProperty<AdvertisementCounts> counts;

        /**
         * Starts with empty lists and maps and null object properties; set fills them once a best
         * view has been computed.
         */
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
            this.hardwareTypeNameToSliverTypeName = new SimpleObjectProperty<>(new HashMap<>());
            this.sliverTypeNameToHardwareTypeName = new SimpleObjectProperty<>(new HashMap<>());
            this.healthInfo = new SimpleObjectProperty<>();
            this.reputation = new SimpleObjectProperty<>();
            this.maintenance = new SimpleListProperty<>(FXCollections.observableArrayList());
            this.counts = new SimpleObjectProperty<>();
        }

        /**
         * Sets all properties to the given situation AllComponentInfo, AvailableComponentInfo and ServerGlimpse.
         *
         * @param infoAll       AdvertisementInfo with the best info for "all"
         * @param infoAvail     AdvertisementInfo with the best info for "available-only"
         * @param serverGlimpse the ServerGlimpse of the server, or null (if null, maintenance, reputation and healthInfo are cleared)
         */
        public void set(@Nonnull AdvertisementInfo infoAll, @Nonnull AdvertisementInfo infoAvail, @Nullable ServerGlimpse serverGlimpse) {
            // Lists come from infoAvail except allComponentInfos and allHardwareTypes, and both
            // type-name maps come from infoAll. Counts prefer infoAll when it has count entries,
            // then infoAvail; when neither has entries the previous counts stay in place. Example:
            // infoAll with zero entries and infoAvail with two leaves counts set to a copy of
            // infoAvail's counts. The assertion holds because the GUI observes these properties,
            // so changes must happen on the JavaFX thread.
            assert Platform.isFxApplicationThread();

            //----------------
            //-- Step 1: various Lists
            //----------------

            this.allComponentInfos.setAll(infoAll.componentInfos);
            // infoAvail may have been copied from an "all" source, so nodes are filtered here
            // again; only components whose isAvailable is true appear in the available view.
            this.availableComponentInfos.setAll(infoAvail.componentInfos.stream().filter(ComponentInfo::isAvailable).collect(Collectors.toList()));
            // Component managers come from the available view; updateBestAdvertisementInfo adds
            // the server's default component manager to both views beforehand.
            this.componentManagerIds.setAll(infoAvail.componentManagerIds);

            // Disk images shown for the server come from the available view only.
            this.diskImages.setAll(infoAvail.diskImages);

            this.allHardwareTypes.setAll(infoAll.hardwareTypes);
            // Hardware types with unknown (null) availability are kept; only those explicitly
            // marked FALSE are dropped. Example: types a(null), b(true), c(false) leave a and b.
            this.availableHardwareTypes.setAll(infoAvail.hardwareTypes.stream().filter((HardwareTypeInfo hti) -> hti.isAvailable() != Boolean.FALSE).collect(Collectors.toList()));

            // Sliver type names come from the available view.
            this.sliverTypeNames.setAll(infoAvail.sliverTypeNames);


            //----------------
            //-- Step 2: more complicated Maps (like diskImagesBySliverType)
            //----------------

            { // remove keys that are at target not at orig
                // Sliver types that no longer have images in infoAvail lose their entry; a caller
                // still holding such a list keeps a list that is no longer updated, and a later
                // request for that key creates a new one.
                final Set<String> removedKeys = new HashSet<>(this.diskImagesBySliverType.keySet());
                removedKeys.removeAll(infoAvail.diskImagesBySliverType.keySet());
                for (String key : removedKeys)
                    this.diskImagesBySliverType.remove(key);
            }

            for (Map.Entry<String, SortedSet<DiskImage>> e : infoAvail.diskImagesBySliverType.entrySet()) {
                final String sliverType = e.getKey();
                final SortedSet<DiskImage> target = e.getValue();
                // Existing per-sliver-type lists are reused rather than replaced, so observers of
                // a list handed out earlier see the new contents.
                final ListProperty<DiskImage> orig = this.diskImagesBySliverType.computeIfAbsent(sliverType, k -> new SimpleListProperty<>(FXCollections.observableArrayList()));

                // The whole list content is replaced in one step, so listeners receive a single
                // change.
                orig.setAll(target); //TODO smarter diff
            }

            //TODO add and remove above and below instead of doing a setAll, as soon as the destination is an observableList or ObservableMap



            {
                // Fresh maps with fresh sets are built, so the property never shares a map or set
                // with the AdvertisementInfo it was built from, and assigning a new map instance
                // notifies the property's listeners.
                Map<String, Set<String>> hardwareTypeNameToSliverTypeNameCopy = new HashMap<>();
                Map<String, Set<String>> sliverTypeNameToHardwareTypeNameCopy = new HashMap<>();

                // Copies each sliver type's hardware type names into a new set under the same key.
                for (Map.Entry<String, Set<String>> e : infoAll.sliverTypeNameToHardwareTypeName.entrySet())
                    sliverTypeNameToHardwareTypeNameCopy.computeIfAbsent(e.getKey(), key -> new HashSet<>()).addAll(e.getValue());

                // Copies each hardware type's sliver type names into a new set under the same key.
                for (Map.Entry<String, Set<String>> e : infoAll.hardwareTypeNameToSliverTypeName.entrySet())
                    hardwareTypeNameToSliverTypeNameCopy.computeIfAbsent(e.getKey(), key -> new HashSet<>()).addAll(e.getValue());

                // Both maps are replaced only after they are fully built, so observers never see a
                // half-filled map.
                this.hardwareTypeNameToSliverTypeName.set(hardwareTypeNameToSliverTypeNameCopy);
                this.sliverTypeNameToHardwareTypeName.set(sliverTypeNameToHardwareTypeNameCopy);
            }

            //----------------
            //-- Step 3: ObjectProperties
            //----------------

            if (serverGlimpse != null) {
                //update maintenance
                if (serverGlimpse.getMaintenance() != null)
                    this.maintenance.setAll(serverGlimpse.getMaintenance());
                else
                    this.maintenance.clear();

                // Reputation and health info are replaced even when the glimpse carries null for
                // them, which clears the previous value.
                this.reputation.set(serverGlimpse.getReputation());
                this.healthInfo.set(serverGlimpse.getHealthInfo());
            } else {
                // Without a glimpse the glimpse-derived properties are reset, so data from an
                // earlier glimpse does not linger.
                this.maintenance.clear();
                this.reputation.set(null);
                this.healthInfo.set(null);
            }

            //update counts
            if (infoAll.counts.getCountEntriesSize() > 0)
                this.counts.set(infoAll.counts.immutableCopy());
            else if (infoAvail.counts.getCountEntriesSize() > 0)
                this.counts.set(infoAvail.counts.immutableCopy());
        }
    }

    /**
     * Identifies where an AdvertisementInfo came from; Best is only used for the temporary merged
     * infos built in updateBestAdvertisementInfo and is never stored through getAdvertisementInfo.
     */
    private enum AdvertisementInfoSourceType {
        /**
         * Information received from fedmon ServerGlimpse
         */
        ServerGlimpse,
        /**
         * Advertisement RSpec of the available-only situation
         */
        AvailableAdvertisementRspec,
        /**
         * Advertisement RSpec of theall-resources situation
         */
        AllAdvertisementRspec,
        /**
         * Information received from fedmon, based on NodeStatus
         */
        FedmonNodeStatus,
        /**
         * Information in resourceClasses.Resource
         */
        ResourceClass,
        /**
         * the best info that we have
         */
        Best,
        /**
         * information that the user added
         */
        User
    }


    /**
     * Map key for advertisementInfoById: one entry per combination of server id and source type.
     */
    private static class AdvertisementInfoSourceId {
        public final Integer serverId;
        public final AdvertisementInfoSourceType type;

        /**
         * Both parts must be non-null, because hashCode dereferences them.
         */
        public AdvertisementInfoSourceId(Integer serverId, AdvertisementInfoSourceType type) {
            assert serverId != null;
            assert type != null;
            this.serverId = serverId;
            this.type = type;
        }

        /**
         * Two ids are equal when server id and source type both match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AdvertisementInfoSourceId that = (AdvertisementInfoSourceId) o;
            if (!Objects.equals(this.serverId, that.serverId)) return false;
            if (this.type != that.type) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the server id hash with the type hash; a null serverId that slipped past
            // the disabled assertion would raise NullPointerException here.
            int result = serverId.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }


    }

    /**
     * Mutable collection of what one source reports for one server. Sorted sets remove duplicates
     * through their comparators, so adding the same item from several places keeps one copy.
     */
    private static class AdvertisementInfo {
        /**
         * The key this info is stored under; fixed for the object's life.
         */
        @Nonnull
        private final AdvertisementInfoSourceId sourceId;
        /**
         * When the info is created
         */
        @Nullable
        private Date date;
        /**
         * Images for the server independent of sliver type, ordered and de-duplicated by
         * diskImageComparator.
         */
        @Nonnull
        private final SortedSet<DiskImage> diskImages;
        /**
         * The DiskImages per sliverType that we have info from (string=sliverType).
         * This is the sliver type specific variant of diskImages
         */
        @Nonnull
        private final Map<String, SortedSet<DiskImage>> diskImagesBySliverType;
        /**
         * Sliver type names, in natural string order.
         */
        @Nonnull
        private final SortedSet<String> sliverTypeNames;
        /**
         * Hardware types, ordered by HardwareTypeInfo's own ordering.
         */
        @Nonnull
        private final SortedSet<HardwareTypeInfo> hardwareTypes;
        /**
         * Component manager URNs, de-duplicated by their string value.
         */
        @Nonnull
        private final SortedSet<GeniUrn> componentManagerIds;
        /**
         * Component infos, ordered by ComponentInfo's own ordering.
         */
        @Nonnull
        private final SortedSet<ComponentInfo> componentInfos;
        /**
         * Hardware type name to the sliver type names seen together with it; kept in step with the
         * reverse map by addSliverHardwareTypeNameMapping.
         */
        @Nonnull
        private final Map<String, Set<String>> hardwareTypeNameToSliverTypeName;
        /**
         * Sliver type name to the hardware type names seen together with it.
         */
        @Nonnull
        private final Map<String, Set<String>> sliverTypeNameToHardwareTypeName; //TODO: rename to sliverTypeNameToHardwareTypeNames
        /**
         * Count data from the source; hasInfo ignores it.
         */
        @Nonnull
        private final AdvertisementCountsImpl counts;

        /**
         * Compares URNs by their string value, so two URN objects with the same text count as the
         * same element in componentManagerIds.
         */
        private static final Comparator<GeniUrn> geniUrnComparator = Comparator.comparing(GeniUrn::getValue);

        /**
         * Comparator of DiskImages that only uses url or name, not both.
         * The other properties are ignored.
         */
        private static final Comparator<DiskImage> diskImageComparator = (o1, o2) -> {
            // Two images count as equal when they share a non-null name, or else a non-null url.
            // Example: one image with name "x" and url "u" and another with no name and url "u"
            // compare as 0, so a TreeSet keeps only the first one added.
            if ((o1.getName() != null) && (o2.getName() != null) && Objects.equals(o1.getName(), o2.getName()))
                return 0;
            if ((o1.getUrl() != null) && (o2.getUrl() != null) && Objects.equals(o1.getUrl(), o2.getUrl()))
                return 0;

            //now we are in the situation where both disk images do not have name or url, or the actual names/urls differ.

            String s1 = o1.getName() == null ? o1.getUrl() : o1.getName();
            // Each image is ordered by its name, or by its url when it has no name; an image with
            // neither would fail the assertions and throw NullPointerException in compareTo, which
            // is why setServerGlimpse skips such images.
            String s2 = o2.getName() == null ? o2.getUrl() : o2.getName();
            assert s1 != null;
            assert s2 != null;

            // Plain string ordering. Example: names "alpha" and "beta" sort alpha first.
            return s1.compareTo(s2);
        };


        /**
         * Convenience form that builds the source id from the server id and type.
         */
        public AdvertisementInfo(Integer serverId, AdvertisementInfoSourceType type) {
            this(new AdvertisementInfoSourceId(serverId, type));
        }

        /**
         * All collections start empty and date starts null, so a new info reports no content and
         * never counts as old.
         */
        public AdvertisementInfo(@Nonnull AdvertisementInfoSourceId sourceId) {
            this.sourceId = sourceId;
            this.diskImages = new TreeSet<>(diskImageComparator);
            this.diskImagesBySliverType = new HashMap<>();
            this.sliverTypeNames = new TreeSet<>();
            this.hardwareTypes = new TreeSet<>();
            this.componentManagerIds = new TreeSet<>(geniUrnComparator);
            this.componentInfos = new TreeSet<>();
            this.hardwareTypeNameToSliverTypeName = new HashMap<>();
            this.sliverTypeNameToHardwareTypeName = new HashMap<>();
            this.counts = new AdvertisementCountsImpl();
        }


        /**
         * Creates the per-sliver-type set on first access, so merely reading a sliver type adds an
         * empty entry for it.
         */
        public SortedSet<DiskImage> getDiskImages(String sliverType) {
            return diskImagesBySliverType.computeIfAbsent(sliverType, (k) -> new TreeSet<>(diskImageComparator));
        }

        /**
         * True when any content collection is non-empty. The per-sliver-type image map is not
         * checked, so an info that holds only such images still reports no info.
         */
        public boolean hasInfo() {
            if (!diskImages.isEmpty()) return true;
            if (!sliverTypeNames.isEmpty()) return true;
            if (!hardwareTypes.isEmpty()) return true;
            if (!componentManagerIds.isEmpty()) return true;
            if (!componentInfos.isEmpty()) return true;

            if (!sliverTypeNameToHardwareTypeName.isEmpty()) return true;
            if (!hardwareTypeNameToSliverTypeName.isEmpty()) return true;

            //NOT counts

            return false;
        }

        /**
         * Example: with a one-hour duration, a date ninety minutes ago lies before now minus one
         * hour and gives true, while a date thirty minutes ago gives false.
         */
        public boolean olderThan(Duration duration) {
            // Undated info never counts as old, so it stays eligible for as long as it has
            // content.
            if (date == null)
                return false;
            Date now = new Date();
            Date comp = new Date(now.getTime() - duration.toMillis());
            return date.before(comp);
        }

        /**
         * Replaces this info's content with a copy of other's; the date and sourceId are left as
         * they were, so the merged Best infos keep a null date.
         */
        public void set(AdvertisementInfo other) {

            // Everything is cleared first so that items missing from other do not survive the
            // copy.
            this.componentInfos.clear();
            this.componentManagerIds.clear();
            this.diskImages.clear();
            this.hardwareTypes.clear();
            this.sliverTypeNames.clear();

            this.componentInfos.addAll(other.componentInfos);
            this.componentManagerIds.addAll(other.componentManagerIds);
            this.diskImages.addAll(other.diskImages);
            this.hardwareTypes.addAll(other.hardwareTypes);
            this.sliverTypeNames.addAll(other.sliverTypeNames);

            //need to recreate the complicated maps!
            this.sliverTypeNameToHardwareTypeName.clear();
            // The type-name maps are rebuilt with new sets, so later changes to this copy do not
            // alter other's sets.
            this.hardwareTypeNameToSliverTypeName.clear();
            for (Map.Entry<String, Set<String>> e : other.sliverTypeNameToHardwareTypeName.entrySet())
                this.sliverTypeNameToHardwareTypeName.computeIfAbsent(e.getKey(), key -> new HashSet<>()).addAll(e.getValue());
            for (Map.Entry<String, Set<String>> e : other.hardwareTypeNameToSliverTypeName.entrySet())
                this.hardwareTypeNameToSliverTypeName.computeIfAbsent(e.getKey(), key -> new HashSet<>()).addAll(e.getValue());

            {
                // Drops sliver types that other no longer has, then refills the remaining sets,
                // reusing a set when the key already existed.
                final Set<String> removedKeys = new HashSet<>(this.diskImagesBySliverType.keySet());
                removedKeys.removeAll(other.diskImagesBySliverType.keySet());
                for (String key : removedKeys)
                    this.diskImagesBySliverType.remove(key);
            }
            for (Map.Entry<String, SortedSet<DiskImage>> e : other.diskImagesBySliverType.entrySet()) {
                final String sliverType = e.getKey();
                final SortedSet<DiskImage> target = e.getValue();
                // New per-sliver sets use the same disk image comparator as the rest of this
                // class.
                final SortedSet<DiskImage> orig = this.diskImagesBySliverType.computeIfAbsent(sliverType, k -> new TreeSet<>(diskImageComparator));

                // Clearing before adding makes each set an exact copy of other's set for that
                // sliver type.
                orig.clear();
                orig.addAll(target);
            }

            // AdvertisementCountsImpl.set also replaces both maps and the date; clearing first
            // resets the date when other's counts have none.
            this.counts.clear();
            this.counts.set(other.counts);
        }

        /**
         * Records the pair in both directions, so code can look up hardware types for a sliver
         * type and sliver types for a hardware type. Example: sliver "x" with hardware "a" adds a
         * to x's set and x to a's set.
         */
        public void addSliverHardwareTypeNameMapping(@Nonnull String sliverTypeName, @Nonnull String hardwareTypeName) {
            this.sliverTypeNameToHardwareTypeName.computeIfAbsent(sliverTypeName, key -> new HashSet<>()).add(hardwareTypeName);
            this.hardwareTypeNameToSliverTypeName.computeIfAbsent(hardwareTypeName, key -> new HashSet<>()).add(sliverTypeName);
        }

        public void addSliverTypeNames(Collection<String> sliverTypeNames) {
            this.sliverTypeNames.addAll(sliverTypeNames);
        }

        public void addSliverTypeName(String sliverTypeName) {
            this.sliverTypeNames.add(sliverTypeName);
        }

        /**
         * Every name gets the same availability value, which may be null for unknown.
         */
        public void addHardwareTypeNames(Collection<String> hardwareTypeNames, Boolean available) {
            for (String hardwareTypeName : hardwareTypeNames)
                addHardwareTypeName(hardwareTypeName, available);
        }


        public void addHardwareTypes(Collection<HardwareTypeInfo> hardwareTypes) {
            this.hardwareTypes.addAll(hardwareTypes);
        }

        /**
         * Wraps the name and availability in a new HardwareTypeInfo before adding it to the sorted
         * set.
         */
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
            this.getDiskImages(sliverType).add(diskImage);
        }

        public void addComponentInfos(Collection<ComponentInfo> componentInfos) {
            this.componentInfos.addAll(componentInfos);
        }

        public void addComponentInfo(ComponentInfo componentInfo) {
            this.componentInfos.add(componentInfo);
        }


        /**
         * Ids starting with "http" become url-only images and the rest name-only images. Example:
         * "ubuntu-22" becomes an image named ubuntu-22, and an id starting with "https" also takes
         * the url branch because it starts with "http".
         */
        public void addDiskImage(String diskImageId) {
            assert diskImageId != null;
            DiskImage diskImage = diskImageId.startsWith("http") ?
                    new DiskImage(null, diskImageId, null, null, null, null)
                    : new DiskImage(diskImageId);
            addDiskImage(diskImage);
        }

        /**
         * Builds a minimal component info: the URN's resource name as the name, the given
         * availability and all other details null.
         */
        public void addComponentInfo(GeniUrn componentUrn, boolean available) {
            ComponentInfo componentInfo = new ComponentInfo(componentUrn.getResourceName(), componentUrn, available, null, null, null, null, null, null, null);
            addComponentInfo(componentInfo);
        }

        @Nonnull
        AdvertisementCountsImpl getCounts() {
            return counts;
        }

        /**
         * Copies the given counts into the existing counts object instead of replacing it.
         */
        void setCounts(@Nonnull AdvertisementCounts counts) {
            this.counts.set(counts);
        }

        /**
         * Resets the content collections, the per-sliver image map, the counts and the date, so
         * olderThan returns false until a new date is set.
         */
        public void clear() {
            componentInfos.clear();
            componentManagerIds.clear();
            diskImages.clear();
            hardwareTypes.clear();
            sliverTypeNames.clear();
            diskImagesBySliverType.clear();

            counts.clear();
            date = null;
        }
    }


    /**
     * Counts keyed by (counted object, scope) and hardware counts keyed by (hardware type name,
     * scope); a missing key means that no count is known, which differs from a count of zero.
     */
    public static class AdvertisementCountsImpl implements AdvertisementCounts {
        @Nonnull
        private final Map<Pair<CountedObject, CountScope>, Integer> counts;
        @Nonnull
        private final Map<Pair<String, CountScope>, Integer> hwCounts;
        private Date date;

        public AdvertisementCountsImpl() {
            this.counts = new HashMap<>();
            this.hwCounts = new HashMap<>();
        }


        /**
         * The given maps are stored without copying; immutableCopy passes unmodifiable maps, so
         * calling any mutator on such an instance throws UnsupportedOperationException.
         */
        public AdvertisementCountsImpl(@Nonnull Map<Pair<CountedObject, CountScope>, Integer> counts, @Nonnull Map<Pair<String, CountScope>, Integer> hwCounts, Date date) {
            this.counts = counts;
            this.hwCounts = hwCounts;
            this.date = date;
        }

        /**
         * Returns null when no entry exists for that object and scope.
         */
        @Nullable
        public Integer getCount(@Nonnull CountedObject countedObject, @Nonnull CountScope countScope) {
            return counts.get(new Pair<>(countedObject, countScope));
        }

        @Nullable
        public Integer getHwCount(@Nonnull String s, @Nonnull CountScope countScope) {
            return hwCounts.get(new Pair<>(s, countScope));
        }

        @Override
        @Nonnull
        public Collection<AdvertisementCountEntry> getCountEntries() {
            // Builds a new list of entries on each call; the entry order follows the hash map's
            // iteration.
            return counts.entrySet().stream().map(e -> new AdvertisementCountEntry(e.getKey().getKey(), e.getKey().getValue(), e.getValue())).collect(Collectors.toList());
        }

        /**
         * Number of (object, scope) entries, including entries whose value is null.
         */
        public int getCountEntriesSize() {
            return counts.size();
        }

        @Override
        @Nonnull
        public Collection<AdvertisementHwCountEntry> getHwCountEntries() {
            // Same as getCountEntries but for the hardware type counts.
            return hwCounts.entrySet().stream().map(e -> new AdvertisementHwCountEntry(e.getKey().getKey(), e.getKey().getValue(), e.getValue())).collect(Collectors.toList());
        }


        public int getHwCountEntriesSize() {
            return hwCounts.size();
        }

        public List<String> getHwCountKeys() {
            // Distinct hardware type names over all scopes, in unspecified order. Example: keys
            // (gpu, ALL) and (gpu, AVAILABLE) yield a single gpu.
            return new ArrayList<>(hwCounts.keySet().stream().map(Pair::getKey).collect(Collectors.toSet()));
        }

        @Override
        @Nullable
        public Date getCountDate() {
            return date;
        }

        /**
         * Removes all.
         */
        public void clear() {
            counts.clear();
            hwCounts.clear();
            date = null;
        }

        public void setDate(Date date) {
            this.date = date;
        }


        /**
         * Replaces every count with the given map's entries; the hardware counts and the date are
         * not touched.
         */
        public void setCounts(@Nonnull Map<Pair<CountedObject, CountScope>, Integer> newCounts) {
            this.counts.clear();
            this.counts.putAll(newCounts);
        }

        public void setCount(@Nonnull CountedObject obj, @Nonnull CountScope scope, @Nullable Integer newCount) {
            // A null count is stored as an entry, so it still counts toward getCountEntriesSize.
            this.counts.put(new Pair<>(obj, scope), newCount);
        }


        public void incCount(@Nonnull CountedObject obj, @Nonnull CountScope scope, int extraCount) {
            // A missing or null old value counts as zero. Example: no entry and extraCount 3 gives
            // 3; a further incCount with the default step then gives 4.
            this.counts.compute(new Pair<>(obj, scope), (key, oldVal) -> (oldVal == null ? 0 : oldVal) + extraCount);
        }

        public void incCount(@Nonnull CountedObject obj, @Nonnull CountScope scope) {
            incCount(obj, scope, 1);
        }

        /**
         * Copies both maps into new unmodifiable maps, so later changes to this object do not show
         * in the copy; the Date object itself is shared. Each call creates a new object, so
         * setting it on a property notifies listeners.
         */
        public AdvertisementCounts immutableCopy() {
            return new AdvertisementCountsImpl(
                    Collections.unmodifiableMap(new HashMap<>(counts)),
                    Collections.unmodifiableMap(new HashMap<>(hwCounts)),
                    date
            );
        }

        /**
         * Rebuilds both maps from any AdvertisementCounts through its entry collections;
         * setServerGlimpse passes the glimpse's advertisement info this way.
         */
        public void set(@Nonnull AdvertisementCounts other) {
            this.counts.clear();
            for (AdvertisementCountEntry e : other.getCountEntries())
                this.counts.put(new Pair<>(e.getObject(), e.getScope()), e.getCount());

            this.hwCounts.clear();
            for (AdvertisementHwCountEntry e : other.getHwCountEntries())
                this.hwCounts.put(new Pair<>(e.getHwType(), e.getScope()), e.getCount());

            // The date is taken from other even when it is null.
            this.date = other.getCountDate();
        }

        /**
         * Replaces only the hardware counts; the object counts and the date stay as they were.
         */
        public void setHwCountEntries(Collection<AdvertisementHwCountEntry> entries) {
            this.hwCounts.clear();

            for (AdvertisementHwCountEntry e : entries)
                this.hwCounts.put(new Pair<>(e.getHwType(), e.getScope()), e.getCount());
        }


        /**
         * Replaces only the object counts; the hardware counts and the date stay as they were.
         */
        public void setCountEntries(Collection<AdvertisementCountEntry> entries) {
            this.counts.clear();
            for (AdvertisementCountEntry e : entries)
                this.counts.put(new Pair<>(e.getObject(), e.getScope()), e.getCount());
        }
    }


    /**
     * One AdvertisementInfo per (server, source) pair, created lazily by getAdvertisementInfo;
     * this class never removes entries.
     */
    private final Map<AdvertisementInfoSourceId, AdvertisementInfo> advertisementInfoById = new HashMap<>();
    /**
     * One AdvertisementProperties per server, created on first use and reused afterwards, so
     * properties handed to the GUI are never swapped for new ones.
     */
    private final Map<Integer /* serverId */, AdvertisementProperties> advertisementPropertiesByServerId = new HashMap<>();
    /**
     * See {@link AdvertisementRspecSource}, or nullptr for no source
     */
    Map<Integer, ObjectProperty<AdvertisementRspecSource>> availableAdvertisementByServerId, allAdvertisementByServerId, anyAdvertisementByServerId;

    /**
     * See {@link ImageMap}, or nullptr for no map.
     */
    private final HashMap<Integer /* serverId */, ImageMap<GeniUrn>> imageMapByServerId;
    /**
     * Latest ServerGlimpse per server id, written on the JavaFX thread when a fetched list is
     * processed.
     */
    private final HashMap<Integer /* serverId */, ServerGlimpse> serverGlimpseByServerId;
    /**
     * Contains all Resource as they are reachable by any resourceClass. May contain duplicates
     */
    private final List<Resource> allResources;
    /**
     * Resources per server id, used for server-based lookups and as the final fallback in
     * findAllPossibleResources.
     */
    private final Map<Integer /* serverId */, List<Resource>> resourcesByServerId;
    /**
     * Resources per (server id, sliver type); only resources that have a sliver type are indexed
     * here.
     */
    private final Map<Pair<Integer /* serverId */, String /* sliverTypeName */>, List<Resource>> resourcesByServerIdAndSliverName;

    /**
     * The synthetic class that covers servers which no configured class references.
     */
    private final ResourceClass otherServerResourceClass;


    /**
     * Shared generator for the default-resource choice in getDefaultResource.
     */
    private final static Random rand = new Random();


    /**
     * @param testbedInfoSource              the info source describing testbed topology
     * @param authorityFinder                AuthorityFinder
     * @param jFedExperimenterGuiConfigProvider provides a copy of the JFedExperimenterGuiConfig
     * @param testbedNodesMapsFetcher        optional fetcher to get testbed node maps. Nullable.
     * @param fedmonWebApiClient             used to fetch the ServerGlimpses in the background
     */
    @Inject
    public JFedGuiConfigImpl(TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, JFedExperimenterGuiConfigProvider jFedExperimenterGuiConfigProvider, TestbedNodesMapsFetcher testbedNodesMapsFetcher, FedmonWebApiClient fedmonWebApiClient) {
        LOG.debug("Initialising JFedGuiConfigImpl");

        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        // The config is obtained once; all later lookups read this object.
        this.jFedExperimenterGuiConfig = jFedExperimenterGuiConfigProvider.get();
        this.fedmonWebApiClient = fedmonWebApiClient;

        assert testbedInfoSource != null;
        assert jFedExperimenterGuiConfig != null;

        // Builds new ResourceClasses whose resources point at full Server objects. This must come
        // before generateOtherServerResourceClass, which needs the relinked classes to know which
        // server ids are already covered.
        this.resourceClassById = link(this.testbedInfoSource, this.jFedExperimenterGuiConfig.getResourceClasses());

        this.otherServerResourceClass = generateOtherServerResourceClass(testbedInfoSource, this.resourceClassById.values());
        // Putting the synthetic class into the map makes it take part in the type grouping, the
        // resource indexes and getResourceClass.
        this.resourceClassById.put(this.otherServerResourceClass.getId(), this.otherServerResourceClass);

        this.resourceClassesByType = new EnumMap<>(ResourceType.class);
        this.allResources = new ArrayList<>();
        this.resourcesByServerId = new HashMap<>();
        this.resourcesByServerIdAndSliverName = new HashMap<>();

        // Walks every class once to group it by type and to index its resources.
        for (ResourceClass resourceClass : this.resourceClassById.values()) {
            ResourceType resourceType = getResourceType(resourceClass);
            List<ResourceClass> resourceClasses = this.resourceClassesByType.computeIfAbsent(resourceType, (key) -> new ArrayList<>());
            resourceClasses.add(resourceClass);

            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                String sliverType = resource.getSliverType();
                // Resources whose server could not be resolved in link are left out of all
                // indexes, so matching never returns them.
                if (server == null || server.getId() == null) continue;

                // A resource shared by several classes appears once per class, which is why
                // allResources can hold duplicates.
                this.allResources.add(resource);
                this.resourcesByServerId.computeIfAbsent(server.getId(), (key) -> new ArrayList<>()).add(resource);
                // Only resources with a sliver type can be found through the (server, sliver type)
                // index.
                if (sliverType != null)
                    this.resourcesByServerIdAndSliverName.computeIfAbsent(new Pair<>(server.getId(), sliverType), (key) -> new ArrayList<>()).add(resource);
            }
        }


        // Minimal server references from the config are swapped for full Server objects;
        // unresolvable ids are logged and dropped.
        this.bindableServers = getFullServers(this.jFedExperimenterGuiConfig.getBindableServers());
        this.hiddenServers = getFullServers(this.jFedExperimenterGuiConfig.getHideServers());
        // The config's list is copied, so later changes to the config's own list do not show here.
        this.triggeredMessages = jFedExperimenterGuiConfig.getTriggeredMessages() == null ?
                Collections.emptyList() :
                Collections.unmodifiableList(new ArrayList<>(jFedExperimenterGuiConfig.getTriggeredMessages()));

        // A TreeSet ordered by server id (null ids last) removes servers that occur in several
        // visible classes and yields a stable id order.
        final Set<Server> serversInVisibleResourcesTmp = new TreeSet<>(Comparator.comparing(PrimaryIdObject::getId, Comparator.nullsLast(Comparator.naturalOrder())));
        for (ResourceClass resourceClass : this.resourceClassById.values()) {
            assert resourceClass.getResources() != null;
            // A class without resources is skipped when assertions are disabled.
            if (resourceClass.getResources() == null) continue;

            for (Resource resource : resourceClass.getResources()) {
                Server server = resource.getServer();
                if (server == null) continue;

                // Only classes shown in the toolbox contribute servers to the visible list; all
                // classes still contribute advertisement data below.
                if (resourceClass.getVisibleInToolbox())
                    serversInVisibleResourcesTmp.add(server);

                // The static config data for each server is recorded as the ResourceClass source,
                // which updateBestAdvertisementInfo later adds to both merged views.
                if (resource.getSliverType() != null)
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addSliverTypeName(resource.getSliverType());

                // Hardware types from the config have unknown (null) availability.
                if (resource.getHardwareType() != null)
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addHardwareTypeName(resource.getHardwareType(), null);

                if (resource.getDiskImage() != null) {
                    DiskImage thisDiskImage;
                    // Same rule as addDiskImage(String): values starting with "http" become
                    // url-only images, all others name-only images.
                    if (resource.getDiskImage().startsWith("http"))
                        thisDiskImage = new DiskImage(null, resource.getDiskImage(), null, null, null, null);
                    else
                        //This is probably a standard name
                        thisDiskImage = new DiskImage(resource.getDiskImage());
                    getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addDiskImage(thisDiskImage);

                    // An image is also filed under the resource's sliver type when the resource
                    // has one.
                    if (resource.getSliverType() != null)
                        getAdvertisementInfo(server, AdvertisementInfoSourceType.ResourceClass).addDiskImage(resource.getSliverType(), thisDiskImage);
                }
            }
        }

        // Fixed, unmodifiable snapshot of the servers collected above, in server id order.
        this.serversInVisibleResources = Collections.unmodifiableList(new ArrayList<>(serversInVisibleResourcesTmp));
        // The available, all and "any" advertisement property maps start empty; getAdvertisement
        // fills them lazily with empty properties.
        this.availableAdvertisementByServerId = new HashMap<>();
        this.allAdvertisementByServerId = new HashMap<>();
        this.anyAdvertisementByServerId = new HashMap<>();

        //init testbed nodes maps
        this.imageMapByServerId = new HashMap<>();
        // Node maps are optional; without a fetcher no server gets an image map and
        // getNodesVisualization always answers MAP.
        if (testbedNodesMapsFetcher != null) {
            // A separate future is completed by hand so that the checked
            // TestbedNodesMapParseException can be passed on through completeExceptionally.
            CompletableFuture<Map<GeniUrn, ImageMap<GeniUrn>>> cf = new CompletableFuture<>();
            // The fetch runs on the common fork-join pool, so the constructor does not wait for
            // it.
            CompletableFuture.runAsync(() -> {
                try {
                    cf.complete(testbedNodesMapsFetcher.call());
                } catch (TestbedNodesMapParseException e) {
                    cf.completeExceptionally(e);
                }
            });
            // The callback runs on the thread that completes the future, not on the JavaFX thread,
            // hence the lock on imageMapByServerId when storing.
            cf.thenAccept(map -> {
                for (Map.Entry<GeniUrn, ImageMap<GeniUrn>> nodesMapEntry : map.entrySet()) {
                    GeniUrn urn = nodesMapEntry.getKey();
                    // Each map is keyed by a URN that is resolved to a Server; maps for URNs that
                    // resolve to no server are logged and dropped.
                    Server server = authorityFinder.findByAnyUrn(urn, AuthorityFinder.Purpose.REQUEST_RSPEC);

                    if (server != null) {
                        // Every reader of imageMapByServerId locks the same map, because this
                        // write happens on a background thread.
                        synchronized (imageMapByServerId) {
                            imageMapByServerId.put(server.getId(), nodesMapEntry.getValue());
                        }
                    } else
                        LOG.info("Received nodes map of unknown testbed '{}'", nodesMapEntry.getKey());
                }
            }).exceptionally(throwable -> {
                // Parse failures only get logged; the GUI then falls back to MAP for all servers.
                LOG.error("Could not process map of testbeds", throwable);
                return null;
            });
        }

        this.serverGlimpseByServerId = new HashMap<>();
        // Starts the first asynchronous glimpse fetch; glimpses and their derived properties are
        // only filled once the JavaFX thread processes the result.
        this.refreshServerGlimpses();


        // Starts empty; getDefaultResource fills it lazily.
        randomByResourceClassId = new HashMap<>();

        // Adds the per-server data from resourcesByServerId to the ResourceClass source infos
        // filled above; their sorted sets absorb duplicates.
        initResourceClassAdvertisementInfo();
    }

    /**
     * Refreshes only when the last completed fetch is more than ten minutes old. Example: a fetch
     * that completed eleven minutes ago triggers a new one, one nine minutes ago does not, and a
     * null timestamp (no fetch finished yet, or one pending) triggers nothing.
     */
    @Override
    public void refreshServerGlimpsesIfNeeded() {
        try {
            boolean mustRefresh = false;
            // Checking and clearing the timestamp in one synchronized block lets only one caller
            // start the refresh.
            synchronized (this) {
                if ((this.lastServerGlimpseRefresh != null) && lastServerGlimpseRefresh.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES))) {
                    // Clearing marks a fetch as pending; the timestamp is set again when the
                    // fetched list has been processed.
                    lastServerGlimpseRefresh = null;
                    mustRefresh = true;
                }
            }

            if (mustRefresh) {
                LOG.debug("Need to fetch new ServerGlimpses");
                this.refreshServerGlimpses();
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so callers never see an exception from this
            // method.
            LOG.error("Problem in refreshServerGlimpsesIfNeeded() will be ignored", e);
        }

    }

    @Override
    public void forceRefreshServerGlimpses() {
        try {
            synchronized (this) {
                // Clearing first makes refreshServerGlimpsesIfNeeded skip until this fetch
                // finishes; the fetch itself is started even when another is still pending.
                lastServerGlimpseRefresh = null;
            }
            LOG.debug("Force fetch new ServerGlimpses");
            this.refreshServerGlimpses();
        } catch (Throwable e) {
            LOG.error("Problem in forceRefreshServerGlimpses() will be ignored", e);
        }

    }

    /**
     * This method fetches the server glimpses from the fedmonWebApiClient.
     * It is called by {@link #refreshServerGlimpsesIfNeeded()} and {@link #forceRefreshServerGlimpses()}
     */
    private void refreshServerGlimpses() {
        // Without a client nothing is fetched and the timestamp stays null, so
        // refreshServerGlimpsesIfNeeded never triggers.
        if (this.fedmonWebApiClient != null) {
            //this schedules it to complete asynchronously
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Runs on the common fork-join pool; a client error is logged and replaced by
                    // an empty list, which still sets the timestamp, so the next automatic try
                    // waits ten minutes.
                    return fedmonWebApiClient.getAll(ServerGlimpse.class);
                } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                    LOG.error("Error fetching all ServerGlimpse", e);
                }
                return Collections.<ServerGlimpse>emptyList();
            }).thenAccept((serverGlimpseList) -> Platform.runLater(() -> {
                // Processing is moved to the JavaFX thread because setServerGlimpse updates
                // observable properties and updateBestAdvertisementInfo asserts that thread.
                LOG.info("Received ServerGlimpse list with {} ServerGlimpses", serverGlimpseList.size());

                int nonNullCount = 0;
                int nullCount = 0;
                int failCount = 0;
                for (ServerGlimpse serverGlimpse : serverGlimpseList) {
                    // Glimpses without a server id cannot be stored and are only counted.
                    if (serverGlimpse.getServerId() != null) {
                        try {
                            // The glimpse is stored before setServerGlimpse runs, because
                            // updateBestAdvertisementInfo reads it back through getServerGlimpse
                            // to set health, reputation and maintenance.
                            this.serverGlimpseByServerId.put(serverGlimpse.getServerId(), serverGlimpse);
                            setServerGlimpse(serverGlimpse.getServerId(), serverGlimpse);
                            nonNullCount++;
                        } catch (Throwable e) {
                            // A failure for one glimpse is logged and counted, and the loop goes
                            // on with the next glimpse.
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
                    // The timestamp marks the end of processing, so the ten-minute interval is
                    // counted from here.
                    lastServerGlimpseRefresh = Instant.now();
                }
            }));
        }
    }

    /**
     * Builds a hidden but draggable class holding one permissive resource for each server in
     * testbedInfoSource that no given class references, so every known server with an id has at
     * least one resource.
     */
    @Nonnull
    private static ResourceClass generateOtherServerResourceClass(@Nonnull TestbedInfoSource testbedInfoSource, @Nonnull Collection<ResourceClass> resourceClasses) {
        ResourceClassBuilder res = new ResourceClassBuilder();

        // Collects the server ids already covered by the given classes.
        final Set<Integer> serverIds = new HashSet<>();
        for (ResourceClass rc : resourceClasses)
            for (Resource r : rc.getResources()) {
                if (r.getServerId() != null)
                    serverIds.add(r.getServerId());
            }

        // Synthetic resource ids count up from 10000 in server order. Example: three uncovered
        // servers get ids 10000, 10001 and 10002.
        AtomicInteger fakeId = new AtomicInteger(10000);
        // Servers without an id are skipped, as are servers that some class already references.
        List<ResourceBuilder> otherServersResources = testbedInfoSource.getServers().stream()
                .filter(s -> s.getId() != null)
                .filter(s -> !serverIds.contains(s.getId()))
                .map(s -> {
                    // Each synthetic resource allows choosing a disk image, hardware type, fixed
                    // node and exclusivity, requires none of them, uses sliver type "unknown" and
                    // is exclusive and layer 3 by default.
                    ResourceBuilder newResource = new ResourceBuilder();
                    newResource.setId(fakeId.getAndIncrement());
                    newResource.setServer(s);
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
                    // Every resource builder is linked to the class builder so the created
                    // resources belong to this class.
                    newResource.setResourceClassBuilder(res);
                    newResource.setRspecElementName("node");
                    newResource.setSliverType("unknown");
                    newResource.setDefaultExclusive(true);
                    newResource.setLayer3(true);
                    return newResource;
                })
                .collect(Collectors.toList());

        // The fixed id is what isOtherServersResourceClass compares against.
        res.setId("other-servers");
        res.setDraggableFromToolbox(true);
        // Hidden from the toolbox, so these servers do not enter serversInVisibleResources, but
        // still draggable; the negative weight is stored with the class.
        res.setVisibleInToolbox(false);
        res.setWeight(-10);
        res.setHrn("Other Servers");
        res.setImageId("other-servers");

        res.setResourceBuilders(otherServersResources);
        LOG.debug("Created other-servers ResourceClass with {} Resources", otherServersResources.size());

        // create builds the class together with the resources from the builders set above.
        return res.create();
    }

    /**
     * Only the id of each input server is used; the full object comes from testbedInfoSource, and
     * the assertions state the shape expected of such a full server.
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
                    // An id missing from testbedInfoSource is logged and skipped rather than
                    // failing the whole list.
                    LOG.error("Server " + minimizedServer.getId() + " that was in a jFedExperimenterGuiConfig list, was not found in testbedInfoSource");
                    continue;
                }

                assert (fullServer.getName() != null);
                assert Objects.equals(fullServer.getId(), minimizedServer.getId());
                assert fullServer.getTestbed() != null;
                assert fullServer.getTestbed().getId() != null;
                assert fullServer.getTestbed().getServers() != null;
                assert fullServer.getTestbed().getServers().contains(fullServer);
                assert fullServer.getServices() != null;
                assert (fullServer.getServices().isEmpty()) || (fullServer.getServices().get(0).getServer() == fullServer);

                res.add(fullServer);
            }
            // Callers get an unmodifiable list; a null input gives an empty list.
            return Collections.unmodifiableList(res);
        } else
            return Collections.emptyList();
    }


    @Nonnull
    public ResourceClass getOtherServersResourceClass() {
        return this.otherServerResourceClass;
    }

    public boolean isOtherServersResourceClass(@Nonnull ResourceClass resourceClass) {
        // Classes are compared by id, so any class with the id "other-servers" matches.
        return Objects.equals(resourceClass.getId(), this.getOtherServersResourceClass().getId());
    }

    /**
     * Creates the ResourceClasses based on the sourceResources.
     * Links with testbedInfoSource.
     *
     * @param testbedInfoSource the testbedInfoSource to find referenced Servers in
     * @param resourceClasses   list of source ResourceClass
     * @return Map containing a new ResourceClass for each ResourceClass in sourceResources, by ID
     */
    @Nonnull
    private static Map<String, ResourceClass> link(@Nonnull TestbedInfoSource testbedInfoSource, @Nullable List<ResourceClass> resourceClasses) {
        // Shared by all classes and keyed by resource id, so a resource id used in several classes
        // gets one builder that all those classes share.
        Map<Integer, ResourceBuilder> rBuilders = new HashMap<>();
        Map<String, ResourceClass> res = new HashMap<>();

        if (resourceClasses != null) {
            for (ResourceClass sourceResourceClass : resourceClasses) {
                assert sourceResourceClass.getId() != null;

                ResourceClassBuilder rcBuilder = new ResourceClassBuilder(sourceResourceClass);
                // The references from the source class are cleared so the builder only carries the
                // relinked resources set below.
                rcBuilder.setDefaultResource(null);
                rcBuilder.setResources(null);

                //these are the builder variant
                rcBuilder.setDefaultResourceBuilders(null);
                rcBuilder.setResourceBuilders(null);

                // Per class, only the first resource for each server is kept.
                final Set<Integer> seenServerIds = new HashSet<>();

                List<ResourceBuilder> resourceBuilders = new ArrayList<>(sourceResourceClass.getResources().size());
                for (Resource sourceResource : sourceResourceClass.getResources()) {
                    assert sourceResource.getServerId() != null;
                    // Example: resources 1 and 2 both on server 5 in the same class keep 1 and
                    // drop 2 with a warning.
                    if (seenServerIds.contains(sourceResource.getServerId())) {
                        LOG.warn("Found duplicate server {} in resouceClass {}. Ignoring Resource {}", sourceResource.getServerId(), sourceResourceClass.getId(), sourceResource.getId());
                        continue;
                    }
                    seenServerIds.add(sourceResource.getServerId());

                    // When this resource id was already built for an earlier class, that builder
                    // is reused and the lambda does not run.
                    final ResourceBuilder resourceBuilder = rBuilders.computeIfAbsent(sourceResource.getId(), (key) -> {
                        ResourceBuilder rb = new ResourceBuilder(sourceResource);
                        // The server is cleared so that only the Server found in testbedInfoSource
                        // is linked below.
                        rb.setServer(null);
                        rb.setServerBuilder(null); //this is to be sure!

                        // Missing booleans get defaults: disk image, fixed node, layer 3 and
                        // default exclusive default to true; the remaining flags default to false.
                        // Each substitution is logged.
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
                            rb.setAllowHardwareType(false); //TODO: what default?
                        }
                        if (rb.getAllowModifyExclusive() == null) {
                            LOG.warn("null am bool in resource " + rb.getId());
                            rb.setAllowModifyExclusive(false); //TODO: what default?
                        }
                        if (rb.getRequireFixedNodeAssignment() == null) {
                            LOG.warn("null rf bool in resource " + rb.getId());
                            rb.setRequireFixedNodeAssignment(false); //TODO: what default?
                        }
                        if (rb.getRequireDiskImage() == null) {
                            LOG.warn("null rd bool in resource " + rb.getId());
                            rb.setRequireDiskImage(false); //TODO: what default?
                        }
                        if (rb.getRequireHardwareType() == null) {
                            LOG.warn("null rh bool in resource " + rb.getId());
                            rb.setRequireHardwareType(false); //TODO: what default?
                        }

                        assert sourceResource.getServerId() != null;
                        if (sourceResource.getServerId() != null) {
                            // A server id unknown to testbedInfoSource leaves the resource without
                            // a server, and the constructor then leaves it out of every index.
                            Server actualServer = testbedInfoSource.getServerById(sourceResource.getServerId());
                            if (actualServer != null)
                                rb.setServer(actualServer);
                            else
                                LOG.error("Server " + sourceResource.getServerId() + " in Resource " + sourceResource.getId() + " not found in TestbedInfoSource");
                        }
                        // The builder is detached from the source class so it carries no link to
                        // that class.
                        rb.setResourceClass(null);
                        rb.setResourceClassBuilder(null); //this is to be sure!

                        return rb;
                    });
                    resourceBuilders.add(resourceBuilder);
                }
                // The class keeps only the deduplicated, relinked resources.
                rcBuilder.setResourceBuilders(resourceBuilders);


                // To re-link the defaultResource, use the resources.
                if ((sourceResourceClass.getDefaultResource() != null) && !sourceResourceClass.getDefaultResource().isEmpty()) {
                    // Default resources are matched by id to already built resource builders; ids
                    // not among them, for this class or an earlier one, are dropped with a
                    // warning.
                    List<ResourceBuilder> defaultResource = new ArrayList<>(sourceResourceClass.getDefaultResource().size());
                    for (Resource sourceDefaultResource : sourceResourceClass.getDefaultResource()) {
                        ResourceBuilder defaultResourceBuilder = rBuilders.get(sourceDefaultResource.getId());
                        if (defaultResourceBuilder != null) {
                            defaultResource.add(defaultResourceBuilder);
                        } else {
                            LOG.warn("Default resource is NOT in getResourceBuilders(). Ignoring.");
                        }
                    }
                    rcBuilder.setDefaultResourceBuilders(defaultResource);
                } else {
                    // A class without default resources gets an empty list, not null.
                    rcBuilder.setDefaultResourceBuilders(Collections.emptyList());
                }

                try {
                    // A class whose builder throws IllegalStateException is logged and left out of
                    // the result; the remaining classes are still processed.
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

    @Override
    public boolean hasFlag(@Nonnull String flagName) {
        // True whenever the key is present, even when its value is null, while the typed getters
        // return null for such a value.
        return jFedExperimenterGuiConfig.getFlags() != null && jFedExperimenterGuiConfig.getFlags().containsKey(flagName);
    }


    @Override
    @Nullable
    public Boolean getBooleanFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;

        // The conversion of the raw value to a Boolean is left to TextUtil.objectToBoolean.
        return TextUtil.objectToBoolean(flagVal);
    }


    @Override
    @Nullable
    public String getStringFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        // Concatenation renders any value type as text. Example: an integer 5 becomes "5".
        return "" + flagVal;
    }

    @Override
    @Nullable
    public Integer getIntegerFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            // Parsed from the value's text form. Example: 42 gives 42, while a decimal such as
            // 42.0 renders as "42.0", fails to parse, is logged and yields null.
            return Integer.parseInt("" + flagVal);
        } catch (NumberFormatException e) {
            LOG.error("Flag \"" + flagName + "\" has non int value \"" + flagVal + "\" (falling back to null)", e);
            return null;
        }
    }

    @Override
    @Nullable
    public Long getLongFlag(@Nonnull String flagName) {
        if (jFedExperimenterGuiConfig.getFlags() == null)
            return null;
        Object flagVal = jFedExperimenterGuiConfig.getFlags().get(flagName);
        if (flagVal == null)
            return null;
        try {
            // Same rule as getIntegerFlag but for the long range.
            return Long.parseLong("" + flagVal);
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

    @Override
    @Nonnull
    public Collection<ResourceClass> getResourceClasses() {
        // Live view of the map's values, including the synthetic other-servers class.
        return resourceClassById.values();
    }

    @Override
    @Nonnull
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    @Override
    @Nonnull
    public ResourceType getResourceType(@Nonnull ResourceClass resourceClass) {
        // Follows a single instantiateAs step only; a target that does not exist gives OTHER.
        if (resourceClass.getInstantiateAsId() != null) {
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

        // Only the first default resource's sliver type decides the type.
        final Resource firstDefaultResource = resourceClass.getDefaultResource().get(0);
        if (firstDefaultResource == null)
            return ResourceType.OTHER;
        if (firstDefaultResource.getSliverType() == null)
            return ResourceType.OTHER;

        // The sliver type comparisons ignore case. Example: "Raw-PC" gives RAW_PC and "EMULAB-XEN"
        // gives VM.
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("raw-pc"))
            return ResourceType.RAW_PC;
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("default-vm"))
            return ResourceType.VM; //PC as VM container
        if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-openvz"))
            return ResourceType.VM; //VMs on a CPE

        if (firstDefaultResource.getSliverType().equalsIgnoreCase("emulab-xen"))
            return ResourceType.VM; //VMs, on multiple physicial machines (emulab-xen has hardware types!)


        return ResourceType.OTHER;
    }

    @Override
    @Nonnull
    public Collection<ResourceClass> getResourceClassesByType(@Nonnull ResourceType resourceType) {
        // Returns the stored list itself, not a copy.
        Collection<ResourceClass> res = this.resourceClassesByType.get(resourceType);
        if (res == null)
            return Collections.emptyList();
        return res;
    }

    @Override
    @Nullable
    public ResourceClass getDefaultResourceClass() {
        assert this.jFedExperimenterGuiConfig != null;
        // The default class is the first one in the config's list, looked up among the relinked
        // classes; if link dropped that class, the result is null.
        if ((this.jFedExperimenterGuiConfig.getResourceClasses() != null) && !this.jFedExperimenterGuiConfig.getResourceClasses().isEmpty()) {
            String id = this.jFedExperimenterGuiConfig.getResourceClasses().get(0).getId();
            assert id != null;
            return this.resourceClassById.get(id);
        }
        return null;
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
     * Computes a score that tells how well the given Resource matches the given node. Higher is better.
     *
     * @param tested the Resource to score
     * @param node   the node to match against
     * @return the match score
     */
    private int matchScore(@Nonnull Resource tested, @Nonnull RspecNode node) {
        // Starts at zero and adds bonuses and penalties per aspect; only the order of scores
        // between candidates matters.
        int score = 0;
        final Server server = tested.getServer(); //see constructor of JFedGuiConfigImpl, every server is linked to the Resource
        assert server != null;
        assert server.getId() != null;
        assert server.getDefaultComponentManagerAsGeniUrn() != null;

        if (!node.getSliverTypes().isEmpty()) {
            // A node that names sliver types penalises resources without a sliver type by 15.
            if (tested.getSliverType() == null)
                score -= 15;
            else {
                if (node.getSliverTypes().stream().map(SliverType::getName).anyMatch(stn -> Objects.equals(stn, tested.getSliverType()))) {
                    if (!Objects.equals(tested.getSliverType(), "default-vm"))
                        score -= 15;
                }
            }
        } else {
            // A node without sliver types penalises resources that have one by 15.
            if (tested.getSliverType() != null)
                score -= 15;
        }

        // A component manager that differs from the resource server's default costs 20.
        if (node.getComponentManagerId() != null) {
            if (server.getDefaultComponentManagerAsGeniUrn() == null)
                score -= 20;
            else if (!Objects.equals(node.getComponentManagerId(), tested.getServer().getDefaultComponentManagerAsGeniUrn()))
                score -= 20;
        }

        // Only the node's first hardware type is considered. Example: for node type "gpu", a
        // resource that allows hardware types and has type gpu gains 4, one with another type
        // loses 10, and one with no type changes nothing.
        if ((node.getHardwareTypes() != null) && !node.getHardwareTypes().isEmpty() && (node.getHardwareTypes().get(0).getName() != null)) {
            final String hwTypeName = node.getHardwareTypes().get(0).getName();
            if (!tested.getAllowHardwareType())
                score -= 10;
            else if (tested.getHardwareType() != null) {
                if (Objects.equals(tested.getHardwareType(), hwTypeName))
                    score += 4;
                else
                    score -= 10;
            }
        } else if (tested.getRequireHardwareType())
            score -= 10;
        else if (tested.getAllowHardwareType() && (tested.getHardwareType() != null))
            score -= 5;


        // Fixed-node scoring is keyed on whether the node names a component manager; a resource
        // with a component URN gains 4 when it equals the node's component id and loses 10
        // otherwise.
        if (node.getComponentManagerId() != null) {
            if (!tested.getAllowFixedNodeAssignment())
                score -= 10;
            else if (tested.getComponentUrn() != null) {
                if (node.getComponentId() != null && Objects.equals(tested.getComponentUrn(), node.getComponentId().getValue()))
                    score += 4;
                else
                    score -= 10;
            }
        } else if (tested.getRequireFixedNodeAssignment())
            score -= 10;
        else if (tested.getAllowFixedNodeAssignment() && (tested.getComponentUrn() != null))
            score -= 5;


        // Only the first disk image of the node's first sliver type is considered; a match on
        // either name or url gains 4, a different preset image loses 10, and disallowing images
        // loses 10.
        if ((node.getSliverTypes() != null) && !node.getSliverTypes().isEmpty() && (node.getSliverTypes().get(0).getDiskImages() != null) && !node.getSliverTypes().get(0).getDiskImages().isEmpty()) {
            final DiskImage diskImage = node.getSliverTypes().get(0).getDiskImages().get(0);
            if (!tested.getAllowDiskImage())
                score -= 10;
            else if (tested.getDiskImage() != null) {
                boolean matchName = (diskImage.getName() != null) && Objects.equals(diskImage.getName(), tested.getDiskImage());
                boolean matchUrl = (diskImage.getUrl() != null) && Objects.equals(diskImage.getUrl(), tested.getDiskImage());
                if (matchName || matchUrl)
                    score += 4;
                else
                    score -= 10;
            }
        } else if (tested.getRequireDiskImage())
            score -= 10;
        else if (tested.getAllowDiskImage() && (tested.getDiskImage() != null))
            score -= 2;


        // When both sides state exclusivity: equal gives 1, different but modifiable gives 0,
        // different and fixed gives minus 10. When only the resource states it, the score drops by
        // 1.
        if ((node.getExclusive() != null) && (tested.getDefaultExclusive() != null)) {
            if (tested.getDefaultExclusive() != node.getExclusive()) {
                if (tested.getAllowModifyExclusive())
                    score += 0; //You can modify it, so this is a "possibility"!
                else
                    score -= 10;
            } else
                score += 1;
        } else if (tested.getDefaultExclusive() != null) {
            score -= 1; //weaker than positive exclusive
        }

        // Example: a node asking for hardware type gpu and disk image img matched by a resource
        // presetting both gains 4 plus 4 from those two aspects before the other adjustments.
        return score;
    }

    /**
     * Finds the best ResourceClass object that can create given node.
     *
     * @param node the node that want to know the best ResourceClass of
     * @return the best ResourceClass for given node, or null is none match.
     */
    @Override
    @Nullable
    public ResourceClass findBestResourceClass(@Nonnull RspecNode node) {
        // Searches every class without a component manager override and returns the class of the
        // best resource.
        Resource bestResource = findBestResource(null, node, null);
        return (bestResource != null) ? bestResource.getResourceClass() : null;
    }

    @Override
    @Nonnull
    public List<ResourceClass> findAllPossibleResourceClasses(@Nonnull RspecNode node) {
        List<Resource> resources = findAllPossibleResources(null, node, null);
        // A set removes classes reached through several resources; the returned order is
        // unspecified.
        Set<ResourceClass> res = new HashSet<>();
        for (Resource resource : resources)
            res.add(resource.getResourceClass());
        return new ArrayList<>(res);
    }


    /**
     * Finds the best Resource object of given ResourceClass that can create given node.
     *
     * @param resourceClass            the ResourceClass to use
     * @param node                     the node that want to know the best Resource of
     * @param overrideComponentManager the server to use instead of the node's component manager, or null
     * @return the best Resource for given node, or null is none match.
     */
    @Override
    @Nullable
    public Resource findBestResource(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideComponentManager) {
        final List<Resource> all = findAllPossibleResources(resourceClass, node, overrideComponentManager);
        if (all.isEmpty())
            return null;


        // A single candidate is returned without scoring.
        Resource best = all.get(0);
        if (all.size() == 1)
            return best;
        else {
            int bestScore = matchScore(best, node);
            LOG.debug("score for resource " + best.getId() + " of " + best.getResourceClassId() + " is " + bestScore);
            for (int i = 1; i < all.size(); i++) {
                int curScore = matchScore(all.get(i), node);
                LOG.debug("score for resource " + all.get(i).getId() + " of " + all.get(i).getResourceClassId() + " is " + curScore);
                // A strictly higher score always wins; on a tie the later candidate wins only when
                // the current best's class id contains "generic". Example: scores 3 (generic
                // class) then 3 (other class) pick the other class, while 3 (other) then 3
                // (generic) keep the first.
                if (curScore > bestScore || (curScore == bestScore && (best.getResourceClassId() != null && best.getResourceClassId().contains("generic")))) {
                    bestScore = curScore;
                    best = all.get(i);
                }
            }
            return best;
        }
    }

    @Override
    @Nonnull
    public List<Resource> findAllPossibleResources(@Nonnull Server server) {
        assert server.getId() != null;
        // Returns the stored list itself, or an empty list when the server has no resources.
        List<Resource> resources = resourcesByServerId.get(server.getId());
        if (resources == null)
            return Collections.emptyList();
        return resources;
    }

    @Override
    @Nonnull
    public List<ResourceClass> findAllPossibleResourceClasses(@Nonnull Server server) {
        List<Resource> resources = findAllPossibleResources(server);
        Set<ResourceClass> res = new HashSet<>();
        for (Resource resource : resources)
            res.add(resource.getResourceClass());
        return new ArrayList<>(res);
    }

    @Override
    @Nonnull
    public List<Resource> findAllPossibleResources(@Nullable ResourceClass resourceClass, @Nonnull RspecNode node, @Nullable Server overrideComponentManager) {
        assert (overrideComponentManager == null) || (overrideComponentManager.getDefaultComponentManagerAsGeniUrn() != null);

        // An override server's default component manager replaces the node's own component
        // manager.
        final GeniUrn componentManagerUrn = overrideComponentManager != null ? overrideComponentManager.getDefaultComponentManagerAsGeniUrn() : node.getComponentManagerId();

        // The server is the override when given, otherwise the one found for the node's component
        // manager, otherwise null.
        final Server server = overrideComponentManager != null ? overrideComponentManager :
                componentManagerUrn == null ? null :
                        authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);

        String sliverTypeName = null;
        // When a node lists several named sliver types, the last one is used. Example: sliver
        // types a then b use b.
        for (SliverType sliverType : node.getSliverTypes()) {
            if ((sliverType != null) && (sliverType.getName() != null))
                sliverTypeName = sliverType.getName(); //TODO: does multiple sliver types means that we need a resource that meets both??
        }

        if (server != null) {
            List<Resource> resources;
            assert server.getId() != null;
            // Example: a node with sliver type emulab-xen on server 7 that only has default-vm
            // resources gets the default-vm list.
            if (sliverTypeName != null) {
                resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), sliverTypeName));
                if (resources == null) {
                    // fall back to the default-vm resources, and then to all resources of the server
                    resources = resourcesByServerIdAndSliverName.get(new Pair<>(server.getId(), "default-vm"));
                    if (resources == null)
                        resources = resourcesByServerId.get(server.getId());
                }
            } else
                resources = resourcesByServerId.get(server.getId());

            if (resources == null)
                return Collections.emptyList();
            List<Resource> res = new ArrayList<>(resources.size());

            // Candidates are narrowed to the requested class by comparing class ids.
            for (Resource candidate : resources) {
                if ((resourceClass != null) && !candidate.getResourceClass().getId().equals(resourceClass.getId()))
                    continue;
                else
                    res.add(candidate);
            }
            return res;
        } else {
            // With neither a server nor a component manager, every resource is a candidate;
            // resources without a sliver type pass the sliver type filter.
            if (componentManagerUrn == null) {
                assert node.getComponentManagerId() == null;
                List<Resource> res = new ArrayList<>(allResources.size());

                for (Resource candidate : allResources) {
                    if ((resourceClass != null) && !candidate.getResourceClass().getId().equals(resourceClass.getId()))
                        continue;
                    else if ((sliverTypeName != null) && (candidate.getSliverType() != null) && !Objects.equals(sliverTypeName, candidate.getSliverType()))
                        continue;
                    else
                        res.add(candidate);
                }
                return res;
            } else {
                //could not find server
                LOG.warn("No server found for node with component_manager_id=" + componentManagerUrn);
                // A component manager that resolves to no server yields no candidates at all.
                return Collections.emptyList();
            }
        }
    }

    /**
     * The leaf is the ResourceClass that this ResourceClass InstanciateAs.
     * If this doesn't point to another ResourceClass, then "this" is the leaf.
     *
     * @param resourceClass the resourceClass to test
     * @return true iff given resourceClass is a leaf
     */
    public boolean isLeaf(ResourceClass resourceClass) {
        // A class pointing at itself counts as a leaf, which keeps getLeaf from looping on it.
        if (resourceClass.getInstantiateAsId() == null)
            return true;
        else if (Objects.equals(resourceClass.getInstantiateAsId(), resourceClass.getId())) {
            LOG.warn("error in resourceClass InstantiateAs: " + resourceClass.getId() + " InstantiateAs itself");
            return true;
        } else
            return false;
    }

    /**
     * The leaf is the ResourceClass that this ResourceClass InstanciateAs.
     * If this doesn't point to another ResourceClass, then "this" is the leaf.
     *
     * @param resourceClass the resourcecClass to get the leaf ResourceClass for
     * @return the leaf
     */
    public ResourceClass getLeaf(ResourceClass resourceClass) {
        // Calling this on a leaf returns the class itself and logs a warning.
        if (isLeaf(resourceClass)) {
            LOG.warn("Called getLeaf on a leaf " + resourceClass.getId());
            return resourceClass;
        } else {
            ResourceClass res = resourceClass;
            // Follows instantiateAs links until a leaf is reached; a link to an unknown class
            // returns null.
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

    @Override
    public Resource getDefaultResource(ResourceClass resourceClass) {
        // Only a non-leaf class without default resources takes its defaults from its leaf; a
        // class with defaults uses its own.
        if (((resourceClass.getDefaultResource() == null) || resourceClass.getDefaultResource().isEmpty()) && !isLeaf(resourceClass)) {
            ResourceClass parent = resourceClass;
            resourceClass = getLeaf(resourceClass);
            if (resourceClass == null) {
                LOG.error("resourceClass {} has no leaf!", parent.getId());
                return null;
            }
        }
        if ((resourceClass.getDefaultResource() != null) && !resourceClass.getDefaultResource().isEmpty()) {
            // The random pick is made once per class id and cached. Example: with three default
            // resources an index from 0 to 2 is drawn on the first call, and later calls return
            // the same resource.
            Integer randomIndex = randomByResourceClassId.get(resourceClass.getId());
            if (randomIndex != null) {
                assert randomIndex >= 0;
                assert randomIndex < resourceClass.getDefaultResource().size();
                return resourceClass.getDefaultResource().get(randomIndex);
            } else {
                randomIndex = rand.nextInt(resourceClass.getDefaultResource().size());
                randomByResourceClassId.put(resourceClass.getId(), randomIndex);
                return resourceClass.getDefaultResource().get(randomIndex);
            }
        } else if ((resourceClass.getResources() != null) && !resourceClass.getResources().isEmpty()) {
            // Without default resources the class's first resource is used, and null when it has
            // none.
            return resourceClass.getResources().get(0);
        } else
            return null;
    }

    @Override
    public Boolean getNodeExclusivity(GeniUrn componentManagerUrn, String sliverTypeName) {
        // Null when the component manager maps to no server.
        final Server server = authorityFinder.findByUrn(componentManagerUrn, AuthorityFinder.Purpose.REQUEST_RSPEC);
        if (server == null)
            return null;

        // Only the exact (server, sliver type) index is consulted, without the default-vm fallback
        // used for matching.
        List<Resource> resources = resourcesByServerIdAndSliverName.get(
                new Pair<>(server.getId(), sliverTypeName)
        );
        if ((resources == null) || resources.isEmpty())
            return null;

        Boolean res = null;

        // Resources without a default are ignored; agreeing values give that value and any
        // disagreement gives false. Example: true, null, true gives true; true, false gives false
        // with a warning.
        for (Resource resource : resources) {
            if (resource.getDefaultExclusive() != null) {
                if (res == null)
                    res = resource.getDefaultExclusive();
                else if (res != resource.getDefaultExclusive()) {
                    LOG.warn("Conflicting node exclusivity for server=" + server.getId() + " sliverType=" + sliverTypeName +
                            " all resource IDs: " + resources.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
                    return false;
                }
            }
        }
        return res;
    }

    @Override
    public boolean hasUpToDateComponentInfo(@Nonnull Server server, @Nonnull Scope scope) {
        int serverId = server.getId();

        // Reading the three sources creates empty entries for them if they did not exist yet.
        AdvertisementInfo allRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        AdvertisementInfo availableRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec);
        AdvertisementInfo serverGlimpse = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);

        // A source counts when it has content and is not more than an hour old, which is the same
        // rule updateBestAdvertisementInfo uses.
        boolean allRspecIsCandidate = allRspec.hasInfo() && !allRspec.olderThan(Duration.ofHours(1));
        boolean availableRspecIsCandidate = availableRspec.hasInfo() && !availableRspec.olderThan(Duration.ofHours(1));
        boolean serverGlimpseIsCandidate = serverGlimpse.hasInfo() && !serverGlimpse.olderThan(Duration.ofHours(1));
        switch (scope) {
            case ALL:
                // The all view needs an all-resources RSpec or a glimpse; the available view also
                // accepts an available-only RSpec.
                return allRspecIsCandidate || serverGlimpseIsCandidate;
            case AVAILABLE_ONLY:
                return allRspecIsCandidate || serverGlimpseIsCandidate || availableRspecIsCandidate;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    @Override
    public ObservableList<ComponentInfo> getComponentInfo(@Nonnull Server server, @Nonnull Scope scope, @Nullable Resource resource) {
        // Builds the best view for the server on first use.
        final AdvertisementProperties bestAdvertisementProperties = getBestAdvertisementProperties(server.getId());
        final ObservableList<ComponentInfo> res;
        switch (scope) {
            case ALL:
                // The live property lists are returned, so the result changes when new
                // advertisement data arrives.
                res = bestAdvertisementProperties.allComponentInfos;
                break;
            case AVAILABLE_ONLY:
                res = bestAdvertisementProperties.availableComponentInfos;
                break;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }

        //Now filter if needed

        final List<Predicate<ComponentInfo>> filters = new ArrayList<>();

        if ((resource != null) && resource.getAutoFilterFixedNodesBySliverTypeOrDefault()) {
            // The filter list comes from the resource's filter setting, or else from its allowed
            // sliver types.
            List<String> allowedSliverTypes = resource.getFilterFixedNodesBySliverTypeOrDefault();
            if (allowedSliverTypes.isEmpty())
                allowedSliverTypes = resource.getAllowedSliverTypesNonNull();

            if (!allowedSliverTypes.isEmpty()) {
                final List<String> allowedSliverTypesFinal = allowedSliverTypes;
                // A node passes when it lists no sliver types, shares one with the allowed list,
                // or lists any while default-vm is allowed. Example: allowed default-vm and node
                // sliver types raw-pc pass.
                filters.add(ci -> (ci.getSliverTypeNames() == null) ||
                        ci.getSliverTypeNames().isEmpty() ||
                        ci.getSliverTypeNames().stream().filter(Objects::nonNull).anyMatch(allowedSliverTypesFinal::contains) ||
                        (allowedSliverTypesFinal.contains("default-vm") && !ci.getSliverTypeNames().isEmpty())
                );
            }
        }
        if ((resource != null) && resource.getAutoFilterFixedNodesByHardwareTypeOrDefault()) {
            List<String> allowedHardwareTypes = resource.getFilterFixedNodesByHardwareTypeOrDefault();
            // With no configured filter, a resource that requires one fixed hardware type and does
            // not allow choosing another filters on that single type.
            if (allowedHardwareTypes.isEmpty() && (resource.getHardwareType() != null) && resource.getRequireHardwareType() && !resource.getAllowHardwareType()) {
                allowedHardwareTypes = Collections.singletonList(resource.getHardwareType());
            }
            if (!allowedHardwareTypes.isEmpty()) {
                final List<String> allowedHardwareTypesFinal = allowedHardwareTypes;
                // A node passes when it lists no hardware types or shares one with the allowed
                // list.
                filters.add(ci -> (ci.getHardwareTypeNames() == null) ||
                        ci.getHardwareTypeNames().isEmpty() ||
                        ci.getHardwareTypeNames().stream().filter(Objects::nonNull).anyMatch(allowedHardwareTypesFinal::contains)
                );
            }
        }

        if (!filters.isEmpty()) {
            // A FilteredList wraps the live list, so filtered results also follow later updates.
            if (filters.size() == 1)
                return new FilteredList<>(res, filters.get(0));

            // Folding with an always-true start and logical and makes a node pass only when every
            // filter accepts it.
            final Predicate<ComponentInfo> joined_filters = filters.stream().reduce(ci -> true, Predicate::and);
            return new FilteredList<>(res, joined_filters);
        } else
            return res;
    }

    @Override
    public ObservableList<String> getSliverTypeNames(@Nonnull Server server) {
        // The live sliver type list of the available view.
        return getBestAdvertisementProperties(server.getId()).sliverTypeNames;
    }

    @Override
    public ObservableList<HardwareTypeInfo> getHardwareTypes(@Nonnull Server server, @Nonnull Scope scope, @Nullable Resource resource) {
        // Builds the best view for the server on first use.
        final AdvertisementProperties bestAdvertisementProperties = getBestAdvertisementProperties(server.getId());
        final ObservableList<HardwareTypeInfo> res;
        switch (scope) {
            case ALL:
                res = bestAdvertisementProperties.allHardwareTypes;
                break;
            case AVAILABLE_ONLY:
                res = bestAdvertisementProperties.availableHardwareTypes;
                break;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }

        // The allowed hardware types are derived once, at call time, from the sliver-to-hardware
        // map; the list content stays live but the allowed set is not recomputed later.
        if ((resource != null) && !resource.getAllowedSliverTypesNonNull().isEmpty()) {
            final Set<String> allowedHardwareTypes = new HashSet<>();
            for (String sliverTypeName : resource.getAllowedSliverTypes()) {
                final Set<String> hardwareTypes = bestAdvertisementProperties.sliverTypeNameToHardwareTypeName.get().get(sliverTypeName);
                if (hardwareTypes != null)
                    allowedHardwareTypes.addAll(hardwareTypes);
            }
            // Example: allowed sliver type x mapped to hardware a and b keeps a and b and hides
            // every other type.
            return new FilteredList<>(res, hti -> allowedHardwareTypes.contains(hti.getHardwareTypeName()));
        } else
            return res;
    }

    @Override
    public ReadOnlyListProperty<DiskImage> getDiskImages(@Nonnull Server server, @Nullable final String sliverTypeName) {
        String sn;
        // On emulab and instageni servers, default-vm images are looked up under emulab-xen.
        if ((sliverTypeName != null) && sliverTypeName.equals("default-vm") && (server.isServerType("emulab") || server.isServerType("instageni")))
            sn = "emulab-xen";
        else
            sn = sliverTypeName;


        AdvertisementProperties bestAdvProp = getBestAdvertisementProperties(server.getId());
        // Without a sliver type, all images of the available view are returned.
        if (sn == null)
            return bestAdvProp.diskImages;
        else
            return bestAdvProp.diskImagesBySliverType.computeIfAbsent(sn, key -> new SimpleListProperty<>(FXCollections.observableArrayList()));
    }

    /** The flavors (VM sizes) the server's advertisement offers for the sliver type (all sliver types if null); follows new advertisements. */
    @Override
    public ReadOnlyListProperty<String> getFlavors(@Nonnull Server server, @Nullable String sliverTypeName) {
        // A new list is created on each call and filled from the "any" advertisement source.
        final ListProperty<String> res = new SimpleListProperty<>(FXCollections.observableArrayList());
        final ReadOnlyObjectProperty<AdvertisementRspecSource> advertisement = getAdvertisement(server, null);
        // Recomputes the flavors from scratch; a TreeSet removes duplicates and sorts the names.
        final javafx.beans.InvalidationListener update = observable -> {
            final java.util.Set<String> flavors = new java.util.TreeSet<>();
            final AdvertisementRspecSource source = advertisement.get();
            if (source != null) {
                // The advertisement's model is read in its FX form.
                final ModelRspec modelRspec = source.getModelRspec(be.zalbera.ilabt.jfed.rspec.model.ModelRspecType.FX);
                for (RspecNode node : modelRspec.getNodes())
                    for (be.zalbera.ilabt.jfed.rspec.model.SliverType sliverType : node.getSliverTypes())
                        if (sliverTypeName == null || sliverTypeName.equals(sliverType.getName()))
                            flavors.addAll(sliverType.getFlavors());
            }
            res.setAll(flavors);
        };
        // The listener keeps the list in step with every later change of the advertisement source.
        advertisement.addListener(update);
        // Run once immediately so the list is filled before the first change.
        update.invalidated(advertisement);
        return res;
    }

    @Override
    public List<String> getAdvertisedSliverTypeNames(@Nonnull Server server) {
        // A snapshot copy; unlike getSliverTypeNames it does not follow later updates.
        return new ArrayList<>(getSliverTypeNames(server));
    }

    @Override
    @Nonnull
    public ObjectProperty<Integer> getServerReputation(@Nonnull Server server) {
        // Live property filled from the server's glimpse.
        return getBestAdvertisementProperties(server.getId()).reputation;
    }

    @Override
    @Nonnull
    public ObservableList<MaintenanceInfo> getServerMaintenance(@Nonnull Server server) {
        // Live list filled from the server's glimpse.
        return getBestAdvertisementProperties(server.getId()).maintenance;
    }

    /**
     * One property per server id, created on demand by getHardwareTypeInfo.
     */
    private final Map<Integer, ObjectProperty<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo>> hardwareTypeInfos = new HashMap<>();

    /** The description of the server's hardware types from its federation monitor summary (null until known). */
    @Override
    @Nonnull
    public synchronized ObjectProperty<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo> getHardwareTypeInfo(@Nonnull Server server) {
        // Synchronized so two threads asking for the same server get one property that is bound
        // only once.
        ObjectProperty<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo> res =
                hardwareTypeInfos.computeIfAbsent(server.getId(), id -> new SimpleObjectProperty<>());
        // Bound once, to a binding that recomputes whenever the server's health info property
        // changes, reading the hardware type info from the stored glimpse.
        if (!res.isBound()) {
            // the summary (glimpse) of a server brings its health and hardware type info together
            res.bind(javafx.beans.binding.Bindings.createObjectBinding(() -> {
                // The glimpse is stored before the health info is updated, so a recompute sees the
                // new glimpse.
                ServerGlimpse glimpse = getServerGlimpse(server);
                return glimpse == null || glimpse.getAdvertisementInfo() == null ? null : glimpse.getAdvertisementInfo().getHardwareTypeInfo();
            }, getBestAdvertisementProperties(server.getId()).healthInfo));
        }
        return res;
    }

    /** The sites (component managers with a site id) of the server's known nodes, with their available/total node counts. */
    @Override
    @Nonnull
    public ObservableList<TestbedSiteInfo> getTestbedSiteInfo(@Nonnull Server server) {
        // Sorted by site id; components without a site id are skipped.
        final Map<String, TestbedSiteInfo> sites = new java.util.TreeMap<>();
        for (ComponentInfo componentInfo : getComponentInfo(server, Scope.ALL, null)) {
            if (componentInfo.getSiteId() == null)
                continue;
            // A site is created with the component manager of the first node seen for it and
            // counts of zero.
            TestbedSiteInfo site = sites.computeIfAbsent(componentInfo.getSiteId(),
                    id -> new TestbedSiteInfo(componentInfo.getComponentManagerUrn(), id, 0, 0));
            // Example: three nodes at one site, two of them available, give total 3 and available
            // 2.
            site.totalComponentsProperty().set(site.getTotalComponents() + 1);
            if (componentInfo.isAvailable())
                site.availableComponentsProperty().set(site.getAvailableComponents() + 1);
        }
        // A snapshot built from the all-scope view; it does not follow later updates.
        return FXCollections.observableArrayList(sites.values());
    }

    @Override
    @Nonnull
    public ObjectProperty<ServerGlimpse.HealthInfo> getServerHealthInfo(@Nonnull Server server) {
        // Live property set from the server's glimpse.
        return getBestAdvertisementProperties(server.getId()).healthInfo;
    }

    @Override
    @Nonnull
    public ReadOnlyObjectProperty<? extends AdvertisementCounts> getServerNodeCounts(@Nonnull Server server) {
        //we must calculate the "best advertisement counts" from the different sources:
        //  - ServerGlimpse has counts based on the server RSpecs
        //  - Advertisement RSpecs, if you request them yourself, have counts
        return getBestAdvertisementProperties(server.getId()).counts;
    }

    @Override
    public ReadOnlyObjectProperty<AdvertisementRspecSource> getAdvertisement(Server server, @Nullable Boolean availableOnly) {
        // True gives the available-only source, false the all-resources source, null the "any"
        // source; each property is created empty when first requested.
        if (availableOnly != null) {
            if (availableOnly)
                return availableAdvertisementByServerId.computeIfAbsent(server.getId(), (key) -> new SimpleObjectProperty<>());
            else
                return allAdvertisementByServerId.computeIfAbsent(server.getId(), (key) -> new SimpleObjectProperty<>());
        } else
            return anyAdvertisementByServerId.computeIfAbsent(server.getId(), (key) -> new SimpleObjectProperty<>());
    }

    @Override
    public NodesVisualization getNodesVisualization(Server server) {
        synchronized (imageMapByServerId) {
            // IMAGE once a node map has arrived for this server, otherwise MAP; the answer can
            // change when the background fetch completes.
            return this.imageMapByServerId.containsKey(server.getId()) ? NodesVisualization.IMAGE : NodesVisualization.MAP;
        }
    }

    @Override
    public ImageMap<GeniUrn> getImageMap(Server server) {
        synchronized (imageMapByServerId) {
            // Null when no node map has been received for this server.
            return this.imageMapByServerId.get(server.getId());
        }
    }

    @Override
    public ServerGlimpse getServerGlimpse(Server server) {
        // Null until a glimpse for the server has been processed.
        return this.serverGlimpseByServerId.get(server.getId());
    }

    @Override
    @Nonnull
    public Color getColor(Server server) {
        // Null servers and servers without a testbed get a transparent color.
        return (server != null && server.getTestbed() != null) ? getColor(server.getTestbed()) : Color.TRANSPARENT;
    }

    @Override
    @Nonnull
    public Color getColor(Testbed testbed) {
        // A blank color string also gives transparent.
        return (testbed != null && testbed.getColor() != null && !testbed.getColor().trim().isEmpty()) ? getColor(testbed.getColor()) : Color.TRANSPARENT;
    }

    @Override
    @Nonnull
    public Color getColor(String colorName) {
        // Null names give transparent.
        if (colorName == null)
            return Color.TRANSPARENT;
        try {
            //this handles named colors, or hex color
            return Color.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            // Names that Color.valueOf cannot parse are logged and become transparent.
            LOG.warn("Cannot convert color \"{}\" to javafx.scene.paint.Color", colorName, ex);
            return Color.TRANSPARENT;
        }
    }


    private AdvertisementInfo getAdvertisementInfo(@Nonnull Server server, @Nonnull AdvertisementInfoSourceType type) {
        return getAdvertisementInfo(server.getId(), type);
    }

    private AdvertisementInfo getAdvertisementInfo(@Nonnull Integer serverId, @Nonnull AdvertisementInfoSourceType type) {
        // The key itself is passed to the AdvertisementInfo constructor that takes a source id, so
        // each entry knows its key.
        return advertisementInfoById.computeIfAbsent(new AdvertisementInfoSourceId(serverId, type), AdvertisementInfo::new);
    }


    private AdvertisementProperties getBestAdvertisementProperties(@Nonnull Integer serverId) {
        // The best view is computed once on first request; after that the setters keep it current.
        AdvertisementProperties res = advertisementPropertiesByServerId.get(serverId);
        if (res == null)
            return updateBestAdvertisementInfo(serverId);
        else
            return res;
    }

    /**
     * Thi method calculated the best advertisement info for a given server and stores it in {@link #advertisementPropertiesByServerId}.
     * It replaces any existing entry.
     *
     * @param serverId the entry to update
     * @return the new (and stored) advertisement properties
     */
    private AdvertisementProperties updateBestAdvertisementInfo(@Nonnull Integer serverId) {
        // Must run on the JavaFX thread because the result is written into observable properties.
        assert Platform.isFxApplicationThread();


        //Strategy is based on "what source was updated last"
        //  But if there is no content in a possible best source, then we use another source.


        final AdvertisementInfo tmpAll = new AdvertisementInfo(serverId, AdvertisementInfoSourceType.Best);
        // Two temporary infos are built, one for the all view and one for the available view; they
        // are never stored.
        final AdvertisementInfo tmpAvail = new AdvertisementInfo(serverId, AdvertisementInfoSourceType.Best);

        final AdvertisementInfo allRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);
        final AdvertisementInfo availableRspec = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec);

        // Fedmon node test results only enrich existing components below; they are never picked as
        // a primary source.
        final AdvertisementInfo fedmonNodeStatus = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus); //also a list of machine names

        final AdvertisementInfo serverGlimpse = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse); //also a list of machine names
        final AdvertisementInfo resourceClass = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ResourceClass);
        final AdvertisementInfo user = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);


        // A source is eligible only when it has content and is at most an hour old; undated
        // content counts as fresh.
        final boolean allRspecIsCandidate = allRspec.hasInfo() && !allRspec.olderThan(Duration.ofHours(1));
        final boolean availableRspecIsCandidate = availableRspec.hasInfo() && !availableRspec.olderThan(Duration.ofHours(1));
        final boolean serverGlimpseIsCandidate = serverGlimpse.hasInfo() && !serverGlimpse.olderThan(Duration.ofHours(1));

        AdvertisementInfoSourceType preferenceAll = null;
        AdvertisementInfoSourceType preferenceAvail = null;
        // When only the available-only RSpec is eligible, it feeds both views.
        if (!allRspecIsCandidate && !serverGlimpseIsCandidate && availableRspecIsCandidate) {
            //only the available-only advertisement is usable
            preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
            preferenceAll = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
        } else {
            if (allRspecIsCandidate && serverGlimpseIsCandidate) { //we need to choose between allRspec and/or serverGlimpse
                // The glimpse wins only when both are dated and the all-resources RSpec is
                // strictly older. Example: an RSpec forty minutes old and a glimpse five minutes
                // old pick the glimpse.
                if ((serverGlimpse.date != null) && (allRspec.date != null) && allRspec.date.before(serverGlimpse.date))
                    preferenceAll = AdvertisementInfoSourceType.ServerGlimpse; //allRspec is old
                else
                    preferenceAll = AdvertisementInfoSourceType.AllAdvertisementRspec;
            } else { //at most one of both is candidate
                // With neither eligible, the all view gets no primary source and holds only the
                // extra data added below.
                if (serverGlimpseIsCandidate)
                    preferenceAll = AdvertisementInfoSourceType.ServerGlimpse;
                if (allRspecIsCandidate)
                    preferenceAll = AdvertisementInfoSourceType.AllAdvertisementRspec;
            }

            if (allRspecIsCandidate && serverGlimpseIsCandidate && availableRspecIsCandidate) { //we need to choose between allRspec or serverGlimpse or availableRspec
                // A glimpse newer than both RSpecs wins; any missing date makes the all-resources
                // RSpec the choice.
                if ((serverGlimpse.date != null) && (allRspec.date != null) && (availableRspec.date != null)) {
                    if (allRspec.date.before(serverGlimpse.date) && availableRspec.date.before(serverGlimpse.date))
                        preferenceAvail = AdvertisementInfoSourceType.ServerGlimpse; //allRspec and availableRspec are old
                    else if (allRspec.date.after(serverGlimpse.date) && allRspec.date.after(availableRspec.date))
                        preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec; //allRspec is newest
                    else
                        preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
                } else
                    preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
            } else {
                // Later assignments win, so among eligible sources the order is available-only
                // RSpec, then all-resources RSpec, then glimpse. Example: an eligible glimpse and
                // available-only RSpec pick the RSpec.
                if (serverGlimpseIsCandidate)
                    preferenceAvail = AdvertisementInfoSourceType.ServerGlimpse;
                if (allRspecIsCandidate)
                    preferenceAvail = AdvertisementInfoSourceType.AllAdvertisementRspec;
                if (availableRspecIsCandidate)
                    preferenceAvail = AdvertisementInfoSourceType.AvailableAdvertisementRspec;
            }
        }


        // The chosen source is copied; its date is not copied into the temporary info.
        if (preferenceAll != null)
            switch (preferenceAll) {
                case AllAdvertisementRspec:
                    tmpAll.set(allRspec);
                    break;
                case AvailableAdvertisementRspec:
                    tmpAll.set(availableRspec);
                    break;
                case ServerGlimpse:
                    tmpAll.set(serverGlimpse);
                    break;
                default:
                    throw new RuntimeException("Bad preferenceAll: bug in code. " + preferenceAll);
            }


        if (preferenceAvail != null)
            switch (preferenceAvail) {
                case AllAdvertisementRspec:
                    tmpAvail.set(allRspec);
                    break;
                case AvailableAdvertisementRspec:
                    tmpAvail.set(availableRspec);
                    break;
                case ServerGlimpse:
                    tmpAvail.set(serverGlimpse);
                    break;
                default:
                    throw new RuntimeException("Bad preferenceAvail: bug in code. " + preferenceAvail);
            }


        //add info from resourceClass (the static info from the gui config)
        if (resourceClass.hasInfo()) {
            // Static data from the GUI config is added to both views whatever source was chosen;
            // the sorted sets absorb duplicates.
            tmpAll.addSliverTypeNames(resourceClass.sliverTypeNames);
            tmpAll.addHardwareTypes(resourceClass.hardwareTypes);
            tmpAll.addDiskImages(resourceClass.diskImages);
            tmpAll.addComponentInfos(resourceClass.componentInfos);


            tmpAvail.addSliverTypeNames(resourceClass.sliverTypeNames);
            tmpAvail.addHardwareTypes(resourceClass.hardwareTypes);
            tmpAvail.addDiskImages(resourceClass.diskImages);
            tmpAvail.addComponentInfos(resourceClass.componentInfos);
        }

        // Now use fedmonNodeStatus: copy extra info to existing entries ComponentInfo (doesn't ADD component info entries, only UPDATE existing)

        if (fedmonNodeStatus.hasInfo()) {
            //fetch all componentInfo that we have until now
            final Map<GeniUrn, ComponentInfo> allComponentInfoByUrn = new HashMap<>();
            // Components are re-keyed by URN, so entries without a URN are dropped and duplicate
            // URNs collapse to one when the views are rebuilt.
            final Map<GeniUrn, ComponentInfo> availComponentInfoByUrn = new HashMap<>();
            for (ComponentInfo ci : tmpAll.componentInfos)
                if (ci.getUrn() != null)
                    allComponentInfoByUrn.put(ci.getUrn(), ci);
            for (ComponentInfo ci : tmpAvail.componentInfos)
                if (ci.getUrn() != null)
                    availComponentInfoByUrn.put(ci.getUrn(), ci);

            int updatedAllCount = 0;
            int updatedAvailCount = 0;
            // Only components already in the views are enriched; fedmon entries for unknown URNs
            // add nothing.
            for (ComponentInfo fnsCi : fedmonNodeStatus.componentInfos) {
                if (fnsCi.getUrn() != null) {
                    //use the extraStatusInfo from fedmon to update the componentInfo that is already known
                    final ComponentInfo tmpAllCi = allComponentInfoByUrn.get(fnsCi.getUrn());
                    final ComponentInfo tmpAvailCi = availComponentInfoByUrn.get(fnsCi.getUrn());

                    if (tmpAllCi != null) {
                        // copyWithMergedExtraInfo returns a new object, which replaces the old one
                        // under the same URN.
                        final ComponentInfo newCi = tmpAllCi.copyWithMergedExtraInfo(fnsCi);
                        allComponentInfoByUrn.put(fnsCi.getUrn(), newCi);
                        updatedAllCount++;
                    }

                    if (tmpAvailCi != null) {
                        final ComponentInfo newCi = tmpAvailCi.copyWithMergedExtraInfo(fnsCi);
                        availComponentInfoByUrn.put(fnsCi.getUrn(), newCi);
                        updatedAvailCount++;
                    }
                }
            }

            LOG.debug("Updated componentInfo using fedmonNodeInfo ({}): all_upd={} avail_upd={}",
                    fedmonNodeStatus.componentInfos.size(), updatedAllCount, updatedAvailCount);

            //now put all updated ComponentInfos in the tmp's
            tmpAll.componentInfos.clear();
            // The views are refilled from the maps, so each holds the enriched components.
            tmpAll.componentInfos.addAll(allComponentInfoByUrn.values());

            tmpAvail.componentInfos.clear();
            tmpAvail.componentInfos.addAll(availComponentInfoByUrn.values());
        }


        //Add the ComponentManagerID of the server to the set of componentManagers
        final Server server = testbedInfoSource.getServerById(serverId);
        if (server != null) {
            // The server's default component manager is always listed, even if no source reported
            // it.
            GeniUrn defaultComponentManagerId = server.getDefaultComponentManagerAsGeniUrn();
            if (defaultComponentManagerId != null)
                if (!tmpAll.componentManagerIds.contains(defaultComponentManagerId))
                    tmpAll.componentManagerIds.add(defaultComponentManagerId);
            if (defaultComponentManagerId != null)
                if (!tmpAvail.componentManagerIds.contains(defaultComponentManagerId))
                    tmpAvail.componentManagerIds.add(defaultComponentManagerId);
        }


        //Add info that user entered manually
        tmpAll.componentInfos.addAll(user.componentInfos);
        // User entries are added last to both views; they are not filtered by the source choice.
        tmpAll.addHardwareTypes(user.hardwareTypes);
        tmpAvail.componentInfos.addAll(user.componentInfos);
        tmpAvail.addHardwareTypes(user.hardwareTypes);


        // The existing properties object is reused so bindings in the GUI stay connected.
        AdvertisementProperties res = advertisementPropertiesByServerId.computeIfAbsent(serverId, (key) -> new AdvertisementProperties(serverId));
        // The stored glimpse feeds health, reputation and maintenance; an unknown server clears
        // them.
        res.set(tmpAll, tmpAvail, server != null ? getServerGlimpse(server) : null);


        return res;
    }


    /**
     * Hardware type names containing any of these fragments, compared in lower case, are ignored.
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST = ImmutableSet.of("80211", "flex900", "xcvr2450", "delay", "interconnect", "ipv4", "lan", "switch");
    /**
     * Hardware type names equal to one of these, in lower case, are ignored.
     */
    private static final ImmutableSet<String> HARDWARE_TYPE_NAMES_BLACKLIST = ImmutableSet.of("pc");

    /**
     * Checks the given hardwareType if the name can be ignored.
     *
     * @param hardwareType the hardwareType to check
     * @return true if hardwareType can be ignored.
     */
    public static boolean isHardwareTypeToIgnore(HardwareType hardwareType) {
        final String name = hardwareType.getName();
        // A nameless hardware type is always ignored.
        if (name == null)
            return true;
        final String lowerCaseName = name.toLowerCase();
        // Example: "PC" is ignored as an exact match, "pc3000" is not, and "ipv4-link" is ignored
        // because it contains ipv4.
        if (HARDWARE_TYPE_NAMES_BLACKLIST.contains(lowerCaseName))
            return true;
        if (HARDWARE_TYPE_NAMES_SUBSTRING_BLACKLIST.stream().anyMatch(lowerCaseName::contains))
            return true;


        return false;
    }


    @Nullable
    public static AdvertisementCounts.CountedObject sliverTypeToObject(String sliverTypeName) {
        // Only raw-pc maps to a counted object; a null name throws NullPointerException in the
        // string switch.
        switch (sliverTypeName) {
            case "raw-pc":
                return AdvertisementCounts.CountedObject.RAW_PC;
            default:
                return null;
        }
    }

    @Override
    public void setAdvertisementRspec(Integer serverId, boolean availableAdvertisementRspec, ModelRspec modelRspec, Date fetchDate) {
        // The flag selects which of the two RSpec sources is replaced.
        final AdvertisementInfo advInfo = availableAdvertisementRspec ?
                getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AvailableAdvertisementRspec) :
                getAdvertisementInfo(serverId, AdvertisementInfoSourceType.AllAdvertisementRspec);

        final AdvertisementCounts.CountScope countScope = availableAdvertisementRspec ?
                AdvertisementCounts.CountScope.AVAILABLE : AdvertisementCounts.CountScope.ALL;

        // The previous content of that source is discarded before the new RSpec is read.
        advInfo.clear();
        // The fetch date decides freshness and the choice between sources in
        // updateBestAdvertisementInfo.
        advInfo.date = fetchDate;

        for (RspecNode node : modelRspec.getNodes()) {
            final Set<String> curHardwareTypeNames = new HashSet<>();
            final Set<String> curSliverTypeNames = new HashSet<>();

            if (node.getHardwareTypes() != null) {
                for (HardwareType hardwareType : node.getHardwareTypes()) {
                    // Nameless and ignored hardware types are skipped, so they also take no part
                    // in the mappings below.
                    if ((hardwareType.getName() == null) || isHardwareTypeToIgnore(hardwareType))
                        continue;
                    curHardwareTypeNames.add(hardwareType.getName());

                    // Availability is the node's own flag when given, else true in an
                    // available-only RSpec, else null for unknown. Example: a node without the
                    // flag in an all-resources RSpec gives null.
                    advInfo.addHardwareTypeName(hardwareType.getName(), node.getAvailable() != null ? node.getAvailable() : availableAdvertisementRspec ? true : null);
                }
            }

            if (node.getComponentManagerId() != null)
                advInfo.componentManagerIds.add(node.getComponentManagerId());


            if (node.getSliverTypes() != null) {
                for (SliverType sliverType : node.getSliverTypes()) {
                    final String sliverTypeName = sliverType.getName();
                    if (sliverTypeName != null) {
                        advInfo.addSliverTypeName(sliverTypeName);
                        curSliverTypeNames.add(sliverTypeName);
                    } else
                        LOG.warn("sliver_type without name attribute in advertisement RSpec. That should never occur.");

                    if (sliverType.getDiskImages() == null)
                        continue;

                    for (DiskImage diskImage : sliverType.getDiskImages()) {
                        assert diskImage != null;
                        // Images go into the server-wide set and, when the sliver type is named,
                        // into that sliver type's set.
                        advInfo.addDiskImage(diskImage); //FIXME? how can we compare disk images or get a unique name?

                        if (sliverTypeName != null)
                            advInfo.addDiskImage(sliverTypeName, diskImage);

                    }
                }
            }


            // Only nodes with a component id become component infos.
            if (node.getComponentId() != null) {
                boolean nodesWithoutAvailableInfoAreAvailable = true;

                // Without a node flag both cases end up true, so nodes in any RSpec that state no
                // availability count as available.
                boolean available = (node.getAvailable() != null) ? node.getAvailable() : (availableAdvertisementRspec ? true : nodesWithoutAvailableInfoAreAvailable);

                // The component keeps the hardware and sliver type names collected for this node.
                final ComponentInfo componentInfo = new ComponentInfo(node.getComponentName(),
                        node.getComponentId(),
                        available,
                        null, null,
                        node.getLocation(),
                        curHardwareTypeNames,
                        curSliverTypeNames, null, null);
                advInfo.addComponentInfo(componentInfo);
            }

            //Add all possible combinations of hardwareTypeName to sliverTypeName
            if (!curHardwareTypeNames.isEmpty() && !curSliverTypeNames.isEmpty()) {
                // Every hardware type of a node is paired with every sliver type of that node.
                // Example: hardware a and b with sliver x map x to a and b, and a and b each to x.
                for (String hw : curHardwareTypeNames) {
                    for (String st : curSliverTypeNames) {
                        advInfo.addSliverHardwareTypeNameMapping(st, hw);
                    }
                }
            }
        }


        // May be null for an id unknown to testbedInfoSource; it is passed on as is.
        final Server server = testbedInfoSource.getServerById(serverId);

        RspecStatisticsMaker rspecStatisticsMaker = new RspecStatisticsMaker();
        // fetchDate must be non-null here, because its time is read to build the timestamp.
        Pair<RSpecStatistics, ServerGlimpseBuilder> res = rspecStatisticsMaker.make(modelRspec,
                availableAdvertisementRspec,
                server,
                new Timestamp(fetchDate.getTime()));
        RSpecStatistics stat = res.getKey();


        LOG.debug("jFedGuiConfig is storing counts from advertisement " + countScope);
        // The counts are rebuilt from the statistics, so old count entries do not survive.
        final AdvertisementCountsImpl curCounts = new AdvertisementCountsImpl();

        curCounts.setCountEntries(stat.getCountEntries());
        curCounts.setHwCountEntries(stat.getHwCountEntries());
        curCounts.setDate(fetchDate);

        advInfo.setCounts(curCounts);

        // Rebuilds the best view so the GUI reflects the new RSpec.
        updateBestAdvertisementInfo(serverId);
    }

    @Override
    public void setServerGlimpse(@Nonnull Integer serverId, @Nonnull ServerGlimpse serverGlimpse) {
        assert serverGlimpse != null;
        final AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ServerGlimpse);
        assert advInfo != null;

        ServerGlimpse.AdvertisementInfo sai = serverGlimpse.getAdvertisementInfo();
        // A glimpse without advertisement info leaves the stored glimpse source untouched, but the
        // best view is still rebuilt so health, reputation and maintenance refresh.
        if (sai != null) {
            advInfo.clear();

            // The glimpse's own timestamp becomes the date used for freshness and source choice.
            advInfo.date = sai.getTimestamp();

            if (sai.getComponentManagerIds() != null) {
                assert advInfo.componentManagerIds != null;
                // URNs that fail to parse come back as null and are filtered out.
                advInfo.componentManagerIds.addAll(sai.getComponentManagerIds().stream().map(GeniUrn::parse)
                        .filter(Objects::nonNull) //remove urns that did not parse correctly
                        .collect(Collectors.toList()));
            }

            if (sai.getDiskImages() != null) {
                assert advInfo.diskImages != null;
                for (ServerGlimpse.AdvertisementInfo.DiskImage di : sai.getDiskImages()) {
                    if (di == null) continue;
                    // Images need a name or url because the disk image comparator orders by them.
                    if ((di.getName() == null) && (di.getUrl() == null)) continue;

                    final DiskImage diskImage = new DiskImage(di.getName(), di.getUrl(), di.getOs(), di.getVersion(), di.getDescription(), false);
                    advInfo.diskImages.add(diskImage);

                    // Each image is also filed under every sliver type the glimpse lists for it.
                    for (String sliverTypeName : di.getSliverTypes()) {
                        advInfo.addDiskImage(sliverTypeName, diskImage);
                    }
                }
            }

            if (sai.getSliverTypeInfo() != null) {
                // This loop must run before the component details, which look up sliver types
                // through the hardware-to-sliver map it fills.
                for (ServerGlimpse.AdvertisementInfo.SliverTypeInfo st : sai.getSliverTypeInfo()) {
                    if (st == null) continue;
                    if (st.getSliverType() == null) continue; //TODO: for now we require a sliver type name (always filled in??)

                    //TODO: we don't check if the sliver type info is in advInfo.componentInfos!!
                    advInfo.sliverTypeNames.add(st.getSliverType());
                    for (String hwt : st.getHardwareTypes()) {
                        if (hwt != null) {
                            // Each hardware type is recorded without availability and mapped to
                            // the sliver type in both directions.
                            advInfo.hardwareTypes.add(new HardwareTypeInfo(hwt));
                            advInfo.addSliverHardwareTypeNameMapping(st.getSliverType(), hwt);
                        }
                    }
                }
            }

            if (sai.getComponentDetails() != null) {
                for (ServerGlimpse.AdvertisementInfo.ComponentDetails comDet : sai.getComponentDetails()) {
                    // Component ids that do not parse as URNs are skipped.
                    final GeniUrn componentUrn = GeniUrn.parse(comDet.getId());
                    if (componentUrn != null) {

                        // Latitude and longitude are turned into strings; missing parts stay null.
                        final NodeLocation nodeLocation = (comDet.getLocation() == null) ? null :
                                new NodeLocation(comDet.getLocation().getCountry(),
                                        (comDet.getLocation().getLatitude() == null) ? null : comDet.getLocation().getLatitude().toString(),
                                        (comDet.getLocation().getLongitude() == null) ? null : comDet.getLocation().getLongitude().toString());

                        // A component's sliver types are derived from its hardware types through
                        // the mapping built above.
                        final Set<String> sliverTypesMatchingHardwareTypes = new HashSet<>();
                        for (String hw : comDet.getHardwareTypes()) {
                            final Set<String> sliverTypes = advInfo.hardwareTypeNameToSliverTypeName.get(hw);
                            if (sliverTypes != null)
                                sliverTypesMatchingHardwareTypes.addAll(sliverTypes);
                        }

                        advInfo.addComponentInfo(new ComponentInfo(
                                componentUrn.getResourceName(),
                                componentUrn, //TODO: check with EmulabStats about the meaning of the ID
                                !Objects.equals(comDet.getAvailable(), Boolean.FALSE), //default to true
                                null, null,
                                nodeLocation,
                                comDet.getHardwareTypes(),
                                sliverTypesMatchingHardwareTypes, null, null
                        ));
                    }
                }
            }

            // The glimpse's advertisement info serves directly as the count source.
            advInfo.setCounts(sai);
        }

        // Runs whether or not the glimpse had advertisement info.
        updateBestAdvertisementInfo(serverId);
    }

    @Override
    public void setFedmonNodeTestInfo(Integer serverId, Map<GeniUrn, Result> fedmonResults) {
        assert serverId != null;
        assert fedmonResults != null;
        assert Platform.isFxApplicationThread();

        // An empty result map returns early, so earlier fedmon info stays in place and no rebuild
        // happens.
        if (fedmonResults.isEmpty())
            return;

        // The test definition of the first result decides the status type for all results in the
        // map.
        final Result firstResult = fedmonResults.values().iterator().next();
        assert firstResult != null;
        assert firstResult.getTestDefinitionId() != null : "Testdefinition ID is null for: " + fedmonResults.get(0);

        final AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.FedmonNodeStatus);

        final ComponentInfo.ExtraStatusInfoType statusInfoType;
        // autosensortest results become SENSOR status; every other test definition becomes
        // NODE_LOGIN.
        switch (firstResult.getTestDefinitionId()) {
            case "autosensortest":
                statusInfoType = ComponentInfo.ExtraStatusInfoType.SENSOR; //TODO: use better type
                break;

            case "autologintest":
            default:
                //we use the NODE_LOGIN type by default, to assert that tests added in the future do not cause problems right away.
                //  They can be added as a special types later.
                statusInfoType = ComponentInfo.ExtraStatusInfoType.NODE_LOGIN;
                break;
        }

        // New results replace all previous fedmon info for this server.
        advInfo.clear();

        for (Map.Entry<GeniUrn, Result> entry : fedmonResults.entrySet()) {
            final GeniUrn compId = entry.getKey();
            final Result result = entry.getValue();

            // For login tests a node is available only when its test succeeded; sensor results
            // always mark the node available. The status flag is the test's success either way.
            ComponentInfo componentInfo = ComponentInfo.create(compId,
                    (statusInfoType == ComponentInfo.ExtraStatusInfoType.NODE_LOGIN) ? (result.getSummaryStatus() == Result.ResultStatus.SUCCESS) : true, //we only add available to fedmonNodeCIs for now
                    statusInfoType,
                    result.getSummaryStatus() == Result.ResultStatus.SUCCESS,
                    null, null, null
            );

            advInfo.addComponentInfo(componentInfo);
        }

        updateBestAdvertisementInfo(serverId);
    }

    @Override
    @Nonnull
    public ComponentInfo addUserComponentInfo(Integer serverId, GeniUrn componentId) {
        final AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        // A user-added component is always available and carries only its URN and name.
        final ComponentInfo componentInfo = new ComponentInfo(
                componentId.getResourceName(),
                componentId,
                true,
                null,
                null,
                null,
                null,
                null, null, null
        );

        // Stored in the user source, which updateBestAdvertisementInfo adds to both views.
        advInfo.addComponentInfo(componentInfo);
        updateBestAdvertisementInfo(serverId);
        // The created object is returned to the caller.
        return componentInfo;
    }

    @Override
    @Nonnull
    public HardwareTypeInfo addUserHardwareTypeInfo(Integer serverId, String hardwareTypeName, Boolean available) {
        final AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        // Availability may be null for unknown.
        final HardwareTypeInfo hardwareTypeInfo = new HardwareTypeInfo(hardwareTypeName, available);

        advInfo.addHardwareType(hardwareTypeInfo);

        updateBestAdvertisementInfo(serverId);

        return hardwareTypeInfo;
    }

    @Override
    public void clearUserInfo(Integer serverId) {
        final AdvertisementInfo advInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.User);

        // Removes every user-added component and hardware type for this server.
        advInfo.clear();

        // Rebuilds the best view so the removed user data disappears from the GUI.
        updateBestAdvertisementInfo(serverId);
    }

    @Override
    public void initResourceClassAdvertisementInfo() {
        // Only resources whose server was resolved are indexed, so only those contribute.
        for (Map.Entry<Integer, List<Resource>> e : this.resourcesByServerId.entrySet()) {
            Integer serverId = e.getKey();
            List<Resource> resources = e.getValue();

            AdvertisementInfo resourceClassAdvertisementInfo = getAdvertisementInfo(serverId, AdvertisementInfoSourceType.ResourceClass);
            for (Resource resource : resources) {
                if (resource.getSliverType() != null)
                    resourceClassAdvertisementInfo.addSliverTypeName(resource.getSliverType());

                if (resource.getHardwareType() != null)
                    resourceClassAdvertisementInfo.addHardwareTypeName(resource.getHardwareType(), null);

                // Uses the same http-prefix rule as the constructor for turning a string into a
                // disk image.
                if (resource.getDiskImage() != null)
                    resourceClassAdvertisementInfo.addDiskImage(resource.getDiskImage());

                if (resource.getComponentUrn() != null) {
                    try {
                        // The component URN becomes an available component; the sorted set drops
                        // duplicates of entries already added.
                        resourceClassAdvertisementInfo.addComponentInfo(new GeniUrn(resource.getComponentUrn()), true);
                    } catch (GeniUrn.GeniUrnParseException e1) {
                        // An unparsable URN is logged and that resource's component is skipped;
                        // the loop continues.
                        LOG.error("Resource " + resource.getId() + " contained invalid component_urn", e1);
                    }
                }


            }
        }
    }
}
