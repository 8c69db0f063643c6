/*
 * Stops validation when the source has no FX model, which is taken to mean parsing failed. It
 * shows an exception dialog and appends the last parse error's message when one is recorded.
 * Otherwise it returns null and lets the later validators run.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.stage.Window;

public class ModelParsingValidator implements RspecValidator {
    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        if (requestRspecSource.getModelRspec(ModelRspecType.FX) == null) {
            String message = "The Rspec cannot be parsed! Please check your input for syntax errors."; //TODO: get more info?
            if (requestRspecSource.getLastInvalidRspecException() != null) {
                message = message + "\n\n" + requestRspecSource.getLastInvalidRspecException().getMessage();
            }
            JFDialogs.create()
                    .owner(dialogOwner)
                    .message(message)
                    .masthead("Fatal Parsing Error")
                    .title("Fatal Parsing Error")
                    .showException(requestRspecSource.getLastInvalidRspecException());
            // The result always aborts, whatever the check reason, because later validators assert
            // a parsed model.
            return new RspecValidationResult(requestRspecSource,true);
        }
        return null;
    }
}
