/*
 * Exports the configuration files for the current experiment as a zip. run() lets the user pick a
 * destination, remembers its folder, forces a .zip suffix and submits a background task. That task
 * picks the key pair: a custom SSH key from preferences if one is set, else the logged-in user's
 * keys. For an encrypted PuTTY key it asks for the passphrase until the key unlocks or the user
 * cancels. It warns about any key it lacks, chooses an SSH proxy, and has AnsibleFileWriter write
 * the files from the slice's manifest rspec into the zip.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.PasswordInputDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PuTTYPrivateKeyFile;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.PreferencesPuttySshKeyInfo;
import be.zalbera.ilabt.jfed.util.AnsibleFileWriter;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export the ansible zip file.
 */
public class ExportToolsConfigFilesAction extends ExperimentViewAction {
    private static final Logger LOG = LoggerFactory.getLogger(ExportToolsConfigFilesAction.class);
    private static final String ROOT_USERNAME = "root";
    private final TaskService taskService;
    private final JFedGuiPreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;
    private final ProxyPreferencesManager proxyPreferencesManager;

    ExportToolsConfigFilesAction(Window parentWindow, ExperimentViewController experimentViewController, TaskService taskService, JFedGuiPreferences jFedPreferences, GeniUserProvider geniUserProvider, ProxyPreferencesManager proxyPreferencesManager) {
        super(experimentViewController);
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
    }

