/*
 * Reads the BonFIRE disk_image and lan elements of an RSpec from a StAX event stream and turns
 * each into a DiskImage or Lan model object. The caller has already taken the element's start tag
 * from the reader and passes it in. Each method reads the element's attributes from that start
 * tag, then pulls events from the same reader until the matching end tag, so the reader ends up
 * just past that tag. Child elements a method does not recognise are passed, with the shared
 * reader, to EventListExtraXml and stored as extra XML on the result. A stream that ends before
 * the closing tag raises RspecParseException.
 */
package be.zalbera.ilabt.jfed.rspec.parser.extensions;

import be.zalbera.ilabt.jfed.rspec.model.bonfire.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.bonfire.Lan;
import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;
import be.zalbera.ilabt.jfed.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BonfireParser {
    private final static Logger LOG = LoggerFactory.getLogger(BonfireParser.class);

    /**
     * Missing component attributes are only logged here, not rejected, so the returned DiskImage
     * may carry null ids or a null name.
     */
    public static DiskImage parseDiskImage(StartElement startElement, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        assert startElement.getName().equals(RspecXmlConstants.Q_BONFIRE_DISK_IMAGE);

        Attribute attComManId = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_MAN_ID);
        Attribute attComId = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_ID);
        Attribute attComName = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_NAME);
        Attribute attExclusive = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_NODE_EXCLUSIVE);

        if (attComManId == null) {
            LOG.error("Expected attribute component_manager_id in disk_image, but got none @ {}", startElement.getLocation());
        }
        if (attComId == null) {
            LOG.error("Expected attribute component_id in disk_image, but got none @ {}", startElement.getLocation());
        }
        if (attComName == null) {
            LOG.error("Expected attribute component_id in component_name, but got none @ {}", startElement.getLocation());
        }

        // An absent exclusive attribute stays null rather than false, so the model can tell "not
        // given" apart from an explicit value.
        Boolean exclusive = attExclusive == null ? null : TextUtil.stringToBoolean(attExclusive.getValue());

        String type = null;
        String desc = null;

        List<ExtraXml> extraXmls = new ArrayList<>();

        // nested is true while a child start tag is open; a second start tag before that child's
        // end tag means deeper nesting, which is rejected with an exception instead of being
        // skipped.
        boolean nested = false;
        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();

            if (e.isStartElement()) {
                StartElement se = e.asStartElement();

                if (nested)
                    throw new RspecParseException(e.getLocation(), "Unexpected nesting is causing parse failure in bonfire disk_image for " + se.getName());
                nested = true;

                boolean handled = false;

                if (se.getName().equals(RspecXmlConstants.Q_OCCI_TYPE)) {
                    // The event right after occi:type must be its text, so an empty element such
                    // as <occi:type/> yields an end event here and throws.
                    e = eventReader.nextEvent();
                    if (!e.isCharacters())
                        throw new RspecParseException(e.getLocation(), "Expected characters in " + se.getName());

                    type = e.asCharacters().getData();
                    handled = true;
                }
                if (se.getName().equals(RspecXmlConstants.Q_OCCI_DESCRIPTION)) {
                    // Unlike type, an empty description is accepted: if the next event is the end
                    // tag, desc stays null, and that end event falls through to the checks below,
                    // which clear nested in the same pass.
                    e = eventReader.nextEvent();
                    if (e.isCharacters())
                        desc = e.asCharacters().getData();
                    handled = true;
                }

                if (!handled) {
                    //unknown stuff: add extra xml part
                    EventListExtraXml extraXml = new EventListExtraXml(se, eventReader);
                    extraXmls.add(extraXml);
                    nested = false;
                    continue;
                }
            }
            // Any end tag, including those of occi:type and occi:description, closes the current
            // child and allows the next one.
            if (e.isEndElement())
                nested = false;

            // Only the closing disk_image tag ends the loop; a missing occi:type is tolerated with
            // a warning and passed on as null.
            if (e.isEndElement() && e.asEndElement().getName().equals(RspecXmlConstants.Q_BONFIRE_DISK_IMAGE)) {
                //End of disk image

                if (type == null) {
                    LOG.warn("Expected element occi:type in disk_image, but got none @ {}", startElement.getLocation());
                }

                return new DiskImage(type, desc,
                        attComId != null ? attComId.getValue() : null,
                        attComManId != null ? attComManId.getValue() : null,
                        attComName != null ? attComName.getValue() : null,
                        exclusive,
                        extraXmls);
            }
        }
        // Reached only when the reader runs out of events before the closing tag, so no location
        // is given.
        throw new RspecParseException(null, "Did not encounter end element for " + RspecXmlConstants.Q_BONFIRE_DISK_IMAGE);
    }

    /**
     * Unlike disk_image, lan checks its attributes strictly: component_manager_id is required, and
     * so is at least one of component_id or component_name. Each failure throws before any child
     * is read.
     */
    public static Lan parseLan(StartElement startElement, XMLEventReader eventReader) throws XMLStreamException, RspecParseException {
        assert startElement.getName().equals(RspecXmlConstants.Q_BONFIRE_LAN);

        Attribute attComManId = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_MAN_ID);
        Attribute attComId = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_ID);
        Attribute attComName = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_COM_NAME);
        Attribute attExclusive = startElement.getAttributeByName(RspecXmlConstants.Q_ATT_NODE_EXCLUSIVE);

        if (attComManId == null) {
            throw new RspecParseException(startElement.getLocation(), "Expected attribute component_manager_id in lan, but got none");
        }
        if (attComId == null && attComName == null) {
            throw new RspecParseException(startElement.getLocation(), "Expected attribute component_name or component_id in lan, but got none");
        }

        Boolean exclusive = attExclusive == null ? null : TextUtil.stringToBoolean(attExclusive.getValue());

        boolean nested = false;
        List<ExtraXml> extraXmls = new ArrayList<>();

        while (eventReader.hasNext()) {
            XMLEvent e = eventReader.nextEvent();

            if (e.isStartElement()) {
                StartElement se = e.asStartElement();

                if (nested)
                    throw new RspecParseException(e.getLocation(), "Unexpected nesting is causing parse failure in bonfire lan, for " + se.getName());
                boolean handled = false;

                nested = true;

                // handled is never set to true in this method, so each child start tag of lan goes
                // to the extra XML branch.
                if (!handled) {
                    //unknown stuff: add extra xml part
                    EventListExtraXml extraXml = new EventListExtraXml(se, eventReader);
                    extraXmls.add(extraXml);
                    nested = false;
                    continue;
                }

            }
            if (e.isEndElement())
                nested = false;

            // The closing lan tag builds the Lan; any id or name absent from the start tag is
            // passed as null.
            if (e.isEndElement() && e.asEndElement().getName().equals(RspecXmlConstants.Q_BONFIRE_LAN))
                //End of Lan
                return new Lan(
                        attComId == null ? null : attComId.getValue(),
                        attComManId == null ? null : attComManId.getValue(),
                        attComName == null ? null : attComName.getValue(),
                        exclusive,
                        extraXmls);
        }
        // As for disk_image, this is reached only if the stream ends before the lan end tag.
        throw new RspecParseException(null, "Did not encounter end element for " + RspecXmlConstants.Q_BONFIRE_LAN);
    }
}
