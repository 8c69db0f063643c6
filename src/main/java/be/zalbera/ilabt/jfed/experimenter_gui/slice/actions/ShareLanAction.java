package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;

import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

/**
 * Shares a LAN of the running experiment under a name (so other experiments can connect to it), or, when the link
 * is already shared, stops sharing it. The name is asked from the user.
 */
public class ShareLanAction extends ExperimentAction {
    private final FXRspecLink rspecLink;

    public ShareLanAction(Window parentWindow, ExperimentController experimentController, FXRspecLink rspecLink) {
        super(parentWindow, experimentController);
        this.rspecLink = rspecLink;
    }

    @Override
    public void run() {
        if (rspecLink.getSharedLan() != null && !rspecLink.getSharedLan().isEmpty()) {
            experimentController.unshareLan(rspecLink, rspecLink.getSharedLan());
            return;
        }
        TextInputDialog dialog = new TextInputDialog(rspecLink.getClientId());
        dialog.initOwner(parentWindow);
        dialog.setTitle("Share LAN");
        dialog.setHeaderText("Share LAN '" + rspecLink.getClientId() + "' with other experiments");
        dialog.setContentText("Shared LAN name:");
        dialog.showAndWait()
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .ifPresent(name -> experimentController.shareLan(rspecLink, name));
    }
}
