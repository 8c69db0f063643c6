package be.zalbera.ilabt.jfed.experimenter_gui.slice.events;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;

/**
 * The user wants to export configuration files for other tools (SSH config, Ansible inventory,
 * ...) describing the nodes of the experiment.
 */
public class ExportToolsConfigFilesEvent extends ExperimentControllerEvent {
    private final ExperimentViewController experimentViewController;

    public ExportToolsConfigFilesEvent(ExperimentViewController experimentViewController) {
        super(experimentViewController.getScene() == null ? null : experimentViewController.getScene().getWindow(),
                experimentViewController.getExperimentController());
        this.experimentViewController = experimentViewController;
    }

    public ExperimentViewController getExperimentViewController() {
        return experimentViewController;
    }
}
