/*
 * Runnable that asks the experiment controller to open a console for the sliver given at
 * construction, with no confirmation or thread check of its own.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import javafx.stage.Window;

public class OpenConsoleAction extends ExperimentAction {
    private final Sliver sliver;

    OpenConsoleAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        super(parentWindow, experimentController);
        this.sliver = sliver;
    }

    @Override
    public void run() {
        experimentController.openConsole(sliver);
    }
}
