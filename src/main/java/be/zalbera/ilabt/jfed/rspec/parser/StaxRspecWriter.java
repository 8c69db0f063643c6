/*
 * Serialises a ModelRspec to an XML string through a StAX event writer wrapped in
 * NamespaceFixingEventWriter. call() writes the root with its namespaces, then nodes and links
 * that pass the component-manager filter, then writeRest for pools, leases, channels, GTS
 * testbeds, OpenFlow, ansible, SSH keys and counts, and finally the model's extra XML and factory
 * extensions. Layout comes from the shared depth counter: start and end move it, indent writes a
 * newline plus two spaces per level, so every start needs a matching end. A final regex turns
 * empty start/end pairs into self-closing tags.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteAnsiblePlaybook;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.Lease;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowSliver;
import be.zalbera.ilabt.jfed.rspec.model.ProxyService;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicOpenflowDataPath;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;

import static be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants.*;

/** Writes a model as GENI v3 RSpec XML, the inverse of StaxRspecParser. */
public class StaxRspecWriter implements Callable<String> {
    private final ModelRspec model;
    private final RspecFactory factory;
    /**
     * When non-null, only objects whose component manager URN string is in this list are written.
     */
    private List<String> componentManagerFilter = null;
    private boolean addSchemaLocation = true;
    private boolean addEmptySliverToNodeHack = false;
    /**
     * One event factory shared for every event this writer creates.
     */
    private final XMLEventFactory ef = XMLEventFactory.newInstance();
    /**
     * Set in call(), so the helper methods only work during a call().
     */
    private XMLEventWriter w;
    /**
     * Current nesting level, used only to build indentation.
     */
    private int depth = 0;

    public StaxRspecWriter(@Nonnull ModelRspec model) {
        this.model = model;
        // The factory is picked from the model's type and writes extension XML for the model,
        // nodes and links.
        this.factory = RspecFactoryFactory.getRspecFactoryInstance(model.getModelRspecType());
    }

    /** Only nodes and links of these component managers are written (null: all). */
    public void setComponentManagerFilter(List<String> componentManagerFilter) {
        this.componentManagerFilter = componentManagerFilter;
    }

    public void setAddSchemaLocation(boolean addSchemaLocation) {
        this.addSchemaLocation = addSchemaLocation;
    }

    /** Writes an empty sliver element in each node (some testbeds need it). */
    public void setAddEmptySliverToNodeHack(boolean addEmptySliverToNodeHack) {
        this.addEmptySliverToNodeHack = addEmptySliverToNodeHack;
    }

