/*
 * Asks the user to confirm reloading the OS image of one sliver, and only on confirmation calls
 * reloadOS on the experiment controller. Nothing is reloaded from this class itself, and
 * dismissing the dialog does nothing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class ReloadOSAction extends ExperimentAction {
    private final Sliver sliver;

    ReloadOSAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        super(parentWindow, experimentController);
        this.sliver = sliver;
    }

    @Override
    public void run() {
        // Builds and shows JavaFX dialogs, so it must run on the FX application thread.
        assert Platform.isFxApplicationThread();

        Alert confirmAlert = new Alert(Alert.AlertType.WARNING);
        confirmAlert.setContentText("This operation will revert the node back to its original image.\n\n" +
                "All changes made WILL BE LOST.");
        confirmAlert.setTitle("Reload OS image");

        // The dialog has only this reload choice and Cancel, and Cancel is made the default
        // button, so pressing Enter aborts instead of wiping the node.
        ButtonType reloadButtonType = new ButtonType("Reload OS and lose changes", ButtonBar.ButtonData.OTHER);
        confirmAlert.getButtonTypes().setAll(reloadButtonType, ButtonType.CANCEL);
        ((Button) confirmAlert.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);

        confirmAlert.getDialogPane().setMinWidth(450);

        // Only the custom reload button passes the filter, so Cancel or closing the window leaves
        // the sliver untouched.
        confirmAlert.showAndWait()
                .filter(button -> button == reloadButtonType)
                .ifPresent(button -> experimentController.reloadOS(sliver));
    }
}
