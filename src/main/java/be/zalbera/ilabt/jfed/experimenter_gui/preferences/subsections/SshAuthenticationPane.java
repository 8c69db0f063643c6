/*
 * Lets the user choose how SSH logins authenticate: with the key of the logged-in user's
 * certificate, with a custom private key file, or with both. initialize loads the checkboxes and
 * the path from the preferences, binds the path field and browse button to the custom-key
 * checkbox, and adds listeners that keep at least one of the two options ticked. The path is
 * checked on focus loss and after browsing by testPrivateKey, which hands the format test to the
 * subclass's testPrivateKeyFile and records the outcome as the field status. check and save accept
 * a custom key only when that status is OK. save then stores the path under either the PuTTY key
 * preference or the plain private key preference, and clears the other.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TextFieldWithStatus;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;

/**
 * Pane for the SSH related preferences.
 *
 * This is a preference tab
 *
 */
public abstract class SshAuthenticationPane extends AbstractPreferencesSubPane {
    @FXML
    protected Node root;

    @FXML
    protected CheckBox useCertificateCheckBox;

    @FXML
    protected CheckBox useCustomKeyPairCheckBox;

    @FXML
    protected TextFieldWithStatus fileTextField;

    @FXML
    protected Label warnNoLoginKeyLabel;

    @FXML
    protected Button browseButton;

    protected final GeniUserProvider geniUserProvider;
    protected final JFedGuiPreferences jFedPreferences;

