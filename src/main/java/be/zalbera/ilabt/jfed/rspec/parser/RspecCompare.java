/*
 * Parses each RSpec string with StAX into a tree of El nodes, then compares both trees from the
 * root inside the constructor. Every difference found is collected in a list that isEqual and
 * getDifferences expose afterwards. Children are matched first by canonical form, which removes
 * identical subtrees regardless of order. Leftover children are paired by name and client_id and
 * compared recursively, and any child still unpaired is reported as present in only one document.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Compares two RSpecs as XML trees: element names (with namespace), attributes and trimmed text must match, the
 * order of child elements does not matter, and namespace prefixes, comments and whitespace are ignored.
 */
public class RspecCompare {
    /** One way in which the two RSpecs differ. */
    public static class Difference {
        /**
         * Slash-separated steps from the root, each an element name plus [client_id] when it has
         * one.
         */
        private final String path;
        private final String description;
        private final Location locationA;
        private final Location locationB;

        public Difference(String path, String description, Location locationA, Location locationB) {
            this.path = path;
            this.description = description;
            this.locationA = locationA;
            this.locationB = locationB;
        }

        public String getPath() { return path; }
        public String getDescription() { return description; }
        public Location getLocationA() { return locationA; }
        public Location getLocationB() { return locationB; }

        @Override
        public String toString() { return path + ": " + description; }
    }

    /**
     * Parsed element: name in {uri}local form, attributes in a TreeMap so their string form has a
     * stable key order, and text trimmed.
     */
    private static class El {
        String name;
        Map<String, String> atts = new TreeMap<>();
        String text = "";
        List<El> children = new ArrayList<>();
        Location location;
        String canonical;

        /**
         * Child strings are sorted before joining, so children listed in a different order give
         * the same string. The value is cached, so the El must not change after the first call.
         */
        String canonical() {
            if (canonical == null)
                canonical = name + atts + "[" + text + "]" + children.stream().map(El::canonical).sorted().collect(Collectors.joining(",", "{", "}"));
            return canonical;
        }
    }

    private final String nameA;
    private final String nameB;
    private final List<Difference> differences = new ArrayList<>();

    /**
     * Throws XMLStreamException when either input is not well-formed or has no root element.
     */
    public RspecCompare(@Nonnull String rspecA, @Nonnull String rspecB, @Nonnull String nameA, @Nonnull String nameB) throws XMLStreamException {
        this.nameA = nameA;
        this.nameB = nameB;
        compare("", read(rspecA), read(rspecB));
    }

    /**
     * The prefix is dropped so that the same namespace under different prefixes compares equal;
     * names in no namespace stay bare, as with client_id.
     */
    private static String qname(javax.xml.namespace.QName q) {
        return q.getNamespaceURI().isEmpty() ? q.getLocalPart() : "{" + q.getNamespaceURI() + "}" + q.getLocalPart();
    }

