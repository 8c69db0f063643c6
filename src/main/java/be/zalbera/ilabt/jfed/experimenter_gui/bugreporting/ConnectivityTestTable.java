/*
 * Read-only JavaFX table listing connectivity test results in four text columns: status, name,
 * message and exception. Every column shares one cell factory, whose cells show the item's
 * toString with wrapping. Each cell carries a double-click filter. Depending on the column, the
 * filter prints the exception text to standard error or shows the message in a dialog, and then it
 * widens the clicked column to fit the text.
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

public class ConnectivityTestTable extends TableView<BRConnectivityTest> {
    /**
     * Raw column fields are kept so the click handler can recognise a cell's column by identity.
     */
    private final TableColumn nameCol = new TableColumn("Name");
    private final TableColumn statusCol = new TableColumn("Status");
    private final TableColumn messageCol = new TableColumn("Message");
    private final TableColumn throwableCol = new TableColumn("Exception");


    public ConnectivityTestTable() {
        setEditable(false); // the table is read only

        // Langage: cell = cell on screen, column = every cell from same column (top to bottom)

        EventHandler<MouseEvent> cellDoubleClickHandler = event -> {
            // A click count above one catches double clicks, and the handler also fires again on
            // later clicks of the same rapid series.
            if (event.getClickCount() > 1) { // double click
                TableCell c = (TableCell) event.getSource();
                TableColumn col = c.getTableColumn();
                String text = c.getText();

                if (col == throwableCol)
                    System.err.print("\nUser requested print of this stacktrace:\n" + text + "\n");

                if (col == messageCol) {
                    JFDialogs.create().message("LOG Message:\n\n" + text).masthead(null).title(null).showInformation();
                }

                // resize col to fit selected text
                double targetWidth = c.prefWidthProperty().get();
                // Cells have no explicit preferred width by default (it is negative), so the width
                // is normally measured from the text as a default Text node would render it.
                if (targetWidth <= 0) {
                    Text javaFXText = new Text(text);
                    targetWidth = javaFXText.getLayoutBounds().getWidth();
                }

                // columns other than the exception column are limited to part of the table width
                double maxColSize = 0.6 * this.widthProperty().get();
                // Example: in a 1000-pixel-wide table, a message needing 800 pixels is capped at
                // 600 and the column is set to 605, while the exception column keeps the full 800
                // and becomes 805.
                if((col != throwableCol) && (targetWidth > maxColSize))
                    targetWidth = maxColSize;

                col.setPrefWidth(targetWidth + 5);
                // Setting the minimum width as well keeps the column from shrinking back below the
                // new size when the table lays out again.
                col.setMinWidth(targetWidth + 5);

            }
        };

        Callback<TableColumn, TableCell> cellFactory = new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn column) {
                final TableCell cell = new TableCell<LogLine, Object>() {
                    @Override
                    public void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows get null text so reused cells do not keep an earlier row's
                        // value; a null item shows as an empty string.
                        setText(empty ? null : getString());
                        setGraphic(null);
                        setWrapText(true);
                    }

                    private String getString() {
                        return getItem() == null ? "" : getItem().toString();
                    }
                };


                // Added as an event filter, so the cell sees the click during the capture phase
                // before its children do.
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, cellDoubleClickHandler);

                return cell;
            }
        };

        statusCol.setCellFactory(cellFactory);
        nameCol.setCellFactory(cellFactory);
        messageCol.setCellFactory(cellFactory);
        throwableCol.setCellFactory(cellFactory);

        getColumns().addAll(statusCol, nameCol, messageCol, throwableCol);

        // PropertyValueFactory resolves each name by reflection on the row item, looking for a
        // method such as statusProperty() and then getStatus().
        statusCol.setCellValueFactory(new PropertyValueFactory<LogLine, String>("status"));
        nameCol.setCellValueFactory(new PropertyValueFactory<LogLine, String>("name"));
        messageCol.setCellValueFactory(new PropertyValueFactory<LogLine, String>("message"));
        throwableCol.setCellValueFactory(new PropertyValueFactory<LogLine, String>("exception"));

        statusCol.setPrefWidth(50);
        nameCol.setPrefWidth(100);
        messageCol.setPrefWidth(400);
        throwableCol.setPrefWidth(500);
    }

}
