/*
 * Canvas item for a type instance; it shows the instance id with the type's name in brackets.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts;

import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.scene.image.Image;

public class GtsCanvasTypeInstance extends GtsCanvasType {

    public GtsCanvasTypeInstance(FXGtsType type) {
        super(type);

        // The name is read once, when the item is built, so only the id part follows later
        // changes. For example, id "t1" and name "Box" give "t1 [Box]".
        textProperty().bind(type.idProperty().concat(" ["+type.getName()+"]"));

        setImage(new Image(GtsCanvasTypeInstance.class.getResource("/images/gts_types/32/gts-type-instance.png").toExternalForm()));
    }

}
