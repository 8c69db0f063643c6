/*
 * Builds, reads and writes the mutable FX model, shared through one static instance. Create
 * methods cast their model, node and link arguments to the FX types, so objects of another model
 * kind fail with ClassCastException. While parsing, barrier segments at RSpec level are stored on
 * the model and commands inside nodes on their node. finishParsing then attaches each command to
 * the segment with its order number, and the write hooks emit both again. Node copies keep delay
 * and bonfire node kinds, and any other node with the single sliver type delay becomes a
 * DelayRspecNode configured from its shaping XML.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.AbstractRspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicAnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicIPv4;
import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.RspecParseException;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;
import be.zalbera.ilabt.jfed.rspec_fx.StaxRspecFxParser;
import be.zalbera.ilabt.jfed.rspec_fx.StaxRspecFxWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Factory of the FX model. Besides the plain model it reads and writes the experiment timeline (barrier segments
 * at RSpec level, commands inside nodes) and turns nodes of sliver type "delay" into DelayRspecNodes.
 */
public class FXRspecFactory extends AbstractRspecFactory {
    /**
     * Qualified name of the node_info element in the bonfire namespace constant, written with the
     * prefix bonfire. This class itself does not use it.
     */
    public static final QName Q_BONFIRE_NODE_INFO = new QName(RspecXmlConstants.NS_JFED_BONFIRE, "node_info", "bonfire");
    private static final FXRspecFactory INSTANCE = new FXRspecFactory();

    public static FXRspecFactory getInstance() {
        return INSTANCE;
    }

    private FXRspecFactory() {
    }

    @Nonnull @Override public ModelRspecType getModelRspecType() { return ModelRspecType.FX; }

    @Nonnull
    @Override
    public FXRspecNode createNodeWithClientId(@Nonnull ModelRspec nodeIdSource, @Nullable String clientId) {
        return new FXRspecNode((FXModelRspec) nodeIdSource, clientId);
    }

    /** Keeps the kind of node: delay and bonfire nodes stay what they are. */
    @Nonnull
    @Override
    public FXRspecNode copyNode(@Nonnull ModelRspec linkIdSource, @Nonnull RspecNode node, @Nonnull RspecNode.InterfaceCopyMethod copyMethod) {
        FXModelRspec model = (FXModelRspec) linkIdSource;
        if (node instanceof DelayRspecNode) {
            DelayRspecNode res = new DelayRspecNode(model, (FXRspecNode) node, copyMethod);
            // Link settings are matched to the copy by the client ids of their two interfaces. A
            // setting whose interfaces are missing from the copy is skipped.
            for (FXLinkSetting ls : ((DelayRspecNode) node).getLinkSettings()) {
                FXRspecInterface from = res.getInterfaceByClientId(ls.getFromIface().getClientId());
                FXRspecInterface to = res.getInterfaceByClientId(ls.getToIface().getClientId());
                if (from == null || to == null)
                    continue;
                // The copied node may already hold a setting for this pair, in which case that
                // setting is reused and only its values are overwritten by setSameAs. A new
                // setting is created and added only when none exists, so no pair appears twice.
                FXLinkSetting copy = res.getLinkSetting(from, to);
                if (copy == null) {
                    copy = new FXLinkSetting(from, to);
                    res.getLinkSettings().add(copy);
                }
                copy.setSameAs(ls);
            }
            return res;
        }
        if (node instanceof BonfireRspecNode)
            return new BonfireRspecNode(model, (FXRspecNode) node, copyMethod);
        try {
            // a delay node of another model kind becomes a DelayRspecNode again
            return (FXRspecNode) convertToSpecialNode(new FXRspecNode(model, node, copyMethod));
        } catch (RspecParseException e) {
            // copyNode does not declare RspecParseException, so a failure to read the shaping XML
            // surfaces as IllegalArgumentException, with the original exception as its cause.
            throw new IllegalArgumentException("Could not copy delay node " + node.getClientId() + ": " + e.getMessage(), e);
        }
    }

