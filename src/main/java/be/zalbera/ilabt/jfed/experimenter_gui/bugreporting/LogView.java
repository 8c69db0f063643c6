/*
 * Displays log lines in a list whose cells build one wrapped text line per entry, with timestamp,
 * thread name and level each shown or hidden through its own boolean property. Each cell tags its
 * text with a CSS pseudo-class named after the line's level, for styling in the bundled log-view
 * stylesheet. Changing any of the three properties resets the list's items so that every visible
 * cell is rebuilt with the new format.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import java.text.SimpleDateFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;

public class LogView extends ListView<LogLine> {

    private static final int MAX_ENTRIES = 10000;

    /**
     * The declaration order defines the severity ranking, because the viewer's level filter
     * compares ordinals.
     */
    public enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Exactly one of these is turned on per cell: the one whose name matches the line's level in
     * upper case.
     */
    private static final PseudoClass trace = PseudoClass.getPseudoClass("trace");
    private static final PseudoClass debug = PseudoClass.getPseudoClass("debug");
    private static final PseudoClass info = PseudoClass.getPseudoClass("info");
    private static final PseudoClass warn = PseudoClass.getPseudoClass("warn");
    private static final PseudoClass error = PseudoClass.getPseudoClass("error");

    /**
     * Formats only the time of day with milliseconds, for example 14:05:09.123, and the date is
     * not shown.
     */
    private static final SimpleDateFormat timestampFormatter = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * By default only the timestamp is shown; level and thread name start hidden.
     */
    private final BooleanProperty showTimestamp = new SimpleBooleanProperty(true);
    private final BooleanProperty showLevel = new SimpleBooleanProperty(false);
    private final BooleanProperty showThreadname = new SimpleBooleanProperty(false);

    public BooleanProperty showTimeStampProperty() {
        return showTimestamp;
    }

    public boolean getShowLevel() {
        return showLevel.get();
    }

    public BooleanProperty showLevelProperty() {
        return showLevel;
    }

    public boolean getShowThreadname() {
        return showThreadname.get();
    }

    public BooleanProperty showThreadnameProperty() {
        return showThreadname;
    }

    public boolean getShowTimestamp() {
        return showTimestamp.get();
    }

    public BooleanProperty showTimestampProperty() {
        return showTimestamp;
    }

    public LogView() {
        getStylesheets().add(getClass().getResource("log-view.css").toExternalForm());

        getStyleClass().add("log-view");

        setCellFactory(param -> {
            // Each cell owns a single Text node as its graphic and replaces its text whenever the
            // cell gets a new item.
            ListCell<LogLine> cell = new ListCell<LogLine>() {
                Text text = new Text();
                {
                    // A timestamp toggle also re-renders this cell's current item directly, in
                    // addition to the list-wide refresh.
                    showTimestamp.addListener(o -> updateItem(getItem(), isEmpty()));
                    text.getStyleClass().add("log-event");
                    // The text wraps at the cell's width, and the cell is kept 3 pixels narrower
                    // than the list.
                    text.wrappingWidthProperty().bind(widthProperty());

                    setGraphic(text);
                    prefWidthProperty().bind(LogView.this.widthProperty().subtract(3));
                }

                @Override
                protected void updateItem(LogLine item, boolean empty) {
                    super.updateItem(item, empty);

                    // With all options on, a line renders as, for example, "14:05:09.123 [main]
                    // WARN\t SomeClass message", followed by the exception on a new line if there
                    // is one.
                    if ((item != null) && !empty) {
                        StringBuilder sb = new StringBuilder();
                        if (showTimestamp.get()) {
                            sb.append(timestampFormatter.format(item.getDateTime())).append(" ");
                        }
                        if (showThreadname.get()) {
                            sb.append("[").append(item.getThreadName()).append("] ");
                        }
                        if (showLevel.get()) {
                            sb.append(item.getLevel()).append("\t ");
                        }
                        if (item.getClassName() != null)
                            sb.append(item.getClassName()).append(" ");
                        sb.append(item.getMessage());
                        if (item.getException() != null)
                            sb.append("\n").append(item.getException());
                        text.setText(sb.toString());

                        // The level is compared by exact upper-case string, so a level that
                        // matches none of the five names leaves every pseudo-class off.
                        text.pseudoClassStateChanged(trace, item.getLevel().equals("TRACE"));
                        text.pseudoClassStateChanged(debug, item.getLevel().equals("DEBUG"));
                        text.pseudoClassStateChanged(info, item.getLevel().equals("INFO"));
                        text.pseudoClassStateChanged(warn, item.getLevel().equals("WARN"));
                        text.pseudoClassStateChanged(error, item.getLevel().equals("ERROR"));
                    } else {
                        // Empty cells have their text cleared, so reused cells do not keep showing
                        // an old line.
                        text.setText(null);
                    }
                }
            };
            return cell;
        });

        // Any format change refreshes all cells so that every visible line uses the new format.
        showTimestamp.addListener(o -> refreshView());
        showThreadname.addListener(o -> refreshView());
        showLevel.addListener(o -> refreshView());
    }

    private void refreshView() {
        // Clearing and then restoring the same item list makes the list view rebuild its cells,
        // which re-runs updateItem with the current settings.
        ObservableList<LogLine> logItems = getItems();
        setItems(null);
        setItems(logItems);
    }
}
