package be.zalbera.ilabt.jfed.ui.javafx;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

/**
 * A button that shows only a graphic (an icon glyph or image), without text or button background: used as a small
 * action icon inside table rows and forms.
 */
public class ImageButton extends Button {
    public ImageButton(Node graphic) {
        super(null, graphic);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setStyle("-fx-background-color: transparent; -fx-padding: 2;");
        setFocusTraversable(false);
    }
}
