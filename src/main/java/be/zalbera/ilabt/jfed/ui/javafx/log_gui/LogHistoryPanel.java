/*
 * Shows a list of call records as a table with a read-only details text area below it, rebuilding
 * the table from the source list each time that list changes. A per-source converter turns each
 * element into a Row that holds the column texts and the details text, all worked out once.
 * Selecting a row puts its details into the text area. Calling setApiCallHistory again detaches
 * the listener from the previous list first, so only one list drives the table at a time.
 */
package be.zalbera.ilabt.jfed.ui.javafx.log_gui;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.highlevel.history.ApiCallHistory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.annotation.Nullable;

/**
 * Shows a list of API calls (of a live {@link ApiCallHistory}, or calls read back from a bug report): a table
 * with one line per call (time, server, method, result) and, below it, the request and reply of the selected
 * call. With "show last" on, the newest call is selected as calls come in. Usable from FXML.
 */
public class LogHistoryPanel extends VBox {
    /** One call as shown: the table's columns and the details text. */
    private static final class Row {
        /**
         * Filled once by one of the row(...) converters; the columns read these fields through the
         * column() extractors, and the selection listener reads details.
         */
        final String time;
        final String server;
        final String method;
        final String result;
        final String details;

        Row(String time, String server, String method, String result, String details) {
            this.time = time;
            this.server = server;
            this.method = method;
            this.result = result;
            this.details = details;
        }
    }

    /**
     * The table's own backing list, separate from the source: refresh() clears it and refills it
     * with fresh Row objects.
     */
    private final ObservableList<Row> rows = FXCollections.observableArrayList();
    private final TableView<Row> table = new TableView<>(rows);
    private final TextArea detailsArea = new TextArea();
    private final CheckBox showLastCheckBox = new CheckBox("Show last call");
    /**
     * Null until a setApiCallHistory call; refresh() iterates it, which is safe only because the
     * listener that calls refresh() is attached after this is set.
     */
    private ObservableList<?> source;
    /**
     * Kept in a field so that show() can remove this same instance from the old list;
     * removeListener would not match a newly created lambda.
     */
    private final ListChangeListener<Object> sourceListener = c -> refresh();
    /**
     * Must match the element type of source: each converter casts, so a mismatched pair would
     * throw ClassCastException inside refresh().
     */
    private Function<Object, Row> toRow;

