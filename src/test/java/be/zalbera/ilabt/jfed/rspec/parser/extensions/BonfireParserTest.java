/*
 * Feeds BonFIRE advertisement snippets to the static BonfireParser methods, each called with the
 * already-read start element and the reader positioned after it. parseDiskImage must fill
 * attributes and the occi type and description and keep other children as extra XML, while
 * parseLan must reject a lan without a component manager id.
 */
package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import be.zalbera.ilabt.jfed.rspec.model.bonfire.DiskImage;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;

import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;

import org.junit.Test;

import static org.junit.Assert.*;

/** Read the BonFIRE disk_image and lan elements of an advertisement. */
public class BonfireParserTest {
    /**
     * Namespace declarations put on each snippet's root so the bonfire and occi prefixes resolve.
     */
    private static final String NS = "xmlns:bonfire=\"http://jfed.zalbera.be/rspec/ext/bonfire/1\" xmlns:occi=\"http://schemas.ogf.org/occi\"";

    /**
     * Skips the events before the root, such as the start of the document. peek leaves the root
     * unread, so the caller's nextEvent returns it.
     */
    private static XMLEventReader readerAtRoot(String xml) throws Exception {
        XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml));
        while (!reader.peek().isStartElement())
            reader.nextEvent();
        return reader;
    }

    @Test
    public void diskImageGetsTypeDescriptionAndKeepsUnknownChildren() throws Exception {
        XMLEventReader reader = readerAtRoot("<bonfire:disk_image " + NS + " component_manager_id=\"urn:publicid:IDN+bonfire+authority+am\""
                + " component_id=\"urn:publicid:IDN+bonfire+image+7\" component_name=\"debian\" exclusive=\"false\">"
                + "<occi:type>OS</occi:type><occi:description>Debian base</occi:description><occi:size>2048</occi:size></bonfire:disk_image>");
        StartElement start = reader.nextEvent().asStartElement();

        // The parser gets the consumed start element for attributes and the reader for the
        // children and end tag.
        DiskImage image = BonfireParser.parseDiskImage(start, reader);

        assertEquals("OS", image.getType());
        assertEquals("Debian base", image.getDescription());
        assertEquals("urn:publicid:IDN+bonfire+image+7", image.getComponentId());
        assertEquals("urn:publicid:IDN+bonfire+authority+am", image.getComponentManagerId());
        assertEquals(Boolean.FALSE, image.getExclusive());
        // occi:size is not a known field, so it is the one child kept as extra XML.
        assertEquals(1, image.getExtraXml().size());
    }

    @Test(expected = RspecParseException.class)
    public void lanWithoutComponentManagerIsRejected() throws Exception {
        XMLEventReader reader = readerAtRoot("<bonfire:lan " + NS + " component_name=\"public\"/>");
        BonfireParser.parseLan(reader.nextEvent().asStartElement(), reader);
    }
}
