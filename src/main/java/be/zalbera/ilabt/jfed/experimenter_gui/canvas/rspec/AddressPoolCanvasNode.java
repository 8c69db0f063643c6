/*
 * Canvas element for an address pool. It shows the fixed pool icon and follows the pool's client
 * id and component manager id through one-way bindings. Its position is bound both ways to the
 * pool's editor coordinates, so dragging the element updates the model and model changes move the
 * element.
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

        this.setImage(new Image(ImageUtil.class.getResource("/images/node_types/32/addresspool.png").toExternalForm()));
        this.addressPool = addressPool;

        // A one-way bind, so the label can't be set directly while bound; edit the pool's client
        // id instead.
        this.textProperty().bind(addressPool.clientIdProperty());
        this.componentManagerId.bind(addressPool.componentManagerIdProperty());


        //position
        layoutXProperty().bindBidirectional(addressPool.editorXProperty());
        layoutYProperty().bindBidirectional(addressPool.editorYProperty());
        //undo the translation which was used to make layout work when placing the node in the center instead of top-left
        translateXProperty().bind(widthProperty().multiply(-0.5));
        translateYProperty().bind(heightProperty().multiply(-0.5));
    }

    public FXAddressPool getAddressPool() {
        return addressPool;
    }
}
