package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Dialog around {@link SelectDiskImageController} (the node properties dialog's "Select..." disk image button):
 * its result is the disk image string to store for the node (name, URN or URL as the controller decides), or
 * nothing when cancelled. Call {@link #setResource(Resource)} with the node's resource before showing it.
 */
public class SelectDiskImageDialog extends Dialog<String> {
    @Nonnull
    private final SelectDiskImageController controller;

    @Inject
    public SelectDiskImageDialog(@Nonnull GuiceFXMLUtil guiceFXMLUtil) {
        final GuiceFXMLUtil.Result<?, SelectDiskImageController> result = guiceFXMLUtil.createFromFXML(SelectDiskImageController.class);
        this.controller = result.getController();

        setTitle("Select Disk Image");
        setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.HDD_ALT, Color.BLACK));
        getDialogPane().setContent(result.getRoot());
        setResizable(true);

        ButtonType selectDiskImageButtonType = new ButtonType("Select Disk Image", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(selectDiskImageButtonType, ButtonType.CANCEL);
        setResultConverter(buttonType -> (buttonType == selectDiskImageButtonType) ? controller.getDiskImageString() : null);
    }

    public void setResource(@Nonnull Resource resource) {
        controller.setResource(resource);
    }
}
