package be.zalbera.ilabt.jfed.rspec.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/** An XML element the model does not interpret, kept so it can be written back unchanged. */
public interface ExtraXml {
    /** Writes the whole element (start tag to end tag) to w. */
    void writeEvents(XMLEventWriter w) throws XMLStreamException;

    QName getStartElementName();

    /** Where the element was read, or null when it was not read from XML. */
    Location getLocation();
}
