/*
 * Base for actions on an experiment: it holds the window that owns any dialogs, the controller
 * that performs the work, and the experiment read once from that controller at construction.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;

import javafx.stage.Window;

public abstract class ExperimentAction implements Runnable {

    protected final Window parentWindow;
    protected final ExperimentController experimentController;
    protected final Experiment experiment;

    public ExperimentAction(Window parentWindow, ExperimentController experimentController) {
        this.experimentController = experimentController;
        this.experiment = experimentController.getExperiment();
        this.parentWindow = parentWindow;
    }
}
