package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * One barrier segment of the timeline: a horizontal line per node ({@link TimelineNodes}) carrying the
 * segment's commands, the segment name on top and a vertical line at the segment's elapsed time. The
 * segment is at least its default width (set by TimelineTimeline) and grows to show its last command.
 * Right-click: start from this segment, skip it (online only) or delete it.
 */
public class TimelineBarrierSegment extends StackPane implements TimelineComponent {
    /** Room kept after the last command, in pixels. */
    private static final double WIDTH_OFFSET = 40.0;

    private final TimelineModel model;
    private final TimelineController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final TimeCoordinateTranslator translator = TimeCoordinateTranslator.getInstance();
    private final TimelineNodes nodes;
    private final Line elapsedTimeLine = new Line();
    private final List<ExperimentCommand> commands = new ArrayList<>();
    private double defaultWidth = 100.0;

    public TimelineBarrierSegment(TimelineModel model, TimelineController controller, ExperimentBarrierSegment b) {
        this.model = model;
        this.controller = controller;
        this.barrierSegment = b;
        getStyleClass().add("barrierSegment");
        setPrefWidth(defaultWidth);

        Label header = new Label();
        header.textProperty().bind(b.tagProperty());
        header.getStyleClass().add("barrierSegmentTag");
        StackPane.setAlignment(header, javafx.geometry.Pos.TOP_LEFT);
        header.setMouseTransparent(true);

        nodes = new TimelineNodes(model, controller, b, this);

        Pane indicatorPane = new Pane(elapsedTimeLine);
        indicatorPane.setMouseTransparent(true);
        elapsedTimeLine.getStyleClass().add("elapsedTime");
        elapsedTimeLine.setStartY(0);
        elapsedTimeLine.endYProperty().bind(heightProperty());

        getChildren().addAll(header, nodes, indicatorPane);

        for (FXRspecNode n : model.getNodes()) {
            update(UpdateEvent.ADD_NODE, n);
            for (ExperimentCommand c : n.getCommands()) {
                update(UpdateEvent.ADD_COMMAND, c);
            }
        }
        initContextMenu();
        updateElapsedTimeLine();
    }

    private void initContextMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem startHere = new MenuItem("Start from this segment");
        startHere.setOnAction(e -> {
            controller.setElapsedTime(0, barrierSegment);
            controller.startTime();
        });
        MenuItem skip = new MenuItem("Skip this segment");
        skip.setOnAction(e -> controller.setElapsedTime(translator.translateWidthToTime(getRequiredWidth()), barrierSegment));
        MenuItem delete = new MenuItem("Delete this segment");
        delete.setOnAction(e -> controller.deleteBarrierSegment(barrierSegment));
        if (!model.isOfflineEditor()) {
            startHere.disableProperty().bind(javafx.beans.binding.Bindings.not(model.allConnectableProperty()));
            skip.disableProperty().bind(javafx.beans.binding.Bindings.not(model.allConnectableProperty()));
            menu.getItems().addAll(startHere, skip);
        }
        menu.getItems().add(delete);
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.SECONDARY && !e.isConsumed()) {
                menu.show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            }
        });
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> menu.hide());
    }

    private boolean isOwnCommand(Object data) {
        return data instanceof ExperimentCommand
                && ((ExperimentCommand) data).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber();
    }

    private void updateElapsedTimeLine() {
        double x;
        if (barrierSegment.isCompleted()) {
            x = getWidth();
        } else if (barrierSegment.getStarted().get()) {
            x = translator.translateTimeToWidth(model.getElapsedTime());
        } else {
            x = 0;
        }
        elapsedTimeLine.setStartX(x);
        elapsedTimeLine.setEndX(x);
        elapsedTimeLine.setVisible(barrierSegment.getStarted().get() || barrierSegment.isCompleted());
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if (event == UpdateEvent.ADD_COMMAND && isOwnCommand(data)) {
            commands.add((ExperimentCommand) data);
        } else if (event == UpdateEvent.DELETE_COMMAND && isOwnCommand(data)) {
            commands.remove(data);
        } else if (event == UpdateEvent.UPDATE_COMMAND && isOwnCommand(data)) {
            commands.remove(data);
            commands.add((ExperimentCommand) data);
        } else if (event == UpdateEvent.UNREGISTER) {
            commands.clear();
        }
        if (event == UpdateEvent.ADD_COMMAND || event == UpdateEvent.DELETE_COMMAND || event == UpdateEvent.UPDATE_COMMAND
                || event == UpdateEvent.UPDATE_ZOOM) {
            setPrefWidth(getRequiredWidth());
        }
        nodes.update(event, data);
        updateElapsedTimeLine();
    }

    /** The default width, or wider when the last command (plus some room) lies beyond it. */
    public double getRequiredWidth() {
        double last = 0;
        for (ExperimentCommand c : commands) {
            last = Math.max(last, translator.translateTimeToWidth(c.getStartingTime().toMillis()));
        }
        return Math.max(defaultWidth, last + WIDTH_OFFSET);
    }

    public double getDefaultWidth() {
        return defaultWidth;
    }

    public void setDefaultWidth(double defaultWidth) {
        this.defaultWidth = defaultWidth;
        setPrefWidth(getRequiredWidth());
    }

    /** Called while a command is dragged to x: widens the segment so the command stays visible. */
    public void updateRequiredWidth(double newCommandX) {
        setPrefWidth(Math.max(getRequiredWidth(), newCommandX + WIDTH_OFFSET));
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        setClip(new Rectangle(width, height));
        updateElapsedTimeLine();
    }
}
