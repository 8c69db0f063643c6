package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.scene.image.Image;

/**
 * Item to make external network objects while editing a topology in the editor.
 */
public class GTSExternalNetworkToolboxItem extends ToolboxItem {
    public GTSExternalNetworkToolboxItem() {
        // The icon is loaded from the classpath at construction; a missing resource makes the
        // constructor throw.
        super("External Network", new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-network.png").toExternalForm()), 0);
    }
}
