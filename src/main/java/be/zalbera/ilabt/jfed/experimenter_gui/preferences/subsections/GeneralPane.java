/*
 * Loads the expiration warning settings and two dialog switches into FXML controls, validates the
 * two minute fields, and writes everything back to the GUI preferences. initialize fills the
 * controls, check rejects unusable minutes in enabled fields, and save stores the values.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

/**
 * Preference tab for the general settings: expiration warnings and which informational dialogs are shown.
 */
public class GeneralPane extends AbstractPreferencesSubPane {
    @FXML private CheckBox expirationWarningCheckBox;
    @FXML private TextField expirationWarningMinutesField;
    @FXML private CheckBox recoverExpirationWarningCheckBox;
    @FXML private TextField recoverExpirationWarningMinutesField;
    @FXML private CheckBox showSliceInitializationCheckBox;
    @FXML private CheckBox showConnectivityWarningCheckBox;
    @FXML private BorderPane root; //Needs to match fx:id in GeneralPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    GeneralPane(JFedGuiPreferences jFedPreferences) {
        // Not an advanced section, so it is listed without asking for advanced settings.
        super("General", false);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        // Bound before the boxes are filled, so each minutes field is greyed out exactly while its
        // checkbox is cleared, including for the loaded value.
        expirationWarningMinutesField.disableProperty().bind(expirationWarningCheckBox.selectedProperty().not());
        recoverExpirationWarningMinutesField.disableProperty().bind(recoverExpirationWarningCheckBox.selectedProperty().not());
        expirationWarningCheckBox.setSelected(jFedPreferences.isExpirationWarningEnabled());
        expirationWarningMinutesField.setText(Integer.toString(jFedPreferences.getExpirationWarningTime()));
        recoverExpirationWarningCheckBox.setSelected(jFedPreferences.isRecoverExpirationWarningEnabled());
        recoverExpirationWarningMinutesField.setText(Integer.toString(jFedPreferences.getRecoverExpirationWarningTime()));
        // Both dialog switches default to shown when no preference is stored yet.
        showSliceInitializationCheckBox.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, true));
        showConnectivityWarningCheckBox.setSelected(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SHOW_CONNECTIVITY_WARNING_DIALOG, true));
    }

    /** @return the whole positive number in the field, or null */
    private static Integer minutes(TextField field) {
        try {
            // Trims first: " 15 " gives 15, while "0" or "-5" give null, and "1.5", "abc" or an
            // empty field throw and also give null.
            int m = Integer.parseInt(field.getText().trim());
            return m > 0 ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean check() {
        // Only the fields of enabled warnings are checked, so a cleared checkbox lets any text in
        // its minutes field pass.
        if ((expirationWarningCheckBox.isSelected() && minutes(expirationWarningMinutesField) == null)
                || (recoverExpirationWarningCheckBox.isSelected() && minutes(recoverExpirationWarningMinutesField) == null)) {
            new Alert(Alert.AlertType.ERROR, "The warning times must be a whole number of minutes, larger than 0.").showAndWait();
            return false;
        }
        return true;
    }

    @Override
    public boolean save() {
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_EXPIRATION_WARNING_ENABLED, expirationWarningCheckBox.isSelected());
        // Unusable minutes, which check lets through only while the box is cleared, leave the
        // stored minutes unchanged instead of overwriting them.
        Integer m = minutes(expirationWarningMinutesField);
        if (m != null)
            jFedPreferences.setInt(GuiPreferenceKey.PREF_EXPIRATION_WARNING_MINUTES, m);
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_RECOVER_EXPIRATION_WARNING_ENABLED, recoverExpirationWarningCheckBox.isSelected());
        m = minutes(recoverExpirationWarningMinutesField);
        if (m != null)
            jFedPreferences.setInt(GuiPreferenceKey.PREF_RECOVER_EXPIRATION_WARNING_MINUTES, m);
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, showSliceInitializationCheckBox.isSelected());
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SHOW_CONNECTIVITY_WARNING_DIALOG, showConnectivityWarningCheckBox.isSelected());
        // No step here reports failure, so saving this section always succeeds.
        return true;
    }
}
