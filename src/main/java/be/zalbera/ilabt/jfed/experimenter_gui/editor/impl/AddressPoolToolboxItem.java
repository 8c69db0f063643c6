/*
 * Supplies the toolbox entry with the id "addresspool", the label "Address pool" and two icons,
 * and passes the drop point on to the canvas editor's addAddressPool.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.impl;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

/**
 * Toolbox item that adds a pool of public IPv4 addresses to the RSpec where it is dropped.
 */
public class AddressPoolToolboxItem extends ToolboxItem {

    public AddressPoolToolboxItem() {
        // The 64-pixel icon is shown in the toolbox and the 32-pixel icon is used while dragging;
        // if either resource is missing, getResource returns null and toExternalForm throws.
        super("addresspool", "Address pool",
                new Image(ImageUtil.class.getResource("/images/node_types/64/addresspool.png").toExternalForm()),
                new Image(ImageUtil.class.getResource("/images/node_types/32/addresspool.png").toExternalForm()));
    }

    /**
     * The cast expects an EditableExperimentCanvas; any other canvas raises a ClassCastException.
     */
    @Override
    public void onAddedToCanvas(AbstractEditableCanvas canvas, Point2D location) {
        ((EditableExperimentCanvas) canvas).getEditor().addAddressPool(location);
    }

    @Override
    public int getWeight() {
        // Weight 5 sorts this item after the GTS item (10) and the channel item (20).
        return 5;
    }
}
