/*
 * Parses an advertisement RSpec XML string into a ModelRspec as a JavaFX background task. call()
 * unmarshals the text with JAXB and then makes two passes over the root elements. The first pass
 * builds nodes and records each node's interfaces by component id. The second builds links by
 * resolving their interface references against those records, and adds every other root object to
 * the model's others list. Because the interface maps are shared between the passes, nodes must be
 * parsed before links.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.InterfaceContents;
import be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.InterfaceRefContents;
import be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.LinkContents;
import be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.NodeContents;
import be.zalbera.ilabt.jfed.rspec.advertisement.geni_rspec_3.RSpecContents;
import be.zalbera.ilabt.jfed.rspec.ext.binding.Location;
import be.zalbera.ilabt.jfed.rspec.ext.binding.NodeDescriptionType;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire.BonfireNodeInfo;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.Pipe;
import be.zalbera.ilabt.jfed.rspec.request.ext.delay.SliverTypeShaping;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Function can be used to parse Rspecs that can be converted to geni RSpec 3 Advertisement.
 * Parses a Rspec with a JAXB unmarshaller, and then parses that JAXB-ified object structure to an jfed resource rspec model.
 */
class AdvertisementRspecParser extends Task<ModelRspec> {
    private static final Logger LOG = LogManager.getLogger();

    private static final String RSPEC_TYPE = "advertisement";

    private final String inputRspec;

    private final ModelRspec modelRspec = new ModelRspec(RSPEC_TYPE);

    /**
     * Filled only during the link pass and keyed by interface id. A component id found here is
     * looked up instead of being built into a new RspecInterface a second time.
     */
    private final Map<String, RspecInterface> nameToIface = new HashMap<>(); //these are interfaces with a link
    private final Map<String, RspecNode> ifaceNameToRspecNode = new HashMap<>(); //these are interfaces of an advertisement node
    private final Map<String, InterfaceContents> ifaceNameToIfaceContents = new HashMap<>(); //these are interfaces of an advertisement node

    // just guess for time taken by internal work => will adapt to this guess for actual time left, if internal work takes longer
    private final static long PROGRESS_LOSING_DATA = 20;
    /**
     * Starts at the root element count after unmarshalling and grows by one per root element, plus
     * PROGRESS_LOSING_DATA at the end.
     */
    private long currentProgress; //from 0
    private long totalProgress; //guess/some amount

    /**
     * Rejects null or "" early; call() repeats the same check before unmarshalling.
     */
    public AdvertisementRspecParser(final String inputRspec) throws InvalidRspecException {
        this.inputRspec = inputRspec;
        if ((inputRspec == null) || (inputRspec.equals("")))
            throw new InvalidRspecException("Received an empty input.");
    }

    /**
     * Returns the first SliverType child of the node, or null when there is none.
     */
    private NodeContents.SliverType getSliverType(final NodeContents node) {
        for (Object obj : node.getAnyOrRelationOrLocation())
            if (obj instanceof NodeContents.SliverType)
                return (NodeContents.SliverType) obj;
        return null;
    }

    /**
     * The id is taken from component_id, then component_name, then a generated name from the
     * model. A duplicate id throws before anything is added, so call() logs it and skips the node.
     * Otherwise this always returns true.
     */
    private boolean parseXmlNodeContents(final NodeContents nodeContents) throws InvalidRspecException {
        String id = nodeContents.getComponentId();

        if (id == null)
            id = nodeContents.getComponentName();
        if (id == null)
            id = modelRspec.nextNodeName();

        for (RspecNode existingNode : modelRspec.getNodes()) {
            assert existingNode != null;
            assert existingNode.getId() != null;
            if (id.equals(existingNode.getId())) {
                LOG.error("Duplicate node found with id=" + id + " component_id=" + nodeContents.getComponentId() + " component_name=" + nodeContents.getComponentName() +
                        " Existing listed below.");
                for (RspecNode x : modelRspec.getNodes()) {
                    LOG.error("  Existing node component_id=" + x.getComponentId() + " id=" + x.getId());
                }
                LOG.error("conflicting Existing node is component_id=" + existingNode.getComponentId() + " id=" + existingNode.getId());

                throw new InvalidRspecException("Duplicate nodes in XML Rspec: id=\"" + nodeContents.getComponentId() + "\" modelRspec.getNodes().size()=" + modelRspec.getNodes().size());
            }
        }

        RspecNode node;
        NodeContents.SliverType sliverType = getSliverType(nodeContents);
        // A sliver type named "delay" selects DelayRspecNode; any other or missing sliver type
        // gives a plain RspecNode.
        if (sliverType != null && sliverType.getName().equals("delay")) {
            node = new DelayRspecNode(id);
        } else {
            node = new RspecNode(id);
        }

        assert node.getId() != null;

        // Properties are read before the node is added to the list, so if this throws, the node
        // never enters the model.
        node.setPropertiesFromGeni3AdvertisementRspec(nodeContents);

        modelRspec.getNodes().add(node);

        // read the interface information
        for (Object nodeElO : nodeContents.getAnyOrRelationOrLocation()) {
            if (nodeElO instanceof JAXBElement) {
                @SuppressWarnings("unchecked")
                JAXBElement<Object> nodeEl = (JAXBElement<Object>) nodeElO;

                if (nodeEl.getValue() instanceof InterfaceContents) {
                    InterfaceContents ic = (InterfaceContents) nodeEl.getValue();
                    assert ic != null;
                    if (ic.getComponentId() != null) {
                        // When two interfaces share a component id, the first node keeps it and
                        // later ones are only logged, so a link referring to that id attaches to
                        // the first node.
                        if (ifaceNameToRspecNode.containsKey(ic.getComponentId())) {
                            LOG.error("Duplicate interfaces in XML Rspec: id=\"" + ic.getComponentId() + "\"");
                        } else {
                            ifaceNameToRspecNode.put(ic.getComponentId(), node);
                            ifaceNameToIfaceContents.put(ic.getComponentId(), ic);
                        }
                    } else {
                        LOG.warn("ignoring that InterfaceContents has no clientId");
                    }
                }
            }
        }

        return true;
    }

