/*
 * Draws one experiment barrier segment as a JavaFX rectangle whose look follows the segment's
 * state. Listeners on the segment's started and completed properties swap CSS style classes and
 * start or stop a timeline. That timeline sweeps an orange band across a dark gradient fill. The
 * update method handles controller events: it detaches everything on unregister, freezes the band
 * when time stops, and resumes the sweep when time starts or updates while the barrier is in
 * progress.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ControllerBarrier extends Rectangle implements IControllerComponent{
    private final ExperimentBarrierSegment barrierSegment;
    private final ControllerModel model;
    public static final double DEFAULT_WIDTH = 10d;

    /**
     * The sweep runs only if the model also reports started, so a barrier that starts while time
     * is stopped just gets the style class. Clearing it resets the inline fill and the band
     * position to 50.
     */
    private final ChangeListener<Boolean> startedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if(newValue){
                getStyleClass().add("barrierInProgress");
                if(model.isStarted()){
                    animation.play();
                }
            }
            else{
                setStyle("");
                width=50;
                getStyleClass().remove("barrierInProgress");
                animation.stop();
            }
        }
    };

    /**
     * Completion stops the sweep and drops the inline gradient so the barrierCompleted class alone
     * sets the fill.
     */
    private final ChangeListener<Boolean> completedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                animation.stop();
                setStyle("");
                getStyleClass().add("barrierCompleted");
            } else {
                setStyle("");
                width=50;
                getStyleClass().remove("barrierCompleted");
            }
        }
    };

    private Timeline animation;
    /**
     * Centre of the orange band as a gradient percentage, not the rectangle's width. At 50 the
     * stops fall at 10%, 50% and 90%.
     */
    private int width=50;
    private final int diff=2;

    public ControllerBarrier(final ControllerModel model, final ExperimentBarrierSegment barrierSegment) {
        this.model=model;
        this.barrierSegment=barrierSegment;
        setWidth(DEFAULT_WIDTH);
        getStyleClass().add("barrier");

        barrierSegment.getStarted().addListener(startedListener);
        barrierSegment.completedProperty().addListener(completedListener);
        // Each 32 ms frame repaints the fill and then moves the band 2 percent to the right.
        animation=new Timeline(new KeyFrame(Duration.millis(32),new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setStyle("-fx-fill: linear-gradient(to right, #001414 "+(width-40)+"%, orange "+width+"%, #001414 "+(width+40)+"%);");
                width+=diff;
                // Wrapping from 160 to -60 restarts the band off the left edge. A full sweep takes
                // 110 frames, about 3.5 s.
                if(width>=160){
                    width=-60;
                }
            }
        }));
        animation.setCycleCount(Timeline.INDEFINITE);
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if(event==UpdateEvent.UNREGISTER){
            // Removing both listeners stops the segment's properties from calling into this view
            // after it is discarded.
            barrierSegment.getStarted().removeListener(startedListener);
            barrierSegment.completedProperty().removeListener(completedListener);
            animation.stop();
        }
        else if(event==UpdateEvent.STOP_TIME){
            animation.stop();
            // Only an in-progress barrier gets a frozen band, drawn with fractional stops in the
            // same layout as position 50.
            if(barrierSegment.getStarted().get() && !barrierSegment.isCompleted()){
                setStyle("-fx-fill: linear-gradient(to right, #001414 0.1, orange 0.5, #001414 0.9);");
                width=50;
            }
        }
        else if(event==UpdateEvent.START_TIME && barrierSegment.getStarted().get() && !barrierSegment.isCompleted()){
            animation.play();
        }
        else if(event==UpdateEvent.UPDATE_TIME && barrierSegment.getStarted().get() && !barrierSegment.isCompleted()) {
            if(model.isStarted()) {
                animation.play();
            }
        }
    }
}
