package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.AbstractEditableCanvas;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;

import javax.annotation.Nonnull;

/**
 * An item of the RSpec editor's toolbox (a node type, a channel, a GTS cloud, an address pool).
 * It is dragged onto the canvas; the drag carries its id in {@link #getDragDataFormat()}, and the
 * drop calls {@link #onAddedToCanvas}. Items sort by descending weight, then by text.
 */
public abstract class ToolboxItem extends Label implements Comparable<ToolboxItem> {
    /** One shared instance: JavaFX refuses a second DataFormat with the same identifier. */
    private static final DataFormat DRAG_DATA_FORMAT = new DataFormat("jfed/rspec-toolbox-item");

    @FXML
    protected ImageView imageView;
    private final Image dragImage;

    protected ToolboxItem(@Nonnull String id, String text, Image image, Image dragImage) {
        setId(id);
        URL location = ToolboxItem.class.getResource("ToolboxItem.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location, null);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        setText(text);
        imageView.setImage(image);
        this.dragImage = dragImage;
    }

    public static DataFormat getDragDataFormat() {
        return DRAG_DATA_FORMAT;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Image getDragImage() {
        return dragImage;
    }

    /**
     * Called when this item is dropped on the canvas: adds the matching element to the canvas's model.
     *
     * @param canvas   the canvas the item was dropped on (the RSpec editor's EditableExperimentCanvas)
     * @param location the drop point in canvas coordinates
     */
    public abstract void onAddedToCanvas(AbstractEditableCanvas canvas, Point2D location);

    /** Higher weights come first in the toolbox. */
    public abstract int getWeight();

    @Override
    public int compareTo(@Nonnull ToolboxItem o) {
        int result = Integer.compare(o.getWeight(), getWeight());
        if (result == 0) {
            result = String.valueOf(getText()).compareToIgnoreCase(String.valueOf(o.getText()));
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + ", text=" + getText() + '}';
    }
}
