/*
 * Parses GTS topology text into one GtsType. call() runs an ANTLR lexer and parser over the
 * Reader, collects syntax errors, and walks the parse tree with a listener that builds model
 * objects through a single FXGtsFactory. The listener keeps a stack of parent wrappers: entering a
 * composite, atomic or port pushes a wrapper, and exiting an atomic or port pops it and hands the
 * finished object to the wrapper now on top. Properties and adjacencies go to whichever wrapper is
 * on top when they are exited. Syntax errors are reported only after the whole walk, as one
 * exception with one line per error.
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
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.gts_reader.GTSBaseListener;
import be.zalbera.ilabt.jfed.gts_reader.GTSLexer;
import be.zalbera.ilabt.jfed.gts_reader.GTSParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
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

public class GtsDslReader implements Callable<GtsType> {
  /**
   * Static so that the nested static port wrapper can log property problems.
   */
  private final static Logger LOG = LoggerFactory.getLogger(GtsDslReader.class);

  /**
   * Read once by call(); nothing in this class closes it.
   */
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
      // Filled by the anonymous listener below. Each entry records line and column, e.g. "Error at
      // [3,7]: ...", so the final message lists every syntax error and not just the first.
      List<String> errors = new ArrayList<>();
      parser.addErrorListener(new BaseErrorListener() {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
          errors.add(String.format("Error at [%d,%d]: %s", line, charPositionInLine, msg));
        }
      });
      FXGtsFactory factory = new FXGtsFactory();
      ParseTreeWalker walker = new ParseTreeWalker();
      GtsDslParseListener gtsDslParseListener = new GtsDslParseListener(factory);
      // The walk runs even when syntax errors were recorded. An exception thrown by the listener
      // on a malformed tree therefore surfaces before the collected errors are checked.
      walker.walk(gtsDslParseListener, parser.composite());
      // A non-empty error list replaces the result with one exception whose message joins the
      // errors with newlines.
      if (!errors.isEmpty()) {
        throw new GtsDslParseException(errors.stream().collect(Collectors.joining("\n")));
      }
      return gtsDslParseListener.getResult();
    } catch (IOException e) {
      throw new GtsDslParseException("Unable to read input", e);
    }
  }

  /**
   * Usable for one parse only: result is set by the first composite, and enterComposite rejects
   * any later one.
   */
  private static class GtsDslParseListener extends GTSBaseListener {
    private final FXGtsFactory factory;
    /**
     * The head of the deque is the current parent. addFirst, peek, poll and pollFirst all act on
     * the head, so the deque works as a stack. The GtsTypeParent pushed by enterComposite stays at
     * the bottom, because nothing pops it.
     */
    private final Deque<GtsParentNode> parentStack = new LinkedList<>();
    /**
     * Null until enterComposite runs; getResult returns it after the walk.
     */
    private FXGtsType result = null;

    public GtsDslParseListener(FXGtsFactory factory) {
      this.factory = factory;
    }

    @Override
    public void enterPort(@NotNull GTSParser.PortContext ctx) {
      // A new empty port becomes the current parent, so its properties, which are exited before
      // exitPort, land on it.
      parentStack.addFirst(new GtsPortParent(factory.createGtsPort()));
    }

    @Override
    public void exitPort(@NotNull GTSParser.PortContext ctx) {
      // The port must still be on top. It is then registered with the wrapper below it. Node, link
      // and type wrappers accept ports; a port wrapper beneath would throw.
      GtsParentNode firstParent = parentStack.pollFirst();
      if (!(firstParent instanceof GtsPortParent)) {
        throw new GtsDslParseException("Expected to find a port, put got a " + firstParent.getClass().getName());
      }
      parentStack.peek().registerPort(((GtsPortParent) firstParent).getPort());
    }

    @Override
    public void enterAtomic(@NotNull GTSParser.AtomicContext ctx) {
      // The token text selects the factory method and must match a constant exactly. For example,
      // "host" creates a host node, while "Host" falls to the default case and fails.
      switch (ctx.ATOMICTYPE().getText()) {
        case GTS_HOST: parentStack.addFirst(new GtsNodeParent(factory.createGtsHost())); break;
        case GTS_OFX: parentStack.addFirst(new GtsNodeParent(factory.createGtsOfx())); break;
        case GTS_EXTERNAL_DOMAIN: parentStack.addFirst(new GtsNodeParent(factory.createGtsExternalNetwork())); break;
        case GTS_LINK: parentStack.addFirst(new GtsLinkParent(factory.createGtsLink())); break;
        default: throw new GtsDslParseException("Unexpected atomic type: " + ctx.ATOMICTYPE().getText());
      }
    }

    @Override
    public void exitAtomic(@NotNull GTSParser.AtomicContext ctx) {
      // Checked only when assertions are enabled.
      assert parentStack.peek() instanceof GtsNodeParent || parentStack.peek() instanceof GtsLinkParent
          : "Unexpected type on stack: " + parentStack.peek().getClass().getName();
      GtsParentNode atomic = parentStack.poll();
      // Nodes and links are handed to the new top, normally the type wrapper. A node or link
      // wrapper there rejects them.
      if (atomic instanceof GtsNodeParent) {
        GtsNode node = ((GtsNodeParent) atomic).getNode();
        parentStack.peek().registerNode(node);
      } else if (atomic instanceof GtsLinkParent) {
        GtsLink link = ((GtsLinkParent) atomic).getLink();
        parentStack.peek().registerLink(link);
      }
    }

    @Override
    public void exitProperty(@NotNull GTSParser.PropertyContext ctx) {
      String id = ctx.id().getText();
      String value = ctx.value().getText();
      // Strips one pair of surrounding double quotes, so "AMS" in quotes becomes AMS. A lone quote
      // character (length 1) is kept, and inner escapes are left as written.
      if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      // The same key can act differently depending on the top wrapper. For example, id sets the id
      // of a port, node or link, but on the type it lands in the extra properties.
      parentStack.peek().registerProperty(id, value);
    }

    @Override
    public void exitAdjacency(@NotNull GTSParser.AdjacencyContext ctx) {
      // The first and second portName children become the two ends of the adjacency, in that
      // order.
      GTSParser.PortNameContext portName1ctx = ctx.portName(0);
      GTSParser.PortNameContext portName2ctx = ctx.portName(1);
      // Only the type wrapper stores adjacencies; port and link wrappers throw.
      parentStack.peek().registerAdjacency(
        new GtsType.Adjacency(
          createPortId(portName1ctx),
          createPortId(portName2ctx)
          ));
    }

    private GtsAdjacency.PortId createPortId(GTSParser.PortNameContext ctx) {
      // hostId may be absent, in which case the PortId host is null. For example, a bare port p1
      // gives (null, "p1").
      return new GtsAdjacency.PortId(ctx.hostId()!=null ? ctx.hostId().getText() : null, ctx.portId().getText());
    }

    @Override
    public void enterComposite(@NotNull GTSParser.CompositeContext ctx) {
      // result doubles as a guard: any second composite in the input, nested or not, is rejected.
      if (result != null) {
        throw new GtsDslParseException("No support for nested types!");
      }
      String typeName = ctx.ID().getText();
      result = factory.createGtsType(typeName);
      // The definition flag is true only when this composite carries the COMPOSITE_DEFINITION
      // token.
      result.setDefinition(ctx.COMPOSITE_DEFINITION() != null);
      // Pushed as the bottom of the stack; every port, node, link, property and adjacency exited
      // while it is on top registers into this type.
      parentStack.addFirst(new GtsTypeParent(result));
    }

    public FXGtsType getResult() {
      return result;
    }


    /**
     * Each wrapper decides which children it accepts; rejected kinds throw GtsDslParseException
     * with a message naming the parent kind.
     */
    private static interface GtsParentNode {
      public void registerPort(GtsPort port) throws GtsDslParseException;
      public void registerNode(GtsNode node) throws GtsDslParseException;
      public void registerLink(GtsLink link) throws GtsDslParseException;
      public void registerProperty(String name, String value) throws GtsDslParseException;
      public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException;
    }

    /**
     * Root wrapper: adds ports, nodes, links and adjacencies directly to the type.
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
        // Only description maps to a field; any other key, including id, goes to the extra
        // properties.
        switch (name) {
          case GTS_PROP_DESCRIPTION: type.setDescription(value); break;
          default: type.getExtraProperties().put(name, value);
        }
      }

      @Override
      public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
        type.getAdjacencies().add(adjacency);
      }
    }

    /**
     * Leaf wrapper: a port accepts only properties.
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
        // Unknown keys are logged at trace level and kept in the extra properties, so they still
        // survive the parse.
        switch (name) {
          case GTS_PROP_ID: port.setId(value); break;
          case GTS_PROP_MODE: port.setMode(value); break;
          case GTS_PROP_DIRECTIONALITY: port.setDirectionality(value); break;
          case GTS_PROP_LINERATE:
            // The break sits inside the try, so on success the switch ends there. A non-integer
            // such as 10G is logged at warn and rethrown wrapped, so control never falls through
            // to the x case.
            try {
              port.setLineRate(Integer.parseInt(value));
              break;
            } catch (NumberFormatException ex) {
              LOG.warn("Could not parse lineRate to integer", ex);
              throw new GtsDslParseException("Could not parse lineRate to integer", ex);
            }
          case GTS_PROP_EDITOR_X:
            // A malformed coordinate throws NumberFormatException directly, not wrapped in
            // GtsDslParseException.
            port.setEditorX(Double.parseDouble(value));
            break;
          case GTS_PROP_EDITOR_Y:
            port.setEditorY(Double.parseDouble(value));
            break;
          default: LOG.trace("Unexpected property in port: {}={}", name, value); port.getExtraProperties().put(name,value);
        }
      }

      @Override
      public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {
        throw new GtsDslParseException("Port cannot have an adjacency!");
      }
    }

    /**
     * Wraps host, ofx and external-domain nodes alike; the property handling below branches on the
     * runtime subtype.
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
      public void registerProperty(String name, String value) throws GtsDslParseException {
        // Checked in order. id, location, x and y apply to every node; the remaining keys apply
        // only to the matching subtype. For example, cpuSpeed on an ofx node fails its instanceof
        // test and ends up in the extra properties.
        if (GTS_PROP_ID.equals(name)) {
          node.setId(value);
        } else if (GTS_PROP_LOCATION.equals(name)) {
          node.setLocation(value);
        } else if (GTS_PROP_EDITOR_X.equals(name)) {
          node.setEditorX(Double.parseDouble(value));
        } else if (GTS_PROP_EDITOR_Y.equals(name)) {
          node.setEditorY(Double.parseDouble(value));
        } else if (GTS_PROP_CPUSPEED.equals(name) && node instanceof GtsHost) {
          ((GtsHost)node).setCpuSpeed(Double.parseDouble(value));
        } else if (GTS_PROP_IMAGE.equals(name) && node instanceof GtsHost) {
          ((GtsHost)node).setImage(value);
        } else if (GTS_PROP_DISK.equals(name) && node instanceof GtsHost) {
          ((GtsHost)node).setDisk(Integer.parseInt(value));
        } else if (GTS_PROP_CONTROLLER_IPV4.equals(name) && node instanceof GtsOfx) {
          ((GtsOfx)node).setControllerIPv4(value);
        } else if (GTS_PROP_CONTROLLER_PORT.equals(name) && node instanceof GtsOfx) {
          ((GtsOfx)node).setControllerPort(Integer.parseInt(value));
        } else if (GTS_PROP_FABRIC_IPV4.equals(name) && node instanceof GtsOfx) {
          ((GtsOfx)node).setFabricIPv4(value);
        } else if (GTS_PROP_FABRIC_SUBNETMASK_IPV4.equals(name) && node instanceof GtsOfx) {
          ((GtsOfx)node).setFabricSubnetmaskv4(value);
        } else {
          // Fallback both for unknown keys and for subtype keys given to the wrong kind of node.
          node.getExtraProperties().put(name, value);
        }
      }

      @Override
      public void registerAdjacency(GtsType.Adjacency adjacency) throws GtsDslParseException {

      }

      public GtsNode getNode() {
        return node;
      }
    }

    /**
     * Accepts ports and properties. capacity is parsed as an int; id and unknown keys are stored
     * as text.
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
      public void registerProperty(String name, String value) throws GtsDslParseException {
        switch (name) {
          case GTS_PROP_ID: link.setId(value); break;
          case GTS_PROP_CAPACITY: link.setCapacity(Integer.parseInt(value)); break;
          default: link.getExtraProperties().put(name, value);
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
   * Unchecked, so it can escape the listener callbacks and call() without being declared. It
   * carries syntax errors, read failures and structural errors alike.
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
