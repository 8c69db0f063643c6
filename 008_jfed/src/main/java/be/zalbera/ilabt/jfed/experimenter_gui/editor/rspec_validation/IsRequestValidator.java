/*
 * Detects a manifest RSpec being used as a request and offers to convert it. The first dialog
 * follows the same reason-dependent label scheme as the other validators. A switch to the visual
 * editor is let through silently. When the user chooses to convert, a second dialog picks how many
 * bindings survive. RspecConverter then turns the manifest into a new request model, and may also
 * strip component manager bindings from it. Ignore keeps the source and continues. Abort, or
 * closing the dialog, keeps the source and sets abort.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.convert.RspecConverter;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import java.util.Objects;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * validates whether the Rspec is a request
 */
public class IsRequestValidator implements RspecValidator {
    private final static Logger LOG = LoggerFactory.getLogger(IsRequestValidator.class);



    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        // Objects.equals makes a null type count as "not a manifest" instead of throwing.
        if (Objects.equals(requestRspecSource.getModelRspec(ModelRspecType.FX).getType(), "manifest")) {
            String abortText = "Abort";
            String fixText = "Convert to Request and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;
            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    // Like a non-manifest RSpec, this returns null, so the editor just opens the
                    // manifest as it is.
                    return null; //currently all good
                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Convert to Request and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                    abortText = "Keep as is";
                    fixText = "Convert to Request";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Convert to Request";
                    showIgnore = false;
                    break;
            }

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.OTHER);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setContentText("Problem in RSpec:\n" +
                    "This is a manifest RSpec, and not a request RSpec.\n" +
                    "\n" +
                    "Do you want to convert the manifest to a request?"
            );
            alert.setTitle("Not a Request RSpec");
            alert.setResizable(true);

            if (showIgnore)
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            else
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            ButtonType chosenAction = alert.showAndWait().orElse(null);

            if (chosenAction == fixButtonType) {
                LOG.info("Converting to Request RSpec");

                RspecConverter converter = new RspecConverter();
                // The factory builds the FX model types the converter produces, so the result can
                // be cast to FXModelRspec below.
                RspecFactory rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.FX);
                //show extra question to select bindings
                ButtonType boundNodes = new ButtonType("Keep All Bindings", ButtonBar.ButtonData.OTHER);
                ButtonType unboundNodes = new ButtonType("Remove Resource Bindings", ButtonBar.ButtonData.OTHER);
                ButtonType unboundCMs = new ButtonType("Remove all Bindings", ButtonBar.ButtonData.OTHER);
                Alert bindingAlert= new Alert(Alert.AlertType.CONFIRMATION);
                bindingAlert.initOwner(dialogOwner);
                bindingAlert.setContentText(
                        "In a manifest, all nodes are bound to a specific resource.\n" +
                                "In a request, this is optional.\n" +
                                "You can also remove the component manager bindings (thus creating an unbound RSpec).\n" +
                                "What do you want to do when converting to a request RSpec?\n"
                );
                bindingAlert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                bindingAlert.setTitle("Convert To Request Options");
                bindingAlert.setResizable(true);
                bindingAlert.getButtonTypes().setAll(boundNodes, unboundNodes, unboundCMs);
                ButtonType chosenBinding = bindingAlert.showAndWait().orElse(null);

                // Only "Keep All Bindings" keeps node bindings. If the second dialog returns null,
                // this is false and no component manager bindings are removed below, which is the
                // same as "Remove Resource Bindings".
                boolean keepNodeBindings = (chosenBinding == boundNodes);
                FXModelRspec newModel = (FXModelRspec) converter.convertManifestToRequest(requestRspecSource.getModelRspec(ModelRspecType.FX), keepNodeBindings, rspecFactory);

                // This second pass runs on the already converted model, so "Remove all Bindings"
                // drops node bindings first and component manager bindings after.
                if (chosenBinding == unboundCMs) //remove extra bindings to node
                    newModel = (FXModelRspec) converter.removeComponentManagerBindings(newModel, rspecFactory);

                // The converted model is wrapped in a new source; abort is false.
                return new RspecValidationResult(newModel);
            } else if (chosenAction == ignoreButtonType) {
                return new RspecValidationResult(requestRspecSource, false);
            } else if (chosenAction == abortButtonType || chosenAction == null) {
                return new RspecValidationResult(requestRspecSource, true);
            }
        }
        // Reached when the RSpec is not a manifest, so there is nothing to report.
        return null;
    }
}
