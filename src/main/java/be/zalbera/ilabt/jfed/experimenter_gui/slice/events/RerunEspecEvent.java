package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

/**
 * Event carrying the experiment controller for which the ESpec should be rerun (and the parent window).
 */
public class RerunEspecEvent extends ExperimentControllerEvent {
	/**
	 * The parameters are not annotated here, but the base class still treats the window as
	 * nullable.
	 */
	public RerunEspecEvent(Window parentWindow, ExperimentController experimentController) {
		super(parentWindow, experimentController);
	}
}
