package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.scene.image.Image;

/**
 * Item to make port objects while editing a topology in the editor.
 */
public class GTSPortToolboxItem extends ToolboxItem {
    public GTSPortToolboxItem() {
        // The icon is loaded from the classpath at construction; a missing resource makes this
        // throw.
        super("External Port", new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-port.png").toExternalForm()), 0);
    }
}
