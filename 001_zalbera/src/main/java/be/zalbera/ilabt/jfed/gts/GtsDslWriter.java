/*
 * Turns an in-memory GtsType model into the text of a Groovy-style DSL and returns it as a String.
 * call() opens one top-level closure named after the type, then writes every node, every link with
 * its full ports, the type's own ports and finally its adjacencies, and closes the closure. All
 * output goes through one indenting event writer that fills a StringWriter, so the order of the
 * add calls is the order of the text. The write* helpers share that writer and factory and each
 * emits a balanced start/end closure pair.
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
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call() builds a fresh writer and buffer, so calling it again re-serialises whatever the
 * model holds at that moment.
 */
public class GtsDslWriter implements Callable<String> {
    private final static Logger LOG = LoggerFactory.getLogger(GtsDslWriter.class);

    private final static String[] LINK_PORT_IDS = {"src", "dst"};

    /**
     * Only read here; the model is never changed by this class.
     */
    private final GtsType model;

    public GtsDslWriter(GtsType model) {
        this.model = model;
    }

    /**
     * Emits the sections in a fixed order (nodes, links, type ports, adjacencies) inside a single
     * top closure; a DSLStreamException from any add aborts the call and no partial text is
     * returned.
     */
    @Override
    public String call() throws DSLStreamException {
        final DSLOutputFactory outputFactory = DSLOutputFactory.newInstance();
        StringWriter sw = new StringWriter();
        DSLEventWriter eventWriter = outputFactory.createDSLEventWriter(sw);
        // Wrapping the raw writer adds indentation for nested closures; events must go through
        // this wrapper, not the original, to be formatted.
        eventWriter = new IndentingDSLEventWriter(eventWriter);
        // The top closure name gets a "type " prefix for definitions, so a definition named ring
        // opens as "type ring" and a non-definition as just "ring".
        final DSLEventFactory eventFactory = DSLEventFactory.newInstance();

        //TOP CLOSURE : <name>{\n
        eventWriter.add(eventFactory.createClosureStartElement((model.isDefinition() ? "type " : "") + model.getName()));

        for (GtsNode node : model.getNodes()) {
            // Checks Port, Ofx and ExternalNetwork in turn; anything else is cast to GtsHost, so a
            // node of another class makes the cast throw ClassCastException.
            if (node instanceof GtsPort)
                writePort((GtsPort)node, eventWriter, eventFactory);
            else if (node instanceof GtsOfx)
                writeOFX((GtsOfx)node, eventWriter, eventFactory);
            else if (node instanceof GtsExternalNetwork)
                writeExternalInterface((GtsExternalNetwork)node, eventWriter, eventFactory);
            else
                writeHost((GtsHost)node, eventWriter, eventFactory);
        }

        // Links become "link" closures holding id, capacity only when set, any extra properties,
        // then each port written in full through writePort.
        for (GtsLink link : model.getLinks()) {
            eventWriter.add(eventFactory.createClosureStartElement("link"));

            eventWriter.add(eventFactory.createStringPropertyElement("id", link.getId()));
            if (link.getCapacity() != null)
                eventWriter.add(eventFactory.createStringPropertyElement("capacity", link.getCapacity().toString()));

            for (Map.Entry<String, String> extraProperty : link.getExtraProperties().entrySet()) {
                eventWriter.add(eventFactory.createStringPropertyElement(extraProperty.getKey(), extraProperty.getValue()));
            }

            for (Map.Entry<String, ? extends GtsPort> portEntry : link.getPorts().entrySet()) {
                GtsPort port = portEntry.getValue();
                // Map keys must match the port ids; this is only checked when assertions are
                // enabled, otherwise a mismatch is silently ignored.
                assert portEntry.getKey().equals(port.getId());
                writePort(port, eventWriter, eventFactory);
            }

            eventWriter.add(eventFactory.createClosureEndElement());
        }

        // Ports that belong to the type itself come after all links, also written in full.
        for (GtsPort port : model.getPorts().values()) {
            writePort(port, eventWriter, eventFactory);
        }

        // Each adjacency becomes an adjacency(...) call with two closure references, keeping the
        // list's order and the order of the two ports.
        for (GtsType.Adjacency adjacency : model.getAdjacencies()) {
            eventWriter.add(eventFactory.createFunctionCallElement("adjacency",
                    createClosureRefArgumentFromPortId(adjacency.getPortId1()),
                    createClosureRefArgumentFromPortId(adjacency.getPortId2())
            ));
        }

        //TOP CLOSURE END : }\n
        eventWriter.add(eventFactory.createClosureEndElement());

        return sw.toString();
    }

