/*
 * Turns an advertisement RSpec into a pair: summary counts (RSpecStatistics) and a
 * ServerGlimpseBuilder describing the components, sliver types, disk images, flavors and hardware
 * type info of one target server. The string entry point parses the RSpec into a model and calls
 * the model-based make. If anything throws, it retries with makeUsingFallback, which only counts
 * nodes. If that also throws, it returns counts of -1 with a warning and an error. The model-based
 * make walks every node once and uses the policy methods (mustIgnoreNode, isVm,
 * mustCountVmTypeSlots, getTotalVmCountPerNode, includeVmCountInTotal) to decide which counters
 * each node bumps. It then applies summary fixups, adds openflow and IPv4 counts, and copies the
 * statistics into the glimpse through countsToServerGlimpse. Each call creates fresh builders, so
 * the instance itself holds only a logger.
 */
package be.zalbera.ilabt.jfed.rspec.statistics;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.DiskImageList;
import be.zalbera.ilabt.jfed.rspec.model.FlavorList;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.HardwareTypeInfo;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.common.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counting state lives only in builders local to each call, so repeated calls on one instance do
 * not share counts.
 */
public class RspecStatisticsMaker {
    private static final Logger ownLOG = LoggerFactory.getLogger(RspecStatisticsMaker.class);
    /**
     * Receives the per-call messages. Several warnings and errors are written both here and to
     * ownLOG, so with the no-argument constructor they appear twice on the class logger.
     */
    private final Logger LOG;

    public RspecStatisticsMaker() {
        this(ownLOG);
    }

    /**
     * Routes counting messages to the given logger, while ownLOG still receives the duplicated
     * warnings and errors and the full stack traces.
     */
    public RspecStatisticsMaker(Logger LOG) {
        this.LOG = LOG;
    }

    public static Logger getOwnLOG() {
        return ownLOG;
    }

    /**
     * Returns the first sub-authority name of the component URN, else that of the component
     * manager URN, else null. When the component URN has a sub-authority, that name wins even if
     * the manager URN carries a different one.
     */
    @Nullable
    @Contract("null, null, null -> null")
    public static String extractSiteId(@Nullable GeniUrn componentUrn, @Nullable GeniUrn componentManagerUrn, @Nullable RspecNode node) {
        //Try node componentId
        if(componentUrn!=null) {
            // A URN without a sub-authority, or whose first sub-authority name is null, falls
            // through to the next candidate rather than returning null early.
            if (componentUrn.hasSubAuthority() && componentUrn.getSubAuthName(0)!=null) {
                return componentUrn.getSubAuthName(0);
            }
        }

        //Try node componentManagerId
        if(componentManagerUrn!=null) {
            if (componentManagerUrn.hasSubAuthority() && componentManagerUrn.getSubAuthName(0)!=null) {
                return componentManagerUrn.getSubAuthName(0);
            }
        }

        if(node!=null) {

        }

        return null;
    }


