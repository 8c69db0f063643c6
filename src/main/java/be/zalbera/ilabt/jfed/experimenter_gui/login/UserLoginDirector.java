package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ConfirmingPasswordInputDialog;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoManager;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This contains the code for doing the actual login dialog flow.
 * It gets the needed UI components through Providers if needed, uses them, processes the result
 * and returns it to the caller.
 */
public class UserLoginDirector {
    private static final Logger LOG = LoggerFactory.getLogger(UserLoginDirector.class);

    public static final String LOGIN_CERTS_DIR = "login-certs";

    private final String loginUrl;

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final UserLoginInfoManager userLoginInfoManager;

    private final Provider<URLLoginDialog> urlLoginDialogProvider;
    private final Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider;
    private final Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

    /**
     * Replaced with the stored or default info on the first login attempt when it starts out null.
     */
    private UserLoginInfo oldUserLoginInfo;

    public UserLoginDirector(@Nullable String loginUrl, @Nullable UserLoginInfo userLoginInfo, UserLoginInfoFactory userLoginInfoFactory, UserLoginInfoManager userLoginInfoManager, Provider<URLLoginDialog> urlLoginDialogProvider, Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider, Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider) {
        this.loginUrl = loginUrl;
        this.userLoginInfoFactory = userLoginInfoFactory;
        this.userLoginInfoManager = userLoginInfoManager;
        this.urlLoginDialogProvider = urlLoginDialogProvider;
        this.simpleUserLoginDialogProvider = simpleUserLoginDialogProvider;
        this.advancedUserLoginDialogProvider = advancedUserLoginDialogProvider;

        this.oldUserLoginInfo = userLoginInfo;
    }

    /**
     * Get the file in the login certificate cache dir to use for a certificate+key,
     * creating the cache dir if it does not exist yet.
     *
     * @param certificate the string with the certificate+key
     * @return a File object to use
     */
    public static File createFileForLoginCertificate(String certificate) {
        // Same certificate text always hashes to the same 32-hex-character name, so saving an
        // identical certificate twice reuses one file (<hash>.pem) instead of adding a copy.
        final String certmd5 = DigestUtils.md5Hex(certificate);
        File certDir = getLoginCertificateCacheDir();
        if(!certDir.exists()){
            // The mkdirs result is ignored; if the directory cannot be created, a later
            // saveCertificate call returns false.
            certDir.mkdirs();
        }

        return getLoginCertificateFile(certmd5);
    }

    /**
     * Try to save a (encrypted) certificate+key.
     * Using {@link #createFileForLoginCertificate(java.lang.String)} to get the file for a certificate is recommended,
     * using this method will not prevent duplicate certificates.
     *
     * @param certFile    file to write to
     * @param certificate the string with the certificate+key
     * @return true if we wrote the file
     */
    public static boolean saveCertificate(File certFile, String certificate) {
        // Writes UTF-8 and replaces any existing content of the file. A write failure is logged
        // and reported as false, never thrown.
        try (final BufferedWriter writer = Files.newWriter(certFile, Charsets.UTF_8)) {
            writer.write(certificate);
            return true;
        } catch (IOException e) {
            LOG.error("Could not write certificate to file {}", certFile, e);
            return false;
        }
    }

    @Nonnull
    private static File getLoginCertificateCacheDir() {
        return new File(JFedUtils.getUserDataDirectoryFile(), LOGIN_CERTS_DIR);
    }

    public static File getLoginCertificateFile(String certMd5) {
        return new File(getLoginCertificateCacheDir(), certMd5 + ".pem");
    }

    public static boolean isCachedLogin(File file) {
        // File.equals compares path strings, not canonical files. A file only counts as cached
        // when its parent path matches the built cache dir path exactly; a relative or differently
        // spelled path to the same directory does not match.
        return (file != null
                && Objects.equals(file.getParentFile(), getLoginCertificateCacheDir()));
    }

    /**
     * Shows login dialog flow as modal, and waits until either user is logged in or till user cancels/closes login dialog.
     * Returns the result, or null when no login was done at all.
     * RuntimeException is thrown when unexpected technical issues happen.
     * Also, this method will save the result with the UserLoginInfoManager to keep it persistently.
     *
     * @return newly obtained logged-in user, or null when no user was logged in.
     */
    @Nullable
    public UserLoginResult showAndWait() {
        UserLoginResult result = doLogin();
        // Only results with a logged-in user are persisted; cancelled or incomplete results are
        // never saved.
        if (result != null && result.getLoggedInUser() != null) {
            userLoginInfoManager.save(result.getUserLoginInfo());
        }
        return result;
    }

