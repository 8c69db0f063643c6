/*
 * Toolbox entry labelled OFX that adds an OFX node to the canvas model at the drop point.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GTSOFXToolboxItem extends GTSToolboxItem {

	public static final String DEFAULT_IPV4_NETMASK = "255.255.255.0";
	
	public GTSOFXToolboxItem() {
		
		// The first image is shown in the toolbox label, the second while dragging.
		super("ofx", "OFX",
				new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-ofx.png").toExternalForm()),
				new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-ofx.png").toExternalForm()));
	}

	@Override
	public void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location) {
		canvas.getModelEditor().addOFX(location);
	}

	@Override
	public int getWeight() {
		// Ties with the host entry's weight, so compareTo returns 0 for that pair.
		return 1;
	}

}
