/*
 * Checks whether the request's FX model has an expires value and, if so, asks the user in a modal
 * alert whether to remove it. The reason for the check only changes the button labels and whether
 * a third "ignore" button is offered. A switch to the visual editor asks nothing. The answer
 * becomes an RspecValidationResult: a copied model without expires, the unchanged source to
 * continue with, or the unchanged source flagged as abort. Null means there is nothing to report.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasExpiresValidator implements RspecValidator {
    private final static Logger LOG = LoggerFactory.getLogger(HasExpiresValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        // Any non-null expires string, even an empty one, counts as present and triggers the
        // dialog.
        if (requestRspecSource.getModelRspec(ModelRspecType.FX).getExpiresString() != null) {
            String abortText = "Abort";
            String fixText = "Remove \"expires\" and continue";
            String ignoreText = "Keep as is and continue";
            // These defaults are the labels used for a reason the switch below does not list.
            boolean showIgnore = false;
            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    // The visual editor tolerates expires, so this reason returns null just like
                    // an RSpec without the attribute.
                    return null; //currently all good
                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Remove \"expires\" and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                    abortText = "Keep as is";
                    fixText = "Remove \"expires\"";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Remove \"expires\"";
                    showIgnore = false;
                    break;
            }
            // Only abort has CANCEL_CLOSE, so closing the dialog aborts; the answer is matched by
            // ButtonType identity, not by its button data.
            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.OTHER);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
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
            // Without this the pane can be held below the height of the long message and cut it
            // off.
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.setResizable(true);

            // The ignore button is only added for RUN_EXPERIMENT, so every other reason offers
            // only fix or abort.
            if (showIgnore)
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            else
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);

            // Blocks until the dialog closes; an empty Optional is turned into null so the
            // identity checks below can handle it.
            ButtonType chosenAction = alert.showAndWait().orElse(null);
            if (chosenAction == fixButtonType) {
                LOG.info("Removing expires attribute");
                // The expires value is cleared on the object returned by copy(), not on the model
                // held by requestRspecSource; the result wraps that new model in a new source with
                // abort false.
                FXModelRspec newModel = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX).copy();
                // The cast picks the String overload of setExpires, so null clears the attribute.
                newModel.setExpires((String)null);
                return new RspecValidationResult(newModel);
            } else if (chosenAction == ignoreButtonType) {
                // Continue with the original source, expires included.
                return new RspecValidationResult(requestRspecSource, false);
            } else if (chosenAction == abortButtonType) {
                return new RspecValidationResult(requestRspecSource, true);
            } else {
                // Reached for any result that is none of the three buttons, such as null.
                throw new RuntimeException("Unknown chosen action: " + chosenAction);
            }
        } else
            return null;
    }
}