    /**
     * Accumulates into an RSpecStatisticsBuilder and fills the glimpse node by node. A node that
     * throws is logged and left out, so a partial count is still returned. With
     * isAvailableAdvertisement true, nodes explicitly marked unavailable only add to the total,
     * and countsToServerGlimpse later reports available-scope counts for everything except the ANY
     * count. The debug flags only stop repeated debug lines and feed the closing summary of which
     * optional attributes were seen.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(@Nonnull ModelRspec modelRspec, boolean isAvailableAdvertisement, @Nonnull Server targetServer, @Nullable Timestamp timeStamp) {
        boolean debugReportedNodeWithoutLocation = false;
        boolean debugReportedNodeWithLocation = false;
        boolean debugReportedNodeWithLocationError = false;

        // The builder collects numbers. The glimpse collects descriptive data and only receives
        // the numbers at the end, after the statistics are frozen.
        RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();

        ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        boolean debugHasAvailable = false;
        boolean debugExclusive = false;
        boolean debugExclusiveTrue = false;
        boolean debugExclusiveFalse = false;

        // Per-node work happens in a fixed order: availability filter, hardware type
        // classification, component details, sliver types, then the counter updates that depend on
        // the flags set earlier.
        for (RspecNode n : modelRspec.getNodes()) {

            try { //if anything goes wrong with counting one node, we don't want to count zero, but we can just ignore that one node

                // Objects.equals keeps a node with no available attribute (null) from being
                // treated as unavailable. A node dropped here adds 1 to countTotal but nothing to
                // the glimpse, because the continue comes before any glimpse update.
                if(isAvailableAdvertisement && Objects.equals(n.getAvailable(), false)) {
                    LOG.warn("We requested only available nodes, but got a node that was not available. The node will be ignored. component_id=" + n.getComponentId());
                    builder.incCountTotal();
                    continue;
                }

                // The manager id is registered before any hardware type filtering, so even nodes
                // later ignored for counting still list their component manager.
                if (n.getComponentManagerId() != null)
                    glimpse.addComponentManagerId(n.getComponentManagerId().getValue());

                if (n.getExclusive() != null) {
                    debugExclusive = true;
                    if (n.getExclusive())
                        debugExclusiveTrue = true;
                    else
                        debugExclusiveFalse = true;
                }
                if (n.getAvailable() != null) debugHasAvailable = true;

                // The doCount/doCountTotal pair drives the overall count, and the Raw and Vm pairs
                // drive the bare-metal and VM counts. A node starts as one raw machine (1 of 1)
                // and zero VMs, and the hardware type loop can switch it to VM counting. curCount
                // stays null unless type slots are read, in which case it replaces the default
                // overall count of 1.
                boolean doCount = true;
                boolean doCountTotal = true;
                Integer curCount = null;

                boolean doCountRaw = true;
                boolean doCountRawTotal = true;
                boolean doCountVm = true;
                boolean doCountVmTotal = true;

                int curCountRaw = 1;
                int curCountRawTotal = 1;
                int curCountVm = 0;
                int curCountVmTotal = 0;

                // An unavailable node keeps its totals but loses its available counts. For
                // example, an unavailable bare-metal node adds 1 to countRawTotal and 0 to
                // countRaw.
                if (Objects.equals(n.getAvailable(), false)) {
                    doCount = false;
                    doCountVm = false;
                    doCountRaw = false;
                }

                // ---------------- hardware types ----------------
                Set<String> hwTypeNames = new HashSet<>();
                if (n.getHardwareTypes() != null) {
                    for (HardwareType hwType : n.getHardwareTypes()) {
                        String hwTypeName = hwType.getName();
                        if (hwTypeName != null) {
                            hwTypeNames.add(hwTypeName);
                        }

                        // A later VM hardware type with counted type slots does not set doCount
                        // and doCountTotal back to true (see the includeVmCountInTotal branch).
                        if (hwTypeName != null && mustIgnoreNode(n, hwTypeName, targetServer)) {
                            doCount = false;
                            doCountTotal = false;
                            doCountVm = false;
                            doCountRaw = false;
                            doCountVmTotal = false;
                            doCountRawTotal = false;
                            builder.addExplicitSkippedHwType(hwTypeName);
                        }


                        // A VM hardware type stops the node counting as a raw machine. The node
                        // counts as VMs only when the type carries a numeric type-slots value that
                        // mustCountVmTypeSlots accepts; otherwise curCountVm stays 0 and the node
                        // adds nothing anywhere except possibly the overall count.
                        if (isVm(n, hwTypeName, targetServer)) {
                            doCountRaw = false;
                            doCountRawTotal = false;
                            if (hwType.hasTypeSlots() && hwType.getTypeSlotsInt() != null) {
                                if (mustCountVmTypeSlots(n, hwTypeName, targetServer)) {
                                    // With several slot-bearing hardware types on one node, the
                                    // last one processed wins, and the mismatch is only warned
                                    // about.
                                    if (curCount != null && hwType.getTypeSlotsInt().intValue() != curCount.intValue()) {
                                        ownLOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                        LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                    }

                                    curCount = hwType.getTypeSlotsInt();
                                    curCountVm = hwType.getTypeSlotsInt();

                                    // A negative value such as -3 becomes 0 for both the overall
                                    // and VM available count and is recorded as a count warning.
                                    // The total is still taken from getTotalVmCountPerNode.
                                    if (curCount < 0 || curCountVm < 0) {
                                        LOG.warn("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + curCount + "  (will consider this 0!)");
                                        curCount = 0;
                                        curCountVm = 0;
                                        builder.addCountWarning("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + hwType.getTypeSlotsInt() + "  (will consider this 0!)");
                                    }

                                    // The per-node VM total may be a fixed capacity per server or
                                    // type rather than the free slot count. For example, 12 free
                                    // slots with no fixed rule give a total of 12.
                                    curCountVmTotal = getTotalVmCountPerNode(curCountVm, n, hwTypeName, targetServer);

                                    // Where includeVmCountInTotal is false, the node leaves the
                                    // overall count and total and shows up only in the VM
                                    // counters. Otherwise it counts curCount units overall, and
                                    // counts as available only when it is not marked unavailable.
                                    if (doCountTotal && includeVmCountInTotal(n, hwTypeName, targetServer)) {
                                        doCount = !Objects.equals(n.getAvailable(), false);
                                        doCountTotal = true;
                                    } else {
                                        doCount = false;
                                        doCountTotal = false;
                                    }
                                }
                            }

                        }

                        // An exclusive node is kept out of the VM counters even when one of its
                        // types was classified as VM.
                        if (Objects.equals(n.getExclusive(), true)) {
                            doCountVm = false;
                            doCountVmTotal = false;
                        }
                    }
                }

                // Names flagged by mustExcludeHardwareTypeFromServerGlimpse are dropped. This
                // filtered set also drives the per-hardware-type counts below, while the
                // counted/skipped type lists use the unfiltered names.
                Set<String> hwTypeNamesForServerGlimpse
                        = hwTypeNames.stream()
                        .filter(Objects::nonNull)
                        .filter(hwTypeName -> !mustExcludeHardwareTypeFromServerGlimpse(n, hwTypeName, targetServer))
                        .collect(Collectors.toSet());

                // ---------------- Component info glimpse ----------------
                if (n.getComponentId() != null) {
                    // Details are built only for nodes that have a component id. Availability is
                    // reported as true when the attribute is missing.
                    boolean unavailable = Objects.equals(n.getAvailable(), false);

                    ServerGlimpse.AdvertisementInfo.ComponentDetails.Location glimpseLocation;
                    if (n.getLocation() != null) {
                        NodeLocation rspecLocation = n.getLocation();
                        // Latitude and longitude are parsed separately, and a missing one stays
                        // null. A non-numeric value discards the whole location and adds a count
                        // warning, but the component is still added.
                        try {
                            glimpseLocation = new ServerGlimpse.AdvertisementInfo.ComponentDetails.Location(
                                    rspecLocation.getCountry(),
                                    rspecLocation.getLatitude() == null ? null : Double.parseDouble(rspecLocation.getLatitude()),
                                    rspecLocation.getLongitude() == null ? null : Double.parseDouble(rspecLocation.getLongitude())
                            );
                            // The flag is set whether or not the message was printed, so only the
                            // first matching node is logged per call.
                            if (LOG.isDebugEnabled()) {
                                if (!debugReportedNodeWithLocation)
                                    LOG.debug("Saw a node with node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                                debugReportedNodeWithLocation = true;
                            }
                        } catch (NumberFormatException e) {
                            builder.addCountWarning("Failed to parse location from rspec node location lat=\"" + rspecLocation.getLatitude() + "\" lng=\"" + rspecLocation.getLongitude() + "\" id=\"" + n.getComponentId() + "\" ");
                            if (LOG.isDebugEnabled()) {
                                if (!debugReportedNodeWithLocationError)
                                    LOG.debug("Failed to parse location from rspec node location lat=\"" + rspecLocation.getLatitude() + "\" lng=\"" + rspecLocation.getLongitude() + "\" id=\"" + n.getComponentId() + "\" (this is only reported once)", e);
                                debugReportedNodeWithLocationError = true;
                            }
                            glimpseLocation = null;
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            if (!debugReportedNodeWithoutLocation)
                                LOG.debug("Saw a node without node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                            debugReportedNodeWithoutLocation = true;
                        }
                        glimpseLocation = null;
                    }

                    // The site id comes from the first sub-authority of the component or manager
                    // URN, and the hardware type list is the glimpse-filtered set.
                    ServerGlimpse.AdvertisementInfo.ComponentDetails componentDetails = new ServerGlimpse.AdvertisementInfo.ComponentDetails(
                            n.getComponentId().getValue(),
                            new ArrayList<>(hwTypeNamesForServerGlimpse),
                            !unavailable,
                            glimpseLocation,
                            n.getComponentManagerId() == null ? null : n.getComponentManagerId().getValue(),
                            extractSiteId(n.getComponentId(), n.getComponentManagerId(), n)
                    );

                    glimpse.addComponentDetails(componentDetails);
                }


                // ---------------- Sliver type info glimpse ----------------
                Set<String> sliverTypeNames = new TreeSet<>();
                // Sliver type names go into this sorted set only to detect nodes that have no
                // named sliver type at all.
                if (n.getSliverTypes() != null) {
                    for (SliverType sliverType : n.getSliverTypes()) {
                        if (sliverType.getName() != null)
                            sliverTypeNames.add(sliverType.getName());

                        // Ends up holding the name of the last default image among the inline and
                        // referenced images. It becomes the sliver type's default disk image in
                        // the glimpse.
                        String oneDefaultDiskImageId = null;

                        //disk image (references):

                        List<DiskImage> sliverTypeDiskImages = new ArrayList<>();

                        if (sliverType.getDiskImages() != null)
                            sliverTypeDiskImages.addAll(sliverType.getDiskImages());

                        // References are resolved against lists declared at RSpec level. An
                        // unknown reference is skipped with a debug line, so the inline images are
                        // still merged.
                        for (String diskImageListRef : sliverType.getDiskImageListRefs()) {
                            DiskImageList list = modelRspec.getDiskImageList(diskImageListRef);
                            if (list != null) {
                                sliverTypeDiskImages.addAll(list.getDiskImages());
                            } else {
                                LOG.debug("Did not find referenced disk image list");
                            }
                        }

                        // Every image, default or not, is merged into the glimpse together with
                        // its sliver type name. The default flag counts only when it is Boolean
                        // true and the image has a name.
                        for (DiskImage diskImage : sliverTypeDiskImages) {

                            if (diskImage.isDefault() != null && diskImage.isDefault() && diskImage.getName() != null)
                                oneDefaultDiskImageId = diskImage.getName();

                            glimpse.mergeDiskImage(
                                    diskImage.getName(),
                                    diskImage.getUrl(),
                                    diskImage.getDescription(),
                                    diskImage.getVersion(),
                                    diskImage.getOs(),
                                    sliverType.getName()
                            );
                        }

                        //flavor:
                        List<String> flavorsForServerGlimpse = new ArrayList<>(sliverType.getFlavors());
                        // Inline flavors are combined with those from the referenced flavor lists
                        // without removing duplicates. Unknown references are skipped.
                        for (String flavorListRef : sliverType.getFlavorListRefs()) {
                            FlavorList list = modelRspec.getFlavorList(flavorListRef);
                            if (list != null) {
                                flavorsForServerGlimpse.addAll(list.getFlavors());
                            } else {
                                LOG.debug("Did not find referenced disk image list");
                            }
                        }

                        //combined:
                        if (sliverType.getName() != null)
                            glimpse.mergeSliverTypeInfo(sliverType.getName(), hwTypeNamesForServerGlimpse, flavorsForServerGlimpse, oneDefaultDiskImageId);
                    }
                }
                // A node without any named sliver type still reports its filtered hardware types,
                // so they appear in the glimpse.
                if (sliverTypeNames.isEmpty()) {
                    glimpse.addNoSliverHardwareType(hwTypeNamesForServerGlimpse);
                }


                // ---------------- Normal counting ----------------
                try {
                    // Shows each node's contributions, printing disabled counters as 0. For
                    // example, a non-exclusive node with 8 type slots and no fixed total prints
                    // raw=0/0 vm=8/8. The separate try keeps a failure while formatting, such as a
                    // null hardware type list, from stopping the counting.
                    LOG.debug(String.format("Counting \"%s\" of hwType \"%s\" exc=%s, as raw=%d/%d vm=%d/%d",
                            friendlyName(n),
                            n.getHardwareTypes().stream().map(HardwareType::getName).collect(Collectors.joining("\" and \"")),
                            n.getExclusive(),
                            (!doCountRaw ? 0 : curCountRaw),
                            (!doCountRawTotal ? 0 : curCountRawTotal),
                            (!doCountVm ? 0 : curCountVm),
                            (!doCountVmTotal ? 0 : curCountVmTotal))
                    );
                } catch (Exception e) {
                    LOG.error("Error while printing debug info. Will be ignored. " + e.getMessage());
                }

                // A raw node adds 1 to the raw counters and 1 to each glimpse-visible hardware
                // type. A node with two such types raises both per-type counts.
                if (doCountRaw) builder.incCountRaw(curCountRaw);
                if (doCountRawTotal) builder.incCountRawTotal(curCountRawTotal);
                for (String hwType : hwTypeNamesForServerGlimpse) {
                    if (doCountRaw) builder.incAvailableForHwType(hwType, curCountRaw);
                    if (doCountRawTotal) builder.incTotalForHwType(hwType, curCountRawTotal);
                }
                if (doCountVm) builder.incCountVm(curCountVm);
                if (doCountVmTotal) {
                    // If free slots exceed the per-node total, for example 60 free against a fixed
                    // 50, the total is raised to 60 and a warning is recorded, so available never
                    // exceeds total for that node.
                    if (curCountVm > curCountVmTotal) {
                        LOG.warn("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ") -> Will fix by updating max");
                        builder.addCountWarning("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ")");
                        curCountVmTotal = curCountVm;
                    }
                    builder.incCountVmTotal(curCountVmTotal);
                }
                // A node not counted as available lands in skipped: its unfiltered type names are
                // recorded as implicitly skipped and skippedCount rises by one. A null curCount
                // means no type slots were used, so the node counts as 1.
                if (doCount) {
                    builder.addCountedHwTypes(hwTypeNames);
                    builder.incCount(curCount == null ? 1 : curCount);
                } else {
                    builder.addImplicitSkippedHwTypes(hwTypeNames);
                    builder.incSkippedCount();
                }
                // The total does not depend on doCount, so an unavailable node still adds here
                // unless an ignored type or the VM-total rule cleared doCountTotal.
                if (doCountTotal) builder.incCountTotal(curCount == null ? 1 : curCount);
            } catch (Throwable e) {
                // Catching Throwable keeps earlier nodes' counts. Whatever this node already added
                // to the glimpse or builder before failing stays in place.
                ownLOG.warn("Something went wrong while trying to count a node. This error can be ignored but it might cause a bad count.", e);
                LOG.warn("Something went wrong while trying to count a node. This error can be ignored but it might cause a bad count.", e);
            }
        }

        // When both raw and VM nodes were counted, the overall count is capped to the raw count,
        // for example count 30, raw 10, VM 20 gives count 10. countTotal is left unchanged.
        if (builder.getCount() > builder.getCountRaw() && builder.getCountRaw() > 0 && builder.getCountVm() > 0) {
            LOG.info("           Automatic summary count fixup: " + builder.getCount() + " -> " + builder.getCountRaw() + " (countRaw=" + builder.getCountRaw() + " countVm=" + builder.getCountVm() + ")");
            builder.setCount(builder.getCountRaw());
        }
        // When nothing raw and nothing overall was counted but VMs were, the VM count becomes the
        // overall count, for example 0, 0, 20 gives 20.
        if (builder.getCount() == 0 && builder.getCountRaw() == 0 && builder.getCountVm() > 0) {
            LOG.info("           Automatic summary count fixup: 0 -> " + builder.getCountVm());
            builder.setCount(builder.getCountVm());
        }

        LOG.info("           Counted Hardware Types: " + builder.getCountedHwTypes());
        LOG.info("Implicitly Skipped Hardware Types: " + builder.getImplicitSkippedHwTypes());
        LOG.info("Explicitly Skipped Hardware Types: " + builder.getExplicitSkippedHwTypes());
        LOG.debug("Advertisement RSpec nodes have available: " + debugHasAvailable);
        LOG.debug("Advertisement RSpec nodes have exclusive: " + debugExclusive + (debugExclusive ? " hasTrue=" + debugExclusiveTrue + " hasFalse=" + debugExclusiveFalse : ""));
        LOG.info("Result count=" + builder.getCount() + " countTotal=" + builder.getCountTotal() + " skippedCount=" + builder.getSkippedCount());
        LOG.info("Result count raw " + builder.getCountRaw() + " of " + builder.getCountRawTotal());
        LOG.info("Result count  VM " + builder.getCountVm() + " of " + builder.getCountVmTotal());


        // ---------------- Openflow Info glimpse + count ----------------
        //openflow resource
        List<? extends OpenflowDataPath> openflowDataPaths = modelRspec.getOpenflowDataPaths();
        // Each datapath with a dpid adds 1 to the overall, openflow and openflow total counts.
        // This runs after the fixups, so openflow datapaths are never capped away, and the earlier
        // logged result count excludes them.
        for (OpenflowDataPath dp : openflowDataPaths) {
            if (dp.getDpid() != null) {  //TODO: do we want to check for actual switches here?
                builder.incCount();
                builder.incCountOpenflow();
                builder.incCountOpenflowTotal();
            }
        }
        LOG.info("Result count  openflow " + builder.getCountOpenflow() + " of " + builder.getCountOpenflowTotal());


        // ---------------- HardwareTypeInfo ----------------
        HardwareTypeInfo hardwareTypeInfo = modelRspec.getHardwareTypeInfo();
        // A malformed URI is logged and replaced by null, so one bad link does not drop its entry
        // or the overview text.
        if (hardwareTypeInfo != null) {
            URI htmlOverview;
            try {
                htmlOverview = hardwareTypeInfo.getHtmlOverview() == null ? null : new URI(hardwareTypeInfo.getHtmlOverview());
            } catch (URISyntaxException e) {
                LOG.warn("Invalid URI in hardwaretypeinfo overview: " + hardwareTypeInfo.getHtmlOverview());
                htmlOverview = null;
            }
            List<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry> entries = new ArrayList<>();
            for(HardwareTypeInfo.HardwareTypeInfoEntry ee : hardwareTypeInfo.getHardwareTypeInfoEntries()) {
                URI eHtmlDescription;
                try {
                    eHtmlDescription = ee.getHtmlDescription() == null ? null : new URI(ee.getHtmlDescription());
                } catch (URISyntaxException e) {
                    LOG.warn("Invalid URI in hardwaretypeinfo entry: " + ee.getHtmlDescription());
                    eHtmlDescription = null;
                }
                ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry e = new ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry(
                        ee.getName(),
                        ee.getHrn(),
                        ee.getTextDescription(),
                        eHtmlDescription
                );
                entries.add(e);
            }
            ServerGlimpse.AdvertisementInfo.HardwareTypeInfo glimpseHardwareTypeInfo = new ServerGlimpse.AdvertisementInfo.HardwareTypeInfo(
                hardwareTypeInfo.getTextOverview(),
                    htmlOverview,
                    entries
            );
            glimpse.setHardwareTypeInfo(glimpseHardwareTypeInfo);
        }


        // ---------------- Ipv4 / routableAddress count ----------------
        builder.setCountIpv4(-1);
        // -1 marks that the RSpec gave no routable address figure. countsToServerGlimpse skips
        // IPv4 entirely when both values stay negative.
        builder.setCountIpv4Total(-1);
        if (modelRspec.getRoutableAddressesAvailable() != null)
            builder.setCountIpv4(modelRspec.getRoutableAddressesAvailable());
        if (modelRspec.getRoutableAddressesConfigured() != null)
            builder.setCountIpv4Total(modelRspec.getRoutableAddressesConfigured());
        LOG.info("Result count  IPv4 " + builder.getCountIpv4() + " of " + builder.getCountIpv4Total());


        // The statistics are frozen before being copied into the glimpse, so the per-hardware-type
        // map used there is final.
        RSpecStatistics stats = builder.create();
        LOG.info("Result countPerHwType hwTypes.keys= " + stats.getHwCountKeys());

        countsToServerGlimpse(stats, glimpse, isAvailableAdvertisement);
        return new Pair<RSpecStatistics, ServerGlimpseBuilder>(stats, glimpse);
    }

    /**
     * Parses the RSpec as plain XML and only counts nodes. count and countTotal both equal the
     * number of node entries, the skipped, raw and VM counters are 0, and both a warning and an
     * error mark the result. It throws RuntimeException when the XML is not well formed or not a
     * valid RSpec, which the string-based make catches. No component, sliver type or hardware info
     * reaches the glimpse.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> makeUsingFallback(@Nonnull String rspec, boolean isAvailableAdvertisement, @Nonnull Server targetServer, @Nullable Timestamp timeStamp) {
        BasicStringRspec stringRspec = new BasicStringRspec(rspec);
        if(stringRspec == null) throw new RuntimeException("Failed to create stringRspec");
        if(!stringRspec.isWellFormed()) throw new RuntimeException("RSpec is not well formed XML");
        if(!stringRspec.isValidRspec()) throw new RuntimeException("RSpec is not valid XML");

        List<BasicStringRspec.BasicNodeInfo> nodeInfos = stringRspec.getBasicNodeInfo();
        if(nodeInfos == null) throw new RuntimeException("Created stringRspec has null nodeInfos list");

        RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();
        ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        //GOOD
        builder.setCount(nodeInfos.size());
        // For example, 25 node entries give count 25 and countTotal 25, whatever their
        // availability or type.
        builder.setCountTotal(nodeInfos.size());

        //count as 0  (we don't know)
        builder.setSkippedCount(0);
        builder.setCountRaw(0);
        builder.setCountRawTotal(0);
        builder.setCountVm(0);
        builder.setCountVmTotal(0);

        builder.addCountWarning("BasicStringRspec parsing fallback used. Counts will not be correct.");
        builder.addCountError("BasicStringRspec parsing fallback used. Counts will not be correct.");

        RSpecStatistics stats = builder.create();
        countsToServerGlimpse(stats, glimpse, isAvailableAdvertisement);
        return new Pair<RSpecStatistics, ServerGlimpseBuilder>(stats, glimpse);
    }

    /**
     * Parses in basic mode and delegates to the model-based make. Any Throwable from parsing or
     * counting falls back to makeUsingFallback. If that also throws, the result has count and
     * countTotal -1, and a glimpse holding only the server and timestamp, because
     * countsToServerGlimpse is not called on that path.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(@Nonnull String rspec, boolean isAvailableAdvertisement, @Nonnull Server targetServer, @Nullable Timestamp timeStamp) {
        try {
            RspecSource rspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
            ModelRspec modelRspec = rspecSource.getImmutableModelRspec();
            // Throwing here routes a parse that yields no model or no node list into the fallback
            // instead of counting an empty RSpec as zero.
            if (modelRspec == null) throw new RuntimeException("Failed to create modelRspec");

            if (modelRspec.getNodes() == null) throw new RuntimeException("Created modelRspec has null node list");

            LOG.debug("Advertisement RSpec node count=" + modelRspec.getNodes().size() + "  link count=" + modelRspec.getLinks().size());
            return make(modelRspec, isAvailableAdvertisement, targetServer, timeStamp);
        } catch (Throwable t) {
            // The full stack trace goes only to ownLOG. The supplied logger gets just the message.
            ownLOG.error("Error counting in Advertisement RSpec. Falling back to BasicStringRspec method.\n", t);
            LOG.error("\nError counting in Advertisement RSpec (" + t.getMessage() + "). Falling back to BasicStringRspec method.");
            try {
                return makeUsingFallback(rspec, isAvailableAdvertisement, targetServer, timeStamp);
            } catch (Throwable t2) {
                ownLOG.error("Error counting using fallback, in Advertisement RSpec\n", t2);
                LOG.error("\nError counting in Advertisement RSpec (" + t2.getMessage() + "). Both ModelRspec and BasicStringRspec methods failed.");
                RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();
                ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
                glimpse.setServer(targetServer);
                glimpse.setAdvertisementTimestamp(timeStamp);
                builder.setCount(-1);
                builder.setCountTotal(-1);
                builder.addCountWarning("Error counting using fallback. No count done.");
                builder.addCountError("Error counting using fallback. No count done.");
                return new Pair<RSpecStatistics, ServerGlimpseBuilder>(builder.create(), glimpse);
            }
        }
    }

    /**
     * The ANY object gets both total and available in either mode. For a full advertisement, the
     * raw, VM and per-hardware-type objects also get both values. For an available-only
     * advertisement, those objects get only the AVAILABLE scope, because unavailable nodes were
     * not classified there.
     */
    private void countsToServerGlimpse(RSpecStatistics res, ServerGlimpseBuilder glimpse, boolean isAvailableAdvertisement) {
        glimpse.setCount(AdvertisementCounts.CountedObject.ANY, res.getCountTotal(), res.getCount());

        if (!isAvailableAdvertisement) {
            glimpse.setCount(AdvertisementCounts.CountedObject.RAW_PC, res.getCountRawTotal(), res.getCountRaw());
            glimpse.setCount(AdvertisementCounts.CountedObject.VM, res.getCountVmTotal(), res.getCountVm());
            for (Map.Entry<String, RSpecStatistics.CountPair> e : res.getCountPerHwType().entrySet()) {
                String hwType = e.getKey();
                RSpecStatistics.CountPair p = e.getValue();
                glimpse.setHwCount(hwType, p.getTotal(), p.getAvailable());
            }
        } else {
            glimpse.setCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.AVAILABLE, res.getCountRaw());
            glimpse.setCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.AVAILABLE, res.getCountVm());
            for (Map.Entry<String, RSpecStatistics.CountPair> e : res.getCountPerHwType().entrySet()) {
                String hwType = e.getKey();
                RSpecStatistics.CountPair p = e.getValue();
                glimpse.setHwCount(hwType, AdvertisementCounts.CountScope.AVAILABLE, p.getAvailable());
            }
        }

        // Set when at least one value is non-negative. For example, available -1 with configured
        // 16 still sets AVAILABLE to -1 and ALL to 16.
        if (res.getCountIpv4() >= 0 || res.getCountIpv4Total() >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.AVAILABLE, res.getCountIpv4());
            if (res.getCountIpv4Total() >= 0)
                glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.ALL, res.getCountIpv4Total());
        }

        if (res.getCountOpenflow() >= 0 || res.getCountOpenflowTotal() >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.AVAILABLE, res.getCountOpenflow());
            if (res.getCountOpenflowTotal() >= 0)
                glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.ALL, res.getCountOpenflowTotal());
        }

        //TODO: functional mixing counts
    }


    /**
     * Returns true for a fixed list of names, compared ignoring case, and for any name starting
     * with interconnect in any case. A match removes the node from every count in make. The node
     * and server arguments are not consulted.
     */
    private boolean mustIgnoreNode(RspecNode n, String hwTypeName, Server targetServer) {
        if (hwTypeName == null) return false;

        //XXX: this is not how Emulab/instaGENI count...
        // TODO: make ServerSettings per Server for this! (and instaGENI should be added!!)
        if (hwTypeName.equalsIgnoreCase("switch")) return true;
        if (hwTypeName.equalsIgnoreCase("SWITCHPORT")) return true;
        if (hwTypeName.equalsIgnoreCase("ipv4")) return true;

        if (hwTypeName.equalsIgnoreCase("orca-iscsi-luns")) return true;
        if (hwTypeName.equalsIgnoreCase("orca-transit-net-vlan")) return true;

        // TODO: make ServerSettings per Server for this! (classification at runtime, based on hw name, SHOULD NOT EXIST)
        if (hwTypeName.equalsIgnoreCase("xcvr2450")) return true;
        if (hwTypeName.equalsIgnoreCase("flex900")) return true;
        if (hwTypeName.equalsIgnoreCase("80211")) return true;
        if (hwTypeName.toLowerCase().startsWith("interconnect")) return true;


        return false;
    }

    /**
     * Null names are always excluded. Generic names are removed only for servers whose trimmed
     * server type equals one of the two checked values, ignoring case. The name checks themselves
     * are case-sensitive after trimming, so PC is kept while pc is dropped. The prefix and suffix
     * rules also catch variants, for example pcvm-x and x-vm.
     */
    public boolean mustExcludeHardwareTypeFromServerGlimpse(RspecNode n, String hardwareType, Server server) {
        if(hardwareType == null) return true;
        String hardwareTypeToCheck = hardwareType.trim();

        if(server.getServerType() != null && (server.getServerType().trim().equalsIgnoreCase("emulab") || server.getServerType().trim().equalsIgnoreCase("instageni")) ) {
            if(hardwareTypeToCheck.equals("pc")) return true;
            if(hardwareTypeToCheck.equals("vm")) return true;
            if(hardwareTypeToCheck.equals("pcvm")) return true;

            if(hardwareTypeToCheck.equals("delay")) return true;

            if(hardwareTypeToCheck.equals("lan")) return true;

            if(hardwareTypeToCheck.startsWith("pcvm")) return true;
            if(hardwareTypeToCheck.startsWith("delay-")) return true;
            if(hardwareTypeToCheck.startsWith("bridge-")) return true;
            if(hardwareTypeToCheck.startsWith("bridge")) return true;

            if(hardwareTypeToCheck.endsWith("-vm")) return true;
        }

        return false;
    }


    /**
     * hwTypeName must be non-null. The "vmhost" prefix check is case-sensitive; the others are
     * not.
     */
    public boolean mustCountVmTypeSlots(RspecNode n, String hwTypeName, Server targetServer) {
        if (hwTypeName.equalsIgnoreCase("orca-vm-cloud")) return true;

        if (hwTypeName.equalsIgnoreCase("pcvm")) return true;
        // The plain vm type counts slots only for one server URN TLD. For other servers, a vm node
        // with slots keeps 0 available VMs.
        if (hwTypeName.equalsIgnoreCase("vm")
                && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam"))
            return true;

        if (hwTypeName.startsWith("vmhost")) return true;

        if (hwTypeName.equalsIgnoreCase("docker_cluster"))
            return true;

        return false;
    }

    /**
     * Server rules come before type rules: a server matching either of the two URN TLDs (compared
     * case-sensitively), or of the checked server type, gets its fixed value regardless of
     * hardware type. Types with no rule fall back to curCountVm, so the total equals the free
     * slots, for example 6 free gives 6.
     */
    public int getTotalVmCountPerNode(int curCountVm, RspecNode n, String hwTypeName, Server targetServer) {
        if (targetServer.getUrnTld().equals("wall2.ilabt.zalbera.be") || targetServer.getUrnTld().equals("wall1.ilabt.zalbera.be"))
            return 40;

        if (targetServer.isServerType("instageni")) {
            return 50;
        }
        if (hwTypeName.equalsIgnoreCase("orca-vm-cloud")) return 52;
        //TODO: more based on HW type:
        if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam")) {
            return 40;
        }
        if (hwTypeName.equalsIgnoreCase("vmhost-type1-vm")) {
            return 70;
        }
        if (hwTypeName.equalsIgnoreCase("docker_cluster")) {
            return 20;
        }

        return curCountVm;
    }

    /**
     * Returns false for the two checked server types, so VM nodes there count only in the VM
     * counters and never in count or countTotal. Every other server includes them.
     */
    public boolean includeVmCountInTotal(RspecNode n, String hwTypeName, Server targetServer) {
        if (targetServer.isServerType("emulab")) {
            return false;
        }
        if (targetServer.isServerType("instageni")) {
            return false;
        }

        return true;
    }

    /**
     * A node counts as a VM when it is explicitly non-exclusive or has the one type name checked
     * here, ignoring case. A null exclusive attribute alone does not make it a VM.
     */
    public boolean isVm(RspecNode n, String hwTypeName, Server targetServer) {
        if(Objects.equals(n.getExclusive(), false)) return true;
        if ("orca-vm-cloud".equalsIgnoreCase(hwTypeName)) return true;

        return false;
    }

    /**
     * Prefers the component name, then the resource name from the component URN. It is used only
     * in the per-node debug line, where String.format prints a null result as null.
     */
    private String friendlyName(RspecNode node) {
        if (node.getComponentName() != null) return node.getComponentName();
        if (node.getComponentId() != null) {
            return node.getComponentId().getResourceName();
        }

        return null;
    }

}
