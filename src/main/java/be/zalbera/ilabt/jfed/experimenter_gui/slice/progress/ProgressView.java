/*
 * Shows progress items as a list in which each cell holds a status indicator, a text label and a
 * status label, all bound to that item's properties. Registering an item appends it, and a list
 * listener scrolls to the last row whenever items are added, so the newest entry stays visible.
 * Cells are recycled: each update rebinds a cell to its new item, and an empty update clears it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.progress;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import javafx.collections.ListChangeListener;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;

/**
 * Shows list of ongoing/latest operations.
 */
public class ProgressView extends ListView<ProgressItem> {

    public ProgressView() {
        setPrefHeight(100);
        // Every cell builds its own controls once; updateItem only changes what they are bound to.
        setCellFactory(progressItemListView -> new ProgressViewItem());
        getItems().addListener((ListChangeListener<ProgressItem>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    // The view scrolls to the last index, not to the added item. For example, if 3
                    // items become 4, it calls scrollTo(3).
                    scrollTo(getItems().size() - 1); //scroll to last item
                }
            }
        });
    }

    /**
     * @param progressItem the item to add.
     */
    public void registerProgressViewItem(ProgressItem progressItem) {
        getItems().add(progressItem);
    }


    /**
     * The graphic is built once in the constructor and set permanently.
     */
    private static class ProgressViewItem extends ListCell<ProgressItem> {
        private final HBox hbox = new HBox();
        private final TaskStatusIndicator taskStatusIndicator;
        private final Label textLabel;
        private final Label statusLabel;

        public ProgressViewItem() {
            super();
            hbox.setSpacing(5.0);
            taskStatusIndicator = new TaskStatusIndicator();
            taskStatusIndicator.setPrefHeight(16.0);
            taskStatusIndicator.setPrefWidth(16.0);
            textLabel = new Label();
            statusLabel = new Label();
            statusLabel.setStyle("-fx-text-fill: darkgrey;"); //TODO: do not hardcode color here
            hbox.getChildren().addAll(taskStatusIndicator, textLabel, statusLabel);
            setGraphic(hbox);
        }

        @Override
        protected void updateItem(ProgressItem progressItem, boolean empty) {
            super.updateItem(progressItem, empty);
            if (!empty) {
                // A bind replaces any binding left over from the item this recycled cell showed
                // before.
                textLabel.textProperty().bind(progressItem.textProperty());
                statusLabel.textProperty().bind(progressItem.statusProperty());
                taskStatusIndicator.statusProperty().bind(progressItem.progressProperty());
                taskStatusIndicator.setVisible(true);
                // The click handler is chosen on hover, so a details handler set on the item after
                // the cell was filled is picked up on the next mouse-enter. With no handler,
                // clicks are cleared and the cursor is reset.
                setOnMouseEntered(mouseEvent -> {
                    if (progressItem.getOnDetailsView() != null) {
                        setOnMouseClicked(progressItem.getOnDetailsView());
                        setCursor(Cursor.HAND);
                    } else {
                        setOnMouseClicked(null);
                        setCursor(null);
                    }
                });
            } else { // empty item
                // The labels are unbound before setText, because setting a bound property throws.
                textLabel.textProperty().unbind();
                textLabel.setText("");
                statusLabel.textProperty().unbind();
                statusLabel.setText("");
                taskStatusIndicator.setVisible(false);
                setOnMouseClicked(null);
                setCursor(null);
            }
        }
    }
}
