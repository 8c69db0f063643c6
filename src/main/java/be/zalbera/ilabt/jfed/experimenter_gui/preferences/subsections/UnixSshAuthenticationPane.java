package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.TextFieldWithStatus;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.InformationLabel;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixSshAuthenticationPane extends SshAuthenticationPane{
    private static final Logger LOG = LoggerFactory.getLogger(UnixSshAuthenticationPane.class);
    @FXML
    protected TextFieldWithStatus pubKeyFileTextField;
    @FXML
    protected Button pubKeyBrowseButton;
    @FXML protected InformationLabel warnNoLoginKeyLabel;
    @FXML protected Label pubKeyLabel;
    @FXML protected Label privateKeyLabel;
    @FXML protected InformationLabel pubKeyInPrivKeyLabel;
    @FXML protected TextArea pubKeyInPrivKeyField;


    @FXML private BorderPane root;
    @Override
    public Node getRoot() { return root;}

    @Inject
    UnixSshAuthenticationPane(GeniUserProvider geniUserProvider, JFedGuiPreferences jFedPreferences) {
        super(geniUserProvider, jFedPreferences);
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        // If no public key file was saved, the field starts empty and its status becomes NONE.
        File pubKeyFile = jFedPreferences.getFile(GuiPreferenceKey.PREF_SSH_PUBLIC_KEY_FILE);
        if (pubKeyFile != null) {
            pubKeyFileTextField.setText(pubKeyFile.getAbsolutePath());
        } else
        {
            pubKeyFileTextField.setText("");
        }

        // The public key controls can only be edited when a custom key pair is chosen.
        pubKeyFileTextField.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        pubKeyBrowseButton.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        pubKeyInPrivKeyField.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        pubKeyInPrivKeyLabel.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        privateKeyLabel.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());
        pubKeyLabel.disableProperty().bind(useCustomKeyPairCheckBox.selectedProperty().not());

        // managed follows visible, so hidden controls take no layout space.
        warnNoLoginKeyLabel.managedProperty().bind(warnNoLoginKeyLabel.visibleProperty());
        pubKeyFileTextField.managedProperty().bind(pubKeyFileTextField.visibleProperty());
        pubKeyLabel.managedProperty().bind(pubKeyLabel.visibleProperty());
        pubKeyBrowseButton.managedProperty().bind(pubKeyBrowseButton.visibleProperty());
        pubKeyInPrivKeyLabel.managedProperty().bind(pubKeyInPrivKeyLabel.visibleProperty());
        pubKeyInPrivKeyField.managedProperty().bind(pubKeyInPrivKeyField.visibleProperty());
        // The browse button is shown and hidden together with the public key path field.
        pubKeyBrowseButton.visibleProperty().bind(pubKeyFileTextField.visibleProperty());

        // These start hidden, and showPublicKeyFieldIfNeeded (via testPublicKey below) shows what
        // the selected private key requires.
        pubKeyFileTextField.setVisible(false);
        pubKeyInPrivKeyLabel.setVisible(false);

        testPublicKey();
    }

    @FXML
    @Override
    protected void onBrowsePrivateKeyButtonAction(ActionEvent actionEvent) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select your Private Key");
        // If the logged-in user's private key location is known, the dialog opens in that folder.
        if (getLoggedInUserPrivateKeyFile()!=null) {
            fc.setInitialDirectory(getLoggedInUserPrivateKeyFile().getParentFile());
        }

        File selectedFile = fc.showOpenDialog(fileTextField.getScene().getWindow());

        if (selectedFile != null) {
            fileTextField.setText(selectedFile.getAbsolutePath());
            // The old public key path is cleared so testPrivateKey can guess a matching ".pub"
            // file, which it only does while this field is empty.
            pubKeyFileTextField.setText("");
            testPrivateKey();
        }
    }


    /**
     * Checks if the current selected file is OK as private key
     * of a public/private keypair.
     * If relevant, fields and labels are also shown/hidden.
     * @return true if this private key is useable as SSH private key with "normal" authentication
     */
    @Override
    protected boolean testPrivateKey() {
        // The result of the base check is returned unchanged, and the ".pub" guess below is only a
        // side effect.
        boolean validPrivateKey = super.testPrivateKey();
        boolean needPublicKey = showPublicKeyFieldIfNeeded();

        //Try guessing if pub key is useful
        if (validPrivateKey && needPublicKey && pubKeyFileTextField.getText().isEmpty()) {
            File privKeyFile = new File(fileTextField.getText());
            String privKeyFileName = privKeyFile.getAbsolutePath();
            // For example, /home/u/.ssh/id_rsa leads to a guess of /home/u/.ssh/id_rsa.pub.
            String pubKeyFileName = privKeyFileName+".pub";
            File pubKeyFile = new File(pubKeyFileName);
            if (pubKeyFile.exists() && pubKeyFile.isFile()) {
                try {
                    if (KeyUtil.isOpenSshRsaKey(pubKeyFile)) {
                        //This is a valid public key. Won't be selected yet, but will be selected when saving.
                        pubKeyFileTextField.setText(pubKeyFileName);
                        // This sets the field status to OK, which check() and save() need before
                        // they accept or store the public key.
                        testPublicKey();
                    }
                } catch (IOException e) {
                    LOG.debug("Opening automatically guessed public key file threw an error: " + e.getMessage(), e);
                }
            }
        }

        return validPrivateKey;
    }


    /**
     * If required, the relevant fields like pubKeyFileTextField will be visible.
     * This method also checks if the private key also holds a public key.
     * @return true if a pubic key is required.
     */
    protected boolean showPublicKeyFieldIfNeeded() {
        File privKeyFile = new File(fileTextField.getText());

        if (testPrivateKeyIncludesPublicKey(privKeyFile)) {
            //if public key is in private, no need to select it:
            pubKeyFileTextField.setVisible(false);
            pubKeyLabel.setVisible(true);

            pubKeyInPrivKeyLabel.setVisible(true);
            pubKeyInPrivKeyField.setVisible(true);

            //show public key in field (as convenience for user to know which part of KeyPair he selected):
            try {
                String privateKeyText = IOUtils.fileToString(privKeyFile);
                // A null passphrase is enough here: this branch is reached only for RSA keys that
                // testPrivateKeyIncludesPublicKey found unencrypted.
                RSAPrivateKey privKey = KeyUtil.pemToRsaPrivateKey(privateKeyText,null);
                RSAPublicKey pubKey = KeyUtil.rsaPrivateKeyToRsaPublicKey(privKey);
                String pubKeyOpenSshString = KeyUtil.rsaPublicKeyToOpenSshAuthorizedKeysFormat(pubKey);
                pubKeyInPrivKeyField.setText(pubKeyOpenSshString);
            } catch (KeyUtil.PEMDecodingException | IOException e) {
                LOG.error("Could not extract public key file from private, while it should be possible! " + e.getMessage(), e);
                pubKeyInPrivKeyField.setText("Something went wrong trying to get the public key: " + e.getMessage());
            }

            // No separate public key is needed because it can be derived from the private key.
            return false;
        } else {
            try {
                pubKeyLabel.setVisible(true);

                pubKeyInPrivKeyLabel.setVisible(false);
                pubKeyInPrivKeyField.setVisible(false);
                pubKeyInPrivKeyLabel.setVisible(false);

                // An IOException while reading the file hides the public key field, just like a
                // file without a private key.
                if (testPrivateKeyFile(privKeyFile)) {
                    //This is a valid private key. Show public key field
                    pubKeyFileTextField.setVisible(true);
                    return true;
                } else {
                    pubKeyFileTextField.setVisible(false);
                    return false;
                }
            } catch (IOException e) {
                pubKeyFileTextField.setVisible(false);
                return false;
            }
        }
    }

    /**
     * Check if the public key can be obtained from the private key file
     * @param file file that possibly holds a private key from which the public key can be derived
     * @return true if file holds a non-encrypted RSA private key
     */
    protected boolean testPrivateKeyIncludesPublicKey(File file) {
        // A missing path or a directory counts as not holding an embedded public key.
        if (file.exists() && file.isFile()) {
            //Try reading private key
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                StringBuilder fileContents = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without line breaks, and the KeyUtil checks receive the
                    // contents in that form.
                    fileContents.append(line);
                }
                reader.close();

                boolean isRsa = KeyUtil.hasRsaPrivateKey(fileContents.toString());
                boolean isEncrypted = KeyUtil.hasEncryptedRsaPrivateKey(fileContents.toString());

                //NOTE: only non-encrypted RSA keys are accepted here
                return isRsa && !isEncrypted;
            }
            catch (IOException e) {
                //If file can't be read, we just can't determine if key is in file and an error
                //will be shown when a public key is also needed
                LOG.error("Error reading private key file (will be ignored here): " + e.getMessage(), e);
                // An unreadable file is treated as having no embedded public key, so the user is
                // asked for a separate one.
                return false;
            }
        }

        return false;
    }


    /**
     * Check if given file is a private key.
     * The file is read as text and checked for a private key.
     *
     * @param file file to check
     * @return true if this file contains a private key
     * @throws IOException if file could not be read
     */
    @Override
    protected boolean testPrivateKeyFile(File file) throws IOException {
        // A missing path or a directory is not a private key, and no exception is thrown for it.
        if (file.exists() && file.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            StringBuilder fileContents = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
            }
            reader.close();

            return KeyUtil.hasAnyPrivateKey(fileContents.toString());
        }
        return false;
    }

    /**
     * Tests if the contents of a file are valid for use as a public key.
     * This is very strict: the file should be an RSA key in the OpenSSH format as used in authorized_keys files.
     * @param file file to test
     * @return true if this file is a valid public key
     * @throws IOException if there was some error reading the file
     */
    protected boolean testPublicKeyFile(File file) throws IOException{
        // Read errors from IOUtils.fileToString propagate to the caller as IOException.
        return KeyUtil.isOpenSshRsaKey(IOUtils.fileToString(file));
    }


    @FXML
    protected void onPubKeyBrowseButtonAction(ActionEvent actionEvent) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select your Public Key");
        if (getLoggedInUserPrivateKeyFile()!=null) {
            fc.setInitialDirectory(getLoggedInUserPrivateKeyFile().getParentFile());
        }
        File selectedFile = fc.showOpenDialog(pubKeyFileTextField.getScene().getWindow());

        if (selectedFile != null) {
            pubKeyFileTextField.setText(selectedFile.getAbsolutePath());
            testPublicKey();
        }
    }


    protected void testPublicKey() {
        boolean needPublicKey = showPublicKeyFieldIfNeeded();
        // When the public key can be derived or the private key is unusable, the field is hidden
        // and its status is left unchanged.
        if (!needPublicKey)
            return;

        // An empty path is not reported as an error, but check() still rejects it when a custom
        // key pair needs a separate public key, because the status is not OK.
        if (pubKeyFileTextField.getText().length()==0) {
            pubKeyFileTextField.setStatus(TextFieldWithStatus.Status.NONE);
            return;
        }

        try {
            boolean keyValid = testPublicKeyFile(new File(pubKeyFileTextField.getText()));
            if (keyValid)
                pubKeyFileTextField.setStatus(TextFieldWithStatus.Status.OK);
            else {
                if (pubKeyFileTextField.getScene()!=null && pubKeyFileTextField.getScene().getWindow()!=null) {
                    JFDialogs.create()
                            .owner(pubKeyFileTextField.getScene().getWindow())
                            .message(" Please select a valid public key.")
                            .masthead("The provided key is not valid.")
                            .title("Invalid key file")
                            .showWarning();
                }
                pubKeyFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
            }
        } catch (IOException ex) {
            // testPublicKey also runs from initialize, before the pane is in a window, so the
            // error dialog is skipped when there is no scene or window.
            if (pubKeyFileTextField != null && pubKeyFileTextField.getScene()!=null && pubKeyFileTextField.getScene().getWindow()!=null) {
                JFDialogs.create().owner(pubKeyFileTextField.getScene().getWindow())
                        .message("An error occured while processing the key file")
                        .masthead("Error")
                        .title("Error")
                        .showException(ex);
            }
            pubKeyFileTextField.setStatus(TextFieldWithStatus.Status.ERROR);
        }
    }

    @Override
    public boolean check() {
        File privKeyFile = new File(fileTextField.getText());
        boolean privKeyFileIncludesPubKey = testPrivateKeyIncludesPublicKey(privKeyFile);

        // A separate valid public key is only demanded for a custom key pair whose private key
        // file does not embed one.
        if (useCustomKeyPairCheckBox.isSelected() && !privKeyFileIncludesPubKey) {
            if (pubKeyFileTextField.getStatus() != TextFieldWithStatus.Status.OK) {
                JFDialogs.create().owner(root).message("The provided public key file is not valid").showError();
                return false;
            }
        }

        return super.check();
    }

    @Override
    public boolean save() {
        File privKeyFile = new File(fileTextField.getText());
        // Whether the private key embeds its public key is decided from the path as it stands
        // before super.save() runs. Only when it does not is a separate public key file stored.
        boolean privKeyFileIncludesPubKey = testPrivateKeyIncludesPublicKey(privKeyFile);

        if (!super.save()) {
            return false;
        }

        if (useCustomKeyPairCheckBox.isSelected() && !privKeyFileIncludesPubKey) {
            if (pubKeyFileTextField.getStatus() == TextFieldWithStatus.Status.OK) {
                File pubKeyFile = new File(pubKeyFileTextField.getText());
                jFedPreferences.setFile(GuiPreferenceKey.PREF_SSH_PUBLIC_KEY_FILE, pubKeyFile);
            } else {
                //No valid public key: clear
                jFedPreferences.clear(GuiPreferenceKey.PREF_SSH_PUBLIC_KEY_FILE);
            }
        } else {
            jFedPreferences.clear(GuiPreferenceKey.PREF_SSH_PUBLIC_KEY_FILE);
        }

        return true;
    }
}
