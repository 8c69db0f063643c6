/*
 * Turns an RSpec XML string into a model through a StAX event reader, with the model's objects
 * made by the given RspecFactory. call() finds the root element, then loops over its children with
 * nextChild and hands each recognised element to a parse method; every branch must leave the
 * reader just after that element's end tag, or the next nextChild call would see the wrong
 * element. Unknown elements are wrapped as EventListExtraXml, offered to the factory and otherwise
 * stored on the owning object. interface_ref and property elements are only recorded during the
 * pass and resolved by bindInterfacesAndProperties once all nodes are known. Stream and runtime
 * errors leave call() as RspecParseException.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.ProxyService;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicGeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.parser.extensions.UserSpecParser;
import be.zalbera.ilabt.jfed.rspec.util.ProgressHandler;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import static be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants.*;

/**
 * Parses a GENI v3 RSpec (request, manifest or advertisement) into a model made by the given factory. Elements it
 * does not know are offered to the factory and otherwise kept as ExtraXml, so writing the model back keeps them.
 */
public class StaxRspecParser implements Callable<ModelRspec> {
    private final String xml;
    private final RspecFactory factory;
    private final List<ProgressHandler> progressHandlers = new ArrayList<>();
    /**
     * Set at the start of call() and used by every parse method, so those methods only work inside
     * a call().
     */
    private ModelRspec model;
    /**
     * Pairs of {link, interface_ref client_id}, collected while links are read and resolved after
     * the whole document.
     */
    private final List<Object[]> interfaceRefs = new ArrayList<>();
    /**
     * Raw property data as {link, source_id, dest_id, capacity, latency, packet_loss, element};
     * the element is kept only so errors can point at its location.
     */
    private final List<Object[]> properties = new ArrayList<>();

    public StaxRspecParser(@Nonnull String xml, @Nonnull RspecFactory factory) {
        this.xml = xml;
        this.factory = factory;
    }

    public void addProgressHandler(@Nonnull ProgressHandler handler) {
        progressHandlers.add(handler);
    }

    /**
     * Reports the event's character offset against the total string length, for example
     * onProgress(500, 2000) halfway through a 2000-character RSpec. Nothing is reported when no
     * handler is registered or the reader gives no offset (negative). Only top-level children of
     * the root call this.
     */
    private void progress(XMLEvent e) {
        if (!progressHandlers.isEmpty() && e.getLocation() != null && e.getLocation().getCharacterOffset() >= 0)
            for (ProgressHandler h : progressHandlers)
                h.onProgress(e.getLocation().getCharacterOffset(), xml.length());
    }

    /**
     * Returns null when the attribute is absent. Matching is on the full QName, so an unprefixed
     * attribute needs a QName with no namespace.
     */
    private static String att(StartElement se, QName name) {
        Attribute a = se.getAttributeByName(name);
        return a == null ? null : a.getValue();
    }

