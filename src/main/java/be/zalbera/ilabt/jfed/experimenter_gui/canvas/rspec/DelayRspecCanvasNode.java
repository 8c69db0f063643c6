/*
 * Draws a delay node like an ordinary RSpec node but restyled with an orange background and a
 * bridge icon.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;

import javafx.scene.image.Image;

public class DelayRspecCanvasNode extends RspecCanvasNode {
    public DelayRspecCanvasNode(DelayRspecNode node, TestbedInfoSource testbedInfoSource, JFedGuiConfig config) {
        super(node, testbedInfoSource, config);
        setStyle("-fx-background-color: orange;");
        // This runs after the super constructor, so the bridge image replaces whatever type icon
        // was set there.
        getTypeImageView().setImage(new Image(RspecCanvasNode.class.getResource("/images/bridge.png").toString()));
    }

    /**
     * The return type is narrowed so that callers get a DelayRspecNode without casting.
     */
    @Override
    public DelayRspecNode getRspecNode() {
        return (DelayRspecNode) super.getRspecNode();
    }
}
