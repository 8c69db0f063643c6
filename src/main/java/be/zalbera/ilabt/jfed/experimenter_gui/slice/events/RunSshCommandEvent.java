package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

/**
 * Event published when user wants to run an SSH command on a node.
 */
public class RunSshCommandEvent extends ExperimentControllerEvent {
	/**
	 * Carries no node; only the window and controller are passed on.
	 */
	public RunSshCommandEvent(Window parentWindow, ExperimentController experimentController) {
		super(parentWindow, experimentController);
	}
}
