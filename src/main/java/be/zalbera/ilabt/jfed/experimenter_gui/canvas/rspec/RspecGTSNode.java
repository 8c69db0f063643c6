/*
 * Draws a GEANT testbed type as a cloud image on the canvas, labelled with its name, with its
 * position bound both ways to the model's editor coordinates. It offers its centre as a target for
 * new links.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.CanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class RspecGTSNode extends CanvasNode implements NewLinkTarget {

	private final FXGeantTestbedType gtt;

	public RspecGTSNode(FXGeantTestbedType gtt) {
		this.gtt =gtt;
		setImage(new Image(ImageUtil.class.getResource("/images/gts-cloud.png").toExternalForm()));
		textProperty().bind(gtt.nameProperty());
		layoutXProperty().bindBidirectional(gtt.editorXProperty());
		layoutYProperty().bindBidirectional(gtt.editorYProperty());
		
		// As with the other canvas nodes, this translation centres the image on the bound editor
		// coordinates.
		translateXProperty().bind(widthProperty().multiply(-0.5));
		translateYProperty().bind(heightProperty().multiply(-0.5));
	}
	
	public FXGeantTestbedType getGeantTestbedType() {
		return gtt;
	}

	@Override
	public Point2D getCenterPosition() {
		return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
	}
}