    /**
     * Runs in two stages. The first loop only checks that every interface reference is known, and
     * returns false without creating a link if one is not. After that, a duplicate link id throws;
     * any other failure while building interfaces or properties is caught, the half-built link is
     * undone, and true is still returned.
     */
    public boolean parseXmlLinkContents(final LinkContents link) throws InvalidRspecException {
        assert link != null;

        for (Object linkElO : link.getAnyOrPropertyOrLinkType()) {
            if (linkElO instanceof JAXBElement) {
                @SuppressWarnings("unchecked")
                JAXBElement<Object> linkEl = (JAXBElement<Object>) linkElO;

                if (linkEl.getValue() instanceof InterfaceRefContents) {

                    InterfaceRefContents ic = (InterfaceRefContents) linkEl.getValue();

                    RspecInterface iface = nameToIface.get(ic.getComponentId());
                    // An id counts as known if it already became an interface in an earlier link
                    // or was recorded under some node in the node pass.
                    if (iface == null) {
                        if (!ifaceNameToRspecNode.containsKey(ic.getComponentId())) {
                            LOG.warn("Interface has not been defined in a <node>, but is referred to in a <link>: {}", ic.getComponentId());
                            LOG.warn("because link has one or more unknown interfaces, it will be ignored!");
                            return false;
                        }
                    }
                }
            }
        }

        String id = link.getComponentId();
        // Fallback ids come from unqualified component_name and then component_id attributes among
        // the link's other attributes, and finally from a generated link name.
        if (id == null)
            id = link.getOtherAttributes().get(new QName("component_name"));

        if (id == null)
            id = link.getOtherAttributes().get(new QName("component_id"));

        if (id == null)
            id = modelRspec.nextLinkName();

        for (RspecLink existingLink : modelRspec.getLinks()) {
            assert existingLink != null;
            assert existingLink.getId() != null;
            if (existingLink.getId().equals(id)) {
                throw new InvalidRspecException("Duplicate link-id " + id + " detected in Rspec");
            }
        }

        // The link is added before its interfaces are built, which is why the catch below has to
        // take it out of the model again.
        RspecLink resLink = new RspecLink(modelRspec, id);
        modelRspec.getLinks().add(resLink);

        try {
            for (Object linkElO : link.getAnyOrPropertyOrLinkType()) {
                if (linkElO instanceof JAXBElement) {
                    @SuppressWarnings("unchecked")
                    JAXBElement<Object> linkEl = (JAXBElement<Object>) linkElO;

                    if (linkEl.getValue() instanceof InterfaceRefContents) {
                        InterfaceRefContents ic = (InterfaceRefContents) linkEl.getValue();

                        RspecInterface iface = nameToIface.get(ic.getComponentId());
                        if (iface == null) {
                            RspecNode rspecNode = ifaceNameToRspecNode.get(ic.getComponentId());
                            if (rspecNode == null)
                                throw new InvalidRspecException("Could not find a RspecNode that contains an interface named " + ic.getComponentId() + ", " +
                                        "but it was referenced in link " + link.getComponentId());

                            iface = new RspecInterface(rspecNode, resLink, ic.getComponentId());
                            iface.setPropertiesFromGeni3AdvertisementRspec(ic);
                            // Properties are applied twice: first from the reference inside the
                            // link, then from the interface element declared under the node.
                            iface.setPropertiesFromGeni3AdvertisementRspec(ifaceNameToIfaceContents.get(ic.getComponentId()));
                            nameToIface.put(iface.getId(), iface);
                        }
                    }
                }
            }

            resLink.setPropertiesFromGeni3AdvertisementRspec(link);
        } catch (Throwable e) {
            LOG.error("Error parsing link. Will remove link from RSpec: " + e.getMessage(), e);
            if (resLink != null) {
                modelRspec.getLinks().remove(resLink);
                // Iterates over a copy of the link's interfaces rather than the link's own list
                // while each interface is deleted.
                List<RspecInterface> ifaces = new ArrayList<>(resLink.getInterfaces());
                for (RspecInterface iface : ifaces) {
                    // The two-argument remove drops the map entry only if it still maps to this
                    // exact interface object.
                    nameToIface.remove(iface.getId(), iface);
                    iface.delete();
                }
            }
        }

        return true;
    }

