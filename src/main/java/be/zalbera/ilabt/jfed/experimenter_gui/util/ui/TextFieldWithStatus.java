/*
 * Lays out a text field that takes up the extra width of the row, followed by a status glyph. A
 * listener on the status property keeps the glyph's icon, color and visibility in step with the
 * status. The text accessors go straight to the inner field. The tooltip with the reason is set on
 * its own, apart from the status.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/** A text field followed by a mark telling whether its value is valid (with the reason as tooltip). */
public class TextFieldWithStatus extends HBox {
    /**
     * NONE hides the mark, OK shows a green check and ERROR shows a red cross.
     */
    public enum Status { NONE, OK, ERROR }

    private final TextField textField = new TextField();
    private final Glyph statusGlyph = new Glyph("FontAwesome", FontAwesome.Glyph.CHECK);
    private final Tooltip tooltip = new Tooltip();
    private final ObjectProperty<Status> status = new SimpleObjectProperty<>(this, "status", Status.NONE);

    public TextFieldWithStatus() {
        super(4);
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textField, Priority.ALWAYS);
        // Removing the upper bound on width lets the field take all the width the row gives it
        // under the ALWAYS grow priority.
        textField.setMaxWidth(Double.MAX_VALUE);
        getChildren().addAll(textField, statusGlyph);
        status.addListener((obs, o, n) -> showStatus(n));
        // The listener reacts only to changes, so the starting NONE state is applied here by hand
        // to hide the glyph.
        showStatus(Status.NONE);
    }

    private void showStatus(Status s) {
        // For NONE only the visibility changes; the icon and color of the last shown status stay
        // set while hidden.
        statusGlyph.setVisible(s != Status.NONE);
        if (s == Status.OK) {
            statusGlyph.setIcon(FontAwesome.Glyph.CHECK);
            statusGlyph.setColor(Color.GREEN);
        } else if (s == Status.ERROR) {
            statusGlyph.setIcon(FontAwesome.Glyph.TIMES);
            statusGlyph.setColor(Color.RED);
        }
    }

    public Status getStatus() {
        return status.get();
    }

    public void setStatus(Status value) {
        status.set(value);
    }

    public ObjectProperty<Status> statusProperty() {
        return status;
    }

    /** The reason shown when hovering the status mark; empty removes it. */
    public void setStatusDetailString(String detail) {
        tooltip.setText(detail);
        // A null or empty detail uninstalls the tooltip, so hovering the mark then shows nothing.
        if (detail == null || detail.isEmpty()) {
            Tooltip.uninstall(statusGlyph, tooltip);
        } else {
            Tooltip.install(statusGlyph, tooltip);
        }
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public StringProperty textProperty() {
        return textField.textProperty();
    }

    public TextField getTextField() {
        return textField;
    }
}
