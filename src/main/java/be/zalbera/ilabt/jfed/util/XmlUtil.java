/*
 * Parses XML text into a DOM and writes it back re-indented. formatXmlFromString first parses the
 * text namespace-aware, then strips text nodes that hold only whitespace, then serializes without
 * an XML declaration and trims the result. Parse failures and format failures both surface as
 * IllegalArgumentException with the cause kept.
 */
package be.zalbera.ilabt.jfed.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringReader;
import java.io.StringWriter;

/** Parsing and pretty-printing XML text. */
public class XmlUtil {
    private XmlUtil() {
    }

    /** @throws IllegalArgumentException if the text is not well-formed XML */
    public static Document parseXmlFromString(String xml, boolean namespaceAware) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(namespaceAware);
            // With DOCTYPE declarations disallowed, any document that has one fails to parse and
            // is reported as invalid XML.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Every exception is caught here, including parser configuration errors, so callers
            // only need to handle one exception type.
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return the XML re-indented (2 spaces), without XML declaration
     * @throws IllegalArgumentException if the text is not well-formed XML
     */
    public static String formatXmlFromString(String xml) {
        Document doc = parseXmlFromString(xml, true);
        // The old layout's line breaks would otherwise stay as text nodes, so this leaves only the
        // transformer's indentation in the output.
        removeWhitespaceText(doc);
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // This property is Apache-specific and is read by the JDK's default transformer. It
            // sets two spaces per nesting level.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            // The trim removes the newline that the indenting transformer leaves at the end.
            return out.toString().trim();
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not format XML: " + e.getMessage(), e);
        }
    }

    private static void removeWhitespaceText(Node node) {
        NodeList children = node.getChildNodes();
        // The NodeList is live, so removing a child shifts later indices. Walking backwards keeps
        // the indices of the children not yet visited valid.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node c = children.item(i);
            // Text is dropped only if every character is whitespace. Text such as " a " is kept
            // whole, including its spaces, and elements are descended into.
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty())
                node.removeChild(c);
            else
                removeWhitespaceText(c);
        }
    }
}
