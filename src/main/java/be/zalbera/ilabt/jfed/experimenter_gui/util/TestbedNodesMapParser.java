/*
 * Reads an XML document from a URL and turns it into an ImageMap keyed by GeniUrn. call() opens
 * the stream with a StAX event reader and passes the testbed_nodes_map start element to
 * readTestbedNodesMap. That method builds the ImageMap from map_url and calls readTestbedNode for
 * each testbed_node element. readTestbedNode calls readBounds for a bounds child and adds the
 * region once the node closes. All methods share one event reader, and each consumes events up to
 * its own end tag, so a caller resumes just after the child's closing element.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.ImageMap;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call() opens the URL again and builds a new ImageMap, so one instance can be submitted to
 * an executor more than once.
 */
public class TestbedNodesMapParser implements Callable<ImageMap<GeniUrn>> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedNodesMapParser.class);
    /**
     * Element names are matched with this namespace URI, so elements in no namespace or another
     * namespace are skipped.
     */
    private static final String NAMESPACE_TESTBED_NODES_MAP = "http://jfed.zalbera.be/testbeds_nodes_map";
    private static final QName
            Q_TESTBED_NODES_MAP = new QName(NAMESPACE_TESTBED_NODES_MAP, "testbed_nodes_map"),
            Q_TESTBED_NODE = new QName(NAMESPACE_TESTBED_NODES_MAP, "testbed_node"),
            Q_BOUNDS = new QName(NAMESPACE_TESTBED_NODES_MAP, "bounds");

    /**
     * These names have no namespace, so only unprefixed attributes match them.
     */
    private static final QName
            // testbed_nodes_map and testbed_node elements
            Q_ATT_CM_ID = new QName("component_manager_id"),
            Q_ATT_C_ID = new QName("component_id"),
            Q_ATT_MAP_URL = new QName("map_url"),
            // bounds elements
            Q_ATT_MIN_X = new QName("minX"),
            Q_ATT_MAX_X = new QName("maxX"),
            Q_ATT_MIN_Y = new QName("minY"),
            Q_ATT_MAX_Y = new QName("maxY");

    private final URL testbedNodesMapUrl;

    public TestbedNodesMapParser(URL testbedNodesMapUrl) {
        this.testbedNodesMapUrl = testbedNodesMapUrl;
    }

    @Override
    public ImageMap<GeniUrn> call() throws TestbedNodesMapParseException {
        final XMLInputFactory xif = XMLInputFactory.newFactory();
        // Turning off DTD support and external entities means the reader neither processes a
        // document type declaration nor resolves external entity references.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        StreamSource xml = null;
        // try-with-resources closes the input stream on every exit path, including the early
        // return and the exceptions.
        try (InputStream in = testbedNodesMapUrl.openStream()) {
            xml = new StreamSource(in);
            final XMLEventReader eventReader;
            eventReader = xif.createXMLEventReader(xml);
            XMLEvent e = eventReader.nextEvent();
            // This check runs only when assertions are enabled with -ea; otherwise the first event
            // is discarded unchecked.
            assert (e.isStartDocument());
            // If the document has no testbed_nodes_map element, res stays null and call() returns
            // null instead of throwing.
            ImageMap<GeniUrn> res = null;
            while (eventReader.hasNext()) {
                e = eventReader.nextEvent();
                if (e.isStartElement()
                        && Objects.equals(e.asStartElement().getName(), Q_TESTBED_NODES_MAP)) {
                    res = readTestbedNodesMap(e, eventReader);
                }

                // After readTestbedNodesMap returns, the reader sits past the root's end tag, so
                // the next events lead to EndDocument.
                if (e.isEndDocument()) {
                    eventReader.close();
                    return res;
                }
            }
        } catch (XMLStreamException | IOException e) {
            throw new TestbedNodesMapParseException("Error while parsing testbed nodes maps", e);
        }
        // Reached only if the events run out before an EndDocument event is seen.
        throw new TestbedNodesMapParseException("Could not find end of document");
    }

    private ImageMap<GeniUrn> readTestbedNodesMap(XMLEvent e, XMLEventReader eventReader)
            throws XMLStreamException, TestbedNodesMapParseException {
        final StartElement startElement = e.asStartElement();

        URL mapUrl;

        // required attributes
        {
            if (startElement.getAttributeByName(Q_ATT_CM_ID) == null)
                throw new TestbedNodesMapParseException("Expected a component_manager_id");
            startElement.getAttributeByName(Q_ATT_CM_ID).getValue();

            if (startElement.getAttributeByName(Q_ATT_MAP_URL) == null)
                throw new TestbedNodesMapParseException("Expected a map_url");
            try {
                // A value with no protocol, such as "map.png", throws MalformedURLException here
                // and is rethrown as a parse exception.
                mapUrl = new URL(startElement.getAttributeByName(Q_ATT_MAP_URL).getValue());
            } catch (MalformedURLException e1) {
                throw new TestbedNodesMapParseException("Could not parse the mapURL into a valid URL", e1);
            }
        }

        ImageMap<GeniUrn> res = new ImageMap<>(mapUrl);

        // Other elements and text are skipped. A testbed_node start element at any depth inside
        // the map is read.
        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement()
                    && Objects.equals(e.asStartElement().getName(), Q_TESTBED_NODE)) {
                readTestbedNode(res, e, eventReader);
            }

            // Returns at the first closing testbed_nodes_map, leaving the reader positioned after
            // it.
            if (e.isEndElement()
                    && Objects.equals(e.asEndElement().getName(), Q_TESTBED_NODES_MAP)){
                return res;
            }
        }
        throw new TestbedNodesMapParseException("Could not find end element for testbed_nodes_maps");
    }

    private void readTestbedNode(ImageMap<GeniUrn> imageMap, XMLEvent e, XMLEventReader eventReader) throws TestbedNodesMapParseException, XMLStreamException {
        final StartElement startElement = e.asStartElement();

        ImageMap.Bounds bounds;
        final GeniUrn cId;
        // required attributes
        {
            if (startElement.getAttributeByName(Q_ATT_C_ID) == null)
                throw new TestbedNodesMapParseException("Expected a component_id");
            try {
                cId = new GeniUrn(startElement.getAttributeByName(Q_ATT_C_ID).getValue());
            } catch (GeniUrn.GeniUrnParseException e1) {
                throw new TestbedNodesMapParseException("Expected a valid GeniUrn as component_id", e1);
            }

            // Stays null when the node has no bounds child, and null is then passed to
            // addSelectableRegion.
            bounds = null;
        }

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            // When a node has several bounds children, each one is parsed and the last one wins.
            if (e.isStartElement()
                    && Objects.equals(e.asStartElement().getName(), Q_BOUNDS))
                bounds = readBounds(e, eventReader);

            if (e.isEndElement()
                    && Objects.equals(e.asEndElement().getName(), Q_TESTBED_NODE)) {
                // The region is added only when the closing testbed_node is reached, so a node cut
                // off by the end of input adds nothing.
                imageMap.addSelectableRegion(bounds, cId);
                return;
            }
        }
        throw new TestbedNodesMapParseException("Could not find end element for testbed_node");
    }

    private ImageMap.Bounds readBounds(XMLEvent e, XMLEventReader eventReader) throws TestbedNodesMapParseException, XMLStreamException {
        final StartElement startElement = e.asStartElement();

        final double minX, maxX, minY, maxY;
        // required attributes
        {
            if (startElement.getAttributeByName(Q_ATT_MIN_X) == null)
                throw new TestbedNodesMapParseException("Expected a minX attribute");
            // Values go through Double.parseDouble, so "1e2" gives 100.0. A non-numeric value
            // throws NumberFormatException, which neither this method nor call() catches.
            minX = Double.parseDouble(startElement.getAttributeByName(Q_ATT_MIN_X).getValue());

            if (startElement.getAttributeByName(Q_ATT_MIN_Y) == null)
                throw new TestbedNodesMapParseException("Expected a minY attribute");
            minY = Double.parseDouble(startElement.getAttributeByName(Q_ATT_MIN_Y).getValue());

            if (startElement.getAttributeByName(Q_ATT_MAX_X) == null)
                throw new TestbedNodesMapParseException("Expected a maxX attribute");
            maxX = Double.parseDouble(startElement.getAttributeByName(Q_ATT_MAX_X).getValue());

            if (startElement.getAttributeByName(Q_ATT_MAX_Y) == null)
                throw new TestbedNodesMapParseException("Expected a maxY attribute");
            maxY = Double.parseDouble(startElement.getAttributeByName(Q_ATT_MAX_Y).getValue());
        }

        // Any content inside bounds is ignored. Only its end tag ends the loop.
        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isEndElement()
                    && Objects.equals(e.asEndElement().getName(), Q_BOUNDS)) {
                // The constructor takes minX, maxX, minY, maxY, which is a different order from
                // the one the attributes are read in.
                return new ImageMap.Bounds(minX, maxX, minY, maxY);
            }
        }
        throw new TestbedNodesMapParseException("Could not find end element for bounds");
    }

}
