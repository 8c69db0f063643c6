/*
 * Shows an RSpec wireless channel on the canvas with a fixed image, labelled with its component
 * name and moved together with the channel's editor coordinates.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.TestbedAwareCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import javafx.scene.image.Image;

public class RspecChannelCanvasNode extends TestbedAwareCanvasNode {

	
	private final FXRspecChannel channel;

	public RspecChannelCanvasNode(FXRspecChannel channel, TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
		super(testbedInfoSource, config);
		this.channel =channel;
		setImage(new Image(ImageUtil.class.getResource("/images/wireless-channel.png").toExternalForm()));
		textProperty().bind(channel.componentNameProperty());
		layoutXProperty().bindBidirectional(channel.editorXProperty());
		layoutYProperty().bindBidirectional(channel.editorYProperty());
		
		// The half-size translation makes the stored editor coordinates the channel's centre point
		// rather than its top-left corner, matching how node positions are kept.
		translateXProperty().bind(widthProperty().multiply(-0.5));
		translateYProperty().bind(heightProperty().multiply(-0.5));
		
		componentManagerId.bind(channel.componentManagerIdProperty());
	}
	
	public FXRspecChannel getChannel() {
		return channel;
	}
	
}
