/*
 * Builds a vertical widget for one state item: a main button bound to the item's name and status,
 * above a row of sub-buttons for the item's child items. Each button keeps its CSS status class in
 * step with its own item through a status listener. Clicking any button passes that button's own
 * item to one optional click handler. Children present at construction get sub-buttons at once,
 * and children added later get them through a list listener.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.view;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecStateItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ESpecStateButton extends VBox {
	private final ESpecStateItem eSpecStateItem;
	private final Button mainButton;
	private final HBox extraButtonsBox;

	private @Nullable ClickedHandler onClickedHandler;

	public interface ClickedHandler {
		void onStateClicked(ESpecStateItem eSpecStateItem);
	}

	public ESpecStateButton(@Nonnull ESpecStateItem eSpecStateItem) {
		this.eSpecStateItem = eSpecStateItem;

		mainButton = createBaseButton(eSpecStateItem);
		// The substatus class is picked once here from whether children exist; the listener below
		// switches it to with-substatus when the first child arrives.
		mainButton.getStyleClass().add(eSpecStateItem.getChildren().isEmpty()?"without-substatus":"with-substatus");

		extraButtonsBox = new HBox();
		extraButtonsBox.setMaxWidth(Double.MAX_VALUE);

		VBox.setVgrow(mainButton, Priority.ALWAYS);
		VBox.setVgrow(extraButtonsBox, Priority.ALWAYS);

		getChildren().addAll(mainButton, extraButtonsBox);

		// Only additions are handled. The listener is attached before the loop below creates
		// buttons for the children already present.
		eSpecStateItem.getChildren().addListener((ListChangeListener<ESpecStateItem>)c -> {
			while(c.next()) {
				if (c.wasAdded()) {
					for (ESpecStateItem i : c.getAddedSubList()) {
						addSubButton(i);
						// update base button style class if needed
						if ( (!eSpecStateItem.getChildren().isEmpty()) &&
								mainButton.getStyleClass().contains("without-substatus")) {
							// Removing before adding keeps exactly one of the two substatus
							// classes on the main button.
							mainButton.getStyleClass().remove("without-substatus");
							mainButton.getStyleClass().add("with-substatus");
						}
					}
				}
			}
		});

		// create sub buttons
		for (ESpecStateItem child: eSpecStateItem.getChildren()) {
			addSubButton(child);
		}
	}

	public void setOnClickedHandler(@Nullable ClickedHandler onClickedHandler) {
		this.onClickedHandler = onClickedHandler;
	}

	/**
	 * The item passed may be a child item rather than this widget's own item, because sub-buttons
	 * call this with their own item.
	 */
	public void fireOnClickedHandler(@Nonnull ESpecStateItem eSpecStateItem) {
		// default handler does nothing
		if (onClickedHandler != null)
			onClickedHandler.onStateClicked(eSpecStateItem);
	}

	public Button createBaseButton(ESpecStateItem eSpecStateItem) {
		final Button res = new Button();
		res.getStylesheets().add(this.getClass().getResource("espec-state-item.css").toExternalForm());
		res.getStyleClass().addAll("especState");

		res.textProperty().bind(eSpecStateItem.humanNameProperty());
		// The listener only fires on later changes, so the call below applies the current status
		// once at creation.
		eSpecStateItem.statusProperty().addListener((observable, oldValue, newValue) -> {
			updateStatus(newValue, res);
		});
		updateStatus(eSpecStateItem.getStatus(), res);

		res.setMaxWidth(Double.MAX_VALUE);

		res.setOnAction(event -> {
			fireOnClickedHandler(eSpecStateItem);
		});

		return res;
	}

	public void addSubButton(ESpecStateItem eSpecStateItem) {
		final Button subButton = createBaseButton(eSpecStateItem);
		// Sub-buttons always get with-substatus, whether or not their own item has children.
		subButton.getStyleClass().add("with-substatus");
		extraButtonsBox.getChildren().add(subButton);
	}

	/**
	 * Removes every status class except the matching one, then adds the matching one if absent.
	 * For RUNNING on a target that has future: future, fail and success are removed and running is
	 * added. Any other status removes all four and adds none.
	 */
	public void updateStatus(ESpecStateItem.ESpecStateStatus status, Control target) {
		List<String> oldStyleClasses = new ArrayList<>(Arrays.asList("future", "running", "fail", "success"));
		List<String> newStyleClasses = new ArrayList<>();

		switch (status) {
			case FAILURE: oldStyleClasses.remove("fail");    newStyleClasses.add("fail");    break;
			case FUTURE:  oldStyleClasses.remove("future");  newStyleClasses.add("future");  break;
			case SUCCESS: oldStyleClasses.remove("success"); newStyleClasses.add("success"); break;
			case RUNNING: oldStyleClasses.remove("running"); newStyleClasses.add("running"); break;
		}
		target.getStyleClass().removeAll(oldStyleClasses);

		// prevent double-adding a class
		newStyleClasses.removeAll(target.getStyleClass());
		target.getStyleClass().addAll(newStyleClasses);
	}
}
