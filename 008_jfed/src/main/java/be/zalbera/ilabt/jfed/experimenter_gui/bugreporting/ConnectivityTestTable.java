/*
 * Shows connectivity test results in a read-only table with status, name, message and exception
 * columns, each filled from a named property of ConnectivityTestResult. All four columns share one
 * cell factory that shows the value's toString with text wrapping. Each cell also gets a
 * double-click filter: on a message cell it opens an information dialog with the text, on an
 * exception cell it prints the text to standard error, and on any column it widens the column to
 * fit the clicked cell.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.model.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.model.LogLine;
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

        this.setEditable(false);

        EventHandler<MouseEvent> cellDoubleClickHandler = event -> {
            // A click count above 1 covers double clicks and any faster repeat clicks.
            if (event.getClickCount() > 1) {
                @SuppressWarnings("unchecked")
                TableCell<LogLine, Object> clickedCell = (TableCell<LogLine, Object>) event.getSource();
                TableColumn<LogLine, Object> col = clickedCell.getTableColumn();
                String text = clickedCell.getText();

                if(col == throwableCol){
                    // DEBUG
                    System.err.print("\nUser requested print of this stacktrace:\n" + text + "\n");
                }

                if(col == messageCol){
                    JFDialogs.create().message("LOG Message:\n\n" + text).masthead(null).title(null).showInformation();
                }

                // A cell's preferred width is normally the computed-size marker -1, so the
                // rendered width of its text is measured instead.
                double targetWidth = clickedCell.prefWidthProperty().get();
                if (targetWidth <= 0) {
                    // no preferred width known: use the width of the content
                    Text javaFXText = new Text(text);
                    targetWidth = javaFXText.getLayoutBounds().getWidth();
                }

                //if width is too wide, limit to 60% of the table width
                final double maxColSize = 0.6 * widthProperty().get();
                // ensure no msg col is wider than 60%
                if (col != throwableCol && targetWidth > maxColSize)
                    targetWidth = maxColSize;

                // Adds a 5 px margin, so a 300 px target becomes 305; the minimum width is set
                // too, so the column cannot be dragged narrower than that.
                col.setPrefWidth(targetWidth + 5);
                col.setMinWidth(targetWidth + 5);// not sure if helps
            }
        };

        // hook up custom formatter for clickable exception table cells
        Callback<TableColumn, TableCell> cellFactory = new Callback<TableColumn, TableCell>() {
            public TableCell call(final TableColumn column) {
                TableCell<LogLine, Object> cell = new TableCell<LogLine, Object>() {
                    public void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows show no text, while a filled row with a null value shows an
                        // empty string.
                        setText(empty ? null : getString());
                        setGraphic(null);
                        setWrapText(true);
                    }

                    private String getString() {
                        return getItem() == null ? "" : getItem().toString();
                    }
                };

                // Added as an event filter, so it runs in the capturing phase, before any click
                // handlers on the cell itself.
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, cellDoubleClickHandler);

                return cell;
            }
        };

        statusCol.setCellFactory(cellFactory);
        nameCol.setCellFactory(cellFactory);
        messageCol.setCellFactory(cellFactory);
        throwableCol.setCellFactory(cellFactory);

        // The on-screen order is status, name, message, exception, not the order the fields are
        // declared in.
        getColumns().addAll(statusCol, nameCol, messageCol, throwableCol);

        // PropertyValueFactory finds the value by property name, e.g. "status" reads
        // statusProperty() or, failing that, getStatus().
        statusCol.setCellValueFactory(new PropertyValueFactory<ConnectivityTestResult, String>("status"));
        nameCol.setCellValueFactory(new PropertyValueFactory<ConnectivityTestResult, String>("name"));
        messageCol.setCellValueFactory(new PropertyValueFactory<ConnectivityTestResult, String>("message"));
        throwableCol.setCellValueFactory(new PropertyValueFactory<>("exception"));


        // Starting widths in pixels; a double-click later overrides a column's width.
        statusCol.setPrefWidth(50);
        nameCol.setPrefWidth(100);
        messageCol.setPrefWidth(400);
        throwableCol.setPrefWidth(500);
    }
}