    public LogHistoryPanel() {
        table.getColumns().add(column("Time", r -> r.time, 90));
        table.getColumns().add(column("Server", r -> r.server, 200));
        table.getColumns().add(column("Call", r -> r.method, 160));
        table.getColumns().add(column("Result", r -> r.result, 200));
        // A null selection, as happens when refresh() clears the rows, empties the details area
        // instead of leaving stale text.
        table.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> detailsArea.setText(row == null ? "" : row.details));
        detailsArea.setEditable(false);
        detailsArea.setWrapText(false);
        // Following the newest call is the default; FXML or setAutoShowLast can turn it off.
        showLastCheckBox.setSelected(true);
        final SplitPane split = new SplitPane(table, detailsArea);
        split.setOrientation(Orientation.VERTICAL);
        // The split pane takes all spare height, and the checkbox above it keeps its preferred
        // height.
        VBox.setVgrow(split, Priority.ALWAYS);
        getChildren().addAll(showLastCheckBox, split);
    }

    /**
     * Builds a read-only column: each cell request applies the extractor to its Row and wraps the
     * string, so the text is never written back.
     */
    private static TableColumn<Row, String> column(String name, Function<Row, String> value, double width) {
        final TableColumn<Row, String> res = new TableColumn<>(name);
        res.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        res.setPrefWidth(width);
        return res;
    }

    /** Shows the calls of this history, as they come in. */
    public void setApiCallHistory(ApiCallHistory apiCallHistory) {
        // The cast in this converter relies on the history's list holding ApiCallDetails elements.
        show(apiCallHistory.getApiCallDetails(), o -> row((ApiCallDetails) o));
    }

    /** Shows calls read back from a call log or bug report. */
    public void setApiCallHistory(ObservableList<SerializableApiCallDetails> apiCallDetails) {
        show(apiCallDetails, o -> row((SerializableApiCallDetails) o));
    }

    /** Whether the newest call is selected as calls come in. */
    public void setAutoShowLast(boolean autoShowLast) {
        showLastCheckBox.setSelected(autoShowLast);
    }

    /** Whether the "show last call" choice is shown. */
    public void setAuthShowLastVisible(boolean visible) {
        showLastCheckBox.setVisible(visible);
        // The box is also unmanaged, so when hidden it gives up its space in the VBox instead of
        // leaving a gap.
        showLastCheckBox.setManaged(visible);
    }

    @SuppressWarnings("unchecked")
    private void show(ObservableList<?> list, Function<Object, Row> converter) {
        // Detach from the old list first; otherwise its changes would still trigger refresh(),
        // which would then rebuild the table from the new source.
        if (source != null)
            ((ObservableList<Object>) source).removeListener(sourceListener);
        // Both source and toRow are set before the listener is attached and refresh() runs,
        // because both rely on this pair.
        source = list;
        toRow = converter;
        ((ObservableList<Object>) source).addListener(sourceListener);
        // Initial fill: the listener fires only on later changes, so the current contents are
        // shown here.
        refresh();
    }

    private void refresh() {
        // The selection is read before rows.clear(), because clearing drops the selection.
        final Row selected = table.getSelectionModel().getSelectedItem();
        final int selectedIndex = table.getSelectionModel().getSelectedIndex();
        rows.clear();
        for (Object o : source)
            rows.add(toRow.apply(o));
        // With show-last on, the newest row wins, whatever was selected before: with 5 rows, index
        // 4 is selected and scrolled into view. With no rows there is nothing to select.
        if (showLastCheckBox.isSelected() && !rows.isEmpty()) {
            table.getSelectionModel().selectLast();
            table.scrollTo(rows.size() - 1);
        } else if (selected != null && selectedIndex < rows.size()) {
            table.getSelectionModel().select(selectedIndex);
        }
    }

    private static String time(@Nullable Date date) {
        // Uses a new formatter on each call, giving 24-hour time in the default time zone, for
        // example 14:05:09; the date part is dropped.
        return date == null ? "" : new SimpleDateFormat("HH:mm:ss").format(date);
    }

    private static String orEmpty(@Nullable Object o) {
        // Used in every text so that a null part shows as nothing; string concatenation alone
        // would print "null".
        return o == null ? "" : o.toString();
    }

    private static Row row(ApiCallDetails d) {
        // An exception takes precedence and shows its message. Otherwise the reply's response code
        // is shown, or nothing if there was no reply.
        final String result = d.getException() != null ? "Exception: " + d.getException().getMessage()
                : d.getReply() == null ? "" : orEmpty(d.getReply().getGeniResponseCode());
        final String details = "Server: " + orEmpty(d.getServerName()) + " (" + orEmpty(d.getServerUrl()) + ")\n"
                + "Call: " + orEmpty(d.getApiName()) + " " + orEmpty(d.getGeniMethodName()) + "\n"
                + "Parameters: " + orEmpty(d.getMethodParameters()) + "\n"
                + "Start: " + orEmpty(d.getStartTime()) + "   Stop: " + orEmpty(d.getStopTime()) + "\n\n"
                + "--- HTTP request ---\n" + orEmpty(d.getHttpRequestStatusLine()) + "\n" + orEmpty(d.getHttpRequestHeaders()) + "\n" + orEmpty(d.getHttpRequest()) + "\n\n"
                + "--- HTTP response ---\n" + orEmpty(d.getHttpResponseStatusLine()) + "\n" + orEmpty(d.getHttpResponseHeaders()) + "\n" + orEmpty(d.getHttpResponse())
                + (d.getException() == null ? "" : "\n\n--- Exception ---\n" + d.getException());
        // The Time column uses only the start time; the details text shows start and stop in full
        // through toString().
        return new Row(time(d.getStartTime()), orEmpty(d.getServerName()), orEmpty(d.getGeniMethodName()), result, details);
    }

    private static Row row(SerializableApiCallDetails d) {
        // For the read-back form, an exception shows only the word "Exception", and a code shows
        // with its description. Code 7 with description D gives "7 D"; a null description leaves
        // "7 ".
        final String result = d.getExceptionString() != null ? "Exception"
                : d.getGeniResponseCode() == null ? "" : d.getGeniResponseCode() + " " + orEmpty(d.getGeniResponseCodeDescription());
        final String details = "Server: " + orEmpty(d.getAuthorityName()) + " (" + orEmpty(d.getCallServerUrl()) + ")\n"
                + "Call: " + orEmpty(d.getApiName()) + " " + orEmpty(d.getGeniMethodName()) + "\n"
                + "Parameters: " + orEmpty(d.getMethodParameters()) + "\n"
                + "Start: " + orEmpty(d.getStartTime()) + "   Stop: " + orEmpty(d.getStopTime()) + "\n\n"
                + "--- HTTP request ---\n" + orEmpty(d.getHttpRequestStatusLine()) + "\n" + orEmpty(d.getHttpRequestHeaders()) + "\n" + orEmpty(d.getHttpRequest()) + "\n\n"
                + "--- HTTP response ---\n" + orEmpty(d.getHttpResponseStatusLine()) + "\n" + orEmpty(d.getHttpResponseHeaders()) + "\n" + orEmpty(d.getHttpResponse())
                + (d.getExceptionString() == null ? "" : "\n\n--- Exception ---\n" + d.getExceptionString());
        // Here the Server column shows the authority name, not a server name.
        return new Row(time(d.getStartTime()), orEmpty(d.getAuthorityName()), orEmpty(d.getGeniMethodName()), result, details);
    }
}
