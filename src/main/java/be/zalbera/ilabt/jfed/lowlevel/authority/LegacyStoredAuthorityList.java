/*
 * Converts between a list of LegacySfaAuthority and the XML authority list format. toXml creates
 * one DOM document with an authorities root, has each authority build its own element in that
 * document, and passes the result to write. load parses a file or stream and collects the
 * authority elements. It maps each one through parseAuthority, which reads only direct child
 * elements and attributes. newDocument and write are package-private helpers, and the class holds
 * no state.
 */
package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.lowlevel.Gid;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The authority list file of the older jFed: an XML document listing authorities the user added by hand
 * (for example from the server scanner):
 * <pre>
 * &lt;authorities&gt;
 *   &lt;authority urn="urn:publicid:IDN+wall.example+authority+cm" hrn="Wall" type="..."&gt;
 *     &lt;location country="BE" latitude="51.0" longitude="3.7"/&gt;
 *     &lt;url role="AM" version="3"&gt;https://am.wall.example/am/3&lt;/url&gt;
 *     &lt;proxy hostname="proxy.wall.example" ports="22" hostKey="..."/&gt;
 *     &lt;gid&gt;-----BEGIN CERTIFICATE-----...&lt;/gid&gt;
 *   &lt;/authority&gt;
 * &lt;/authorities&gt;
 * </pre>
 * A single {@code <authority>} element is also accepted as a whole document.
 */
public final class LegacyStoredAuthorityList {
    /**
     * Only static helpers are used; the private constructor prevents instances.
     */
    private LegacyStoredAuthorityList() {
    }

    /**
     * The authorities as an authority list document.
     *
     * @param fragment true: without XML declaration
     * @param compact  true: on one line; false: indented
     */
    @Nonnull
    public static String toXml(@Nonnull List<LegacySfaAuthority> authorities, boolean fragment, boolean compact) {
        // Each authority builds its element with this same doc, because DOM nodes can only be
        // appended to the document that created them. An empty list gives an empty authorities
        // element.
        final Document doc = newDocument();
        final Element root = doc.createElement("authorities");
        doc.appendChild(root);
        for (LegacySfaAuthority authority : authorities)
            root.appendChild(authority.toXml(doc));
        // write takes an indent flag, so compact is inverted: compact=false gives indented output.
        return write(doc, fragment, !compact);
    }

