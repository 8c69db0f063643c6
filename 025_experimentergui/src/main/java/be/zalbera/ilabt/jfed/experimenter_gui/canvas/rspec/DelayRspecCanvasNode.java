/*
 * Canvas element for a delay node: it runs the normal RspecCanvasNode setup, then overrides the
 * background to orange and swaps the type icon for the bridge image.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;

import javafx.scene.image.Image;

import javax.annotation.Nonnull;

/**
 * canvas element representing a delay node, shown as a bridge
 */
public class DelayRspecCanvasNode extends RspecCanvasNode {
    public DelayRspecCanvasNode(@Nonnull DelayRspecNode node, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedGuiConfig config) {
        super(node, testbedInfoSource, config);
        this.setStyle("-fx-background-color: orange;");

        // The icon is resolved on the classpath; if the resource is missing, getResource returns
        // null and construction fails with NullPointerException.
        this.getTypeImageView().setImage(new Image(RspecCanvasNode.class.getResource("/images/bridge.png").toString()));
    }

    @Override
    @Nonnull
    public DelayRspecNode getRspecNode() {
        // The constructor only accepts a DelayRspecNode, and that node is what it passes to super.
        return (DelayRspecNode) super.getRspecNode();
    }
}
