/*
 * Asks the user to confirm a reboot of one sliver and, only if they confirm, has the experiment
 * controller reboot it.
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

public class RebootAction extends ExperimentAction {
    private final Sliver sliver;

    RebootAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        super(parentWindow, experimentController);
        this.sliver = sliver;
    }

    @Override
    public void run() {
        assert (Platform.isFxApplicationThread());
        Alert confirmAlert = new Alert(Alert.AlertType.WARNING);
        confirmAlert.setContentText(String.format("You are about to reboot sliver %s. All data in memory WILL BE LOST. Are you sure that you want to continue?", sliver.getUrnString()));
        confirmAlert.setTitle("Rebooting sliver");
        // A custom button type is used so the choice can be matched by identity below; OTHER keeps
        // it from acting as an OK-style default.
        ButtonType rebootOSButton = new ButtonType("Reboot OS", ButtonBar.ButtonData.OTHER);
        confirmAlert.getButtonTypes().setAll(rebootOSButton, ButtonType.CANCEL);
        ((Button)confirmAlert.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        confirmAlert.getDialogPane().setMinWidth(450);
        // showAndWait blocks until the dialog closes; Cancel, Escape or the window's close button
        // all leave the filtered result empty, so no reboot happens.
        confirmAlert.showAndWait().filter(button -> button == rebootOSButton).ifPresent(button -> experimentController.reboot(sliver));
    }
}
