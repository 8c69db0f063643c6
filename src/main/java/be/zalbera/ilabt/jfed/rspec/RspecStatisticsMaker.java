/*
 * Counts the resources in a parsed RSpec advertisement and turns the counts into a
 * ServerGlimpseBuilder. The string entry point parses the advertisement and calls the model-based
 * make; if that throws, it tries a coarse string-based fallback, and if that also throws it
 * returns counts of -1. The model-based make walks every node, decides per hardware type whether
 * the node counts as a raw machine, as VM slots or not at all, and adds location, sliver type and
 * disk image details to the glimpse. After the node loop it adjusts the summary count and adds
 * openflow datapaths and routable IPv4 figures. Each path ends in countsToServerGlimpse, which
 * copies the statistics into the builder's counts.
 */
package be.zalbera.ilabt.jfed.rspec;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RspecStatisticsMaker {
    /**
     * Class-wide logger. Several warnings and errors are written both here and to the instance
     * logger, so they also appear when a caller supplies its own logger.
     */
    private static final Logger ownLOG = LoggerFactory.getLogger(RspecStatisticsMaker.class);
    private final Logger LOG;

    public RspecStatisticsMaker() {
        this(ownLOG);
    }

    /**
     * Lets a caller route this instance's output into its own logger; the main count messages go
     * only to this logger, not to ownLOG.
     */
    public RspecStatisticsMaker(Logger LOG) {
        this.LOG = LOG;
    }

    public static Logger getOwnLOG() {
        return ownLOG;
    }

    /**
     * Inner non-static class, so an instance needs an enclosing RspecStatisticsMaker. Every int
     * field starts at -1, meaning not computed. The IPv4 and openflow fields are only filled by
     * the model-based make, so the other paths leave them at -1.
     */
    public class RSpecStatistics {
        /**
         * Set when a node's count or location had to be repaired, and by both fallback paths;
         * countErrors is set only by the fallback paths.
         */
        public boolean countWarnings = false;
        public boolean countErrors = false;
        /**
         * count counts usable units; countTotal also includes unavailable nodes, but not ignored
         * hardware types or VM slots that are excluded from the total.
         */
        public int count = -1;
        public int countTotal = -1;
        public int countRaw = -1;
        public int countIpv4 = -1;
        public int countOpenflow = -1;
        public int countVm = -1;
        public int countRawTotal = -1;
        public int countVmTotal = -1;
        public int countIpv4Total = -1;
        public int countOpenflowTotal = -1;
        /**
         * Counts nodes, not units: a skipped node with 10 type slots still adds 1 here.
         */
        public int skippedCount = -1;
        @Nonnull
        public final Set<String> explicitSkippedHwTypes = new HashSet<>();
        @Nonnull
        public final Set<String> implicitSkippedHwTypes = new HashSet<>();
        @Nonnull
        public final Set<String> countedHwTypes = new HashSet<>();
    }

    /**
     * Heuristics
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(
            @Nonnull ModelRspec modelRspec,
            boolean isAvailableAdvertisement,
            @Nonnull Server targetServer,
            @Nullable Timestamp timeStamp) {
        // These flags make each kind of location debug message appear at most once per call.
        boolean debugReportedNodeWithoutLocation = false;
        boolean debugReportedNodeWithLocation = false;
        boolean debugReportedNodeWithLocationError = false;
        final RSpecStatistics res = new RSpecStatistics();
        ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        boolean debugHasAvailable = false;
        boolean debugExclusive = false;
        boolean debugExclusiveTrue = false;
        boolean debugExclusiveFalse = false;

        // Only these counters are reset before the node loop; openflow and IPv4 counters are set
        // after it.
        res.count = 0;
        res.countTotal = 0;
        res.skippedCount = 0;
        res.countRaw = 0;
        res.countRawTotal = 0;
        res.countVm = 0;
        res.countVmTotal = 0;

        for (RspecNode n : modelRspec.getNodes()) {
            // Any Throwable thrown while handling this node is caught at the end of the loop, so
            // only this node's contribution is lost.
            try { // a single buggy node must not terminate the whole advertisement count!
                // In an available-only advertisement, a node marked unavailable adds 1 to
                // countTotal and is left out of the glimpse and all other counters.
                if (isAvailableAdvertisement && Objects.equals(n.getAvailable(), false)) {
                    LOG.warn("We requested only available nodes, but got a node that was not available. The node will be ignored. component_id=" + n.getComponentId());
                    res.countTotal++;
                    continue;
                }
                if (n.getComponentManagerId() != null) {
                    glimpse.addComponentManagerId(n.getComponentManagerId().getValue());
                }

                // These flags feed only the summary debug lines logged after the loop.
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

                // By default a node counts once, as one raw machine, in both the available and
                // total figures; the hardware type loop below can clear these flags or switch the
                // node to VM slot counting.
                boolean doCount = true;
                boolean doCountTotal = true;
                // Stays null unless a VM hardware type with type slots sets it; null makes the
                // node add 1 to count and countTotal.
                Integer curCount = null;
                boolean doCountRaw = true;
                boolean doCountRawTotal = true;
                boolean doCountVm = true;
                boolean doCountVmTotal = true;
                int curCountRaw = 1;
                int curCountRawTotal = 1;
                int curCountVm = 0;
                int curCountVmTotal = 0;

                // An unavailable node still adds to the totals, but not to the available counts.
                if (Objects.equals(n.getAvailable(), false)) {
                    doCount = false;
                    doCountVm = false;
                    doCountRaw = false;
                    // openflow never needs to be counted here, because the field is called dpid, not component_id
                }

                // Collects every non-null hardware type name of the node, whether ignored or not,
                // for the counted and skipped name sets.
                Set<String> hwTypeNames = new HashSet<>();
                if (n.getHardwareTypes() != null)
                    for (HardwareType hwType : n.getHardwareTypes()) {
                        String hwTypeName = hwType.getName();

                        if (hwTypeName != null) hwTypeNames.add(hwTypeName);

                        // An ignored hardware type clears every flag. A VM hardware type with type
                        // slots that comes later in the same node does not set them back.
                        if (hwTypeName != null && mustIgnoreNode(n, hwTypeName, targetServer)) {
                            doCount = false;
                            doCountTotal = false;
                            doCountVm = false;
                            doCountRaw = false;
                            doCountVmTotal = false;
                            doCountRawTotal = false;

                            // Recorded per hardware type, so a node with two ignored types adds
                            // both names.
                            res.explicitSkippedHwTypes.add(hwTypeName);
                        }

                        // Checked for every hardware type, including one whose name is null. A VM
                        // type moves the node from raw counting to slot counting, so raw flags are
                        // cleared even when no type slots are given.
                        if (isVm(n, hwTypeName, targetServer)) {
                            // it is a VM hardware type
                            doCountRaw = false;
                            doCountRawTotal = false;

                            if (hwType.hasTypeSlots() && (hwType.getTypeSlotsInt() != null)) {
                                if (mustCountVmTypeSlots(n, hwTypeName, targetServer))
                                    // the node contains X times hwTypeName
                                {
                                    // Several hardware types with slots on one node do not add up:
                                    // the last one wins, and a different earlier value only causes
                                    // a warning.
                                    if (curCount != null && (hwType.getTypeSlotsInt().intValue() != curCount.intValue())) {
                                        ownLOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                        LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                    }
                                    curCount = hwType.getTypeSlotsInt();
                                    curCountVm = hwType.getTypeSlotsInt();

                                    // A negative slot value is treated as 0, so the node adds
                                    // nothing to count and countVm for this type.
                                    if (curCount < 0 || curCountVm < 0) {
                                        // negative counts should not be possible
                                        LOG.warn("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + curCount + " " + " (will consider this 0!)");
                                        curCount = 0;
                                        curCountVm = 0;
                                        res.countWarnings = true;
                                    }

                                    // the available VM count is the provided type_slot.
                                    // The total VM count we select here to be the maximum possible VM count on this node.
                                    curCountVmTotal = getTotalVmCountPerNode(curCountVm, n, hwTypeName, targetServer);

                                    // Example: a non-exclusive pcvm node with 5 type slots, on a
                                    // server matching no special rule, gets curCount 5 and
                                    // curCountVmTotal 5; includeVmCountInTotal is true, so count
                                    // and countTotal both grow by 5 if the node is available. If
                                    // an earlier hardware type was ignored, doCountTotal is
                                    // already false and the node stays out of both.
                                    if (doCountTotal && includeVmCountInTotal(n, hwTypeName, targetServer)) {
                                        // This re-enables doCount even if an earlier hardware type
                                        // cleared it, as long as doCountTotal is still true and
                                        // the node is not marked unavailable.
                                        doCount = !Objects.equals(n.getAvailable(), false);
                                        doCountTotal = true;
                                    } else {
                                        doCount = false;
                                        doCountTotal = false;
                                    }
                                }
                            }

                        }

                        // Runs for each hardware type. A node with exclusive true never adds VM
                        // counts, whatever its type slots say.
                        if (Objects.equals(n.getExclusive(), true)) {
                            // if exclusive is true, then do not count any virtual machines
                            doCountVm = false;
                            doCountVmTotal = false;

                        }

                    }

                // Only these filtered names go into the glimpse's component, sliver type and
                // no-sliver records; the counters use the unfiltered hwTypeNames.
                final Set<String> hwTypeNamesForServerGlimpse =
                        hwTypeNames.stream()
                                .filter(Objects::nonNull)
                                .filter(hwTypeName -> !mustExcludeHardwareTypeFromServerGlimpse(n, hwTypeName, targetServer))
                                .collect(Collectors.toSet());

                // Nodes without a component id add no component details, but their sliver types
                // and disk images are still merged below.
                if (n.getComponentId() != null) {
                    final boolean unavailable = Objects.equals(n.getAvailable(), Boolean.FALSE);
                    ServerGlimpse.AdvertisementInfo.ComponentDetails.Location glimpseLocation;
                    if (n.getLocation() != null) {
                        final NodeLocation rspecLocation = n.getLocation();
                        try {
                            // A null latitude or longitude becomes a null coordinate. Text that
                            // Double.parseDouble cannot read throws NumberFormatException, handled
                            // below.
                            glimpseLocation = new ServerGlimpse.AdvertisementInfo.ComponentDetails.Location(
                                    rspecLocation.getCountry(),
                                    rspecLocation.getLatitude() == null ?
                                            null : Double.parseDouble(rspecLocation.getLatitude()),
                                    rspecLocation.getLongitude() == null ?
                                            null : Double.parseDouble(rspecLocation.getLongitude())
                            );
                            if (LOG.isDebugEnabled()) {
                                if (!debugReportedNodeWithLocation) {
                                    LOG.debug("Saw a node with node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                                }
                                debugReportedNodeWithLocation = true;
                            }
                        } catch (NumberFormatException e) {
                            // A bad coordinate drops the whole location: the node is still added
                            // with a null location, and the result is flagged as having warnings.
                            res.countWarnings = true;
                            if (LOG.isDebugEnabled()) {
                                if (!debugReportedNodeWithLocationError) {
                                    LOG.debug("Failed to parse location from rspec node location lat=\"" + rspecLocation.getLatitude() + "\" lng=\"" + rspecLocation.getLongitude() + "\" id=\"" + n.getComponentId() + "\" (this is only reported once)", e);
                                }
                                debugReportedNodeWithLocationError = true;
                            }
                            glimpseLocation = null;
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            if (!debugReportedNodeWithoutLocation) {
                                LOG.debug("Saw a node without node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                            }
                            debugReportedNodeWithoutLocation = true;
                        }
                        glimpseLocation = null;
                    }
                    // A node counts as available here unless it is explicitly marked unavailable;
                    // a null availability counts as available.
                    final ServerGlimpse.AdvertisementInfo.ComponentDetails componentDetails = new ServerGlimpse.AdvertisementInfo.ComponentDetails(
                            n.getComponentId().getValue(),
                            new ArrayList<>(hwTypeNamesForServerGlimpse),
                            !unavailable,
                            glimpseLocation);
                    glimpse.addComponentDetails(componentDetails);
                }

                //=== SliverType in node ===
                Set<String> sliverTypeNames = new TreeSet<>();
                if (n.getSliverTypes() != null)
                    for (SliverType sliverType : n.getSliverTypes()) {

                        if (sliverType.getName() != null)
                            sliverTypeNames.add(sliverType.getName());

                        // If several disk images are marked default, the last one seen wins.
                        String oneDefaultDiskImageId = null;
                        if (sliverType.getDiskImages() != null)
                            for (DiskImage diskImage : sliverType.getDiskImages()) {
                                if (diskImage.isDefault() != null && diskImage.isDefault() &&
                                        diskImage.getName() != null)
                                    oneDefaultDiskImageId = diskImage.getName();

                                // Every disk image is merged, default or not, even when its name
                                // is null.
                                glimpse.mergeDiskImage(
                                        diskImage.getName(),
                                        diskImage.getUrl(),
                                        diskImage.getDescription(),
                                        diskImage.getVersion(),
                                        diskImage.getOs(),
                                        sliverType.getName()
                                );
                            }

                        // Sliver types without a name add their disk images but get no sliver type
                        // record.
                        if (sliverType.getName() != null)
                            glimpse.mergeSliverTypeInfo(
                                    sliverType.getName(),
                                    hwTypeNamesForServerGlimpse,
                                    oneDefaultDiskImageId);
                    }
                // Covers both a null sliver type list and one whose entries all have null names.
                if (sliverTypeNames.isEmpty()) {
                    glimpse.addNoSliverHardwareType(hwTypeNamesForServerGlimpse);
                }

                try {
                    // The message is built before LOG.debug is called, so this try keeps any
                    // failure while building it from losing the node's counts.
                    LOG.debug(String.format("Counting \"%s\" of hwType \"%s\" exc=%s, as raw=%d/%d vm=%d/%d",
                            friendlyName(n),
                            n.getHardwareTypes().stream().map(HardwareType::getName).collect(Collectors.joining("\" and \"")),
                            n.getExclusive(),
                            doCountRaw ? curCountRaw : 0,
                            doCountRawTotal ? curCountRawTotal : 0,
                            doCountVm ? curCountVm : 0,
                            doCountVmTotal ? curCountVmTotal : 0));

                } catch (Exception e) {
                    // this should never happen, but if it does, it can be ignored.
                    LOG.error("Error while printing debug info. Will be ignored. " + e.getMessage());
                }


                // Example: an exclusive node of a plain hardware type adds 1 to countRaw and
                // countRawTotal and 0 to the VM counters, since curCountVm stays 0.
                if (doCountRaw) res.countRaw += curCountRaw;
                if (doCountRawTotal) res.countRawTotal += curCountRawTotal;
                if (doCountVm) res.countVm += curCountVm;
                if (doCountVmTotal) {
                    // The total may not be below the available count: 12 slots available with a
                    // fixed maximum of 10 adds 12 to countVmTotal.
                    if (curCountVm > curCountVmTotal) {
                        LOG.warn("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ") -> Will fix by updating max");
                        curCountVmTotal = curCountVm;
                    }
                    res.countVmTotal += curCountVmTotal;
                }

                // A VM node with slots adds its slot count; any other node adds 1.
                if (doCount) {
                    res.countedHwTypes.addAll(hwTypeNames);
                    res.count += (curCount == null ? 1 : curCount);
                } else {
                    res.implicitSkippedHwTypes.addAll(hwTypeNames);
                    res.skippedCount++;
                }

                if (doCountTotal) {
                    res.countTotal += (curCount == null ? 1 : curCount);
                }
            } catch (Throwable t) {
                ownLOG.warn("Something went wrong while trying to count a node. This error can be ignored " +
                                "but it might cause a bad count.",
                        t);
                LOG.warn("Something went wrong while trying to count a node. This error can be ignored but it might cause a bad count.",
                        t);
            }
        }

        // If count exceeds the raw count while both raw and VM counts are present, count is
        // lowered to countRaw. Example: count 12, countRaw 10, countVm 8 gives count 10.
        if (res.count > res.countRaw &&
                res.countRaw > 0 &&
                res.countVm > 0) {
            LOG.info("           Automatic summary count fixup: " + res.count + " -> " + res.countRaw + " (countRaw=" + res.countRaw + " countVm=" + res.countVm + ")");
            res.count = res.countRaw;
        }
        // When no raw machines were counted but VM slots were, count takes the VM count, for
        // example 0 becomes 8.
        if (res.count == 0 &&
                res.countRaw == 0 &&
                res.countVm > 0) {
            LOG.info("           Automatic summary count fixup: 0 -> " + res.countVm);
            res.count = res.countVm;
        }


        LOG.info("           Counted Hardware Types: " + res.countedHwTypes);
        LOG.info("Implicitly Skipped Hardware Types: " + res.implicitSkippedHwTypes);
        LOG.info("Explicitly Skipped Hardware Types: " + res.explicitSkippedHwTypes);
        LOG.debug("Advertisement RSpec nodes have available: " + debugHasAvailable);
        LOG.debug("Advertisement RSpec nodes have exclusive: " + debugExclusive +
                (debugExclusive ? (" hasTrue=" + debugExclusiveTrue + " hasFalse=" + debugExclusiveFalse) : ""));
        LOG.info("Result count=" + res.count + " countTotal=" + res.countTotal + " skippedCount=" + res.skippedCount);
        LOG.info("Result count raw " + res.countRaw + " of " + res.countRawTotal);
        LOG.info("Result count  VM " + res.countVm + " of " + res.countVmTotal);


        // Openflow datapaths are counted after the count adjustments above, and add to count but
        // not to countTotal.
        res.countOpenflow = 0;
        res.countOpenflowTotal = 0;
        List<? extends OpenflowDataPath> openflowDataPaths = modelRspec.getOpenflowDataPaths();
        for (OpenflowDataPath dp : openflowDataPaths) {
            // A datapath without a DPID adds nothing to any counter.
            if (dp.getDpid() != null) {
                // it is technically possible to give <openflow> nodes without a DPID...
                // so those should not be counted
                res.count++;

                res.countOpenflow++;
                res.countOpenflowTotal++;
            }
        }
        LOG.info("Result count  openflow " + res.countOpenflow + " of " + res.countOpenflowTotal);

        // -1 stays when the advertisement gives no figure, and countsToServerGlimpse then skips
        // that figure.
        res.countIpv4 = -1;
        res.countIpv4Total = -1;
        if (modelRspec.getRoutableAddressesAvailable() != null) {
            res.countIpv4 = modelRspec.getRoutableAddressesAvailable();
        }
        if (modelRspec.getRoutableAddressesConfigured() != null) {
            res.countIpv4Total = modelRspec.getRoutableAddressesConfigured();
        }
        LOG.info("Result count  IPv4 " + res.countIpv4 + " of " + res.countIpv4Total);

        // Must run after every counter is final, since it copies the values into the builder.
        countsToServerGlimpse(res, glimpse, isAvailableAdvertisement);

        return new Pair<>(res, glimpse);
    }

    /**
     * Used when the model-based parse fails. It counts nodes from the raw XML and sets no raw, VM,
     * openflow or IPv4 detail; any check failure throws and the caller falls back further.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> makeUsingFallback(
            @Nonnull String rspec, boolean isAvailableAdvertisement,
            @Nonnull Server targetServer,
            @Nullable Timestamp timeStamp) {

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
        // A null list is turned into an exception so the caller reaches its last fallback instead
        // of counting from nothing.
        final List<BasicStringRspec.BasicNodeInfo> nodeInfos = stringRspec.getBasicNodeInfo();
        if (nodeInfos == null) {
            throw new RuntimeException("Created stringRspec has null nodeInfos list");
        }

        final RSpecStatistics res = new RSpecStatistics();
        ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
        glimpse.setServer(targetServer);
        glimpse.setAdvertisementTimestamp(timeStamp);

        // Each node found counts once, available or not. Raw and VM counts are set to zero;
        // openflow and IPv4 stay -1, so they are left out of the glimpse.
        res.count = nodeInfos.size();
        res.countTotal = nodeInfos.size();
        res.skippedCount = 0;
        res.countRaw = 0;
        res.countRawTotal = 0;
        res.countVm = 0;
        res.countVmTotal = 0;
        // we cannot parse anything from the advertisement using this fallback, so only the total counts can be set.

        res.countWarnings = true;
        // Both flags are set, so users of the result can tell it came from the fallback and not
        // from a full count.
        res.countErrors = true;

        countsToServerGlimpse(res, glimpse, isAvailableAdvertisement);

        return new Pair<>(res, glimpse);
    }

    /**
     * Never throws for a bad advertisement: the result is either a full count, a fallback count or
     * a -1 result flagged with errors. A null time stamp is passed on to the builder unchanged.
     */
    public Pair<RSpecStatistics, ServerGlimpseBuilder> make(
            @Nonnull String rspec,
            boolean isAvailableAdvertisement,
            @Nonnull Server targetServer,
            @Nullable Timestamp timeStamp) {
        try {
            // The advertisement is parsed into the basic model type, which gives the node, link
            // and openflow lists used by the model-based make.
            AdvertisementRspecSource rspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
            ModelRspec modelRspec = rspecSource.getModelRspec();
            if (modelRspec == null) {
                throw new RuntimeException("Failed to create modelRspec");
            }
            if (modelRspec.getNodes() == null) {
                throw new RuntimeException("Created modelRspec has null node list");
            }

            // Calling getLinks here means a null link list also leads to the fallback path.
            LOG.debug("Advertisement RSpec node count=" + modelRspec.getNodes().size() + "  link count=" + modelRspec.getLinks().size());

            return make(modelRspec, isAvailableAdvertisement, targetServer, timeStamp);
        } catch (Throwable t) {
            ownLOG.error("Error counting in Advertisement RSpec. Falling back to BasicStringRspec method.\n", t);
            LOG.error("\nError counting in Advertisement RSpec (" + t.getMessage() + "). Falling back to BasicStringRspec method.");

            try {
                return makeUsingFallback(rspec, isAvailableAdvertisement, targetServer, timeStamp);
            } catch (Throwable t2) {
                ownLOG.error("Error counting using fallback, in Advertisement RSpec\n", t2);
                LOG.error("\nError counting in Advertisement RSpec (" + t2.getMessage() + "). Both ModelRspec and BasicStringRspec methods failed.");

                // tried everything, but still nothing has succeeded...
                final RSpecStatistics res = new RSpecStatistics();
                // The glimpse still carries the server and time stamp, but no counts, since
                // countsToServerGlimpse is not called here.
                ServerGlimpseBuilder glimpse = new ServerGlimpseBuilder();
                glimpse.setServer(targetServer);
                glimpse.setAdvertisementTimestamp(timeStamp);

                // -1 means unknown
                res.count = -1;
                // Only count and countTotal are set explicitly; the other counters keep their
                // initial -1 as well.
                res.countTotal = -1;

                res.countWarnings = true;
                res.countErrors = true;

                return new Pair<>(res, glimpse);
            }
        }

    }

    /**
     * The ANY count always gets both total and available values. For raw machines and VMs, a full
     * advertisement gives total and available counts, while an available-only one sets only the
     * available scope.
     */
    private void countsToServerGlimpse(RSpecStatistics res, ServerGlimpseBuilder glimpse, boolean isAvailableAdvertisement) {
        glimpse.setCount(AdvertisementCounts.CountedObject.ANY, res.countTotal, res.count);

        if (!isAvailableAdvertisement) {
            glimpse.setCount(AdvertisementCounts.CountedObject.RAW_PC, res.countRawTotal, res.countRaw);
            glimpse.setCount(AdvertisementCounts.CountedObject.VM, res.countVmTotal, res.countVm);
        } else {
            glimpse.setCount(AdvertisementCounts.CountedObject.RAW_PC, AdvertisementCounts.CountScope.AVAILABLE, res.countRaw);
            glimpse.setCount(AdvertisementCounts.CountedObject.VM, AdvertisementCounts.CountScope.AVAILABLE, res.countVm);
        }

        // If only the configured figure is known, the available IPv4 scope is still written, with
        // the value -1.
        if (res.countIpv4 >= 0 || res.countIpv4Total >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.AVAILABLE, res.countIpv4);
            if (res.countIpv4Total >= 0)
                glimpse.setCount(AdvertisementCounts.CountedObject.IPV4, AdvertisementCounts.CountScope.ALL, res.countIpv4Total);
        }
        // After the model-based make both openflow values are at least 0, so this branch runs;
        // after the fallbacks both are -1 and it is skipped.
        if (res.countOpenflow >= 0 || res.countOpenflowTotal >= 0) {
            glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.AVAILABLE, res.countOpenflow);
            if (res.countOpenflowTotal >= 0)
                glimpse.setCount(AdvertisementCounts.CountedObject.OPENFLOW, AdvertisementCounts.CountScope.ALL, res.countOpenflowTotal);
        }

    }

    /**
     * Ignored hardware types clear every count flag of their node. The match is case-insensitive;
     * the last check matches any name starting with interconnect, in any case.
     */
    private boolean mustIgnoreNode(
            RspecNode n,
            String hwTypeName,
            Server targetServer) {

        if (hwTypeName != null &&
                (hwTypeName.equalsIgnoreCase("switch") ||
                        hwTypeName.equalsIgnoreCase("SWITCHPORT") ||
                        hwTypeName.equalsIgnoreCase("ipv4") ||
                        hwTypeName.equalsIgnoreCase("orca-iscsi-luns") ||
                        hwTypeName.equalsIgnoreCase("orca-transit-net-vlan") ||

                        hwTypeName.equalsIgnoreCase("xcvr2450") ||
                        hwTypeName.equalsIgnoreCase("flex900") ||
                        hwTypeName.equalsIgnoreCase("80211") ||
                        hwTypeName.toLowerCase().startsWith("interconnect"))
        )
            return true;

        return false;
    }

    /**
     * Should the hardwareType be excluded from the ServerGlimpse
     */
    public boolean mustExcludeHardwareTypeFromServerGlimpse(
            RspecNode n,
            String hardwareType,
            Server server) {

        if (hardwareType == null) return true;

        final String hardwareTypeToCheck = hardwareType.trim();

        if (server.getServerType() != null &&
                (server.getServerType().trim().equalsIgnoreCase("emulab") ||
                        server.getServerType().trim().equalsIgnoreCase("instageni"))) {
            // generic hardware types of emulab based servers are not shown
            if (hardwareTypeToCheck.equals("pc")) return true;
            if (hardwareTypeToCheck.equals("vm")) return true;
            if (hardwareTypeToCheck.equals("pcvm")) return true;
            if (hardwareTypeToCheck.equals("delay")) return true;
            if (hardwareTypeToCheck.equals("lan")) return true;
            if (hardwareTypeToCheck.startsWith("pcvm")) return true;
            if (hardwareTypeToCheck.startsWith("delay-")) return true;
            if (hardwareTypeToCheck.startsWith("bridge-")) return true;
            if (hardwareTypeToCheck.endsWith("-vm")) return true;
        }

        return false;
    }

    /**
     * Decides whether a VM hardware type's slots are counted. All checks but the vmhost prefix
     * ignore case; a null name or a null URN top level on the vm check throws, which the caller's
     * per-node try catches.
     */
    public boolean mustCountVmTypeSlots(RspecNode n, String hwTypeName, Server targetServer) {
        if (hwTypeName.equalsIgnoreCase("orca-vm-cloud"))
            return true;
        if (hwTypeName.equalsIgnoreCase("pcvm"))
            return true;
        if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam"))
            return true;
        if (hwTypeName.startsWith("vmhost"))
            return true;

        if (hwTypeName.equalsIgnoreCase("docker_cluster")) {
            return true;
        }


        return false;
    }

    /**
     * The first matching rule decides the maximum VM count per node, so the two URN top levels and
     * the server type are checked before the hardware type name. Example: any VM type on a server
     * of the checked type gets 100. With no match, the available slot count is used as the total.
     */
    public int getTotalVmCountPerNode(int curCountVm, RspecNode n, String hwTypeName, Server targetServer) {

        if (targetServer.getUrnTld().equals("wall2.ilabt.zalbera.be") || targetServer.getUrnTld().equals("wall1.ilabt.zalbera.be"))
            return 40;

        if (targetServer.isServerType("instageni"))
            return 100;

        if (hwTypeName.equalsIgnoreCase("orca-vm-cloud"))
            return 52;

        if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam"))
            return 40;

        if (hwTypeName.equalsIgnoreCase("vmhost-type1-vm"))
            return 70;

        if (hwTypeName.equalsIgnoreCase("docker_cluster"))
            return 20;

        return curCountVm;
    }

    /**
     * For the two listed server types, VM slots never add to count or countTotal, and the node is
     * counted as skipped; the VM counters are unaffected.
     */
    public boolean includeVmCountInTotal(RspecNode n, String hwTypeName, Server targetServer) {
        if (targetServer.isServerType("emulab"))
            return false;
        if (targetServer.isServerType("instageni"))
            return false;

        return true;
    }

    /**
     * A node counts as VM when exclusive is explicitly false, or for one hardware type name in any
     * case; a null name never matches. The server parameter is not consulted.
     */
    public boolean isVm(RspecNode n, String hwTypeName, Server targetServer) {
        if (Objects.equals(n.getExclusive(), false))
            return true;
        if ("orca-vm-cloud".equalsIgnoreCase(hwTypeName))
            return true;

        return false;
    }

    /**
     * Prefers the component name and otherwise the resource name of the component id; used only in
     * the debug line.
     */
    private String friendlyName(RspecNode node) {
        if (node.getComponentName() != null) return node.getComponentName();
        if (node.getComponentId() != null) return node.getComponentId().getResourceName();
        return null;
    }

}