    /**
     * At depth 2 this writes a newline followed by four spaces.
     */
    private void indent() throws XMLStreamException {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < depth; i++) sb.append("  ");
        w.add(ef.createCharacters(sb.toString()));
    }

    /**
     * Indents before the tag, then raises depth so children sit one level deeper. Attributes must
     * be written right after this and before any child, since StAX attaches attribute events to
     * the last start element.
     */
    private void start(QName name) throws XMLStreamException {
        indent();
        w.add(ef.createStartElement(name, null, null));
        depth++;
    }

    /**
     * With hadChildren false the end tag follows directly, giving "<x a=\"1\"></x>", which the
     * regex in call() turns into "<x a=\"1\"/>"; with true it goes on its own indented line.
     */
    private void end(QName name, boolean hadChildren) throws XMLStreamException {
        depth--;
        if (hadChildren) indent();
        w.add(ef.createEndElement(name, null));
    }

    /**
     * Null values are skipped, so optional fields simply leave the attribute out; other values use
     * toString, so a Boolean gives "true" and a Double such as 12 gives "12.0".
     */
    private void att(QName name, Object value) throws XMLStreamException {
        if (value != null)
            w.add(ef.createAttribute(name, value.toString()));
    }

    private static String urn(GeniUrn urn) {
        return urn == null ? null : urn.getValue();
    }

    /**
     * Takes alternating name, value pairs; for example empty(Q_LOCATION, Q_ATT_COUNTRY, "BE",
     * Q_ATT_LATITUDE, null) writes only the country attribute.
     */
    private void empty(QName name, Object... attNameValues) throws XMLStreamException {
        start(name);
        for (int i = 0; i < attNameValues.length; i += 2)
            att((QName) attNameValues[i], attNameValues[i + 1]);
        end(name, false);
    }

    private void extra(List<ExtraXml> extras) throws XMLStreamException {
        // Each stored fragment starts on a new indented line; the layout inside it is whatever its
        // events hold.
        for (ExtraXml x : extras) {
            indent();
            x.writeEvents(w);
        }
    }

    /**
     * With a filter set, an object with no component manager is excluded.
     */
    private boolean passesFilter(GeniUrn cm) {
        return componentManagerFilter == null || (cm != null && componentManagerFilter.contains(cm.getValue()));
    }

    @Override
    public String call() throws RspecParseException {
        StringWriter out = new StringWriter();
        try {
            // The document start and the newline after it go to the raw writer, outside the
            // namespace-fixing wrapper.
            XMLEventWriter raw = XMLOutputFactory.newInstance().createXMLEventWriter(out);
            raw.add(ef.createStartDocument("UTF-8", "1.0"));
            raw.add(ef.createCharacters("\n"));
            w = new NamespaceFixingEventWriter(raw);
            List<Namespace> namespaces = new ArrayList<>();
            // The GENI default namespace and xsi are always declared; the model's prefixed
            // namespaces are added except an empty prefix or xsi, which would duplicate these two.
            namespaces.add(ef.createNamespace(NS_GENI));
            namespaces.add(ef.createNamespace("xsi", NS_XSI));
            for (Map.Entry<String, String> ns : model.getNameSpaceInfo().entrySet())
                if (!ns.getKey().isEmpty() && !ns.getKey().equals("xsi"))
                    namespaces.add(ef.createNamespace(ns.getKey(), ns.getValue()));
            // Namespaces are declared on the root start element; depth is set by hand because
            // start() is not used for the root.
            w.add(ef.createStartElement(new QName(NS_GENI, "rspec"), null, namespaces.iterator()));
            depth = 1;
            att(Q_ATT_TYPE, model.getType());
            if (addSchemaLocation) {
                // A default is built only when the model has no schema location and no default
                // namespace was read: type "request" gives the GENI namespace followed by that
                // namespace plus "/request.xsd", and "advertisement" is shortened to "ad".
                String schemaLocation = model.getSchemaLocation();
                // a model read from XML keeps what it had; one built in code gets the standard location
                if (schemaLocation == null && model.getOrigDefaultNamespace() == null && model.getType() != null)
                    schemaLocation = NS_GENI + " " + NS_GENI + "/" + ("advertisement".equals(model.getType()) ? "ad" : model.getType()) + ".xsd";
                att(Q_ATT_SCHEMA_LOCATION, schemaLocation);
            }
            att(Q_ATT_EXPIRES, model.getExpiresString());
            // Nodes are written before links and before everything in writeRest, so the output
            // order is fixed regardless of the input's order.
            for (RspecNode node : model.getNodes())
                if (passesFilter(node.getComponentManagerId()))
                    writeNode(node);
            // With a filter set, a link is written if any of its managers passes; a link with no
            // managers is left out.
            for (RspecLink link : model.getLinks())
                if (componentManagerFilter == null || link.getComponentManagerUrns().stream().anyMatch(this::passesFilter))
                    writeLink(link);
            writeRest();
            extra(model.getExtraXml());
            factory.writeExtraRspecXml(model, w);
            // Depth 0 puts the closing root tag at the start of a line.
            depth = 0;
            indent();
            w.add(ef.createEndElement(new QName(NS_GENI, "rspec"), null));
            // Closing the raw writer flushes it, so the StringWriter holds the full document
            // before it is read.
            raw.add(ef.createEndDocument());
            raw.close();
        } catch (XMLStreamException e) {
            throw new RspecParseException(e.getLocation(), "Could not write RSpec: " + e.getMessage(), e);
        }
        // elements without content are written as <x/>
        return out.toString().replaceAll("<([A-Za-z_][\\w.:-]*)([^<>]*)></\\1>", "<$1$2/>");
    }

    private void writeNode(RspecNode node) throws XMLStreamException {
        start(Q_NODE);
        att(Q_ATT_CLIENT_ID, node.getClientId());
        att(Q_ATT_COM_ID, urn(node.getComponentId()));
        att(Q_ATT_COM_MAN_ID, urn(node.getComponentManagerId()));
        att(Q_ATT_COM_NAME, node.getComponentName());
        att(Q_ATT_SLIVER_ID, urn(node.getSliverId()));
        // A null exclusive flag leaves the attribute out.
        att(Q_ATT_NODE_EXCLUSIVE, node.getExclusive());
        for (SliverType st : node.getSliverTypes()) {
            start(Q_SLIVER_TYPE);
            att(Q_ATT_NAME, st.getName());
            for (DiskImage di : st.getDiskImages())
                empty(Q_DISK_IMAGE, Q_ATT_NAME, di.getName(), Q_ATT_URL, di.getUrl(), Q_ATT_OS, di.getOs(), Q_ATT_VERSION, di.getVersion(),
                        Q_ATT_DESCRIPTION, di.getDescription(), Q_ATT_DEFAULT, di.isDefault());
            if (st.getXenCores() != null || st.getXenRam() != null || st.getXenDisk() != null)
                empty(Q_XEN, Q_ATT_CORES, st.getXenCores(), Q_ATT_RAM, st.getXenRam(), Q_ATT_DISK, st.getXenDisk());
            extra(st.getExtraXml());
            // The flag must match what was written above, or the closing tag's line layout would
            // not match the content.
            end(Q_SLIVER_TYPE, !st.getDiskImages().isEmpty() || st.getXenCores() != null || st.getXenRam() != null || st.getXenDisk() != null || !st.getExtraXml().isEmpty());
        }
        for (HardwareType ht : node.getHardwareTypes()) {
            start(Q_HARDWARE_TYPE);
            att(Q_ATT_NAME, ht.getName());
            if (ht.getTypeSlots() != null)
                empty(Q_NODE_TYPE, Q_ATT_TYPE_SLOTS, ht.getTypeSlots());
            // A hardware type only has a child when slots are set.
            end(Q_HARDWARE_TYPE, ht.getTypeSlots() != null);
        }
        if (node.getLocation() != null)
            empty(Q_LOCATION, Q_ATT_COUNTRY, node.getLocation().getCountry(), Q_ATT_LATITUDE, node.getLocation().getLatitude(), Q_ATT_LONGITUDE, node.getLocation().getLongitude());
        if (node.getAvailable() != null)
            empty(Q_AVAILABLE, Q_ATT_NOW, node.getAvailable());
        // The flag writes an empty element with no attributes, which the parser reads back as
        // true.
        if (node.getRoutableControlIp())
            empty(Q_ROUTABLE_CONTROL_IP);
        if (node.getHostName() != null)
            empty(Q_NODE_HOST, Q_ATT_NAME, node.getHostName());
        // Negative coordinates mean no editor position; if either is set both are written.
        if (node.getEditorX() >= 0 || node.getEditorY() >= 0)
            empty(Q_JFED_LOCATION, Q_ATT_X, node.getEditorX(), Q_ATT_Y, node.getEditorY());
        for (String ref : node.getLeaseIdRefs())
            empty(Q_LEASE_REF, Q_ATT_ID_REF, ref);
        for (String group : node.getAnsibleGroups())
            empty(Q_JFED_ANSIBLE_GROUP, Q_ATT_NAME, group);
        writeServices(node);
        for (RspecInterface iface : node.getInterfaces()) {
            start(Q_INTERFACE);
            att(Q_ATT_CLIENT_ID, iface.getClientId());
            att(Q_ATT_COM_ID, iface.getComponentId());
            att(Q_ATT_SLIVER_ID, urn(iface.getSliverId()));
            att(Q_ATT_MAC, iface.getMacAddress());
            for (RspecInterface.IpAddress ip : iface.getIpAddresses())
                empty(Q_IP, Q_ATT_ADDRESS, ip.getAddress(), Q_ATT_NETMASK, ip.getNetmask(), Q_ATT_TYPE, ip.getType());
            extra(iface.getExtraXml());
            end(Q_INTERFACE, !iface.getIpAddresses().isEmpty() || !iface.getExtraXml().isEmpty());
        }
        // The sliver element is written with no attributes, just before the node's extra XML.
        if (addEmptySliverToNodeHack)
            empty(new QName(NS_GENI, "sliver"));
        extra(node.getExtraXml());
        // Factory extensions come after the stored extra XML, so they are the node's last
        // children.
        factory.writeExtraNodeXml(node, w);
        end(Q_NODE, true);
    }

    private void writeServices(RspecNode node) throws XMLStreamException {
        // Services are written when there is any content, or when the parsed node had an empty
        // services element that should be kept.
        boolean any = !node.getLoginServices().isEmpty() || !node.getExecuteServices().isEmpty() || !node.getInstallServices().isEmpty()
                || !node.getProxyServices().isEmpty() || !node.getAnsibleServices().isEmpty() || !node.getExtraServicesXml().isEmpty();
        if (!any && !node.hasEmptyTag(RspecNode.EmptyTag.SERVICES))
            return;
        start(Q_SERVICES);
        for (ProxyService p : node.getProxyServices())
            empty(Q_SSH_PROXY, Q_ATT_PROXY, p.getProxy(), Q_ATT_FOR, p.getFor());
        for (LoginService l : node.getLoginServices())
            empty(Q_LOGIN, Q_ATT_AUTHENTICATION, l.getAuthentication(), Q_ATT_HOSTNAME, l.getHostname(), Q_ATT_PORT, l.getPort(), Q_ATT_USERNAME, l.getUsername());
        for (InstallService i : node.getInstallServices())
            empty(Q_INSTALL, Q_ATT_INSTALL_PATH, i.getInstallPath(), Q_ATT_URL, i.getUrl());
        for (ExecuteService e : node.getExecuteServices())
            empty(Q_EXECUTE, Q_ATT_COMMAND, e.getCommand(), Q_ATT_SHELL, e.getShell());
        for (AnsibleService a : node.getAnsibleServices())
            empty(Q_JFED_ANSIBLE, new QName("playbook_command"), a.getPlaybookCommand(), new QName("galaxy_command"), a.getGalaxyCommand(),
                    new QName("logfile"), a.getLogfile(), new QName("install_requirements"), a.getInstallRequirements(),
                    new QName("execute_playbook"), a.getExecutePlaybook(), new QName("debug"), a.getDebug());
        extra(node.getExtraServicesXml());
        // Only content decides the end layout, so an empty kept services element collapses to a
        // self-closing tag.
        end(Q_SERVICES, any);
    }

    private void writeLink(RspecLink link) throws XMLStreamException {
        start(Q_LINK);
        att(Q_ATT_CLIENT_ID, link.getClientId());
        att(Q_ATT_SLIVER_ID, urn(link.getSliverId()));
        for (GeniUrn cm : link.getComponentManagerUrns())
            empty(Q_COMPONENT_MANAGER, Q_ATT_NAME, cm.getValue());
        // One interface_ref is written per interface on the link, which is how the parser rebuilds
        // the binding.
        for (RspecInterface iface : link.getInterfaces())
            empty(Q_INTERFACE_REF, Q_ATT_CLIENT_ID, iface.getClientId());
        // Only values marked as set are written, so a setting with just latency gives a property
        // without capacity or packet loss.
        for (LinkSetting ls : link.getLinkSettings())
            empty(Q_PROPERTY, Q_ATT_SOURCE_ID, ls.getFromIface().getClientId(), Q_ATT_DEST_ID, ls.getToIface().getClientId(),
                    Q_ATT_CAPACITY, ls.isCapacitySet() ? ls.getCapacity_Kbps() : null, Q_ATT_LATENCY, ls.isLatencySet() ? ls.getLatency_ms() : null,
                    Q_ATT_PACKET_LOSS, ls.isPacketLossSet() ? ls.getPacketLoss() : null);
        for (String type : link.getLinkTypes())
            empty(Q_LINK_TYPE, Q_ATT_NAME, type);
        if (link.getSharedLan() != null)
            empty(Q_SHARED_VLAN, Q_ATT_NAME, link.getSharedLan());
        if (link.hasVlanTaggingTag())
            empty(Q_VLAN_TAGGING, Q_ATT_ENABLED, link.isVlanTaggingEnabled());
        // The empty string stored by the parser maps back to a tag without the enabled attribute.
        if (link.hasNoMacLearningTag())
            empty(Q_NOMAC_LEARNING, Q_ATT_ENABLED, "".equals(link.getNoMacLeaningValueString()) ? null : link.getNoMacLeaningValueString());
        if (link.hasBestEffortTag())
            empty(Q_BEST_EFFORT, Q_ATT_ENABLED, link.isBestEffortEnabled());
        if (link.hasLinkMultiplexingTag())
            empty(Q_LINK_MULTIPLEXING, Q_ATT_ENABLED, link.isLinkMultiplexingEnabled());
        // The stored disallow flag is inverted back, matching the parser's reading of enabled.
        if (link.hasInterswitchDisallowTag())
            empty(Q_INTERSWITCH, Q_ATT_ENABLED, !link.isInterswitchDisallowed());
        for (String name : link.getAutoShareLanNames())
            empty(Q_JFED_AUTO_SHARE_LAN, Q_ATT_NAME, name);
        extra(link.getExtraXml());
        factory.writeExtraLinkXml(link, w);
        end(Q_LINK, true);
    }

    private void writeRest() throws XMLStreamException {
        for (AddressPool pool : model.getAddressPools()) {
            // Address pools follow the same component-manager filter as nodes; leases, channels
            // and the rest below are always written.
            if (!passesFilter(pool.getComponentManagerId())) continue;
            start(Q_ROUTABLE_POOL);
            att(Q_ATT_CLIENT_ID, pool.getClientId());
            att(Q_ATT_COM_MAN_ID, urn(pool.getComponentManagerId()));
            att(Q_ATT_COUNT, pool.getCount());
            att(Q_ATT_TYPE, pool.getType());
            for (IPv4 ip : pool.getIPv4s())
                empty(Q_ROUTABLE_POOL_IPV4, Q_ATT_ADDRESS, ip.getAddress(), Q_ATT_NETMASK, ip.getNetmask());
            // Negative coordinates mean no editor position, as for nodes.
            boolean pos = pool.getEditorX() >= 0 || pool.getEditorY() >= 0;
            if (pos)
                empty(Q_JFED_LOCATION, Q_ATT_X, pool.getEditorX(), Q_ATT_Y, pool.getEditorY());
            end(Q_ROUTABLE_POOL, pos || !pool.getIPv4s().isEmpty());
        }
        // Leases are written with their dates as stored strings and have no children.
        for (Lease lease : model.getLeases())
            empty(Q_LEASE, Q_ATT_CLIENT_ID, lease.getClientId(), Q_ATT_ID, lease.getLeaseId(), Q_ATT_VALID_FROM, lease.getValidFromString(),
                    Q_ATT_VALID_UNTIL, lease.getValidUntilString());
        for (Channel c : model.getChannels()) {
            start(Q_CHANNEL);
            att(Q_ATT_COM_ID, urn(c.getComponentId()));
            att(Q_ATT_COM_MAN_ID, urn(c.getComponentManagerId()));
            att(Q_ATT_COM_NAME, c.getComponentName());
            att(Q_ATT_FREQUENCY, c.getFrequency());
            for (String ref : c.getLeaseIdRefs())
                empty(Q_LEASE_REF, Q_ATT_ID_REF, ref);
            extra(c.getExtraXml());
            // Only lease refs count as children for the closing tag's layout.
            end(Q_CHANNEL, !c.getLeaseIdRefs().isEmpty());
        }
        for (GeantTestbedType g : model.getGeantTestbedTypes()) {
            start(Q_GEANT_TESTBED);
            att(Q_ATT_NAME, g.getName());
            att(Q_ATT_COM_ID, urn(g.getComponentId()));
            att(Q_ATT_COM_MAN_ID, urn(g.getComponentManagerId()));
            att(Q_ATT_SLIVER_ID, urn(g.getSliverId()));
            // Here the coordinates go on the testbed element itself, and must be written before
            // any child element.
            if (g.getEditorX() >= 0 || g.getEditorY() >= 0) {
                att(Q_ATT_X, g.getEditorX());
                att(Q_ATT_Y, g.getEditorY());
            }
            if (g.getVpnService() != null)
                empty(Q_GEANT_VPN, Q_ATT_ENDPOINT, g.getVpnService().getEndpoint(), Q_ATT_USERNAME, g.getVpnService().getUsername(), Q_ATT_PASSWORD, g.getVpnService().getPassword());
            for (WebVncService v : g.getWebVncServices())
                empty(Q_GEANT_WEB_VNC, Q_ATT_PROVIDER_ID, v.getProviderId(), Q_ATT_URL, v.getVncUrl());
            // The dsl text is written between its tags with no indentation; depth is lowered by
            // hand instead of calling end() so the closing tag follows the text on the same line.
            if (g.getDsl() != null) {
                QName dsl = new QName(NS_JFED_GTS, "dsl", "gts");
                start(dsl);
                w.add(ef.createCharacters(g.getDsl()));
                depth--;
                w.add(ef.createEndElement(dsl, null));
            }
            end(Q_GEANT_TESTBED, true);
        }
        // A datapath read from XML is replayed exactly as it was read; one without stored XML is
        // rebuilt from its name, dpid and type, with the name written as component_id.
        for (OpenflowDataPath dp : model.getOpenflowDataPaths())
            if (dp instanceof BasicOpenflowDataPath && ((BasicOpenflowDataPath) dp).getOriginalXml() != null) {
                indent();
                ((BasicOpenflowDataPath) dp).getOriginalXml().writeEvents(w);
            } else
                empty(Q_OPENFLOW_DATAPATH, Q_ATT_COM_ID, dp.getName(), Q_ATT_DPID, dp.getDpid(), Q_ATT_TYPE, dp.getType());
        // Slivers exist only as stored XML, so their events are replayed as they are.
        for (OpenflowSliver s : model.getOpenflowSlivers()) {
            indent();
            s.getXml().writeEvents(w);
        }
        for (ExecuteAnsiblePlaybook p : model.getExecuteAnsiblePlaybooks())
            empty(Q_JFED_EXECUTE_PLAYBOOK, Q_ATT_SOURCE, p.getSource(), Q_ATT_OUTPUT_FILENAME, p.getOutputFilename());
        for (DistributeSshKeypair k : model.getDistributeSshKeypairs())
            empty(Q_JFED_DISTRIBUTE_SSH_KEYPAIR, Q_ATT_NAME, k.getName(), Q_ATT_USER, urn(k.getUser()));
        // Each key is written as text content between its tags, with the same manual depth
        // handling as the dsl element.
        for (UserSpec u : model.getSshKeys()) {
            start(Q_JFEDSSH_USER_SSH_KEYS);
            att(Q_JFEDSSH_USER, u.getUrn());
            for (String key : u.getSshKeys()) {
                start(Q_JFEDSSH_KEY);
                w.add(ef.createCharacters(key));
                depth--;
                w.add(ef.createEndElement(Q_JFEDSSH_KEY, null));
            }
            end(Q_JFEDSSH_USER_SSH_KEYS, !u.getSshKeys().isEmpty());
        }
        // Either count alone is enough to write the element; a null one leaves its attribute out.
        if (model.getRoutableAddressesAvailable() != null || model.getRoutableAddressesConfigured() != null)
            empty(Q_ROUTABLE_ADDRESSES, Q_ROUTABLE_AVAILABLE, model.getRoutableAddressesAvailable(), Q_ROUTABLE_CONFIGURED, model.getRoutableAddressesConfigured());
        // Written only when a multiplex factor is set.
        if (model.getMultiplexFactor() != null)
            empty(Q_MULTIPLEX_FACTOR, Q_ATT_COUNT, model.getMultiplexFactor());
    }
}
