/*
 * Asks the user for a disk image name and keeps asking until the name matches the allowed pattern
 * or the dialog is cancelled. It then looks up the authority that manages the node and submits a
 * create-disk-image task through the experiment controller. All validation happens on the JavaFX
 * thread before anything is queued, so a rejected or cancelled name never reaches the task
 * factory.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Optional;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDiskImageAction extends ExperimentAction {
    private static final Logger LOG = LoggerFactory.getLogger(CreateDiskImageAction.class);

    /**
     * Accepts 1 to 30 letters, digits, underscores or hyphens. Because matches() is used, the
     * whole name must fit: "my_img-2" passes, while "my img" or a 31-character name fails.
     */
    private static final Pattern DISK_IMAGE_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,30}");

    private final FXRspecNode node;
    private final AuthorityList authorityList;

    CreateDiskImageAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node,
                          AuthorityList authorityList, ExperimentTasksFactory experimentTasksFactory) {
        super(parentWindow, experimentController, experimentTasksFactory);
        this.node = node;
        this.authorityList = authorityList;
    }

    @Override
    public void run() {
        // Must run on the JavaFX application thread because it opens modal dialogs and waits on
        // them.
        assert(Platform.isFxApplicationThread());

        String imageName = null;
        // A null name means there is no valid input yet. An invalid entry is reset to null below,
        // so the loop shows a fresh input dialog after the error dialog.
        while (imageName == null) {
            TextInputDialog textInputDialog = new TextInputDialog();
            textInputDialog.initOwner(parentWindow);
            textInputDialog.setTitle("Create a Disk Image");
            textInputDialog.setHeaderText("Create a Disk Image");
            textInputDialog.setContentText("Please provide a name for the node image:\n(Allowed characters: [A-Za-z0-9_-], Maximum length: 30)");
            Optional<String> result = textInputDialog.showAndWait();
            // Cancelling or closing the dialog gives an empty result, which ends the action
            // without submitting anything.
            if (!result.isPresent()) {
                return;
            }

            imageName = result.get();

            if (!DISK_IMAGE_PATTERN.matcher(imageName).matches()) {
                JFDialogs.create().owner(parentWindow)
                        .message("The image name may only contain the following characters: [A-Za-z0-9_-], and must be less than 30 characters long.")
                        .masthead("The provided image name is invalid.")
                        .showError();
                imageName = null;
            }
        }

        // The node's component manager URN selects the authority, using the ALLOW_TOPLEVEL
        // matching mode. If no authority is found, the failure is only logged, the user sees
        // nothing, and no task is submitted.
        AuthorityInfo authorityInfo = authorityList.getByUrn(node.getComponentManagerId(), AuthorityListModel.SubAuthMatchingMode.ALLOW_TOPLEVEL);
        if (authorityInfo == null) {
            LOG.error("Could not fetch authority info for node {} with componentManagerId {}", node.getClientId(), node.getComponentManagerId());
            return;
        }
        experimentController.submitExperimentTask(experimentTasksFactory.createCreateDiskImageTask(
                experimentController, authorityInfo.getSfaAuthority(), node, imageName));
    }
}
