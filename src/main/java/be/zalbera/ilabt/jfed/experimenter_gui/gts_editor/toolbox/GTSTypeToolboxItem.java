/*
 * Toolbox entry labelled Type that adds a type definition to the canvas model at the drop point.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GTSTypeToolboxItem extends GTSToolboxItem {

	public GTSTypeToolboxItem() {
		
		super("type", "Type",
				new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-type-definition.png").toExternalForm()),
				new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-type-definition.png").toExternalForm()));
	}

	@Override
	public void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location) {
		canvas.getModelEditor().addTypeDefinition(location);
	}

	@Override
	public int getWeight() {
		// Weight 5 is above the host, OFX (1), external network (3) and port (4) entries, so an
		// ascending sort puts this entry after them.
		return 5;
	}
}
