/*
 * Searches the raw RSpec XML for experimentCommand elements declared with one fixed namespace
 * string and, when it finds them, asks the user whether to fix them. The button labels, and
 * whether an ignore option appears, depend on the check reason. Choosing fix returns a result
 * built from the source's FX model, ignore continues unchanged, and anything else aborts. Null
 * means the string was absent.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentCommandNamespaceValidator implements RspecValidator {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentCommandNamespaceValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner)  {


        String xmlString = requestRspecSource.getRspecXmlString();
        // Plain substring test. It matches only this exact spelling, with double quotes and a
        // single space, so other attribute orders or quoting are not detected.
        if (xmlString.contains("experimentCommand xmlns=\"http://jfed.zalbera.be/rspec/ext/jfed/1\"")) {

            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;
            // Unlike the other reasons, the editor switch keeps the default fix label.
            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    abortText = "Keep as is but return to editor";
                    ignoreText = "Ignore";
                    showIgnore = true;
                    break;
                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Fix and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
            }

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            // Ignore carries NO data here and abort carries CANCEL_CLOSE. The responses are still
            // matched by identity below.
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Wrong experimentCommands namespace");
            alert.setContentText("Problem in RSpec:\n" +
                    "Some experimentCommands in the RSpec are from an older jFed version that had a bug causing them to be in the wrong namespace.\n\n" +
                    "Do you want to fix this by automatically changing to the correct namespace?");

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            }
            else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == fixButtonType) {
                LOG.info("Fixing experimentCommands namespace");
                // This branch edits nothing itself. It returns a result built from the source's FX
                // model instead of from the source.
                return new RspecValidationResult((FXModelRspec)requestRspecSource.getModelRspec(ModelRspecType.FX));
            }
            else if (result.isPresent() && result.get() == ignoreButtonType) {
                return new RspecValidationResult(requestRspecSource, false);
            }
            else {
                // Any other outcome, including a dismissed dialog with an empty result, is treated
                // as abort.
                assert !result.isPresent() || result.get() == abortButtonType;
                return new RspecValidationResult(requestRspecSource, true);
            }
        }

        return null;
    }

}
