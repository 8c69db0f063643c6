/*
 * Toolbox entry that, on a drop, adds an external network node at the drop point and keeps it only
 * if the canvas's configuration step returns true.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class GTSExternalNetworkToolboxItem extends GTSToolboxItem {

	public GTSExternalNetworkToolboxItem() {
		
		super("external-network", "External Network",
				new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-network.png").toExternalForm()),
				new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-network.png").toExternalForm()));
	}

	@Override
	public void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location) {
		FXGtsExternalNetwork externalNetwork = canvas.getModelEditor().addExternalInterface(location);
		boolean success = canvas.onConfigureExternalDomainPressed(externalNetwork);
		// On false the node just added is removed, so a failed configuration leaves no new node in
		// the model.
		if (!success) {
			canvas.getModelEditor().removeNode(externalNetwork);
		}
	}

	@Override
	public int getWeight() {
		// Sorts after the host and OFX entries (1) and before the port entry (4).
		return 3;
	}

}
