package be.zalbera.ilabt.jfed.ui.javafx.util;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * A label for a remark in a form or dialog: its text preceded by a blue "info" glyph. Usable from FXML.
 */
public class InformationLabel extends Label {
    public InformationLabel() {
        this("");
    }

    public InformationLabel(String text) {
        super(text);
        Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.INFO_CIRCLE);
        glyph.setColor(Color.STEELBLUE);
        setGraphic(glyph);
        getStyleClass().add("information-label");
    }
}
