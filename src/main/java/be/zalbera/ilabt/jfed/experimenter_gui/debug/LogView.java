/*
 * Shows logback events in a JavaFX list that a Timeline fills from a LogViewAppender, keeping at
 * most 10,000 events with the newest last. The Timeline runs only while the view has a parent and
 * is not paused, and its speed follows refreshRate. The list displays a FilteredList over the
 * backing list, which is rebuilt whenever the level filter, the text filter or a display toggle
 * changes. Each cell turns one event into a line of text from the enabled parts and sets one of
 * five level pseudo-classes so that CSS can style it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.debug;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import java.text.SimpleDateFormat;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * A list view of logback events, with a maximum amount of entries
 * and filtering by level and text.
 */
class LogView extends ListView<ILoggingEvent> {

    /**
     * Cap on the backing list; each transfer drops the oldest events beyond it.
     */
    private static final int MAX_ENTRIES = 10_000;

    /**
     * One pseudo-class per level; updateItem turns on the one that matches the event and turns the
     * other four off.
     */
    private final static PseudoClass trace = PseudoClass.getPseudoClass("trace");
    private final static PseudoClass debug = PseudoClass.getPseudoClass("debug");
    private final static PseudoClass info = PseudoClass.getPseudoClass("info");
    private final static PseudoClass warn = PseudoClass.getPseudoClass("warn");
    private final static PseudoClass error = PseudoClass.getPseudoClass("error");
    private final static SimpleDateFormat timestampFormatter = new SimpleDateFormat("HH:mm:ss.SSS");

    private final BooleanProperty showTimestamp = new SimpleBooleanProperty(true);
    private final BooleanProperty showLevel = new SimpleBooleanProperty(false);
    private final BooleanProperty showThreadname = new SimpleBooleanProperty(false);
    /**
     * Starts as null and is set to DEBUG at the end of the constructor.
     */
    private final ObjectProperty<Level> filterLevel = new SimpleObjectProperty<>(null);
    private final StringProperty textFilter = new SimpleStringProperty("");
    /**
     * When true, each transfer scrolls to the end of the list after new events arrive.
     */
    private final BooleanProperty tail = new SimpleBooleanProperty(false);
    private final BooleanProperty paused = new SimpleBooleanProperty(false);
    /**
     * Bound to the Timeline's rate, which scales its one-second key frame. At the default of 60
     * the frame fires about every 1/60 second; at 1 it fires once per second.
     */
    private final DoubleProperty refreshRate = new SimpleDoubleProperty(60);

    /**
     * Unfiltered backing store; the list shows it only through a FilteredList wrapped around it.
     */
    private final ObservableList<ILoggingEvent> logItems = FXCollections.observableArrayList();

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

    public ObjectProperty<Level> filterLevelProperty() {
        return filterLevel;
    }

    public String getTextFilter() {
        return textFilter.get();
    }

    public StringProperty textFilterProperty() {
        return textFilter;
    }

    public void setTextFilter(String textFilter) {
        this.textFilter.set(textFilter);
    }

    public BooleanProperty tailProperty() {
        return tail;
    }

    public BooleanProperty pausedProperty() {
        return paused;
    }

    public DoubleProperty refreshRateProperty() {
        return refreshRate;
    }