    /**
     * Package-private, so instances come only from subclasses in this package.
     */
    SshAuthenticationPane(GeniUserProvider geniUserProvider, JFedGuiPreferences jFedPreferences) {
        super("SSH Authentication", false);
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    protected void initialize() {
        // The path field and browse button follow the custom-key checkbox through bindings, so
        // their disable state must not be set directly, because JavaFX throws when a bound
        // property is set.
        fileTextField.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        browseButton.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());

        // Gaining focus clears any earlier OK or ERROR mark while the user edits. Losing focus
        // checks the typed path again, which can open a dialog.
        fileTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                fileTextField.setStatus(TextFieldWithStatus.Status.NONE);
            } else {
                testPrivateKey();
            }
        });

        if(jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSH_USE_CUSTOM_KEY)) {
            useCustomKeyPairCheckBox.setSelected(true);
            // A stored PuTTY key path wins over a plain private key path when both exist. If
            // neither is stored, the field keeps its initial text.
            if(jFedPreferences.getFile(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE) != null) {
                fileTextField.setText(jFedPreferences.getFile(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE).getPath());
            } else if(jFedPreferences.getFile(GuiPreferenceKey.PREF_SSH_PRIVATE_KEY_FILE) != null) {
                fileTextField.setText(jFedPreferences.getFile(GuiPreferenceKey.PREF_SSH_PRIVATE_KEY_FILE).getPath());
            }
        } else {
            useCustomKeyPairCheckBox.setSelected(false);
            fileTextField.setText("");
            fileTextField.setStatus(TextFieldWithStatus.Status.NONE);
        }

        // Defaults to true, so with no stored value the certificate key is used.
        boolean userCertificateKeys = jFedPreferences.getBoolean(GuiPreferenceKey.PREF_SSH_USE_LOGIN_KEY, true);
        useCertificateCheckBox.setSelected(userCertificateKeys);

        // Sets up the rule, which the two listeners below keep afterward, that at least one
        // authentication source is selected.
        if(!useCertificateCheckBox.isSelected() && !useCustomKeyPairCheckBox.isSelected()) {
            //something is wrong...take the default
            useCertificateCheckBox.setSelected(true);
        }

        // Checks only a custom key loaded from the preferences. An invalid stored path is then
        // flagged, with a dialog, as soon as the pane opens, and check and save see the right
        // status.
        if(useCustomKeyPairCheckBox.isSelected()) {
            testPrivateKey();
        }

        // Listeners are added after the initial selections, so loading the preferences does not
        // fire them. Unticking either box while the other is off ticks the other back on. For
        // example, with custom off, unticking the certificate box ticks custom again.
        useCustomKeyPairCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue && !useCertificateCheckBox.isSelected()) {
                //if both the user certificate and custom key are deselected, select user certificate
                useCertificateCheckBox.setSelected(true);
            }
        });

        useCertificateCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue && !useCustomKeyPairCheckBox.isSelected()) {
                //if both the user certificate and custom key are deselected, select custom key
                useCustomKeyPairCheckBox.setSelected(true);
            }
        });

        // The warning shows only when the certificate key is not used. managed follows visible, so
        // the hidden label takes no layout space.
        warnNoLoginKeyLabel.visibleProperty().bind(useCertificateCheckBox.selectedProperty().not());
        warnNoLoginKeyLabel.managedProperty().bind(warnNoLoginKeyLabel.visibleProperty());
    }

    /**
     * Returns true only when the field names a file that the subclass accepts. Empty text resets
     * the status to NONE and returns false with no dialog. A rejected file shows a warning and an
     * IOException shows the exception; both end with status ERROR and return false.
     */
    protected boolean testPrivateKey() {
        if(fileTextField.getText().length() == 0) {
            fileTextField.setStatus(TextFieldWithStatus.Status.NONE);
            return false;
        }

        try {
            if (testPrivateKeyFile(new File(fileTextField.getText()))) {
                fileTextField.setStatus(TextFieldWithStatus.Status.OK);
                return true;
            } else {
                JFDialogs.create()
                        .owner(root)
                        .message(" Please select a valid private key.")
                        .masthead("The provided key is not valid.")
                        .title("Invalid key file")
                        .showWarning();
            }
        } catch (IOException ex) {
            JFDialogs.create().owner(root).message("An error occured while processing the key file").masthead("Error").title("Error").showException(ex);
        }


        fileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
        return false;
    }

    @FXML
    protected void onBrowsePrivateKeyButtonAction(ActionEvent actionEvent) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select your Private Key");
        // The chooser starts in the folder that holds the logged-in user's private key when that
        // user has a key file. Otherwise it opens in the chooser's default directory.
        if (getLoggedInUserPrivateKeyFile() != null) {
            fc.setInitialDirectory(getLoggedInUserPrivateKeyFile().getParentFile());
        }

        // A null result means the dialog was cancelled, and the field stays unchanged.
        File selectedFile = fc.showOpenDialog(fileTextField.getScene().getWindow());

        if (selectedFile != null) {
            fileTextField.setText(selectedFile.getAbsolutePath());
            testPrivateKey();
        }
    }

    /**
     * Subclasses decide here whether the file is a usable private key. Returning false leads to a
     * warning dialog and an IOException leads to an error dialog in testPrivateKey.
     */
    protected abstract boolean testPrivateKeyFile(File privKey) throws IOException;

    protected File getLoggedInUserPrivateKeyFile() {
        return geniUserProvider.getLoggedInGeniUser().getPrivateKeyFile();
    }



    /**
     * Accepts certificate-only settings without further tests. For a custom key it relies on the
     * status set by testPrivateKey, so a path that was typed but never checked (status NONE) is
     * rejected. A file whose PuTTY format probe throws an IOException is also rejected.
     */
    @Override
    public boolean check() {

        if(useCustomKeyPairCheckBox.isSelected()) {
            if (fileTextField.getStatus() != TextFieldWithStatus.Status.OK) {
                JFDialogs.create().owner(root).message("The provided private key file is not valid").showError();
                return false;
            }

            File newPrivKeyFile = new File(fileTextField.getText());

            try {
                PuTTYPrivateKeyFile.isPuttyPrivateKey(newPrivKeyFile);
            } catch (IOException e) {
                JFDialogs.create().owner(root).message("The provided private key file is not valid").showError();

                return false;
            }
        }

        return true;
    }

    /**
     * Repeats check's tests before writing anything. The PuTTY probe then picks the preference
     * that stores the path and the other is cleared, so initialize later finds only one. With
     * custom key off, any stored path is left in place and only the flag becomes false.
     */
    @Override
    public boolean save() {

        if(useCustomKeyPairCheckBox.isSelected()) {
            if (fileTextField.getStatus() != TextFieldWithStatus.Status.OK) {
                JFDialogs.create().owner(root).message("The provided private key file is not valid").showError();
                return false;
            }

            File newPrivKeyFile = new File(fileTextField.getText());

            final boolean isPuttyFile;
            try {
                isPuttyFile = PuTTYPrivateKeyFile.isPuttyPrivateKey(newPrivKeyFile);
            } catch (IOException e) {
                JFDialogs.create().owner(root).message("The provided private key file is not valid").showError();
                return false;
            }

            if(isPuttyFile) {
                jFedPreferences.clear(GuiPreferenceKey.PREF_SSH_PRIVATE_KEY_FILE);
                jFedPreferences.setFile(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE, newPrivKeyFile);
            } else {
                jFedPreferences.clear(GuiPreferenceKey.PREF_SSH_PUTTY_KEY_FILE);
                jFedPreferences.setFile(GuiPreferenceKey.PREF_SSH_PRIVATE_KEY_FILE, newPrivKeyFile);
            }
            jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_CUSTOM_KEY, true);
        } else {
            jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_CUSTOM_KEY, false);
        }

        // The certificate flag is written whichever branch ran above.
        if(useCertificateCheckBox.isSelected()) {
            jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_LOGIN_KEY, true);
        } else {
            jFedPreferences.setBoolean(GuiPreferenceKey.PREF_SSH_USE_LOGIN_KEY, false);
        }

        return true;
    }

}
