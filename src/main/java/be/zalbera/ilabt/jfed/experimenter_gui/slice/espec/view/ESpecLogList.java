/*
 * Shows experiment-spec log items as a list whose cells bind to each item's status, text, status
 * text, log size and upload progress. The list starts on the model's full log and switches to the
 * selected state item's own log items whenever the model's selection changes. An auto-scroll
 * listener moves along with each switch, so new items keep the view at the end. Each cell picks a
 * click handler from the step type of its item. Execute and Ansible steps open their live log on a
 * left click and offer step-range re-runs in a right-click menu, while other steps offer only a
 * full re-run, and all re-runs go to the experiment controller.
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

    // TODO this is ugly, now we need to pass this everywhere. Create a separate item cell factory instead of this?
    // Only needed for ESpecViewItem
    private final ExperimentController experimentController;

    public ESpecLogList(ExperimentController experimentController, ESpecLogModel eSpecLogModel) {
        this.experimentController = experimentController;

        setPrefHeight(100);

        // Using a cell factory here so we have control over every cell. This helps us custom the design.
        setCellFactory(listView -> new ESpecViewItem());

        setItems(eSpecLogModel.getESpecLogItems());
        // Scrolls to the last index after any change batch that added items, so the newest entry
        // stays in view; removals or permutations alone do not scroll.
        ListChangeListener<ESpecLogItem> showLastItem = c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    scrollTo(getItems().size() - 1);
                }
            }
        };
        getItems().addListener(showLastItem);

        // Show the filtered ESpecStateItem
        eSpecLogModel.selectedESpecStateItemProperty().addListener((observable, oldVal, newVal) -> {

            // Reference comparison: only a switch to a different state item object, or to or from
            // null, swaps the shown list.
            if (oldVal != newVal) {

                // The listener is removed while getItems still returns the old list; removing it
                // after setItems would leave it on the old list, which would then keep scrolling
                // this view whenever that list grows.
                getItems().removeListener(showLastItem);

                if (newVal != null) {
                    setItems(newVal.getLogItems());
                } else {
                    // No selection shows the whole log again.
                    setItems(eSpecLogModel.getESpecLogItems());
                }

                getItems().addListener(showLastItem);
                // Jumps to the end of the newly shown list at once, since the swap itself fires no
                // add event on that list.
                scrollTo(getItems().size() - 1);
            }
        });
    }

    /**
     * Cell the ListView reuses for different items over time; updateItem rebinds every control on
     * each call, and one context menu with its four entries is shared by all items this cell
     * shows.
     */
    private class ESpecViewItem extends ListCell<ESpecLogItem> {
        private final HBox hbox;

        private final TaskStatusIndicator taskStatusIndicator;
        private final Label textLabel;
        private final Label statusLabel;
        private final Label logDetailsLabel;
        private final ProgressBar uploadProgressBar;

        private final ContextMenu contextMenu = new ContextMenu();

        private final MenuItem rerunSingle = new MenuItem("Re-run this step, on all involved nodes");
        private final MenuItem rerunFrom = new MenuItem("Re-run from this step, on all involved nodes");
        private final MenuItem rerunAll = new MenuItem("Re-run all steps on all nodes");
        private final MenuItem rerunBefore = new MenuItem("Re-run up to and including this step, on all involved nodes");

        public ESpecViewItem() {
            // Only rerunAll gets an action up front because it needs no step; the other entries
            // get their actions in the execute-step click handler, from the item clicked.
            rerunAll.setOnAction(ae -> experimentController.rerunESpec(null, null));
            contextMenu.getItems().setAll(rerunSingle, rerunFrom, rerunBefore, rerunAll);

            hbox = new HBox();
            hbox.setSpacing(5);

            // TaskStatusIndicator from ui.status package
            taskStatusIndicator = new TaskStatusIndicator();
            taskStatusIndicator.setPrefHeight(16);
            taskStatusIndicator.setPrefWidth(16);

            textLabel = new Label();

            statusLabel = new Label();
            statusLabel.setStyle("-fx-text-fill: darkgrey;");

            logDetailsLabel = new Label("");
            logDetailsLabel.setStyle("-fx-text-fill: darkgrey; -fx-font-scale: 0.75;");

            uploadProgressBar = new ProgressBar();

            hbox.getChildren().addAll(
                    taskStatusIndicator,
                    textLabel,
                    statusLabel,
                    logDetailsLabel,
                    uploadProgressBar
            );

            logDetailsLabel.setVisible(false);
            uploadProgressBar.setVisible(false);
            // Binding managed to visible makes a hidden label or bar give up its space in the HBox
            // instead of leaving a gap.
            logDetailsLabel.managedProperty().bind(logDetailsLabel.visibleProperty());
            uploadProgressBar.managedProperty().bind(uploadProgressBar.visibleProperty());

            setGraphic(hbox);
        }

        /**
         * Builds the handler for Execute and Ansible steps, capturing the item so the menu actions
         * use the step shown when the handler was installed.
         */
        private EventHandler<Event> createExecuteStepOnMouseClickedHandler(ESpecLogItem item) {
            return e -> {
                MouseEvent mouseEvent = (MouseEvent) e;

                // Only MOUSE_CLICKED is acted on.
                if (e.getEventType() != MouseEvent.MOUSE_CLICKED) {
                    return;
                }

                if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                    // single click -> needs to open something to show the logs
                    if (item.getLimitedLiveLog() != null) {
                        // The dialog is anchored to the clicked node when the event source is one;
                        // otherwise null is passed.
                        Dialog logDialog = LimitedLiveLogPanel.createAsDialog(e.getSource() instanceof Node ? (Node)e.getSource() : null, item.getLimitedLiveLog());
                        logDialog.show();
                    }
                } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    // The entries pass start and end steps to rerunESpec: (step, step) for this
                    // step alone, (step, null) from it, (null, step) up to it, and (null, null)
                    // for all, matching their labels.
                    rerunSingle.setOnAction(ae -> experimentController.rerunESpec(item.getEspecStep(), item.getEspecStep()));

                    rerunFrom.setOnAction(ae -> experimentController.rerunESpec(item.getEspecStep(), null));

                    rerunAll.setOnAction(ae -> experimentController.rerunESpec(null, null));

                    rerunBefore.setOnAction(ae -> experimentController.rerunESpec(null, item.getEspecStep()));

                    // Menu contents are reset on every right click because the other handler may
                    // have cut the shared menu down to rerunAll.
                    contextMenu.getItems().setAll(rerunSingle, rerunFrom, rerunBefore, rerunAll);
                    contextMenu.show(ESpecViewItem.this, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            };
        }

        private EventHandler<Event> createNonExecuteStepOnMouseClickedHandler(ESpecLogItem item) {
            return e -> {
                MouseEvent mouseEvent = (MouseEvent) e;
                if (e.getEventType() != MouseEvent.MOUSE_CLICKED) {
                    return;
                }

                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    // Steps without logs only get the full re-run.
                    contextMenu.getItems().setAll(rerunAll);
                    contextMenu.show(ESpecViewItem.this, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            };
        }

        @Override
        protected void updateItem(ESpecLogItem item, boolean empty) {
            // super.updateItem runs first so the cell's item and empty state are current before
            // rebinding.
            super.updateItem(item, empty);

            // Unbind visibleProperty, may have been bound in another update cycle
            logDetailsLabel.visibleProperty().unbind();
            // Unbinding comes first because the empty branch calls setVisible, and JavaFX throws
            // when a bound property is set.
            uploadProgressBar.visibleProperty().unbind();

            if (!empty) {
                // The tooltip names the state item during which the log item was recorded, and is
                // rebuilt whenever the item's state item property changes.
                textLabel.tooltipProperty().bind(new TooltipBinding(item.eSpecStateItemProperty()));
                textLabel.textProperty().bind(item.textProperty());

                statusLabel.textProperty().bind(item.statusTextProperty());

                taskStatusIndicator.statusProperty().bind(item.statusProperty());

                taskStatusIndicator.setVisible(true); // TODO if not always visible, move this to the if-statements

                // Only show if the byte size of the log is > 0
                logDetailsLabel.visibleProperty().bind(item.logByteSizeProperty().greaterThan(0));
                // For example, a log of 2048 bytes shows "(log size = 2048 bytes)", and the label
                // is hidden while the size is 0.
                logDetailsLabel.textProperty().bind(item.logByteSizeProperty().asString("(log size = %d bytes)"));

                uploadProgressBar.progressProperty().bind(item.progressProperty());
                // Only show if there is at least one part successfully uploaded
                uploadProgressBar.visibleProperty().bind(item.progressProperty().greaterThan(0.0));

                // The click handler is chosen when the item is set and on mouse enter, from the step
                // type. Only Execute and Ansible steps open the log dialog and offer the step-range
                // re-runs.
                final EventHandler<MouseEvent> installClickHandler = mouseEvent -> {
                    // The mouse event argument is never read, which is what lets the handler be
                    // called directly with null below.
                    if (item.getEspecStep() instanceof ExecuteSpec || item.getEspecStep() instanceof AnsiblePlaybookSpec) {
                        // On mouse enter, check out the type
                        setOnMouseClicked(createExecuteStepOnMouseClickedHandler(item));
                        setCursor(Cursor.HAND);
                    } else {
                        // This section handles everything but execute and Ansible steps
                        // As only Execute and Ansible steps have logs at this time.
                        setOnMouseClicked(createNonExecuteStepOnMouseClickedHandler(item));
                        setCursor(null);
                    }
                };
                setOnMouseEntered(installClickHandler);
                // Installs the handler right away so a click works even before the mouse has
                // entered the cell after this update.
                installClickHandler.handle(null);
            } else {
                // Empty cells drop the text, tooltip and status text bindings, and clear handlers
                // and cursor, so a reused blank row shows nothing and ignores clicks.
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

                logDetailsLabel.setVisible(false);
                uploadProgressBar.setVisible(false);
            }
        }
    }

    /**
     * Wraps a string property as a tooltip value, building a new Tooltip from the current text
     * each time the binding is recomputed after a change.
     */
    private static class TooltipStringBinding extends ObjectBinding<Tooltip> {
        @Nonnull
        private final StringProperty text;

        public TooltipStringBinding(@Nonnull StringProperty text) {
            bind(text);

            this.text = text;
        }

        @Override
        protected Tooltip computeValue() {
            return new Tooltip(text.get());
        }
    }

    private static class TooltipBinding extends ObjectBinding<Tooltip> {
        @Nonnull
        private final ObjectProperty<ESpecStateItem> item;

        public TooltipBinding(@Nonnull ObjectProperty<ESpecStateItem> item) {
            // bind invalidates this binding when the state item property changes, so computeValue
            // runs again on the next read; a change to the state item's own human name does not
            // trigger it.
            bind(item);

            this.item = item;
        }

        @Override
        protected Tooltip computeValue() {
            if (item.get() != null) {
                return new Tooltip("Occured during state " + item.get().getHumanName());
            }
            // With no state item set, a tooltip is still returned, naming a null state.
            return new Tooltip("Occured during null state ");
        }
    }
}
