/*
 * Turns an advertisement RSpec into resource counts and a server glimpse that describes the target
 * server. The string entry point parses the RSpec into a model and passes it to the model-based
 * make. If parsing or counting throws, it retries with a plain node tally, and if that also throws
 * it returns counts of -1 with a glimpse that holds only the server and timestamp. The model-based
 * make walks every node once: it fills an RSpecStatisticsBuilder with raw, VM and overall counts
 * and fills the glimpse builder with component, disk image and sliver type details, then adds
 * openflow, hardware type info and IPv4 figures. Both counting paths finish by copying the built
 * statistics into the glimpse through countsToServerGlimpse, while the public predicate methods
 * hold the per-hardware-type and per-server-type rules that decide how each node is counted.
 */
package be.zalbera.ilabt.jfed.rspec.statistics;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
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

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only a logger; every call creates fresh builders, so one instance can be reused
 * for many advertisements.
 */
public class RspecStatisticsMaker {
    /**
     * Class logger. Some warnings and errors are written both here and to LOG, so with the
     * no-argument constructor those messages appear twice in the same log.
     */
    private static final Logger ownLOG = LoggerFactory.getLogger(RspecStatisticsMaker.class);
    /**
     * Logger for most progress and result messages; the caller supplies it so counting output can
     * go to the caller's own log.
     */
    private final Logger LOG;

    public RspecStatisticsMaker() {
        this(ownLOG);
    }

    public RspecStatisticsMaker(final Logger LOG) {
        this.LOG = LOG;
    }

    public static Logger getOwnLOG() {
        return ownLOG;
    }

