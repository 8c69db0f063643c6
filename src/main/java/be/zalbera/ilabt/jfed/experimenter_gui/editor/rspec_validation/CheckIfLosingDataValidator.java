/*
 * Tells the user when converting the request RSpec to the FX model would drop content, and can
 * show the detected differences. For the visual-editor switch and the experiment run the answer
 * becomes an abort flag. For the other reasons the dialog is only informational and the result
 * never aborts.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.parser.RspecCompare;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class CheckIfLosingDataValidator implements RspecValidator {

    /**
     * A single shared instance, because the response is compared to it by reference and it must be
     * the same object passed to buttonTypes.
     */
    private static final ButtonType MORE_DETAILS = new ButtonType("More Details...", ButtonBar.ButtonData.HELP);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        Boolean isLosingData = requestRspecSource.isLosingData(ModelRspecType.FX);
        // A null answer from isLosingData is treated like true, so an unknown state still warns;
        // only an explicit false skips the dialog.
        if ((isLosingData != null) && (isLosingData == false)) {
            return null; // no problem to report
        }

        Optional<ButtonType> response;
        if (reason.equals(RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) || reason.equals(RspecCheckReason.RUN_EXPERIMENT)) {
            response = JFDialogs.create()
                    .owner(dialogOwner)
                    .message("The Rspec contains directives that are not supported by the jFed Experimenter toolkit! " +
                            (Objects.equals(reason, RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) ? "Changing to the graphical editor will incur data loss. " : "") +
                            "Are you sure you want to continue?")
                    .title("Data loss imminent!")
                    .masthead("Data loss imminent!")
                    .buttonTypes(ButtonType.YES, MORE_DETAILS, ButtonType.NO)
                    .showWarning();
        } else {
            response = JFDialogs.create()
                    .owner(dialogOwner)
                    .message("The Rspec contains directives that are not supported by the jFed Experimenter toolkit! Note that because of this, switching to the graphical editor will incur data loss.")
                    .title("Data loss imminent!")
                    .masthead("Data loss imminent!")
                    .buttonTypes(MORE_DETAILS, ButtonType.OK)
                    .showWarning();
        }

        // The details dialog opens after the first one has closed, and the decision below still
        // uses the first response, so choosing More Details... counts as not YES.
        if (response.isPresent() && response.get() == MORE_DETAILS) {
            JFDialogs.create()
                    .owner(dialogOwner)
                    .message(RspecCompare.differencesListToString(requestRspecSource.getLosingDataDifferences(ModelRspecType.FX)))
                    .title("Data loss details")
                    .buttonTypes(ButtonType.CLOSE)
                    .showInformation();
            // The same difference list is computed again and printed to standard output.
            System.out.println("Differences:\n" + RspecCompare.differencesListToString(requestRspecSource.getLosingDataDifferences(ModelRspecType.FX)));
        }


        if (reason.equals(RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) || reason.equals(RspecCheckReason.RUN_EXPERIMENT)) {
            // Any present answer other than YES aborts, including NO and More Details...; an empty
            // response leaves doAbort false.
            boolean doAbort = response.isPresent() && response.get() != ButtonType.YES;
            return new RspecValidationResult(requestRspecSource, doAbort);
        } else {
            return new RspecValidationResult(requestRspecSource, false);
        }
    }
}