    /**
     * The value is trimmed first, so " 4 " gives 4, while "4.0" or "four" raise an
     * RspecParseException at the element's location. A missing attribute gives null, not 0.
     */
    private static Integer intAtt(StartElement se, QName name) throws RspecParseException {
        String v = att(se, name);
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new RspecParseException(se.getLocation(), "Attribute " + name + " is not a number: \"" + v + "\"");
        }
    }

    private static int attributeCount(StartElement se) {
        int c = 0;
        // Counts by walking the attribute iterator; namespace declarations are not attribute
        // events in StAX, so they are not counted.
        for (Iterator<?> it = se.getAttributes(); it.hasNext(); it.next()) c++;
        return c;
    }

    /**
     * Boolean.valueOf is true only for "true" in any case; "yes" or "1" become false without an
     * error, and a missing attribute gives null.
     */
    private static Boolean boolAtt(StartElement se, QName name) {
        String v = att(se, name);
        return v == null ? null : Boolean.valueOf(v.trim());
    }

    /**
     * Unlike intAtt the value is not trimmed before parsing as RFC 3339; a value that does not
     * parse raises an RspecParseException that keeps the cause.
     */
    private static Date dateAtt(StartElement se, QName name) throws RspecParseException {
        String v = att(se, name);
        try {
            return v == null ? null : RFC3339Util.iso8601StringToDate(v);
        } catch (ParseException e) {
            throw new RspecParseException(se.getLocation(), "Attribute " + name + " is not a date: \"" + v + "\"", e);
        }
    }

    /** The next child start element of the element being read, or null once its end tag is consumed. */
    private static StartElement nextChild(XMLEventReader r) throws XMLStreamException {
        // Text, comments and other non-element events are skipped. Because any start element is
        // returned to the caller, who must consume it, the first end element met here belongs to
        // the parent, which ends that parent's child loop.
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();
            if (e.isStartElement()) return e.asStartElement();
            if (e.isEndElement()) return null;
        }
        return null;
    }

    /** Reads the rest of an element the parser understood completely (only whitespace, comments or nothing may follow). */
    private static void skipRest(StartElement se, XMLEventReader r) throws XMLStreamException, RspecParseException {
        // Any child elements still present are read into EventListExtraXml objects that are then
        // dropped, so content after a fully understood element is discarded rather than kept.
        StartElement child;
        while ((child = nextChild(r)) != null)
            new EventListExtraXml(child, r);
    }

    /**
     * Joins all character events up to the enclosing end tag, since a parser may split one text
     * run into several events. Nested elements are consumed and dropped, and their text is not
     * included.
     */
    private String text(XMLEventReader r) throws XMLStreamException, RspecParseException {
        StringBuilder sb = new StringBuilder();
        while (r.hasNext()) {
            XMLEvent e = r.nextEvent();
            if (e.isCharacters()) sb.append(e.asCharacters().getData());
            else if (e.isEndElement()) return sb.toString();
            else if (e.isStartElement()) new EventListExtraXml(e.asStartElement(), r);
        }
        return sb.toString();
    }

    /**
     * Flow: find the root, read its attributes and namespaces, dispatch each child, then store
     * leftovers, bind deferred references and let the factory finish the model.
     */
    @Override
    public ModelRspec call() throws RspecParseException {
        try {
            XMLInputFactory f = XMLInputFactory.newInstance();
            // With DTD support off, no DTD or external entities are processed.
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Namespace awareness makes element names full QNames, so the equals checks against
            // the RSpec constants compare namespace URI and local name together.
            f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
            XMLEventReader r = f.createXMLEventReader(new StringReader(xml));
            StartElement root = null;
            // Skips the XML declaration, comments and whitespace before the first element.
            while (r.hasNext() && root == null) {
                XMLEvent e = r.nextEvent();
                if (e.isStartElement()) root = e.asStartElement();
            }
            // Only the local name is checked, so an rspec root in any namespace is accepted. A
            // document with no element at all reports no location.
            if (root == null || !root.getName().getLocalPart().equals("rspec"))
                throw new RspecParseException(root == null ? null : root.getLocation(), "The XML has no rspec root element");
            // The type attribute may be absent, in which case the factory gets null.
            model = factory.createModelRspec(att(root, Q_ATT_TYPE));
            Map<String, String> nsInfo = new HashMap<>();
            String defaultNs = null;
            // Only declarations on the root element are recorded; the default namespace is kept
            // apart from the prefixed ones so a writer can reproduce both.
            for (Iterator<?> it = root.getNamespaces(); it.hasNext(); ) {
                Namespace ns = (Namespace) it.next();
                if (ns.isDefaultNamespaceDeclaration()) defaultNs = ns.getNamespaceURI();
                else nsInfo.put(ns.getPrefix(), ns.getNamespaceURI());
            }
            model.setParseData(att(root, Q_ATT_SCHEMA_LOCATION), defaultNs, nsInfo);
            // Expiry is stored as the raw string and only when present.
            if (att(root, Q_ATT_EXPIRES) != null)
                model.setExpires(att(root, Q_ATT_EXPIRES));
            List<ExtraXml> extras = new ArrayList<>();
            List<UserSpec> sshKeys = new ArrayList<>();
            StartElement se;
            while ((se = nextChild(r)) != null) {
                progress(se);
                QName n = se.getName();
                // Top-level leases, channels and the like can come in any order; each branch
                // consumes its element before the loop continues.
                if (n.equals(Q_NODE)) parseNode(se, r);
                else if (n.equals(Q_LINK)) parseLink(se, r);
                else if (n.equals(Q_ROUTABLE_POOL)) parseAddressPool(se, r);
                else if (n.equals(Q_LEASE)) {
                    // Both dates go through dateAtt, so a malformed valid_from or valid_until
                    // stops the whole parse.
                    model.addLease(factory.createLease(model, att(se, Q_ATT_CLIENT_ID), att(se, Q_ATT_ID), dateAtt(se, Q_ATT_VALID_FROM), dateAtt(se, Q_ATT_VALID_UNTIL)));
                    skipRest(se, r);
                } else if (n.equals(Q_CHANNEL)) parseChannel(se, r);
                else if (n.equals(Q_GEANT_TESTBED)) parseGeantTestbed(se, r);
                else if (n.equals(Q_OPENFLOW_DATAPATH)) {
                    // The whole datapath element is kept as ExtraXml and handed to the factory
                    // along with its key attributes, so the writer can replay the original XML.
                    EventListExtraXml x = new EventListExtraXml(se, r);
                    model.addOpenflowDataPath(factory.createOpenflowDataPath(model, x, att(se, Q_ATT_COM_ID), att(se, Q_ATT_DPID), att(se, Q_ATT_TYPE)));
                } else if (n.equals(Q_OPENFLOW_SLIVER)) {
                    EventListExtraXml x = new EventListExtraXml(se, r);
                    // An OpenFlow sliver is kept only as its XML, exposed through a lambda that
                    // returns the captured events.
                    model.addOpenflowSliver(() -> x);
                } else if (n.equals(Q_JFEDSSH_USER_SSH_KEYS)) sshKeys.add(UserSpecParser.parseJfedSshUserSshKeys(se, r));
                else if (n.equals(Q_JFED_EXECUTE_PLAYBOOK)) {
                    model.addExecuteAnsiblePlaybook(factory.createExecuteAnsibleCookbook(model, att(se, Q_ATT_SOURCE), att(se, Q_ATT_OUTPUT_FILENAME)));
                    skipRest(se, r);
                } else if (n.equals(Q_JFED_DISTRIBUTE_SSH_KEYPAIR)) {
                    // GeniUrn.parse may give null for a missing or malformed user attribute; that
                    // null is passed on without a check here.
                    model.addDistributeSshKeypair(factory.createDistributeSshKeypair(model, att(se, Q_ATT_NAME), GeniUrn.parse(att(se, Q_ATT_USER))));
                    skipRest(se, r);
                } else if (n.equals(Q_ROUTABLE_ADDRESSES)) {
                    // Either count may be absent and is then stored as null.
                    model.setRoutableAddressesAvailable(intAtt(se, Q_ROUTABLE_AVAILABLE));
                    model.setRoutableAddressesConfigured(intAtt(se, Q_ROUTABLE_CONFIGURED));
                    skipRest(se, r);
                } else if (n.equals(Q_MULTIPLEX_FACTOR)) {
                    model.setMultiplexFactor(intAtt(se, Q_ATT_COUNT));
                    skipRest(se, r);
                } else {
                    // Unrecognised top-level elements are offered to the factory first; only those
                    // it does not take are kept as extra XML on the model.
                    EventListExtraXml x = new EventListExtraXml(se, r);
                    if (!factory.processExtraRspecXml(model, x))
                        extras.add(x);
                }
            }
            // Keys are only set when at least one key element was found, so otherwise the model
            // keeps whatever it had by default.
            if (!sshKeys.isEmpty())
                model.setSshKeys(sshKeys);
            model.setExtraXml(extras);
            // Deferred links must be bound before finishParsing so the factory sees links with
            // their interfaces and settings.
            bindInterfacesAndProperties();
            factory.finishParsing(model);
            return model;
        } catch (XMLStreamException e) {
            // Stream errors carry the reader's location, which is passed on in the
            // RspecParseException.
            throw new RspecParseException(e.getLocation(), "Problem parsing RSpec: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Runtime failures, such as a NumberFormatException from an editor coordinate, are
            // wrapped with no location.
            throw new RspecParseException(null, "Problem parsing RSpec: " + e, e);
        }
    }

    private void parseNode(StartElement nodeEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        // The node is filled in from its attributes and children and only added to the model after
        // the child loop, through the factory's conversion.
        RspecNode node = factory.createNodeWithClientId(model, att(nodeEl, Q_ATT_CLIENT_ID));
        node.setComponentId(att(nodeEl, Q_ATT_COM_ID));
        node.setComponentManagerId(att(nodeEl, Q_ATT_COM_MAN_ID));
        node.setComponentName(att(nodeEl, Q_ATT_COM_NAME));
        node.setSliverId(att(nodeEl, Q_ATT_SLIVER_ID));
        node.setExclusive(boolAtt(nodeEl, Q_ATT_NODE_EXCLUSIVE));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            QName n = se.getName();
            if (n.equals(Q_SLIVER_TYPE)) parseSliverType(node, se, r);
            else if (n.equals(Q_HARDWARE_TYPE)) {
                // Only a node_type child is read, and only its slots attribute; with several
                // node_type children the last one wins, and other children are dropped.
                String slots = null;
                StartElement c;
                while ((c = nextChild(r)) != null) {
                    if (c.getName().equals(Q_NODE_TYPE)) slots = att(c, Q_ATT_TYPE_SLOTS);
                    skipRest(c, r);
                }
                node.getHardwareTypes().add(new HardwareType(att(se, Q_ATT_NAME), slots));
            } else if (n.equals(Q_LOCATION)) {
                // Country, latitude and longitude are stored as the raw strings.
                node.setLocation(new NodeLocation(att(se, Q_ATT_COUNTRY), att(se, Q_ATT_LATITUDE), att(se, Q_ATT_LONGITUDE)));
                skipRest(se, r);
            } else if (n.equals(Q_AVAILABLE)) {
                node.setAvailable(boolAtt(se, Q_ATT_NOW));
                skipRest(se, r);
            } else if (n.equals(Q_INTERFACE)) parseInterface(node, se, r);
            else if (n.equals(Q_SERVICES)) parseServices(node, r);
            else if (n.equals(Q_NODE_HOST) && att(se, Q_ATT_NAME) != null && attributeCount(se) == 1) {
                // This element is only taken as a host name when name is its sole attribute; any
                // other form falls through to the extra-XML branch, so extra attributes survive a
                // round trip.
                node.setHostName(att(se, Q_ATT_NAME));
                skipRest(se, r);
            } else if (n.equals(Q_ROUTABLE_CONTROL_IP)) {
                // The element's presence alone sets the flag; its attributes are not read.
                node.setRoutableControlIp(true);
                skipRest(se, r);
            } else if (n.equals(Q_JFED_LOCATION)) {
                // Coordinates are parsed without trimming; a bad value throws
                // NumberFormatException, which call() wraps with no location.
                if (att(se, Q_ATT_X) != null) node.setEditorX(Double.parseDouble(att(se, Q_ATT_X)));
                if (att(se, Q_ATT_Y) != null) node.setEditorY(Double.parseDouble(att(se, Q_ATT_Y)));
                skipRest(se, r);
            } else if (n.equals(Q_LEASE_REF)) {
                node.addLeaseIdRef(att(se, Q_ATT_ID_REF));
                skipRest(se, r);
            } else if (n.equals(Q_JFED_ANSIBLE_GROUP)) {
                node.getAnsibleGroups().add(att(se, Q_ATT_NAME));
                skipRest(se, r);
            } else {
                // Anything else on a node goes to the factory first and otherwise into the node's
                // extra XML list.
                EventListExtraXml x = new EventListExtraXml(se, r);
                if (!factory.processExtraNodeXml(node, x))
                    node.getExtraXml().add(x);
            }
        }
        // The converted node, not the original, is what the model holds.
        model.addNode(factory.convertToSpecialNode(node));
    }

    private void parseSliverType(RspecNode node, StartElement stEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        // The builder collects disk images, Xen sizes and unknown children before the sliver type
        // is built and added to the node.
        SliverTypeBuilder b = new SliverTypeBuilder(att(stEl, Q_ATT_NAME));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            if (se.getName().equals(Q_DISK_IMAGE)) {
                b.addDiskImage(new DiskImage(att(se, Q_ATT_NAME), att(se, Q_ATT_URL), att(se, Q_ATT_OS), att(se, Q_ATT_VERSION),
                        att(se, Q_ATT_DESCRIPTION), boolAtt(se, Q_ATT_DEFAULT)));
                skipRest(se, r);
            } else if (se.getName().equals(Q_XEN)) {
                // Each Xen attribute may be missing and is then null; a non-numeric one raises an
                // RspecParseException.
                b.xenCores(intAtt(se, Q_ATT_CORES)).xenRam(intAtt(se, Q_ATT_RAM)).xenDisk(intAtt(se, Q_ATT_DISK));
                skipRest(se, r);
            } else
                b.addExtraXml(new EventListExtraXml(se, r));
        }
        node.getSliverTypes().add(b.build());
    }

    private void parseInterface(RspecNode node, StartElement ifEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        // The factory creates the interface for the node; it is not added to the node explicitly
        // here.
        RspecInterface iface = factory.createInterface(node, att(ifEl, Q_ATT_CLIENT_ID));
        iface.setComponentId(att(ifEl, Q_ATT_COM_ID));
        iface.setSliverId(att(ifEl, Q_ATT_SLIVER_ID));
        iface.setMacAddress(att(ifEl, Q_ATT_MAC));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            // Each ip child becomes one address entry; other children are kept as the interface's
            // extra XML.
            if (se.getName().equals(Q_IP)) {
                iface.getIpAddresses().add(new RspecInterface.IpAddress(att(se, Q_ATT_ADDRESS), att(se, Q_ATT_NETMASK), att(se, Q_ATT_TYPE)));
                skipRest(se, r);
            } else
                iface.getExtraXml().add(new EventListExtraXml(se, r));
        }
    }

    private void parseServices(RspecNode node, XMLEventReader r) throws XMLStreamException, RspecParseException {
        // Records whether the services element had no child elements at all, so the writer can
        // reproduce an empty services tag.
        boolean empty = true;
        StartElement se;
        while ((se = nextChild(r)) != null) {
            empty = false;
            QName n = se.getName();
            if (n.equals(Q_LOGIN)) {
                node.getLoginServices().add(new LoginService(att(se, Q_ATT_AUTHENTICATION), att(se, Q_ATT_HOSTNAME), att(se, Q_ATT_PORT), att(se, Q_ATT_USERNAME)));
                skipRest(se, r);
            } else if (n.equals(Q_EXECUTE)) {
                node.addExecuteService(factory.createExecuteService(att(se, Q_ATT_SHELL), att(se, Q_ATT_COMMAND)));
                skipRest(se, r);
            } else if (n.equals(Q_INSTALL)) {
                node.addInstallService(factory.createInstallService(att(se, Q_ATT_URL), att(se, Q_ATT_INSTALL_PATH)));
                skipRest(se, r);
            } else if (n.equals(Q_SSH_PROXY)) {
                node.getProxyServices().add(new ProxyService(att(se, Q_ATT_PROXY), att(se, Q_ATT_FOR)));
                skipRest(se, r);
            } else if (n.equals(Q_JFED_ANSIBLE)) {
                AnsibleService a = factory.createAnsibleService();
                // These ansible attributes are read with namespace-free QNames, so prefixed
                // versions of them are not found.
                a.setPlaybookCommand(att(se, new QName("playbook_command")));
                a.setGalaxyCommand(att(se, new QName("galaxy_command")));
                a.setLogfile(att(se, new QName("logfile")));
                a.setInstallRequirements(att(se, new QName("install_requirements")));
                a.setExecutePlaybook(att(se, new QName("execute_playbook")));
                a.setDebug(boolAtt(se, new QName("debug")));
                node.addAnsibleService(a);
                skipRest(se, r);
            } else
                node.getExtraServicesXml().add(new EventListExtraXml(se, r));
        }
        if (empty)
            node.addEmptyTag(RspecNode.EmptyTag.SERVICES);
    }

    private void parseLink(StartElement linkEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        RspecLink link = factory.createLinkWithClientId(model, att(linkEl, Q_ATT_CLIENT_ID), null);
        link.setSliverId(att(linkEl, Q_ATT_SLIVER_ID));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            // interface_ref and property are only recorded here, as their interfaces may belong to
            // nodes not yet read. A no-MAC-learning tag without enabled is stored as an empty
            // string so its presence is remembered, and the interswitch flag is inverted:
            // enabled="true" means interswitch is not disallowed, and a missing value stays null.
            QName n = se.getName();
            if (n.equals(Q_COMPONENT_MANAGER)) {
                // Unlike other URN attributes, a component manager name that does not parse stops
                // the parse with its location.
                GeniUrn urn = GeniUrn.parse(att(se, Q_ATT_NAME));
                if (urn == null)
                    throw new RspecParseException(se.getLocation(), "component_manager name is not a valid URN: " + att(se, Q_ATT_NAME));
                link.getComponentManagerUrns().add(urn);
            } else if (n.equals(Q_INTERFACE_REF))
                interfaceRefs.add(new Object[]{link, att(se, Q_ATT_CLIENT_ID)});
            else if (n.equals(Q_LINK_TYPE))
                link.getLinkTypes().add(att(se, Q_ATT_NAME));
            else if (n.equals(Q_PROPERTY))
                properties.add(new Object[]{link, att(se, Q_ATT_SOURCE_ID), att(se, Q_ATT_DEST_ID), att(se, Q_ATT_CAPACITY), att(se, Q_ATT_LATENCY), att(se, Q_ATT_PACKET_LOSS), se});
            else if (n.equals(Q_SHARED_VLAN))
                link.setSharedLan(att(se, Q_ATT_NAME));
            else if (n.equals(Q_VLAN_TAGGING))
                link.setVlanTagging(boolAtt(se, Q_ATT_ENABLED));
            else if (n.equals(Q_NOMAC_LEARNING))
                link.setNoMacLearning(att(se, Q_ATT_ENABLED) == null ? "" : att(se, Q_ATT_ENABLED));
            else if (n.equals(Q_BEST_EFFORT))
                link.setBestEffort(boolAtt(se, Q_ATT_ENABLED));
            else if (n.equals(Q_LINK_MULTIPLEXING))
                link.setLinkMultiplexing(boolAtt(se, Q_ATT_ENABLED));
            else if (n.equals(Q_INTERSWITCH))
                link.setInterswitchDisallow(boolAtt(se, Q_ATT_ENABLED) == null ? null : !boolAtt(se, Q_ATT_ENABLED));
            else if (n.equals(Q_JFED_AUTO_SHARE_LAN))
                link.getAutoShareLanNames().add(att(se, Q_ATT_NAME));
            else {
                // Unknown link children go to the factory first and otherwise to the link's extra
                // XML.
                EventListExtraXml x = new EventListExtraXml(se, r);
                if (!factory.processExtraLinkXml(link, x))
                    link.getExtraXml().add(x);
                // Skips the skipRest below, since this element has already been taken whole into
                // the ExtraXml.
                continue;
            }
            // Recognised link children carry only attributes, so whatever remains inside them is
            // dropped.
            skipRest(se, r);
        }
        model.addLink(link);
    }

    /** interface_refs may name interfaces of nodes that come after the link, so binding waits for the whole RSpec. */
    private void bindInterfacesAndProperties() throws RspecParseException {
        // Runs after every node has been added, so model lookups by client_id can see interfaces
        // declared after the link.
        for (Object[] ref : interfaceRefs) {
            RspecLink link = (RspecLink) ref[0];
            String clientId = (String) ref[1];
            RspecInterface iface = clientId == null ? null : model.getInterfaceByClientId(clientId);
            // A missing client_id, an unknown one, or one whose interface is already bound to a
            // link gets a new interface created on this link with that client_id; otherwise the
            // node's interface is bound here.
            if (iface == null || iface.isLinkBound())
                factory.createInterface(link, clientId);
            else
                iface.bindLink(link);
        }
        // Properties are handled after all interface_refs so the link's interfaces are already in
        // place when looked up by client_id.
        for (Object[] p : properties) {
            RspecLink link = (RspecLink) p[0];
            RspecInterface from = p[1] == null ? null : link.getInterfaceByClientId((String) p[1]);
            RspecInterface to = p[2] == null ? null : link.getInterfaceByClientId((String) p[2]);
            StartElement se = (StartElement) p[6];
            // Both ends must name interfaces on the link; a missing attribute or an unknown name
            // stops the parse at the property's location.
            if (from == null || to == null)
                throw new RspecParseException(se.getLocation(), "property of link " + link.getClientId() + " names an interface that is not on the link: " + p[1] + " -> " + p[2]);
            // An existing setting for the same direction is reused, so a second property for the
            // same pair overrides the values it sets and keeps the rest.
            LinkSetting ls = link.getLinkSetting(from, to);
            if (ls == null) ls = factory.createLinkSetting(from, to);
            // Values are trimmed first: capacity " 1000 " gives 1000 Kbps. Only attributes that
            // were present are set.
            try {
                if (p[3] != null) ls.setCapacity_Kbps(Long.valueOf(((String) p[3]).trim()));
                if (p[4] != null) ls.setLatency_ms(Integer.valueOf(((String) p[4]).trim()));
                if (p[5] != null) ls.setPacketLoss(Double.valueOf(((String) p[5]).trim()));
            } catch (NumberFormatException e) {
                throw new RspecParseException(se.getLocation(), "property of link " + link.getClientId() + " has a value that is not a number", e);
            }
        }
    }

    private void parseAddressPool(StartElement poolEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        AddressPool pool = factory.createAddressPool(model);
        pool.setClientId(att(poolEl, Q_ATT_CLIENT_ID));
        // A missing or malformed manager URN is stored as null.
        pool.setComponentManagerId(GeniUrn.parse(att(poolEl, Q_ATT_COM_MAN_ID)));
        // A non-numeric count raises an RspecParseException; a missing one gives null.
        pool.setCount(intAtt(poolEl, Q_ATT_COUNT));
        pool.setType(att(poolEl, Q_ATT_TYPE));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            // Only ipv4 and editor location children are used; skipRest still runs for every
            // child, which drops any other element.
            if (se.getName().equals(Q_ROUTABLE_POOL_IPV4))
                pool.addIPv4(factory.createIPv4(model, att(se, Q_ATT_ADDRESS), att(se, Q_ATT_NETMASK)));
            else if (se.getName().equals(Q_JFED_LOCATION)) {
                if (att(se, Q_ATT_X) != null) pool.setEditorX(Double.parseDouble(att(se, Q_ATT_X)));
                if (att(se, Q_ATT_Y) != null) pool.setEditorY(Double.parseDouble(att(se, Q_ATT_Y)));
            }
            skipRest(se, r);
        }
        model.addAddressPool(pool);
    }

    private void parseChannel(StartElement chEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        Channel channel = factory.createChannel(model);
        channel.setComponentId(att(chEl, Q_ATT_COM_ID));
        channel.setComponentManagerId(att(chEl, Q_ATT_COM_MAN_ID));
        channel.setComponentName(att(chEl, Q_ATT_COM_NAME));
        channel.setFrequency(att(chEl, Q_ATT_FREQUENCY));
        StartElement se;
        while ((se = nextChild(r)) != null) {
            // Only lease_ref children are kept; other children are dropped by skipRest.
            if (se.getName().equals(Q_LEASE_REF))
                channel.addLeaseIdRef(att(se, Q_ATT_ID_REF));
            skipRest(se, r);
        }
        model.addChannel(channel);
    }

    private void parseGeantTestbed(StartElement gEl, XMLEventReader r) throws XMLStreamException, RspecParseException {
        GeantTestbedType gtt = factory.createGeantTestbedType(att(gEl, Q_ATT_NAME));
        // URN attributes that are missing or do not parse are stored as null.
        gtt.setComponentId(GeniUrn.parse(att(gEl, Q_ATT_COM_ID)));
        gtt.setComponentManagerId(GeniUrn.parse(att(gEl, Q_ATT_COM_MAN_ID)));
        gtt.setSliverId(GeniUrn.parse(att(gEl, Q_ATT_SLIVER_ID)));
        // Editor coordinates sit on this element itself here, not on a child as for nodes and
        // pools.
        if (att(gEl, Q_ATT_X) != null) gtt.setEditorX(Double.parseDouble(att(gEl, Q_ATT_X)));
        if (att(gEl, Q_ATT_Y) != null) gtt.setEditorY(Double.parseDouble(att(gEl, Q_ATT_Y)));
        StartElement se;
        // The dsl child is matched by local name in any namespace and read as text; text()
        // consumes its end tag, so no skipRest follows it. Children other than vpn, web VNC and
        // dsl are dropped.
        while ((se = nextChild(r)) != null) {
            if (se.getName().equals(Q_GEANT_VPN)) {
                gtt.setVpnService(new BasicGeantTestbedType.BasicVpnService(att(se, Q_ATT_ENDPOINT), att(se, Q_ATT_USERNAME), att(se, Q_ATT_PASSWORD)));
                skipRest(se, r);
            } else if (se.getName().equals(Q_GEANT_WEB_VNC)) {
                gtt.addWebVncService(new WebVncService(att(se, Q_ATT_PROVIDER_ID), att(se, Q_ATT_URL)));
                skipRest(se, r);
            } else if (se.getName().getLocalPart().equals("dsl"))
                gtt.setDsl(text(r));
            else
                skipRest(se, r);
        }
        // The testbed is added after all its children are read.
        model.addGeantTestbedType(gtt);
    }
}
