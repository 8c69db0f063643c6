/*
 * Holds a testbed's hardware type descriptions: an overview as text and as a link, plus one entry
 * per type with its name, hrn and descriptions. fromExtraXml looks through a list of ExtraXml for
 * the first EventListExtraXml whose start element name equals Q_HARDWARE_TYPE_INFO, replays its
 * events, reads the overview attributes from the first start element and makes an entry from each
 * hardware_type element after it. Built instances hold an unmodifiable entry list.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The description of its hardware types that a testbed adds to its advertisement, as
 * {@code <hwinfo:hardware_type_info text_overview=".." html_overview="url"><hwinfo:hardware_type name=".." hrn=".."
 * text_description=".." html_description="url"/>...</hwinfo:hardware_type_info>}.
 */
public class HardwareTypeInfo {
    /**
     * QName equality compares namespace URI and local part but not the prefix, so the element
     * matches under any prefix bound to this namespace.
     */
    public static final QName Q_HARDWARE_TYPE_INFO = new QName("http://jfed.zalbera.be/rspec/ext/hardware-type-info/1", "hardware_type_info", "hwinfo");

    /** One hardware type. */
    public static class HardwareTypeInfoEntry {
        private final String name;
        private final String hrn;
        private final String textDescription;
        private final String htmlDescription;

        public HardwareTypeInfoEntry(String name, String hrn, String textDescription, String htmlDescription) {
            this.name = name;
            this.hrn = hrn;
            this.textDescription = textDescription;
            this.htmlDescription = htmlDescription;
        }

        public String getName() { return name; }
        public String getHrn() { return hrn; }
        public String getTextDescription() { return textDescription; }
        public String getHtmlDescription() { return htmlDescription; }
    }

    private final String textOverview;
    private final String htmlOverview;
    private final List<HardwareTypeInfoEntry> entries;

    public HardwareTypeInfo(String textOverview, String htmlOverview, List<HardwareTypeInfoEntry> entries) {
        this.textOverview = textOverview;
        this.htmlOverview = htmlOverview;
        // Copied into an unmodifiable list, so later changes to the caller's list do not show; a
        // null list throws NullPointerException.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public String getTextOverview() { return textOverview; }
    public String getHtmlOverview() { return htmlOverview; }
    public List<HardwareTypeInfoEntry> getHardwareTypeInfoEntries() { return entries; }

    /**
     * Only attributes without a namespace match; returns null when the attribute is absent.
     */
    private static String att(StartElement se, String name) {
        Attribute a = se.getAttributeByName(new QName(name));
        return a == null ? null : a.getValue();
    }

    /** Reads the first hardware_type_info element among the extra XML of an RSpec; null when there is none or it can not be read. */
    @Nullable
    public static HardwareTypeInfo fromExtraXml(List<ExtraXml> extraXml) {
        for (ExtraXml x : extraXml) {
            // Other ExtraXml kinds and other element names are skipped.
            if (!(x instanceof EventListExtraXml) || !Objects.equals(x.getStartElementName(), Q_HARDWARE_TYPE_INFO))
                continue;
            // The method returns inside the loop, so only the first match is read, and a read
            // error there yields null without trying later matches.
            try {
                XMLEventReader r = ((EventListExtraXml) x).getAsEventReader();
                StartElement root = null;
                List<HardwareTypeInfoEntry> entries = new ArrayList<>();
                while (r.hasNext()) {
                    XMLEvent e = r.nextEvent();
                    if (!e.isStartElement()) continue;
                    StartElement se = e.asStartElement();
                    // The first start element of the replay is taken as the root that carries the
                    // overview attributes.
                    if (root == null)
                        root = se;
                    else if (se.getName().getLocalPart().equals("hardware_type"))
                        entries.add(new HardwareTypeInfoEntry(att(se, "name"), att(se, "hrn"), att(se, "text_description"), att(se, "html_description")));
                }
                return new HardwareTypeInfo(att(root, "text_overview"), att(root, "html_overview"), entries);
            } catch (XMLStreamException e) {
                return null;
            }
        }
        return null;
    }
}
