/*
 * Detects an expires value on the FX model and offers to remove it, except when the user is
 * switching to the visual editor. Fix and abort are always offered, with labels that depend on the
 * check reason; ignore is offered only when running the experiment. Fixing copies the model,
 * clears expires on the copy and returns that copy. Ignore and abort return the source with the
 * matching abort flag. Null means there is no expires value or the reason is the editor switch.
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
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner)  {


        // The value only has to be present to trigger the check; its content is not inspected.
        if (requestRspecSource.getModelRspec(ModelRspecType.FX).getExpiresString() != null) {

            String abortText = "Abort";
            String fixText = "Remove \"expires\" and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;

            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    // This check never interrupts the switch to the visual editor, even when the
                    // attribute is present.
                    return null;

                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Remove \"expires\" and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Remove \"expires\"";
                    showIgnore = false;
                    break;
            }

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            // Ignore is added to the dialog only when showIgnore is set, which happens solely when
            // running the experiment.
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setTitle("RSpec has \"expires\" attribute");
            alert.setContentText("Problem in RSpec:\n" +
                    "This RSpec has the \"expires\" attribute. This attribute determines the expiration time of the slivers when sent to certain AM's.\n" +
                    "jFed add and removes this attribute when needed, but when using this RSpec with older jFed versions, or other tools, it can cause problems.\n" +
                    "It is advised to remove the \"expires\" attribute.\n\n" +
                    "Do you want to remove the \"expires\" attribute?");

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            }
            else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            // A dialog closed without a button yields null here, and null matches none of the
            // branches below.
            ButtonType chosenAction = alert.showAndWait().orElse(null);

            if (chosenAction == fixButtonType) {
                LOG.info("Removing expires attribute");

                // setExpires is called on the object returned by copy(), not on the model the
                // source returned.
                FXModelRspec newModel = (FXModelRspec)requestRspecSource.getModelRspec(ModelRspecType.FX).copy();
                // The cast selects the String overload of setExpires for the null argument.
                newModel.setExpires((String)null);
                return new RspecValidationResult(newModel);
            }
            else if (chosenAction == ignoreButtonType) {
                return new RspecValidationResult(requestRspecSource, false);
            }
            else if (chosenAction == abortButtonType) {
                return new RspecValidationResult(requestRspecSource, true);
            }

            // Reached when no button was chosen, so a dismissed dialog ends in an exception rather
            // than a result.
            throw new RuntimeException("Unknown chosen action: " + chosenAction);
        }

        return null;
    }

}
