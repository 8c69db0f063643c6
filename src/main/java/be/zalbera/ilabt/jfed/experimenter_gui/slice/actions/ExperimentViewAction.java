/*
 * Base for actions started from an experiment view; it derives every field from the view
 * controller, and all of them are fixed at construction.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;

import javafx.stage.Window;

public abstract class ExperimentViewAction implements Runnable {
    protected final Window parentWindow;
    protected final ExperimentViewController experimentViewController;
    protected final ExperimentController experimentController;
    protected final Experiment experiment;

    public ExperimentViewAction(ExperimentViewController experimentViewController) {
        // The view must already belong to a scene when the action is built, or getScene() returns
        // null and this line throws.
        this.parentWindow = experimentViewController.getScene().getWindow();
        this.experimentViewController = experimentViewController;
        this.experimentController = experimentViewController.getExperimentController();
        this.experiment = experimentController.getExperiment();
    }
}
