/*
 * Reads node, login and component manager data straight from RSpec XML text with a StAX event
 * reader, and builds the text ids that name nodes, links and interfaces across manifests. Every
 * query makes a fresh reader over the stored string, so nothing is cached and each call parses the
 * whole text again. readNodes finds node elements that are direct children of the root and hands
 * each to readNode, which gathers the node's child elements and then pairs every login with the
 * proxy whose for attribute names that login. A read error ends the scan and keeps what was
 * gathered up to that point.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads the basics of an RSpec (nodes, their login services, component managers) straight from the XML text,
 * without building a model. It works on any well-formed RSpec, also those the model parser rejects.
 */
public class BasicStringRspec {
    /**
     * The only input; every query parses it again from the start.
     */
    private final String xmlString;

    public BasicStringRspec(@Nonnull String xmlString) {
        this.xmlString = xmlString;
    }

    protected String getXml() {
        return xmlString;
    }

    /** Node id that stays unique over the manifests of several testbeds: client_id@component_manager_id. */
    @Nonnull
    public static String makeUniqueNodeId(@Nullable String clientId, @Nullable String componentId, @Nullable String componentManagerId) {
        // Example: client id n1 with manager urn:cm gives n1@urn:cm. With a client id the
        // component id is never used; without one the manager is dropped and the component id, or
        // the text null, is returned.
        if (clientId == null)
            return componentId == null ? "null" : componentId;
        return componentManagerId == null ? clientId : clientId + "@" + componentManagerId;
    }

    /** Link id: the client id (or component id), followed by the sorted component managers of the link. */
    @Nonnull
    public static String makeUniqueLinkId(@Nullable String clientId, @Nullable String componentId, @Nullable Collection<String> componentManagerIds) {
        // The client id wins over the component id; when both are null the base is the text null.
        String base = clientId != null ? clientId : (componentId == null ? "null" : componentId);
        if (componentManagerIds == null || componentManagerIds.isEmpty())
            return base;
        // Sorting makes the id independent of the collection's order: base lan0 with managers b
        // and a gives lan0@a,b. Duplicate managers are kept.
        return base + "@" + componentManagerIds.stream().sorted().collect(Collectors.joining(","));
    }

    @Nonnull
    public static String makeUniqueInterfaceId(@Nullable String clientId, @Nullable String nodeUniqueId) {
        // Without a node id the result is just the client id, or the text null when that is null
        // too; with one it is clientId@nodeUniqueId, for example eth0@n1@urn:cm.
        return nodeUniqueId == null ? String.valueOf(clientId) : clientId + "@" + nodeUniqueId;
    }

    /** What this class knows of a node. */
    public static class BasicNodeInfo {
        private final String clientId;
        private final String componentId;
        private final String componentManagerId;
        private final Boolean available;
        private final Boolean exclusive;
        private final List<String> sliverTypeNames;
        private final List<String> ansibleGroups;

        public BasicNodeInfo(String clientId, String componentId, String componentManagerId, Boolean available, Boolean exclusive,
                             List<String> sliverTypeNames, List<String> ansibleGroups) {
            this.clientId = clientId;
            this.componentId = componentId;
            this.componentManagerId = componentManagerId;
            this.available = available;
            this.exclusive = exclusive;
            // Null lists become empty lists, so these two getters never return null; a non-null
            // list is kept as given.
            this.sliverTypeNames = sliverTypeNames == null ? Collections.emptyList() : sliverTypeNames;
            this.ansibleGroups = ansibleGroups == null ? Collections.emptyList() : ansibleGroups;
        }

        public String getClientId() { return clientId; }
        public String getComponentId() { return componentId; }
        public String getComponentManagerId() { return componentManagerId; }
        public Boolean getAvailable() { return available; }
        public Boolean getExclusive() { return exclusive; }
        public List<String> getSliverTypeNames() { return sliverTypeNames; }
        public List<String> getAnsibleGroups() { return ansibleGroups; }
        /**
         * Computed on each call from the three id fields, so it matches the ids that
         * findNodeLoginInfoByUniqueId compares against.
         */
        public String getUniqueId() { return makeUniqueNodeId(clientId, componentId, componentManagerId); }

        @Override
        public String toString() { return getUniqueId(); }
    }

    /** A login service of a node, with the SSH proxy to reach it through (null when direct). */
    public static class LoginService {
        private final String authentication;
        private final String hostname;
        private final int port;
        private final String username;
        private final JFedConnection.SshProxyInfo sshProxy;

