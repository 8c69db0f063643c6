/*
 * Builds a request RSpec model from an advertisement RSpec model by following the node
 * specifications in the config. generate walks each specification count times: it either takes a
 * matching advertised node from a shared pool of unused nodes through findNode, or, when a server
 * id is given, builds a node from the testbed's server info. Each node is named through
 * createUniqueName. Nodes of one group are then joined by per-group LAN links, and link-to-all
 * nodes are linked afterwards to every node they do not already share a link with. The pool
 * shrinks as exclusive nodes are consumed, so the order of specifications decides which one gets a
 * scarce node.
 */
package be.zalbera.ilabt.jfed.rspec;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates Request RSpec based on an Advertisement RSpec and an AdvertisementBasedRspecGeneratorConfig.
 */
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(value = {"@context"})
public class AdvertisementBasedRspecGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(AdvertisementBasedRspecGenerator.class);

    // Creates the request model and every node, link and interface placed in it.
    @Nonnull
    private final RspecFactory rspecFactory;
    @Nonnull
    private final AdvertisementBasedRspecGeneratorConfig config;
    // Supplies the advertisement model whose nodes form the selection pool.
    @Nonnull
    private final AdvertisementRspecSource advRspecSource;
    // Consulted only to resolve a configured server id into a server and its component manager.
    @Nonnull
    private final TestbedInfoSource testbedInfoSource;

    // Only stores the collaborators; nothing is read until generate is called.
    public AdvertisementBasedRspecGenerator(@Nonnull RspecFactory rspecFactory,
                                            @Nonnull AdvertisementBasedRspecGeneratorConfig config,
                                            @Nonnull AdvertisementRspecSource advRspecSource,
                                            @Nonnull TestbedInfoSource testbedInfoSource) {
        this.rspecFactory = rspecFactory;
        this.config = config;
        this.advRspecSource = advRspecSource;
        this.testbedInfoSource = testbedInfoSource;
    }

    /**
     * Generates ModelRspec, based on values in config
     *
     * @return request RSpec source
     */
    public RequestRspecSource generate() {
        assert advRspecSource!=null;

        // create a list of nodes that can be used
        ModelRspec model = advRspecSource.getModelRspec();
        // A missing advertisement model aborts generation before any request content is built.
        if (model==null)
            throw new RspecGeneratorException("Problem with advertisement RSpec");
        // A separate list, so findNode can remove consumed nodes without changing the
        // advertisement model's own node list.
        LinkedList<RspecNode> unusedNodes = new LinkedList<>(model.getNodes());

        ModelRspec res = rspecFactory.createModelRspec("request");

        // Shared by group links and link-to-all links: link number n gets client id "l"+n and uses
        // third IPv4 octet n+1, so each link has its own /24 subnet.
        int linkId = 0; // used for unique ids of links when generating links
        // Collects link-to-all nodes from every specification, so they are linked only after all
        // nodes exist.
        List<RspecNode> nodesLinkToAll = new ArrayList<>();

        for (AdvertisementBasedRspecGeneratorConfig.NodeInfo nodeInfo : config.getNodes()) {
            List<RspecNode> currentNodes = new ArrayList<>();


            for (int i=0; i<nodeInfo.getCount(); i++) {
                // Picks the i-th selector entry, or the last one when the list is shorter than
                // count; with selectors [a, b] and count 4, the nodes get a, b, b, b. It is null
                // when the list is null or empty.
                String compIdSelector = (nodeInfo.getComponentIdSelector()!=null && !nodeInfo.getComponentIdSelector().isEmpty())
                        ? (i < nodeInfo.getComponentIdSelector().size() ?
                            nodeInfo.getComponentIdSelector().get(i) : nodeInfo.getComponentIdSelector().get(nodeInfo.getComponentIdSelector().size()-1)) :
                        null;

                // Without a server id the node must come from the advertisement pool and inherit
                // its manager, exclusivity and component id.
                if (nodeInfo.getServerId()==null) {
                    RspecNode n = findNode(unusedNodes,
                            nodeInfo.getAvailableFilter(), nodeInfo.getSliverType(),
                            nodeInfo.getHardwareTypeFilter(), compIdSelector, nodeInfo.getComponentIdFilter(),
                            nodeInfo.getComponentNameDenyThenAllowOrDefault(), nodeInfo.getComponentNameAllowRegex(), nodeInfo.getComponentNameDenyRegex(),
                            nodeInfo.getExclusive());

                    // One unmatched node aborts the whole request; nodes already picked for
                    // earlier specifications are discarded with it.
                    if (n==null) {
                        throw new RequiredResourcesUnavailableException();
                    }

                    RspecNode newNode = rspecFactory.createNode(res);

                    newNode.setComponentManagerId(n.getComponentManagerId());
                    newNode.setExclusive(n.getExclusive());
                    // With "noassign" the node is bound only to its component manager, so the
                    // testbed chooses the physical component.
                    if (!Objects.equals(compIdSelector, "noassign")) //do not assign component IDs when noassign is selected
                        newNode.setComponentId(n.getComponentId());
                    // When no sliver type is configured, the first sliver type in the advertised
                    // node's iteration order is used.
                    newNode.setSliverTypeName(nodeInfo.getSliverType()==null? n.getSliverTypes().iterator().next().getName() : nodeInfo.getSliverType());
                    // Named before the node is added to res, so the name is checked against the
                    // nodes created so far.
                    newNode.setClientId(createUniqueName(nodeInfo, res));

                    if (nodeInfo.getDiskImage()!=null) {
                        newNode.setSliverTypeDiskImage(nodeInfo.getDiskImage());
                    }

                    if (nodeInfo.getAnsibleGroup()!=null)
                        newNode.getAnsibleGroups().add(nodeInfo.getAnsibleGroup());


                    currentNodes.add(newNode);
                    res.addNode(newNode);
                } else {
                    //specifying serverId only really makes sense if noassign option is chosen
                    assert Objects.equals(compIdSelector, "noassign");

                    // Server-id nodes bypass the advertisement pool entirely, so they never use up
                    // an advertised node.
                    Server server = testbedInfoSource.getServerById(nodeInfo.getServerId());
                    if (server==null)
                        throw new RspecGeneratorException("AdvertisementBasedRspecGenerator config error: serverId="+nodeInfo.getServerId()+" is unknown");

                    GeniUrn componentManagerId = server.getDefaultComponentManagerAsGeniUrn();

                    RspecNode newNode = rspecFactory.createNode(res);

                    newNode.setComponentManagerId(componentManagerId);
                    // Without advertised data, exclusivity defaults to true and the sliver type to
                    // "raw-pc".
                    newNode.setExclusive(nodeInfo.getExclusive()==null ? true : nodeInfo.getExclusive());
                    newNode.setSliverTypeName(nodeInfo.getSliverType()==null? "raw-pc" : nodeInfo.getSliverType());
                    newNode.setClientId(createUniqueName(nodeInfo, res));

                    if (nodeInfo.getDiskImage()!=null) {
                        newNode.setSliverTypeDiskImage(nodeInfo.getDiskImage());
                    }

                    if (nodeInfo.getAnsibleGroup()!=null)
                        newNode.getAnsibleGroups().add(nodeInfo.getAnsibleGroup());


                    res.addNode(newNode);
                    currentNodes.add(newNode);
                }
            }

            if (nodeInfo.getLinkAllNodesOrDefault()) {
                // do later so these links are generated in order of the NodeInfos
                nodesLinkToAll.addAll(currentNodes);
            }


            // For a group A, B, C this makes link l0 with A as if0, B as if1 and C as if2, then
            // link l1 with B as if0 and C as if1.
            if (nodeInfo.getLinkGroupNodesOrDefault()) {
                // every node gets a link to all following nodes in this group

                for (int n1=0; n1<currentNodes.size()-1; n1++) {
                    RspecLink l = null;
                    int i = 1;
                    for (int n2=n1+1; n2<currentNodes.size(); n2++) {
                        if (l==null) { // only generate link and first interface when needed
                            l = rspecFactory.createLinkWithClientId(res, "l" + linkId, "lan");

                            RspecInterface iface1 = rspecFactory.createInterface(currentNodes.get(n1), l, "l" + (linkId) + ":if0");
                            // The first interface of a link gets host 1 in that link's subnet; the
                            // interface with suffix ifi gets host i+1.
                            iface1.getIpAddresses().add(new RspecInterface.IpAddress("192.168." + (linkId + 1) + ".1", "255.255.255.0", "ipv4"));
                        }

                        RspecInterface iface2 = rspecFactory.createInterface(currentNodes.get(n2), l, "l" + (linkId) + ":if"+i);
                        iface2.getIpAddresses().add(new RspecInterface.IpAddress("192.168." + (linkId + 1) + "." + (i + 1), "255.255.255.0", "ipv4"));
                        i++;
                    }
                    if (l!=null) {
                        res.addLink(l);
                        linkId++;
                    }
                }
            }
        }

        // Each link-to-all node gets one LAN link to every other node in the request, including
        // nodes of other specifications, except pairs that nodesAreLinked reports as already
        // sharing a link.
        if (!nodesLinkToAll.isEmpty()) {
            for (RspecNode node : nodesLinkToAll) {
                RspecLink l = null;
                int i = 1;
                for (RspecNode otherNode : res.getNodes()) {
                    // Unique ids, not object identity, decide whether two entries are the same
                    // node.
                    if (node.getUniqueId().equals(otherNode.getUniqueId())) continue; //skip
                    // Links created earlier in this loop are also seen here, so a pair linked
                    // while handling one node is skipped when handling the other.
                    if (nodesAreLinked(node, otherNode)) continue; //skip nodes already linked

                    if (l==null) {
                        l = rspecFactory.createLinkWithClientId(res, "l" + linkId, "lan");

                        RspecInterface iface1 = rspecFactory.createInterface(node, l, "l" + (linkId) + ":if0");
                        iface1.getIpAddresses().add(new RspecInterface.IpAddress("192.168." + (linkId + 1) + ".1", "255.255.255.0", "ipv4"));
                    }

                    RspecInterface iface2 = rspecFactory.createInterface(otherNode, l, "l" + (linkId) + ":if"+i);
                    iface2.getIpAddresses().add(new RspecInterface.IpAddress("192.168." + (linkId + 1) + "." + (i + 1), "255.255.255.0", "ipv4"));
                    i++;
                }

                if (l!=null) {
                    res.addLink(l);
                    linkId++;
                }
            }
        }

        return new RequestRspecSource(res);
    }

    // Returns true when any interface on any link of a belongs to a node with b's unique id; a's
    // own interfaces are included, so a node counts as linked to itself.
    private static boolean nodesAreLinked(@Nonnull RspecNode a, @Nonnull RspecNode b) {
        return a.getLinks().stream() //list of links
                .flatMap(l -> l.getInterfaces().stream()) // list of interfaces
                .map(RspecInterface::getNode) // list of nodes
                .map(RspecNode::getUniqueId) // list of node uniqueIds
                .anyMatch(uid -> uid.equals(b.getUniqueId())); // do any match b uniqueId?
    }

    // Returns the base alone only for a single-use base; otherwise it returns the base plus the
    // lowest free number. For example, base "pc" with count 3 gives pc1, pc2 and pc3, while a
    // unique base with count 1 gives "pc".
    private String createUniqueName(@Nonnull AdvertisementBasedRspecGeneratorConfig.NodeInfo nodeInfo, @Nonnull ModelRspec res) {

        //we need a unique name: clientIdBase + number (starting with 1)
        // this number will be the smallest number starting with 1 that is not a number
        // of an already existing node with the same clientIdBase.
        // If clientIdBase is not used as a prefix, then we use the clientIdBase as clientId

        boolean nameUsedForMultipleNodes = (nodeInfo.getCount() > 1);
        // A name counts as multi-use when its own count exceeds one or any other specification has
        // the same base, even if that one has count 1.
        String clientIdBase = nodeInfo.getClientIdBase();
        if (!nameUsedForMultipleNodes) {
            //check other info if there is a nodeInfo that creates multiple nodes using the same clientIdBase
            for (AdvertisementBasedRspecGeneratorConfig.NodeInfo curNodeInfo : config.getNodes()) {
                if (curNodeInfo == nodeInfo)
                    continue; //skip own nodeInfo
                if (! curNodeInfo.getClientIdBase().equals(clientIdBase))
                    continue; //skip different clientIdBase

                // found another nodeInfo with same clientIdBase
                nameUsedForMultipleNodes = true;
            }
        }

        // With no existing nodes the first candidate is free, so the search is skipped.
        if (res.getNodes().size() == 0) {
            // if this will be only node
            return nameUsedForMultipleNodes ? clientIdBase+"1" : clientIdBase;
        }

        //create proposed name for clientId (and check if it is free)
        for (int i=1; i <= res.getNodes().size()+1; i++) {
            // Only a single-use base tries the bare base first; if "pc" is taken, the next
            // candidate is "pc2".
            String proposedName = (i==1 && !nameUsedForMultipleNodes)
                    ? clientIdBase
                    : clientIdBase+i;

            boolean proposedNameTaken = false;
            for (RspecNode existingNode : res.getNodes()) {
                if (proposedName.equals(existingNode.getClientId())) {
                    proposedNameTaken = true;
                }
            }

            if (!proposedNameTaken) {
                return proposedName;
            }
        }

        LOG.warn("Bug in createUniqueName. node names = [" +
                res.getNodes().stream().map(RspecNode::getClientId).collect(Collectors.joining(", ")) +
                "] clientIdBase=" + clientIdBase +
                " nameUsedForMultipleNodes=" + nameUsedForMultipleNodes);
        return clientIdBase+"-error-"+Math.random();
    }

    // Used only for the "random" selector; the sequence is per generator instance and not seeded.
    private Random random = new Random();
    // Scans the pool, moves every match out of it into a set ordered by unique id, and picks
    // either the lowest unique id or a random match. The other matches go back to the end of the
    // pool, and the chosen node returns too only when it may be reused. Returns null when nothing
    // matches.
    private RspecNode findNode(@Nonnull LinkedList<RspecNode> nodes,
                               @Nullable Boolean available, @Nullable String sliverType,
                               @Nullable List<String> hardwareTypeFilter,
                               @Nullable String componentIdSelector, @Nullable List<String> componentIdFilter,
                               boolean componentNameDenyThenAllow, @Nullable List<String> componentNameAllowRegex, @Nullable List<String> componentNameDenyRegex,
                               Boolean exclusive) {
        LOG.debug("Looking for node in list of " + nodes.size());

        // The caller turns null into RequiredResourcesUnavailableException.
        if (nodes.isEmpty())
            return null; // no nodes to find

        // check all nodes for conditions (available filter, sliverType,
        // hardwareTypeFilter, componentIdFilter -> remove from list if does not match and add to matchingNodes.
        SortedSet<RspecNode> matchingNodes = new TreeSet<>(new Comparator<RspecNode>() {
            @Override
            public int compare(RspecNode a, RspecNode b) {
                return a.getUniqueId().compareTo(b.getUniqueId());
            }
        });

        ListIterator<RspecNode> it = nodes.listIterator();
        while (it.hasNext()) {
            RspecNode curNode = it.next();

            // Nodes with unknown availability pass the available filter.
            if (available!=null
                    && curNode.getAvailable()!=null
                    && !curNode.getAvailable().equals(available)
                ) {
                LOG.debug("Node skipped due to available");
                //node does not match available filter
                continue;
            }

            // Only an urn-shaped selector filters here; "random" affects only the choice among
            // matches, and "noassign" affects only the request node.
            if (componentIdSelector != null
                    && componentIdSelector.startsWith("urn:")
                    && (curNode.getComponentId() == null || !curNode.getComponentId().toString().equals(componentIdSelector))
            ) {
                LOG.debug("Node skipped due to componentIdSelector");
                // if componentIdSelector is an urn, then only this one component can be used
                continue;
            }

            // A node passes when at least one of its named hardware types is in the list; an empty
            // list means no filter.
            if (hardwareTypeFilter!=null
                    && !hardwareTypeFilter.isEmpty()
                    && (curNode.getHardwareTypes() == null || curNode.getHardwareTypes().stream().map(HardwareType::getName).filter(Objects::nonNull).noneMatch(hardwareTypeFilter::contains))
            ) {
                LOG.debug("Node skipped due to hardwareTypeFilter");
                //node does not have a hardwareType that is in the filter
                continue;
            }

            // Requires an exact match between the list entries and the component id's string form.
            if (componentIdFilter!=null
                    && !componentIdFilter.isEmpty()
                    && !componentIdFilter.contains(curNode.getComponentId().toString()
            )) {
                LOG.debug("Node skipped due to componentIdFilter");
                //node does not match filter
                continue;
            }


            boolean hasCompNameAllowFilter = componentNameAllowRegex!=null && !componentNameAllowRegex.isEmpty();
            boolean hasCompNameDenyFilter = componentNameDenyRegex!=null && !componentNameDenyRegex.isEmpty();
            if (hasCompNameAllowFilter || hasCompNameDenyFilter) {
                boolean inAllow;
                boolean inDeny;
                final String nodeName;

                // Falls back to the encoded resource name of the component manager id when the
                // node has no component name.
                nodeName = (curNode.getComponentName() != null)
                        ? curNode.getComponentName()
                        : curNode.getComponentManagerId()!=null ? curNode.getComponentManagerId().getEncodedResourceName() : null;

                if (nodeName!=null) {
                    inAllow = false;
                    inDeny = false;
                    if (hasCompNameAllowFilter) {
                        for (String allowFilter : componentNameAllowRegex) {
                            // String.matches must match the whole name, so "node1" matches "node1"
                            // but not "node12".
                            if (nodeName.matches(allowFilter))
                                inAllow = true;
                        }
                    } else {
                        inAllow = true;
                    }
                    if (hasCompNameDenyFilter) {
                        for (String denyFilter : componentNameDenyRegex) {
                            if (nodeName.matches(denyFilter))
                                inDeny = true;
                        }
                    } else {
                        // With no deny list, inDeny is false in deny-then-allow mode and true in
                        // the other mode, so in both modes only the allow list decides.
                        inDeny = !componentNameDenyThenAllow;
                    }
                } else {
                    // A node with no name at all is skipped in deny-then-allow mode and kept in
                    // the other mode.
                    inAllow = false;
                    inDeny = false;
                }

                boolean skip = false;
                // Deny-then-allow drops any denied node and any node not allowed; with allow
                // [".*"] and deny ["gpu.*"], "gpu3" is skipped and "cpu3" is kept. The other mode
                // drops a node only when it is both not allowed and denied.
                if (componentNameDenyThenAllow) {
                    if (inDeny || !inAllow)
                        skip=true;
                } else {
                    if (!inAllow && inDeny)
                        skip=true;
                }

                if (skip) {
                    LOG.debug("Node skipped due to componentName regex");
                    continue;
                }
            }

            // The requested sliver type must be among the node's named sliver types.
            if (sliverType!=null
                    && !sliverType.isEmpty()
                    && (curNode.getSliverTypes() == null || curNode.getSliverTypes().stream().map(SliverType::getName).filter(Objects::nonNull).noneMatch(sliverType::equals))
            ) {
                LOG.debug("Node skipped due to sliverType");
                //this node does not have the right sliverType
                continue;
            }

            // Requesting exclusive true accepts only nodes advertised as exclusive; an unknown
            // value counts as non-exclusive. A request of false or null does not filter here.
            if (exclusive!=null
                    && exclusive
                    && (curNode.getExclusive()==null || Objects.equals(curNode.getExclusive(), Boolean.FALSE))
            ) {
                LOG.debug("Node skipped due to exclusive");
                //node is not exclusive when only exclusive nodes can match
                continue;
            }

            //all conditions match -> move from nodes list to matchingNodes
            it.remove();
            // Matches leave the pool during the scan; the code below decides which of them go
            // back.
            matchingNodes.add(curNode);
        }

        if (matchingNodes.isEmpty()) {
            LOG.debug("No matching nodes found");
            return null; // none found, all done, no node matched
        }

        int chosenIndex = 0;
        // "random" is compared case-insensitively; any other selector keeps index 0.
        if (componentIdSelector!=null && componentIdSelector.equalsIgnoreCase("random")) {
            //choose random index
            chosenIndex = random.nextInt(matchingNodes.size());
        }

        LinkedList<RspecNode> matchingNodesList = new LinkedList<>(matchingNodes);
        RspecNode res = matchingNodesList.remove(chosenIndex);
        // The unchosen matches are appended, so they move behind the nodes that did not match.
        nodes.addAll(matchingNodesList); //add back other matching unused nodes, so that they can be used in next round

        // A request of false always puts the node back for reuse. A request of null reuses it only
        // when the advertisement says false, so an unknown value is consumed. A request of true
        // always consumes it.
        if ((exclusive==null && Objects.equals(res.getExclusive(), Boolean.FALSE)) || Objects.equals(exclusive, Boolean.FALSE)) {
            // node is not exclusive and config does not request exclusive -> can be reused
            nodes.add(res); // put back in list that can be used again
            LOG.debug("Node is not exclusive -> can use again");
        } else {
            LOG.debug("Node is exclusive ("+exclusive+" "+res.getExclusive()+") -> will not use again");
            // node is exclusive and can only be used once. Do not return it.
        }
        return res;
    }

    // Unchecked failure for configuration or advertisement problems, thrown straight out of
    // generate.
    public static class RspecGeneratorException extends RuntimeException {
        public RspecGeneratorException() {
            super("Error generating RSpec");
        }

        public RspecGeneratorException(String s) {
            super(s);
        }

        public RspecGeneratorException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public RspecGeneratorException(Throwable throwable) {
            super(throwable);
        }

        /**
         * The two flags are passed to RuntimeException as enableSuppression and
         * writableStackTrace.
         */
        public RspecGeneratorException(String s, Throwable throwable, boolean b, boolean b1) {
            super(s, throwable, b, b1);
        }
    }

    // Thrown when the pool holds no node that passes every filter of a specification.
    public static class RequiredResourcesUnavailableException extends RspecGeneratorException {
        public RequiredResourcesUnavailableException() {
            super("The required resources are not available");
        }

        public RequiredResourcesUnavailableException(String s) {
            super(s);
        }

        public RequiredResourcesUnavailableException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public RequiredResourcesUnavailableException(Throwable throwable) {
            super(throwable);
        }

        public RequiredResourcesUnavailableException(String s, Throwable throwable, boolean b, boolean b1) {
            super(s, throwable, b, b1);
        }
    }
}
