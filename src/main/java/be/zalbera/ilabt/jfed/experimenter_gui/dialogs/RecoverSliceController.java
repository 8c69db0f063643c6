/*
 * Drives the slice list of the recover dialog: a JavaFX table over the model's slices, first
 * sorted, then filtered by a name text field and a project combo box, with custom cells for sliver
 * state, names and expiration. initialize wires up the columns, the filter listeners and the model
 * listeners, then starts a daemon thread that waits for user, slice and aggregate resolution
 * before it hides the initializing box. refreshSlicesList submits a fetch task whose running state
 * and message drive the refresh indicator and label. Double clicks on cells go to an optional
 * consumer set by the owner, and the table's selection is exposed as a property.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.tasks.FetchAllSlicesInfoTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverSliceController {
    static final Logger LOG = LoggerFactory.getLogger(RecoverSliceController.class);

    /**
     * Pattern for the absolute expiration text. Times are converted to the system default zone
     * before formatting.
     */
    static final DateTimeFormatter EXPIRATION_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Combo box entry that the filter treats as no project restriction. It is always the first
     * item of the project list.
     */
    private static final String ALL_PROJECTS = "All projects";

    // --------------
    // -- FXML UI --
    // --------------

    @FXML
    private TextField nameFilterTextField;
    @FXML
    private ComboBox<String> projectFilterComboBox;

    @FXML
    private TableView<Slice> slicesTableView;
    @FXML
    private TableColumn<Slice, Boolean> sliceHasSliversTableColumn;
    @FXML
    private TableColumn<Slice, String> sliceNameTableColumn;
    @FXML
    private TableColumn<Slice, String> subAuthTableColumn;
    @FXML
    private TableColumn<Slice, Instant> expirationTableColumn;
    @FXML
    private HBox initializingBox;
    @FXML
    private CheckBox showRawDateCheckBox;

    /**
     * Bound both ways to the raw date check box in initialize. The expiration cells read it to
     * choose between absolute and relative text.
     */
    BooleanProperty showRawDateProperty = new SimpleBooleanProperty(false);

    @FXML
    private ProgressIndicator refreshProgressIndicator;
    @FXML
    private Label refreshLabel;

    // --------------
    // -- privates --
    // --------------


    private final SfaModel sfaModel;

    /**
     * Used only by the loading task in initialize, to start user and slice resolution and
     * per-slice aggregate lookups.
     */
    private final HighLevelTaskFactory hltf;
    private final TasksFactory tasksFactory;
    private final TaskService taskService;


    // --------------------------
    // -- Controller lifecycle --
    // --------------------------

    @Inject
    /*package*/ RecoverSliceController(SfaModel sfaModel,
                                   HighLevelTaskFactory hltf,
                                   TasksFactory tasksFactory,
                                   TaskService taskService) {
        // inject all dependencies
        this.sfaModel = sfaModel;
        this.hltf = hltf;
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;

    }

    /**
     * Called by the FXML loader once the annotated fields are injected. The order matters here:
     * the table and its cells are configured before the listeners are added, updateProjectsList
     * runs once so that the combo box has a selection, and only then does background loading
     * start.
     */
    @FXML
    public void initialize() {
        // make table with all slices in the sfaModel
        final SortedList<Slice> sortedSlices = new SortedList<>(
                sfaModel.getSlices(),
                Comparator
                        .comparing(Slice::getHasActiveSlivers, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(Slice::getName, String.CASE_INSENSITIVE_ORDER)
        );
        // Sorting runs before filtering, so changing the predicate never reorders rows. The sort
        // puts FALSE before TRUE, with unknown (null) last, so for slices with sliver states TRUE,
        // null and FALSE the table shows the FALSE one first. Names are then compared
        // case-insensitively.
        final FilteredList<Slice> filteredAndSortedSlices = new FilteredList<>(sortedSlices);
        slicesTableView.setItems(filteredAndSortedSlices);
        sliceNameTableColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
        sliceNameTableColumn.setCellFactory(param -> new SliceStringTableCell());
        sliceHasSliversTableColumn.setCellValueFactory(t -> t.getValue().hasActiveSliversProperty());
        // Renders the three-state sliver flag as an icon only: a grey cross for FALSE, a green
        // check for TRUE and a black question mark while it is unknown (null). Empty rows get no
        // graphic.
        sliceHasSliversTableColumn.setCellFactory(new Callback<TableColumn<Slice, Boolean>, TableCell<Slice, Boolean>>() {
            @Override
            public TableCell<Slice, Boolean> call(TableColumn<Slice, Boolean> sliceStringTableColumn) {
                final TableCell<Slice, Boolean> cell = new TableCell<Slice, Boolean>() {

                    {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setAlignment(Pos.CENTER);
                        // Every cell shares the controller's double-click handler, so a double
                        // click anywhere in a row reaches onDoubleClickEvent.
                        setOnMouseClicked(mouseEventEventHandler);
                    }

                    @Override
                    protected void updateItem(Boolean hasActiveSlivers, boolean empty) {
                        super.updateItem(hasActiveSlivers, empty);
                        if (empty) {
                            setGraphic(null);
                        } else if (Objects.equals(hasActiveSlivers, Boolean.FALSE)) {
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.TIMES, Color.DARKGRAY));
                        } else if (Objects.equals(hasActiveSlivers, Boolean.TRUE)) {
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.CHECK_SQUARE, Color.GREEN));
                        } else if (hasActiveSlivers == null) {
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.QUESTION_CIRCLE, Color.BLACK));
                        }
                    }
                };

                return cell;
            }
        });

        subAuthTableColumn.setCellValueFactory(t -> new SimpleStringProperty(t.getValue().getSubAuthorityName()));
        subAuthTableColumn.setCellFactory(param -> new SliceStringTableCell());

        showRawDateCheckBox.selectedProperty().bindBidirectional(showRawDateProperty);

        expirationTableColumn.setCellValueFactory(param -> param.getValue().expirationDateProperty());
        expirationTableColumn.setCellFactory(new Callback<TableColumn<Slice, Instant>, TableCell<Slice, Instant>>() {

            // In raw mode this gives the absolute date. Otherwise it gives the time left from now,
            // prefixed with "in", formatted from days down to minutes with at most two units.
            public String makeText(Instant expiration) {
                Duration duration = Duration.between(Instant.now(), expiration);
                if (showRawDateProperty.get())
                    return EXPIRATION_TIME_FORMATTER.format(expiration.atZone(ZoneId.systemDefault()));
                else {
                    final String humanDuration = TimeUtils.formatMillis(duration.toMillis(), TimeUnit.DAYS, TimeUnit.MINUTES, 2);
                    return "in " + humanDuration;
                }
            }

            @Override
            public TableCell<Slice, Instant> call(TableColumn<Slice, Instant> param) {
                TableCell<Slice, Instant> tableCell = new TableCell<Slice, Instant>() {

                    {
                        setOnMouseClicked(mouseEventEventHandler);
                    }

                    // Each cell gets its own one-second timer that restarts itself when it
                    // finishes while the cell is in a showing window. Relative text is recomputed
                    // every second, a new non-empty item starts the timer again, and empty cells
                    // just skip the update.
                    PauseTransition pt = new PauseTransition(javafx.util.Duration.seconds(1));

                    {
                        // The timer plays again only while the cell's window is showing. Once the
                        // window is hidden or the cell has no scene, the loop stops until a later
                        // non-empty updateItem calls play again.
                        pt.setOnFinished(event -> {
                            if (getScene() != null && getScene().getWindow() != null
                                    && getScene().getWindow().isShowing()) {
                                if (getItem() != null)
                                    updateItem(getItem(), false);
                                pt.play();
                            }
                        });
                        // Starts the loop as soon as the cell is created, even before it holds an
                        // item.
                        pt.play();
                    }

                    @Override
                    protected void updateItem(Instant item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || empty) {
                            // Cells are reused for different rows, so any text binding from the
                            // previous item is dropped before the cell is cleared or filled.
                            textProperty().unbind();
                            setGraphic(null);
                            setText(null);
                        } else {
                            textProperty().unbind();
                            pt.play();
                            // In raw mode the text is bound with showRawDateProperty as a
                            // dependency, so toggling the check box recomputes it at once. In
                            // relative mode the text is set directly and stays current through the
                            // one-second timer.
                            if (showRawDateProperty.get())
                                textProperty().bind(Bindings
                                        .createStringBinding(() -> makeText(item),
                                                showRawDateProperty));
                            else
                                setText(makeText(item));
                        }
                    }
                };
                return tableCell;
            }
        });

        // The 20 pixels are kept free of the column widths. The fractions add up to 1.0, so a 820
        // px wide table gives 800 px to share: 80, 320, 120 and 280 px.
        DoubleBinding safeWidth = slicesTableView.widthProperty().subtract(20);
        sliceHasSliversTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.1));
        sliceNameTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.4));
        subAuthTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.15));
        expirationTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.35));

        // filter the table on the name text field and the selected project
        final InvalidationListener filterListener = observable -> {
            // The text is trimmed and lower-cased, and slice names are lower-cased before the
            // contains check, so typing " Exp " matches "myexp1". An empty filter text matches
            // every name.
            final String nameFilterText = nameFilterTextField.getText()
                    .trim()
                    .toLowerCase();

            final String selectedProject = projectFilterComboBox.getSelectionModel()
                    .getSelectedItem();

            // A new predicate is built on each change because it captures the current text and
            // selection. A null selection or ALL_PROJECTS lets every sub-authority through;
            // otherwise the selection must equal the slice's sub-authority name exactly.
            filteredAndSortedSlices.setPredicate(
                    expConf -> (nameFilterText.isEmpty() || expConf.getName()
                            .toLowerCase()
                            .contains(nameFilterText))
                            &&
                            (selectedProject == null
                                    || Objects.equals(ALL_PROJECTS, selectedProject)
                                    || Objects.equals(selectedProject, expConf.getSubAuthorityName()))
            );
        };
        nameFilterTextField.textProperty()
                .addListener(filterListener);
        projectFilterComboBox.getSelectionModel()
                .selectedItemProperty()
                .addListener(filterListener);

        sfaModel.getLoggedInUserSubAuthorityNames()
                .addListener((javafx.beans.InvalidationListener) obs -> {
                    LOG.info("Subauthoritynames was updated!");
                    javafx.application.Platform.runLater(this::updateProjectsList); // the model learns slices on its task thread
                });

        sfaModel.getSlices()
                .addListener((InvalidationListener) obs -> {
                    LOG.info("Slices was updated! Now {} items", sfaModel.getSlices()
                            .size());
                    // The slice list can change outside the FX thread, so the project list is
                    // rebuilt later on the FX thread.
                    javafx.application.Platform.runLater(this::updateProjectsList);
                });
        // Fills the combo box once at startup so that a selection exists before the user interacts
        // with it.
        updateProjectsList();

        Task<Void> loadingTask = new Task<Void>() {

            // Created together with the task, so resolution of the user and slices is started on
            // the FX thread while initialize runs, before the loading thread starts.
            final be.zalbera.ilabt.jfed.highlevel.controller.Task resolveTask = hltf.resolveUserAndSlices();

            @Override
            protected Void call() throws Exception {
                // Polls every 100 ms. Each slice's aggregate lookup is awaited only after the user
                // and slice resolution has finished, and the slices are handled one at a time.
                while (resolveTask.isActive())
                    Thread.sleep(100);
                for (Slice slice : sfaModel.getSlices()) {
                    while (hltf.getAggregatesForSlice(slice).isActive())
                        Thread.sleep(100);
                }


                return null;
            }

            @Override
            protected void succeeded() {
                // succeeded runs on the FX thread, so the box can be hidden here without runLater.
                // If call throws, the box stays visible.
                initializingBox.setVisible(false);
            }
        };


        Thread loadThread = new Thread(loadingTask);
        // As a daemon thread it does not keep the JVM alive if the application exits while it is
        // still polling.
        loadThread.setDaemon(true);
        loadThread.setName("Recover-Loading-Task");
        loadThread.start();
    }

    /**
     * Replaces the combo box items with ALL_PROJECTS followed by the user's sub-authority names in
     * natural sort order. If nothing is selected afterwards, it selects ALL_PROJECTS, so the
     * filter shows every project.
     */
    private void updateProjectsList() {
        final ObservableList<String> projects = FXCollections.observableArrayList();
        projects.add(ALL_PROJECTS);
        projects.addAll(sfaModel.getLoggedInUserSubAuthorityNames()
                .stream()
                .sorted()
                .collect(Collectors.toList()));
        projectFilterComboBox.setItems(projects);
        LOG.info("Updating project list with {} projects", projects.size());
        if (projectFilterComboBox.getSelectionModel()
                .isEmpty()) {
            projectFilterComboBox.getSelectionModel()
                    .select(ALL_PROJECTS);
        }
    }


    // -----------------------------
    // -- public methods           --
    // -----------------------------
    /**
     * Make a task to fetch updated Slice data from server.
     */
    public void refreshSlicesList() {
        // Drops the bindings to any earlier refresh task, so the indicator and label follow only
        // the newest one.
        refreshProgressIndicator.visibleProperty().unbind();
        refreshLabel.textProperty().unbind();

        FetchAllSlicesInfoTask fetchAllSlicesInfoTask = tasksFactory.createFetchAllSlicesInfoTask();
        // The spinner is visible only while the fetch task runs, and the label shows the task's
        // current message.
        refreshProgressIndicator.visibleProperty().bind(fetchAllSlicesInfoTask.runningProperty());
        refreshLabel.textProperty().bind(fetchAllSlicesInfoTask.messageProperty());

        taskService.submitTask(fetchAllSlicesInfoTask);
    }

    // -----------------------
    // -- JavaFX properties --
    // -----------------------

    public ReadOnlyObjectProperty<Slice> selectedSliceProperty() {
        // The returned property follows the table selection, which can only be a slice that passes
        // the current filter.
        return slicesTableView.getSelectionModel().selectedItemProperty();
    }

    public Slice getSelectedSlice() {
        return slicesTableView.getSelectionModel()
                .getSelectedItem();
    }

    /**
     * Null means double clicks are ignored. The dialog sets it to start a recovery.
     */
    private Consumer<MouseEvent> onDoubleClickEvent = null; // if a double click is given, and then a ref is set, call this event.

    /**
     * Shared by every cell of the table. It reacts only to a click count of exactly 2 and reads
     * onDoubleClickEvent at click time, so a consumer set after initialize still takes effect.
     */
    private final EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> {
        if (mouseEvent.getClickCount() == 2) {
            if (onDoubleClickEvent != null) {
                onDoubleClickEvent.accept(mouseEvent);
            }
        }
    };

    public Consumer<MouseEvent> getOnDoubleClickEvent() {
        return onDoubleClickEvent;
    }

    public void setOnDoubleClickEvent(Consumer<MouseEvent> onDoubleClickEvent) {
        this.onDoubleClickEvent = onDoubleClickEvent;
    }


    // -----------------------
    // -- Helper classes    --
    // -----------------------

    /**
     * Table cell showing a string of a slice
     */
    private class SliceStringTableCell extends TableCell<Slice, String> {

        private SliceStringTableCell() {
            setOnMouseClicked(mouseEventEventHandler);
        }

        /**
         * Cells are reused across rows, so the text fill binding of the previous row is removed on
         * every update. A null value shows as empty text.
         */
        @Override
        protected void updateItem(String s, boolean b) {
            super.updateItem(s, b);
            textFillProperty().unbind();

            if (s != null) {
                setText(s);
            } else {
                setText("");
            }

            // Rows without a slice keep an unbound fill. For a real slice the text turns grey
            // while its sliver flag is FALSE and updates whenever that flag changes.
            if (getTableRow().getItem() != null) {
                assert (getTableRow().getItem() instanceof Slice);

                // grey out the text if the slice has no active slivers
                final ObjectProperty<Boolean> isValueKnown = getTableRow().getItem().hasActiveSliversProperty();
                textFillProperty().bind(new RecoverSliceController.IsValueKnownPaintBinding(isValueKnown));
            }
        }
    }

    /**
     * Paints GRAY if the property is FALSE, BLACK otherwise
     */
    private static class IsValueKnownPaintBinding extends ObjectBinding<Paint> {
        private final ObjectProperty<Boolean> isKnownProperty;

        private IsValueKnownPaintBinding(ObjectProperty<Boolean> isKnownProperty) {
            this.isKnownProperty = isKnownProperty;

            // Registers the property as a dependency, so the paint is invalidated and recomputed
            // whenever the flag changes.
            bind(isKnownProperty);
        }

        @Override
        protected Paint computeValue() {
            // Only an explicit FALSE turns the text grey. TRUE and unknown (null) both give black.
            if (Objects.equals(isKnownProperty.get(), Boolean.FALSE)) {
                return Color.GRAY;
            } else {
                return Color.BLACK;
            }
        }
    }
}