    /**
     * Counts one parsed advertisement. Each node's result is set by six flags and three counts: a
     * raw node adds 1, a VM host adds its type slot value, and nodes that are unavailable,
     * ignored, or VM-only on some server types go to the skipped tally. Any Throwable while
     * handling one node is logged and loses only that node, so totals can fall short but the call
     * still returns. The returned glimpse builder is not built yet; the caller finishes it.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(@Nonnull final ModelRspec modelRspec,
                                                            boolean isAvailableAdvertisement,
                                                            @Nonnull final Server targetServer,
                                                            @Nullable final Timestamp timeStamp) {
        // Each of these three flags limits one kind of debug message to its first occurrence
        // within this call.
        boolean debugReportedNodeWithoutLocation = false;
        boolean debugReportedNodeWithLocation = false;
        boolean debugReportedNodeWithLocationError = false;

        final RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();
        final ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        // The glimpse carries the server and the advertisement timestamp even when no node yields
        // any details.
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        // debug flags
        boolean debugHasAvailable = false;
        // Used only by the summary debug lines after the loop, to tell whether any node carried
        // the exclusive attribute and with which values.
        boolean debugExclusive = false;
        boolean debugExclusiveTrue = false;
        boolean debugExclusiveFalse = false;

        for (final RspecNode n : modelRspec.getNodes()) {
            try {
                // An explicitly unavailable node in an available-only advertisement is added once
                // to the overall total and nothing else, so it shows up neither as counted nor as
                // skipped. A null available value passes this check.
                if (isAvailableAdvertisement && Objects.equals(n.getAvailable(), Boolean.FALSE)) {
                    LOG.warn("We requested only available nodes, but got a node that was not available. The node will be ignored. component_id=" + n.getComponentId());
                    builder.incCountTotal();
                    continue;
                }

                //---
                // part of serverglimpse is counting the components
                //---
                //counts->components
                // counts of component manager are derived from counting components, so get list for those also
                if (n.getComponentManagerId() != null) {
                    // Each node that reports a component manager adds that URN value, so the
                    // glimpse records which managers the listed components belong to.
                    glimpse.addComponentManagerId(n.getComponentManagerId().getValue());
                }

                if (n.getExclusive() != null) {
                    debugExclusive = true;
                    if (n.getExclusive())
                        debugExclusiveTrue = true;
                    else
                        debugExclusiveFalse = true;
                }
                if (n.getAvailable() != null) {
                    debugHasAvailable = true;
                }


                // The defaults describe a plain node: it counts once overall, counts as one raw
                // machine both available and in total, and adds zero VMs. curCount stays null
                // unless a counted VM type slot value is found; in that case the overall counts
                // use that value instead of 1.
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

                // An explicitly unavailable node still counts toward every total but toward no
                // available figure, because doCountTotal, doCountRawTotal and doCountVmTotal stay
                // set.
                if (Objects.equals(n.getAvailable(), Boolean.FALSE)) {
                    doCount = false;
                    doCountVm = false;
                    doCountRaw = false;
                }

                // Collects the distinct non-null hardware type names of this node. This unfiltered
                // set later feeds the counted and skipped hardware type lists.
                final Set<String> hwTypeNames = new HashSet<>();

                if (n.getHardwareTypes() != null) {
                    // Each hardware type can change the flags and nothing resets them per type, so
                    // the outcome depends on all of the node's types and on their order.
                    for (final HardwareType hwType : n.getHardwareTypes()) {
                        String hwTypeName = hwType.getName();
                        if (hwTypeName != null) {
                            hwTypeNames.add(hwTypeName);
                        }
                        // The flags are shared by all hardware types of one node. Once an ignored
                        // type cleared doCountTotal, a later VM type does not set it back.
                        if (hwTypeName != null && mustIgnoreNode(n, hwTypeName, targetServer)) {
                            //ignore
                            doCount = false;
                            doCountTotal = false;
                            doCountVm = false;
                            doCountRaw = false;
                            doCountVmTotal = false;
                            doCountRawTotal = false;

                            // An ignored type still falls through to the VM and exclusive checks
                            // below. With all flags cleared, the node ends in the skipped tally,
                            // and its names also go to the implicitly skipped list.
                            builder.addExplicitSkippedHwType(hwTypeName);
                        }
                        //VM: PC type slots
                        if (isVm(n, hwTypeName, targetServer)) {
                            // A VM host never counts as a raw machine, even when its slot value is
                            // not counted below; in that case it adds no raw count and only zero
                            // VMs.
                            doCountRaw = false;
                            doCountRawTotal = false;
                            if (hwType.hasTypeSlots()) {
                                if (hwType.getTypeSlotsInt() != null) {
                                    if (mustCountVmTypeSlots(n, hwTypeName, targetServer)) {
                                        // When several VM types give slot values, the last one
                                        // wins. For example, slots 10 and then 12 log a warning
                                        // and leave both curCount and curCountVm at 12.
                                        if (curCount != null && hwType.getTypeSlotsInt().intValue() != curCount.intValue()) {
                                            ownLOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                            LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                        }
                                        curCount = hwType.getTypeSlotsInt();
                                        curCountVm = hwType.getTypeSlotsInt();
                                        // Negative slots are clamped to 0, so -3 becomes 0. The
                                        // warning text reads the value again from the hardware
                                        // type, so it still shows -3.
                                        if (curCount < 0 || curCountVm < 0) {
                                            LOG.warn("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + curCount + "  (will consider this 0!)");
                                            curCount = 0;
                                            curCountVm = 0;
                                            builder.addCountWarning("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + hwType.getTypeSlotsInt() + "  (will consider this 0!)");
                                        }

                                        // The total is a per-host maximum chosen by
                                        // getTotalVmCountPerNode and can be larger than the slots
                                        // that are free now.
                                        curCountVmTotal = getTotalVmCountPerNode(curCountVm, n, hwTypeName, targetServer);
                                        // A VM node counts in the overall figures with its slot
                                        // value unless its server type excludes it or an earlier
                                        // ignored type already cleared doCountTotal. Example: a
                                        // pcvm node with 5 slots on an instageni server adds 5 of
                                        // 100 VMs but goes to the skipped tally. On a server type
                                        // that is not excluded, it adds 5 to countTotal and, if
                                        // available, 5 to count.
                                        if (doCountTotal && includeVmCountInTotal(n, hwTypeName, targetServer)) {
                                            doCount = !Objects.equals(n.getAvailable(), Boolean.FALSE);
                                            doCountTotal = true;
                                        } else {
                                            doCount = false;
                                            doCountTotal = false;
                                        }
                                    }
                                }
                            }
                        }

                        //if exclusive, ignore vms
                        if (Objects.equals(n.getExclusive(), Boolean.TRUE)) {
                            // Exclusive nodes contribute no VM figures. This check runs once per
                            // hardware type, so a node with no hardware types keeps its VM flags,
                            // though it adds only 0 VMs.
                            doCountVm = false;
                            doCountVmTotal = false;
                        }
                    }
                }


                // Serverglimpse
                // Generic types such as pc, vm, lan and delay are dropped for emulab and instageni
                // servers. This filtered set feeds the glimpse and the per-hardware-type counts,
                // while the unfiltered hwTypeNames feeds the counted and skipped hardware type
                // lists.
                final Set<String> hwTypeNamesForServerGlimpse = hwTypeNames.stream()
                        .filter(Objects::nonNull) //just in case
                        .filter(hwTypeName -> !mustExcludeHardwareTypeFromServerGlimpse(n, hwTypeName, targetServer))
                        .collect(Collectors.toSet());

                // Only nodes with a component id give component details to the glimpse. Nodes
                // without one still go through the sliver type and counting steps below.
                if (n.getComponentId() != null) {
                    // A null available value is reported as available.
                    boolean unavailable = (Objects.equals(n.getAvailable(), Boolean.FALSE));

                    ServerGlimpse.AdvertisementInfo.ComponentDetails.Location glimpseLocation;
                    if (n.getLocation() != null) {
                        // String -> double (location in ims uses doubles)
                        NodeLocation rspecLocation = n.getLocation();
                        // Latitude and longitude arrive as strings and are parsed with
                        // Double.parseDouble, while a null coordinate stays null. A value such as
                        // "51,5" throws NumberFormatException, which drops the whole location and
                        // adds a count warning for this node.
                        try {
                            glimpseLocation = new ServerGlimpse.AdvertisementInfo.ComponentDetails.Location(
                                    rspecLocation.getCountry(),
                                    (rspecLocation.getLatitude() == null ? null : Double.parseDouble(rspecLocation.getLatitude())),
                                    (rspecLocation.getLongitude() == null ? null : Double.parseDouble(rspecLocation.getLongitude()))
                            );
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

                    // The details list the glimpse-filtered hardware type names, so on emulab and
                    // instageni servers generic names such as pc are left out.
                    ServerGlimpse.AdvertisementInfo.ComponentDetails componentDetails = new ServerGlimpse.AdvertisementInfo.ComponentDetails(
                            n.getComponentId().getValue(),
                            new ArrayList<>(hwTypeNamesForServerGlimpse),
                            !unavailable,
                            glimpseLocation);
                    glimpse.addComponentDetails(componentDetails);
                }


                // A TreeSet keeps sliver type names sorted. Only named sliver types are added, so
                // a node whose sliver types all lack a name is treated as having none below.
                final Set<String> sliverTypeNames = new TreeSet<>();
                if (n.getSliverTypes() != null) {
                    for (final SliverType sliverType : n.getSliverTypes()) {
                        if (sliverType.getName() != null)
                            sliverTypeNames.add(sliverType.getName());

                        // Reset for each sliver type. If several disk images are marked default,
                        // the last one in the list is kept.
                        String oneDefaultDiskImageId = null;

                        if (sliverType.getDiskImages() != null) {
                            // Every disk image is merged into the glimpse together with its sliver
                            // type name, whether or not it is the default and whether or not it
                            // has a name.
                            for (DiskImage diskImage : sliverType.getDiskImages()) {
                                // isDefault() returns a Boolean, so the null check guards the
                                // unboxing; an image without a name never becomes the default id.
                                if (diskImage.isDefault() != null && diskImage.isDefault() && diskImage.getName() != null) {
                                    oneDefaultDiskImageId = diskImage.getName();
                                }
                                // TODO:: check attributes name, url, description, version, os

                                glimpse.mergeDiskImage(
                                        diskImage.getName(),
                                        diskImage.getUrl(),
                                        diskImage.getDescription(),
                                        diskImage.getVersion(),
                                        diskImage.getOs(),
                                        sliverType.getName()
                                );
                            }
                        }

                        // process sliver type
                        if (sliverType.getName() != null) {
                            // Links the sliver type to the node's filtered hardware types and to
                            // the default disk image found above, which may be null.
                            glimpse.mergeSliverTypeInfo(sliverType.getName(), hwTypeNamesForServerGlimpse, oneDefaultDiskImageId);
                        }
                    }
                }

                // nodes without sliver type: register their hardware types without disk image
                if (sliverTypeNames.isEmpty()) {
                    // Keeps the hardware types of such nodes visible in the glimpse even though no
                    // sliver type refers to them.
                    glimpse.addNoSliverHardwareType(hwTypeNamesForServerGlimpse);
                }

                try {
                    // Logs the per-node decision as available/total pairs, with a cleared flag
                    // shown as 0. The arguments are evaluated even when debug is off. The
                    // surrounding try keeps a formatting failure, such as one caused by a null
                    // hardware type list, from stopping this node's count.
                    LOG.debug(String.format("Counting \"%s\" of hwType \"%s\" exc=%s, as raw=%d/%d vm=%d/%d",
                            friendlyName(n),
                            n.getHardwareTypes().stream().map(HardwareType::getName).collect(Collectors.joining("\" and \"")),
                            n.getExclusive(),
                            (doCountRaw ? curCountRaw : 0),
                            (doCountRawTotal ? curCountRawTotal : 0),
                            (doCountVm ? curCountVm : 0),
                            (doCountVmTotal ? curCountVmTotal : 0)
                            ));
                } catch (Exception e) {
                    LOG.error("Error while printing debug info. Will be ignored. " + e.getMessage());
                }

                // Per-hardware-type counts use the filtered names. For example, a raw node with
                // types pc and d430 on an emulab server adds 1 available and 1 total to d430 only.
                if (doCountRaw) {
                    builder.incCountRaw(curCountRaw);
                    for (String hwType : hwTypeNamesForServerGlimpse) {
                        builder.incAvailableForHwType(hwType, curCountRaw);
                    }
                }
                if (doCountRawTotal) {
                    builder.incCountRawTotal(curCountRawTotal);
                    for (String hwType : hwTypeNamesForServerGlimpse) {
                        builder.incTotalForHwType(hwType, curCountRawTotal);
                    }
                }
                if (doCountVm)
                    builder.incCountVm(curCountVm);
                // The total is raised to the available count when it is lower. Example: 45 slots
                // on a server whose maximum is 40 records a warning and adds 45 to the VM total.
                if (doCountVmTotal) {
                    if (curCountVm > curCountVmTotal) {
                        LOG.warn("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ") -> Will fix by updating max");
                        builder.addCountWarning("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ")");
                        curCountVmTotal = curCountVm;
                    }
                    builder.incCountVmTotal(curCountVmTotal);
                }

                // A counted node adds 1 unless curCount was set. A skipped node records its
                // unfiltered hardware type names as implicitly skipped and raises skippedCount by
                // one, whatever its slot value.
                if (doCount) {
                    builder.addCountedHwTypes(hwTypeNames);
                    builder.incCount(curCount == null ? 1 : curCount);
                } else {
                    builder.addImplicitSkippedHwTypes(hwTypeNames);
                    builder.incSkippedCount();
                }

                // The total can be kept while count is dropped. An unavailable raw node, for
                // example, ends up both in countTotal and in the skipped figures.
                if (doCountTotal)
                    builder.incCountTotal(curCount == null ? 1 : curCount);
            } catch (Throwable e) {
                // Any Throwable, Errors included, loses only this node. Glimpse and builder
                // entries already added for it before the failure remain.
                ownLOG.warn("Something went wrong while trying to count a node. This error can be ignored but it might cause a bad count.", e);
                LOG.warn("Something went wrong while trying to count a node. This error can be ignored but it might cause a bad count.", e);
            }
        }

        // When both raw machines and VMs were counted, count is reduced to the raw count. Example:
        // 2 raw nodes and a VM host with 10 slots give count 12, countRaw 2 and countVm 10, and
        // count becomes 2.
        if (builder.getCount() > builder.getCountRaw() && builder.getCountRaw() > 0 && builder.getCountVm() > 0) {
            LOG.info("           Automatic summary count fixup: " + builder.getCount() + " -> " + builder.getCountRaw() + " (countRaw=" + builder.getCountRaw() + " countVm=" + builder.getCountVm() + ")");
            builder.setCount(builder.getCountRaw());
        }
        // When nothing was counted but VMs were found, count takes the VM count, so 0 raw and 8
        // VMs give count 8. This happens on emulab or instageni servers, where VM nodes are kept
        // out of count.
        if (builder.getCount() == 0 && builder.getCountRaw() == 0 && builder.getCountVm() > 0) {
            LOG.info("           Automatic summary count fixup: 0 -> " + builder.getCountVm());
            builder.setCount(builder.getCountVm());
        }

        LOG.info("           Counted Hardware Types: " + builder.getCountedHwTypes());
        LOG.info("Implicitly Skipped Hardware Types: " + builder.getImplicitSkippedHwTypes());
        LOG.info("Explicitly Skipped Hardware Types: " + builder.getExplicitSkippedHwTypes());
        LOG.debug("Advertisement RSpec nodes have available: " + debugHasAvailable);
        LOG.debug("Advertisement RSpec nodes have exclusive: " + debugExclusive + (debugExclusive ? " hasTrue=" + debugExclusiveTrue + " hasFalse=" + debugExclusiveFalse : ""));
        LOG.info("Result count=" + builder.getCount()
                + " countTotal=" + builder.getCountTotal()
                + " skippedCount=" + builder.getSkippedCount());
        LOG.info("Result count raw " + builder.getCountRaw() + " of " + builder.getCountRawTotal());
        LOG.info("Result count  VM " + builder.getCountVm() + " of " + builder.getCountVmTotal());

        // openflow
        List<? extends OpenflowDataPath> openflowDataPaths = modelRspec.getOpenflowDataPaths();
        // Each datapath with a dpid adds to count and to both openflow figures but leaves
        // countTotal unchanged. These additions come after the fixups above, so the fixups never
        // reduce them.
        for (final OpenflowDataPath dp : openflowDataPaths) {
            if (dp.getDpid() != null) {
                builder.incCount();
                builder.incCountOpenflow();
                builder.incCountOpenflowTotal();
            }
        }
        LOG.info("Result count  openflow " + builder.getCountOpenflow() + " of " + builder.getCountOpenflowTotal());

        // hardwareTypeInfo
        {
            // Optional hardware type descriptions are copied into the glimpse with their string
            // links turned into URIs. An invalid link only logs a warning and becomes null, and
            // the rest of the entry is kept.
            final HardwareTypeInfo hardwareTypeInfo = modelRspec.getHardwareTypeInfo();
            if (hardwareTypeInfo != null) {
                URI htmlOverview;
                try {
                    htmlOverview = (hardwareTypeInfo.getHtmlOverview() == null ? null : new URI(hardwareTypeInfo.getHtmlOverview()));
                } catch (URISyntaxException e) {
                    LOG.warn("Invalid URI in hardwaretypeinfo overview: " + hardwareTypeInfo.getHtmlOverview());
                    htmlOverview = null;
                }
                List<ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry> entries = new ArrayList<>();
                for (final HardwareTypeInfo.HardwareTypeInfoEntry ee : hardwareTypeInfo.getHardwareTypeInfoEntries()) {
                    URI eHtmlDescription;
                    try {
                        eHtmlDescription = (ee.getHtmlDescription() == null ? null : new URI(ee.getHtmlDescription()));
                    } catch (URISyntaxException e) {
                        LOG.warn("Invalid URI in hardwaretypeinfo entry: " + ee.getHtmlDescription());
                        eHtmlDescription = null;
                    }
                    ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry e = new ServerGlimpse.AdvertisementInfo.HardwareTypeInfo.HardwareTypeInfoEntry(
                            ee.getName(), ee.getHrn(), ee.getTextDescription(), eHtmlDescription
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
        }

        // routable addresses
        builder.setCountIpv4(-1);
        // -1 marks an unknown IPv4 figure. The advertisement's values replace it only when
        // present, and countsToServerGlimpse skips figures below 0.
        builder.setCountIpv4Total(-1);

        if (modelRspec.getRoutableAddressesAvailable() != null) {
            builder.setCountIpv4(modelRspec.getRoutableAddressesAvailable());
        }
        if (modelRspec.getRoutableAddressesConfigured() != null) {
            builder.setCountIpv4Total(modelRspec.getRoutableAddressesConfigured());
        }
        LOG.info("Result count  IPv4 " + builder.getCountIpv4() + " of " + builder.getCountIpv4Total());


        // The statistics are built first because countsToServerGlimpse reads the per-hardware-type
        // pairs from the built object.
        final RSpecStatistics stats = builder.create();
        LOG.info("Result countPerHwType hwTypes.keys= " + stats.getHwCountKeys());


        countsToServerGlimpse(stats, glimpse, isAvailableAdvertisement);

        return new Pair<>(stats, glimpse);
    }

    /**
     * Last-resort count from a plain string parse. count and countTotal both equal the number of
     * nodes found, the raw and VM figures are 0, and the result carries a warning and an error
     * saying the counts are not correct. XML that is not well formed or not valid, or a null node
     * list, throws a RuntimeException, which the string-based make catches.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> makeUsingFallback(@Nonnull final String rspec,
                                                            boolean isAvailableAdvertisement,
                                                            @Nonnull final Server targetServer,
                                                            @Nullable final Timestamp timeStamp) {
        final BasicStringRspec stringRspec = new BasicStringRspec(rspec);
        if (stringRspec == null) {
            throw new RuntimeException("Failed to create stringRspec");
        }
        if (!stringRspec.isWellFormed()) {
            throw new RuntimeException("RSpec is not well formed XML");
        }
        if (!stringRspec.isValidRspec()) {
            throw new RuntimeException("RSpec is not valid XML");
        }

        final List<BasicStringRspec.BasicNodeInfo> nodeInfos = stringRspec.getBasicNodeInfo();
        if (nodeInfos == null) {
            throw new RuntimeException("Created stringRspec has null nodeInfos list");
        }

        final RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();
        final ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        // Each node found counts once in both figures, and none is reported as skipped.
        builder.setCount(nodeInfos.size()); //TODO: this is not correct. Some nodes might not be counted as they are not available, or some nodes might represent multiple servers, or a node might represent only part of a server.
        builder.setCountTotal(nodeInfos.size()); // this is not corrrect: total always counts for all
        builder.setSkippedCount(0);

        builder.setCountRaw(0);
        builder.setCountRawTotal(0);
        builder.setCountVm(0);
        builder.setCountVmTotal(0);

        builder.addCountWarning("BasicStringRspec parsing fallback used. Counts will not be correct.");
        builder.addCountError("BasicStringRspec parsing fallback used. Counts will not be correct.");

        final RSpecStatistics stats = builder.create();
        countsToServerGlimpse(stats, glimpse, isAvailableAdvertisement);
        return new Pair<>(stats, glimpse);
    }

    /**
     * Parses the text into a basic model and delegates to the model-based make. Any Throwable from
     * parsing or counting triggers makeUsingFallback. If that also throws, count and countTotal
     * become -1 with a warning and an error, and countsToServerGlimpse is not run, so the glimpse
     * holds only the server and timestamp.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(@Nonnull final String rspec,
                                                            boolean isAvailableAdvertisement,
                                                            @Nonnull final Server targetServer,
                                                            @Nullable final Timestamp timeStamp) {
        try {
            AdvertisementRspecSource rspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
            final ModelRspec modelRspec = rspecSource.getModelRspec();
            if (modelRspec == null) {
                throw new RuntimeException("Failed to create modelRspec");
            }
            if (modelRspec.getNodes() == null) {
                throw new RuntimeException("Created modelRspec has null node list");
            }
            LOG.debug("Advertisement RSpec node count=" + modelRspec.getNodes().size() + "  link count=" + modelRspec.getLinks().size());
            return make(modelRspec, isAvailableAdvertisement, targetServer, timeStamp);
        } catch (Throwable t) {
            // The class logger receives the full stack trace, while LOG receives only the message.
            ownLOG.error("Error counting in Advertisement RSpec. Falling back to BasicStringRspec method.\n", t);

            LOG.error("\nError counting in Advertisement RSpec (" + t.getMessage() + "). Falling back to BasicStringRspec method.");
            // fallback to fallback
            try {
                return makeUsingFallback(rspec, isAvailableAdvertisement, targetServer, timeStamp);
            } catch (Throwable t2) {
                ownLOG.error("Error counting using fallback, in Advertisement RSpec\n", t2);
                LOG.error("\nError counting in Advertisement RSpec (" + t2.getMessage() + "). Both ModelRspec and BasicStringRspec methods failed.");

                final RSpecStatisticsBuilder builder = new RSpecStatisticsBuilder();
                final ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
                glimpse.setServer(targetServer);
                glimpse.setAdvertisementTimestamp(timeStamp);

                // -1 in count and countTotal marks that no count was made.
                builder.setCount(-1);
                builder.setCountTotal(-1);
                builder.addCountWarning("Error counting using fallback. No count done.");

                builder.addCountError("Error counting using fallback. No count done.");

                return new Pair<>(builder.create(), glimpse);
            }
        }
    }

    /**
     * Copies the counts into the glimpse. For a full advertisement, each counted object gets its
     * total and available values together, and each hardware type gets its pair. An available-only
     * advertisement lists only available nodes, so for RAW_PC, VM and each hardware type only the
     * AVAILABLE scope is set from it. ANY always receives both countTotal and count.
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

        // IPv4 and openflow use -1 for unknown. The available scope is written when either figure
        // is known, so with 16 configured and availability unknown, the glimpse gets -1 as
        // available and 16 under ALL.
        if (res.getCountIpv4() >= 0 || res.getCountIpv4Total() >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.AVAILABLE, res.getCountIpv4());
            if (res.getCountIpv4Total() >= 0) {
                glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.ALL, res.getCountIpv4Total());
            }
        }

        if (res.getCountOpenflow() >= 0 || res.getCountOpenflowTotal() >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.AVAILABLE, res.getCountOpenflow());
            if (res.getCountOpenflowTotal() >= 0) {
                glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.ALL, res.getCountOpenflowTotal());
            }
        }
    }

    /**
     * Lists hardware types that mark a node to be dropped from every count. Matching ignores case,
     * and any name that starts with interconnect in any case also matches. On a match, make
     * records the type as explicitly skipped.
     */
    private boolean mustIgnoreNode(RspecNode n, String hwTypeName, Server targetServer) {
        if (hwTypeName == null) {
            return false;
        }
        if (hwTypeName.equalsIgnoreCase("switch")
                || hwTypeName.equalsIgnoreCase("SWITCHPORT")
                || hwTypeName.equalsIgnoreCase("ipv4")
                || hwTypeName.equalsIgnoreCase("orca-iscsi-luns")
                || hwTypeName.equalsIgnoreCase("orca-transit-net-vlan")
                || hwTypeName.equalsIgnoreCase("xcvr2450")
                || hwTypeName.equalsIgnoreCase("flex900")
                || hwTypeName.equalsIgnoreCase("80211")
                || hwTypeName.toLowerCase().startsWith("interconnect")
                ) {
            return true;
        }
        return false;
    }

