/*
 * Chooses the link rules for a selection of RSpec nodes. findLinkInfoRules maps each node to a
 * Resource through the config, then checks every ordered pair of distinct nodes against the
 * LinkInfo entries of the from-node's resource and keeps the match with the highest level. If no
 * LinkInfo applies, legacyLinkInfoRules derives rules from the resources' allow-link flags, their
 * server ids and the servers' stitching feature flag. Fewer than two nodes, or any node without a
 * resource, give the all-false rules with an empty type list.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkInfoMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(LinkInfoMatcher.class);

    private LinkInfoMatcher() {
        // Utility class
    }


    @Nonnull
    private static Resource.LinkInfoRules legacyLinkInfoRules(@Nullable Resource fromResource, @Nullable Resource toResource) {
        List<Resource> resources = new ArrayList<>();
        if (fromResource != null)
            resources.add(fromResource);
        if (toResource != null)
            resources.add(toResource);

        return legacyLinkInfoRules(resources);
    }

    private static Resource.LinkInfoRules legacyLinkInfoRules(@Nonnull List<Resource> resources) {
        if (resources.isEmpty())
            return new Resource.LinkInfoRules(false, false, Collections.emptyList(), null);

        Resource firstResource = resources.get(0);
        assert firstResource != null;


        // legacy auto-deduction of linkinfos
        boolean stitching = false;
        // The reference server id becomes the first non-null one met; stitching is set when any
        // resource has a different non-null id. Ids null, 7, 7 give no stitching; 7, 9 give
        // stitching. Null ids never count.
        Integer firstServerId = firstResource.getServerId();
        for(Resource r: resources) {
            assert r != null;
            if (r.getServerId() != null && firstServerId == null) {
                firstServerId = r.getServerId();
            }
            if (r.getServerId() != null && !Objects.equals(r.getServerId(), firstServerId)) {
                stitching = true;
            }
        }

        // Without stitching, a first resource that sets allowLinks decides alone; the other
        // resources are ignored.
        if (! stitching && firstResource.getAllowLinks() != null) {
            return new Resource.LinkInfoRules(firstResource.getAllowLinks(), true, firstResource.getAllowedLinkTypes(), firstResource.getDefaultLinkType());
        }

        // Among resources that set allowStitchedLinks, the last one with TRUE wins; if none is
        // TRUE, the first one that set it is used and its false value is returned. For values
        // false, true, true the third resource is used.
        if (stitching) {
            boolean use = false;
            Resource usedR = null;
            for(Resource r: resources) {
                if (r.getAllowStitchedLinks() != null) {
                    use = true;
                    if (usedR == null)
                        usedR = r;
                }
                if (r.getAllowStitchedLinks() == Boolean.TRUE) {
                    usedR = r;
                }
            }
            if (use) {
                return new Resource.LinkInfoRules(usedR.getAllowStitchedLinks() == Boolean.TRUE, true, usedR.getAllowedLinkTypes(), usedR.getDefaultLinkType());
            }
        }

        // No stitching and no allowLinks on the first resource: the first resource's testbed flag
        // decides, with "lan" as the only type.
        if (! stitching) {
            return new Resource.LinkInfoRules(firstResource.getServer().getTestbed().getAllowLinks() == Boolean.TRUE, true, Collections.singletonList("lan"), null);
        }

        // Stitching but no resource set allowStitchedLinks: any server with the stitching feature
        // flag enables links with "lan" as default; otherwise links are off.
        for(Resource r: resources) {
            if (r.getServer().hasFlag(Server.Flag.featureStitching)) {
                return new Resource.LinkInfoRules(true, false, Collections.singletonList("lan"), "lan");
            }
        }

        return new Resource.LinkInfoRules(false, false, Collections.singletonList("lan"), null);
    }

    @Nonnull
    public static Resource.LinkInfoRules findLinkInfoRules(@Nonnull JFedGuiConfig config, @Nonnull List<FXRspecNode> nodes) {
        // Pairs need two distinct nodes, so empty and single-node selections give the same empty
        // rules.
        if (nodes.isEmpty())
            return new Resource.LinkInfoRules(false, false, Collections.emptyList(), null);

        if (nodes.size() == 1) {
            return new Resource.LinkInfoRules(false, false, Collections.emptyList(), null);
        }

        FXRspecNode firstNode = nodes.get(0);
        assert firstNode != null;

        // find Resource's to use in tests
        List<Resource> allResources = new ArrayList<>(nodes.size());
        List<Resource> uniqueResources = new ArrayList<>(nodes.size());
        for(FXRspecNode node: nodes) {
            // A node without a class id passes a null class to findBestResource.
            ResourceClass nodeResourceClass = (node.getResourceClassId() == null) ? null : config.getResourceClass(node.getResourceClassId());
            Resource nodeResource = config.findBestResource(nodeResourceClass, node, null);
            // One unresolved node aborts the whole computation rather than skipping that node.
            if (nodeResource == null) {
                LOG.warn("findLinkInfoRules Could not find Resource for node "+ node.getUniqueId()  +" -> fallback=refuse all links");
                return new Resource.LinkInfoRules(false, false, Collections.emptyList(), null);
            }

            if (uniqueResources.stream().map(PrimaryIdObject::getId).noneMatch(id -> Objects.equals(id, nodeResource.getId()))) {
                uniqueResources.add(nodeResource);
            }
            // Kept index-aligned with nodes, so index i always gives node i's resource in the pair
            // loops.
            allResources.add(nodeResource);
        }

        // Shared across all pairs; level 0 means only an unfiltered LinkInfo has been chosen so
        // far.
        Resource.LinkInfo bestMatch = null;
        int bestMatchLevel = 0;

        // multiple from and to nodes make this a bit complicated:
        for(int i=0; i<nodes.size();i++) {
            FXRspecNode fromNode = nodes.get(i);
            Resource fromResource = allResources.get(i);
            // A node whose resource has no LinkInfo is skipped as a source but still serves as a
            // target for other nodes.
            List<Resource.LinkInfo> fromLinkInfos = fromResource.getLinkInfoOrDefault();
            if (fromLinkInfos.isEmpty())
                continue;

            for(int j=0;j<nodes.size();j++) {
                if (j == i)
                    continue;

                FXRspecNode toNode = nodes.get(j);
                Resource toResource = allResources.get(j);

                for(Resource.LinkInfo linkInfo: fromLinkInfos) {
                    // The first unfiltered LinkInfo met is kept at level 0; any filtered match has
                    // level 1 or more and replaces it.
                    if (linkInfo.getFilter() == null) {
                        if (bestMatch == null) {
                            bestMatch = linkInfo;
                            bestMatchLevel = 0;
                        }
                        continue;
                    }
                    
                    boolean match = false;

                    Resource.LinkInfoFilter filter = linkInfo.getFilter();
                    // Criteria are ORed, so a single satisfied criterion is enough; each also
                    // requires the target's id or server id to be present.
                    match |= filter.getMatchSameResource() == Boolean.TRUE && toResource != null && toResource.getId() != null && Objects.equals(fromResource.getId(), toResource.getId());
                    match |= filter.getMatchAnySameServer() == Boolean.TRUE && toResource != null && toResource.getServerId() != null && Objects.equals(fromResource.getServerId(), toResource.getServerId());
                    match |= filter.getMatchAnyInterServer() == Boolean.TRUE && toResource != null && toResource.getServerId() != null && !Objects.equals(fromResource.getServerId(), toResource.getServerId());
                    match |= filter.getMatchResourceId() != null && toResource != null && toResource.getId() != null && filter.getMatchResourceId().contains(toResource.getId());
                    match |= filter.getMatchServerId() != null && toResource != null && toResource.getServerId() != null && filter.getMatchServerId().contains(toResource.getServerId());
                    // Category and federation criteria look through the target server's testbed,
                    // by category name and by federation id.
                    match |= filter.getMatchCategory() != null && toResource != null && toResource.getServerId() != null && toResource.getServer().getTestbed().getCategories().stream().map(TestbedCategory::getName).anyMatch(cat -> filter.getMatchCategory().contains(cat));
                    match |= filter.getMatchFederation() != null && toResource != null && toResource.getServerId() != null && toResource.getServer().getTestbed().getFederations().stream().map(PrimaryIdObject::getId).anyMatch(fed -> filter.getMatchFederation().contains(fed));

                    // handle "maxNodeCount"
                    if (filter.getMaxNodeCount() != null && nodes.size() > filter.getMaxNodeCount()) {
                        // maxNodeCount is compared with the whole selection, not the pair: a limit
                        // of 2 with 3 nodes vetoes the match even when a criterion held.
                        match = false;
                    }

                    if (match) {
                        // The last assignment that applies sets the level, so the broadest
                        // criterion present decides it whichever one actually matched: a filter
                        // with matchResourceId and matchAnySameServer gets level 2.
                        int matchLevel = 0;
                        if (filter.getMatchResourceId() != null) { matchLevel = 6; }
                        if (filter.getMatchServerId() != null) { matchLevel = 5; }
                        if (filter.getMatchCategory() != null) { matchLevel = 4; }
                        if (filter.getMatchFederation() != null) { matchLevel = 4; }
                        if (filter.getMatchSameResource() == Boolean.TRUE) { matchLevel = 3; }
                        if (filter.getMatchAnySameServer() == Boolean.TRUE) { matchLevel = 2; }
                        if (filter.getMatchAnyInterServer() == Boolean.TRUE) { matchLevel = 1; }

                        // Ties keep the earlier match in loop order; only a strictly higher level
                        // replaces it.
                        if (bestMatch != null && bestMatchLevel >= matchLevel) {
                            LOG.warn("Multiple LinkInfo matches for resource "+ fromResource.getId() +" keeping match with level "+ bestMatchLevel +" because new match only has level "+matchLevel);
                            continue;
                        }
                        if (bestMatch != null && bestMatchLevel > 0) {
                            LOG.warn("Multiple LinkInfo matches for resource "+ fromResource.getId() +" overwriting match with level "+ bestMatchLevel + " for match with level "+ matchLevel);
                        }
                        bestMatch = linkInfo;
                        bestMatchLevel = matchLevel;
                    }
                }

            }
        }

        // The winning LinkInfo decides for the whole selection; the legacy deduction runs only
        // when none applied.
        if (bestMatch != null)
            return bestMatch.getRules();

        return legacyLinkInfoRules(allResources);
    }



}
