package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.scene.image.Image;

/**
 * Item to make node objects while editing a topology in the editor.
 */
public class GTSHostToolboxItem extends ToolboxItem {
    public GTSHostToolboxItem() {
        // The icon is loaded from the classpath at construction; a missing resource makes this
        // throw.
        super("Host", new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-node.png").toExternalForm()), 0);
    }
}
