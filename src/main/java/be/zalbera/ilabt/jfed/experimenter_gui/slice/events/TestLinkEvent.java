/*
 * Passes the parent window and experiment controller straight to the base event and adds no state.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

public class TestLinkEvent extends ExperimentControllerEvent {
	public TestLinkEvent(Window parentWindow, ExperimentController experimentController) {
		super(parentWindow, experimentController);
	}
}
