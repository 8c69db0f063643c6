/*
 * Turns one model adjacency record into a canvas link between two canvas elements that already
 * exist, finding both through the binding. A node-to-link record joins a node to its link's center
 * button. A ports record joins a node to a standalone port.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.scene.Node;

public class GtsCanvasAdjacency extends CanvasLink {

   private GtsCanvasAdjacency(Node nodeA, Node nodeB) {
      super(nodeA, nodeB);
   }

   /**
    * Both ends are looked up in the binding's maps, so the model objects must already be bound.
    * Any lookup that finds nothing passes null on to the constructor.
    */
   public static GtsCanvasAdjacency createGtsCanvasAdjacency(final FXGtsType.AdjacencyInfo info, GtsTypeToCanvasBinding binding) {
      if (info instanceof FXGtsType.NodeToLinkAdjacencyInfo) {
         FXGtsType.NodeToLinkAdjacencyInfo ntlInfo = (FXGtsType.NodeToLinkAdjacencyInfo) info;
         return new GtsCanvasAdjacency(
               binding.getGtsCanvasNode(ntlInfo.getNode()),
               binding.getGtsCanvasLink(ntlInfo.getLink())
         );
      } else if (info instanceof FXGtsType.PortsAdjacencyInfo) {
         FXGtsType.PortsAdjacencyInfo pInfo = (FXGtsType.PortsAdjacencyInfo) info;
         return new GtsCanvasAdjacency(
               binding.getGtsCanvasNode(pInfo.getNode()),
               binding.getGtsCanvasPort(pInfo.getStandalonePort())
         );
      }
      // Reached for any AdjacencyInfo subtype other than the two handled above.
      return null;
   }
}