    /** A node whose sliver type is "delay" becomes a DelayRspecNode, its pipes read from the sliver_type_shaping XML. */
    @Nonnull
    @Override
    public RspecNode convertToSpecialNode(@Nonnull RspecNode node) throws RspecParseException {
        // The node is returned unchanged when it is already a DelayRspecNode, when it does not
        // have exactly one sliver type, or when that type's name is not delay. For example, a node
        // with sliver types delay and raw stays a plain node, because the size check runs before
        // the name check.
        if (node instanceof DelayRspecNode || node.getSliverTypes().size() != 1 || !"delay".equals(node.getSliverTypeName()))
            return node;
        SliverType sliverType = node.getSliverType();
        // The node must be an FXRspecNode in an FXModelRspec, otherwise the casts throw. The new
        // node is built with STEAL_INTERFACE, and it is the new node, not the original, that the
        // caller gets back.
        DelayRspecNode res = new DelayRspecNode((FXModelRspec) node.getRspec(), (FXRspecNode) node, RspecNode.InterfaceCopyMethod.STEAL_INTERFACE);
        // Every shaping element of the sliver type is parsed and applied in order, so when there
        // are several, each later one is applied after the earlier ones. Other extra XML of the
        // sliver type is ignored.
        for (ExtraXml x : sliverType.getExtraXml())
            if (Objects.equals(x.getStartElementName(), RspecXmlConstants.Q_SLIVER_TYPE_SHAPING))
                res.setPropertiesFromSliverTypeShaping(StaxRspecFxParser.getInstance().parseSliverTypeShaping(x.getLocation(), eventReader(x)));
        return res;
    }