    private static El read(String xml) throws XMLStreamException {
        XMLInputFactory f = XMLInputFactory.newInstance();
        // DTDs are not processed, so DOCTYPE declarations and their entities are not used.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLEventReader r = f.createXMLEventReader(new StringReader(xml));
        // Skips the prolog (XML declaration, comments) up to the root; events after the root's end
        // are never read.
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();
            if (e.isStartElement())
                return read(e.asStartElement(), r);
        }
        throw new XMLStreamException("No root element");
    }

    /**
     * Consumes events up to and including this element's end tag. Each recursive call returns
     * after its own end tag, so the loop continues in the parent. Text from all character events
     * between children is joined and then trimmed, while comments are ignored.
     */
    private static El read(StartElement se, XMLEventReader r) throws XMLStreamException {
        El el = new El();
        el.name = qname(se.getName());
        el.location = se.getLocation();
        for (Iterator<?> it = se.getAttributes(); it.hasNext(); ) {
            Attribute a = (Attribute) it.next();
            el.atts.put(qname(a.getName()), a.getValue().trim());
        }
        StringBuilder text = new StringBuilder();
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();
            if (e.isStartElement()) el.children.add(read(e.asStartElement(), r));
            else if (e.isCharacters()) text.append(e.asCharacters().getData());
            else if (e.isEndElement()) break;
        }
        el.text = text.toString().trim();
        return el;
    }

    /** "100" and "100.0" (e.g. editor coordinates, written back as doubles) are the same value. */
    private static boolean sameNumber(String a, String b) {
        try {
            // Example: "100" and "100.0" both parse to 100.0 and match. A null side (a missing
            // attribute) never matches, and "NaN" never matches itself, since NaN differs from
            // NaN.
            return a != null && b != null && Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException notNumbers) {
            return false;
        }
    }

    private void compare(String parentPath, El a, El b) {
        // Example: a node with client_id n1 under the root gives "/{uri}rspec/{uri}node[n1]". The
        // path uses a's name even when b's differs.
        String path = parentPath + "/" + a.name + (a.atts.containsKey("client_id") ? "[" + a.atts.get("client_id") + "]" : "");
        // Nothing inside is compared once names differ; below the root this cannot happen, since
        // children are only paired by equal name.
        if (!a.name.equals(b.name)) {
            differences.add(new Difference(path, "element " + a.name + " in " + nameA + " but " + b.name + " in " + nameB, a.location, b.location));
            return;
        }
        // Map equality is only a quick check; keys whose values are equal as numbers are then not
        // reported.
        if (!a.atts.equals(b.atts)) {
            for (String k : a.atts.keySet())
                if (!Objects.equals(a.atts.get(k), b.atts.get(k)) && !sameNumber(a.atts.get(k), b.atts.get(k)))
                    differences.add(new Difference(path, "attribute " + k + " is \"" + a.atts.get(k) + "\" in " + nameA + " but " + (b.atts.containsKey(k) ? "\"" + b.atts.get(k) + "\"" : "missing") + " in " + nameB, a.location, b.location));
            for (String k : b.atts.keySet())
                if (!a.atts.containsKey(k))
                    differences.add(new Difference(path, "attribute " + k + " is missing in " + nameA + " but \"" + b.atts.get(k) + "\" in " + nameB, a.location, b.location));
        }
        if (!a.text.equals(b.text))
            differences.add(new Difference(path, "text \"" + a.text + "\" in " + nameA + " but \"" + b.text + "\" in " + nameB, a.location, b.location));
        // Working copies, so removing matched children leaves the trees untouched.
        List<El> onlyA = new ArrayList<>(a.children);
        List<El> onlyB = new ArrayList<>(b.children);
        // Each A child removes at most one identical B child, so duplicates match one for one.
        // Example: two identical children in A and one in B leave one reported only in A.
        for (Iterator<El> it = onlyA.iterator(); it.hasNext(); ) {
            El ca = it.next();
            for (Iterator<El> itB = onlyB.iterator(); itB.hasNext(); )
                if (itB.next().canonical().equals(ca.canonical())) {
                    itB.remove();
                    it.remove();
                    break;
                }
        }
        // pair what is left by name (and client_id), to tell what differs inside them
        for (Iterator<El> it = onlyA.iterator(); it.hasNext(); ) {
            El ca = it.next();
            for (Iterator<El> itB = onlyB.iterator(); itB.hasNext(); ) {
                El cb = itB.next();
                if (cb.name.equals(ca.name) && Objects.equals(ca.atts.get("client_id"), cb.atts.get("client_id"))) {
                    itB.remove();
                    it.remove();
                    compare(path, ca, cb);
                    break;
                }
            }
        }
        // Unpaired children are reported with a null location for the side that lacks them.
        for (El ca : onlyA)
            differences.add(new Difference(path, "element " + ca.name + ca.atts + " only in " + nameA, ca.location, null));
        for (El cb : onlyB)
            differences.add(new Difference(path, "element " + cb.name + cb.atts + " only in " + nameB, null, cb.location));
    }

    public boolean isEqual() {
        return differences.isEmpty();
    }

    @Nonnull
    public List<Difference> getDifferences() {
        return differences;
    }

    /**
     * Null gives a placeholder, and an empty list gives an empty string.
     */
    public static String differencesListToString(List<Difference> differences) {
        if (differences == null)
            return "(differences unknown)";
        return differences.stream().map(Difference::toString).collect(Collectors.joining("\n"));
    }
}
