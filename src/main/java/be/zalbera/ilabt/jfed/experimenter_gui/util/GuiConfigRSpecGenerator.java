/*
 * Builds a GENI v3 request RSpec for one or more nodes of a single resource on one aggregate,
 * optionally joined by one LAN. Callers first configure it through the setters, and setAm must run
 * before generateRequest, which otherwise throws IllegalStateException. generateRequest picks a
 * resource class from the GUI config, then that server's resource within it, and copies its sliver
 * type, hardware type, exclusivity and disk image onto every node. Apart from setAm's server
 * lookup, the setters only store values, and all other lookups and checks happen at generation
 * time.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.generator.RSpecGenerator;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiConfigRSpecGenerator implements RSpecGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(GuiConfigRSpecGenerator.class);

    @Nonnull
    private final JFedGuiConfig jFedGuiConfig;

    @Nonnull
    private final AuthorityFinder authorityFinder;

    @Nonnull
    private final TestbedInfoSource testbedInfoSource;

    /**
     * Resolved by setAm and null until then; generateRequest refuses to run without it.
     */
    private Server server = null;
    private Integer nodeCount = 1;
    /**
     * Explicit client ids by node index; nodes past the end of this list are named nodeNamePrefix
     * followed by their index.
     */
    private List<String> nodeNames = Collections.emptyList();
    /**
     * When null, generateRequest picks the heaviest resource class usable by the server instead of
     * matching by id.
     */
    private String resourceClassIdPrefix = null;
    private String nodeNamePrefix = "n";
    /**
     * Ansible group per node index; null means no groups, and nodes past the end reuse the last
     * entry.
     */
    private List<String> nodeAnsibleGroup;
    /**
     * When set, replaces the disk image that the chosen resource would otherwise supply.
     */
    @Nullable
    private String diskImage;
    /**
     * Only Boolean.TRUE adds a LAN; null counts as false.
     */
    private Boolean link;
    /**
     * Subnet as "a.b.c.d/prefix" for addLink; the prefix part is optional and defaults to 24, and
     * without a subnet interfaces get no address.
     */
    private String linkSubnet;
    private Integer linkStartIpIndex;


    public GuiConfigRSpecGenerator(@Nonnull JFedGuiConfig jFedGuiConfig, @Nonnull AuthorityFinder authorityFinder, @Nonnull TestbedInfoSource testbedInfoSource) {
        this.jFedGuiConfig = jFedGuiConfig;
        this.authorityFinder = authorityFinder;
        this.testbedInfoSource = testbedInfoSource;
    }


    /**
     * Turns the aggregate text into a Server: text starting with "urn:" goes through the
     * AuthorityFinder, all-digit text is a server id, and anything else is a testbed id whose
     * default server is used. Throws RuntimeException when no server results, including a testbed
     * without a default server id.
     */
    public void setAm(@Nonnull String am) {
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
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public void setNodeNames(@Nonnull List<String> nodeNames) {
        this.nodeNames = nodeNames;
    }

    public void setNodePrefix(@Nullable String prefix) {
        this.nodeNamePrefix = prefix;
    }

    public void setResourceClassIdPrefix(@Nullable String rcIdPrefix) {
        this.resourceClassIdPrefix = rcIdPrefix;
    }

    public void setNodeAnsibleGroup(@Nonnull List<String> nodeAnsibleGroup) {
        this.nodeAnsibleGroup = nodeAnsibleGroup;
    }

    public void setDiskImage(@Nullable String diskImage) {
        this.diskImage = diskImage;
    }

    public void setLink(@Nullable Boolean link) {
        this.link = link;
    }

    public void setLinkSubnet(@Nullable String linkSubnet) {
        this.linkSubnet = linkSubnet;
    }

    public void setLinkStartIpIndex(@Nullable Integer linkStartIpIndex) {
        this.linkStartIpIndex = linkStartIpIndex;
    }

    /**
     * Connects all nodes with one LAN; with a subnet ("a.b.c.d/prefix"), node i gets the address at index
     * startIndex + i in it (startIndex defaults to 1).
     */
    private void addLink(RspecFactory factory, ModelRspec model, List<RspecNode> nodes) {
        RspecLink rspecLink = factory.createLink(model, "link0");
        GeniUrn cm = GeniUrn.parse(server.getDefaultComponentManagerUrn());
        if (cm != null) {
            rspecLink.getComponentManagerUrns().add(cm);
        }
        model.addLink(rspecLink);
        long base = 0;
        int prefix = 24;
        if (linkSubnet != null) {
            String[] parts = linkSubnet.trim().split("/");
            for (String octet : parts[0].split("\\.")) {
                base = (base << 8) | Integer.parseInt(octet);
            }
            prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 24;
        }
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        int start = linkStartIpIndex == null ? 1 : linkStartIpIndex;
        for (int i = 0; i < nodes.size(); i++) {
            // Each node gets one interface on the link, named after its client id, such as
            // "n0:if0".
            RspecInterface iface = factory.createInterface(nodes.get(i), rspecLink, nodes.get(i).getClientId() + ":if0");
            if (linkSubnet != null) {
                iface.getIpAddresses().add(new RspecInterface.IpAddress(toDotted((base & mask) + start + i), toDotted(mask), "ipv4"));
            }
        }
    }

    private static String toDotted(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    @Override
    @Nonnull
    public String generateRequest() {
        if (server == null)
            throw new IllegalStateException("generateRequest requires setAM(...) to set the server");

        // choose ResourceClass
        final ResourceClass chosenResourceClass;
        if (resourceClassIdPrefix == null) {
            // Keeps the class with the highest getWeightOrZero among those the config allows for
            // this server.
            List<ResourceClass> resourceClassList = jFedGuiConfig.findAllPossibleResourceClasses(server);
            ResourceClass _resourceClass = null;
            for (ResourceClass aResourceClass : resourceClassList) {
                if (_resourceClass == null) {
                    _resourceClass = aResourceClass;
                } else {
                    // The strict comparison keeps the earliest class when weights are equal.
                    if (aResourceClass.getWeightOrZero() > _resourceClass.getWeightOrZero())
                        _resourceClass = aResourceClass;
                }
            }
            if (_resourceClass == null) {
                throw new RuntimeException("There is no resourceClass for server " + server.getId() + " that can be used.");
            }

            LOG.debug("Chose ResourceClass " + _resourceClass.getId()
                    + " from server ResourceClasses: " + resourceClassList.stream().map(PrimaryIdObject::getId).collect(Collectors.joining(", ")));
            chosenResourceClass = _resourceClass;
        } else {
            ResourceClass _resourceClass = null;
            // find resourceClass with same start as given String
            for (ResourceClass aResourceClass : jFedGuiConfig.getResourceClasses()) {
                // The first id that starts with the prefix (case-sensitive) is kept, but any id
                // equal to the prefix ignoring case replaces it; with classes "gpu-large" and
                // "GPU", prefix "gpu" picks "GPU".
                if (_resourceClass == null && aResourceClass.getId().startsWith(resourceClassIdPrefix))
                    _resourceClass = aResourceClass;
                if (aResourceClass.getId().equalsIgnoreCase(resourceClassIdPrefix))
                    _resourceClass = aResourceClass;
            }
            if (_resourceClass==null)
                throw new RuntimeException("No resourceClass \""+resourceClassIdPrefix+"\" found. All resource classes: " + jFedGuiConfig.getResourceClasses().stream().map(PrimaryIdObject::getId).collect(Collectors.joining(", ")));
            LOG.debug("Chose ResourceClass " + _resourceClass.getId()
                    + " from ResourceClasses with prefix " + resourceClassIdPrefix + ": "
                    + jFedGuiConfig.getResourceClasses().stream().map(PrimaryIdObject::getId).collect(Collectors.joining(", ")));
            chosenResourceClass = _resourceClass;
        }
        // A chosen class with id "other-servers" ends generation with a RuntimeException.
        if (chosenResourceClass.getId().equals("other-servers"))
            throw new RuntimeException("There is no resource for server " + server.getId() + " (\"" + server.getName() + "\"), cannot generate RSpec.");


        // choose Resource
        Resource chosenResource = null;
        // If several resources in the class carry this server's id, the last one wins.
        for (Resource aResource : chosenResourceClass.getResources()) {
            if (aResource.getServerId()!=null && aResource.getServerId().equals(server.getId())){
                LOG.debug("Found Resource for server: " + aResource);
                chosenResource = aResource;
            }
        }
        // Without a resource for this server, generation fails with a RuntimeException, and the
        // class's default resource only appears in the debug log.
        if (chosenResource==null){
            chosenResource = jFedGuiConfig.getDefaultResource(chosenResourceClass);
            LOG.debug("Chose default Resource: " + chosenResource
                    + "  because none matched server out of " + chosenResourceClass.getResources().stream().map(PrimaryIdObject::getId).map(Object::toString).collect(Collectors.joining(", ")));
            throw new RuntimeException("No Resource found for ResourceClass \""+resourceClassIdPrefix+"\" and server " + server.getId());
        }
        LOG.debug("Chose Resource: " + chosenResource);

        // check RSpec element (support only node)
        if (chosenResource.getRspecElementName()!=null && !chosenResource.getRspecElementName().equalsIgnoreCase("node")){
            // Only resources with no element name or "node" in any case get past this check.
            throw new RuntimeException("Resource for ResourceClass \""+ resourceClassIdPrefix+"\" and server " + server.getId()
                    + " found, but has unsupported RSpec element name: \"" + chosenResource.getRspecElementName() + "\"");
        }

        // create RSpec
        RspecFactory factory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.BASIC);
        ModelRspec model = factory.createModelRspec("request");
        List<RspecNode> nodes = new java.util.ArrayList<>();

        for (int i = 0; i<nodeCount; ++i) {

            String ansibleGroup;
            // Group by index, else the last entry: groups ["a","b"] with four nodes give a, b, b,
            // b.
            if (nodeAnsibleGroup==null)
                ansibleGroup = null;
            else
                if (i<nodeAnsibleGroup.size())
                    ansibleGroup = nodeAnsibleGroup.get(i);
                else if (!nodeAnsibleGroup.isEmpty())
                    ansibleGroup = nodeAnsibleGroup.get(nodeAnsibleGroup.size()-1);
                else
                    ansibleGroup = null;
            // add real node
            RspecNode node = factory.createNode(model);
            node.setComponentManagerId(server.getDefaultComponentManagerUrn());
            node.setExclusive(chosenResource.getDefaultExclusive());
            if (ansibleGroup!=null) {
                node.getAnsibleGroups().add(ansibleGroup);
            }
            // Names by index, else prefix plus index: names ["x"], prefix "n" and three nodes give
            // x, n1, n2.
            if (i < nodeNames.size()) {
                node.setClientId(nodeNames.get(i));
            } else {
                node.setClientId(nodeNamePrefix + i);
            }
            node.setSliverTypeName(chosenResource.getSliverType());
            if (chosenResource.getHardwareType() != null) {
                node.getHardwareTypes().add(new HardwareType(chosenResource.getHardwareType()));
            }
            if (diskImage!=null) {
                // The disk image from setDiskImage takes precedence over the resource's own.
                node.setSliverTypeDiskImage(diskImage);
            } else if (chosenResource.getDiskImage()!=null) {
                node.setSliverTypeDiskImage(chosenResource.getDiskImage());
            }

            model.addNode(node);
            nodes.add(node);
        }
        // The LAN is only added when it was requested and there are at least two nodes.
        if (Boolean.TRUE.equals(link) && nodes.size() > 1) {
            addLink(factory, model, nodes);
        }

        return model.toGeni3Rspec();
    }
}