    /**
     * Decides which names stay out of the glimpse and the per-hardware-type counts. Only emulab
     * and instageni servers, whose type is compared after trimming and ignoring case, drop names.
     * The name is trimmed but compared with case, so "PC" is kept while "pc " and "pcvm2" are
     * dropped, and a null name is always dropped.
     */
    public boolean mustExcludeHardwareTypeFromServerGlimpse(RspecNode n, String hardwareType, Server server) {
        if (hardwareType == null)
            return true;

        String hardwareTypeToCheck = hardwareType.trim();

        if (server.getServerType() != null && (server.getServerType().trim().equalsIgnoreCase("emulab") || server.getServerType().trim().equalsIgnoreCase("instageni"))) {
            if (hardwareTypeToCheck.equals("pc"))
                return true;
            if (hardwareTypeToCheck.equals("vm"))
                return true;
            if (hardwareTypeToCheck.equals("pcvm"))
                return true;
            if (hardwareTypeToCheck.equals("delay"))
                return true;
            if (hardwareTypeToCheck.equals("lan"))
                return true;
            if (hardwareTypeToCheck.startsWith("pcvm"))
                return true;
            if (hardwareTypeToCheck.startsWith("delay-"))
                return true;
            if (hardwareTypeToCheck.startsWith("bridge-"))
                return true;
            if (hardwareTypeToCheck.startsWith("bridge"))
                return true;
            if (hardwareTypeToCheck.endsWith("-vm"))
                return true;
        }
        return false;
    }

