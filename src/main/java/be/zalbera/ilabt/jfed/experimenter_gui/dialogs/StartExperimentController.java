/*
 * Backs the start-experiment form and checks the slice name with ControlsFX validation. After FXML
 * injection, initialize registers a required validator on the name field.
 * setMaximumSliceNameLength changes the limit and rechecks the current text. The getters read the
 * form's current values for the dialog, trimming the text fields.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import java.time.Duration;
import java.time.Instant;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Form of {@link StartExperimentDialog} (StartExperimentController.fxml): the run's (slice's) name, the project
 * (sub-authority, optional), how many hours it lasts, and whether to add the user's SSH keys and request an SLA.
 * The name must be a valid slice name no longer than the dialog's limit.
 */
public class StartExperimentController {
    @FXML private TextField nameTextField;
    @FXML private TextField projectTextField;
    @FXML private Spinner<Integer> durationHoursSpinner;
    @FXML private CheckBox includeSshKeysCheckBox;
    @FXML private CheckBox requestSlaCheckBox;

    private final ValidationSupport validationSupport = new ValidationSupport();
    /**
     * The default limit is 19 characters until the dialog sets another one.
     */
    private int maximumSliceNameLength = 19;

    @FXML
    private void initialize() {
        // The validator trims the text and reports only the first problem found, checking
        // emptiness, then characters, then length. For example, "-exp" fails the character rule,
        // and the 20-character "abcdefghij0123456789" fails only the length rule under the default
        // limit of 19.
        validationSupport.registerValidator(nameTextField, true, (Validator<String>) (control, value) -> {
            String name = value == null ? "" : value.trim();
            String problem = null;
            if (name.isEmpty())
                problem = "Enter a name";
            else if (!name.matches("[a-zA-Z0-9][a-zA-Z0-9-]*"))
                problem = "Only letters, digits and '-' (not first) are allowed";
            else if (name.length() > maximumSliceNameLength)
                problem = "At most " + maximumSliceNameLength + " characters";
            // With no problem, this gives an empty result, and the field counts as valid.
            return ValidationResult.fromMessageIf(control, problem, Severity.ERROR, problem != null);
        });
    }

    public void setMaximumSliceNameLength(int maximumSliceNameLength) {
        this.maximumSliceNameLength = maximumSliceNameLength;
        // Revalidating rechecks the text already typed against the new limit at once.
        validationSupport.revalidate();
    }

    public ValidationSupport getValidationSupport() {
        return validationSupport;
    }

    public TextField getNameTextField() {
        return nameTextField;
    }

    public String getSliceName() {
        // The name is trimmed, just as the validator trims it before checking.
        return nameTextField.getText().trim();
    }

    /** null: the user's own (top) authority */
    public String getSubAuthName() {
        // A null or blank project field both mean no project.
        String project = projectTextField.getText() == null ? "" : projectTextField.getText().trim();
        return project.isEmpty() ? null : project;
    }

    public Instant getExpirationTime() {
        // The hours count from this call, not from when the form was opened.
        return Instant.now().plus(Duration.ofHours(durationHoursSpinner.getValue()));
    }

    public boolean isIncludeSshKeys() {
        return includeSshKeysCheckBox.isSelected();
    }

    public boolean isRequestSla() {
        return requestSlaCheckBox.isSelected();
    }
}
