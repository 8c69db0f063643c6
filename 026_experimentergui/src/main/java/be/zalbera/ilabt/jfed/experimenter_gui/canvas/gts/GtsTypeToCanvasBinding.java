/*
 * Mirrors an FXGtsType model onto an ExperimentCanvas. For each node, link, standalone port and
 * adjacency it builds a canvas element, stores it in a map keyed by the model object, and adds it
 * to the canvas. The constructor does this for the current contents, then listens to the model's
 * collections so later additions and removals are mirrored. Adjacencies find their endpoints
 * through these maps, so nodes, links and ports must be bound first. For node-to-link adjacencies,
 * the link's position listener is also hooked onto the node, so the link center follows its nodes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.gts.model.GtsAdjacency;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsTypeToCanvasBinding {
   private static final Logger LOG = LoggerFactory.getLogger(GtsTypeToCanvasBinding.class);

   private final FXGtsType model;
   private final ExperimentCanvas canvas;

   private final Map<FXGtsNode, GtsCanvasNode> nodes = new HashMap<>();
   private final Map<FXGtsLink, GtsCanvasLink> links = new HashMap<>();
   private final Map<FXGtsPort, GtsCanvasPort> ports = new HashMap<>();
   private final Map<FXGtsType.AdjacencyInfo, GtsCanvasAdjacency> adjacencies = new HashMap<>();

   /**
    * Within each change step, removals are handled before additions. Steps that only permute or
    * update elements set neither flag and are ignored.
    */
   private final ListChangeListener<FXGtsNode> gtsNodeListChangeListener = change -> {
      while (change.next()) {
         if (change.wasRemoved()) {
            change.getRemoved().forEach(this::removeNodeFromCanvas);
         }
         if (change.wasAdded()) {
            change.getAddedSubList().forEach(this::addNodeToCanvas);
         }
      }
   };

   private final ListChangeListener<FXGtsLink> gtsLinkListChangeListener = change -> {
      while (change.next()) {
         if (change.wasRemoved()) {
            change.getRemoved().forEach(this::removeLinkFromCanvas);
         }
         if (change.wasAdded()) {
            change.getAddedSubList().forEach(this::addLinkToCanvas);
         }
      }
   };

   /**
    * Replacing the value under an existing key reports both a removal and an addition. The old
    * canvas link is removed first, then the new one is added.
    */
   private final MapChangeListener<GtsType.Adjacency, FXGtsType.AdjacencyInfo> gtsAdjacencyInfoMapChangeListener = change -> {
      if (change.wasRemoved()) {
         removeAdjacencyFromCanvas(change.getValueRemoved());
      }
      if (change.wasAdded()) {
         addAdjacencyToCanvas(change.getValueAdded());
      }
   };

   /**
    * The position listener is detached only when both ends are still bound. If the link was
    * removed earlier, removeLinkFromCanvas has already detached it from every node.
    */
   private void removeAdjacencyFromCanvas(FXGtsType.AdjacencyInfo adjacencyInfo) {
      GtsCanvasAdjacency canvasAdjacency = adjacencies.remove(adjacencyInfo);
      canvas.removeLink(canvasAdjacency);

      if (adjacencyInfo instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
         FXGtsType.NodeToLinkAdjacencyInfo ntlAdjInfo = (FXGtsType.NodeToLinkAdjacencyInfo) adjacencyInfo;
         GtsCanvasLink canvasLink = getGtsCanvasLink(ntlAdjInfo.getLink());
         CanvasNode canvasNode = getGtsCanvasNode(ntlAdjInfo.getNode());
         if (canvasLink != null && canvasNode != null) {
            detachPositionListener(canvasNode, canvasLink);
         }
      }
   }

   /**
    * Undoes the three registrations made in addAdjacencyToCanvas. Because the link hands out one
    * shared listener instance, removing that instance matches what was added.
    */
   private void detachPositionListener(CanvasNode canvasNode, GtsCanvasLink canvasLink) {
      canvasNode.layoutXProperty().removeListener(canvasLink.getUpdatePositionListener());
      canvasNode.layoutYProperty().removeListener(canvasLink.getUpdatePositionListener());
      canvasNode.boundsInParentProperty().removeListener(canvasLink.getUpdatePositionListener());
   }

   /**
    * The node and link of a node-to-link record must already be in the maps. Their canvas elements
    * are used here without a null check.
    */
   private void addAdjacencyToCanvas(FXGtsType.AdjacencyInfo adjacencyInfo) {
      GtsCanvasAdjacency canvasAdjacency = GtsCanvasAdjacency.createGtsCanvasAdjacency(adjacencyInfo, this);
      adjacencies.put(adjacencyInfo, canvasAdjacency);
      canvas.addLink(canvasAdjacency);

      if (adjacencyInfo instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
         FXGtsType.NodeToLinkAdjacencyInfo ntlAdjInfo = (FXGtsType.NodeToLinkAdjacencyInfo) adjacencyInfo;
         GtsCanvasLink canvasLink = getGtsCanvasLink(ntlAdjInfo.getLink());
         CanvasNode canvasNode = getGtsCanvasNode(ntlAdjInfo.getNode());

         // Listening to layoutX, layoutY and boundsInParent means a move or resize of the node
         // recomputes the link's center.
         canvasNode.layoutXProperty().addListener(canvasLink.getUpdatePositionListener());
         canvasNode.layoutYProperty().addListener(canvasLink.getUpdatePositionListener());
         canvasNode.boundsInParentProperty().addListener(canvasLink.getUpdatePositionListener());
      }
   }

   /**
    * Unlike the other listeners, this one handles the addition first. Ports are keyed by object,
    * so replacing a value still removes the old port's own canvas element.
    */
   private final MapChangeListener<String, FXGtsPort> gtsPortMapChangeListener = change -> {
      if (change.wasAdded()) {
         addPortToCanvas(change.getValueAdded());
      }
      if (change.wasRemoved()) {
         removePortFromCanvas(change.getValueRemoved());
      }
   };

   /**
    * The initial fill order matters. Adjacencies are built last because they look up nodes, links
    * and ports that must already be in the maps.
    */
   public GtsTypeToCanvasBinding(FXGtsType model, ExperimentCanvas canvas) {
      this.model = model;
      this.canvas = canvas;

      model.getNodes().forEach(this::addNodeToCanvas);
      model.getLinks().forEach(this::addLinkToCanvas);
      model.getPorts().values().forEach(this::addPortToCanvas);
      model.getAdjacencyInfos().values().forEach(this::addAdjacencyToCanvas);

      // The listeners are wrapped weakly so the model does not keep this binding alive. They are
      // held strongly only by this object's fields, so mirroring stops once the binding becomes
      // unreachable.
      model.getNodes().addListener(new WeakListChangeListener<>(gtsNodeListChangeListener));
      model.getLinks().addListener(new WeakListChangeListener<>(gtsLinkListChangeListener));
      model.getPorts().addListener(new WeakMapChangeListener<>(gtsPortMapChangeListener));
      model.getAdjacencyInfos().addListener(new WeakMapChangeListener<>(gtsAdjacencyInfoMapChangeListener));
   }

   private void addNodeToCanvas(FXGtsNode gtsNode) {
      GtsCanvasNode newNode = new GtsCanvasNode(gtsNode);
      nodes.put(gtsNode, newNode);
      canvas.addNode(newNode);
   }

   private void removeNodeFromCanvas(FXGtsNode gtsNode) {
      GtsCanvasNode canvasNode = nodes.remove(gtsNode);
      canvas.removeNode(canvasNode);
   }

   private void addLinkToCanvas(FXGtsLink gtsLink) {
      GtsCanvasLink newLink = new GtsCanvasLink(gtsLink, this);
      links.put(gtsLink, newLink);
      // Links appear as center buttons, added with addLinkCenter rather than as nodes.
      canvas.addLinkCenter(newLink);
   }

   private void removeLinkFromCanvas(FXGtsLink gtsLink) {
      GtsCanvasLink canvasLink = links.remove(gtsLink);
      canvas.removeLinkCenter(canvasLink);
      // Every node is visited, not only those adjacent to this link. Removing a listener that was
      // never added to a JavaFX property does nothing.
      nodes.values().forEach(canvasNode -> detachPositionListener(canvasNode, canvasLink));
   }

   private void addPortToCanvas(FXGtsPort gtsPort) {
      GtsCanvasPort newPort = new GtsCanvasPort(gtsPort);
      ports.put(gtsPort, newPort);
      canvas.addNode(newPort);
   }

   private void removePortFromCanvas(FXGtsPort gtsPort) {
      GtsCanvasPort canvasPort = ports.remove(gtsPort);
      canvas.removeNode(canvasPort);
   }


   public ExperimentCanvas getExperimentCanvas() {
      return canvas;
   }

   public GtsCanvasNode getGtsCanvasNode(FXGtsNode node) {
      return nodes.get(node);
   }

   public GtsCanvasPort getGtsCanvasPort(FXGtsPort port) {
      return ports.get(port);
   }

   public FXGtsType getModel() {
      return model;
   }

   /**
    * Resolves a port id to the canvas element that draws it. A null parent means a standalone
    * port, which maps to its own GtsCanvasPort. Otherwise the parent is tried first as a node,
    * then as a link, and the parent's own element is returned. For example, parent "n1" with port
    * "p0" returns n1's GtsCanvasNode if n1 has a port "p0". An unknown port or parent throws
    * IllegalArgumentException.
    */
   public Node getNode(GtsAdjacency.PortId portId) {
      if (portId.getParentId() == null) {
         // Standalone port
         FXGtsPort port = model.getPortById(portId.getPortId());
         if (port == null)
            throw new IllegalArgumentException(String.format("Could not find a port with id '%s' in type '%s'",
                  portId.getPortId(), model.getName()));
         return getGtsCanvasPort(port);
      } else {
         // port on node or link
         FXGtsNode node = model.getNodeById(portId.getParentId());
         if (node != null) {
            if (!node.getPorts().containsKey(portId.getPortId()))
               throw new IllegalArgumentException(String.format("Could not find a port with id '%s' in node '%s'",
                     portId.getPortId(), node.getId()));
            return getGtsCanvasNode(node);
         } else {
            FXGtsLink link = model.getLinkById(portId.getParentId());
            if (link != null) {
               if (!link.getPorts().containsKey(portId.getPortId()))
                  throw new IllegalArgumentException(
                        String.format("Could not find a port with id '%s' in link '%s'",
                              portId.getPortId(), link.getId()));
               return getGtsCanvasLink(link);
            } else {
               throw new IllegalArgumentException(
                     String.format("Could not find a node or link with id '%s' in type '%s'",
                           portId.getParentId(), model.getName()));
            }
         }
      }
   }

   public GtsCanvasLink getGtsCanvasLink(FXGtsLink link) {
      return links.get(link);
   }


}
