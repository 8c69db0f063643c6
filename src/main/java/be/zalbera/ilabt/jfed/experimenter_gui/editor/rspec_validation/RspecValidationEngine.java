/*
 * Runs a fixed list of validators in order on the JavaFX application thread, and each validator
 * may show a dialog. The first abort result is returned at once and the remaining validators are
 * skipped. Any other non-null result replaces the source handed to the following validators, so
 * later checks see earlier fixes. If at least one validator answered, the final source is wrapped
 * in a non-abort result; otherwise null is returned.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.application.Platform;
import javafx.stage.Window;

public class RspecValidationEngine {

    /**
     * Order matters here. Parsing comes first, so the validators that cast the model and assert it
     * is not null only ever run on a parsed one.
     */
    private final RspecValidator[] validators = new RspecValidator[]{
            new ModelParsingValidator(),
            new CheckIfLosingDataValidator(),
            new InterfaceIdsValidator(),
            new DiskImageUrlValidator(),
            new ExperimentCommandNamespaceValidator(),
            new UniqueCliendIdValidator(),
            new IsRequestValidator(),
            new HasExpiresValidator(),
            new HasComponentManagerIdsValidator(),
            new AnsibleServiceValidator(),
    };

    /**
     * @param reason Why we check this rspec
     * @param requestRspecSource The request
     * @param dialogOwner The owner of the dialogs if needed
     * @return the validationresult, null when there was no warning/... to show
     */
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource,
                                                 Window dialogOwner){
        assert Platform.isFxApplicationThread();

        boolean requestRspecSourceChanged = false;

        for (RspecValidator validator : validators) {
            RspecValidationResult validationResult = validator.validateRSpec(reason, requestRspecSource, dialogOwner);
            if (validationResult != null) {
                if (validationResult.isAbort()) {
                    return validationResult;
                } else {
                    //ok to continue
                    requestRspecSource = validationResult.getReplacementRequestRspecSource();
                    // An ignore answer also lands here with the same source, so the engine returns
                    // a non-null result even when nothing changed.
                    requestRspecSourceChanged = true;
                }
            }
        }
        if (requestRspecSourceChanged){
            return  new RspecValidationResult(requestRspecSource, false);
        } else {
            return null;
        }
    }
}