    /**
     * The constructor never starts the timeline, so no events are transferred until the view is
     * attached to a parent.
     */
    public LogView(LogViewAppender logViewAppender) {
        getStyleClass().add("log-view");

        // Instantiate the timeline that will transfer data from the appender to the UI
        final Timeline logTransfer = new Timeline(
                new KeyFrame(Duration.seconds(1),
                        e -> {
                            // Add all the elements to the logItems
                            logViewAppender.drainTo(logItems);
                            // Truncate the items over 10k
                            if (logItems.size() > MAX_ENTRIES) {
                                // Removes events from the front, where the oldest are: with 10,250
                                // items, the range 0 to 250 is removed and the newest 10,000
                                // remain.
                                logItems.remove(0, logItems.size() - MAX_ENTRIES);
                            }
                            // If in auto-follow mode
                            if (tail.get()) {
                                scrollTo(logItems.size());
                            }
                        }));
        logTransfer.setCycleCount(Animation.INDEFINITE);
        logTransfer.rateProperty().bind(refreshRateProperty());

        // React to pausing
        pausedProperty().addListener((observable, oldValue, newValue) -> {
            // Only a running timeline is paused. Resuming also needs a parent, so unpausing a
            // detached view leaves the timeline stopped until the view is shown.
            if (newValue && logTransfer.getStatus() == Animation.Status.RUNNING) {
                logTransfer.pause();
            }
            if (!newValue && logTransfer.getStatus() != Animation.Status.RUNNING && getParent() != null) {
                logTransfer.play();
            }
        });
        // React to showing/hiding on screen
        parentProperty().addListener((observable, oldValue, newValue) -> {
            // Detaching pauses the transfer regardless of the paused flag; attaching resumes it
            // unless the user has paused it.
            if (newValue == null) {
                logTransfer.pause();
            } else if (!paused.get()) {
                logTransfer.play();
            }
        });

        // Listen for filter changes
        filterLevel.addListener(observable -> refreshView());
        textFilter.addListener(observable -> refreshView());

        // Initialize defaults
        filterLevel.set(Level.DEBUG);

        setCellFactory(listView -> new ListCell<ILoggingEvent>() {
            final Text text = new Text();
            {
                // Rebuild cell content on property change
                showTimestamp.addListener(observable -> updateItem(getItem(), isEmpty()));

                text.getStyleClass().add("log-event");
                // The text wraps at the cell width, and the cell is kept 3 pixels narrower than
                // the list, so long messages wrap instead of widening the list.
                text.wrappingWidthProperty().bind(widthProperty());
                setGraphic(text);
                prefWidthProperty().bind(LogView.this.widthProperty().subtract(3));
            }

            @Override
            protected void updateItem(ILoggingEvent item, boolean empty) {
                super.updateItem(item, empty);

                // Empty or null cells clear their text because cells are reused for other rows as
                // the list scrolls.
                if (item == null || empty) {
                    text.setText(null);
                } else {
                    // Builds the optional timestamp (HH:mm:ss.SSS), the bracketed thread name and
                    // the level followed by a tab, then the logger name and message, with any
                    // throwable's stack trace on the following lines. With only the timestamp
                    // enabled, an event from logger x.Y with message hi reads like 10:15:30.125
                    // x.Y hi.
                    StringBuilder sb = new StringBuilder();
                    if (showTimestamp.get()) {
                        sb.append(timestampFormatter
                                .format(item.getTimeStamp()))
                                .append(" ");
                    }
                    if (showThreadname.get()) {
                        sb.append("[")
                                .append(item.getThreadName())
                                .append("] ");
                    }
                    if (showLevel.get()) {
                        sb.append(item.getLevel().toString()).append("\t ");
                    }
                    if (item.getLoggerName() != null) {
                        sb.append(item.getLoggerName()).append(" ");
                    }
                    sb.append(item.getFormattedMessage());

                    if (item.getThrowableProxy() != null) {
                        sb.append("\n").append(ThrowableProxyUtil.asString(item.getThrowableProxy()));
                    }
                    text.setText(sb.toString());

                    // All five pseudo-classes are set every time, which clears any state a reused
                    // cell kept from its previous event.
                    text.pseudoClassStateChanged(trace, item.getLevel() == Level.TRACE);
                    text.pseudoClassStateChanged(debug, item.getLevel() == Level.DEBUG);
                    text.pseudoClassStateChanged(info, item.getLevel() == Level.INFO);
                    text.pseudoClassStateChanged(warn, item.getLevel() == Level.WARN);
                    text.pseudoClassStateChanged(error, item.getLevel() == Level.ERROR);
                }
            }
        });

        // Any events that require a re-render
        showTimestamp.addListener(observable -> refreshView());
        // Display toggles also rebuild the filtered list so that visible rows are rendered again
        // with the new layout.
        showThreadname.addListener(observable -> refreshView());
        showLevel.addListener(observable -> refreshView());
    }

    /**
     * A FilteredList re-runs its predicate only when its source changes, so a new one is needed
     * for changed filter values to apply to events already held.
     */
    private void refreshView() {
        setItems(null);
        setItems(new FilteredList<>(logItems, loggingEvent -> {
            // Filter by level
            if (!loggingEvent.getLevel().isGreaterOrEqual(filterLevel.get())) {
                return false;
            }
            // Filter by String
            if (!textFilter.get().isEmpty()) {
                return loggingEvent.getLoggerName().toLowerCase().contains(textFilter.get().toLowerCase()) ||
                        loggingEvent.getFormattedMessage().toLowerCase().contains(textFilter.get().toLowerCase());
            }
            return true;
        }));
    }
}
