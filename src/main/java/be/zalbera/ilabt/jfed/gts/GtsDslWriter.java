/*
 * Serializes a GtsType tree into Groovy-style DSL text, which call() returns as a String. call()
 * builds a StringWriter wrapped in an indenting event writer and passes it, with an event factory,
 * to writeType. writeType recurses through child types and then writes the type's nodes, links,
 * own ports and adjacencies as nested closures, properties and function calls. Nodes go to
 * writeHost, writeOFX, writeExternalInterface or writePort by kind, and the first three share
 * writeNodeContents and writePorts. Every write method that opens a closure closes it before
 * returning, so the nesting of the output follows the nesting of the calls.
 */
package be.zalbera.ilabt.jfed.gts;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventFactory;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventWriter;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLOutputFactory;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureRefArgument;
import be.zalbera.ilabt.jfed.groovy_dsl.helpers.IndentingDSLEventWriter;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.ClosureRefArgumentImpl;
import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.GtsHost;
import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsNode;
import be.zalbera.ilabt.jfed.gts.model.GtsOfx;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsType;

import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsDslWriter implements Callable<String> {
    private static final Logger LOG = LoggerFactory.getLogger(GtsDslWriter.class);
    private static final String[] LINK_PORT_IDS = new String[]{"src", "dst"};

    /**
     * Root of the tree that call() writes. Only the reference is kept, so later changes to the
     * model show up in the next call's output.
     */
    private final GtsType model;

    public GtsDslWriter(GtsType model) {
        this.model = model;
    }

    /**
     * Creates new writers on every call, so call() can be repeated and each result holds exactly
     * one rendering. The indenting wrapper must be in place before writeType so that every event
     * goes through it. The text is read only after writeType returns, when the root closure is
     * closed. A DSLStreamException propagates and no partial text is returned.
     */
    @Override
    public String call() throws DSLStreamException {
        DSLOutputFactory outputFactory = DSLOutputFactory.newInstance();
        StringWriter sw = new StringWriter();
        DSLEventWriter eventWriter = outputFactory.createDSLEventWriter(sw);
        eventWriter = new IndentingDSLEventWriter(eventWriter);
        DSLEventFactory eventFactory = DSLEventFactory.newInstance();

        writeType(model, eventWriter, eventFactory);

        return sw.toString();
    }

    /**
     * Writes one closure for the type, with its contents in a fixed order: layout, child
     * definitions, child instances, nodes, links, the type's own ports, then adjacencies.
     * Recursion is as deep as the nesting of types.
     */
    private void writeType(GtsType model, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        // A definition named router opens as "type router", while an instance opens simply as
        // "router".
        eventWriter.add(eventFactory.createClosureStartElement(
                (model.isDefinition() ? "type " : "") +
                        model.getName()));
        // -1 means unset. If either coordinate is set, both are written, as strings. For example,
        // editorX -1 and editorY 20 give layoutX "-1.0" and layoutY "20.0".
        if ((model.getEditorX() != -1) || (model.getEditorY() != -1)) {
            eventWriter.add(eventFactory.createStringPropertyElement("layoutX", Double.toString(model.getEditorX())));
            eventWriter.add(eventFactory.createStringPropertyElement("layoutY", Double.toString(model.getEditorY())));
        }

        // write child types: definitions first, then instances
        for (GtsType gtsType : model.getTypes()) {
            if (!gtsType.isDefinition())
                continue;
            writeType(gtsType, eventWriter, eventFactory);
        }
        // This is a second pass over the same list. Together the two passes keep the getTypes
        // order within each group.
        for (GtsType gtsType : model.getTypes()) {
            if (gtsType.isDefinition())
                continue;
            writeType(gtsType, eventWriter, eventFactory);
        }

        // write internal nodes:
        for (GtsNode node : model.getNodes()) {
            // The order of these tests matters. GtsOfx extends GtsHost, so it must be caught
            // before the final branch or it would be written as a plain host. A node that matches
            // none of the first three tests and is not a GtsHost fails the cast with a
            // ClassCastException.
            if (node instanceof GtsPort) {
                writePort((GtsPort) node, eventWriter, eventFactory);
            } else if (node instanceof GtsOfx) {
                writeOFX((GtsOfx) node, eventWriter, eventFactory);
            } else if (node instanceof GtsExternalNetwork) {
                writeExternalInterface((GtsExternalNetwork) node, eventWriter, eventFactory);
            } else { // normal host
                writeHost((GtsHost) node, eventWriter, eventFactory);
            }
        } // end nodes

        // write internal links:
        for (GtsLink link : model.getLinks()) {
            // Each link becomes a "link" closure holding its id, its capacity when non-null, its
            // extra properties and its endpoint ports, written in full.
            eventWriter.add(eventFactory.createClosureStartElement("link"));
            eventWriter.add(eventFactory.createStringPropertyElement("id", link.getId()));
            if (link.getCapacity() != null)
                eventWriter.add(eventFactory.createStringPropertyElement("capacity", link.getCapacity().toString()));

            for (Map.Entry<String, String> extraProperty : link.getExtraProperties().entrySet()) {
                eventWriter.add(eventFactory.createStringPropertyElement(extraProperty.getKey(), extraProperty.getValue()));
            }

            for (Map.Entry<String, ? extends GtsPort> portEntry : link.getPorts().entrySet()) {
                GtsPort port = portEntry.getValue();
                // Link ports are keyed by port id. This check runs only when assertions are
                // enabled.
                assert Objects.equals(portEntry.getKey(), port.getId());
                writePort(port, eventWriter, eventFactory);
            }

            eventWriter.add(eventFactory.createClosureEndElement());
        } // end links

        // The type's own ports come after the links and are written in full form, unlike node
        // ports, which go through writePorts.
        for (GtsPort port : model.getPorts().values()) {
            writePort(port, eventWriter, eventFactory);
        }

        // Each adjacency becomes an adjacency(...) call with two port references, in portId1,
        // portId2 order.
        for (GtsType.Adjacency adjacency : model.getAdjacencies()) {
            eventWriter.add(eventFactory.createFunctionCallElement(
                    "adjacency",
                    createClosureRefArgumentFromPortId(adjacency.getPortId1()),
                    createClosureRefArgumentFromPortId(adjacency.getPortId2())
            ));
        }

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * PortId("h1","eth0") gives a two-part reference (h1, eth0). PortId(null,"p1") gives a
     * one-part reference (p1).
     */
    private ClosureRefArgument createClosureRefArgumentFromPortId(GtsAdjacency.PortId portId) {
        return portId.getParentId() != null ?
                new ClosureRefArgumentImpl(portId.getParentId(), portId.getPortId()) :
                new ClosureRefArgumentImpl(portId.getPortId());
    }

    /**
     * Writes the id, then lineRate and directionality when non-null, then extra properties, then
     * layout. Here each coordinate is checked against -1 on its own and written as a number,
     * whereas type layout writes both coordinates as strings.
     */
    private void writePort(GtsPort port, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("port"));
        eventWriter.add(eventFactory.createStringPropertyElement("id", port.getId()));
        if (port.getLineRate() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("lineRate", port.getLineRate().toString()));
        if (port.getDirectionality() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("directionality", port.getDirectionality()));

        for (Map.Entry<String, String> extraProperty : port.getExtraProperties().entrySet()) {
            eventWriter.add(eventFactory.createStringPropertyElement(extraProperty.getKey(), extraProperty.getValue()));
        }

        if (port.getEditorX() != -1)
            eventWriter.add(eventFactory.createNumberPropertyElement("layoutX", port.getEditorX()));
        if (port.getEditorY() != -1)
            eventWriter.add(eventFactory.createNumberPropertyElement("layoutY", port.getEditorY()));
        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Writes the shared node fields first, then cpuSpeed, image and disk when they are non-null,
     * then the short port list.
     */
    private void writeHost(GtsHost host, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("host"));

        writeNodeContents(host, eventWriter, eventFactory);

        if (host.getCpuSpeed() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("cpuSpeed", host.getCpuSpeed().toString()));
        }
        if (host.getImage() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("image", host.getImage()));
        }
        if (host.getDisk() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("disk", host.getDisk().toString()));
        }

        writePorts(host, eventWriter, eventFactory);

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Writes into the closure the caller already has open and opens none of its own. Each layout
     * coordinate equal to -1 is skipped separately. Extra properties come last, after id, location
     * and layout.
     */
    private void writeNodeContents(GtsNode node, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createStringPropertyElement("id", node.getId()));
        if (node.getLocation() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("location", node.getLocation()));
        }

        if (node.getEditorX() != -1)
            eventWriter.add(eventFactory.createNumberPropertyElement("layoutX", node.getEditorX()));
        if (node.getEditorY() != -1)
            eventWriter.add(eventFactory.createNumberPropertyElement("layoutY", node.getEditorY()));

        for (Map.Entry<String, String> extraProperty : node.getExtraProperties().entrySet()) {
            eventWriter.add(eventFactory.createStringPropertyElement(extraProperty.getKey(), extraProperty.getValue()));
        }
    }

    /**
     * Although GtsOfx extends GtsHost, cpuSpeed, image and disk are not written here. Only the
     * shared node fields, the non-null controller and fabric settings, and the ports are written.
     */
    private void writeOFX(GtsOfx ofx, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("ofx"));

        writeNodeContents(ofx, eventWriter, eventFactory);
        if (ofx.getControllerIPv4() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("controllerIPv4", ofx.getControllerIPv4()));
        }
        if (ofx.getControllerPort() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("controllerPort", ofx.getControllerPort().toString()));
        }
        if (ofx.getFabricIPv4() != null) {
            eventWriter.add(eventFactory.createStringPropertyElement("fabricIPv4", ofx.getFabricIPv4()));
        }
        if (ofx.getFabricSubnetmaskv4() != null) {
            // Written under the key fabricSubnetMaskv4.
            eventWriter.add(eventFactory.createStringPropertyElement("fabricSubnetMaskv4", ofx.getFabricSubnetmaskv4()));
        }

        writePorts(ofx, eventWriter, eventFactory);

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Writes only the shared node fields and the ports.
     */
    private void writeExternalInterface(GtsExternalNetwork externalNetwork, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("ExternalDomain"));
        writeNodeContents(externalNetwork, eventWriter, eventFactory);
        writePorts(externalNetwork, eventWriter, eventFactory);
        eventWriter.add(eventFactory.createClosureEndElement());
    }


    /**
     * Each node port becomes a closure holding only its shortened id. Line rate, directionality,
     * extras and layout are not written. An empty port map writes nothing.
     */
    private void writePorts(GtsNode node, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        for (Map.Entry<String, ? extends GtsPort> portEntry : node.getPorts().entrySet()) {
            assert Objects.equals(portEntry.getKey(), portEntry.getValue().getId());
            eventWriter.add(eventFactory.createClosureStartElement("port"));
            eventWriter.add(eventFactory.createStringPropertyElement("id", convertIfaceNameToPortName(portEntry.getValue().getId())));
            eventWriter.add(eventFactory.createClosureEndElement());
        }
    }
    /**
     * Cutting at the first colon again and again removes everything up to the last colon. For
     * example, "a:b:eth0" becomes "b:eth0" and then "eth0". A name with no colon is returned
     * unchanged, and a name ending in a colon becomes empty.
     */
    private String convertIfaceNameToPortName(String ifaceName) {
        while(ifaceName.indexOf(':') >= 0)
            ifaceName = ifaceName.substring(ifaceName.indexOf(':')+1);
        return ifaceName;
    }

}
