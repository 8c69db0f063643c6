/*
 * Shows connectivity test results in a read-only table with columns for status, name, message and
 * exception. Each column is bound through a PropertyValueFactory to the property of the same name
 * on the row item. All cells come from one shared factory that renders the item's toString with
 * wrapping and attaches one click filter. A double-click prints exception text to standard error
 * or shows message text in an information dialog. It then widens the clicked column to fit the
 * text, capped at 60% of the table width except for the exception column.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.LogLine;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class ConnectivityTestTable extends TableView<ConnectivityTestResult> {
	private final TableColumn nameCol = new TableColumn("Name");
	private final TableColumn statusCol = new TableColumn("Status");
	private final TableColumn messageCol = new TableColumn("Message");
	private final TableColumn throwableCol = new TableColumn("Exception");

	public ConnectivityTestTable() {
		setEditable(false);

		EventHandler<MouseEvent> cellDoubleClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Any click count above one counts, so triple clicks are handled the same way as
				// double clicks.
				if (event.getClickCount() > 1) {
					TableCell c = (TableCell) event.getSource();
					TableColumn col = c.getTableColumn();
					String text = c.getText();
					if (col == throwableCol) {
						System.err.print("\nUser requested print of this stacktrace:\n" + text + "\n");
					}
					if (col == messageCol) {
						JFDialogs.create()
								.message("LOG Message:\n\n" + text)
								.masthead(null)
								.title(null)
								.showInformation();
					}

					double targetWidth = c.prefWidthProperty().get();
					// Cells normally have no explicit preferred width (USE_COMPUTED_SIZE is -1),
					// so the text is measured through the layout bounds of a Text node instead.
					if (targetWidth <= 0.0d) {
						Text javaFXText = new Text(text);
						targetWidth = javaFXText.getLayoutBounds().getWidth();
					}

					// Example: in a 1000 px wide table the cap is 600. A message measuring 900 px
					// is cut to 600, and the column then gets 605 px.
					double maxColSize = 0.6 * ConnectivityTestTable.this.widthProperty().get();
					if (col != throwableCol && targetWidth > maxColSize)
						targetWidth = maxColSize;

					col.setPrefWidth(targetWidth + 5.0d);
					// Setting the minimum width as well keeps the column from being shrunk back
					// below the fitted width.
					col.setMinWidth(targetWidth + 5.0d);
				} // end if(clicks > 1)
			}
		};

		Callback<TableColumn, TableCell> cellFactory = new Callback<TableColumn, TableCell>() {
			public TableCell call(TableColumn column) {
				TableCell cell = new TableCell<LogLine, Object>() {
					@Override
					public void updateItem(Object item, boolean empty) {
						super.updateItem(item, empty);
						// Empty cells show no text, while a non-empty cell with a null item shows
						// an empty string.
						this.setText((empty) ? null : getString());
						this.setGraphic(null);

						this.setWrapText(true);
					}

					private String getString() {
						return getItem() == null ? "" : getItem().toString();
					}
				};
				// It is added as an event filter, so it sees the click during the capture phase,
				// before handlers on the cell itself.
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, cellDoubleClickHandler);
				return cell;
			}
		};

		statusCol.setCellFactory(cellFactory);
		nameCol.setCellFactory(cellFactory);
		messageCol.setCellFactory(cellFactory);
		throwableCol.setCellFactory(cellFactory);

		// This call fixes the display order: status comes first, although the name column is
		// declared first.
		getColumns().addAll(statusCol, nameCol, messageCol, throwableCol);

		//0th column: status
		statusCol.setCellValueFactory(
				new PropertyValueFactory<LogLine, String>("status")
		);

		// 1st column: name
		nameCol.setCellValueFactory(
				new PropertyValueFactory<LogLine, String>("name")
		);

		// 2nd column: message
		messageCol.setCellValueFactory(
				new PropertyValueFactory<LogLine, String>("message")
		);

		// 3rd column: exception
		throwableCol.setCellValueFactory(
				new PropertyValueFactory<LogLine, String>("exception")
		);

		// These are only the starting widths; a double-click on a cell replaces them for that
		// column.
		statusCol.setPrefWidth(50.0d);
		nameCol.setPrefWidth(100.0d);
		messageCol.setPrefWidth(400.0d);
		throwableCol.setPrefWidth(500.0d);
	}
}
