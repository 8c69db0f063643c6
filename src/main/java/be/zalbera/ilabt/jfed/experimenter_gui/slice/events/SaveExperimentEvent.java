package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;

/**
 * The user wants to save the results of the experiment's timeline (command output), either as
 * plain files or as CSV.
 */
public class SaveExperimentEvent extends ExperimentControllerEvent {
    private final ExperimentViewController experimentViewController;
    private final boolean saveToCsv;

    public SaveExperimentEvent(ExperimentViewController experimentViewController, boolean saveToCsv) {
        super(experimentViewController.getScene() == null ? null : experimentViewController.getScene().getWindow(),
                experimentViewController.getExperimentController());
        this.experimentViewController = experimentViewController;
        this.saveToCsv = saveToCsv;
    }

    public ExperimentViewController getExperimentViewController() {
        return experimentViewController;
    }

    public boolean isSaveToCsv() {
        return saveToCsv;
    }
}
