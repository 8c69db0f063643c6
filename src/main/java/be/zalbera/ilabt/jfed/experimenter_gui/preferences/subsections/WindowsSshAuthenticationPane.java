/*
 * Lets the user choose between the jFed login key and a PuTTY key file for SSH on Windows.
 * initialize loads both preferences and binds the file field's disabled state to the custom radio
 * button. check rejects a custom choice whose file does not exist, and save writes the choice and
 * the trimmed path. The radio buttons and the text field hold the pending values until save.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import java.io.File;

import javax.inject.Inject;

/**
 * Preference tab (Windows only) for the key PuTTY logs in to nodes with: the key of the jFed login, or a PuTTY
 * private key file (.ppk).
 */
public class WindowsSshAuthenticationPane extends AbstractPreferencesSubPane {
    @FXML private RadioButton useLoginKeyRadioButton;
    @FXML private RadioButton useCustomKeyRadioButton;
    @FXML private TextField puttyKeyFileTextField;
    @FXML private BorderPane root; //Needs to match fx:id in WindowsSshAuthenticationPane.fxml
    private final JFedGuiPreferences jFedPreferences;

    @Inject
    WindowsSshAuthenticationPane(JFedGuiPreferences jFedPreferences) {
        super("SSH Authentication", false);
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public Node getRoot() {
        return root;
    }

    @FXML
    private void initialize() {
        // Only the custom flag is read. The login-key button is set to its opposite, so exactly
        // one of the two starts selected.
        boolean custom = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSH_USE_CUSTOM_KEY, false);
        useCustomKeyRadioButton.setSelected(custom);
        useLoginKeyRadioButton.setSelected(!custom);
        puttyKeyFileTextField.setText(jFedPreferences.getString(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE, ""));
        // Bound rather than set once. The field greys out whenever the custom option is not
        // selected and turns on again with it, with no listener code.
        puttyKeyFileTextField.disableProperty().bind(useCustomKeyRadioButton.selectedProperty().not());
    }

    @FXML
    private void onBrowsePuttyKeyButtonAction() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PuTTY private key", "*.ppk"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = chooser.showOpenDialog(root.getScene().getWindow());
        if (file != null)
            puttyKeyFileTextField.setText(file.getAbsolutePath());
    }

    @Override
    public boolean check() {
        // The path is trimmed the same way save trims it, so the file checked is the one that
        // would be stored. With the login key selected, any text passes. With the custom option
        // selected, a path to a directory fails, because isFile is false for directories.
        if (useCustomKeyRadioButton.isSelected() && !new File(puttyKeyFileTextField.getText().trim()).isFile()) {
            // showAndWait blocks until the user closes the alert, and only then is false returned.
            new Alert(Alert.AlertType.ERROR, "Choose an existing PuTTY private key file (.ppk).").showAndWait();
            return false;
        }
        return true;
    }

    @Override
    public boolean save() {
        boolean custom = useCustomKeyRadioButton.isSelected();
        // Both keys are written, and they are always opposites, so a reader of either key sees the
        // same choice.
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_CUSTOM_KEY, custom);
        jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_LOGIN_KEY, !custom);
        // The path is stored even when the login key is chosen, so initialize shows it again if
        // the user switches back to the custom option.
        jFedPreferences.setString(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE, puttyKeyFileTextField.getText().trim());
        return true;
    }
}