    @Nullable
    private UserLoginResult doLogin() {
        // first, if we have an unlocked login info,
        // just use it and do not bother opening a login dialog
        if (oldUserLoginInfo != null && oldUserLoginInfo.isUnlocked()) {
            // On failure this only logs and falls through to the dialog flow.
            try {
                // if it is unlocked, it should always work and never give an InvalidLoginException
                return new UserLoginResult(oldUserLoginInfo, oldUserLoginInfo.login(null));
            } catch (InvalidLoginException e) {
                LOG.error("Unable to login with provided UserLoginInfo, while it was unlocked!", e);
            }
        }

        // Stored info is only loaded when the caller passed none. A locked info given to the
        // constructor is kept and offered to the dialog.
        if (oldUserLoginInfo == null) {
            try {
                // load the last used UserLoginInfo
                oldUserLoginInfo = userLoginInfoManager.load();
            } catch (InvalidLoginException e) {
                // Just in case it does fail: load default UserLoginInfo
                LOG.error("Could not load the old UserLoginInfo from UserLoginInfoManager",
                        e);
                oldUserLoginInfo = userLoginInfoManager.defaults();
            }
        }

        // URL login is tried first. When it yields no logged-in user, including when the user
        // cancels, the flow falls back to the simple dialog.
        if (loginUrl != null) {
            UserLoginResult result = showAndProcessURLLogin(loginUrl);
            if (result != null && result.getLoggedInUser() != null) {
                return result;
            }
        }

        return showSimpleUserLoginDialog();
    }

