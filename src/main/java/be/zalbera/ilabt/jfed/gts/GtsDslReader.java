/*
 * Turns GTS DSL text from a Reader into a tree of model objects rooted at a GtsType. call() runs
 * the ANTLR lexer and parser, collects syntax errors through an error listener, then walks the
 * parse tree with GtsDslParseListener. That listener keeps a stack of wrappers around objects made
 * by FXGtsFactory: each enter callback pushes a wrapper, and each exit callback pops it and hands
 * the finished object to the wrapper now on top through one of its register methods. Each wrapper
 * accepts only the children its kind allows and throws GtsDslParseException otherwise. The
 * outermost composite becomes the result, and collected syntax errors are thrown as one exception
 * after the walk.
 */
package be.zalbera.ilabt.jfed.gts;

import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsHost;
import be.zalbera.ilabt.jfed.gts.model.GtsLink;
import be.zalbera.ilabt.jfed.gts.model.GtsNode;
import be.zalbera.ilabt.jfed.gts.model.GtsOfx;
import be.zalbera.ilabt.jfed.gts.model.GtsPort;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsFactory;
import be.zalbera.ilabt.jfed.gts_reader.GTSBaseListener;
import be.zalbera.ilabt.jfed.gts_reader.GTSLexer;
import be.zalbera.ilabt.jfed.gts_reader.GTSParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.gts.GtsDslConstants.*;

/**
 * As a Callable the parse can be handed to an executor; the wrapped reader is read to its end by
 * the first call, so one instance serves one parse.
 */
public class GtsDslReader implements Callable<GtsType> {

    private static final Logger LOG = LoggerFactory.getLogger(GtsDslReader.class);

    private final Reader reader;

    public GtsDslReader(Reader reader) {
        this.reader = reader;
    }

    @Override
    public GtsType call() throws GtsDslParseException {
        try {
            GTSLexer lexer = new GTSLexer(new ANTLRInputStream(reader));
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            GTSParser parser = new GTSParser(tokens);

            // Filled while parser.composite() runs, which happens in full before the walk starts;
            // the list is only checked after the walk, so a structural exception from the walk
            // surfaces instead of any syntax errors already recorded.
            final List<String> errors = new ArrayList<>();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(
                        final Recognizer<?, ?> recognizer, final Object offendingSymbol,
                        final int line, final int charPositionInLine,
                        final String msg, final RecognitionException e) {
                    errors.add(String.format("Error at [%d,%d]: %s", line, charPositionInLine, msg));
                }
            });

            final FXGtsFactory factory = new FXGtsFactory();
            final ParseTreeWalker walker = new ParseTreeWalker();
            final GtsDslParseListener gtsDslParseListener = new GtsDslParseListener(factory);
            // composite is the entry rule, so the input must consist of a single composite at top
            // level; the listener gets a fresh factory, so each parse builds its own objects.
            walker.walk(gtsDslParseListener, parser.composite());

