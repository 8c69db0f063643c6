/*
 * Builds a GENI v3 request RSpec with one node on each aggregate given to setAms and a separate
 * two-node link for every pair of nodes. setAms resolves each entry to a Server in order, and
 * generateRequest throws IllegalStateException if that has not happened. For each server,
 * generateRequest picks a resource class (the heaviest usable one, or the one named at that node's
 * index in setResourceClasses) and that server's resource within it, then copies the sliver type,
 * hardware type, exclusivity and disk image onto the node. Links are added afterwards over the
 * finished node list, each with its own 192.168.x.0/24 addresses and 10000 Kbps in both
 * directions.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.generator.StitchingTestRSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiConfigStitchingTestRSpecGenerator implements StitchingTestRSpecGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(GuiConfigStitchingTestRSpecGenerator.class);

    @Nonnull
    private final JFedGuiConfig jFedGuiConfig;

    @Nonnull
    private final AuthorityFinder authorityFinder;

    @Nonnull
    private final TestbedInfoSource testbedInfoSource;

    /**
     * One entry per aggregate in setAms order; node i is placed on servers.get(i).
     */
    private List<Server> servers = null;
    private List<String> nodeNames = Collections.emptyList();
    private String nodeNamePrefix = "n";
    private List<String> resourceClasses = null;

    public GuiConfigStitchingTestRSpecGenerator(@Nonnull JFedGuiConfig jFedGuiConfig, @Nonnull AuthorityFinder authorityFinder, @Nonnull TestbedInfoSource testbedInfoSource) {
        this.jFedGuiConfig = jFedGuiConfig;
        this.authorityFinder = authorityFinder;
        this.testbedInfoSource = testbedInfoSource;
    }


    /**
     * Resolves each entry like the single-aggregate case: "urn:" text through the AuthorityFinder,
     * all digits as a server id, anything else as a testbed id whose default server is used.
     * Replaces any earlier list, and at the first entry with no server it throws RuntimeException,
     * leaving the list holding only the entries resolved before it.
     */
    public void setAms(@Nonnull List<String> ams) {
        assert !ams.isEmpty();
        this.servers = new ArrayList<>();
        for (String am : ams) {
            Server server = null;
            // get server object
            //  am can be: urn, testbed ID or server ID
            if (am.startsWith("urn:")) {
                server = authorityFinder.findByAnyUrn(am, AuthorityFinder.Purpose.REQUEST_RSPEC);
            } else if (am.matches("[0-9]*")) {
                server = testbedInfoSource.getServerById(Integer.parseInt(am));
            } else {
                Testbed testbed = testbedInfoSource.getTestbedById(am);
                server = (testbed.getDefaultServerId() == null) ? null : testbedInfoSource.getServerById(testbed.getDefaultServerId());
            }
            if (server==null)
                throw new RuntimeException("Did not find Server for AM \""+am+"\" (Only URN, Testbed ID (=string) and Server ID (=int) are supported)");

            servers.add(server);
        }
        assert !servers.isEmpty();
        assert servers.size() == ams.size();
    }


    /**
     * Client ids by node index; nodes past the end are named by prefix plus index, so names ["a"]
     * with three servers give a, n1, n2.
     */
    public void setNodeNames(@Nonnull List<String> nodeNames) {
        this.nodeNames = nodeNames;
    }

    public void setNodePrefix(@Nullable String prefix) {
        this.nodeNamePrefix = prefix;
    }


    /** The resource class id to use for each node (by position); null entries (or none) pick the heaviest class. */
    public void setResourceClasses(@Nullable List<String> resourceClasses) {
        this.resourceClasses = resourceClasses;
    }

    @Override
    @Nonnull
    public String generateRequest() {
        if (servers == null || servers.isEmpty())
            throw new IllegalStateException("generateRequest requires setAMs(...) to set the servers");

        // create RSpec
        RspecFactory factory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
        ModelRspec model = factory.createModelRspec("request");

        // One node per server, so the node count comes entirely from setAms.
        int nodeCount = servers.size();

        for (int i = 0; i < nodeCount; i++) {
            Server server = servers.get(i);

            // choose ResourceClass
            List<ResourceClass> resourceClassList = jFedGuiConfig.findAllPossibleResourceClasses(server);
            ResourceClass chosenResourceClass = null;
            for (ResourceClass aResourceClass : resourceClassList) {
                if (chosenResourceClass == null) {
                    chosenResourceClass = aResourceClass;
                } else {
                    // The strict comparison keeps the earliest class when weights are equal.
                    if (aResourceClass.getWeightOrZero() > chosenResourceClass.getWeightOrZero())
                        chosenResourceClass = aResourceClass;
                }
            }
            // A non-null entry at this index overrides the weight choice, but it must match one of
            // this server's possible classes ignoring case, or a RuntimeException is thrown.
            if (resourceClasses != null && i < resourceClasses.size() && resourceClasses.get(i) != null) {
                final String wanted = resourceClasses.get(i);
                chosenResourceClass = resourceClassList.stream().filter(rc -> rc.getId().equalsIgnoreCase(wanted)).findFirst()
                        .orElseThrow(() -> new RuntimeException("No resourceClass \"" + wanted + "\" for server " + server.getId()));
            }
            if (chosenResourceClass == null) {
                throw new RuntimeException("There is no resourceClass for server " + server.getId() + " that can be used.");
            }
            LOG.debug("Chose ResourceClass " + chosenResourceClass.getId()
                    + " from server ResourceClasses: " + resourceClassList.stream().map(PrimaryIdObject::getId).collect(Collectors.joining(", ")));
            if (chosenResourceClass.getId().equals("other-servers"))
                throw new RuntimeException("There is no resource for server " + server.getId() + " (\"" + server.getName() + "\"), cannot generate RSpec.");


            // choose Resource
            Resource chosenResource = null;
            // If several resources in the class carry this server's id, the last one wins.
            for (Resource aResource : chosenResourceClass.getResources()) {
                if (aResource.getServerId() != null && aResource.getServerId().equals(server.getId())) {
                    LOG.debug("Found Resource for server: " + aResource);
                    chosenResource = aResource;
                }
            }
            // Without a resource for this server, generation fails, and the default resource only
            // appears in the debug log.
            if (chosenResource == null) {
                chosenResource = jFedGuiConfig.getDefaultResource(chosenResourceClass);
                LOG.debug("Chose default Resource: " + chosenResource
                        + "  because none matched server out of " + chosenResourceClass.getResources().stream().map(PrimaryIdObject::getId).map(Object::toString).collect(Collectors.joining(", ")));
                throw new RuntimeException("No Resource found for server " + server.getId());
            }
            LOG.debug("Chose Resource: " + chosenResource);

            // check RSpec element (support only node)
            if (chosenResource.getRspecElementName() != null && !chosenResource.getRspecElementName().equalsIgnoreCase("node")) {
                throw new RuntimeException("Resource for server " + server.getId()
                        + " found, but has unsupported RSpec element name: \"" + chosenResource.getRspecElementName() + "\"");
            }

            // add real node
            RspecNode node = factory.createNode(model);
            node.setComponentManagerId(server.getDefaultComponentManagerUrn());
            node.setExclusive(chosenResource.getDefaultExclusive());
            if (i < nodeNames.size()) {
                node.setClientId(nodeNames.get(i));
            } else {
                node.setClientId(nodeNamePrefix + i);
            }
            node.setSliverTypeName(chosenResource.getSliverType());
            if (chosenResource.getHardwareType() != null) {
                node.getHardwareTypes().add(new HardwareType(chosenResource.getHardwareType()));
            }
            // Only the resource's own disk image is used, since this class has no override setter.
            if (chosenResource.getDiskImage()!=null) {
                node.setSliverTypeDiskImage(chosenResource.getDiskImage());
            }

            model.addNode(node);
        }

        // add a link between every pair of nodes

        int j = 0;
        // Each outer node is removed from this copy before its inner loop, so every unordered pair
        // is visited once: nodes n0, n1, n2 give pairs (n0,n1), (n0,n2), (n1,n2) as link0, link1
        // and link2, n(n-1)/2 links in all.
        List<RspecNode> otherNodes = new ArrayList<>(model.getNodes());
        for (RspecNode node : model.getNodes()){
            assert node.getClientId()!=null;
            boolean removed = otherNodes.remove(node);
            assert removed;
            for (RspecNode otherNode : otherNodes) {
                assert otherNode.getClientId()!=null;
                assert node!=otherNode;
                assert !node.getClientId().equals(otherNode.getClientId());
                RspecLink link = factory.createLinkWithClientId(model, "link"+j, null);
                model.addLink(link);
                // Interface names use the node's current interface count, so each node's
                // interfaces are numbered if0, if1, and so on in the order its links are made.
                RspecInterface iface = factory.createInterface(node, link, node.getClientId()+":if"+node.getInterfaces().size());
                iface.getIpAddresses().add(new RspecInterface.IpAddress("192.168."+(j+2)+".1", "255.255.255.0", "ipv4"));
                RspecInterface otherIface = factory.createInterface(otherNode, link, otherNode.getClientId()+":if"+otherNode.getInterfaces().size());
                otherIface.getIpAddresses().add(new RspecInterface.IpAddress("192.168."+(j+2)+".2", "255.255.255.0", "ipv4"));

                // Capacity is set separately for each direction between the two interfaces.
                link.getLinkSetting(iface, otherIface).setCapacity_Kbps(10000L);
                link.getLinkSetting(otherIface, iface).setCapacity_Kbps(10000L);

                ++j;
            }
        }

        return model.toGeni3Rspec();
    }
}
