/*
 * Detects a known wrong namespace on experimentCommand elements by a plain text search of the
 * request's XML and asks whether to fix it. Choosing fix returns a result built on the FX model
 * from the source. Ignore and abort both wrap the unchanged source, with the abort flag false or
 * true. Null means the text was not found.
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
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        // The match is literal: it needs exactly this attribute right after the element name, in
        // double quotes, so another prefix, quoting or attribute order is not detected.
        if (requestRspecSource.getRspecXmlString().contains("experimentCommand xmlns=\"http://jfed.zalbera.be/rspec/ext/jfed/1\"")) {
            // problem: wrong experimentCommand namespace


            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;
            // Labels depend on the reason; only the editor switch and the experiment run get a
            // separate Ignore button.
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
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
            }
            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            // Abort is the only CANCEL_CLOSE button, the one a JavaFX dialog treats as the cancel
            // choice when its window is closed.
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Wrong experimentCommands namespace");
            alert.setContentText("Problem in RSpec:\n" +
                    "Some experimentCommands in the RSpec are from an older jFed version that had a bug causing " +
                    "them to be in the wrong namespace.\n\nDo you want to fix this by automatically changing to the correct namespace?");
            if (showIgnore)
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            else
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);


            Optional<ButtonType> result = alert.showAndWait();

            // Buttons are compared by reference to the instances created just above.
            if (result.isPresent() && result.get() == fixButtonType) {
                // Fix was chosen

                // the fix is to hand on the model rspec built from the RSpec instead of the raw XML
                LOG.info("Fixing experimentCommands namespace");
                FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
                return new RspecValidationResult(modelRspec);
            } else if (result.isPresent() && result.get() == ignoreButtonType) {
                // ignore
                return new RspecValidationResult(requestRspecSource, false);
            } else {
                // abort
                assert !result.isPresent() || result.get() == abortButtonType;
                // An empty result aborts here too, whereas in the fixable disk-image case it
                // continues.
                return new RspecValidationResult(requestRspecSource, true);
            }
        } else
            return null;
    }
}
