/*
 * A button at a link's center, labeled with the link id and styled as "link-center". It is placed
 * at the average center of the canvas nodes joined to the link's ports. The position is recomputed
 * when the button's own size changes, and when a joined node moves, through the listener the
 * binding attaches to that node.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Button;

public class GtsCanvasLink extends Button {
   private final FXGtsLink link;
   private final GtsTypeToCanvasBinding binding;
   private final static String LINK_CENTER_STYLECLASS = "link-center";

   public GtsCanvasLink(FXGtsLink link, GtsTypeToCanvasBinding binding) {
      this.link = link;
      this.binding = binding;

      textProperty().bind(link.idProperty());

      getStyleClass().add(LINK_CENTER_STYLECLASS);

      widthProperty().addListener(observable -> updatePosition());
      heightProperty().addListener(observable -> updatePosition());
   }

   /**
    * Averages the centers of the nodes reached through each port's adjacency record. Ports with no
    * record, or whose node has no canvas element, are skipped. For example, nodes centered at
    * (100,50) and (300,150) give (200,100). If no node counts, the button keeps its current
    * position, which also avoids dividing by zero.
    */
   void updatePosition() {
      double centerX = 0;
      double centerY = 0;

      int count = 0;

      for (FXGtsPort linkPort : link.getPorts().values()) {
         FXGtsType.NodeToLinkAdjacencyInfo ntlAdjInfo = (FXGtsType.NodeToLinkAdjacencyInfo) binding.getModel().getAdjacencyInfo(linkPort);
         GtsCanvasNode canvasNode = null;
         if (ntlAdjInfo != null) {
            canvasNode = binding.getGtsCanvasNode(ntlAdjInfo.getNode());
         }
         if (canvasNode != null) {
            centerX += NewLinkTarget.getCenterX(canvasNode);
            centerY += NewLinkTarget.getCenterY(canvasNode);
            count++;
         }
      }

      if (count == 0) {
         return;
      }

      centerX /= count;
      centerY /= count;

      NewLinkTarget.setCenterX(centerX, this);
      NewLinkTarget.setCenterY(centerY, this);
   }

   /**
    * A single shared instance, so the binding can remove exactly the listener it added to each
    * node.
    */
   private final InvalidationListener updatePositionListener = observable -> updatePosition();
   public InvalidationListener getUpdatePositionListener() {
      return updatePositionListener;
   }

   public FXGtsLink getGtsLink() {
      return link;
   }
}
