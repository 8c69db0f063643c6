/*
 * Asks the user to confirm reverting a sliver's node to its original image. Only on explicit
 * confirmation does it submit a reload-OS task through the experiment controller.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import javafx.application.Platform;
import javafx.stage.Window;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class ReloadOSAction extends ExperimentAction {
    private final Sliver sliver;

    ReloadOSAction(Window parentWindow, ExperimentController experimentController, Sliver sliver, ExperimentTasksFactory experimentTasksFactory) {
        super(parentWindow, experimentController, experimentTasksFactory);
        this.sliver = sliver;
    }

    @Override
    public void run() {
        // Must be called on the JavaFX application thread, since it shows a blocking warning
        // dialog.
        assert(Platform.isFxApplicationThread());
        DialogAction reloadAction = new DialogAction("Reload OS and lose changes", ButtonBar.ButtonType.OK_DONE);
        Action response = Dialogs.create()
                .owner(parentWindow)
                .title("Reload OS image")
                .message("This operation will revert the node back to its original image. All changes made WILL BE LOST.")
                .actions(reloadAction, Dialog.ACTION_CANCEL)
                .showWarning();

        // The response is compared by identity against the confirm action. Cancelling, closing the
        // dialog or any other response therefore leaves the sliver untouched.
        if (reloadAction != response) {
            return;
        }
        experimentController.submitExperimentTask(experimentTasksFactory.createReloadOSTask(experimentController, sliver));
    }
}
