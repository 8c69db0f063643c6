/*
 * Supplies the toolbox entry with the id "gts" and the label "GTS", using one cloud image for both
 * the toolbox icon and the drag image, and passes each drop point on to the canvas editor's
 * addGeantTestbedType.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.impl;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

/**
 * Toolbox item that adds a GEANT Testbeds Service (GTS) topology to the RSpec where it is dropped.
 */
public class GeantTestbedToolboxItem extends ToolboxItem {

    public GeantTestbedToolboxItem() {
        super("gts", "GTS",
                new Image(ImageUtil.class.getResource("/images/gts-cloud.png").toExternalForm()),
                new Image(ImageUtil.class.getResource("/images/gts-cloud.png").toExternalForm()));
    }

    /**
     * The cast expects an EditableExperimentCanvas; any other canvas raises a ClassCastException.
     */
    @Override
    public void onAddedToCanvas(AbstractEditableCanvas canvas, Point2D location) {
        ((EditableExperimentCanvas) canvas).getEditor().addGeantTestbedType(location);
    }

    @Override
    public int getWeight() {
        // Weight 10 places this item between the channel item (20) and the address pool item (5);
        // items with equal weight are ordered by label, ignoring case.
        return 10;
    }
}
