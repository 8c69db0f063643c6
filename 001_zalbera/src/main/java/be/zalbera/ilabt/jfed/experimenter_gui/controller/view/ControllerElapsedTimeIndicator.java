package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Cursor;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * Displays an indication of how much time has passed for an ExperimentBarrierSegment
 * if time is running in the GUI.
 * 
 */
public class ControllerElapsedTimeIndicator extends Pane implements IControllerComponent {
    
    // the actual indicator
    private final Rectangle indicator;
    // used to change the time shown by the indicator and the model's current time
    // (only if the model is in ONLINE EDITOR MODE)
    private Rectangle indicatorEdge;
    private final ControllerModel model;
    private final ControllerController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final ControllerBarrierSegment parent;
    private final TimeCoordinateTranslator translator = TimeCoordinateTranslator.getInstance();
    
    // EDGE_WIDTH in pixels
    private final double EDGE_WIDTH = 4;
    
    private ChangeListener<Boolean> modelOnlineListener;
    private ChangeListener<Boolean> barrierCompletedListener;
    
    /**
     * While true, time updates leave the edge alone so it stays under the mouse during a drag.
     */
    private boolean dragging = false;
    
    /**
     * Creates a new ControllerElapsedTimeIndicator.
     * @param model The ControllerModel
     * @param controller The ControllerController
     * @param b The ExperimentBarrierSegment
     * @param parent The parent BarrierSegment Pane
     */
    public ControllerElapsedTimeIndicator(ControllerModel model, ControllerController controller,
            ExperimentBarrierSegment b, ControllerBarrierSegment parent) {
        this.model = model;
        this.controller = controller;
        this.barrierSegment = b;
        this.parent = parent;
        
        // Only the children pick up mouse events, not the empty area of this pane
        setPickOnBounds(false);
        
        /*
         * Initialize the style of the indicator. It has a certain width, but it has to be updated
         * while the GUI is running.
         */
        indicator = new Rectangle();
        indicator.getStyleClass().add("indicator");
        // Height always follows the height of this pane
        indicator.heightProperty().bind(heightProperty());
        indicator.setWidth(0);
        indicator.setOpacity(0.5);
        indicator.setMouseTransparent(true);
        getChildren().add(indicator);
        
        // Add an edge that can be dragged to change the GUI Time / model.setElapsedTime(...), only
        // if the model is in "ONLINE_EDITOR" mode
        if(model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
            // Initialize the edge
            indicatorEdge = new Rectangle();
            // The edge is 4 wide, so an x of -2 centers it on the position; every placement
            // subtracts 2 and the release adds 2 back.
            indicatorEdge.setX(-2);
            indicatorEdge.setY(0);
            indicatorEdge.heightProperty().bind(heightProperty());
            indicatorEdge.setWidth(EDGE_WIDTH);
            indicatorEdge.getStyleClass().add("indicatorEdge");
            indicatorEdge.setCursor(Cursor.H_RESIZE);
            // Initialize the mouse listeners which makes it possible to drag the edge
            initMouseListeners();
            getChildren().add(indicatorEdge);
            
            // Listen for allConnectableProperty changes from the model, the edge is only actual useful if all nodes
            // are connectable.
            modelOnlineListener = 
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                        // Once not all nodes are connectable the edge is removed for good: this
                        // listener detaches itself and nothing adds the edge back.
                        if (!newValue) {
                            getChildren().remove(indicatorEdge);
                            model.allConnectableProperty().removeListener(this);
                        }
                    }
                };
            model.allConnectableProperty().addListener(modelOnlineListener);
            
            barrierCompletedListener = new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                        if (newValue) {
                            // On completion both the indicator and the edge move to the full width
                            // of the parent segment.
                            indicatorEdge.setX(parent.getWidth() - 2);
                            indicator.setWidth(parent.getWidth());
                        }
                    }
                };
            barrierSegment.completedProperty().addListener(barrierCompletedListener);
        }
    }
    
    /**
     * Initialize the mouse listeners for the edge to be able to drag it and update
     * the model's elapsed time with it.
     */
    private void initMouseListeners() {
        indicatorEdge.setOnMousePressed(e -> {
            indicatorEdge.getStyleClass().add("indicatorEdgeDragged");
            dragging = true;
        });
        indicatorEdge.setOnMouseDragged(e -> {
            double x;
            // Keeps the dragged position within 0 and the parent's width.
            if (e.getX() < 0)
                x = 0;
            else if (e.getX() > parent.getWidth())
                x = parent.getWidth();
            else
                x = e.getX();
            indicatorEdge.setX(x - 2);
        });
        indicatorEdge.setOnMouseReleased(e -> {
            dragging = false;
            indicatorEdge.getStyleClass().removeAll("indicatorEdgeDragged");
            // The time is only pushed to the controller on release, not during the drag.
            controller.setElapsedTime(translator.translateWidthToTime(indicatorEdge.getX() + 2), barrierSegment);
        });    
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        if(event == UpdateEvent.UPDATE_TIME || event == UpdateEvent.UPDATE_ZOOM 
             || event == UpdateEvent.REWIND_TIME) {
            double newWidth;
            // Completed segments are filled completely, running ones follow the elapsed time
            // capped at this pane's width, and segments not yet started show nothing.
            if (barrierSegment.isCompleted())
                newWidth = getWidth();
            else if (barrierSegment.getStarted().get()) {
                newWidth = translator.translateTimeToWidth(model.getElapsedTime());
                newWidth = (newWidth > this.getWidth()) ? this.getWidth() : newWidth;
            }
            else
                newWidth = 0;
            if (!dragging && model.allConnectableProperty().get())
                indicatorEdge.setX(newWidth -2);
            indicator.setWidth(newWidth);
            
        }
        else if(event == UpdateEvent.ADD_COMMAND) {
            // A new command can widen a completed segment, so the indicator is stretched to the
            // new width.
            if (barrierSegment.isCompleted()) {
                double newWidth = getWidth();
                if (!dragging &&model.allConnectableProperty().get())
                    indicatorEdge.setX(newWidth - 2);
                indicator.setWidth(newWidth);
            }
        }
        else if (event == UpdateEvent.CLEAR) {
            indicator.setWidth(0);
            if (model.allConnectableProperty().get())
                indicatorEdge.setX(-2);
        } else if(event == UpdateEvent.UNREGISTER) {
            // The listeners are only registered in ONLINE_EDITOR mode, so they are only removed in
            // that mode.
            if(model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) {
                model.allConnectableProperty().removeListener(modelOnlineListener);
                barrierSegment.completedProperty().removeListener(barrierCompletedListener);
            }
        }
    }
    
    /**
     * Resize this ControllerElapsedTimeIndicator.
     * @param width The new width of this ControllerElapsedTimeIndicator
     * @param height The new height of this ControllerElapsedTimeIndicator
     */
    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // A NullPointerException raised here is swallowed, leaving the indicator as it was.
        try {
            if (barrierSegment.isCompleted()) {
                    if(model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)) 
                    {
                        indicatorEdge.setX(parent.getWidth() -2);
                    }
                // The parent's width is used here, not this pane's width.
                indicator.setWidth(parent.getWidth());
            }    
        } catch (NullPointerException e) {}
    }
}
