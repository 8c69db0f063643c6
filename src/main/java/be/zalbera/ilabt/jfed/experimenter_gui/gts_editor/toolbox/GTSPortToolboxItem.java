/*
 * Toolbox entry labelled External Port that adds a port node to the canvas model at the point
 * where it is dropped.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GTSPortToolboxItem extends GTSToolboxItem {

	private static final String PORT_PREFIX = "p";

	public GTSPortToolboxItem() {

		// If an image resource is absent, getResource returns null, so toExternalForm throws and
		// the item cannot be built.
		super("port", "External Port",
				new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-port.png").toExternalForm()),
				new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-port.png").toExternalForm()));
	}

	@Override
	public void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location) {
		canvas.getModelEditor().addPort(location);
	}

	@Override
	public int getWeight() {
		return 4;
	}
}
