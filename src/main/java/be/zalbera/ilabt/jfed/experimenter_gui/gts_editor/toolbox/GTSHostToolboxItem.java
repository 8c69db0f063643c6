/*
 * Toolbox entry labelled Host that adds a host node to the canvas model at the point where it is
 * dropped.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GTSHostToolboxItem extends GTSToolboxItem {

	public GTSHostToolboxItem() {
		
		super("host", "Host",
				new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-node.png").toExternalForm()),
				new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-node.png").toExternalForm()));
	}

	@Override
	public void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location) {
		canvas.getModelEditor().addHost(location);
	}

	@Override
	public int getWeight() {
		// Lowest weight, shared with the OFX entry, so both sort first and compareTo treats them
		// as equal.
		return 1;
	}

}
