/*
 * Stops any action when the request's text could not be parsed into an FX model. A missing model
 * is taken as a parse failure. The error dialog shows a fixed message, followed by the message of
 * the last parse exception when the source has one. The result always aborts, whatever the reason
 * for the check; null means the model exists.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.stage.Window;

/**
 * validates whether the Rspec could even be parsed.
 */
public class ModelParsingValidator implements RspecValidator {

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        // A null FX model is the only sign of failure used here; later validators can then assume
        // a model exists.
        if (requestRspecSource.getModelRspec(ModelRspecType.FX) == null) {

            String message = "The Rspec cannot be parsed! Please check your input for syntax errors.";

            if (requestRspecSource.getLastInvalidRspecException() != null) {
                message += "\n\n" + requestRspecSource.getLastInvalidRspecException().getMessage();
            }

            JFDialogs.create()
                    .owner(dialogOwner)
                    .message(message)
                    .masthead("Fatal Parsing Error")
                    .title("Fatal Parsing Error")
                    .showException(requestRspecSource.getLastInvalidRspecException());

            // No fix or ignore is offered; the action always stops.
            return new RspecValidationResult(requestRspecSource, true);
        } else
            return null;
    }
}