    /**
     * The unmarshaller has to know the Location, node description, Bonfire and delay extension
     * classes alongside RSpecContents to map those elements to these types.
     */
    private static JAXBContext createJAXBContext() throws JAXBException {
        return JAXBContext.newInstance(
                RSpecContents.class,
                Location.class,
                NodeDescriptionType.class,
                BonfireNodeInfo.class, // Bonfire Extension
                SliverTypeShaping.class, // Delay Extension
                Pipe.class // Delay Extension
        );
    }


    @Override
    protected ModelRspec call() throws InvalidRspecException {

        if ((inputRspec == null) || (inputRspec.equals("")))
            throw new InvalidRspecException("Received an empty inputRspec.");

        RSpecContents c = null;
        try {
            // A new JAXBContext is created on every call.
            final Unmarshaller u = createJAXBContext().createUnmarshaller();

            @SuppressWarnings("unchecked")
            JAXBElement<RSpecContents> doc = (JAXBElement<RSpecContents>) u.unmarshal(new StringReader(inputRspec));


            c = doc.getValue();

            // Example: 10 root elements give currentProgress 10 and totalProgress 10*2+20 = 40.
            // Nodes add one each in the first pass and every other root element adds one in the
            // second, reaching 20. The final step adds 20, ending exactly at 40.
            currentProgress = c.getAnyOrNodeOrLink().size();
            totalProgress = currentProgress * 2 + PROGRESS_LOSING_DATA;
            updateProgress(currentProgress, totalProgress);

        } catch (JAXBException e) {
            LOG.error("Could not parse Rspec: got JAXB-exception", e);
            throw new InvalidRspecException("Could not parse Rspec: got JAXB-exception", e);
        }

        assert c != null;

        // A missing or different type attribute only produces a warning; parsing goes on
        // unchanged.
        if (c.getType() == null || !c.getType().equals(RSPEC_TYPE))
            LOG.warn("Parsed RSpec has no or invalid type. It will be parsed as a request-Rspec: " + inputRspec);

        modelRspec.losingData = null;

        modelRspec.processNamespaceInfo(inputRspec);


        // First pass handles nodes only. A node that throws is logged and left out, but progress
        // still advances for it.
        for (Object o : c.getAnyOrNodeOrLink()) {
            if (o instanceof JAXBElement) {
                @SuppressWarnings("unchecked")
                JAXBElement<Object> el = (JAXBElement<Object>) o;
                if (el.getValue() instanceof NodeContents) {
                    try {
                        parseXmlNodeContents((NodeContents) el.getValue());
                    } catch (InvalidRspecException e) {
                        LOG.error("ERROR in node xml, will ignore node: " + e.getMessage(), e);
                    }

                    currentProgress++;
                    updateProgress(currentProgress, totalProgress);
                }
            }
        }

        // Second pass: node elements were counted in the first pass, so only links and all
        // remaining root objects add progress here. Objects that are not JAXBElements are kept as
        // they are.
        for (Object o : c.getAnyOrNodeOrLink()) {
            if (o instanceof JAXBElement) {
                @SuppressWarnings("unchecked")
                JAXBElement<Object> el = (JAXBElement<Object>) o;
                if (el.getValue() instanceof NodeContents) {
                    //nodes => already done
                } else if (el.getValue() instanceof LinkContents) {
                    try {
                        parseXmlLinkContents((LinkContents) el.getValue());
                    } catch (InvalidRspecException e) {
                        LOG.error("ERROR in link xml, will ignore link: " + e.getMessage(), e);
                    }

                    currentProgress++;
                } else {
                    //update the other-list
                    modelRspec.others.add(el);

                    currentProgress++;

                }
            } else {
                //ADD ALL other root objects directly
                modelRspec.others.add(o);

                currentProgress++;
            }
            updateProgress(currentProgress, totalProgress);
        }

        // Post-processing runs once every node and link has been created.
        for (RspecNode rspecNode : modelRspec.getNodes()) {
            rspecNode.setPropertiesPostProcessing();
        }

        currentProgress += PROGRESS_LOSING_DATA;
        updateProgress(currentProgress, totalProgress);


        return modelRspec;
    }
}
