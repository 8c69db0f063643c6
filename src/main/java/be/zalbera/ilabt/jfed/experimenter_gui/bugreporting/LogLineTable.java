/*
 * Shows log lines as a read-only table with five columns, each filled from a LogLine property
 * looked up by name. Two cell factories build the cells, and both attach one shared double-click
 * filter. On a double-click that filter prints the cell text, shows message text in a dialog, and
 * widens the clicked column to fit the text. The level column's factory also switches the
 * log-error and log-warning style classes according to the level text.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * JavaFX Table Of Log lines
 */
public class LogLineTable extends TableView<LogLine>{
	/**
	 * The click handler matches these exact instances by identity (==), so the columns added to
	 * the table must be these fields.
	 */
	private TableColumn levelCol = new TableColumn("Level");
	private TableColumn timeCol = new TableColumn("Time");
	private TableColumn classCol = new TableColumn("Class");
	private TableColumn messageCol = new TableColumn("Message");
	private TableColumn throwableCol = new TableColumn("Exception");
	
	public LogLineTable(){
		// The log-error and log-warning classes that level cells toggle are resolved against this
		// sheet, which is loaded from beside the class on the classpath.
		getStylesheets().add(LogLineTable.class.getResource("LogLineTable.css").toExternalForm());
		
		// we do not want the table to be editable
		this.setEditable(false);
		
		final EventHandler<MouseEvent> cellDoubleClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Only a click count above one acts, so single clicks for row selection are left
				// alone.
				if (event.getClickCount() > 1){
					// The source is always a TableCell because this handler is only registered as
					// a filter on cells made by the two factories below.
					TableCell c = (TableCell) event.getSource();
					TableColumn col = c.getTableColumn();
					String text = c.getText();
					if (col == throwableCol){
						System.err.print("\nUser requested print of this stacktrace:\n" + text + "\n");
					}
					if (col == messageCol){
						System.out.println("LOG Message:\n\n" + text);
						JFDialogs.create()
								.owner(null)
								.message("LOG Message:\n\n" + text)
								.masthead(null)
								.title(null)
								.showInformation();
					}
					
					// A cell's pref width is normally the negative computed-size marker, so in
					// practice the text is measured to get the width.
					double targetWidth = c.prefWidthProperty().get();
					if (targetWidth <= 0){
						Text javaFXText = new Text(text);
						targetWidth = javaFXText.getLayoutBounds().getWidth();
					}
					// For example, a 1000-pixel-wide table caps columns at 600, so a 900-pixel
					// message becomes 600 and the column is set to 605. The exception column is
					// exempt from the cap, so a stack trace can exceed it.
					double maxColSize = 0.6 * LogLineTable.this.widthProperty().get();
					if (col!=throwableCol && targetWidth > maxColSize){
						targetWidth = maxColSize;
					}
					
					// Raising the minimum as well as the preferred width stops the column from
					// shrinking back below the text width.
					col.setPrefWidth(targetWidth + 5);
					col.setMinWidth(targetWidth + 5);
				} 
			}
		};
		
		Callback<TableColumn, TableCell> cellFactory =
				new Callback<TableColumn, TableCell>() {
					public TableCell call(TableColumn column) {
						TableCell cell = new TableCell<LogLine, Object>() {
							@Override public void updateItem(Object item, boolean empty) {
								super.updateItem(item, empty);
								// Cells are reused for other rows, so empty cells must drop their
								// text, and a null value shows as an empty string.
								setText(empty ? null : getString());
								setGraphic(null);
								setWrapText(true);
							}
							private String getString() {
								return getItem() == null ? "" : getItem().toString();
							}
						};
						
						cell.addEventFilter(MouseEvent.MOUSE_CLICKED, cellDoubleClickHandler);
						
						return cell;
					}
				};
		
		Callback<TableColumn, TableCell> levelCellFactory =
				new Callback<TableColumn, TableCell>() {
					public TableCell call(TableColumn column) {
						TableCell cell = new TableCell<LogLine, Object>() {
							@Override public void updateItem(Object item, boolean empty) {
								super.updateItem(item, empty);
								setText(empty ? null : getString());
								setGraphic(null);
								setWrapText(true);
								
								// Reused cells may still carry a style class from a previous row,
								// so an empty or null level clears both classes.
								if ( (item == null) || (empty) ){
									//reset
									getStyleClass().removeAll("log-warning", "log-error");
									return;
								}
								
								// The match ignores case, and both WARN and WARNING map to
								// log-warning. Each branch removes the other class first, so a
								// cell never holds both.
								switch(item.toString().toUpperCase()){
									case "ERROR":
										getStyleClass().remove("log-warning");
										getStyleClass().add("log-error");
										break;
									case "WARNING":
									case "WARN":
										getStyleClass().remove("log-error");
										getStyleClass().add("log-warning");
										break;
									default:
										getStyleClass().removeAll("log-warning", "log-error");
										break;
								}
								
							}
							private String getString() {
								return getItem() == null ? "" : getItem().toString();
							}
						};
						
						cell.addEventFilter(MouseEvent.MOUSE_CLICKED, cellDoubleClickHandler);
						
						return cell;
					}
				};
		
		levelCol.setCellFactory(levelCellFactory);
		timeCol.setCellFactory(cellFactory);
		classCol.setCellFactory(cellFactory);
		messageCol.setCellFactory(cellFactory);
		throwableCol.setCellFactory(cellFactory);
		
		
		getColumns().addAll(levelCol, timeCol, classCol, messageCol, throwableCol);
		
		// Each name must match a property or getter on LogLine, because the lookup is reflective
		// and a mismatch shows empty cells without a compile error.
		levelCol.setCellValueFactory(
				new PropertyValueFactory<TableColumn, String>("level")
				);
		timeCol.setCellValueFactory(
				new PropertyValueFactory<TableColumn, String>("dateTime")
				);
		classCol.setCellValueFactory(
				new PropertyValueFactory<TableColumn, String>("className")
				);
		messageCol.setCellValueFactory(
				new PropertyValueFactory<TableColumn, String>("message")
				);
		throwableCol.setCellValueFactory(
				new PropertyValueFactory<TableColumn, String>("exception")
				);
		
		// These are only starting widths, and a double-click later replaces both the preferred and
		// minimum width.
		levelCol.setPrefWidth(50);
		timeCol.setPrefWidth(100);
		classCol.setPrefWidth(50);
		messageCol.setPrefWidth(400);
		throwableCol.setPrefWidth(500);
	}
	
}
