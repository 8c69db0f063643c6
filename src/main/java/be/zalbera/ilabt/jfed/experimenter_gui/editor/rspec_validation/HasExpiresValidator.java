/*
 * Offers to strip the "expires" attribute from a request RSpec's model before the model is used
 * further. When the attribute is set, the check reason decides the dialog's button labels and
 * whether an ignore button appears. The user's choice becomes the result: a copied model without
 * the attribute, the unchanged source to continue with, or the unchanged source with abort set. A
 * null return means there is nothing to report, which happens when the attribute is absent or when
 * the visual editor is being opened.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasExpiresValidator implements RspecValidator {
    private static final Logger LOG = LoggerFactory.getLogger(HasExpiresValidator.class);
    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        if (requestRspecSource.getModelRspec(ModelRspecType.FX).getExpiresString() != null) {
            String abortText = "Abort";
            String fixText = "Remove \"expires\" and continue";
            String ignoreText = "Keep as is and continue";
            // These defaults apply when the reason matches no case below. Only RUN_EXPERIMENT
            // turns showIgnore on, so every other reason offers just the fix and abort buttons.
            boolean showIgnore = false;

            switch (reason){
                case CHECK_RSPEC: {
                    abortText = "Keep as is";
                    fixText = "Remove \"expires\"";
                    showIgnore = false;
                    break;
                }
                case SWITCH_TO_VISUAL_EDITOR: {
                    // Switching to the visual editor never prompts, so an expires attribute passes
                    // through there without being reported.
                    return null; //OK!
                }
                case RUN_EXPERIMENT: {
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Remove \"expires\" and Run Experiment";
                    showIgnore = true;
                    break;
                }
                case OPENED_FILE: {
                    abortText = "Keep as is";
                    fixText = "Remove \"expires\"";
                    showIgnore = false;
                    break;
                }
            }

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            // In JavaFX, a button with CANCEL_CLOSE data is the result when the dialog window is
            // closed, so closing the window takes the abort path as well.
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setTitle("RSpec has \"expires\" attribute");
            alert.setContentText(
                    "Problem in RSpec:\n" +
                   "This RSpec has the \"expires\" attribute. This attribute determines the expiration time of the slivers when sent to certain AM's.\n" +
                    "jFed add and removes this attribute when needed, but when using this RSpec with older jFed versions, or other tools, it can cause problems.\n" +
                    "It is advised to remove the \"expires\" attribute.\n" +
                    "\n" +
                    "Do you want to remove the \"expires\" attribute?"
            );

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            } else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            ButtonType chosenAction = alert.showAndWait().orElse(null);
            if (chosenAction == fixButtonType) {
                LOG.info("Removing expires attribute");
                // The fix works on a copy of the model, so the source passed in keeps its expires
                // value. The copy reaches later steps only through the returned result.
                FXModelRspec newModel = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX).copy();
                newModel.setExpires((String)null);
                return new RspecValidationResult(newModel);
            }

            if (chosenAction == ignoreButtonType) {
                //ignore
                return new RspecValidationResult(requestRspecSource, false);
            }
            if (chosenAction == abortButtonType) {
                //abort!
                return new RspecValidationResult(requestRspecSource, true);
            }

            // This is reached only when the chosen button is none of the three that were shown,
            // for example when an empty dialog result has been mapped to null.
            throw new RuntimeException("Unknown chosen action: " + chosenAction);

        } else {
            //field isn't set. No need to remove it.
            return null;
        }
    }
}
