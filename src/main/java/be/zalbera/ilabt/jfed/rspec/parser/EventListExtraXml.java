/*
 * Captures one XML element, with everything nested in it, as a list of StAX events, so that an
 * element the RSpec parser does not model can be kept and written out again unchanged. The list is
 * filled in one of three ways: by reading from an event reader up to the element's matching end
 * tag, by copying a ready-made event list, or by replaying another ExtraXml through a collecting
 * writer. The static readExtraElements walks the children of an enclosing element and wraps each
 * one. Equality and hashing compare a lazily built serialized form of the events.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListExtraXml implements ExtraXml {

    private final static Logger LOG = LoggerFactory.getLogger(EventListExtraXml.class);

    /**
     * Always begins with the element's start event, once any constructor has added events;
     * writeEvents, getLocation and the comparison string all read this list in order.
     */
    final List<XMLEvent> events = new ArrayList<>();

    private QName startElementName;
    private StartElement startElement;

    public EventListExtraXml(StartElement extraXmlElementStartEvent, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        this.startElement = extraXmlElementStartEvent;
        this.startElementName = extraXmlElementStartEvent.getName();
        String name = this.startElementName.getLocalPart();
        events.add(extraXmlElementStartEvent);
        // Counts open nested elements that share the outer element's local name, so that an inner
        // end tag with that name does not end the capture early. For example, with
        // <a><b/><a></a></a>: the inner <a> raises depth to 1, its end lowers it to 0, and the
        // final </a> at depth 0 returns.
        int depth = 0;
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            events.add(e);
            if (e.isStartElement() && Objects.equals(e.asStartElement().getName().getLocalPart(), name)) {
                depth++;
            }
            if (e.isEndElement() && Objects.equals(e.asEndElement().getName().getLocalPart(), name)) {
                if (depth == 0)
                    return;
                else
                    depth--;
            }
        }
        // Reached only when the reader runs out before the matching end tag.
        throw new RspecParseException(extraXmlElementStartEvent.getLocation(), "<" + startElementName + "> tag was never closed");
    }

    public EventListExtraXml(List<XMLEvent> allEvents) throws XMLStreamException, RspecParseException {
        // These assertions run only when the JVM has assertions enabled; otherwise an empty list
        // fails at get(0) instead.
        assert allEvents != null;
        assert !allEvents.isEmpty();
        assert allEvents.get(0).isStartElement();

        this.startElement = allEvents.get(0).asStartElement();
        this.startElementName = startElement.getName();

        events.addAll(allEvents);
    }

    public EventListExtraXml(ExtraXml orig) {
        // The name comes from orig, while startElement is set from the first start event captured
        // below.
        this.startElementName = orig.getStartElementName();

        // Only add(XMLEvent) records anything. Every other writer method does nothing or returns
        // null, so orig's events go straight into this instance's list.
        XMLEventWriter w = new XMLEventWriter() {

            @Override
            public void flush() throws XMLStreamException {
            }

            @Override
            public void close() throws XMLStreamException {
            }

            @Override
            public String getPrefix(String uri) throws XMLStreamException {
                return null;
            }

            @Override
            public void setPrefix(String prefix, String uri) throws XMLStreamException {

            }

            @Override
            public void setDefaultNamespace(String uri) throws XMLStreamException {

            }

            @Override
            public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {

            }

            @Override
            public NamespaceContext getNamespaceContext() {
                return null;
            }

            @Override
            public void add(XMLEventReader reader) throws XMLStreamException {

            }

            @Override
            public void add(XMLEvent event) {
                // Events that arrive before the first start element, such as a start-document
                // event, are dropped, which keeps the start element at index 0.
                if (events.isEmpty() && !event.isStartElement()) {
                    LOG.warn("Ignoring element: " + event.getEventType());
                    return;
                }
                if (events.isEmpty())
                    startElement = event.asStartElement();
                events.add(event);
            }
        };

        try {
            orig.writeEvents(w);
        } catch (XMLStreamException e) {
            // Events captured before the exception are kept, so the copy can be partial.
            LOG.error("Unhandled XMLStreamException: constructed EventListExtraXml may not be a full copy", e);
        }
    }

    @Override
    public void writeEvents(XMLEventWriter w) throws XMLStreamException {
        for (XMLEvent e : events) {
            w.add(e);
        }
    }

    /**
     * Static factory method that will read all extra XML elements until reaching the end of the enclosing
     * XML element that started with enclosingStartEvent.
     * Will never return null, but could return an empty list.
     *
     * @param enclosingStartEvent the XML start event of the enclosing XML element for which extra XML elements are needed.
     * @param eventReader         The XMLEvent reader used to get the StAX events from.
     * @return a list of extra XML elements
     * @throws XMLStreamException
     * @throws RspecParseException
     */
    public static List<ExtraXml> readExtraElements(XMLEvent enclosingStartEvent, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        // Each start element seen here is a direct child. Its constructor consumes events through
        // the child's matching end tag, so deeper elements never reach this loop, and text or
        // comments between children are skipped.
        ArrayList<ExtraXml> res = new ArrayList<>();
        String name = enclosingStartEvent.asStartElement().getName().getLocalPart();
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            if (e.isStartElement()) {
                res.add(new EventListExtraXml(e.asStartElement(), eventReader));
            }
            // Only an end tag whose local name matches the enclosing element stops the loop,
            // because each child's own end tag has already been consumed.
            if (e.isEndElement() && Objects.equals(e.asEndElement().getName().getLocalPart(), name)) {
                //end of enclosing element reached
                return res;
            }
        }
        throw new RspecParseException(enclosingStartEvent.getLocation(), "The \"" + name + "\" element is never closed");
    }

    @Override
    public QName getStartElementName() {
        return startElementName;
    }

    public StartElement getStartElement() {
        return startElement;
    }

    @Override
    public Location getLocation() {
        // Returns null when no event was captured, for example when the copy constructor received
        // no start element.
        if (events == null || events.isEmpty())
            return null;
        return events.get(0).getLocation();
    }

    public XMLEventReader getAsEventReader() {
        return StaxHelper.makeXmlEventReader(events);
    }

    private String cachedComparisonHelper;

    /**
     * The string is computed once and cached, so events added to the list afterwards do not change
     * equals or hashCode.
     */
    private String getComparisonHelper() {
        if (cachedComparisonHelper != null)
            return cachedComparisonHelper;

        try {

            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            // Namespace repairing lets the writer declare any prefixes the captured events use,
            // even though their declarations may sit on ancestors outside this fragment.
            outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
            StringWriter sw = new StringWriter();
            XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(sw);

            XMLEventFactory eventFactory = XMLEventFactory.newInstance();
            eventWriter.add(eventFactory.createStartDocument());

            for (XMLEvent event : events)
                eventWriter.add(event);

            eventWriter.add(eventFactory.createEndDocument());
            eventWriter.close();

            cachedComparisonHelper = sw.getBuffer().toString();

        } catch (XMLStreamException e) {
            LOG.error("Error creating EventListExtraXml comparisonHelper. " +
                    "Because of this, EventListExtraXml equals and hashCode won't work correctly.");
            // The fallback is this object's toString form, so an instance that failed to serialize
            // generally compares equal only to itself.
            cachedComparisonHelper = this + "";
        }
        return cachedComparisonHelper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only other EventListExtraXml instances can be equal, even though the copy constructor
        // accepts any ExtraXml.
        if ((o instanceof EventListExtraXml) == false) return false;
        EventListExtraXml that = (EventListExtraXml) o;

        if (!Objects.equals(this.getComparisonHelper(), that.getComparisonHelper())){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built on the same string as equals, so equal instances always get the same hash.
        return getComparisonHelper().hashCode();
    }
}
