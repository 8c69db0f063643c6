package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import javafx.beans.value.ChangeListener;
import javafx.scene.shape.Rectangle;

/**
 * The vertical bar that closes a barrier segment in the timeline: every command of the segment must
 * be done before the next segment starts. Its style shows whether the segment is waiting, running
 * ("barrierInProgress") or done ("barrierCompleted"); TimelineTimeline binds its height to the segment.
 */
public class TimelineBarrier extends Rectangle implements TimelineComponent {
    public static final double DEFAULT_WIDTH = 10d;

    private final TimelineModel model;
    private final ExperimentBarrierSegment barrierSegment;

    private final ChangeListener<Boolean> startedListener = (observable, oldValue, newValue) -> updateStyle();
    private final ChangeListener<Boolean> completedListener = (observable, oldValue, newValue) -> updateStyle();

    public TimelineBarrier(TimelineModel model, ExperimentBarrierSegment barrierSegment) {
        this.model = model;
        this.barrierSegment = barrierSegment;
        setWidth(DEFAULT_WIDTH);
        getStyleClass().add("barrier");
        barrierSegment.getStarted().addListener(startedListener);
        barrierSegment.completedProperty().addListener(completedListener);
        updateStyle();
    }

    private void updateStyle() {
        getStyleClass().removeAll("barrierInProgress", "barrierCompleted");
        if (barrierSegment.isCompleted()) {
            getStyleClass().add("barrierCompleted");
        } else if (barrierSegment.getStarted().get()) {
            getStyleClass().add("barrierInProgress");
        }
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if (event == UpdateEvent.UNREGISTER) {
            barrierSegment.getStarted().removeListener(startedListener);
            barrierSegment.completedProperty().removeListener(completedListener);
        } else if (event == UpdateEvent.REWIND_TIME || event == UpdateEvent.UPDATE_TIME
                || event == UpdateEvent.START_TIME || event == UpdateEvent.STOP_TIME) {
            updateStyle();
        }
    }
}
