/*
 * Shows one model node on the canvas and keeps the two in step. Its label is bound one way to the
 * node id. Its layout position is bound both ways to the model's editor coordinates, so a drag on
 * the canvas moves the model and a model change moves the icon. The icon depends on the node's
 * runtime class. As a link endpoint it reports its center, which links use to place their ends and
 * centers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsNode;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsOfx;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsCanvasNode extends CanvasNode implements NewLinkTarget{
   private static final Logger LOG = LoggerFactory.getLogger(GtsCanvasNode.class);

   protected final FXGtsNode node;

   /**
    * The instanceof checks run in order and the first match picks the icon. A node of any other
    * class keeps no image and only logs an error, so it still appears with its label.
    */
   public GtsCanvasNode(FXGtsNode node) {
      this.node = node;
      textProperty().bind(node.idProperty());
      layoutXProperty().bindBidirectional(node.editorXProperty());
      layoutYProperty().bindBidirectional(node.editorYProperty());

      if (node instanceof FXGtsOfx) {
         setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-ofx.png").toExternalForm()));
      } else if (node instanceof FXGtsExternalNetwork) {
         setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-network.png").toExternalForm()));
      } else if (node instanceof FXGtsHost) {
         setImage(new Image(GtsCanvasNode.class.getResource("/images/gts_types/64/gts-node.png").toExternalForm()));
      } else {
         LOG.error("Unexpected node type: {}", node.getClass().getName());
      }

   }

   public FXGtsNode getNode() {
      return node;
   }

   @Override
   public Point2D getCenterPosition() {
      // Computed from this element's own geometry by the shared NewLinkTarget helpers.
      // GtsCanvasLink.updatePosition averages these centers.
      return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
   }
}
