/*
 * Detects a model whose type is "manifest" and offers to turn it into a request RSpec. A first
 * dialog asks whether to convert, ignore or abort, with its labels and ignore option set by the
 * check reason. A second dialog, shown only when converting, chooses which bindings survive the
 * conversion. Conversion runs through RspecConverter with an FX rspec factory and returns a result
 * holding the new model. Ignore and abort return the original source with the abort flag false or
 * true. Any other type, or opening the visual editor, yields null.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.convert.RspecConverter;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactory;
import be.zalbera.ilabt.jfed.rspec.model.RspecFactoryFactory;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.Objects;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsRequestValidator implements RspecValidator {
    private static final Logger LOG = LoggerFactory.getLogger(IsRequestValidator.class);
    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        // Objects.equals keeps a null type from throwing. A null type or any type other than
        // manifest skips straight to returning null.
        if (Objects.equals(requestRspecSource.getModelRspec(ModelRspecType.FX).getType(), "manifest")){
            String abortText = "Abort";
            String fixText = "Convert to Request and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;

            // Only RUN_EXPERIMENT shows the ignore button. A reason without a case keeps the
            // defaults above and shows only fix and abort.
            switch (reason){
                case CHECK_RSPEC: {
                    abortText = "Keep as is";
                    fixText = "Convert to Request";
                    showIgnore = false;
                    break;
                }
                case SWITCH_TO_VISUAL_EDITOR: {
                    return null; //OK!
                }
                case RUN_EXPERIMENT: {
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Convert to Request and Run Experiment";
                    showIgnore = true;
                    break;
                }
                case OPENED_FILE: {
                    abortText = "Keep as is";
                    fixText = "Convert to Request";
                    showIgnore = false;
                    break;
                }
            }

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            // Here the ignore button carries OTHER data rather than NO. Only the button's identity
            // is compared below.
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.OTHER);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setContentText(
                    "Problem in RSpec:\n" +
                    "This is a manifest RSpec, and not a request RSpec.\n" +
                    "\n" +
                    "Do you want to convert the manifest to a request?"
            );
            alert.setTitle("Not a Request RSpec");

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            } else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            ButtonType chosenAction = alert.showAndWait().orElse(null);
            if (chosenAction == fixButtonType) {
                LOG.info("Converting to Request RSpec");
                //convert to request
                RspecConverter converter = new RspecConverter();
                RspecFactory rspecFactory = RspecFactoryFactory.getRspecFactoryInstance(ModelRspecType.FX);
                ButtonType boundNodes = new ButtonType("Keep All Bindings", ButtonBar.ButtonData.OTHER);
                ButtonType unboundNodes = new ButtonType("Remove Resource Bindings", ButtonBar.ButtonData.OTHER);
                ButtonType unboundCMs = new ButtonType("Remove all Bindings", ButtonBar.ButtonData.OTHER);
                Alert bindingAlert = new Alert(Alert.AlertType.CONFIRMATION);
                bindingAlert.initOwner(dialogOwner);
                bindingAlert.setContentText("In a manifest, all nodes are bound to a specific resource.\n" +
                        "In a request, this is optional.\n"+
                        "You can also remove the component manager bindings (thus creating an unbound RSpec).\n"+
                        "What do you want to do when converting to a request RSpec?\n");
                bindingAlert.setTitle("Convert To Request Options");
                bindingAlert.getButtonTypes().setAll(boundNodes, unboundNodes, unboundCMs);
                ButtonType chosenBinding = bindingAlert.showAndWait().orElse(null);
                // Node bindings are kept only for "Keep All Bindings". Both remove options, and a
                // null answer from the second dialog, convert with keepNodeBindings set to false.
                boolean keepNodeBindings = chosenBinding == boundNodes;
                FXModelRspec newModel = (FXModelRspec) converter.convertManifestToRequest(
                        requestRspecSource.getModelRspec(ModelRspecType.FX),
                        keepNodeBindings,
                        rspecFactory
                );
                // Removing all bindings takes a second pass over the already converted model. That
                // pass strips component manager bindings on top of the resource bindings dropped
                // above.
                if (chosenBinding == unboundCMs){
                    newModel = (FXModelRspec) converter.removeComponentManagerBindings(newModel, rspecFactory);
                }
                return new RspecValidationResult(newModel);
            }

            if (chosenAction == ignoreButtonType) {
                //ignore
                return new RspecValidationResult(requestRspecSource, false);
            }
            // A null choice counts as abort here, so an empty dialog result stops the flow instead
            // of falling through.
            if (chosenAction == abortButtonType || chosenAction == null) {
                //abort!
                return new RspecValidationResult(requestRspecSource, true);
            }
        }
        // This is also reached when the first dialog returns a button that matches none of the
        // three checks above.
        return null;
    }
}
