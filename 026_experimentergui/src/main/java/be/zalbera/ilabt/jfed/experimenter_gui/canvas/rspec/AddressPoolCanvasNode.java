/*
 * Shows an address pool from the RSpec model as a canvas node with a fixed icon. Its label and
 * component manager id follow the model one way, and its position is kept in step in both
 * directions.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.TestbedAwareCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;

import javafx.scene.image.Image;

public class AddressPoolCanvasNode extends TestbedAwareCanvasNode {
	private final FXAddressPool addressPool;

	public AddressPoolCanvasNode(FXAddressPool addressPool, TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
		super(testbedInfoSource, config);
		// The path starts with a slash, so it is resolved from the classpath root and not from the
		// package of ImageUtil.
		setImage(new Image(ImageUtil.class.getResource("/images/node_types/32/addresspool.png").toExternalForm()));
		this.addressPool = addressPool;
		this.textProperty().bind(addressPool.clientIdProperty());
		// This is a one-way binding, so setting componentManagerId directly while it is bound
		// throws in JavaFX.
		this.componentManagerId.bind(addressPool.componentManagerIdProperty());
		// The binding is bidirectional, so dragging the node writes the new editor coordinates
		// back into the address pool, and moving them in the model moves the node.
		this.layoutXProperty().bindBidirectional(addressPool.editorXProperty());
		this.layoutYProperty().bindBidirectional(addressPool.editorYProperty());
	}

	public FXAddressPool getAddressPool() {
		return addressPool;
	}
}
