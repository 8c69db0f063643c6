package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * A pane that represents an ExperimentBarrierSegment.
 *
 */
public class ControllerBarrierSegment extends StackPane implements IControllerComponent {
    
    private final ControllerModel model;
    private final ControllerController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final TimeCoordinateTranslator translator;
    
    // Contains a list of all the components, so we can easily add and remove components (and send events to them fast) 
    private final List<IControllerComponent> components;
    
    // listeners
    private final ChangeListener<Boolean> startedListener = 
    new ChangeListener<Boolean>() {
        // Starts the timeline as soon as the segment becomes started, so a segment reached while
        // time already runs begins animating without a START_TIME event.
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                t.play();
            }
        }
    };
    private final ChangeListener<Boolean> completedListener =
    new ChangeListener<Boolean>() {
        public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
            // Stops the per-frame updates once the segment is done; the timeline also checks this
            // itself each frame.
            if (newValue) {
                t.stop();
            }
        }
    };
    
    private final ControllerBase base;
    private final ControllerElapsedTimeIndicator indicator;
    private final ControllerNodes nodes;
    
    // Timeline used while the GUI is playing
    private final Timeline t = new Timeline();
    
    // Stores the segment's commands in a priority queue
    private final PriorityQueue<ExperimentCommand> queue = new PriorityQueue<>(100, 
        (c1, c2) -> Double.compare(c2.getStartingTimeProperty().get(), c1.getStartingTimeProperty().get()));
    
    // The minimum offset for the width          
    private final double WIDTH_OFFSET = 40.0;

    // The default width of the segment
    private double DEFAULT_WIDTH = 100.0;
    
    /**
     * Constructs a new ControllerBarrierSegment.
     * @param model The ControllerModel
     * @param controller The ControllerController
     * @param b The ExperimentBarrierSegment that is represented by this pane.
     */
    public ControllerBarrierSegment(ControllerModel model, ControllerController controller, ExperimentBarrierSegment b) {
        // The model segment, its listeners and the context menu are kept for the life of this
        // pane; only UNREGISTER detaches the listeners.
        this.model = model;
        this.controller = controller;
        barrierSegment = b;
        translator = TimeCoordinateTranslator.getInstance();
        
        // listeners
        b.getStarted().addListener(startedListener);
        b.completedProperty().addListener(completedListener);
        
        // Set the default width of the barrier segment pane
        setPrefWidth(DEFAULT_WIDTH);
        
        // Initialize the components and add them to the list of components
        components = new ArrayList<>();
        base = new ControllerBase();
        indicator = new ControllerElapsedTimeIndicator(model, controller, barrierSegment, this);
        nodes = new ControllerNodes(model, controller, barrierSegment, this);
        // StackPane paints later children on top, so the elapsed-time indicator is drawn over the
        // nodes and the base.
        getChildren().addAll(new Node[] {base, nodes, indicator});
        components.add(base);
        components.add(nodes);
        components.add(indicator);
        
        // Set up the time line
        initTimelineThread();
        
        // Clip the barrier segment to its own size. The clip is adjusted when the pane gets resized.
        setClip(new Rectangle(getWidth(), getHeight()));
        
        // Check if this is not a new segment (imported sequence for example)
        for (FXRspecNode n : model.getNodes()) {
            // Each node is announced before its commands, and both go through update() so the
            // queue and preferred width already cover imported commands.
            update(UpdateEvent.ADD_NODE, n);
            for (ExperimentCommand c : n.getCommands()) {
                update(UpdateEvent.ADD_COMMAND, c);
            }
        }
        
        initContextMenu();
    }

    /**
     * Sets up a KeyFrame animation that will be used to update the components when
     * time is running.
     */
    private void initTimelineThread() {
        // A 32 ms key frame gives about 31 UPDATE_TIME events per second while the segment runs.
        t.getKeyFrames().add(new KeyFrame(Duration.millis(32), e -> {
                updateComponents(UpdateEvent.UPDATE_TIME, null);
                if (barrierSegment.isCompleted())
                    t.stop();
                
            }));
            // INDEFINITE means the timeline only ends through an explicit stop().
            t.setCycleCount(Animation.INDEFINITE);
    }
    
    /**
     * Initializes the context menu.
     */
    private void initContextMenu() {
        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
        ContextMenu mn = new ContextMenu();
        MenuItem mnDelete = new MenuItem("Delete this segment");
        mnDelete.setOnAction(e -> controller.deleteBarrierSegment(barrierSegment));
        mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));
        MenuItem mnSkip = new MenuItem("Skip this segment");
        // Skipping sets the elapsed time to the time equal to the full required width, that is,
        // the end of this segment.
        mnSkip.setOnAction(e -> controller.setElapsedTime(translator.translateWidthToTime(getRequiredWidth()), barrierSegment));
        mnSkip.setGraphic(fontAwesome.create(FontAwesome.Glyph.FAST_FORWARD).color(Color.BLACK));
        MenuItem mnStartHere = new MenuItem("Start from this segment");
        mnStartHere.setOnAction(e -> { 
            // Elapsed time is reset to the beginning of this segment before time is started.
            controller.setElapsedTime(0, barrierSegment);
            controller.startTime();
        });
        mnStartHere.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLAY).color(Color.GREEN));
        // Disable starting and skipping if all nodes are not connectable if the model is in ONLINE mode.
        // or add a listener on the model's AllConnectableProperty to enable it if it becomes connectable.
        if(model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
            if (!model.allConnectableProperty().get()) {
                mnSkip.setDisable(true);
                mnStartHere.setDisable(true);
                model.allConnectableProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                        if (newValue) {
                            mnSkip.setDisable(false);
                            mnStartHere.setDisable(false);
                            // One-shot listener: after the first true value it detaches itself, so
                            // the items are enabled once and never disabled again here.
                            model.allConnectableProperty().removeListener(this);
                        }
                    }
                });
            }
        }
        // Add the items we want
        if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
            mn.getItems().addAll(new MenuItem[] {mnStartHere, mnSkip});
        }
        mn.getItems().add(mnDelete);
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // Only a secondary click opens the menu; consuming it keeps the click from reaching
            // parent handlers.
            if (e.getButton() == MouseButton.SECONDARY) {
                mn.show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            }
        });
        // A filter runs in the capturing phase before the handler, so every click first hides the
        // menu and a right click then shows it again.
        addEventFilter(MouseEvent.MOUSE_CLICKED, e -> mn.hide());
    }
    
    /**
     * Sends all components an update event.
     * @param event The UpdateEvent That was received from the model.
     * @param o A possible object related to the corresponding event. Null if not applicable.
     */
    public void updateComponents(UpdateEvent event, Object o) {
        for (IControllerComponent c : components) {
            c.update(event, o);
        }
    }
    
    /**
     * Processes the UpdateEvent to pass to the corresponding components and executes required
     * actions.
     * @param event The UpdateEvent That was received from the model.
     * @param o A possible object related to the corresponding event. Null if not applicable.
     */
    @Override
    public void update(UpdateEvent event, Object o) {
        // Before the segment has started, play() is left to startedListener.
        if (event == UpdateEvent.START_TIME) {
            if (barrierSegment.getStarted().get())
                t.play();
        }
        else if (event == UpdateEvent.STOP_TIME) {
            t.stop();
        }
        else if (event == UpdateEvent.REWIND_TIME) {
            t.stop();
        }
        else if (event == UpdateEvent.UPDATE_ZOOM) {
            setPrefWidth(getRequiredWidth());
        }
        else if (event == UpdateEvent.ADD_COMMAND) {
            // Commands of other segments are ignored; membership is decided by the segment order
            // number.
            if (((ExperimentCommand)o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                queue.add((ExperimentCommand)o);
                setPrefWidth(getRequiredWidth());
            }
        }
        else if (event == UpdateEvent.DELETE_COMMAND) {
            if (((ExperimentCommand)o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                queue.remove(o);
                setPrefWidth(getRequiredWidth());
            }
        }
        else if (event == UpdateEvent.UPDATE_COMMAND) {
            if (((ExperimentCommand)o).getBarrierSegmentOrderNumber() == barrierSegment.getOrderNumber()) {
                // PriorityQueue does not reorder an element whose starting time changed in place,
                // so it is removed and added again to restore its position.
                queue.remove(o);
                queue.add((ExperimentCommand)o);
                setPrefWidth(getRequiredWidth());
            }
        }
        else if (event == UpdateEvent.CLEAR) {
            t.stop();
        }
        else if (event == UpdateEvent.UNREGISTER) {
            // Detaches from the model segment so that later started or completed changes no longer
            // play or stop this timeline.
            barrierSegment.getStarted().removeListener(startedListener);
            barrierSegment.completedProperty().removeListener(completedListener);
        }
        // Send events to components as well.
        updateComponents(event, o);
    }
    
    /**
     * Calculates and returns the required width of this ControllerBarrierSegment.
     * @return The required width of this ControllerBarrierSegment.
     */
    public double getRequiredWidth() {
        if (queue.isEmpty())
            return DEFAULT_WIDTH;
        // The comparator orders by descending starting time, so peek() is the latest-starting
        // command and sets the width.
        double requiredCommandWidth = translator.translateTimeToWidth(queue.peek().getStartingTime().toMillis());
        // Example: a command that translates to 30 gives 30 + 40 = 70, below 100, so the width
        // stays 100; one at 200 gives 240.
        return ((requiredCommandWidth + WIDTH_OFFSET) < DEFAULT_WIDTH) ? DEFAULT_WIDTH : (requiredCommandWidth + WIDTH_OFFSET);
    }
    
    /**
     * Gets the default width.
     * @return The default width.
     */
    public double getDefaultWidth() {
        return DEFAULT_WIDTH;
    }
    
    /**
     * Sets the default width of this ControllerBarrierSegment
     * @param defWidth The default width of this ControllerBarrierSegment
     */
    public void setDefaultWidth(double defWidth) {
        // Changing the default can change the required width, so the preferred width is recomputed
        // at once.
        DEFAULT_WIDTH = defWidth;
        setPrefWidth(getRequiredWidth());
    }
    
    /**
     * Updates and adjusts the required width of this ControllerBarrierSegment
     * based on the new X position of a NodeCommand that was updated.
     * @param newCommandX The new X position of a NodeCommand that was updated.
     */
    public void updateRequiredWidth(double newCommandX) {
        double requiredWidth = getRequiredWidth();
        // Grows the pane to fit a command being moved: a new x of 300 gives 340 when that exceeds
        // the required width, otherwise the required width is kept.
        setPrefWidth((newCommandX + WIDTH_OFFSET) > requiredWidth ? (newCommandX + WIDTH_OFFSET): requiredWidth);
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // A new clip of the new size keeps children from drawing past the segment's bounds.
        setClip(new Rectangle(width, height));
    }
}
