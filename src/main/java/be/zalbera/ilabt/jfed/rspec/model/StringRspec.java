/*
 * Wraps RSpec XML text and streams it with StAX to answer two questions: whether any link needs
 * stitching, and which component managers hold openflow slivers. Both readers come from
 * newInputFactory, which turns off external entities. isStitching gathers a set of testbed keys
 * for each link element and stops at the first link whose set holds more than one key. testbedKey
 * decides what counts as the same testbed.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/** An RSpec as XML text, with the text-level queries of BasicStringRspec. */
public class StringRspec extends BasicStringRspec {
    public StringRspec(@Nonnull String xmlString) {
        super(xmlString);
    }

    @Nonnull
    public String getXmlString() {
        return getXml();
    }

    /**
     * True when a link of the RSpec spans component managers of more than one testbed, so the request needs
     * stitching. Null when the XML can not be read.
     */
    @Nullable
    public Boolean isStitching(@Nullable TestbedInfoSource testbedInfoSource, @Nullable AuthorityFinder authorityFinder) {
        try {
            XMLEventReader r = newInputFactory().createXMLEventReader(new StringReader(getXmlString()));
            // Null outside a link, so component_manager elements elsewhere are ignored; each link
            // start tag begins a new set.
            Set<String> linkCms = null;
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                if (e.isStartElement()) {
                    StartElement se = e.asStartElement();
                    String local = se.getName().getLocalPart();
                    if (local.equals("link"))
                        linkCms = new HashSet<>();
                    else if (local.equals("component_manager") && linkCms != null) {
                        Attribute a = se.getAttributeByName(new QName("name"));
                        // Testbed keys go into the set rather than raw URNs, so two component
                        // managers of one testbed count once.
                        if (a != null) linkCms.add(testbedKey(a.getValue(), testbedInfoSource));
                    }
                } else if (e.isEndElement() && e.asEndElement().getName().getLocalPart().equals("link")) {
                    // Managers whose keys are A, A and B leave a set of size two, so the answer is
                    // true without reading further.
                    if (linkCms != null && linkCms.size() > 1)
                        return true;
                    linkCms = null;
                }
            }
            return false;
        } catch (XMLStreamException ex) {
            // Malformed XML gives null rather than false.
            return null;
        }
    }

    /**
     * Uses the default component manager URN that TestbedInfoSource gives for the URN. Without a
     * match it falls back to the top-level authority of the parsed URN, and to the raw string when
     * GeniUrn.parse returns null.
     */
    private static String testbedKey(String cmUrn, TestbedInfoSource testbedInfoSource) {
        if (testbedInfoSource != null) {
            Server server = testbedInfoSource.getByUrn(cmUrn, TestbedInfoSource.SubAuthMatchAllowed.ALLOW_TOPLEVEL, TestbedInfoSource.SubAuthMatchPreference.PREFER_TOPLEVEL);
            if (server != null && server.getDefaultComponentManagerUrn() != null)
                return server.getDefaultComponentManagerUrn();
        }
        GeniUrn urn = GeniUrn.parse(cmUrn);
        return urn == null ? cmUrn : urn.getTopLevelAuthority();
    }

    private static XMLInputFactory newInputFactory() {
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return f;
    }

    /** The component_manager_id attributes of openflow sliver elements (namespace .../openflow/...). */
    @Nonnull
    public static List<String> parseOpenflowComponentManagers(@Nonnull String xml) {
        List<String> res = new ArrayList<>();
        try {
            XMLEventReader r = newInputFactory().createXMLEventReader(new StringReader(xml));
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                if (!e.isStartElement()) continue;
                StartElement se = e.asStartElement();
                // A substring test, so any namespace URI containing "openflow" counts; the element
                // must be named sliver.
                if (se.getName().getNamespaceURI().contains("openflow") && se.getName().getLocalPart().equals("sliver")) {
                    Attribute a = se.getAttributeByName(new QName("component_manager_id"));
                    // Keeps document order and skips repeated ids with a linear contains check.
                    if (a != null && !res.contains(a.getValue())) res.add(a.getValue());
                }
            }
        } catch (XMLStreamException e) {
            // On a parse error, the ids found before the error are still returned.
            return res;
        }
        return res;
    }
}
