package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;

/**
 * User wants to save in an experiment JSON file, all the information that is known about the experiment.
 */
public class SaveExperimentInfoJsonEvent extends ExperimentControllerEvent {
	private final ExperimentViewController experimentViewController;
	public SaveExperimentInfoJsonEvent(ExperimentViewController experimentViewController) {
		// The view controller must already be in a scene, or getScene() returns null and this
		// throws. The window is captured at construction.
		super(experimentViewController.getScene().getWindow(), experimentViewController.getExperimentController());
		this.experimentViewController = experimentViewController;
	}

	public ExperimentViewController getExperimentViewController() {
		return experimentViewController;
	}
}
