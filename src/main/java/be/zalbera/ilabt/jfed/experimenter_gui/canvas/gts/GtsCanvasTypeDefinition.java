/*
 * Canvas item for a type that is a definition; it shows the type's name next to the icon from the
 * 32 image folder.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.scene.image.Image;

public class GtsCanvasTypeDefinition extends GtsCanvasType {

    public GtsCanvasTypeDefinition(FXGtsType type) {
        super(type);

        textProperty().bind(type.nameProperty());

        setImage(new Image(GtsCanvasTypeDefinition.class.getResource("/images/gts_types/32/gts-type-definition.png").toExternalForm()));
    }

}
