/*
 * Builds one manifest model out of several per-authority manifests plus an optional request. The
 * setters store their inputs and clear a cached result, and getMergedManifest rebuilds that result
 * lazily. The merge runs in a fixed order: nodes, then links, then a cleanup of component manager
 * URNs, then address pools, then extra content. Within each kind, entries from the manager that
 * owns them come first, followed by other manifests, and the request comes last. Nodes must be
 * merged before links, because addLink only binds interfaces that node copies have already created
 * in the merged model.
 */
package be.zalbera.ilabt.jfed.rspec.rspec_source;

import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestRspecMerger {
    private static final Logger LOG = LoggerFactory.getLogger(ManifestRspecMerger.class);

    /**
     * Fixed at construction; every model read from a source is requested in this type, and the
     * factory used to create and copy elements is chosen from it.
     */
    private final ModelRspecType modelRspecType;
    private final RspecFactory rspecFactory;

    private RequestRspecSource request;
    /**
     * Null values are allowed here; the merge loops skip them, but their keys still count in
     * haveManifestForResource.
     */
    private final Map<GeniUrn, ManifestRspecSource> manifestBySource = new HashMap<>();
    /**
     * Holds the authorities in the order they were first set, because the map has no order; every
     * merge pass walks this list, so an earlier authority's copy of a shared element wins.
     */
    private final List<GeniUrn> manifestSources = new ArrayList<>();
    /**
     * Cached merge result; null means it must be rebuilt on the next getMergedManifest call.
     */
    private ManifestRspecSource mergedManifest;

    /**
     * Defaults to false, so request nodes and links are normally added wherever no manifest
     * supplied them.
     */
    private boolean addNodesOnlyFoundInRequest = false;

    public ManifestRspecMerger(ModelRspecType modelRspecType) {
        this.modelRspecType = modelRspecType;
        this.rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(modelRspecType);
    }

    public boolean isAddNodesOnlyFoundInRequest() {
        return addNodesOnlyFoundInRequest;
    }

    /**
     * When set to true, nodes and links from the request are not added to the merged rspec when a manifest
     * of their component manager was given.
     *
     * @param addNodesOnlyFoundInRequest whether to skip request nodes and links for which a manifest of their component manager was given
     */
    public void setAddNodesOnlyFoundInRequest(boolean addNodesOnlyFoundInRequest) {
        this.addNodesOnlyFoundInRequest = addNodesOnlyFoundInRequest;
    }

    /**
     * The comparison is by identity, so passing the same instance again keeps the cached merge
     * even if that object has changed since.
     */
    public void setRequest(RequestRspecSource requestRspecSource) {
        if (this.request == requestRspecSource) {
            return;
        }
        this.request = requestRspecSource;
        mergedManifest = null;
    }

    public void setManifest(GeniUrn sourceAuthority, ManifestRspecSource manifestRspecSource) {
        // Setting the same instance again does nothing, and a null is ignored once the authority
        // already has a manifest, so null cannot clear an entry; a null for a new authority is
        // stored and later skipped.
        if (manifestBySource.get(sourceAuthority) == manifestRspecSource ||
                (manifestBySource.get(sourceAuthority) != null && manifestRspecSource == null)) {
            return;
        }

        // The special case applies only when the authority's top-level name without a
        // sub-authority matches this literal, compared case-insensitively.
        if (sourceAuthority.getEncodedTopLevelAuthority_withoutSubAuth().equalsIgnoreCase("exogeni.net")) {
            //BEGIN WORKAROUND
            //links with a component_manager_id of exogeni.net:<x>Net get exogeni.net:<x>vmsite instead,
            //and links with fewer than 2 interfaces are removed

            ModelRspec newModelRspec = manifestRspecSource.getModelRspec();
            // Doomed links are collected here and deleted after the loop, so the link list is not
            // changed while it is being iterated.
            List<RspecLink> linksToRemove = new ArrayList<>();
            for (RspecLink rspecLink : newModelRspec.getLinks()) {

                // The URN list is copied because the loop body removes from and adds to the live
                // list.
                List<GeniUrn> origComponentManagerUrns = new ArrayList<>(rspecLink.getComponentManagerUrns());
                for (GeniUrn cm : origComponentManagerUrns) {
                    if (cm.hasSubAuthority() && cm.getEncodedTopLevelAuthority_withoutSubAuth().equalsIgnoreCase("exogeni.net")) {
                        if (cm.getEncodedSubAuthName().endsWith("Net")) {
                            // The regex is anchored at the end, so only a trailing suffix is
                            // replaced; a sub-authority of "NetNet" becomes "Netvmsite".
                            String newSubAuth = cm.getEncodedSubAuthName().replaceAll("Net$", "vmsite");
                            // Resource type and name are carried over unchanged; only the
                            // sub-authority part of the URN is rewritten.
                            GeniUrn newUrn = GeniUrn.createGeniUrnFromEncodedParts("exogeni.net:" + newSubAuth, cm.getEncodedResourceType(), cm.getEncodedResourceName());
                            LOG.debug("Changing link component manager URN from " + cm + " to " + newUrn);
                            rspecLink.getComponentManagerUrns().remove(cm);
                            rspecLink.getComponentManagerUrns().add(newUrn);
                        }
                    }
                }

                if (rspecLink.getInterfaces().size() < 2) {
                    linksToRemove.add(rspecLink);
                }
            }
            for (RspecLink toRemove : linksToRemove) {
                newModelRspec.deleteLink(toRemove);
            }
            // The stored source is a new wrapper around the edited model rather than the object
            // that was passed in.
            manifestRspecSource = new ManifestRspecSource(newModelRspec);
            //END WORKAROUND
        }

        manifestBySource.put(sourceAuthority, manifestRspecSource);
        // Replacing the manifest of a known authority keeps that authority's original position in
        // the merge order.
        if (!manifestSources.contains(sourceAuthority)) {
            manifestSources.add(sourceAuthority);
        }
        mergedManifest = null;
    }

    /**
     * With a sub-authority on the authority, the full top-level authorities must match; without
     * one, only the part before the sub-authority is compared, so an authority "a.net" covers a
     * resource under "a.net:site1", but "a.net:site1" does not cover "a.net:site2".
     */
    public static boolean isAuthoritative(GeniUrn resourceUrn, GeniUrn authorityUrn) {
        if (authorityUrn.hasSubAuthority()) {
            return Objects.equals(resourceUrn.getEncodedTopLevelAuthority(), authorityUrn.getEncodedTopLevelAuthority());
        } else {
            return Objects.equals(resourceUrn.getEncodedTopLevelAuthority_withoutSubAuth(), authorityUrn.getEncodedTopLevelAuthority_withoutSubAuth());
        }
    }

    /**
     * Returns true as soon as any URN falls under any known authority; an empty list gives false.
     */
    protected boolean haveManifestForResource(List<GeniUrn> urns) {
        for (GeniUrn urn : urns) {
            for (GeniUrn manifestAuthority : manifestBySource.keySet()) {
                if (isAuthoritative(urn, manifestAuthority)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean haveManifestForResource(GeniUrn urn) {
        List<GeniUrn> urns = new ArrayList<>();
        urns.add(urn);
        return haveManifestForResource(urns);
    }

    /**
     * Returns the cached result when present; otherwise runs the full merge and caches it, so
     * later calls return the same object until a setter clears it.
     */
    public ManifestRspecSource getMergedManifest() {

        if (mergedManifest != null) {
            return mergedManifest;
        }

        // Both collections are updated together in setManifest, so each authority appears exactly
        // once in each.
        assert manifestSources.size() == manifestBySource.size()
                : "manifestSources=" + manifestSources + "   manifestBySource.keySet=" + manifestBySource.keySet();

        LOG.debug("Starting manifest merge "
                + (request == null ? "without request" : "with request") + " and with "
                + manifestSources.size() + " manifests from: " + manifestSources);

        ModelRspec mergedModel = rspecFactory.createModelRspec("manifest");

        // Holds each authoritative node's unique id and also its variant with the sub-authority
        // stripped from the manager URN, so a copy of the same node that names the manager without
        // a sub-authority is not added a second time.
        Set<String> authoritativeNodesUniqueIds = new HashSet<>();
        // Maps a stripped variant id back to the real id; only the assertions below read it.
        Map<String, String> nodesWithOtherUniqueIds = new HashMap<>(); // otherUniqueId  ----> ourUniqueId

        List<GeniUrn> sortedSourceUrns = new ArrayList<>(manifestSources);

        //# first merge nodes
        //  add authoritative nodes first so that the nodes from the right manager are there
        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            assert modelRspec.getNodes() != null;
            for (RspecNode rspecNode : modelRspec.getNodes()) {
                // A node without a component manager cannot be attributed to any authority, so
                // every node pass skips it.
                if (rspecNode.getComponentManagerId() == null) {
                    continue;
                }
                LOG.debug("Checking authoritative merge for " + authorityUrn + " node id=" + rspecNode.getUniqueId()
                        + " (cm=" + rspecNode.getComponentManagerId() + ")");
                if (isAuthoritative(rspecNode.getComponentManagerId(), authorityUrn)) {
                    LOG.debug("    authoritative merge");
                    // Two manifests claiming authority over the same unique id would break this
                    // assertion, so authorities are expected not to overlap.
                    assert !authoritativeNodesUniqueIds.contains(rspecNode.getUniqueId())
                            : "already got authority for node client_id=\"" + rspecNode.getClientId() +
                            "\" component_manager_id=\"" + rspecNode.getComponentManagerId() +
                            "\" authorityUrn=" + authorityUrn;

                    // CREATE_NEW_INTERFACE gives the copy its own interfaces inside mergedModel;
                    // the link passes look these up later by unique id.
                    RspecNode mergedNode = rspecFactory.copyNode(mergedModel, rspecNode, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE);
                    authoritativeNodesUniqueIds.add(mergedNode.getUniqueId());

                    // For a node whose manager is "a.net:site1", the variant id is built with
                    // manager "a.net"; when the manager has no sub-authority, both ids are equal
                    // and nothing extra is stored.
                    String otherUniqueId = getUniqueIdWithoutSubAuth(mergedNode);
                    if (!Objects.equals(otherUniqueId, mergedNode.getUniqueId())) {
                        authoritativeNodesUniqueIds.add(otherUniqueId);
                        nodesWithOtherUniqueIds.put(otherUniqueId, mergedNode.getUniqueId());
                    }

                    mergedModel.addNode(mergedNode);
                }
            }
        }
        //  now add non-authoritative nodes
        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            for (RspecNode rspecNode : modelRspec.getNodes()) {
                if (rspecNode.getComponentManagerId() == null) {
                    continue;
                }
                // The authoritative version is already merged, so this copy is only checked,
                // either under its own id or through the variant map.
                if (authoritativeNodesUniqueIds.contains(rspecNode.getUniqueId())) {
                    assert mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null
                            || (nodesWithOtherUniqueIds.containsKey(rspecNode.getUniqueId())
                            && mergedModel.getNodeByUniqueId(nodesWithOtherUniqueIds.get(rspecNode.getUniqueId())) != null);
                } else { //non-authoritative nodes
                    // The first non-authoritative copy wins; later manifests carrying the same
                    // unique id are ignored.
                    if (mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null) {
                        continue;
                    }
                    LOG.debug("Adding missing node from non-authoritative manifest: client_id="
                            + rspecNode.getClientId() + " (cm=" + rspecNode.getComponentManagerId() + ")");

                    RspecNode mergedNode = rspecFactory.copyNode(mergedModel, rspecNode, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE);
                    mergedModel.addNode(mergedNode);

                    assert mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null;
                }
            }
        }
        //  now add non-authoritative nodes from request
        if (request != null) {
            ModelRspec modelRspec = request.getModelRspec(modelRspecType);
            if (modelRspec != null) {
                for (RspecNode rspecNode : modelRspec.getNodes()) {
                    if (rspecNode.getComponentManagerId() == null) {
                        continue;
                    }
                    if (authoritativeNodesUniqueIds.contains(rspecNode.getUniqueId())) {
                        assert mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null
                                || (nodesWithOtherUniqueIds.containsKey(rspecNode.getUniqueId())
                                    && mergedModel.getNodeByUniqueId(nodesWithOtherUniqueIds.get(rspecNode.getUniqueId())) != null);
                    } else { //non-authoritative nodes
                        if (mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null) {
                            continue;
                        }
                        LOG.debug("Adding missing node from (non-authoritative) request: client_id="
                                + rspecNode.getClientId() + " (cm=" + rspecNode.getComponentManagerId() + ")");


                        // With the flag on, a request node is dropped whenever any manifest covers
                        // its manager, even if that manifest omits the node.
                        if (addNodesOnlyFoundInRequest) {
                            if (haveManifestForResource(rspecNode.getComponentManagerId())) {
                                continue;
                            }
                        }

                        RspecNode mergedNode = rspecFactory.copyNode(mergedModel, rspecNode, RspecNode.InterfaceCopyMethod.CREATE_NEW_INTERFACE);
                        mergedModel.addNode(mergedNode);

                        assert mergedModel.getNodeByUniqueId(rspecNode.getUniqueId()) != null;
                    }
                }
            }
        }

        //# now merge links
        //first add authoritative links
        List<RspecLink> mergedLinks = new ArrayList<>();

        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            for (RspecLink rspecLink : modelRspec.getLinks()) {
                //search if link is (partly) defined by authoritative node
                boolean authorityMatches = false;
                // A link counts as authoritative for this manifest if any one of its manager URNs
                // falls under the manifest's authority, which allows a link spanning several
                // managers to match several manifests.
                for (GeniUrn linkUrn : rspecLink.getComponentManagerUrns()) {
                    if (isAuthoritative(linkUrn, authorityUrn)) {
                        authorityMatches = true;
                    }
                }
                if (authorityMatches) {
                    // A link seen in an earlier authoritative manifest is updated rather than
                    // duplicated; findLink matches on client id plus at least one shared manager
                    // with sub-authorities stripped.
                    RspecLink mergedLink = findLink(mergedLinks, rspecLink);
                    if (mergedLink != null) {
                        LOG.debug("Updating missing link with additional authoritative manifest ("
                                + authorityUrn + "): client_id=" + rspecLink.getClientId()
                                + " (cm=" + rspecLink.getComponentManagerUrns() + ")");
                        mergedLink.overwritePropertiesWith(rspecLink, false);
                        // Interfaces are paired by client id; merged interfaces with no
                        // counterpart in this manifest keep their current values.
                        for (RspecInterface mergedRspecInterface : mergedLink.getInterfaces()) {
                            RspecInterface manifestRspecInterface = rspecLink.getInterfaceByClientId(mergedRspecInterface.getClientId());
                            if (manifestRspecInterface != null) {
                                mergedRspecInterface.overwritePropertiesWith(manifestRspecInterface, false);
                            }
                        }
                    } else {
                        LOG.debug("Adding missing link from authoritative manifest ("
                                + authorityUrn + "): client_id=" + rspecLink.getClientId()
                                + " (cm=" + rspecLink.getComponentManagerUrns() + ")");
                        mergedLink = addLink(mergedModel, rspecLink);
                        mergedLinks.add(mergedLink);
                    }
                } else {
                    LOG.debug("      (skip " + authorityUrn + " for )");
                }
            }
        }

        // now add non-authoritative links
        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            for (RspecLink rspecLink : modelRspec.getLinks()) {
                // Manifests that are not authoritative for a link only contribute it when no
                // matching link exists yet.
                RspecLink mergedLink = findLink(mergedLinks, rspecLink);
                if (mergedLink == null) {
                    LOG.debug("Adding missing link from non-authoritative manifest: client_id="
                            + rspecLink.getClientId() + " (cm=" + rspecLink.getComponentManagerUrns() + ")");
                    mergedLink = addLink(mergedModel, rspecLink);
                    mergedLinks.add(mergedLink);
                }
            }
        }

        //now add non-authoritative links from request
        if (request != null) {
            ModelRspec modelRspec = request.getModelRspec(modelRspecType);
            if (modelRspec != null) {
                for (RspecLink rspecLink : modelRspec.getLinks()) {
                    RspecLink mergedLink = findLink(mergedLinks, rspecLink);
                    if (mergedLink == null) {
                        LOG.debug("Adding missing link from (non-authoritative) request: client_id="
                                + rspecLink.getClientId() + " (cm=" + rspecLink.getComponentManagerUrns() + ")");


                        if (addNodesOnlyFoundInRequest) {
                            // Same rule as for request nodes: with the flag on, a request link is
                            // skipped when any of its managers is covered by a manifest.
                            if (haveManifestForResource(rspecLink.getComponentManagerUrns())) {
                                continue;
                            }
                        }

                        // The return value is not kept, so a later request link with the same
                        // client id and manager is not found by findLink.
                        addLink(mergedModel, rspecLink);
                    }
                }
            }
        }

        //Final cleanup of CM urns:
        // if there is a component_manager URN that is equal to another manager (without looking at the sub auth), we should remove the version without subAuth
        for (RspecLink link : mergedModel.getLinks()) {
            // The loop iterates over a copy because it removes from the live set; for managers
            // {a.net:site1, a.net}, "a.net" is removed and "a.net:site1" is kept.
            Set<GeniUrn> copyOfComponentManagerUrns = new HashSet<>(link.getComponentManagerUrns());
            for (GeniUrn componentManagerUrn : copyOfComponentManagerUrns) {
                if (componentManagerUrn.hasSubAuthority()
                        && link.getComponentManagerUrns().contains(GeniUrn.removeSubAuth(componentManagerUrn))) {
                    link.getComponentManagerUrns().remove(GeniUrn.removeSubAuth(componentManagerUrn));
                }
            }
        }

        //# now merge RSPEC parts that are not nodes or links

        // AddressPools
        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            assert modelRspec.getAddressPools() != null;
            // Authoritative pools are added with no duplicate check, unlike the later passes,
            // which skip a client id already present.
            for (AddressPool addressPool : modelRspec.getAddressPools()) {
                if (addressPool.getComponentManagerId() == null) {
                    continue;
                }

                LOG.debug("Checking authoritative merge for " + authorityUrn + " addresspool id="
                        + addressPool.getClientId() + " (cm=" + addressPool.getComponentManagerId() + ")");
                if (isAuthoritative(addressPool.getComponentManagerId(), authorityUrn)) {
                    LOG.debug("    authoritative merge");
                    AddressPool mergedAddressPool = rspecFactory.copyAddressPool(mergedModel, addressPool);
                    mergedModel.addAddressPool(mergedAddressPool);
                }
            }
        }

        for (GeniUrn authorityUrn : sortedSourceUrns) {
            ManifestRspecSource manifestRspecSource = manifestBySource.get(authorityUrn);
            if (manifestRspecSource == null) {
                LOG.debug("Skip missing  manifest for " + sortedSourceUrns);
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                LOG.debug("Skip invalid  manifest for " + sortedSourceUrns);
                continue;
            }

            assert modelRspec.getAddressPools() != null;
            // This pass has no null check on the manager, so pools without one can enter here, and
            // client id alone decides whether a pool is a duplicate.
            for (AddressPool addressPool : modelRspec.getAddressPools()) {
                if (mergedModel.getAddressPoolByClientId(addressPool.getClientId()) != null) {
                    continue;
                }

                LOG.debug("Adding missing addresspool from non-authoritative manifest: client_id="
                        + addressPool.getClientId() + " (cm=" + addressPool.getComponentManagerId() + ")");

                AddressPool mergedAddressPool = rspecFactory.copyAddressPool(mergedModel, addressPool);
                mergedModel.addAddressPool(mergedAddressPool);
            }
        }
        //  now add non-authoritative AddressPool from request
        if (request != null) {
            ModelRspec modelRspec = request.getModelRspec(modelRspecType);
            if (modelRspec != null) {
                for (AddressPool addressPool : modelRspec.getAddressPools()) {
                    if (mergedModel.getAddressPoolByClientId(addressPool.getClientId()) != null) {
                        continue;
                    }

                    LOG.debug("Adding missing addresspool from (non-authoritative) request: client_id="
                            + addressPool.getClientId() + " (cm=" + addressPool.getComponentManagerId() + ")");
                    AddressPool mergedAddressPool = rspecFactory.copyAddressPool(mergedModel, addressPool);
                    mergedModel.addAddressPool(mergedAddressPool);
                }
            }

        }

        //add EXTRA from request to MANIFEST
        if (request != null) {
            ModelRspec modelRspec = request.getModelRspec(modelRspecType);
            rspecFactory.mergeExtra(mergedModel, modelRspec);
        }

        //add EXTRA from MANIFEST's
        for (Map.Entry<GeniUrn, ManifestRspecSource> e : manifestBySource.entrySet()) {
            ManifestRspecSource manifestRspecSource = e.getValue();
            if (manifestRspecSource == null) {
                continue;
            }
            ModelRspec modelRspec = manifestRspecSource.getModelRspec(modelRspecType);
            if (modelRspec == null) {
                continue;
            }
            rspecFactory.mergeExtra(mergedModel, modelRspec);
        }

        // The new result is cached; setRequest or setManifest clears it again.
        mergedManifest = new ManifestRspecSource(mergedModel);
        return mergedManifest;
    }

    /**
     * Returns the links' unique ids in the same order as the input list.
     */
    public static List<String> linkUniqueIdHelper(List<? extends RspecLink> in) {
        List<String> res = new ArrayList<>();
        for (RspecLink l : in) {
            res.add(l.getUniqueId());
        }
        return res;
    }


    /**
     * The manager URN must be non-null because it is stripped unconditionally; the component id
     * may be null and is passed on as null.
     */
    private static String getUniqueIdWithoutSubAuth(RspecNode rspecNode) {

        return BasicStringRspec.makeUniqueNodeId(
                rspecNode.getClientId(),
                rspecNode.getComponentId() != null ? rspecNode.getComponentId().getValue() : null,
                GeniUrn.removeSubAuth(rspecNode.getComponentManagerId()).getValue());
    }

    private static String getUniqueIdWithoutSubAuth(RspecLink rspecLink) {
        // A sorted set makes the id independent of the order of the manager URNs and drops
        // managers that differ only by sub-authority.
        Set<String> componentManagerWithoutSubAuthUrnStrings = new TreeSet<>();
        for (GeniUrn componentManagerUrn : rspecLink.getComponentManagerUrns()) {
            componentManagerWithoutSubAuthUrnStrings.add(GeniUrn.removeSubAuth(componentManagerUrn).getValue());
        }

        return BasicStringRspec.makeUniqueLinkId(
                rspecLink.getClientId(),
                null, componentManagerWithoutSubAuthUrnStrings);
    }

    /**
     * Returns the first link with an equal client id (null equals null) that shares at least one
     * manager URN after sub-authorities are stripped; if none matches, it returns null.
     */
    private static RspecLink findLink(List<RspecLink> mergedLinks, RspecLink searchedLink) {
        // The search set is built once, outside the loop; disjoint only needs membership, so the
        // sorted and hashed sets can be mixed.
        Set<String> seachedCms = new TreeSet<>();
        for (GeniUrn componentManagerUrn : searchedLink.getComponentManagerUrns()) {
            seachedCms.add(GeniUrn.removeSubAuth(componentManagerUrn).getValue());
        }

        for (RspecLink mergedLink : mergedLinks) {
            if (!Objects.equals(mergedLink.getClientId(), searchedLink.getClientId())) {
                continue;
            }

            Set<String> mergedLinkCms = new HashSet<>();
            for (GeniUrn componentManagerUrn : mergedLink.getComponentManagerUrns()) {
                mergedLinkCms.add(GeniUrn.removeSubAuth(componentManagerUrn).getValue());
            }
            if (!Collections.disjoint(mergedLinkCms, seachedCms)) {
                return mergedLink;
            }
        }
        return null;
    }

    // DOESN'T ADD LINK INTERFACES TO mergedModel, BUT DOES UPDATE NODE INTERFACES THAT ARE ALREADY IN mergedModel
    private RspecLink addLink(ModelRspec mergedModel, RspecLink origLink) {
        // NO_COPY leaves the new link without interfaces; it is wired to the node interfaces
        // already in the merged model below.
        RspecLink mergedLink = rspecFactory.copyLink(mergedModel, origLink, RspecNode.InterfaceCopyMethod.NO_COPY);

        //important: do a copy but do not copy link interfaces. They are bound with the loop below.
        assert mergedLink.getInterfaces().isEmpty();
        assert Objects.equals(origLink.getUniqueId(), mergedLink.getUniqueId());

        // The link is added before binding, so it is present in the model even when none of its
        // interfaces can be found.
        mergedModel.addLink(mergedLink);


        //bind the interfaces already in mergedModel to the new link (interfaces not in mergedModel are ignored)
        for (RspecInterface origInterface : origLink.getInterfaces()) {
            assert mergedLink.getInterfaceByUniqueId(origInterface.getUniqueId()) == null;
            // An interface is found only if a merged node copy created it, so endpoints on nodes
            // that were not merged are dropped from the link.
            RspecInterface mergedInterface = mergedModel.getInterfaceByUniqueId(origInterface.getUniqueId());
            if (mergedInterface != null) {
                assert !mergedInterface.isNodeUnbound();
                // Each node interface may belong to at most one link; a second link that refers to
                // the same interface would fail this assertion.
                assert mergedInterface.isLinkUnbound();
                mergedInterface.bindLink(mergedLink);
            }
        }

        return mergedLink;
    }
}
