/*
 * Warns when at least one node in the FX model carries Ansible services while the model declares
 * no distributed SSH keypair, and lets the user add one, ignore the warning or abort. When that
 * combination is absent it returns null, so no result is reported for a passing check.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicDistributeSshKeypair;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class AnsibleServiceValidator implements RspecValidator {

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        // The check works on the FX model view of the request, so a keypair added below changes
        // that model rather than the XML text.
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);

        // Both conditions must hold: one node with a non-empty Ansible service list is enough to
        // trigger it, and any single distributed keypair silences the warning whichever nodes use
        // Ansible.
        if (modelRspec.getNodes().stream().anyMatch(node -> !node.getAnsibleServices().isEmpty()) && modelRspec.getDistributeSshKeypairs().isEmpty()) {
            // ansibleServices but no distributed ssh keypairs


            final Alert dialog = new Alert(Alert.AlertType.WARNING);
            dialog.initOwner(dialogOwner);
            dialog.setTitle("Ansible services defined without distributed SSH Keys");
            dialog.setHeaderText("No distributed SSH Keys defined");
            dialog.setContentText("The RSpec contains an Ansible Service, but no distributed SSH keys. The latter is needed to allow the Ansible-node to connect to the other nodes in the experiment. Do you want to add a distributed SSH Keypair?");


            ButtonType addKeypairButtonType = new ButtonType("Add keypair", ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType("Ignore", ButtonBar.ButtonData.NO);
            // CANCEL is included so closing the window has a button to map to; that choice and an
            // empty result both fall into the abort branch below.
            dialog.getButtonTypes().setAll(addKeypairButtonType, ignoreButtonType, ButtonType.CANCEL);


            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() != ButtonType.CANCEL) {
                if (result.get() == addKeypairButtonType) {
                    // The keypair is built with two null arguments, and the result then carries
                    // the changed model instead of the original source.
                    modelRspec.addDistributeSshKeypair(new BasicDistributeSshKeypair(null, null));
                    return new RspecValidationResult(modelRspec);

                } else {
                    // ignore, continue
                    return new RspecValidationResult(requestRspecSource, false);
                }
            } else {
                // aborted
                return new RspecValidationResult(requestRspecSource, true);
            }
        }
        return null;
    }
}
