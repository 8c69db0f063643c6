/*
 * Toolbox entry labelled "OFX". Its icon comes from a classpath image resource that is resolved
 * through ImageUtil's class loader.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;

import javafx.scene.image.Image;

public class GTSOFXToolboxItem extends ToolboxItem {
    public GTSOFXToolboxItem() {
        super("OFX", new Image(ImageUtil.class.getResource("/images/gts_types/64/gts-ofx.png").toExternalForm()));
    }

}
