/*
 * Fetches the map list over the network, walks it as a StAX event stream, and builds one HashMap
 * from component manager URN to parsed ImageMap. Each testbed_nodes_map entry gives a manager URN
 * and a url relative to the list's own directory. Once the entry's closing tag is reached, that
 * url is resolved and handed to TestbedNodesMapParser, which runs at once on the calling thread.
 * Any parse or I/O failure, whether in the list or in one listed map, aborts the whole fetch with
 * TestbedNodesMapParseException, so a partial map is never returned.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.config.ImageMap;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the fixed list of testbed maps and parses each listed map, keyed by component manager
 * URN.
 */
public class TestbedNodesMapsFetcher implements Callable<Map<GeniUrn, ImageMap<GeniUrn>>> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedNodesMapsFetcher.class);
    /**
     * Used both as the download address and, cut after its last slash, as the base for every
     * listed map url.
     */
    private static final String DEFAULT_MAPS_LOCATION = "https://flsmonitor.fed4fire.eu/maps/testbed_nodes_maps.xml";

    private static final String NAMESPACE_TESTBED_NODES_MAPS = "http://jfed.zalbera.be/testbeds_nodes_maps";
    private static final QName
            Q_TESTBED_NODES_MAPS = new QName(NAMESPACE_TESTBED_NODES_MAPS, "testbed_nodes_maps"),
            Q_TESTBED_NODES_MAPS_MAP = new QName(NAMESPACE_TESTBED_NODES_MAPS, "testbed_nodes_map");
    /**
     * Unlike the map files, the manager id and url here are namespaced child elements, not
     * attributes.
     */
    private static final QName
            Q_CM_ID = new QName(NAMESPACE_TESTBED_NODES_MAPS, "component_manager_id"),
            Q_URL = new QName(NAMESPACE_TESTBED_NODES_MAPS, "url");

    /**
     * May be null, because call checks it before use.
     */
    private final ConnectivityDetector connectivityDetector;

    @Inject
    public TestbedNodesMapsFetcher(ConnectivityDetector connectivityDetector) {
        this.connectivityDetector = connectivityDetector;
    }

    @Override
    public Map<GeniUrn, ImageMap<GeniUrn>> call() throws TestbedNodesMapParseException {
        // When offline this returns an empty map instead of an error; a null detector always
        // attempts the download.
        if (connectivityDetector != null && connectivityDetector.isNoInternet()) {
            // The empty map is immutable, so callers must copy it before adding entries.
            return Collections.<GeniUrn, ImageMap<GeniUrn>>emptyMap();
        }

        final XMLInputFactory xif = XMLInputFactory.newFactory();
        // As in TestbedNodesMapParser, DTDs and external entities are switched off, so the list
        // cannot pull in other resources.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        StreamSource xml = null;
        // Try-with-resources closes the stream on every exit path, including the early return and
        // thrown exceptions.
        try (InputStream in = new URL(DEFAULT_MAPS_LOCATION).openStream()) {
            xml = new StreamSource(in);
            final XMLEventReader eventReader;
            eventReader = xif.createXMLEventReader(xml);
            // Consumes the start-document event so the loop sees only content; the assert runs
            // only with assertions enabled.
            XMLEvent e = eventReader.nextEvent();
            assert (e.isStartDocument());

            // This stays null if the root element is missing, and call then returns null.
            Map<GeniUrn, ImageMap<GeniUrn>> res = null;
            String rspecType = null;
            while (eventReader.hasNext()) {
                e = eventReader.nextEvent();
                if (e.isStartElement()
                        && Objects.equals(e.asStartElement().getName(), Q_TESTBED_NODES_MAPS)) {
                    // readTestbedNodesMaps consumes events up to the root's end tag, so this loop
                    // then only has to reach end of document.
                    res = readTestbedNodesMaps(e, eventReader);
                }

                if (e.isEndDocument()) {
                    eventReader.close();
                    return res;
                }
            }
        } catch (XMLStreamException | IOException e) {
            // TestbedNodesMapParseException thrown by the nested readers is not in this catch
            // list, so it reaches the caller unchanged.
            throw new TestbedNodesMapParseException("Could not parse testbed_nodes_maps.xml", e);
        }
        // Reached only if the events run out without an end-document event.
        throw new TestbedNodesMapParseException("Could not find end of document");
    }

    private Map<GeniUrn, ImageMap<GeniUrn>> readTestbedNodesMaps(XMLEvent e, XMLEventReader eventReader)
            throws XMLStreamException, TestbedNodesMapParseException {
        // put overwrites, so when two entries share a manager URN, the later entry's map replaces
        // the earlier one.
        final Map<GeniUrn, ImageMap<GeniUrn>> res = new HashMap<>();

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();
            if (e.isStartElement()
                    && Objects.equals(e.asStartElement().getName(), Q_TESTBED_NODES_MAPS_MAP)) {
                // The returned map is the same object as res, so the result is discarded here and
                // the entry is added by mutation.
                readTestbedNodesMap(res, e, eventReader);
            }

            // Entries are matched at any depth until the root's closing tag, and other elements
            // are ignored.
            if (e.isEndElement()
                    && Objects.equals(e.asEndElement().getName(), Q_TESTBED_NODES_MAPS)){
                return res;
            }
        }

        throw new TestbedNodesMapParseException("Could not find end element for testbed_nodes_maps");
    }

    /**
     * Child order is free, and a repeated component_manager_id or url keeps the last value.
     * getElementText requires text-only content and throws XMLStreamException otherwise.
     */
    private Map<GeniUrn, ImageMap<GeniUrn>> readTestbedNodesMap(Map<GeniUrn, ImageMap<GeniUrn>> testbedsNodesMaps, XMLEvent e, XMLEventReader eventReader)
            throws XMLStreamException, TestbedNodesMapParseException {
        String url = null;
        GeniUrn cmId = null;

        while (eventReader.hasNext()) {
            e = eventReader.nextEvent();

            if (e.isStartElement()) {
                if (Objects.equals(e.asStartElement().getName(), Q_CM_ID)) {
                    try {
                        // getElementText reads up to and including the child's end tag, so the
                        // next loop step starts after that child.
                        cmId = new GeniUrn(eventReader.getElementText());
                    } catch (GeniUrn.GeniUrnParseException e1) {
                        throw new TestbedNodesMapParseException("Could not parse component_manager_id into a valid GeniURN");
                    }
                }
                if (Objects.equals(e.asStartElement().getName(), Q_URL)) {
                    url = eventReader.getElementText();
                }
            }

            if (e.isEndElement()
                    && Objects.equals(e.asEndElement().getName(), Q_TESTBED_NODES_MAPS_MAP)) {
                // Presence is checked only at the closing tag, because the children may come in
                // any order.
                if (cmId == null) {
                    throw new TestbedNodesMapParseException("No component_manager_id for map");
                }
                if (url == null) {
                    throw new TestbedNodesMapParseException("No url for map");
                }

                // the map url is relative to the directory of the maps list
                try {
                    // Example: cutting after the last '/' leaves the list location ending in
                    // "maps/", and url "a.xml" then resolves to that directory plus "a.xml". The
                    // nested parser downloads immediately and may return null, which HashMap
                    // stores as the value.
                    testbedsNodesMaps.put(cmId, new TestbedNodesMapParser(
                            new URL(DEFAULT_MAPS_LOCATION.substring(0, DEFAULT_MAPS_LOCATION.lastIndexOf('/') + 1) + url))
                            .call());
                } catch (MalformedURLException e1) {
                    throw new TestbedNodesMapParseException("Could not generate a valid URL with the provided mapUrl");
                }
                // Returns the same map that was passed in, now holding the added entry.
                return testbedsNodesMaps;
            }
        }

        throw new TestbedNodesMapParseException("Could not find end element for testbed_nodes_maps");
    }
}
