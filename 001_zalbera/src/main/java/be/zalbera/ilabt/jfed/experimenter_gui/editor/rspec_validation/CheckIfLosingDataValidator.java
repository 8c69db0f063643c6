/*
 * Warns when the request RSpec holds content that the FX model cannot represent, as reported by
 * the source's isLosingData for the FX model type. A null or true answer opens a warning whose
 * buttons depend on the check reason. Choosing More Details opens a second dialog that lists the
 * differences. For the switch-to-editor and run-experiment reasons, the result aborts unless Yes
 * was chosen; for every other reason it never aborts.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.parser.RspecCompare;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class CheckIfLosingDataValidator implements RspecValidator {

    /**
     * Shared button instance. The response is matched against it by identity, so the same object
     * must be given to the dialog and used in the comparison.
     */
    static private ButtonType MORE_DETAILS = new ButtonType("More Details...", ButtonBar.ButtonData.HELP);


    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner)  {

        // Boxed result: null is treated like true, so an unknown answer still shows the warning.
        Boolean isLosingData = requestRspecSource.isLosingData(ModelRspecType.FX);

        if (isLosingData != null && !isLosingData)
            return null;

        Optional<ButtonType> response;
        // Only these two reasons offer Yes and No, which lets the user back out. Other reasons get
        // only More Details and OK.
        if (reason.equals(RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) ||
                reason.equals(RspecCheckReason.RUN_EXPERIMENT)) {
            response = JFDialogs.create()
                    .owner(dialogOwner)
                    .message("The Rspec contains directives that are not supported by the jFed Experimenter toolkit! " +
                            (reason.equals(RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) ? "Changing to the graphical editor will incur data loss. " : "") +
                            "Are you sure you want to continue?")
                    .title("Data loss imminent!")
                    .masthead("Data loss imminent!")
                    .buttonTypes(ButtonType.YES, CheckIfLosingDataValidator.MORE_DETAILS, ButtonType.NO)
                    .showWarning();
        }
        else {
            response = JFDialogs.create()
                    .owner(dialogOwner)
                    .message("The Rspec contains directives that are not supported by the jFed Experimenter toolkit! " +
                            "Note that because of this, switching to the graphical editor will incur data loss.")
                    .title("Data loss imminent!")
                    .masthead("Data loss imminent!")
                    .buttonTypes(CheckIfLosingDataValidator.MORE_DETAILS, ButtonType.OK)
                    .showWarning();
        }


        // The differences are computed again here, and once more for the console print below.
        if (response.isPresent() && response.get() == CheckIfLosingDataValidator.MORE_DETAILS) {
            JFDialogs.create()
                    .owner(dialogOwner)
                    .message(RspecCompare.differencesListToString(requestRspecSource.getLosingDataDifferences(ModelRspecType.FX)))
                    .title("Data loss details")
                    .buttonTypes(ButtonType.CLOSE)
                    .showInformation();
            System.out.println("Differences:\n" + RspecCompare.differencesListToString(requestRspecSource.getLosingDataDifferences(ModelRspecType.FX)));
        }

        if (reason.equals(RspecCheckReason.SWITCH_TO_VISUAL_EDITOR) ||
                reason.equals(RspecCheckReason.RUN_EXPERIMENT)) {
            // Any present response other than Yes aborts, including More Details, while an empty
            // response yields false.
            boolean doAbort = response.isPresent() && response.get() != ButtonType.YES;
            return new RspecValidationResult(requestRspecSource, doAbort);
        }
        else
        {
            // Other reasons only inform, so they never abort.
            return new RspecValidationResult(requestRspecSource, false);
        }
    }

}
