/*
 * Backs the slice-recovery view by showing the model's slices in a table, sorted and filtered by
 * name and project, and marking which values are still being loaded. initialize wires the columns,
 * width bindings and filter listeners to the shared SfaModel slice list. It then starts a
 * background thread that waits for user and slice resolution and for each slice's aggregate lookup
 * before hiding the initializing box. The project combo box is rebuilt whenever the model's
 * sub-authority names or slices change. refreshSlicesList runs a fetch task that drives the
 * progress indicator and label, and the selection and double-click hooks let an enclosing dialog
 * act on the chosen slice.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.tasks.FetchAllSlicesInfoTask;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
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

    private final static Logger LOG = LoggerFactory.getLogger(RecoverSliceController.class);

    /**
     * Expiration instants are converted to the system default time zone and shown as
     * year-month-day and 24-hour hour:minute.
     */
    private final static DateTimeFormatter EXPIRATION_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * First entry of the project combo box; selecting it, or having no selection at all, turns the
     * project filter off.
     */
    private final static String ALL_PROJECTS = "All projects";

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
    private ProgressIndicator refreshProgressIndicator;
    @FXML
    private Label refreshLabel;

    /**
     * Its slice list feeds the table and its sub-authority names feed the project filter; both
     * lists are observed for changes.
     */
    private final SfaModel sfaModel;
    /**
     * Starts user and slice resolution and supplies the per-slice aggregate tasks that the loading
     * thread waits on.
     */
    private final HighLevelTaskFactory hltf;
    private final TasksFactory tasksFactory;
    private final TaskService taskService;

    /**
     * Set by the enclosing dialog; while it is null, double-clicks are ignored.
     */
    private Consumer<MouseEvent> onDoubleClickEvent = null;

    /**
     * Shared by the sliver, name and sub-authority cells but not the expiration cells; it fires
     * only when the click count is exactly 2, so a third rapid click does not fire again.
     */
    private final EventHandler<MouseEvent> mouseEventEventHandler = mouseEvent -> {
        if (mouseEvent.getClickCount() == 2) {
            if (onDoubleClickEvent != null)
                onDoubleClickEvent.accept(mouseEvent);
        }
    };

    @Inject
    RecoverSliceController(SfaModel sfaModel,
                           HighLevelTaskFactory hltf, TasksFactory tasksFactory,
                           TaskService taskService) {
        this.sfaModel = sfaModel;
        this.hltf = hltf;
        this.tasksFactory = tasksFactory;
        this.taskService = taskService;
    }

    @FXML
    public void initialize() {
        // Slices without active slivers come first, then those with active slivers, then unknown
        // (null) ones, with ties broken by case-insensitive name; e.g. false/b, false/A, true/c,
        // null/a sorts as A, b, c, a.
        SortedList<Slice>  sortedSlices = new SortedList<>(sfaModel.getSlices(),
                Comparator.comparing(Slice::getHasActiveSlivers, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(Slice::getName, String.CASE_INSENSITIVE_ORDER) );
        // Filtering sits on top of sorting, so a predicate only hides rows and never reorders
        // them; until a predicate is set, every slice is shown.
        FilteredList<Slice> filteredAndSortedSlices = new FilteredList<>(sortedSlices);

        slicesTableView.setItems(filteredAndSortedSlices);
        sliceNameTableColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
        sliceNameTableColumn.setCellFactory(column -> this.new SliceStringTableCell());

        // Bound to the live property, so the icon changes when the sliver state changes.
        sliceHasSliversTableColumn.setCellValueFactory(param -> param.getValue().hasActiveSliversProperty());
        sliceHasSliversTableColumn.setCellFactory(new Callback<TableColumn<Slice, Boolean>, TableCell<Slice, Boolean>>() {

            @Override
            public TableCell<Slice, Boolean> call(TableColumn<Slice, Boolean> sliceStringTableColumn) {
                return new TableCell<Slice, Boolean>() {
                    {
                        // Icon only, centred; clicks here also count toward the double-click
                        // callback.
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        setAlignment(Pos.CENTER);
                        setOnMouseClicked(mouseEventEventHandler);
                    }

                    @Override
                    protected void updateItem(Boolean hasActiveSlivers, boolean empty) {
                        super.updateItem(hasActiveSlivers, empty);
                        // Three states: a grey cross for false, a green checked box for true and a
                        // black question mark for null (not yet known); empty rows show no icon.
                        if (empty)
                            setGraphic(null);
                        else if (hasActiveSlivers == Boolean.FALSE)
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.TIMES, Color.DARKGRAY));
                        else if (hasActiveSlivers == Boolean.TRUE)
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.CHECK_SQUARE, Color.GREEN));
                        else if (hasActiveSlivers == null)
                            setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.QUESTION_CIRCLE, Color.BLACK));
                    }
                };
            }
        });

        subAuthTableColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getSubAuthorityName()));
        subAuthTableColumn.setCellFactory(column -> this.new SliceStringTableCell());

        expirationTableColumn.setCellValueFactory(param -> param.getValue().expirationDateProperty());
        expirationTableColumn.setCellFactory(new Callback<TableColumn<Slice, Instant>, TableCell<Slice, Instant>>() {
            @Override
            public TableCell<Slice, Instant> call(TableColumn<Slice, Instant> param) {
                return new TableCell<Slice, Instant>() {
                    @Override
                    protected void updateItem(Instant item, boolean empty) {
                        super.updateItem(item, empty);
                        // The row item, not the cell item, decides whether the row is real: an
                        // empty row clears the cell, while a real slice with a null expiration
                        // gets a spinner.
                        Slice slice = (Slice)getTableRow().getItem();
                        if (slice != null) {
                            if (item != null) {
                                setGraphic(null);
                                setText(EXPIRATION_TIME_FORMATTER.format(item.atZone(ZoneId.systemDefault())));
                                // Colour by time left, where toHours and toDays truncate: expired
                                // is red, under 12 h orange-red, under 24 h orange, under 7 days
                                // green, otherwise dark green; e.g. 11 h 59 min counts as 11 hours
                                // (orange-red), and 30 h counts as 1 day (green).
                                Duration duration = Duration.between(Instant.now(), item);
                                if (duration.isNegative())
                                    setTextFill(Color.RED);
                                else if (duration.toHours() < 12)
                                    setTextFill(Color.ORANGERED);
                                else if (duration.toHours() < 24)
                                    setTextFill(Color.ORANGE);
                                else if (duration.toDays() < 7)
                                    setTextFill(Color.GREEN);
                                else
                                    setTextFill(Color.DARKGREEN);
                                LOG.debug("Setting expiration time of {} to {}", slice.getName(), item);
                            } else {
                                // An indeterminate spinner (progress -1) marks a slice whose
                                // expiration has not been fetched yet; it is kept small so it fits
                                // the row.
                                ProgressIndicator progressIndicator = new ProgressIndicator(-1);
                                progressIndicator.setPrefSize(20, 20);
                                setGraphic(progressIndicator);
                                setText(null);
                                LOG.debug("No expiration time available for {}", slice.getName());
                            }
                        } else {
                            setGraphic(null);
                            setText(null);
                        }
                    }
                };
            }
        });

        //for better stretching columns using the full table width
        DoubleBinding safeWidth = slicesTableView.widthProperty().subtract(3);
        // The four fractions add up to 1.0, so together the columns fill the table width minus 3
        // pixels and resize with it.
        sliceHasSliversTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.1));
        sliceNameTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.4));
        subAuthTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.15));
        expirationTableColumn.prefWidthProperty().bind(safeWidth.multiply(0.35));

        // filter list when either the name filter changes, or the project selection changes
        InvalidationListener filterListener = observable -> {
            // Both filter values are read once per change and captured by the new predicate; the
            // name test is a case-insensitive substring match on the trimmed text, so a blank
            // field matches every slice.
            String nameFilterText = nameFilterTextField.getText().trim().toLowerCase();
            String selectedProject = projectFilterComboBox.getSelectionModel().getSelectedItem();

            // Setting a new predicate re-evaluates every slice; e.g. text "exp" with project P
            // keeps slice "MyExp" only if its sub-authority name equals P.
            filteredAndSortedSlices.setPredicate(slice -> {
                // first filter on name
                if (!(nameFilterText.isEmpty() || slice.getName().toLowerCase().contains(nameFilterText)))
                    return false;
                // then project filter
                if (!(selectedProject == null || Objects.equals(ALL_PROJECTS, selectedProject)))
                    return Objects.equals(selectedProject, slice.getSubAuthorityName());
                return true;
            });
        };
        // One listener serves both inputs, so changing either one rebuilds the predicate from the
        // current values of both.
        nameFilterTextField.textProperty().addListener(filterListener);
        projectFilterComboBox.getSelectionModel().selectedItemProperty().addListener(filterListener);

        // update available projects when model changes
        sfaModel.getLoggedInUserSubAuthorityNames().addListener(obs -> {
            LOG.info("Subauthoritynames was updated!");
            updateProjectsList();
        });
        // A change to the slice list also rebuilds the project list.
        sfaModel.getSlices().addListener((InvalidationListener) obs -> {
            LOG.info("Slices was updated! Now {} items", sfaModel.getSlices().size());
            updateProjectsList();
        });
        // Initial fill, because the listeners fire only on later changes; selecting the sentinel
        // here also fires the filter listener registered above.
        updateProjectsList();

        // first wait for user/slices resolving, then wait until all started getAggregatesForSlice are complete too.
        // when done, hide the initializing box.
        Task loadingTask = new Task<Void>() {
            // Obtained when the task object is built, on the calling thread, before the worker
            // thread starts.
            final be.zalbera.ilabt.jfed.highlevel.controller.Task resolveTask = hltf.resolveUserAndSlices();

            @Override
            protected Void call() throws Exception {
                // Polls every 100 ms, first until resolution ends and then, for each slice present
                // at that point, until its aggregate lookup is no longer active.
                while (resolveTask.isActive())
                    Thread.sleep(100);
                for (Slice slice: sfaModel.getSlices()) {
                    while (hltf.getAggregatesForSlice(slice).isActive())
                        Thread.sleep(100);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Task.succeeded runs on the JavaFX thread, so the box can be changed here; if
                // call throws, the box stays visible.
                initializingBox.setVisible(false);
            }
        };
        final Thread thread = new Thread(loadingTask);
        // Daemon, so a loader that is still polling does not keep the application alive on exit.
        thread.setDaemon(true);
        thread.setName("Recover-Loading-Task");
        thread.start();
    }

    /**
     * Rebuilds the whole list: the sentinel first, then the logged-in user's sub-authority names
     * in natural order.
     */
    private void updateProjectsList() {
        final ObservableList<String> projects = FXCollections.observableArrayList();
        projects.add(ALL_PROJECTS);
        projects.addAll(sfaModel.getLoggedInUserSubAuthorityNames().stream().sorted().collect(Collectors.toList()));
        // Replacing the items can clear the selection; in that case the sentinel is selected again
        // so that all projects are shown, and otherwise the current selection is left alone.
        projectFilterComboBox.setItems(projects);
        LOG.info("Updating project list with {} projects", projects.size());
        if (projectFilterComboBox.getSelectionModel().isEmpty())
            projectFilterComboBox.getSelectionModel().select(ALL_PROJECTS);
    }

    /**
     * Each call starts a new fetch task; the indicator and label are unbound from any earlier task
     * and bound to this one's running state and message, so they follow only the latest refresh.
     */
    public void refreshSlicesList() {
        // clean old binding
        refreshProgressIndicator.visibleProperty().unbind();
        refreshLabel.textProperty().unbind();

        // setup binding
        final FetchAllSlicesInfoTask fetchAllSlicesInfoTask = tasksFactory.createFetchAllSlicesInfoTask();
        refreshProgressIndicator.visibleProperty().bind(fetchAllSlicesInfoTask.runningProperty());
        refreshLabel.textProperty().bind(fetchAllSlicesInfoTask.messageProperty());

        // fire
        taskService.submitTask(fetchAllSlicesInfoTask);
    }

    //access to the selection handling of the table inside this controller
    public ReadOnlyObjectProperty<Slice> selectedSliceProperty() {
        // The dialog binds to this to disable recovery while it is null, meaning nothing is
        // selected.
        return slicesTableView.getSelectionModel().selectedItemProperty();
    }
    public Slice getSelectedSlice() {
        return slicesTableView.getSelectionModel().getSelectedItem();
    }

    public Consumer<MouseEvent> getOnDoubleClickEvent() {
        return onDoubleClickEvent;
    }

    /**
     * Replaces any earlier callback; passing null stops the reaction to double-clicks.
     */
    public void setOnDoubleClickEvent(Consumer<MouseEvent> onDoubleClickEvent) {
        this.onDoubleClickEvent = onDoubleClickEvent;
    }

    /**
     * Text cell for the name and sub-authority columns that greys out the text of slices known to
     * have no active slivers.
     */
    private class SliceStringTableCell extends TableCell<Slice, String> {

        private SliceStringTableCell() {
            setOnMouseClicked(mouseEventEventHandler);
        }

        @Override
        protected void updateItem(String s, boolean b) {
            super.updateItem(s, b);
            // Cells are reused across rows, so the fill binding to the previous row's slice is
            // dropped first; empty rows are then left with an unbound fill.
            textFillProperty().unbind();
            // A null value shows as empty text instead of leaving the previous row's text in
            // place.
            if (s != null)
                setText(s);
            else
                setText("");
            if (getTableRow().getItem() != null) {
                assert getTableRow().getItem() instanceof Slice;
                // A fresh binding on each update ties the fill to this row's sliver property, so
                // the colour follows it live.
                textFillProperty().bind(new IsValueKnownPaintBinding(((Slice) getTableRow().getItem()).hasActiveSliversProperty()));
            }
        }
    }

    /**
     * Turns a three-state Boolean into a text colour: grey only for false, while true and null
     * (not yet known) both give black.
     */
    private static class IsValueKnownPaintBinding extends ObjectBinding<Paint> {

        private final ObjectProperty<Boolean> isKnownProperty; // value can be null!

        private IsValueKnownPaintBinding(ObjectProperty<Boolean> isKnownProperty) {
            this.isKnownProperty = isKnownProperty;
            // Registers the property as a dependency, so the binding is invalidated and recomputed
            // whenever it changes.
            bind(isKnownProperty);
        }

        @Override
        protected Paint computeValue() {


            if (isKnownProperty.get() == Boolean.FALSE)
                return Color.GRAY;
            else
                return Color.BLACK;
        }
    }
}
