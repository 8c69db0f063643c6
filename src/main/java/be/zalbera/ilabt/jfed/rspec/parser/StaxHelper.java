package be.zalbera.ilabt.jfed.rspec.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

@SuppressWarnings("unused")
public class StaxHelper {

    /**
     * Provides an XMLEventReader with the the inputEvents as output.
     * <p>
     * Note that the inputEvents are <b>not</b> checked for validity.
     *
     * @param inputEvents the events to provide as an XMLEventReader
     * @return an XMLEventReader with the the inputEvents as output.
     */
    public static XMLEventReader makeXmlEventReader(List<XMLEvent> inputEvents) {
        // Serves a fixed list of events through the XMLEventReader interface. Position i is the
        // index of the event last returned by next(), and -1 before the first call.
        return new XMLEventReader() {
            // This is a copy, so later changes to the caller's list do not reach this reader, and
            // remove() never alters the caller's list.
            List<XMLEvent> events = new ArrayList<>(inputEvents);
            int i = -1;
            // Set to the new position after a remove, so a second remove() without a next() in
            // between is rejected. Both values start at -1, so remove() before any next() is
            // rejected as well.
            int lastremoved = -1;

            @Override
            public XMLEvent nextEvent() throws XMLStreamException {
                return next();
            }

            @Override
            public boolean hasNext() {
                // Returns false once close() has set events to null.
                return events != null && i < events.size() - 1;
            }

            @Override
            public XMLEvent next() {
                i++;
                if (i >= events.size())
                    throw new NoSuchElementException();
                return events.get(i);
            }

            @Override
            public void remove() {
                if (i == lastremoved)
                    throw new IllegalStateException("next() already called for this position");
                if (i < 0)
                    throw new IllegalStateException("next() not yet called");
                events.remove(i);
                // Example: after three next() calls i is 2. remove() deletes index 2 and sets i
                // and lastremoved to 1. The next next() then returns the former index 3, which is
                // now index 2.
                lastremoved = i - 1;
                i--;
            }

            @Override
            public XMLEvent peek() throws XMLStreamException {
                // At the end this returns null rather than throwing.
                if (!hasNext()) return null;
                return events.get(i + 1);
            }

            @Override
            public String getElementText() throws XMLStreamException {
                // Must follow a next() that returned a start element. Before any next() this is
                // get(-1), which throws IndexOutOfBoundsException. On success the reader is left
                // on the matching end element.
                XMLEvent startE = events.get(i);
                if (!startE.isStartElement()) throw new XMLStreamException("not a start element");
                StringBuilder sb = new StringBuilder();
                while (hasNext()) {
                    XMLEvent e = next();
                    // Only character events may appear before the end element. A comment, a
                    // processing instruction or any child element causes an exception.
                    if (e.isCharacters()) {
                        sb.append(e.asCharacters().getData());
                    } else if (e.isEndElement() && Objects.equals(e.asEndElement().getName(),
                            startE.asStartElement().getName())) {
                        return sb.toString();
                    } else if (e.isEndElement()) {
                        throw new XMLStreamException("encountered end event that is not corresponding end event: end="
                                + e.asEndElement().getName() + "  start=" + startE.asStartElement().getName());
                    } else if (e.isStartElement()) {
                        throw new XMLStreamException(
                                "encountered start event that is not corresponding end event: " +
                                        e.asStartElement().getName() + "  start=" +
                                        startE.asStartElement().getName());
                    } else {
                        throw new XMLStreamException("encountered non text event that is not corresponding end event: " + e);
                    }
                }
                throw new XMLStreamException("encountered end of stream before end element");
            }

            @Override
            public XMLEvent nextTag() throws XMLStreamException {
                while (hasNext()) {
                    XMLEvent e = next();
                    if (e.isCharacters()) {
                        // Whitespace, ignorable or not, is skipped. Other character data causes
                        // an exception.
                        if (!e.asCharacters().isWhiteSpace() && !e.asCharacters().isIgnorableWhiteSpace()) {
                            throw new XMLStreamException("encountered characters are not ignorable white space: " + e);
                        }
                    } else if (e.isEndElement() || e.isStartElement()) {
                        return e;
                    } else {
                        throw new XMLStreamException("unexpected element: " + e);
                    }
                }
                throw new XMLStreamException("encountered end of stream before start or end element");
            }

            @Override
            public Object getProperty(String name) throws IllegalArgumentException {
                throw new RuntimeException("unsupported. this is a fake XMLEventReader");
            }

            @Override
            public void close() throws XMLStreamException {
                events.clear();
                events = null;
            }
        };
    }