    /** The events of the element; XML that was not read from text (such as a copied delay node's shaping) is written out and read back. */
    private static XMLEventReader eventReader(ExtraXml x) throws RspecParseException {
        // Parsed XML already holds its events and can hand out a reader directly.
        if (x instanceof EventListExtraXml)
            return ((EventListExtraXml) x).getAsEventReader();
        try {
            StringWriter out = new StringWriter();
            XMLOutputFactory of = XMLOutputFactory.newInstance();
            // Namespace repairing makes the writer add declarations for the namespaces the events
            // use, so the text read back resolves to the same qualified names.
            of.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
            XMLEventWriter w = of.createXMLEventWriter(out);
            x.writeEvents(w);
            w.close();
            XMLEventReader r = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(out.toString()));
            // Skips the start-document event and any other leading events, so the reader is
            // positioned at the element's start tag before the parser receives it.
            while (r.hasNext() && !r.peek().isStartElement())
                r.nextEvent();
            return r;
        } catch (XMLStreamException e) {
            // The error names the element that could not be turned into a reader.
            throw new RspecParseException(e.getLocation(), "Could not read " + x.getStartElementName(), e);
        }
    }

    @Nonnull
    @Override
    public FXRspecLink createLinkWithClientId(@Nonnull ModelRspec linkIdSource, @Nonnull String clientId, @Nullable String uniqueId) {
        // The uniqueId argument is ignored; only the client id reaches the new link.
        return new FXRspecLink((FXModelRspec) linkIdSource, clientId);
    }

    @Nonnull
    @Override
    public FXRspecInterface createInterface(@Nonnull RspecNode node, @Nullable String clientId) {
        // Creates an interface on a node with no link yet. The overload below does the reverse,
        // creating an interface on a link with no node.
        return new FXRspecInterface((FXRspecNode) node, null, clientId);
    }

    @Nonnull
    @Override
    public FXRspecInterface createInterface(@Nonnull RspecLink link, @Nullable String clientId) {
        return new FXRspecInterface(null, (FXRspecLink) link, clientId);
    }

    @Nonnull
    @Override
    public FXRspecInterface createInterface(@Nonnull RspecNode node, @Nonnull RspecLink link, @Nullable String clientId) {
        return new FXRspecInterface((FXRspecNode) node, (FXRspecLink) link, clientId);
    }

    @Nonnull
    @Override
    public LinkSetting createLinkSetting(@Nonnull RspecInterface ifaceA, @Nonnull RspecInterface ifaceB) {
        // Creates nothing itself: ifaceA must already be bound to an FXRspecLink, whose
        // getLinkSetting supplies the setting for the pair. An unbound ifaceA leads to
        // NullPointerException.
        return ((FXRspecLink) ifaceA.getLink()).getLinkSetting(ifaceA, ifaceB);
    }

    @Nonnull @Override public ExecuteService createExecuteService(@Nullable String shell, @Nullable String command) { return new FXExecuteService(shell, command); }
    @Nonnull @Override public InstallService createInstallService(@Nullable String url, @Nullable String path) { return new FXInstallService(path, url); }
    @Nonnull @Override public AnsibleService createAnsibleService() { return new BasicAnsibleService(); }
    @Nonnull @Override public FXModelRspec createModelRspec(@Nullable String type) { return new FXModelRspec(type); }
    @Nonnull @Override public FXRspecChannel createChannel(@Nonnull ModelRspec model) { return new FXRspecChannel(); }
    @Nonnull @Override public FXGeantTestbedType createGeantTestbedType(@Nullable String name) { return new FXGeantTestbedType(name); }
    @Nonnull @Override public FXAddressPool createAddressPool(@Nonnull ModelRspec model) { return new FXAddressPool(); }
    @Nonnull @Override public FXAddressPool copyAddressPool(@Nonnull ModelRspec model, @Nonnull AddressPool pool) { return new FXAddressPool(pool); }
    /**
     * An IPv4 with neither an address nor a netmask set.
     */
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec model) { return new BasicIPv4(null, null); }
    @Nonnull @Override public IPv4 createIPv4(@Nonnull ModelRspec model, @Nullable String address, @Nullable String netmask) { return new BasicIPv4(address, netmask); }
    /**
     * Copy hooks of AbstractRspecFactory for channels and GEANT testbed types; each wraps the
     * source in a new FX object.
     */
    @Override protected Channel copyChannel(Channel channel) { return new FXRspecChannel(channel); }
    @Override protected GeantTestbedType copyGeantTestbedType(GeantTestbedType gtt) { return new FXGeantTestbedType(gtt); }

    @Override
    public boolean processExtraRspecXml(@Nonnull ModelRspec rspec, @Nonnull EventListExtraXml extraData) throws RspecParseException {
        // Only the barrier segment element is taken. Returning true marks it as consumed, while
        // any other element gives false.
        if (Objects.equals(extraData.getStartElementName(), RspecXmlConstants.Q_JFEDCOMMAND_EXP_BARRIER_SEG)) {
            ((FXModelRspec) rspec).addBarrierSegment(StaxRspecFxParser.getInstance().parseExperimentBarrierSegment(extraData.getLocation(), extraData.getAsEventReader()));
            return true;
        }
        return false;
    }

    @Override
    public boolean processExtraNodeXml(@Nonnull RspecNode node, @Nonnull EventListExtraXml extraData) throws RspecParseException {
        QName name = extraData.getStartElementName();
        // Both element names lead to the same parsing and produce the same kind of command on the
        // node.
        if (Objects.equals(name, RspecXmlConstants.Q_JFEDCOMMAND_EXP_COMMAND) || Objects.equals(name, RspecXmlConstants.Q_JFEDCOMMAND_EXP_COMMAND_OLDERROR)) {
            ExperimentCommand command = StaxRspecFxParser.getInstance().parseExperimentCommand(extraData.getLocation(), extraData.getAsEventReader());
            // The command records the node's client id, not its computed unique id, as its node
            // reference.
            command.setNodeUniqueID(node.getClientId());
            ((FXRspecNode) node).getCommands().add(command);
            return true;
        }
        return false;
    }

    /** Puts the commands read in the nodes into the barrier segment with their order number. */
    @Override
    public void finishParsing(@Nonnull ModelRspec rspec) {
        // Segments and commands are read independently, so commands can only be attached to their
        // segments once the whole RSpec is parsed. A command whose order number matches no segment
        // stays only on its node. The contains check keeps a second run from adding a command
        // twice.
        FXModelRspec model = (FXModelRspec) rspec;
        for (FXRspecNode node : model.getNodes())
            for (ExperimentCommand c : node.getCommands()) {
                ExperimentBarrierSegment segment = model.getBarrierSegmentById(c.getBarrierSegmentOrderNumber());
                if (segment != null && !segment.getCommands().contains(c))
                    segment.addCommand(c);
            }
    }

    @Override
    public void writeExtraRspecXml(@Nonnull ModelRspec rspec, @Nonnull XMLEventWriter w) {
        try {
            // Segments are written in the order getBarrierSegments returns them.
            for (ExperimentBarrierSegment b : ((FXModelRspec) rspec).getBarrierSegments())
                StaxRspecFxWriter.getInstance().writeExperimentBarrierSegment(w, b);
        } catch (XMLStreamException e) {
            // The hook cannot throw the checked XMLStreamException, so it is rethrown unchecked.
            throw new RuntimeException("Could not write barrier segments", e);
        }
    }

    @Override
    public void writeExtraNodeXml(@Nonnull RspecNode node, @Nonnull XMLEventWriter w) {
        try {
            for (ExperimentCommand c : ((FXRspecNode) node).getCommands())
                StaxRspecFxWriter.getInstance().writeExperimentCommand(w, c);
        } catch (XMLStreamException e) {
            // As above, a write failure becomes an unchecked exception, and commands already
            // written for this node stay in the output.
            throw new RuntimeException("Could not write commands", e);
        }
    }

    /** Carries the timeline over when copying from another FX model. */
    @Override
    public void mergeExtra(@Nonnull ModelRspec target, @Nonnull ModelRspec source) {
        // Does nothing unless both models are FX models. A source segment is added only when the
        // target has none with the same order number, so existing target segments win. For
        // example, with target segments 1 and 2 and source segments 2 and 3, only source segment 3
        // is added.
        if (target instanceof FXModelRspec && source instanceof FXModelRspec)
            for (ExperimentBarrierSegment b : ((FXModelRspec) source).getBarrierSegments())
                if (((FXModelRspec) target).getBarrierSegmentById(b.getOrderNumber()) == null)
                    ((FXModelRspec) target).addBarrierSegment(b);
    }
}
