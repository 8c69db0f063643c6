/*
 * Shows one standalone model port on the canvas, in the same way GtsCanvasNode shows a node. It
 * uses a fixed port icon, binds its label to the port id, binds its position both ways to the
 * editor coordinates, and reports its center as a link endpoint.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsPort;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GtsCanvasPort extends CanvasNode implements NewLinkTarget {
   private final FXGtsPort port;

   public GtsCanvasPort(FXGtsPort port) {
      this.port = port;
      textProperty().bind(port.idProperty());
      layoutXProperty().bindBidirectional(port.editorXProperty());
      layoutYProperty().bindBidirectional(port.editorYProperty());
      setImage(new Image(GtsCanvasPort.class.getResource("/images/gts_types/64/gts-port.png").toExternalForm()));
   }

   public FXGtsPort getPort() {
      return port;
   }

   @Override
   public Point2D getCenterPosition() {
      return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
   }
}
