/*
 * Shows the per-link results of a link test in a modal dialog. The constructor copies the reports
 * and loads the FXML layout into this VBox. It then places the VBox as the content of a DialogPane
 * that has only a Close button. The FXML initialize binds the column widths, sizes the table by
 * report count and maps each report field to a column. Three columns draw a thumbs-up or
 * thumbs-down glyph with an optional value through SummaryTableCell.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.InformationLabel;

import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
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

/**
 * Creates the dialog for the LinkTest functionality
 */
public class LinkTestDialog extends VBox {

	/**
	 * When null, the dialog gets no owner window.
	 */
	@Nullable
	private final Window parentWindow;
	private final Dialog<Void> dialog;
	@Nonnull
	private final ObservableList<TestLinksJob.LinkTestReport> reports = FXCollections.observableArrayList();
	@FXML
	private TableView<TestLinksJob.LinkTestReport> linkTestTableView;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, String> nodeTableColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, String> linkToTableColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, Pair<Boolean, String>> connectivityTableColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, Pair<Boolean, String>> speedHeaderColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, Pair<Boolean, String>> bwTableColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, Pair<Boolean, String>> linkSpeedTableColumn;
	@FXML
	private TableColumn<TestLinksJob.LinkTestReport, Number> expectedSpeedColumn;
	@FXML
	private InformationLabel sliceTerminationLabel;


	LinkTestDialog(@Nullable Window parentWindow, @Nonnull List<TestLinksJob.LinkTestReport> reports) {
		this.parentWindow = parentWindow;
		// The reports are added before the FXML injection so the list is already full when
		// initialize reads its size.
		this.reports.addAll(reports);

		FXMLUtil.injectFXML(this);

		DialogPane dialogPane = new DialogPane();
		dialogPane.setHeaderText("Link Test Results");
		dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.STETHOSCOPE, Color.BLUE));
		dialogPane.setContent(this);

		// Close is the only button; the Dialog<Void> produces no result value.
		dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

		dialog = new Dialog<>();
		if (parentWindow != null)
			dialog.initOwner(parentWindow);
		dialog.setDialogPane(dialogPane);
		dialog.setTitle("Link Test Results");
	}

	@SuppressWarnings("Duplicates")
	@FXML
	private void initialize() {
		// width taken by the fixed-width columns
		double lastColumnWidth = connectivityTableColumn.getWidth() + speedHeaderColumn.getWidth();

		// The two name columns share what is left of the table width. Example: a table 800 wide
		// with fixed columns of 100 and 150 leaves 800 − 250 − 5 = 545, so each name column gets
		// 272.5. The fixed widths are read once here and are not bound.
		DoubleBinding dividableWidth = linkTestTableView.widthProperty()
				.subtract(lastColumnWidth)
				.subtract(5);  // small extra margin
		nodeTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.5));
		linkToTableColumn.prefWidthProperty().bind(dividableWidth.multiply(0.5));

		// Height example: 3 reports give 26 + 3 × 25 = 101.
		linkTestTableView.setItems(reports);
		// header height plus one row per report
		linkTestTableView.setPrefHeight(26 + reports.size() * 25);

		// "from" column
		nodeTableColumn.setCellValueFactory(cellData -> cellData.getValue().getFrom().clientIdProperty());

		// "to" column
		linkToTableColumn.setCellValueFactory(cellData -> cellData.getValue().getTo().clientIdProperty());

		// "connectivity" column

		connectivityTableColumn.setCellValueFactory(
				cellData -> new SimpleObjectProperty<>(
						new Pair<>(
								cellData.getValue().isConnectivityOk(),
								null // no text, only the image set by the custom cell factory
						)
				)
		);

		// "bandwidth" column

		bwTableColumn.setCellValueFactory(
				cellData -> new SimpleObjectProperty<>(
						new Pair<>(
								cellData.getValue().isThroughputOk(),
								cellData.getValue().getActualThroughput_mbps() + ""
						)
				)
		);

		// "expected link speed" column

		expectedSpeedColumn.setCellValueFactory(
				cellData -> new SimpleIntegerProperty(
						cellData.getValue().getExpectedLinkSpeed_mbps()
				)
		);

		// "actual link speed" column

		linkSpeedTableColumn.setCellValueFactory(
				cellData -> new SimpleObjectProperty<>(
						new Pair<>(
								cellData.getValue().isLinkSpeedSettingOk(),
								cellData.getValue().getActualLinkSpeedSetting_mbps() + ""
						)
				)
		);

		// Use custom cell factory for SummaryTableCell columns
		connectivityTableColumn.setCellFactory(col -> new SummaryTableCell());
		// The bandwidth and link-speed columns pair the ok flag with the measured value turned to
		// text by string concatenation.
		bwTableColumn.setCellFactory(col -> new SummaryTableCell());
		// The expected-speed column has no custom factory, so it shows its integer with the
		// default cell.
		linkSpeedTableColumn.setCellFactory(col -> new SummaryTableCell());
	}

	/**
	 * Blocks until the user closes the dialog.
	 */
	public void showDialog() {
		dialog.showAndWait();
	}

	/**
	 * A SummaryTableCell is a TableCell that combines an image and a label. This is used
	 * for the connectivity, bandwidth and link speed columns to show an image indicating
	 * whether something is 'ok' as well as a human readable number containing the exact
	 * value (such as the bandwidth in Mbit/s).
	 */
	private static class SummaryTableCell extends TableCell<TestLinksJob.LinkTestReport, Pair<Boolean, String>> {
		/**
		 * One label per cell, reused on every updateItem call as the table moves the cell between
		 * rows.
		 */
		private final Label summaryLabel = new Label();

		public SummaryTableCell() {
		}

		@Override
		public void updateItem(Pair<Boolean, String> item, boolean empty) {
			super.updateItem(item, empty);

			// Empty rows clear the graphic, so a reused cell does not keep the glyph from its
			// previous row.
			if (empty) {
				setGraphic(null);
			} else {
				summaryLabel.setGraphic(
						item.getKey() ? GlyphUtils.createSmallGlyph(FontAwesome.Glyph.THUMBS_UP, Color.GREEN)
								: GlyphUtils.createSmallGlyph(FontAwesome.Glyph.THUMBS_DOWN, Color.RED)
				);

				// For the connectivity column the value is null, so only the glyph is shown.
				summaryLabel.setText(item.getValue());
				setGraphic(summaryLabel);
			}
		}
	}

}