    private UserLoginResult showAndProcessURLLogin(String loginUrl) {
        LOG.info("Got login url '{}'. Showing dialog.", loginUrl);

        UserLoginInfo userLoginInfo = showURLLogin(loginUrl);
        if (userLoginInfo != null && userLoginInfo.isValid()) {
            // we now have a new user certificate

            if (userLoginInfo.isUnlocked()) {
                LOG.info("Got an unlocked certificate for {} from URLLogin", userLoginInfo.getUserUrn());
                GeniUser loggedInGeniUser = null;

                try {
                    loggedInGeniUser = userLoginInfo.login(null);
                    UserLoginResult result = new UserLoginResult(userLoginInfo, loggedInGeniUser);

                    // ASK if we need to save it, and if we need to protect it with password.
                    // and make sure the user knows if it is unprotected
                    result = askUnprotectedCertificateSave(result);

                    return result;
                } catch (InvalidLoginException e) {
                    // should not happen, as we have unlocked certificate!
                    LOG.error("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);
                    // An unlocked certificate that fails to log in is treated as a technical
                    // error, not as a cancelled login, so it is not passed on to the other
                    // dialogs.
                    throw new RuntimeException("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);
                }
            } else {
                LOG.info("Got a locked certificate for {} from URLLogin", userLoginInfo.getUserUrn());
                // The locked certificate is written to the cache first, so the login info built
                // from it points at that file. If reading it back throws, the in-memory info from
                // the URL dialog is still passed to the local login dialog.
                File certFile = UserLoginDirector.createFileForLoginCertificate(userLoginInfo.getCertificateContent());
                UserLoginDirector.saveCertificate(certFile, userLoginInfo.getCertificateContent());
                try {
                    userLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
                } catch (IOException ex) {
                    LOG.error("Error while opening newly saved userLoginInfo", ex);
                }

                //local login is needed!
                return showLocalLoginDialog(userLoginInfo);
            }
        } else {
            LOG.info("Did not get a login certicate from URLLogin");
        }
        return null;
    }

    private UserLoginInfo showURLLogin(String loginUrl) {
        URLLoginDialog urlLoginDialog = urlLoginDialogProvider.get();

        final String certificateString = urlLoginDialog.showDialog(loginUrl);
        if (certificateString != null) {
            LOG.info("User successfully fetched certificate via {}", loginUrl);
            return userLoginInfoFactory.createManualUserLoginInfo(certificateString);
        } else {
            LOG.warn("User did not successfully fetch certificate via {}", loginUrl);
            return null;
        }
    }

    /**
     * We have a (valid) login and the certificate we received is NOT password protected.
     * We recommend saving it in an encrypted file.
     * <p>
     * So: the user picks one of the following:
     * - don't save it, keep it as is
     * - save as file with password
     * - save as file without password
     *
     * @param userLoginResult the result of a successful login to be saved (if user wants) or to be returned unmodified (if user cancels)
     * @return the modified UserLoginResult to return (if saved, it contains a new {@link UserLoginInfo} read from the saved file), or the original UserLoginResult if no file was saved
     */
    private UserLoginResult askUnprotectedCertificateSave(UserLoginResult userLoginResult) {
        Alert choiceDialog = new Alert(Alert.AlertType.CONFIRMATION);
        choiceDialog.setTitle("The downloaded certificate is unprotected");
        choiceDialog.setHeaderText("The downloaded certificate is unprotected");
        choiceDialog.setContentText("If you want to use this certificate in future sessions, we recommend that you save it encrypted locally.");

        ButtonType dontSaveButtonType = new ButtonType("Don't Save");
        ButtonType saveEncryptedButtonType = new ButtonType("Save Encrypted");
        ButtonType saveUnencryptedButtonType = new ButtonType("Save Unencrypted");
        choiceDialog.getDialogPane().getButtonTypes().setAll(dontSaveButtonType, saveEncryptedButtonType, saveUnencryptedButtonType);

        final Optional<ButtonType> answer = choiceDialog.showAndWait();

        // no answer is handled the same as if user picked "don't save"
        if (!(answer.isPresent()) || answer.get() == dontSaveButtonType) {
            return userLoginResult;
        } else {
            // This stays null when "Save Unencrypted" was picked. The same value is used both to
            // write the key and to log in from the reread file, so the two must match.
            char password[] = null;

            if (answer.get() == saveEncryptedButtonType) {
                ConfirmingPasswordInputDialog cpid = new ConfirmingPasswordInputDialog();
                cpid.setHeaderText("Securing login certificate");
                cpid.setContentText("Please provide a password to encrypt your login certificate.");

                final Optional<String> passwordAnswer = cpid.showAndWait();
                // Cancelling the password dialog keeps the login but saves nothing.
                if (!passwordAnswer.isPresent()) {
                    // user cancelled
                    return userLoginResult;
                }
                password = passwordAnswer.get().toCharArray();
            }

            // New file content is the private key PEM followed directly by the certificate chain
            // PEM.
            final char privateKey[] = KeyUtil.privateKeyToAnyPem(userLoginResult.getLoggedInUser().getPrivateKey(), password);
            final StringBuilder newCertificate = new StringBuilder();

            newCertificate.append(privateKey);
            final String certificateChain = KeyUtil.x509certificateChainToPem(
                        userLoginResult.getLoggedInUser().getClientCertificateChain()
            );
            newCertificate.append(certificateChain);

            // The file name is hashed from the originally downloaded certificate content, not from
            // the re-encoded text written below. Saving the same download again therefore
            // overwrites the same cached file, even if it is encrypted with a different password.
            final File certFile = UserLoginDirector.createFileForLoginCertificate(userLoginResult.getUserLoginInfo().getCertificateContent());
            UserLoginDirector.saveCertificate(certFile, newCertificate.toString());

            // The saved file is read back so the returned login info refers to the cached file
            // rather than the in-memory download. On any failure the original, unsaved result is
            // returned, so the user stays logged in either way.
            try {
                final UserLoginInfo protectedUserLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
                final GeniUser loggedInUser = protectedUserLoginInfo.login(password);
                return new UserLoginResult(protectedUserLoginInfo, loggedInUser);
            } catch (IOException e) {
                LOG.error("Error while saving UserLoginInfo to file {}", certFile.getAbsolutePath());
                return userLoginResult;
            } catch (InvalidLoginException e) {
                // this should NOT happen!
                LOG.error("Error while decrypting UserLoginInfo {}. This should NOT happen!", certFile.getAbsolutePath());
                return userLoginResult;
            }
        }
    }

    private UserLoginResult showSimpleUserLoginDialog() {
        SimpleUserLoginDialog simpleUserLoginDialog = simpleUserLoginDialogProvider.get();

        // A null result means the dialog was closed without choosing, and the flow returns null.
        SimpleUserLoginController.Result result = simpleUserLoginDialog.showAndWait(oldUserLoginInfo);
        if (result != null) {
            if (result instanceof SimpleUserLoginController.URLResult) {
                return showAndProcessURLLogin(((SimpleUserLoginController.URLResult) result).getUrl());
            } else if (result instanceof SimpleUserLoginController.ShowAdvancedResult) {
                return showAdvancedUserLoginDialog();
            } else if (result instanceof SimpleUserLoginController.LoggedInResult) {
                SimpleUserLoginController.LoggedInResult loggedInResult = (SimpleUserLoginController.LoggedInResult) result;
                return new UserLoginResult(loggedInResult.getUserLoginInfo(), loggedInResult.getLoggedInUser());
            } else {
                // Any other Result subtype is treated as a programming error rather than a
                // cancelled login.
                throw new RuntimeException("Unexpected type of SimpleUserLoginController.Result: " + result.getClass().getSimpleName());
            }
        }
        return null;
    }

    private UserLoginResult showLocalLoginDialog(UserLoginInfo userLoginInfo) {
        SimpleUserLoginDialog simpleUserLoginDialog = simpleUserLoginDialogProvider.get();
        return simpleUserLoginDialog.showLocalLoginAndWait(userLoginInfo);
    }

    private UserLoginResult showAdvancedUserLoginDialog() {
        AdvancedUserLoginDialog advancedUserLoginDialog = advancedUserLoginDialogProvider.get();
        // A null user means the advanced dialog was cancelled, and null is returned.
        final GeniUser loggedInUser = advancedUserLoginDialog.showUserLogin(null);
        if (loggedInUser != null) {
            return new UserLoginResult(advancedUserLoginDialog.getUserLoginInfo(), loggedInUser);
        }
        return null;
    }


    /**
     * The result of going through the user login dialog flow(s).
     */
    public static class UserLoginResult {
        private final UserLoginInfo userLoginInfo;
        private final GeniUser loggedInUser;

        public UserLoginResult(UserLoginInfo userLoginInfo, GeniUser loggedInUser) {
            this.userLoginInfo = userLoginInfo;
            this.loggedInUser = loggedInUser;
        }

        public UserLoginInfo getUserLoginInfo() {
            return userLoginInfo;
        }

        public GeniUser getLoggedInUser() {
            return loggedInUser;
        }
    }
}