    @Nonnull
    public static List<LegacySfaAuthority> load(@Nonnull File file) throws IOException, JFedException {
        // try-with-resources closes the file stream even when parsing fails. A missing file
        // surfaces as FileNotFoundException, which is an IOException.
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        }
    }

    /**
     * Reads an authority list document.
     *
     * @throws JFedException when the document is no authority list or an authority in it is invalid
     */
    @Nonnull
    public static List<LegacySfaAuthority> load(@Nonnull InputStream in) throws IOException, JFedException {
        final Document doc;
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Secure processing plus the disallow-doctype feature make any document with a DOCTYPE
            // fail with a SAXException, which is reported as JFedException. A parser that does not
            // know the feature throws ParserConfigurationException here, which is also reported as
            // JFedException.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Read errors of the stream itself are IOExceptions and pass through unwrapped.
            doc = dbf.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new JFedException("Invalid authority list XML: " + e.getMessage(), e);
        }
        final Element root = doc.getDocumentElement();
        final List<Element> authorityElements = new ArrayList<>();
        // The root tag decides the shape. A lone authority element gives a one-item list.
        // authorities gives its direct authority children in document order, possibly none. Any
        // other root is rejected.
        if (root.getTagName().equals("authority"))
            authorityElements.add(root);
        else if (root.getTagName().equals("authorities"))
            authorityElements.addAll(children(root, "authority"));
        else
            throw new JFedException("Not an authority list: root element is <" + root.getTagName() + ">");
        final List<LegacySfaAuthority> res = new ArrayList<>();
        // The first invalid authority aborts the whole load, so no partial list is returned.
        for (Element a : authorityElements)
            res.add(parseAuthority(a));
        return res;
    }

    private static LegacySfaAuthority parseAuthority(Element a) throws JFedException {
        // Several location elements are allowed, but only the last one is kept; without any,
        // location stays null.
        LegacySfaAuthority.Location location = null;
        for (Element loc : children(a, "location"))
            location = new LegacySfaAuthority.Location(attr(loc, "country"), number(loc, "latitude"), number(loc, "longitude"));
        // LinkedHashMap keeps the url entries in document order.
        final Map<ServerType, URL> urls = new LinkedHashMap<>();
        for (Element u : children(a, "url")) {
            final ServerType.GeniServerRole role;
            try {
                // A missing role attribute reads as an empty string, which valueOf rejects like
                // any unknown name, so both cases give the same JFedException.
                role = ServerType.GeniServerRole.valueOf(u.getAttribute("role"));
            } catch (IllegalArgumentException e) {
                throw new JFedException("Unknown server role \"" + u.getAttribute("role") + "\" for authority " + a.getAttribute("urn"));
            }
            try {
                // The text is trimmed so line breaks and indentation around the URL are dropped. A
                // missing version attribute passes null to ServerType.
                urls.put(new ServerType(role, attr(u, "version")), new URL(u.getTextContent().trim()));
            } catch (MalformedURLException e) {
                throw new JFedException("Invalid URL \"" + u.getTextContent().trim() + "\" for authority " + a.getAttribute("urn"), e);
            }
        }
        final List<LegacySfaAuthority.ProxyInfo> proxies = new ArrayList<>();
        for (Element p : children(a, "proxy"))
            proxies.add(new LegacySfaAuthority.ProxyInfo(attr(p, "hostname"), attr(p, "ports"), attr(p, "hostKey")));
        // As with location, the last gid element wins; with none, gid stays null. A gid text that
        // the Gid constructor rejects with IllegalArgumentException becomes a JFedException.
        Gid gid = null;
        for (Element g : children(a, "gid")) {
            try {
                gid = new Gid(g.getTextContent().trim());
            } catch (IllegalArgumentException e) {
                throw new JFedException("Invalid certificate (gid) for authority " + a.getAttribute("urn") + ": " + e.getMessage(), e);
            }
        }
        // The urn comes from getAttribute, so a missing urn becomes an empty string, while a
        // missing hrn or type becomes null through attr.
        return new LegacySfaAuthority(a.getAttribute("urn"), attr(a, "hrn"), location, urls, proxies, gid, attr(a, "type"));
    }

    /**
     * Only direct element children are matched, unlike getElementsByTagName, so same-named
     * elements nested deeper are ignored. Text and comment nodes are skipped.
     */
    private static List<Element> children(Element parent, String tag) {
        final List<Element> res = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) res.add((Element) n);
        }
        return res;
    }

    @Nullable
    private static String attr(Element e, String name) {
        // hasAttribute lets callers tell a missing attribute (null) from an empty one (empty
        // string), which getAttribute alone cannot.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    @Nullable
    private static Double number(Element e, String name) throws JFedException {
        // Example: latitude="51.0" gives 51.0 and a missing attribute gives null. latitude="north"
        // fails with the message Invalid number "north" in <location latitude>.
        final String s = attr(e, name);
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException ex) {
            throw new JFedException("Invalid number \"" + s + "\" in <" + e.getTagName() + " " + name + ">");
        }
    }

    /**
     * Returns a fresh empty document. Not getting a builder is a platform configuration problem,
     * so it is thrown unchecked.
     */
    static Document newDocument() {
        try {
            final DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return db.newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML document builder", e);
        }
    }

    static String write(Document doc, boolean fragment, boolean indent) {
        try {
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            // fragment=true drops the XML declaration, so the text can be embedded in another
            // document.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, fragment ? "yes" : "no");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            // Asks for two spaces per level through the Apache serializer output property; this is
            // set only when indenting.
            if (indent) t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            // The output goes to a StringWriter as characters, so the UTF-8 setting only shows up
            // in the declared encoding of the header.
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Could not write XML", e);
        }
    }
}