    /**
     * Reads Xml events from eventReader until the end element matching the start element is found,
     * taking nested elements with the same name into account.
     * After the end element has been read, returns an XMLEventReader with all the XMLEvents.
     *
     * @param startNodeEvent The start event, this can be used to get the name of the end tag to find, and is added to the result
     * @param eventReader    event reader to consume from
     * @return an XMLEventReader with the events from the start element (inclusive) up to the end element (inclusive)
     * @throws XMLStreamException when anything goes wrong in eventReader
     */
    public static XMLEventReader getEventsUntilEndTag(XMLEvent startNodeEvent, XMLEventReader eventReader) throws XMLStreamException {
        List<XMLEvent> res = new ArrayList<>();
        res.add(startNodeEvent);
        // Matching uses the local name only, so a nested element with the same local name in
        // another namespace also changes the depth.
        String name = startNodeEvent.asStartElement().getName().getLocalPart();
        int depth = 0;
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            res.add(e);
            if (e.isStartElement() && Objects.equals(e.asStartElement().getName().getLocalPart(), name)) {
                depth++;
            }
            // Example: for <a><a/></a>, the inner start raises depth to 1 and the inner end lowers
            // it to 0. The outer end then stops the loop. Both end events are kept in the result.
            if (e.isEndElement() && Objects.equals(e.asEndElement().getName().getLocalPart(), name)) {
                if (depth == 0)
                    break;
                depth--;
            }
        }
        // If the reader runs out before the matching end, whatever was read is returned without an
        // error.
        return makeXmlEventReader(res);
    }

    /**
     * Reads Xml events from eventReader until the end element matching the start element is found, or the
     * reader is exhausted. Returns true if any other elements were encountered in what was read.
     *
     * @param startNodeEvent The start event, this is used to get the name of the end tag to find
     * @param eventReader    event reader to consume from
     * @return true if any other elements were encountered in what was read, false otherwise
     * @throws XMLStreamException when anything goes wrong in eventReader
     */
    public static boolean readAllExpectingNothingMore(XMLEvent startNodeEvent, XMLEventReader eventReader) throws XMLStreamException {
        boolean detectedLosingData = false;
        String name = startNodeEvent.asStartElement().getName().getLocalPart();
        int depth = 0;
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();
            // Nested same-name starts only raise the depth. Their matching end is the event that
            // sets the flag.
            if (e.isStartElement()) {
                if (Objects.equals(e.asStartElement().getName().getLocalPart(), name)) {
                    depth++;
                } else {
                    detectedLosingData = true;
                }
            }
            if (e.isEndElement()) {
                if (Objects.equals(e.asEndElement().getName().getLocalPart(), name)) {
                    if (depth == 0)
                        break;
                    detectedLosingData = true;
                    depth--;
                } else {
                    detectedLosingData = true;
                }
            }
        }
        return detectedLosingData;
    }

    /**
     * Makes a pretty, readable string from the provided XMLEvent
     *
     * @param e the XMLEvent
     * @return a pretty string
     */
    public static String xmlEventToString(XMLEvent e) {
        if (e.isStartDocument()) {
            return "StartDocument";
        } else if (e.isEndDocument()) {
            return "EndDocument";
        } else if (e.isStartElement()) {
            return "StartElement(name=" + e.asStartElement().getName() + ")";
        } else if (e.isEndElement()) {
            return "EndElement(name=" + e.asEndElement().getName() + ")";
        } else if (e.isCharacters()) {
            return "Charachters(data=" + e.asCharacters().getData() + ")";
        } else if (e.isAttribute()) {
            return "Attribute";
        } else {
            return "unknown";
        }
    }

    /**
     * Makes a pretty, readable string from the provided XMLEvent
     *
     * @param e the XMLEvent
     * @return a pretty string
     */
    public static String xmlEventToStringWithAttributes(XMLEvent e) {
        if (e.isStartElement()) {
            StringBuilder sb = new StringBuilder();
            Iterator<Attribute> it = e.asStartElement().getAttributes();
            while (it.hasNext()) {
                Attribute att = it.next();
                sb.append(att.getName()).append("=\"").append(att.getValue()).append("\"");
                // The separator goes only between attributes. With none, the result is
                // "StartElement(name )". With a="1" and b="2" it is StartElement(name a="1",
                // b="2").
                if (it.hasNext())
                    sb.append(", ");
            }
            return "StartElement(" + e.asStartElement().getName() + " " + sb.toString() + ")";
        } else {
            return xmlEventToString(e);
        }
    }
}
