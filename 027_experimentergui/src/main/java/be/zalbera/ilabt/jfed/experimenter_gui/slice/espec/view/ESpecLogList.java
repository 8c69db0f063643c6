/*
 * Shows experiment-spec log entries in a list that auto-scrolls to the newest entry. By default it
 * shows the overall log from ESpecLogModel; when a state item is selected in the model, it swaps
 * to that item's own log list. Each row is an ESpecViewItem cell that binds its labels, status
 * indicator, log-size label and progress bar to the entry's properties. Left-clicking an execute
 * or Ansible step opens its live log. Right-clicking opens a context menu that calls
 * ExperimentController.rerunESpec with a (from, to) pair of steps, where null leaves that end
 * open. Because cells are reused, updateItem rebinds everything each time.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.view;

import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecLogItem;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecLogModel;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecStateItem;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.Nonnull;

public class ESpecLogList extends ListView<ESpecLogItem> {

    private final ExperimentController experimentController;

    public ESpecLogList(ExperimentController experimentController, ESpecLogModel eSpecLogModel) {
        this.experimentController = experimentController;
        setPrefHeight(100);

        setCellFactory(listView -> new ESpecViewItem());
        setItems(eSpecLogModel.getESpecLogItems());
        // keeps the newest log entry in view
        final ListChangeListener<ESpecLogItem> showLastItem = c -> {
            // A single change event can hold several batches, so next() is called until all are
            // consumed. Any added batch scrolls to the last index.
            while (c.next()) {
                if (c.wasAdded()) {
                    scrollTo(getItems().size() - 1);
                }
            }
        };
        getItems().addListener(showLastItem);
        // The auto-scroll listener is detached from the old list and attached to the new one.
        // Without this, additions to a list no longer on screen would keep scrolling the list that
        // is shown. The check compares identities, so reselecting the same item does nothing.
        eSpecLogModel.selectedESpecStateItemProperty().addListener((ChangeListener<ESpecStateItem>) (observable, oldValue, newValue) -> {
            if (oldValue != newValue) {
                getItems().removeListener(showLastItem);
                // Clearing the selection falls back to the overall log.
                if (newValue != null) {
                    setItems(newValue.getLogItems());
                } else {
                    setItems(eSpecLogModel.getESpecLogItems());
                }
                getItems().addListener(showLastItem);
                scrollTo(getItems().size() - 1);
            }
        });
    }

    /**
     * Because of super.bind, the binding is invalidated and a new Tooltip is built whenever a
     * different state item is set. A later change to that same item's human name does not trigger
     * a rebuild.
     */
    private static class TooltipBinding extends ObjectBinding<Tooltip> {
        @Nonnull
        private final ObjectProperty<ESpecStateItem> item;

        public TooltipBinding(@Nonnull ObjectProperty<ESpecStateItem> item) {
            super.bind(item);
            this.item = item;
        }

        @Override
        protected Tooltip computeValue() {
            if (item.get() != null) {
                return new Tooltip("Occured during state " + item.get().getHumanName());
            } else {
                return new Tooltip("Occured during null state ");
            }
        }
    }

    /**
     * Builds a fresh Tooltip from the current text each time the bound string changes.
     */
    private static class TooltipStringBinding extends ObjectBinding<Tooltip> {
        @Nonnull
        private final StringProperty text;

        public TooltipStringBinding(@Nonnull StringProperty text) {
            super.bind(text);
            this.text = text;
        }

        @Override
        protected Tooltip computeValue() {
            return new Tooltip(text.get());
        }
    }

    /**
     * The widgets are built once per cell and reused for whatever entry the ListView assigns to
     * it.
     */
    private class ESpecViewItem extends ListCell<ESpecLogItem> {
        private final HBox hbox;
        private final TaskStatusIndicator taskStatusIndicator;
        private final Label textLabel;
        private final Label statusLabel;
        private final Label logDetailsLabel;
        private final ProgressBar uploadProgressBar;
        private final ContextMenu contextMenu = new ContextMenu();
        /**
         * The menu items are shared across clicks; their actions are reassigned on each
         * right-click, so each one acts on the entry that was clicked.
         */
        private final MenuItem rerunSingle = new MenuItem("Re-run this step, on all involved nodes");
        private final MenuItem rerunFrom = new MenuItem("Re-run from this step, on all involved nodes");
        private final MenuItem rerunAll = new MenuItem("Re-run all steps on all nodes");
        private final MenuItem rerunBefore = new MenuItem("Re-run up to and including this step, on all involved nodes");

        public ESpecViewItem() {
            // Only rerunAll has an action at first; the other items get theirs when an execute
            // step is right-clicked.
            rerunAll.setOnAction(ae -> experimentController.rerunESpec(null, null));
            contextMenu.getItems().setAll(rerunSingle, rerunFrom, rerunBefore, rerunAll);
            hbox = new HBox();
            hbox.setSpacing(5);
            taskStatusIndicator = new TaskStatusIndicator();
            taskStatusIndicator.setPrefHeight(16);
            taskStatusIndicator.setPrefWidth(16);
            textLabel = new Label();
            statusLabel = new Label();
            statusLabel.setStyle("-fx-text-fill: darkgrey;");
            logDetailsLabel = new Label("");
            logDetailsLabel.setStyle("-fx-text-fill: darkgrey; -fx-font-scale: 0.75;");

            uploadProgressBar = new ProgressBar();

            hbox.getChildren().addAll(taskStatusIndicator, textLabel, statusLabel, logDetailsLabel, uploadProgressBar);
            // These start hidden. Binding managed to visible means a hidden node takes no space in
            // the HBox.
            logDetailsLabel.setVisible(false);
            uploadProgressBar.setVisible(false);
            logDetailsLabel.managedProperty().bind(logDetailsLabel.visibleProperty());
            uploadProgressBar.managedProperty().bind(uploadProgressBar.visibleProperty());
            setGraphic(hbox);
        }

        /**
         * The handler reacts only to MOUSE_CLICKED. A primary click opens the live-log dialog, if
         * there is one, owned by the clicked node when the event source is a Node. A secondary
         * click rebuilds the full menu around this entry's step and shows it at the pointer.
         */
        private EventHandler<Event> createExecuteStepOnMouseClickedHandler(ESpecLogItem item) {
            return e -> {
                MouseEvent mouseEvent = (MouseEvent) e;
                if (e.getEventType() != MouseEvent.MOUSE_CLICKED) {
                    return;
                }
                if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                    if (item.getLimitedLiveLog() != null) {
                        final Dialog logDialog = LimitedLiveLogPanel.createAsDialog((e.getSource() instanceof Node) ? ((Node) e.getSource()) : null, item.getLimitedLiveLog());
                        logDialog.show();
                    }
                } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    // Passing the same step as both start and end re-runs just that step.
                    rerunSingle.setOnAction(ae -> experimentController.rerunESpec(item.getEspecStep(), item.getEspecStep()));
                    rerunFrom.setOnAction(ae -> experimentController.rerunESpec(item.getEspecStep(), null));
                    rerunAll.setOnAction(ae -> experimentController.rerunESpec(null, null));
                    // A null start with this step as the end re-runs everything from the beginning
                    // through this step.
                    rerunBefore.setOnAction(ae -> experimentController.rerunESpec(null, item.getEspecStep()));
                    contextMenu.getItems().setAll(rerunSingle, rerunFrom, rerunBefore, rerunAll);
                    contextMenu.show(ESpecViewItem.this, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            };
        }

        /**
         * For other steps, a primary click does nothing. A secondary click cuts the menu down to
         * rerunAll, which also removes the step-specific entries left by an earlier execute-step
         * click.
         */
        private EventHandler<Event> createNonExecuteStepOnMouseClickedHandler(ESpecLogItem item) {
            return e -> {
                MouseEvent mouseEvent = (MouseEvent) e;
                if (e.getEventType() != MouseEvent.MOUSE_CLICKED) {
                    return;
                }
                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    contextMenu.getItems().setAll(rerunAll);
                    contextMenu.show(ESpecViewItem.this, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            };
        }

        @Override
        protected void updateItem(ESpecLogItem item, boolean empty) {
            super.updateItem(item, empty);
            // Visibility is unbound first because JavaFX throws if a bound property is set. This
            // lets the non-empty branch rebind it and the empty branch call setVisible.
            logDetailsLabel.visibleProperty().unbind();
            uploadProgressBar.visibleProperty().unbind();
            if (!empty) {

                // Each update creates a new TooltipBinding, and bind replaces the previous one, so
                // the tooltip follows the current entry's state item.
                textLabel.tooltipProperty().bind(new TooltipBinding(item.eSpecStateItemProperty()));
                textLabel.textProperty().bind(item.textProperty());
                statusLabel.textProperty().bind(item.statusTextProperty());
                taskStatusIndicator.statusProperty().bind(item.statusProperty());
                taskStatusIndicator.setVisible(true);
                // The label appears only when the log size is above zero; for example, 2048 shows
                // "(log size = 2048 bytes)".
                logDetailsLabel.visibleProperty().bind(item.logByteSizeProperty().greaterThan(0));
                logDetailsLabel.textProperty().bind(item.logByteSizeProperty().asString("(log size = %d bytes)"));
                uploadProgressBar.progressProperty().bind(item.progressProperty());
                // The bar is shown only for progress strictly above 0.0, so a progress of 0 hides
                // it.
                uploadProgressBar.visibleProperty().bind(item.progressProperty().greaterThan(0.0));

                // execute and ansible steps get a clickable log view and the full re-run menu
                final EventHandler<MouseEvent> installClickHandler = mouseEvent -> {
                    if ((item.getEspecStep() instanceof ExecuteSpec) || (item.getEspecStep() instanceof AnsiblePlaybookSpec)) {
                        setOnMouseClicked(ESpecViewItem.this.createExecuteStepOnMouseClickedHandler(item));
                        setCursor(Cursor.HAND);
                    } else {
                        setOnMouseClicked(ESpecViewItem.this.createNonExecuteStepOnMouseClickedHandler(item));
                        setCursor(null);
                    }
                };
                setOnMouseEntered(installClickHandler);
                installClickHandler.handle(null);
            } else {
                // For an empty cell, the text, tooltip, cursor and mouse handlers are cleared so a
                // reused blank cell shows nothing and does not act on its previous entry.
                textLabel.textProperty().unbind();
                textLabel.setText("");
                textLabel.tooltipProperty().unbind();
                textLabel.setTooltip(null);
                statusLabel.textProperty().unbind();
                statusLabel.setText("");
                taskStatusIndicator.setVisible(false);
                setOnMouseEntered(null);
                setOnMouseClicked(null);
                setCursor(null);
                // These visibilities were unbound at the top of updateItem, so plain setVisible
                // calls are allowed here.
                logDetailsLabel.setVisible(false);
                uploadProgressBar.setVisible(false);
            }
        }
    }
}
