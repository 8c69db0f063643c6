/*
 * Displays per-link test results in a dialog, one table row per report, with the node, its link
 * peer, the interface, and pass or fail icons with measured values. The constructor copies the
 * reports, injects the FXML layout and wraps this pane in a dialog with a single Close button. The
 * FXML initialize method then wires the columns and sizing, and showDialog blocks until the dialog
 * is closed. Selecting a row opens a second dialog with that report's debug text.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob.LinkTestReport;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.InformationLabel;

import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;

public class LinkTestDialog extends VBox {

    /**
     * Owner of the dialog when not null; with null the dialog is created without an owner.
     */
    @Nullable
    private final Window parentWindow;

    private final Dialog<Void> dialog;

    @Nonnull
    private final ObservableList<LinkTestReport> reports = FXCollections.observableArrayList();

    @Nonnull
    private DialogsFactory dialogFactory;

    @FXML
    private TableView<LinkTestReport> linkTestTableView;

    @FXML
    private TableColumn<LinkTestReport, String> nodeTableColumn;

    @FXML
    private TableColumn<LinkTestReport, String> linkToTableColumn;

    @FXML
    private TableColumn<LinkTestReport, String> ifaceTableColumn;

    @FXML
    private TableColumn<LinkTestReport, Pair<Boolean,String>> connectivityTableColumn;

    @FXML
    private TableColumn<LinkTestReport, Pair<Boolean,String>> speedHeaderColumn;

    @FXML
    private TableColumn<LinkTestReport, Pair<Boolean,String>> bwTableColumn;

    @FXML
    private TableColumn<LinkTestReport, Pair<Boolean,String>> linkSpeedTableColumn;

    @FXML
    private TableColumn<LinkTestReport, Number> expectedSpeedColumn;

    @FXML
    private InformationLabel sliceTerminationLabel;



    LinkTestDialog(@Nullable Window parentWindow, @Nonnull List<LinkTestReport> reports) {
        this.parentWindow = parentWindow;
        // Copied before FXML injection, so the list already holds the reports when initialize
        // sizes the table from it.
        this.reports.addAll(reports);
        FXMLUtil.injectFXML(this);


        DialogPane dialogPane = new DialogPane();

        dialogPane.setHeaderText("Link Test Results");
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.STETHOSCOPE, Color.BLUE));
        dialogPane.setContent(this);
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

        dialog = new Dialog<>();
        if (parentWindow!=null) {
            dialog.initOwner(parentWindow);
        }

        dialog.setDialogPane(dialogPane);

        dialog.setTitle("Link Test Results");
        dialog.setResizable(true);


    }

    @FXML
    private void initialize() {
        // Sum of the three fixed column widths, read once here and not bound, so later resizing of
        // those columns does not change it.
        double lastColumnWidth = connectivityTableColumn.getWidth() + ifaceTableColumn.getWidth() + speedHeaderColumn.getWidth();

        // Width left for the two name columns is the table width minus the fixed columns minus 5;
        // for example 800 - 300 - 5 = 495, so each name column gets 247.5.
        DoubleBinding dividableWidth = linkTestTableView
                .widthProperty()
                .subtract(lastColumnWidth)
                .subtract(5);

        nodeTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.5));
        linkToTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.5));


        linkTestTableView.setItems(reports);

        // Header of 26 plus 25 per row; for example 4 reports give 126.
        linkTestTableView.setPrefHeight(26 + reports.size()*25);

        // These two columns bind to the endpoints' client id properties, so a changed id shows in
        // the table; the other columns wrap snapshot values in new properties and do not follow
        // later changes.
        nodeTableColumn.setCellValueFactory(cellData -> cellData.getValue().getFrom().clientIdProperty());
        linkToTableColumn.setCellValueFactory(cellData -> cellData.getValue().getTo().clientIdProperty());

        ifaceTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getIfaceDevName()));

        // Connectivity carries no text, so its cell shows only the icon.
        connectivityTableColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(new Pair<>(cellData.getValue().isConnectivityOk(), null) ) );
        // The number is turned into text by string concatenation, so the cell shows it as Java
        // prints it.
        bwTableColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(new Pair<>(cellData.getValue().isThroughputOk(),""+cellData.getValue().getActualThroughput_mbps()) ) );
        expectedSpeedColumn.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getExpectedLinkSpeed_mbps()) );
        linkSpeedTableColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(new Pair<>(cellData.getValue().isLinkSpeedSettingOk(), ""+cellData.getValue().getActualLinkSpeedSetting_mbps() ) ) );

        connectivityTableColumn.setCellFactory(col -> new SummaryTableCell());
        bwTableColumn.setCellFactory(col -> new SummaryTableCell());
        linkSpeedTableColumn.setCellFactory(col -> new SummaryTableCell());

        // Fires only when the selection changes, so clicking the already selected row again does
        // not reopen the debug text.
        linkTestTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldSelected, newSelected) -> {
            if (newSelected!=null) {
                JFDialogs.create()
                        .owner(getScene().getWindow())
                        .message(newSelected.getDebug())
                        .showInformation();
            }
        });
    }

    /**
     * Blocks until the user closes the dialog.
     */
    public void showDialog() {
        dialog.showAndWait();
    }

    /**
     * Renders a pass or fail pair: the boolean picks a green thumbs-up or red thumbs-down icon,
     * and the string, possibly null, is the label text.
     */
    private static class SummaryTableCell extends TableCell<LinkTestReport, Pair<Boolean,String>> {
        /**
         * One label per cell, reused for every row the cell is recycled for.
         */
        private final Label summaryLabel;

        private SummaryTableCell() {
            this.summaryLabel = new Label();
        }

        @Override
        public void updateItem(Pair<Boolean,String> item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows clear the graphic, so a recycled cell does not keep a previous row's
            // icon.
            if (empty) {
                setGraphic(null);
            } else {
                summaryLabel.setGraphic(item.getKey() ? GlyphUtils.createSmallGlyph(FontAwesome.Glyph.THUMBS_UP, Color.GREEN) : GlyphUtils.createSmallGlyph(FontAwesome.Glyph.THUMBS_DOWN, Color.RED));
                summaryLabel.setText(item.getValue());
                setGraphic(summaryLabel);
            }
        }
    }
}