            // ANTLR recovers from syntax errors and still yields a tree, so the error check takes
            // precedence over whatever partial result the walk built; several errors are joined
            // into one message, one per line.
            if (!errors.isEmpty()) {
                throw new GtsDslParseException(errors.stream().collect(Collectors.joining("\n")));
            } else {
                return gtsDslParseListener.getResult();
            }
        } catch (IOException e) {
            // Only reading the reader into the ANTLR input stream can raise IOException here.
            throw new GtsDslParseException("Unable to read input", e);
        }
    }

    /**
     * parentStack is the listener's only working state: its head is always the innermost element
     * still being built, and each exit callback pairs with the enter that pushed it.
     */
    private static class GtsDslParseListener extends GTSBaseListener {

        /**
         * Stays null until the outermost composite exits and finds the stack empty.
         */
        private GtsType result;

        private final FXGtsFactory factory;
        /**
         * addFirst, pollFirst, poll and peek all work at the head of the deque, so it behaves as a
         * stack.
         */
        private final Deque<GtsParentNode> parentStack = new LinkedList<>();

        public GtsDslParseListener(FXGtsFactory factory) {
            this.result = null;
            this.factory = factory;
        }

        @Override
        public void enterPort(@NotNull GTSParser.PortContext ctx) {
            // Properties read inside the port arrive through exitProperty while this wrapper is on
            // top.
            parentStack.addFirst(new GtsPortParent(factory.createGtsPort()));
        }

        @Override
        public void exitPort(@NotNull GTSParser.PortContext ctx) {
            // The head must be the wrapper pushed by enterPort; any other kind means enter and
            // exit calls have got out of step.
            GtsParentNode firstParent = parentStack.pollFirst();
            if (!(firstParent instanceof GtsPortParent)) {
                throw new GtsDslParseException("Expected to find a port, put got a " + firstParent.getClass().getName());
            }
            // After the pop the head is the enclosing element; types, nodes and links accept a
            // port, while a port wrapper throws.
            parentStack.peek().registerPort(((GtsPortParent) firstParent).getPort());
        }

        @Override
        public void enterAtomic(@NotNull GTSParser.AtomicContext ctx) {
            // Hosts, ofx switches and external domains all share GtsNodeParent and differ only in
            // the factory method used, while links get their own wrapper; any other keyword throws
            // at once.
            switch (ctx.ATOMICTYPE().getText()) {
                case GTS_HOST:
                    parentStack.addFirst(new GtsNodeParent(factory.createGtsHost()));
                    break;
                case GTS_OFX:
                    parentStack.addFirst(new GtsNodeParent(factory.createGtsOfx()));
                    break;
                case GTS_EXTERNAL_DOMAIN:
                    parentStack.addFirst(new GtsNodeParent(factory.createGtsExternalNetwork()));
                    break;
                case GTS_LINK:
                    parentStack.addFirst(new GtsLinkParent(factory.createGtsLink()));
                    break;
                default:
                    throw new GtsDslParseException("Unexpected atomic type: " + ctx.ATOMICTYPE().getText());
            }
        }

        @Override
        public void exitAtomic(@NotNull GTSParser.AtomicContext ctx) {
            // This check runs only when the JVM has assertions enabled; the instanceof branches
            // below do the real dispatch.
            assert (parentStack.peek() instanceof GtsNodeParent || parentStack.peek() instanceof GtsLinkParent) : "Unexpected type on stack: " + parentStack.peek().getClass().getName();

            GtsParentNode atomic = parentStack.poll();
            if (atomic instanceof GtsNodeParent) {
                GtsNode node = ((GtsNodeParent) atomic).getNode();
                // Once the atomic element has been popped, peek returns the element that encloses
                // it.
                parentStack.peek().registerNode(node);
            } else if (atomic instanceof GtsLinkParent) {
                GtsLink link = ((GtsLinkParent) atomic).getLink();
                parentStack.peek().registerLink(link);
            }
        }

        @Override
        public void exitProperty(@NotNull GTSParser.PropertyContext ctx) {
            // Properties are child rules, so this fires before the enclosing element's exit and
            // while its wrapper is still at the head.
            String id = ctx.id().getText();
            String value = ctx.value().getText();
            // Only one outer pair of quotes is removed: "abc" with quotes becomes abc, a lone
            // quote character of length 1 is kept as it is, and inner quotes or escapes are left
            // untouched.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                // strip quotes
                value = value.substring(1, value.length() - 1);
            }
            // Which keys become typed fields, and how they are parsed, is decided by the receiving
            // wrapper.
            parentStack.peek().registerProperty(id, value);
        }

        @Override
        public void exitAdjacency(@NotNull GTSParser.AdjacencyContext ctx) {
            // The first and second portName children become the two ends in source order; only a
            // type wrapper accepts an adjacency.
            GTSParser.PortNameContext portName1ctx = ctx.portName(0);
            GTSParser.PortNameContext portName2ctx = ctx.portName(1);

            parentStack.peek().registerAdjacency(
                    new GtsType.Adjacency(createPortId(portName1ctx), createPortId(portName2ctx)));
        }

        /**
         * The host part is optional; when the port name has no hostId the PortId gets a null host
         * and only the port id.
         */
        private GtsAdjacency.PortId createPortId(GTSParser.PortNameContext ctx) {
            return new GtsAdjacency.PortId(
                    ctx.hostId() != null ? ctx.hostId().getText() : null,
                    ctx.portId().getText());
        }

        @Override
        public void enterComposite(@NotNull GTSParser.CompositeContext ctx) {
            // The composite's ID token names the type; setDefinition is true exactly when the
            // COMPOSITE_DEFINITION token is present.
            String typeName = ctx.ID().getText();
            GtsType type = factory.createGtsType(typeName);
            type.setDefinition(ctx.COMPOSITE_DEFINITION() != null);
            // Composites push a wrapper just as atomics do, so types can nest inside types.
            parentStack.addFirst(new GtsTypeParent(type));
        }

        @Override
        public void exitComposite(GTSParser.CompositeContext ctx) {
            // The head must be this composite's own type wrapper.
            GtsParentNode firstParent = parentStack.pollFirst();
            if (!(firstParent instanceof GtsTypeParent)) {
                throw new GtsDslParseException("Expected to find a type, put got a " + firstParent.getClass().getName());
            }
            // An empty stack after the pop means this was the outermost composite, so it becomes
            // the result; a nested one is added to its enclosing type instead.
            if (parentStack.isEmpty()) {
                result = ((GtsTypeParent) firstParent).getType();
            } else {
                parentStack.peek().registerType(((GtsTypeParent) firstParent).getType());
            }
        }

        public GtsType getResult() {
            return result;
        }


        /**
         * One register method per kind of child; each wrapper either stores the child in its model
         * object or throws GtsDslParseException to reject a nesting its kind does not allow.
         */
        private static interface GtsParentNode {

            void registerPort(GtsPort port) throws GtsDslParseException;

            void registerNode(GtsNode node) throws GtsDslParseException;

            void registerLink(GtsLink link) throws GtsDslParseException;

            void registerProperty(String name, String value) throws GtsDslParseException;

            void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException;

            void registerType(GtsType type) throws GtsDslParseException;
        }

        /**
         * Wraps a composite and is the only wrapper that accepts every kind of child, including
         * adjacencies and nested types.
         */
        private static class GtsTypeParent implements GtsParentNode {
            private final GtsType type;

            public GtsTypeParent(GtsType type) {
                this.type = type;
            }

            public GtsType getType() {
                return type;
            }

            @Override
            public void registerPort(GtsPort port) throws GtsDslParseException {
                type.addPort(port);
            }

            @Override
            public void registerNode(GtsNode node) throws GtsDslParseException {
                type.addNode(node);
            }

            @Override
            public void registerLink(GtsLink link) throws GtsDslParseException {
                type.addLink(link);
            }

            @Override
            public void registerProperty(String name, String value) throws GtsDslParseException {
                // Layout values go through Double.parseDouble, so a malformed number escapes as a
                // plain NumberFormatException rather than a GtsDslParseException.
                switch (name) {
                    case GTS_PROP_DESCRIPTION:
                        type.setDescription(value);
                        break;
                    case GTS_PROP_EDITOR_X:
                        type.setEditorX(Double.parseDouble(value));
                        break;
                    case GTS_PROP_EDITOR_Y:
                        type.setEditorY(Double.parseDouble(value));
                        break;
                    default:
                        type.getExtraProperties().put(name, value);
                }
            }

            @Override
            public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
                // Adjacencies are appended as given; their port ids are not checked against
                // existing ports here.
                type.getAdjacencies().add(adjacency);
            }

            @Override
            public void registerType(GtsType childtype) throws GtsDslParseException {
                type.addType(childtype);
            }
        }

        /**
         * A port is a leaf: it accepts only properties and throws for every other kind of child.
         */
        private static class GtsPortParent implements GtsParentNode {

            private final GtsPort port;

            private GtsPortParent(GtsPort port) {
                this.port = port;
            }

            public GtsPort getPort() {
                return port;
            }

            @Override
            public void registerPort(GtsPort port) throws GtsDslParseException {
                throw new GtsDslParseException("Port cannot have a child port!");
            }

            @Override
            public void registerNode(GtsNode node) throws GtsDslParseException {
                throw new GtsDslParseException("Port cannot have a child node type");
            }

            @Override
            public void registerLink(GtsLink link) throws GtsDslParseException {
                throw new GtsDslParseException("Port cannot have a child link type");
            }

            @Override
            public void registerProperty(String name, String value) throws GtsDslParseException {
                switch (name) {
                    case GTS_PROP_ID:
                        port.setId(value);
                        break;
                    case GTS_PROP_MODE:
                        port.setMode(value);
                        break;
                    case GTS_PROP_DIRECTIONALITY:
                        port.setDirectionality(value);
                        break;
                    case GTS_PROP_LINERATE:
                        // lineRate is the only numeric key whose parse failure is logged and
                        // wrapped, so a value such as 10G ends the parse with a
                        // GtsDslParseException carrying the NumberFormatException as cause.
                        try {
                            port.setLineRate(Integer.parseInt(value));
                        } catch (NumberFormatException ex) {
                            LOG.warn("Could not parse lineRate to integer", ex);
                            throw new GtsDslParseException("Could not parse lineRate to integer", ex);
                        }
                        break;
                    case GTS_PROP_EDITOR_X:
                        port.setEditorX(Double.parseDouble(value));
                        break;
                    case GTS_PROP_EDITOR_Y:
                        port.setEditorY(Double.parseDouble(value));
                        break;
                    default:
                        // Keys a port does not know are logged at trace level and then kept, not
                        // rejected.
                        LOG.trace("Unexpected property in port: {}={}", name, value);
                        port.getExtraProperties().put(name, value);
                }
            }

            @Override
            public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
                throw new GtsDslParseException("Port cannot have an adjacency!");
            }

            @Override
            public void registerType(GtsType type) throws GtsDslParseException {
                throw new GtsDslParseException("Port cannot have a child type type");
            }
        }

        /**
         * Used for hosts, ofx switches and external domains alike; a node accepts ports and
         * properties but no nodes, links, types or adjacencies.
         */
        private static class GtsNodeParent implements GtsParentNode {
            private final GtsNode node;

            private GtsNodeParent(GtsNode node) {
                this.node = node;
            }

            @Override
            public void registerPort(GtsPort port) throws GtsDslParseException {
                node.addPort(port);
            }

            @Override
            public void registerNode(GtsNode node) throws GtsDslParseException {
                throw new GtsDslParseException("Node cannot have a child node type!");
            }

            @Override
            public void registerLink(GtsLink link) throws GtsDslParseException {
                throw new GtsDslParseException("Node cannot have a child link type!");
            }

            @Override
            public void registerType(GtsType type) throws GtsDslParseException {
                throw new GtsDslParseException("Node cannot have a child type type");
            }

            @Override
            public void registerProperty(String name, String value) throws GtsDslParseException {
                // An if-chain is used because several keys also require a particular node class:
                // cpuSpeed, image and disk apply only to a GtsHost, and the controller and fabric
                // keys only to a GtsOfx; for example cpuSpeed on an ofx node fails its instanceof
                // check and is stored as an extra property instead.
                if (Objects.equals(GTS_PROP_ID, name)) {
                    node.setId(value);
                } else if (Objects.equals(GTS_PROP_LOCATION, name)) {
                    node.setLocation(value);
                } else if (Objects.equals(GTS_PROP_EDITOR_X, name)) {
                    node.setEditorX(Double.parseDouble(value));
                } else if (Objects.equals(GTS_PROP_EDITOR_Y, name)) {
                    node.setEditorY(Double.parseDouble(value));
                } else if (Objects.equals(GTS_PROP_CPUSPEED, name) && node instanceof GtsHost) {
                    ((GtsHost) node).setCpuSpeed(Double.parseDouble(value));
                } else if (Objects.equals(GTS_PROP_IMAGE, name) && node instanceof GtsHost) {
                    ((GtsHost) node).setImage(value);
                } else if (Objects.equals(GTS_PROP_DISK, name) && node instanceof GtsHost) {
                    ((GtsHost) node).setDisk(Integer.parseInt(value));
                } else if (Objects.equals(GTS_PROP_CONTROLLER_IPV4, name) && node instanceof GtsOfx) {
                    ((GtsOfx) node).setControllerIPv4(value);
                } else if (Objects.equals(GTS_PROP_CONTROLLER_PORT, name) && node instanceof GtsOfx) {
                    ((GtsOfx) node).setControllerPort(Integer.parseInt(value));
                } else if (Objects.equals(GTS_PROP_FABRIC_IPV4, name) && node instanceof GtsOfx) {
                    ((GtsOfx) node).setFabricIPv4(value);
                } else if (Objects.equals(GTS_PROP_FABRIC_SUBNETMASK_IPV4, name) && node instanceof GtsOfx) {
                    ((GtsOfx) node).setFabricSubnetmaskv4(value);
                } else {
                    // Any key not matched above, including a type-specific key on the wrong node
                    // class, lands here; numeric parses above (cpuSpeed, disk, controllerPort,
                    // layout) are not wrapped, so bad values escape as NumberFormatException.
                    node.getExtraProperties().put(name, value);
                }
            }

            @Override
            public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
                throw new GtsDslParseException("Node cannot have a child adjacency");
            }

            public GtsNode getNode() {
                return node;
            }
        }

        /**
         * A link accepts ports and properties but no nodes, links, types or adjacencies.
         */
        private static class GtsLinkParent implements GtsParentNode {
            private final GtsLink link;

            private GtsLinkParent(GtsLink link) {
                this.link = link;
            }

            @Override
            public void registerPort(GtsPort port) throws GtsDslParseException {
                link.addPort(port);
            }

            @Override
            public void registerNode(GtsNode node) throws GtsDslParseException {
                throw new GtsDslParseException("Link cannot have a child atomic type");
            }

            @Override
            public void registerLink(GtsLink link) throws GtsDslParseException {
                throw new GtsDslParseException("Link cannot have a child link type");
            }

            @Override
            public void registerType(GtsType type) throws GtsDslParseException {
                throw new GtsDslParseException("Link cannot have a child type type");
            }

            @Override
            public void registerProperty(String name, String value) throws GtsDslParseException {
                // Only id and capacity are typed fields; capacity uses Integer.parseInt, so a
                // value such as 2.5 escapes as NumberFormatException, and layout keys fall to the
                // default branch.
                switch (name) {
                    case GTS_PROP_ID:
                        link.setId(value);
                        break;
                    case GTS_PROP_CAPACITY:
                        link.setCapacity(Integer.parseInt(value));
                        break;
                    default:
                        link.getExtraProperties().put(name, value);
                }
            }

            @Override
            public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
                throw new GtsDslParseException("Link cannot have a child adjaceny");
            }

            public GtsLink getLink() {
                return link;
            }
        }

    }

    /**
     * Being unchecked, it can be thrown from the ANTLR listener callbacks, whose signatures
     * declare no checked exceptions, and it propagates out of walk and call unchanged.
     */
    public static class GtsDslParseException extends RuntimeException {
        public GtsDslParseException() {
        }

        public GtsDslParseException(String message) {
            super(message);
        }

        public GtsDslParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public GtsDslParseException(Throwable cause) {
            super(cause);
        }

        public GtsDslParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
