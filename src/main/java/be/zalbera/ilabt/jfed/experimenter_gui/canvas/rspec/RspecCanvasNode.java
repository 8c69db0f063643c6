/*
 * Shows an RSpec node as an image on the editor canvas and keeps it in step with the node model
 * through property bindings. Its id and label follow the client id, its position is bound both
 * ways to the node's editor coordinates, and its image is reloaded when the resource class
 * changes. It also serves as an endpoint for new links.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.NewLinkTarget;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.TestbedAwareCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.geometry.Point2D;

import javax.annotation.Nonnull;

public class RspecCanvasNode extends TestbedAwareCanvasNode implements NewLinkTarget {

	private final FXRspecNode node;

	public RspecCanvasNode(@Nonnull FXRspecNode node, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedGuiConfig config) {
		super(testbedInfoSource, config);
		assert (node != null);
		this.node = node;
		setImage(ImageUtil.getRspecNodeImage(config, node, ImageSize.SMALL));

		idProperty().bind(node.clientIdProperty());
		textProperty().bind(node.clientIdProperty());
		layoutXProperty().bindBidirectional(node.editorXProperty());
		layoutYProperty().bindBidirectional(node.editorYProperty());

		// Shifting by minus half the size centres the image on layoutX/layoutY, so the editor
		// coordinates give the node's centre; for example, a 40x30 node at (100,50) spans x 80 to
		// 120 and y 35 to 65.
		translateXProperty().bind(widthProperty().multiply(-0.5));
		translateYProperty().bind(heightProperty().multiply(-0.5));

		// When both editor coordinates are negative and the Flack X is not, the Flack position is
		// copied in; because layout is bound both ways, this also moves the canvas node.
		if(node.getEditorX()<0 && node.getEditorY()<0 && node.getFlackEditorX()>=0){
			node.setEditorX(node.getFlackEditorX());
			node.setEditorY(node.getFlackEditorY());
		}

		// refresh the image when the resource class changes
		node.resourceClassIdProperty().addListener(observable -> setImage(ImageUtil.getRspecNodeImage(config, this.node, ImageSize.SMALL)));

		componentManagerId.bind(node.componentManagerIdProperty());
	}

	@Nonnull
	public FXRspecNode getRspecNode(){
		return node;
	}

	@Override
	public Point2D getCenterPosition() {
		return new Point2D(NewLinkTarget.getCenterX(this), NewLinkTarget.getCenterY(this));
	}
}
