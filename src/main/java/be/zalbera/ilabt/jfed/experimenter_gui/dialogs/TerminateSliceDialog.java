/*
 * Builds a modal dialog for releasing an experiment's resources, with this VBox, loaded from FXML,
 * as its content. The table lists every experiment part whose state is not UNALLOCATED, DELETED or
 * DELETING, sorted by name, and each row has a checkbox that starts checked. A shared counter
 * tracks how many parts are checked, and the release button is disabled while that counter is
 * zero. showDialog blocks until the user answers, then passes the checked parts to the experiment
 * controller's stop method.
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
     * Number of rows whose terminateRequested flag is true. It is kept up to date by each
     * TerminableExperimentPart, both when the row is created and whenever the user toggles its
     * flag.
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
    
    /**
     * Filled and sorted in the constructor before the FXML is injected, because initialize binds
     * the table to this list and sizes the table from its length.
     */
    private final ObservableList<TerminableExperimentPart> terminateableResources;
    
    /**
     * Wraps one experiment part together with its checkbox flag. It is an inner class so that it
     * can update the outer counter.
     */
    private class TerminableExperimentPart { // TODO: make public?
        private final ExperimentPart experimentPart;
        
        private final BooleanProperty terminateRequested = new SimpleBooleanProperty(true);
        
        private TerminableExperimentPart(ExperimentPart experimentPart) {
            // The flag starts at true, so each new wrapper immediately adds one to the counter.
            selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() + 1);
            terminateRequested.addListener(observable -> {
                // Reading the value here also revalidates the property, which this invalidation
                // listener needs in order to be notified of the next toggle.
                if (terminateRequested.get()) {
                    selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() + 1);
                } else {
                    selectedAuthoritesCount.setValue(selectedAuthoritesCount.getValue() - 1);
                }
            });
            this.experimentPart = experimentPart;
        }
        
        public boolean getTerminateRequested() {
            return terminateRequested.get();
        }
        
        public BooleanProperty terminateRequestedProperty() {
            return terminateRequested;
        }
        
        public void setTerminateRequested(boolean terminateRequested) {
            this.terminateRequested.set(terminateRequested);
        }
        
        public ExperimentPart getExperimentPart() {
            return experimentPart;
        }
    }
    
    TerminateSliceDialog(Window parentWindow, ExperimentController experimentController) {
        this.parentWindow = parentWindow;
        this.experimentController = experimentController;
        experiment = experimentController.getExperiment();
        slice = experiment.getSlice();
        terminateableResources = FXCollections.observableArrayList();
        // Parts that are unallocated, already deleted, or being deleted are left out, so they
        // cannot be chosen for termination.
        experimentController.getExperiment().getParts().stream()
                .filter(part ->
                        part.getState() != InternalState.UNALLOCATED &&
                        part.getState() != InternalState.DELETED &&
                        part.getState() != InternalState.DELETING
                )
                .map(experimentPart -> new TerminableExperimentPart(experimentPart))
                .forEach(terminateableResources::add);
        terminateableResources.sort(Comparator.comparing(terminableExperimentPart -> terminableExperimentPart.getExperimentPart().getName()));
        
        // Must come after the list is built and the slice is set, since the FXML initialize method
        // uses both.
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
        
        // Cancel maps to null, which makes showAndWait return an empty Optional. Any other button
        // returns the set of checked parts.
        dialog.setResultConverter((ButtonType button) -> {
            if (button == ButtonType.CANCEL) {
                return null;
            } else {
                return terminateableResources.stream()
                        .filter(TerminableExperimentPart::getTerminateRequested)
                        .map(TerminableExperimentPart::getExperimentPart)
                        .collect(Collectors.toSet());
            }
        });
        


        Node terminateButton = dialog.getDialogPane().lookupButton(releaseResourcesButtonType);
        // The release button is disabled whenever no row is checked.
        terminateButton.disableProperty().bind(selectedAuthoritesCount.isEqualTo(0));
        
    }
    
    @FXML
    private void initialize() {
        // Splits the table width, minus the checkbox column and 2 more pixels, between the name
        // and expiration columns in a 60/40 ratio. For example, with a 500-pixel table and a
        // 40-pixel checkbox column, 458 remains, giving 274.8 pixels for the name column and 183.2
        // for expiration.
        DoubleBinding dividableWidth = authoritiesTableView.widthProperty().subtract(selectionTableColumn.widthProperty()).subtract(2);
        nameTableColumn.prefWidthProperty().bind(dividableWidth.multiply(.6));
        expirationTableColumn.prefWidthProperty().bind(dividableWidth.multiply(.4));
        authoritiesTableView.setItems(terminateableResources);
        
        // The preferred height is 26 plus 25 per row, so three parts give 101.
        authoritiesTableView.setPrefHeight(26 + terminateableResources.size() * 25);
        
        // Returns the flag property itself, so clicking a checkbox writes back into the wrapper
        // and triggers its counting listener.
        selectionTableColumn.setCellValueFactory(cellData -> cellData.getValue().terminateRequestedProperty());
        selectionTableColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectionTableColumn));
        
        nameTableColumn.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper(cellData.getValue().getExperimentPart().getName()));
        
        expirationTableColumn.setCellValueFactory(cellData ->
                (cellData.getValue().getExperimentPart().expirationTimeProperty()));
        // Shows the part's expiration in the system default time zone, and leaves the cell blank
        // for empty rows or a null instant.
        expirationTableColumn.setCellFactory(column -> new TableCell<TerminableExperimentPart, Instant>() {
            @Override
            protected void updateItem(Instant date, boolean empty) {
                super.updateItem(date, empty);
                if (date == null || empty) {
                    setText(null);
                } else {
                    setText(DateTimeUtils.DATE_HOUR_MINUTES_SECONDS_FORMATTER.format(
                            LocalDateTime.ofInstant(date, ZoneId.systemDefault())));
                }
            }
        });
        
        assert (slice.getExpirationDate() != null);
        // Explains that releasing the resources does not remove the slice, and shows the slice's
        // own expiration time in the local time zone.
        sliceTerminationLabel.setText(String.format(
                "While all resources can be released from your experiment '%s', " +
                        "the experiment container itself (slice) must expire to be invalidated. " +
                        "This will happen at %s.",
                slice.getName(),
                DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(LocalDateTime.ofInstant(slice.getExpirationDate(), ZoneId.systemDefault()))));
    }
    
    /**
     * Blocks until the dialog closes. Cancel and an empty selection both lead to an empty
     * collection, and in that case stop is not called.
     */
    public void showDialog() {
        Collection<ExperimentPart> partsToTerminate =  dialog.showAndWait().orElse(Collections.emptyList());
        if (partsToTerminate.isEmpty()==false)
            experimentController.stop(partsToTerminate);
    }
    
}