    @Override
    public void run() {
        //choose destination zip
        FileChooser fc = new FileChooser();
        fc.setTitle("Save tool config files");
        fc.getExtensionFilters().add(FileUtils.ZIP_EXTENSION_FILTER);
        // The experiment name seeds the file name, so an experiment named "exp1" suggests
        // "exp1.zip".
        fc.setInitialFileName(experiment.getName() + ".zip");
        // Reuses the folder preference also used for rspec requests, and falls back to the user's
        // home directory when that preference is unset or no longer a folder.
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)
                && new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)).isDirectory())
            fc.setInitialDirectory(new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)));
        else {
            if (System.getProperty("user.home") != null) {
                fc.setInitialDirectory(new File(System.getProperty("user.home")));
            }
        }

        File file = fc.showSaveDialog(parentWindow);
        // A null file means the user cancelled the save dialog, and nothing is written or
        // remembered.
        if (file == null) return;

        // Stored before the suffix is added, so the next save or rspec dialog opens in this
        // folder.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());

        // For example "/home/u/exp1" becomes "/home/u/exp1.zip", while a name already ending in
        // ".zip" is kept as is.
        if (!file.getAbsolutePath().endsWith(".zip"))
            file = new File(file.getAbsolutePath() + ".zip");

        Task<Void> saveTask = createSaveToolConfigurationFilesTask(file);

        // call() below touches the UI only through Platform.runLater and
        // FXPlatformUtil.runAndWait, so it does not assume it runs on the FX thread.
        taskService.submitTask(saveTask);
    }

    private Task<Void> createSaveToolConfigurationFilesTask(File file) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The message serves as the task's progress text until it is replaced by the
                // writer's result or the failure text.
                updateMessage(String.format("Writing tool configuration files to '%s'", file.getAbsolutePath()));

                // These asserts only run when assertions are enabled; otherwise a null user makes
                // the next dereference throw, and the task ends in failed().
                assert (geniUserProvider.isUserLoggedIn());
                GeniUser loggedInUser = geniUserProvider.getLoggedInGeniUser();
                assert (loggedInUser != null);
                // The user's own keys are the default; both are replaced below when a custom SSH
                // key is set in preferences.
                PrivateKey privateKey = loggedInUser.getPrivateKey();
                PublicKey publicKey = loggedInUser.getPublicKey();

                String passphrase = null;

                // jFed tries to choose default key pair in following order:
                // first it tries to pick the keypair set as default in preferences, otherwise it will pick the keypair of the logged in geniuser
                PuTTYFilesKeyInfo defaultSshKeyInfo = jFedPreferences.getCustomSshKeyInfo();
                PuTTYFilesKeyInfo defaultKeyPair = null;
                // The custom key only overrides the keys when it is set; with no custom key, the
                // user's keys pass through unchanged.
                if (defaultSshKeyInfo != null) {
                    defaultKeyPair = defaultSshKeyInfo;
                } else {
                    defaultKeyPair = SshKeyInfoFactory.createGeniUserSshKeyInfo(loggedInUser);
                }

                // With a custom key the public key always comes from it, while the private key
                // depends on the key's type and encryption.
                if (defaultSshKeyInfo != null) {
                    publicKey = ((SshKeyInfo) defaultSshKeyInfo).getPublicKey();
                    if (defaultSshKeyInfo instanceof PreferencesPuttySshKeyInfo) {
                        PreferencesPuttySshKeyInfo preferencesPuttySshKeyInfo = (PreferencesPuttySshKeyInfo) defaultSshKeyInfo;
                        PuTTYPrivateKeyFile ppk = preferencesPuttySshKeyInfo.getPPK();
                        assert (ppk != null);
                        if (ppk.isEncrypted()) {
                            boolean success = false;
                            boolean userCancelled = false;
                            // Loops until the key unlocks or the user cancels. A wrong passphrase,
                            // whether it throws or simply leaves the key locked, leads to another
                            // prompt.
                            while (!success && !userCancelled) {
                                // runAndWait blocks this worker until the password dialog closes
                                // on the FX thread, and yields null when the user cancels.
                                passphrase = FXPlatformUtil.runAndWait(this::getPrivateKeyPassword);

                                if (passphrase != null) {
                                    try {
                                        ppk.unlock(passphrase.toCharArray());
                                        success = ppk.isUnlocked();
                                    } catch (RuntimeException | java.io.IOException ex) {
                                        LOG.warn("Error while unlocking ppk: {}. Incorrect passphrase?", ex.getMessage(), ex);
                                    }
                                } else {
                                    userCancelled = true;
                                }

                            }
                            // On cancel the private key becomes null, which triggers the warning
                            // below rather than stopping the export.
                            privateKey = success ? ppk.getPrivateKey() : null;
                        } else {
                            privateKey = ((SshKeyInfo) defaultSshKeyInfo).getPrivateKey();
                        }
                    } else {
                        privateKey = ((SshKeyInfo) defaultSshKeyInfo).getPrivateKey();
                    }
                }

                // Missing keys only produce warnings; the export still goes ahead and passes the
                // null key on to the writer.
                if (privateKey == null) {
                    // Alerts must be built on the FX thread, so they are posted with runLater; the
                    // worker does not wait for them to be dismissed.
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setHeaderText("Private key could not be saved");
                        alert.setContentText("The private key is unavailable, and could not be included into the zip-file.\nYou will have to provide it yourself.");
                        alert.show();
                    });
                    LOG.error("No private key available to include into the zip file!");
                }

                if (publicKey == null) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setHeaderText("Public key could not be saved");
                        alert.setContentText("The public key is unavailable, and could not be included into the zip-file.\nYou will have to provide it yourself.");
                        alert.show();
                    });
                    LOG.error("No public key available to include into the zip file!");

                }

                JFedConnection.SshProxyInfo sshProxyInfo = null;
                // Proxy settings come from the testbed of the user's own authority, not from the
                // testbeds in the slice.
                JFedConnection.ProxyInfo proxyInfo = proxyPreferencesManager.getSshProxySettings(loggedInUser.getUserAuthorityServer().getTestbed().getProxies(), loggedInUser);
                // Only an SSH proxy is used; any other kind of ProxyInfo, or none at all, leaves
                // sshProxyInfo null.
                sshProxyInfo = (proxyInfo != null && proxyInfo instanceof JFedConnection.SshProxyInfo) ? (JFedConnection.SshProxyInfo) proxyInfo : null;

                // The manifest rspec is wrapped as a plain string rspec, so the files describe the
                // nodes as actually provisioned.
                AnsibleFileWriter ansibleWriter = AnsibleFileWriter.createWithCopiedPrivateKey(new BasicStringRspec(experiment.getSlice().getManifestRspec().getRspecXmlString()), privateKey, publicKey, loggedInUser, sshProxyInfo, null);
                // The string returned by the writer becomes the task's final message.
                updateMessage(ansibleWriter.writeFilesToZip(file));
                return null;
            }

            @Override
            protected void failed() {
                // Any exception thrown from call(), including one from a missing logged-in user,
                // ends up here; it is logged and shown with its localized message.
                LOG.error("Error while writing tool configuration files", getException());
                Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, String.format("Error while saving tool configuration files to '%s':\n%s", file.getAbsolutePath(), getException().getLocalizedMessage()), new ButtonType[0]).show());
                updateMessage("Error while writing tool configuration files");
            }

            // Returns null when the dialog is cancelled, which ends the passphrase loop in call().
            private String getPrivateKeyPassword() {
                PasswordInputDialog dialog = new PasswordInputDialog();
                dialog.setHeaderText("Private key conversion");
                dialog.setContentText("Please enter the password of your private key:");
                return dialog.showAndWait().orElse(null);
            }
        };
    }
}