    /**
     * A port with a parent becomes a two-part reference (parent, port); one without a parent
     * becomes a single-name reference to a top-level port.
     */
    private ClosureRefArgument createClosureRefArgumentFromPortId(GtsAdjacency.PortId portId) {
        return portId.getParentId() != null ? new ClosureRefArgumentImpl(portId.getParentId(), portId.getPortId()) : new ClosureRefArgumentImpl(portId.getPortId());
    }

    /**
     * Writes a complete port closure: id, optional lineRate and directionality, extra properties,
     * then editor coordinates.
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

        // -1.0 marks an unset editor coordinate, so x and y are written independently and only
        // when set; 0.0 is still written.
        if (port.getEditorX() != -1.0)
            eventWriter.add(eventFactory.createNumberPropertyElement("x", port.getEditorX()));
        if (port.getEditorY() != -1.0)
            eventWriter.add(eventFactory.createNumberPropertyElement("y", port.getEditorY()));

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Host fields follow the shared node fields; cpuSpeed and disk are written through toString,
     * image as given, each only when non-null.
     */
    private void writeHost(GtsHost host, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("host"));

        writeNodeContents(host, eventWriter, eventFactory);

        if (host.getCpuSpeed() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("cpuSpeed", host.getCpuSpeed().toString()));
        if (host.getImage() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("image", host.getImage()));
        if (host.getDisk() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("disk", host.getDisk().toString()));


        writePorts(host, eventWriter, eventFactory);

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Shared by host, ofx and external network closures so all three start with the same id,
     * location, coordinates and extras.
     */
    private void writeNodeContents(GtsNode node, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createStringPropertyElement("id", node.getId()));
        // Only the location line depends on this null check; the x/y and extra-property lines
        // below run for every node regardless.
        if (node.getLocation() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("location", node.getLocation()));
            if (node.getEditorX() != -1.0)
                eventWriter.add(eventFactory.createNumberPropertyElement("x", node.getEditorX()));
            if (node.getEditorY() != -1.0)
                eventWriter.add(eventFactory.createNumberPropertyElement("y", node.getEditorY()));

            for (Map.Entry<String, String> extraProperty : node.getExtraProperties().entrySet()) {
                eventWriter.add(eventFactory.createStringPropertyElement(extraProperty.getKey(), extraProperty.getValue()));
            }
    }

    /**
     * OpenFlow-style node: controller and fabric settings are each optional, and controllerPort is
     * written through toString.
     */
    private void writeOFX(GtsOfx ofx, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("ofx"));

        writeNodeContents(ofx, eventWriter, eventFactory);

        if (ofx.getControllerIPv4() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("controllerIPv4", ofx.getControllerIPv4()));
        if (ofx.getControllerPort() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("controllerPort", ofx.getControllerPort().toString()));
        if (ofx.getFabricIPv4() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("fabricIPv4", ofx.getFabricIPv4()));
        if (ofx.getFabricSubnetmaskv4() != null)
            eventWriter.add(eventFactory.createStringPropertyElement("fabricSubnetMaskv4", ofx.getFabricSubnetmaskv4()));

        writePorts(ofx, eventWriter, eventFactory);

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * External networks are written as an "ExternalDomain" closure with only the shared node
     * fields and short port ids.
     */
    private void writeExternalInterface(GtsExternalNetwork externalNetwork, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        eventWriter.add(eventFactory.createClosureStartElement("ExternalDomain"));

        writeNodeContents(externalNetwork, eventWriter, eventFactory);

        writePorts(externalNetwork, eventWriter, eventFactory);

        eventWriter.add(eventFactory.createClosureEndElement());
    }

    /**
     * Unlike writePort, node ports carry only a shortened id, with no rate, direction, extras or
     * coordinates.
     */
    private void writePorts(GtsNode node, DSLEventWriter eventWriter, DSLEventFactory eventFactory) throws DSLStreamException {
        for (Map.Entry<String, ? extends GtsPort> portEntry : node.getPorts().entrySet()) {
            assert portEntry.getKey().equals(portEntry.getValue().getId());
            eventWriter.add(eventFactory.createClosureStartElement("port"));
            eventWriter.add(eventFactory.createStringPropertyElement("id", convertIfaceNameToPortName(portEntry.getValue().getId())));
            eventWriter.add(eventFactory.createClosureEndElement());
        }
    }

    /**
     * Drops everything up to the last colon: "a:b:eth0" becomes "b:eth0" then "eth0"; an id
     * without a colon is unchanged and "eth0:" becomes the empty string.
     */
    private String convertIfaceNameToPortName(String ifaceName) {
        while (ifaceName.indexOf(':') >= 0) { //strip everything up to and including each ':', keeping only the last part
            ifaceName = ifaceName.substring(ifaceName.indexOf(':')+1);
        }
        return ifaceName;
    }
}
