package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

/**
 * A graphical representation of the timeline to the view of the ControllerGUI
 */
public class ControllerTimeline extends ScrollPane implements IControllerComponent{

	private final ControllerModel model;
	private final ControllerController controller;

	private final List<IControllerComponent> components;
	/**
	 * Each model segment has exactly one view segment and one barrier, both keyed by that model
	 * segment.
	 */
	private final Map<ExperimentBarrierSegment, ControllerBarrierSegment> segments = new HashMap<>();
	private final Map<ExperimentBarrierSegment, ControllerBarrier> barriers = new HashMap<> ();
	private final HBox root;

	private final StringProperty statusProperty = new SimpleStringProperty();

	/**
	 * Creates a graphical representation of the timeline
	 * @param model the model of the ControllerGUI
	 * @param controller a controller that notifies the model of this application
	 */
	public ControllerTimeline(ControllerModel model, ControllerController controller) {
		this.model = model;
		this.controller = controller;

		components = new ArrayList<> ();

		getStylesheets().add(ControllerTimeline.class.getResource("Controller.css")
				.toExternalForm());

		// A transparent focus colour hides the focus ring around the scroll pane.
		setStyle("-fx-focus-color: transparent;");

		setHbarPolicy(ScrollBarPolicy.ALWAYS);
		root = new HBox();
		root.setStyle("-fx-padding: 0px;");
		setContent(root);
		setFitToHeight(true);

		// The mouse wheel zooms instead of scrolling. An event with zero vertical delta does
		// nothing.
		setOnScroll(event -> {

			if(event.getDeltaY() < 0) {
				controller.zoomOut();
			} else if(event.getDeltaY() > 0) {
				controller.zoomIn();
			}
		});
	}

	@Override
	public void resize(double width, double height) {
		super.resize(width, height);
		for(ControllerBarrierSegment b : segments.values()) {
			// The 2 and 10 are the same deductions that updateSegmentsDefaultWidth subtracts from
			// the width.
			b.resize(width, height - 2 - 10); //Give all segments the same height as the ControllerTimeline
		}
		updateSegmentsDefaultWidth();
	}

	/**
	 * Change status text property value
	 *
	 * @param status the status text
	 */
	public void setStatus(String status) {
		statusProperty.set(status);
	}

	/**
	 * @return the status property
	 */
	public StringProperty statusProperty() {
		return statusProperty;
	}

	/**
	 * Notifies all IControllerComponents that this class controlls of the given event
	 * @param event the event that happened
	 * @param data the data that needs to be accessed because the model changed
	 */
	public void updateComponents(UpdateEvent event, Object data) {
		for(IControllerComponent c : components) {
			c.update(event, data);
		}
	}

	@Override
	public void update(UpdateEvent event, Object data) {
		if(event == UpdateEvent.ADD_BARRIER) {
			ControllerBarrierSegment segment = new ControllerBarrierSegment(model, controller, (ExperimentBarrierSegment)data);
			ControllerBarrier barrier = new ControllerBarrier(model, (ExperimentBarrierSegment)data);
			// The barrier always matches its segment's height.
			barrier.heightProperty().bind(segment.heightProperty());
			root.getChildren().addAll(segment, barrier);

			components.add(segment);
			components.add(barrier);

			segments.put((ExperimentBarrierSegment) data, segment);
			barriers.put((ExperimentBarrierSegment) data, barrier);

			updateSegmentsDefaultWidth();
		}

		if(event == UpdateEvent.DELETE_BARRIER) {
			ExperimentBarrierSegment b = (ExperimentBarrierSegment)data;
			// Listeners are unregistered before the views are dropped, so the removed views stop
			// reacting to the model.
			segments.get(b).update(UpdateEvent.UNREGISTER, null);
			barriers.get(b).update(UpdateEvent.UNREGISTER, null);
			root.getChildren().removeAll(segments.get(b), barriers.get(b));

			components.remove(segments.get(b));
			components.remove(barriers.get(b));
			segments.remove(b);
			barriers.remove(b);

			updateSegmentsDefaultWidth();
		}

		// On ADD_BARRIER, the new segment and barrier are already in the list, so they receive
		// this event too.
		updateComponents(event, data); //Pass the event to other IControllerComponents that require the data
	}

	private void updateSegmentsDefaultWidth() {
		// Returning early on an empty map avoids dividing by zero.
		if(segments.isEmpty()) {
			return;
		} else {
			// For example, width 802 with 4 segments gives 800 / 4 - 10 = 190. Width 402 gives 90,
			// which is raised to 100, so the content then overflows and scrolls horizontally.
			double newSegmentDefaultWidth = ((getWidth() - 2) / segments.size()) - 10;
			if(newSegmentDefaultWidth < 100) {
				newSegmentDefaultWidth = 100;
			}
			for(ControllerBarrierSegment s : segments.values()) {
				s.setDefaultWidth(newSegmentDefaultWidth);
			}
		}
	}
}