        public LoginService(String authentication, String hostname, int port, String username, @Nullable JFedConnection.SshProxyInfo sshProxy) {
            this.authentication = authentication;
            this.hostname = hostname;
            this.port = port;
            this.username = username;
            this.sshProxy = sshProxy;
        }

        public String getAuthentication() { return authentication; }
        public String getHostname() { return hostname; }
        public int getPort() { return port; }
        public String getUsername() { return username; }
        @Nullable public JFedConnection.SshProxyInfo getSshProxy() { return sshProxy; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LoginService)) return false;
            LoginService l = (LoginService) o;
            return port == l.port && Objects.equals(authentication, l.authentication) && Objects.equals(hostname, l.hostname)
                    && Objects.equals(username, l.username) && Objects.equals(sshProxy, l.sshProxy);
        }

        /**
         * The proxy is left out of the hash but not out of equals; equal services still hash
         * alike, and services that differ only in proxy share a hash.
         */
        @Override
        public int hashCode() { return Objects.hash(authentication, hostname, port, username); }

        @Override
        public String toString() { return username + "@" + hostname + ":" + port + (sshProxy == null ? "" : " via " + sshProxy); }
    }

    /**
     * Matches only attributes without a namespace; returns null when the attribute is absent.
     */
    private static String att(StartElement se, String name) {
        Attribute a = se.getAttributeByName(new QName(name));
        return a == null ? null : a.getValue();
    }

    private static Boolean boolAtt(StartElement se, String name) {
        String v = att(se, name);
        // Boolean.valueOf is true only for the text true in any letter case, so yes or 1 give
        // false; an absent attribute gives null.
        return v == null ? null : Boolean.valueOf(v.trim());
    }

    private XMLEventReader reader() throws XMLStreamException {
        XMLInputFactory f = XMLInputFactory.newInstance();
        // DTD support is switched off for every reader this class makes.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return f.createXMLEventReader(new StringReader(xmlString));
    }

    public boolean isWellFormed() {
        try {
            // Reading every event is what checks well-formedness; any stream error or runtime
            // exception from the parser means false.
            XMLEventReader r = reader();
            while (r.hasNext()) r.nextEvent();
            return true;
        } catch (XMLStreamException | RuntimeException e) {
            return false;
        }
    }

    /** Well-formed, with an rspec root element. */
    public boolean isValidRspec() {
        try {
            XMLEventReader r = reader();
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                if (e.isStartElement()) {
                    // Only the first start element is tested, by local name, so an rspec root in
                    // any namespace passes.
                    if (!e.asStartElement().getName().getLocalPart().equals("rspec")) return false;
                    while (r.hasNext()) r.nextEvent();
                    return true;
                }
            }
            // Reached when the text holds no start element at all.
            return false;
        } catch (XMLStreamException | RuntimeException e) {
            return false;
        }
    }

    /** One entry per node element, in document order. Empty when the XML can not be read. */
    @Nonnull
    public List<BasicNodeInfo> getBasicNodeInfo() {
        // Nodes read before a parse error are still returned, so a broken document can give a
        // partial list.
        List<BasicNodeInfo> res = new ArrayList<>();
        for (NodeData n : readNodes())
            res.add(n.info);
        return res;
    }

    /** The login services of the node with this unique id (see makeUniqueNodeId); empty when none. */
    @Nonnull
    public List<LoginService> findNodeLoginInfoByUniqueId(@Nonnull String uniqueId) {
        // Parses the text again on each call; the first node whose unique id matches wins, and its
        // own login list is returned.
        for (NodeData n : readNodes())
            if (Objects.equals(n.info.getUniqueId(), uniqueId))
                return n.logins;
        return Collections.emptyList();
    }

    /** All component_manager_id values of nodes and component_manager names of links. */
    @Nonnull
    public List<String> getAllComponentManagerUrns() {
        // A LinkedHashSet drops repeated URNs and keeps first-seen order. Both element names match
        // at any depth and in any namespace.
        Set<String> res = new LinkedHashSet<>();
        try {
            XMLEventReader r = reader();
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                if (!e.isStartElement()) continue;
                StartElement se = e.asStartElement();
                String local = se.getName().getLocalPart();
                if (local.equals("node") && att(se, "component_manager_id") != null)
                    res.add(att(se, "component_manager_id"));
                if (local.equals("component_manager") && att(se, "name") != null)
                    res.add(att(se, "name"));
            }
        } catch (XMLStreamException e) {
            // On a read error the URNs found up to that point are returned.
            return new ArrayList<>(res);
        }
        return new ArrayList<>(res);
    }

    /**
     * Pairs a node's info with its logins; info is set only when readNode finishes.
     */
    private static class NodeData {
        BasicNodeInfo info;
        final List<LoginService> logins = new ArrayList<>();
    }

    private List<NodeData> readNodes() {
        List<NodeData> res = new ArrayList<>();
        try {
            XMLEventReader r = reader();
            // Counts open elements: the root is depth 1, so depth 2 holds its direct children, and
            // node elements nested deeper are skipped.
            int depth = 0;
            while (r.hasNext()) {
                XMLEvent e = r.nextEvent();
                // The decrement comes before the start-element test so closing tags are counted
                // too.
                if (e.isEndElement()) depth--;
                if (!e.isStartElement()) continue;
                depth++;
                StartElement se = e.asStartElement();
                if (depth == 2 && se.getName().getLocalPart().equals("node")) {
                    res.add(readNode(se, r));
                    // readNode consumed the node's end tag, so the decrement that tag would have
                    // caused happens here: root gives 1, node gives 2, back to 1 after readNode.
                    depth--;
                }
            }
        } catch (XMLStreamException e) {
            return res;
        }
        return res;
    }

    /**
     * Starts at depth 1 for the node itself and stops once its matching end tag brings depth to 0,
     * leaving the reader just past the node. Children are matched by local name at any depth
     * inside the node.
     */
    private NodeData readNode(StartElement nodeEl, XMLEventReader r) throws XMLStreamException {
        NodeData res = new NodeData();
        List<String> sliverTypes = new ArrayList<>();
        List<String> ansibleGroups = new ArrayList<>();
        List<String[]> proxies = new ArrayList<>();
        List<String[]> logins = new ArrayList<>();
        Boolean available = null;
        int depth = 1;
        while (r.hasNext() && depth > 0) {
            XMLEvent e = r.nextEvent();
            if (e.isEndElement()) depth--;
            if (!e.isStartElement()) continue;
            depth++;
            StartElement se = e.asStartElement();
            switch (se.getName().getLocalPart()) {
                // A sliver_type without a name adds null to the list.
                case "sliver_type": sliverTypes.add(att(se, "name")); break;
                // When several available elements occur, the last one wins.
                case "available": available = boolAtt(se, "now"); break;
                case "ansible_group": if (att(se, "name") != null) ansibleGroups.add(att(se, "name")); break;
                case "login":
                    // Logins are kept as raw strings and resolved after the loop, since proxy
                    // elements may come after the login they serve.
                    logins.add(new String[]{att(se, "authentication"), att(se, "hostname"), att(se, "port"), att(se, "username")});
                    break;
                case "proxy":
                    // Proxies missing either attribute are ignored.
                    if (att(se, "proxy") != null && att(se, "for") != null) proxies.add(new String[]{att(se, "proxy"), att(se, "for")});
                    break;
                default:
            }
        }
        res.info = new BasicNodeInfo(att(nodeEl, "client_id"), att(nodeEl, "component_id"), att(nodeEl, "component_manager_id"),
                available, boolAtt(nodeEl, "exclusive"), sliverTypes, ansibleGroups);
        for (String[] l : logins) {
            // The port defaults to 22 when absent or blank; a non-numeric port throws
            // NumberFormatException, which readNodes does not catch, so it reaches the caller.
            int port = l[2] == null || l[2].trim().isEmpty() ? 22 : Integer.parseInt(l[2].trim());
            JFedConnection.SshProxyInfo proxy = null;
            // A proxy applies when its for value equals username@hostname:port with the resolved
            // port, for example alice@host1:22 for a login without a port; if several match, the
            // last one wins.
            for (String[] p : proxies)
                if (Objects.equals(p[1], l[3] + "@" + l[1] + ":" + port))
                    proxy = parseProxy(p[0]);
            res.logins.add(new LoginService(l[0], l[1], port, l[3], proxy));
        }
        return res;
    }

    /** Parses "user@host:port" (port 22 when left out). */
    private static JFedConnection.SshProxyInfo parseProxy(String s) {
        // Example: bob@gw:2222 gives user bob, host gw, port 2222; gw alone gives user null, host
        // gw, port 22, since indexOf returns -1 and substring(0) keeps the whole text.
        int at = s.indexOf('@');
        String user = at < 0 ? null : s.substring(0, at);
        String hostPort = s.substring(at + 1);
        // The last colon splits host from port; a non-numeric port throws NumberFormatException.
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 22 : Integer.parseInt(hostPort.substring(colon + 1));
        return new JFedConnection.SshProxyInfo(host, port, user, null, null);
    }
}
