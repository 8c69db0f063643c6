/*
 * One spinner and one glyph are stacked, and the status listener maps each status to which of them
 * is visible and to the glyph's icon and colour.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.status;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/** A small icon showing the state of a task: nothing, a spinner, or a success/warning/failure mark. */
public class TaskStatusIndicator extends StackPane {
    public enum Status { INACTIVE, BUSY, SUCCESS, WARNING, FAILED }

    private final ObjectProperty<Status> status = new SimpleObjectProperty<>(this, "status", Status.INACTIVE);
    /**
     * -1 is JavaFX's indeterminate progress, a spinner with no amount.
     */
    private final ProgressIndicator busy = new ProgressIndicator(-1);
    private final Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.CHECK);

    public TaskStatusIndicator() {
        getStyleClass().add("task-status-indicator");
        busy.setMaxSize(16, 16);
        getChildren().addAll(busy, glyph);
        // The listener fires only on a change, so setting the same status again does nothing.
        status.addListener((obs, o, n) -> show(n));
        // The initial INACTIVE is not a change, so it is applied here by hand to hide both
        // children.
        show(Status.INACTIVE);
    }

    /**
     * For INACTIVE and BUSY the glyph keeps its last icon, which does not matter because it is
     * hidden.
     */
    private void show(Status s) {
        busy.setVisible(s == Status.BUSY);
        glyph.setVisible(s == Status.SUCCESS || s == Status.WARNING || s == Status.FAILED);
        if (s == Status.SUCCESS) {
            glyph.setIcon(FontAwesome.Glyph.CHECK);
            glyph.setColor(Color.GREEN);
        } else if (s == Status.WARNING) {
            glyph.setIcon(FontAwesome.Glyph.WARNING);
            glyph.setColor(Color.ORANGE);
        } else if (s == Status.FAILED) {
            glyph.setIcon(FontAwesome.Glyph.TIMES);
            glyph.setColor(Color.RED);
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
}
