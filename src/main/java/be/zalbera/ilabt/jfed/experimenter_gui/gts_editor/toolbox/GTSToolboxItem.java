package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;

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

public abstract class GTSToolboxItem extends Label implements Comparable<GTSToolboxItem>{

	@FXML protected ImageView imageView;
	private final Image dragImage;

	/**
	 * A single shared instance is used because JavaFX rejects a second DataFormat with the same
	 * identifier.
	 */
	private static DataFormat GTS_DATA_FORMAT =
			new DataFormat("jfed/gts-toolbox-item");

	public GTSToolboxItem(String id, String text, Image image, Image dragImage) {
		setId(id);

		URL location = ToolboxItem.class.getResource("ToolboxItem.fxml");
		// This is checked only when assertions are enabled.
		assert(location != null);
		FXMLLoader fxmlLoader = new FXMLLoader(location, null);
		// This label is both the FXML root and its controller, so load() injects imageView into
		// this object.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			// The IOException is wrapped so constructors need not declare it.
			throw new RuntimeException(e);
		}

		setText(text);

		// This must run after load(), because imageView is null until the FXML has been read.
		imageView.setImage(image);

		this.dragImage = dragImage;
	}

	/**
	 * Copies text and both images from another item under a new id, passing the same Image
	 * objects.
	 */
	public GTSToolboxItem(String newId, GTSToolboxItem item) {
		this(newId, item.getText(),
				item.getImageView().getImage(),
				item.getDragImage());
	}

	public static DataFormat getDragDataFormat() {
		return GTS_DATA_FORMAT;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Image getDragImage() {
		return dragImage;
	}

	@Override
	public String toString() {
		return "ToolboxItem{" +
				"imageView=" + imageView +
				'}';
	}

	/**
	 * Method that is called when this toolbox item is dropped on the canvas. The result should be that this item is added to the model on the given canvas.
	 * @param canvas The canvas where this item is dropped on.
	 * @param location The point on the canvas where the item is dropped.
	 */
	public abstract void onAddedToCanvas(EditableGTSCanvas canvas, Point2D location);

	public abstract int getWeight();

	@Override
	public int compareTo(@Nonnull GTSToolboxItem o) {
		// Orders by ascending weight, so a lower weight sorts earlier and equal weights compare as
		// 0.
		return this.getWeight() - o.getWeight();
	}
}
