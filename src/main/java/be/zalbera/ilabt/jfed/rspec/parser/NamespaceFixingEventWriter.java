/*
 * Wraps an XMLEventWriter and rebuilds each start element so that the prefix of its name, and of
 * each prefixed attribute, is declared for the namespace it must have. It tracks declarations in a
 * stack of scopes: start elements push a scope and end elements pop one. A separate namespace
 * event that repeats a declaration already added is dropped. Start-document and end-document
 * events are not forwarded, so writing a fragment through it emits no second document start or
 * end. Other methods delegate to the wrapped writer. Events must arrive well nested, since each
 * end element pops one scope.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Passes events on to another writer, adding a namespace declaration to each start element whose prefix (or
 * attribute prefix) is not bound to the right namespace at that point. Elements copied out of another document
 * (ExtraXml) thus stay valid even when their prefix was declared on an ancestor there.
 */
class NamespaceFixingEventWriter implements XMLEventWriter {
    private final XMLEventWriter out;
    private final XMLEventFactory ef = XMLEventFactory.newInstance();
    /**
     * The innermost element's scope is at the head, because push adds to the front and iteration
     * starts there; each map holds prefix to URI for the declarations on one open element.
     */
    private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

    NamespaceFixingEventWriter(XMLEventWriter out) {
        this.out = out;
    }

    /**
     * Searches scopes from the innermost outward. With no binding, the empty prefix counts as
     * bound to no namespace (""), while any other prefix gives null, which never equals a URI, so
     * a declaration is always added for it.
     */
    private String bound(String prefix) {
        for (Map<String, String> scope : scopes)
            if (scope.containsKey(prefix)) return scope.get(prefix);
        return prefix.isEmpty() ? "" : null;
    }

    @Override
    public void add(XMLEvent event) throws XMLStreamException {
        if (event.isStartElement()) {
            StartElement se = event.asStartElement();
            Map<String, String> scope = new HashMap<>();
            List<Namespace> namespaces = new ArrayList<>();
            // The element's own declarations are kept and recorded first, so a prefix it already
            // declares correctly is not declared twice.
            for (Iterator<?> it = se.getNamespaces(); it.hasNext(); ) {
                Namespace ns = (Namespace) it.next();
                scope.put(ns.getPrefix(), ns.getNamespaceURI());
                namespaces.add(ns);
            }
            // Pushed before the checks so that bound sees this element's declarations; the added
            // ones then go into the same map and stay visible to its descendants.
            scopes.push(scope);
            List<Attribute> attributes = new ArrayList<>();
            for (Iterator<?> it = se.getAttributes(); it.hasNext(); )
                attributes.add((Attribute) it.next());
            List<QName> names = new ArrayList<>();
            names.add(se.getName());
            for (Attribute a : attributes)
                if (!a.getName().getPrefix().isEmpty()) names.add(a.getName());
            // Example: if jfed:location in NS_JFED arrives and no open element declares jfed,
            // bound returns null and xmlns:jfed is added here. An unprefixed element in no
            // namespace inside a default-namespace parent gets xmlns="".
            for (QName n : names)
                if (!Objects.equals(bound(n.getPrefix()), n.getNamespaceURI())) {
                    scope.put(n.getPrefix(), n.getNamespaceURI());
                    namespaces.add(n.getPrefix().isEmpty() ? ef.createNamespace(n.getNamespaceURI()) : ef.createNamespace(n.getPrefix(), n.getNamespaceURI()));
                }
            out.add(ef.createStartElement(se.getName(), attributes.iterator(), namespaces.iterator()));
            return;
        }
        // Only checked while an element is open; a declaration before any start element is
        // forwarded unchanged.
        if (event.isNamespace() && !scopes.isEmpty()) {
            // writers that send declarations as separate events (JAXB): drop one already added to the start element
            Namespace ns = (Namespace) event;
            if (Objects.equals(scopes.peek().get(ns.getPrefix()), ns.getNamespaceURI()))
                return;
            // A new or differing binding is recorded in the current scope so children see it, then
            // forwarded.
            scopes.peek().put(ns.getPrefix(), ns.getNamespaceURI());
        }
        if (event.isEndElement())
            scopes.pop();
        if (event.isStartDocument() || event.isEndDocument())
            return;
        out.add(event);
    }

    @Override
    public void add(XMLEventReader reader) throws XMLStreamException {
        while (reader.hasNext()) add(reader.nextEvent());
    }

    @Override public void flush() throws XMLStreamException { out.flush(); }
    @Override public void close() throws XMLStreamException { out.close(); }
    @Override public String getPrefix(String uri) throws XMLStreamException { return out.getPrefix(uri); }
    @Override public void setPrefix(String prefix, String uri) throws XMLStreamException { out.setPrefix(prefix, uri); }
    @Override public void setDefaultNamespace(String uri) throws XMLStreamException { out.setDefaultNamespace(uri); }
    @Override public void setNamespaceContext(NamespaceContext context) throws XMLStreamException { out.setNamespaceContext(context); }
    @Override public NamespaceContext getNamespaceContext() { return out.getNamespaceContext(); }
}
