/*
 * Scrollable horizontal timeline that places a segment view and a barrier view side by side for
 * each experiment barrier segment, and forwards update events to all of them. ADD_BARRIER and
 * DELETE_BARRIER create or remove such a pair before the event is passed on, so the component list
 * is current when the views receive it. Segment widths are shared out from the pane width whenever
 * the segment count or the size changes, and the mouse wheel zooms through the controller.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

public class TimelineTimeline extends ScrollPane implements TimelineComponent {

    private final TimelineModel model;
    private final TimelineController controller;
    /**
     * Segments and barriers in the order they were added; every update is sent to each of them.
     */
    private final List<TimelineComponent> components;
    /**
     * Both maps are keyed by the model segment and change together with components.
     */
    private final Map<ExperimentBarrierSegment, TimelineBarrierSegment> segments = new HashMap<>();
    private final Map<ExperimentBarrierSegment, TimelineBarrier> barriers = new HashMap<>();
    private final HBox root;
    /**
     * Status text kept for others to bind to; this class only stores it.
     */
    private final StringProperty statusProperty = new SimpleStringProperty();

    public TimelineTimeline(TimelineModel model, TimelineController controller) {
        this.model = model;
        this.controller = controller;
        components = new ArrayList<>();

        //Style
        getStylesheets().add(TimelineTimeline.class.getResource("Controller.css").toExternalForm());
        setStyle("-fx-focus-color: transparent;");

        //Init scrollbar
        this.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        //Create root
        this.root = new HBox();
        this.root.setStyle("-fx-padding: 0px;");

        //Set content of scrollpane
        this.setContent(root);

        //Content height always follows the scrollpane height
        this.setFitToHeight(true);

        //Zoom using the mouse wheel
        this.setOnScroll(event -> {
            // A negative vertical delta zooms out, a positive one zooms in, and zero does nothing.
            if (event.getDeltaY() < 0) controller.zoomOut();
            else if (event.getDeltaY() > 0) controller.zoomIn();
        });
    }

    @Override
    public void resize(double width, double height) {
        // Each segment gets the full width and the height minus 12 pixels; e.g. a 400 pixel tall
        // pane gives segments 388.
        super.resize(width, height);
        //The padding of the canvas is 2 times 5 pixels
        for(TimelineBarrierSegment b : segments.values())
            b.resize(width, height - 2 - 10);

        //Every time #segments might change -> need for update
        updateSegmentsDefaultWidth();
    }

    public void setStatus(String status) {
        statusProperty.set(status);
    }

    public StringProperty statusProperty() {
        return statusProperty;
    }

    public void updateComponents(UpdateEvent event, Object data) {
        for(TimelineComponent c : components)
            c.update(event, data);
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if(event == UpdateEvent.ADD_BARRIER) {
            // The barrier's height follows its segment, and the pair is appended after existing
            // children, so each barrier sits right of its segment.
            TimelineBarrierSegment segment = new TimelineBarrierSegment(model, controller, (ExperimentBarrierSegment) data);
            TimelineBarrier barrier = new TimelineBarrier(model, (ExperimentBarrierSegment) data);
            barrier.heightProperty().bind(segment.heightProperty());
            root.getChildren().addAll(
                    segment,
                    barrier
            );
            // Registered before the loop below, so the new pair also receives this ADD_BARRIER
            // event.
            components.add(segment);
            components.add(barrier);

            segments.put((ExperimentBarrierSegment)data, segment);
            barriers.put((ExperimentBarrierSegment)data, barrier);

            updateSegmentsDefaultWidth();
        }
        if(event == UpdateEvent.DELETE_BARRIER) {
            ExperimentBarrierSegment b = (ExperimentBarrierSegment)data;
            // data must be a segment added earlier. The pair is unregistered and taken out of
            // components first, so it never receives the DELETE_BARRIER event itself.
            segments.get(b).update(UpdateEvent.UNREGISTER, null);
            barriers.get(b).update(UpdateEvent.UNREGISTER, null);
            root.getChildren().removeAll(segments.get(b), barriers.get(b));
            components.remove(segments.get(b));
            components.remove(barriers.get(b));
            segments.remove(b);
            barriers.remove(b);

            updateSegmentsDefaultWidth();
        }

        //Pass event to every component
        updateComponents(event, data);
    }

    private void updateSegmentsDefaultWidth() {
        if(!segments.isEmpty()) {
            // Width minus 2, split evenly, minus 10, but at least 100; e.g. width 602 with 3
            // segments gives 190, while width 302 gives 90 and is raised to 100. With no segments
            // nothing is set.
            double newSegmentDefaultWidth = (this.getWidth() - 2) / segments.size() - 10;
            if(newSegmentDefaultWidth < 100)
                newSegmentDefaultWidth = 100;
            for(TimelineBarrierSegment s : segments.values())
                s.setDefaultWidth(newSegmentDefaultWidth);
        }
    }
}