    /**
     * Returns true for VM host types whose slot value is counted as VMs. Every check except the
     * vmhost prefix ignores case, and the plain vm name counts only for one specific URN TLD. The
     * name must not be null, and for vm the server's URN TLD must not be null either.
     */
    public boolean mustCountVmTypeSlots(RspecNode n, String hwTypeName, Server targetServer) {
        if (hwTypeName.equalsIgnoreCase("orca-vm-cloud")) {
            return true;
        }
        if (hwTypeName.equalsIgnoreCase("pcvm")) {
            return true;
        }
        if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam")) {
            return true;
        }
        if (hwTypeName.startsWith("vmhost")) {
            return true;
        }
        if (hwTypeName.equalsIgnoreCase("docker_cluster")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the per-host VM maximum. Server checks run first, so on the two listed testbeds
     * every VM type gets 40 and on instageni every VM type gets 100, whatever its name. Otherwise
     * the hardware type selects a fixed number, and an unknown type uses the slot value itself,
     * which makes the total equal the available count.
     */
    public int getTotalVmCountPerNode(int curCountVm, RspecNode n, String hwTypeName, Server targetServer) {
        // hard-coded maximum total vm count per host
        if ((targetServer.getUrnTld().equals("wall2.ilabt.zalbera.be") || targetServer.getUrnTld().equals("wall1.ilabt.zalbera.be"))) {
            return 40;
        } else if (targetServer.isServerType("instageni")) {

            // hard-coded total vm count of 100
            // TODO: should depend on server -> maybe put in config file somehow?
            return 100;
        } else if (hwTypeName.equalsIgnoreCase("orca-vm-cloud")) {
            return 52;
        } else if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam")) {
            return 40;
        } else if (hwTypeName.equalsIgnoreCase("vmhost-type1-vm")) {
            return 70;
        } else if (hwTypeName.equalsIgnoreCase("docker_cluster")) {
            return 20;
        } else {
            return curCountVm;
        }
    }

    /**
     * VM hosts on emulab and instageni servers are kept out of count and countTotal; every other
     * server type includes them.
     */
    public boolean includeVmCountInTotal(RspecNode n, String hwTypeName, Server targetServer) {
        if (targetServer.isServerType("emulab"))
            return false;

        if (targetServer.isServerType("instageni"))
            return false;

        return  true;
    }

    /**
     * A node is a VM host when it is explicitly non-exclusive or its type is orca-vm-cloud. A null
     * exclusive value alone does not make it one.
     */
    public boolean isVm(RspecNode n, String hwTypeName, Server targetServer) {
        // sliceable nodes are VMs
        if (Objects.equals(n.getExclusive(), Boolean.FALSE)) {
            return true;
        }

        if ("orca-vm-cloud".equalsIgnoreCase(hwTypeName)) {
            return true;
        }

        return false;
    }

    /**
     * Name used in the per-node debug line: the component name, otherwise the resource name from
     * the component id, otherwise null.
     */
    private String friendlyName(RspecNode node) {

        if (node.getComponentName() != null) {
            return node.getComponentName();
        }
        if (node.getComponentId() != null) {
            return node.getComponentId().getResourceName();
        }
        return null;
    }

}
