/*
 * Shows a modal JavaFX dialog that lists the experiment's parts whose state is not UNALLOCATED,
 * DELETING or DELETED, sorted by name, each with a checkbox that starts ticked and an expiration
 * column. The constructor fills that list before injecting the FXML, because initialize binds the
 * table to it and sizes the table from its length. A shared count of ticked rows keeps the release
 * button disabled while nothing is selected. showDialog blocks until the dialog closes and passes
 * the ticked parts to the controller's stop method.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.InformationLabel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;

public class TerminateSliceDialog extends VBox {
    private final Window parentWindow;
    private final Dialog<Collection<ExperimentPart>> dialog;
    private final Slice slice;
    private final Experiment experiment;
    private final ExperimentController experimentController;
    /**
     * Number of rows currently ticked. Each TerminableExperimentPart adds one when created, since
     * it starts ticked, and its listener adjusts the count on every toggle. The release button is
     * disabled while the count is 0.
     */
    private final IntegerProperty selectedAuthoritesCount = new SimpleIntegerProperty();

    @FXML
    private TableView<TerminableExperimentPart> authoritiesTableView;
    @FXML
    private TableColumn<TerminableExperimentPart, Boolean> selectionTableColumn;
    @FXML
    private TableColumn<TerminableExperimentPart, String> nameTableColumn;
    @FXML
    private TableColumn<TerminableExperimentPart, Instant> expirationTableColumn;
    @FXML
    private InformationLabel sliceTerminationLabel;

    private final ObservableList<TerminableExperimentPart> terminateableResources;

    TerminateSliceDialog(Window parentWindow, ExperimentController experimentController) {
        this.parentWindow = parentWindow;
        this.experimentController = experimentController;
        this.experiment = experimentController.getExperiment();
        this.slice = experiment.getSlice();

        // The list must be filled before injectFXML runs, since initialize reads it. toCollection
        // returns this same list, so the stream adds into it rather than making a new one.
        terminateableResources = FXCollections.observableArrayList();
        experimentController.getExperiment().getParts().stream()
                .filter(part ->
                        part.getState() != InternalState.UNALLOCATED && part.getState() != InternalState.DELETED && part.getState() != InternalState.DELETING
                )
                .map(TerminableExperimentPart::new)
                .collect(Collectors.toCollection(() -> terminateableResources));
        // Rows are ordered by part name before the table ever sees them.
        terminateableResources.sort(Comparator.comparing(terminableExperimentPart -> terminableExperimentPart.getExperimentPart().getName()));
        FXMLUtil.injectFXML(this);

        DialogPane dialogPane = new DialogPane();
        dialogPane.setHeaderText("Terminate Experiment");
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.STOP, Color.RED));
        dialogPane.setContent(this);
        ButtonType releaseResourcesButtonType = new ButtonType("Release resources", ButtonBar.ButtonData.OK_DONE);
        dialogPane.getButtonTypes().setAll(releaseResourcesButtonType, ButtonType.CANCEL);

        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setDialogPane(dialogPane);
        dialog.setTitle("Terminate Experiment");

        // CANCEL yields null, which showAndWait turns into an empty Optional. Any other button
        // yields a set of the ticked parts, so a part appears at most once.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.CANCEL) {
                return null;
            }
            return terminateableResources.stream().filter(TerminableExperimentPart::getTerminateRequested)
                    .map(TerminableExperimentPart::getExperimentPart).collect(Collectors.toSet());
        });

        Node terminateButton = dialog.getDialogPane().lookupButton(releaseResourcesButtonType);
        // The binding tracks the counter live. With three rows, unticking all three brings it to 0
        // and disables the button; ticking any one enables it again.
        terminateButton.disableProperty().bind(selectedAuthoritesCount.isEqualTo(0));
    }

    /**
     * initialize is called from {@link FXMLUtil#injectFXML(Object)}.
     */
    @FXML
    private void initialize() {
        // The two text columns share the table width left after the checkbox column, less 2
        // pixels, split 60/40. For a 402-wide table with a 50-wide checkbox column, 350 remains:
        // name gets 210 and expiration 140.
        DoubleBinding dividableWidth = authoritiesTableView.widthProperty().subtract(selectionTableColumn.widthProperty()).subtract(2);
        nameTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.6));
        expirationTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.4));

        // The preferred height is 26 plus 25 per row, so three parts give 101 and the table fits
        // its rows without extra space.
        authoritiesTableView.setItems(terminateableResources);
        //noinspection IntegerMultiplicationImplicitCastToLong
        authoritiesTableView.setPrefHeight(26 + terminateableResources.size() * 25);

        // The checkbox edits the row's own property directly, so ticking fires that row's listener
        // and updates the selection count.
        selectionTableColumn.setCellValueFactory(t -> t.getValue().terminateRequestedProperty());
        selectionTableColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectionTableColumn));

        nameTableColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getExperimentPart().getName()));

        expirationTableColumn.setCellValueFactory(t -> t.getValue().getExperimentPart().expirationTimeProperty());
        // Cells are reused as the table scrolls, so an empty row or a missing expiration must
        // clear the text explicitly. Otherwise, the instant is shown in the system default time
        // zone.
        expirationTableColumn.setCellFactory(t -> new TableCell<TerminableExperimentPart, Instant>() {
            @Override
            protected void updateItem(Instant date, boolean empty) {
                super.updateItem(date, empty);
                if (date == null || empty) {
                    setText(null);
                } else {
                    setText(DateTimeUtils.DATE_HOUR_MINUTES_SECONDS_FORMATTER.format(LocalDateTime.ofInstant(date, ZoneId.systemDefault())));
                }
            }
        });

        // This check runs only when assertions are enabled. Otherwise a null expiration date
        // reaches LocalDateTime.ofInstant.
        assert slice.getExpirationDate() != null;
        sliceTerminationLabel.setText(
                String.format("While all resources can be released from your experiment '%s', the experiment container itself (slice) must expire to be invalidated. This will happen at %s.",
                        slice.getName(), DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(LocalDateTime.ofInstant(slice.getExpirationDate(), ZoneId.systemDefault()))));
    }

    public void showDialog() {
        // Cancel becomes an empty list, so stop is called only when the user confirmed with at
        // least one part selected.
        Collection<ExperimentPart> partsToTerminate = dialog.showAndWait().orElse(Collections.emptyList());
        if (!partsToTerminate.isEmpty()) {
            experimentController.stop(partsToTerminate);
        }
    }

    /**
     * Table row pairing an experiment part with its "terminate" checkbox state. It is an inner
     * class so it can update the dialog's selection counter.
     */
    private class TerminableExperimentPart {
        private final ExperimentPart experimentPart;
        private final BooleanProperty terminateRequested = new SimpleBooleanProperty(true);

        private TerminableExperimentPart(ExperimentPart experimentPart) {
            // Counts this row at construction because terminateRequested starts true. The listener
            // calls get(), which revalidates the property, so every later change fires it again
            // and the count stays in step.
            selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() + 1);
            terminateRequested.addListener((InvalidationListener) observable -> {
                if (terminateRequested.get()) {
                    selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() + 1);
                } else {
                    selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() - 1);
                }
            });
            this.experimentPart = experimentPart;
        }

        /**
         * Read by the result converter to pick the parts to stop.
         */
        public boolean getTerminateRequested() {
            return terminateRequested.get();
        }

        public BooleanProperty terminateRequestedProperty() {
            return terminateRequested;
        }

        /**
         * Goes through the property, so the listener still updates the selection count.
         */
        public void setTerminateRequested(boolean terminateRequested) {
            this.terminateRequested.set(terminateRequested);
        }

        public ExperimentPart getExperimentPart() {
            return experimentPart;
        }
    }
}
