package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ConfirmingPasswordInputDialog;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoManager;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

/*
When a user logs in, we can choose several ways to do this.
This class analyses which way to use (first, last, simple gui, advanced gui, ...), and this is then shown, possibly multiple times

The way used for a successful login is saved.

 */
public class UserLoginDirector {
    /**
     * Cached login certificates live in this subdirectory of the user data directory.
     */
    public static final String LOGIN_CERTS_DIR = "login-certs";

    private static final Logger LOG = LoggerFactory.getLogger(UserLoginDirector.class);

    @Nullable private final String autoLoginUrl;
    @Nullable private UserLoginInfo autoUserLoginInfo;
    @Nullable private UserLoginInfo initialUserLoginInfo;

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final UserLoginInfoManager userLoginInfoManager;

    private final Provider<URLLoginDialog> urlLoginDialogProvider;
    private final Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider;
    private final Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

    public UserLoginDirector(@Nullable String autoLoginUrl,
                             @Nullable UserLoginInfo autoUserLoginInfo,
                             UserLoginInfoFactory userLoginInfoFactory,
                             UserLoginInfoManager userLoginInfoManager,
                             Provider<URLLoginDialog> urlLoginDialogProvider,
                             Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider,
                             Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider) {
        this.autoLoginUrl = autoLoginUrl;

        this.userLoginInfoFactory = userLoginInfoFactory;
        this.userLoginInfoManager = userLoginInfoManager;

        this.urlLoginDialogProvider = urlLoginDialogProvider;
        this.simpleUserLoginDialogProvider = simpleUserLoginDialogProvider;
        this.advancedUserLoginDialogProvider = advancedUserLoginDialogProvider;

        this.autoUserLoginInfo = autoUserLoginInfo;
        // Seeding both fields with the same value means a provided UserLoginInfo, locked or not,
        // always blocks loading the last-used one. If an unlocked one then fails to log in, it
        // still prefills the simple dialog.
        this.initialUserLoginInfo = autoUserLoginInfo;
    }

    /**
     * @param certificate (MUST BE UNENCRYPTED!) certificate to save
     * @return created file
     */
    public static File createFileForLoginCertificate(String certificate) {
        // The file name comes from the MD5 hex of the certificate text, so identical text always
        // maps to the same file and overwrites it, e.g. login-certs/<32 hex chars>.pem under the
        // user data directory.
        String certmd5 = DigestUtils.md5Hex(certificate);
        File certDir = getLoginCertificateCacheDir();
        if (!certDir.exists())
            certDir.mkdirs(); //create login-certs dir if it does not yet exist

        return getLoginCertificateFile(certmd5);
    }

    /**
     * @param certFile file to save to
     * @param certificate (MUST BE UNENCRYPTED!) certificate string to save
     * @return true if success
     */
    public static boolean saveCertificate(File certFile, String certificate) {
        try (BufferedWriter writer = Files.newWriter(certFile, StandardCharsets.UTF_8)) {
            writer.write(certificate);
        } catch (IOException e) {
            LOG.error("Could not write certificate to file {}", certFile, e);
            return false;
        }
        //set read permissions to be only for user
        try {
            IOUtils.assureUserOnlyPerms(certFile, true, false, false);
            return true;
        } catch (java.io.IOException e) {
            LOG.error("Could not change certificate file permissions {} (will ignore)", certFile, e);
            // A permission failure still reports success because the content was already written.
            return true;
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
        // File.equals compares path strings, so this is true only when the parent path is written
        // the same way as the cache directory. A null file gives false.
        return (file != null && Objects.equals(file.getParentFile(), getLoginCertificateCacheDir()));
    }

    /**
     * Returns null when every way was cancelled. Only a result with a logged-in user is saved for
     * next time.
     */
    @Nullable
    public UserLoginResult showAndWait() {
        //let's first login!
        UserLoginResult result = doLogin();
        //if we log in successfully, we will save the way we used to log in, so we could use it again next time
        if (result != null && result.getLoggedInUser() != null)
            userLoginInfoManager.save(result.getUserLoginInfo());
        return result;
    }

    @Nullable
    private UserLoginResult doLogin() {
        //maybe we get a UserLoginInfo from the outside that we can use directly
        //if we get a locked UserLoginInfo, it is used as initialUserLoginInfo, prompting the user to enter the cert password
        if (autoUserLoginInfo != null) {
            if (autoUserLoginInfo.isUnlocked()) {
                try {
                    return new UserLoginResult(autoUserLoginInfo, autoUserLoginInfo.login(null));
                } catch (InvalidLoginException e) {
                    // Execution continues with the last-used info, the auto URL and then the
                    // dialogs.
                    LOG.error("Unable to login with provided UserLoginInfo, while it was unlocked!", e);
                    //will continue with other option :)
                }
            } else {
                //not unlocked, will be used as the initialUserLoginInfo
                initialUserLoginInfo = autoUserLoginInfo;
            }
        }

        //there is no autoUserLoginInfo, try to load the one last used correctly
        if (initialUserLoginInfo == null) {
            try {
                initialUserLoginInfo = userLoginInfoManager.load(); //may still be null!
            } catch (InvalidLoginException e) {
                LOG.error("Could not load the old UserLoginInfo from UserLoginInfoManager", e);
                // A stored login that cannot be loaded is replaced by defaults rather than
                // stopping the login.
                initialUserLoginInfo = userLoginInfoManager.defaults();
            }
        }

        //have we gotten a url that we should try to load the login info from?
        if (autoLoginUrl != null) {
            // A URL that yields no logged-in user, including a cancelled URL dialog, falls through
            // to the simple dialog.
            UserLoginResult result = showAndProcessURLLogin(this.autoLoginUrl, null);
            if (result != null && result.getLoggedInUser() != null)
                return result;
        }

        // we can't automatically log in, show user login dialog
        UserLoginResult result = showSimpleUserLoginDialog();

        return result;
    }

    private UserLoginResult showAndProcessURLLogin(String loginUrl, @Nullable LoginSite.UrlType loginSiteUrlType) {
        LOG.info("Got login url '{}'. Showing dialog.", loginUrl);
        UserLoginInfo userLoginInfo = showURLLogin(loginUrl, loginSiteUrlType);
        if (userLoginInfo != null && userLoginInfo.isValid()) {
            //We got a valid certificate!
            if (userLoginInfo.isUnlocked()) {
                LOG.info("Got an unlocked certificate for {} from URLLogin", userLoginInfo.getUserUrn());

                //so let's store and use it!
                GeniUser loggedInGeniUser = null;
                try {
                    loggedInGeniUser = userLoginInfo.login(null); //certificate is unlocked, so password does not matter
                    UserLoginResult result = new UserLoginResult(userLoginInfo, loggedInGeniUser);

                    // This may replace the result with one backed by the newly saved file, or
                    // return it unchanged.
                    result = askUnprotectedCertificateSave(result);
                    return result;
                } catch (InvalidLoginException e) {
                    LOG.error("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);
                    // Unlike the provided-info case, a failed login here is not recovered from.
                    // The exception leaves the whole login flow.
                    throw new RuntimeException("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);
                }
            } else {
                //it is a locked UserLoginInfo!
                LOG.info("Got a locked certificate for {} from URLLogin", userLoginInfo.getUserUrn());
                //we will save this userLoginInfo, so as to be able to load it from file next time
                //and we will show the local login dialog, with this userLoginInfo automatically filled in
                File certFile = createFileForLoginCertificate(userLoginInfo.getCertificateContent());
                // The boolean result is ignored. A failed write shows up when the file is reopened
                // below.
                saveCertificate(certFile, userLoginInfo.getCertificateContent());
                try {
                    // If reopening fails, userLoginInfo still holds the downloaded info and the
                    // local dialog uses that instead.
                    userLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
                } catch (IOException ex) {
                    LOG.error("Error while opening newly saved userLoginInfo", ex);
                    //if we get an error, the local login dialog is shown with the downloaded userLoginInfo
                }
                // Returned as-is. It may be null, or may hold no logged-in user.
                return showLocalLoginDialog(userLoginInfo);
            }
        }

        LOG.info("Did not get a login certicate from URLLogin");
        return null;
    }

    private UserLoginInfo showURLLogin(String loginUrl, @Nullable LoginSite.UrlType loginSiteUrlType) {
        URLLoginDialog urlLoginDialog = this.urlLoginDialogProvider.get();
        String certificateString = urlLoginDialog.showDialog(loginUrl, loginSiteUrlType);
        if (certificateString != null) {
            LOG.info("User successfully fetched certificate via {}", loginUrl);
            // Built straight from the downloaded text, which is unprotected.
            return userLoginInfoFactory.createManualUserLoginInfo(certificateString); //this certificate is unencrypted!
        } else {
            LOG.warn("User did not successfully fetch certificate via {}", loginUrl);
        }
        return null;
    }

    private UserLoginResult askUnprotectedCertificateSave(UserLoginResult userLoginResult) {
        //the user is already logged in with the certificate downloaded from the URL: a plaintext private key + certificate chain
        //we want to protect this to have a userLoginInfo we can cache
        //ask the user if he wants to use the downloaded file to store his info

        Alert choiceDialog = new Alert(Alert.AlertType.CONFIRMATION);
        choiceDialog.setTitle("The downloaded certificate is unprotected");
        choiceDialog.setHeaderText("The downloaded certificate is unprotected");
        choiceDialog.setContentText("If you want to use this certificate in future sessions, we recommend that you save it encrypted locally.");

        choiceDialog.setResizable(true);

        ButtonType dontSaveButtonType = new ButtonType("Don't Save");
        ButtonType saveEncryptedButtonType = new ButtonType("Save Encrypted");
        ButtonType saveUnencryptedButtonType = new ButtonType("Save Unencrypted");

        choiceDialog.getDialogPane().getButtonTypes().setAll(dontSaveButtonType, saveEncryptedButtonType, saveUnencryptedButtonType);

        Optional<ButtonType> answer = choiceDialog.showAndWait();
        // Closing the dialog without a choice is treated like Don't Save.
        if (!answer.isPresent() || answer.get() == dontSaveButtonType)
            return userLoginResult;

        // Stays null for Save Unencrypted. The same value is used both to write the key and to log
        // in again.
        char[] password = null;
        if (answer.get() == saveEncryptedButtonType) {
            ConfirmingPasswordInputDialog cpid = new ConfirmingPasswordInputDialog();
            cpid.setHeaderText("Securing login certificate");
            cpid.setContentText("Please provide a password to encrypt your login certificate.");
            Optional<String> passwordAnswer = cpid.showAndWait();
            if (!passwordAnswer.isPresent())
                return userLoginResult; //just return, don't save
            password = passwordAnswer.get().toCharArray();
        }

        //generate PEM text: private key + certificate chain
        char[] privateKey = KeyUtil.privateKeyToAnyPem(userLoginResult.getLoggedInUser().getPrivateKey(), password);
        StringBuilder newCertificate = new StringBuilder();
        newCertificate.append(privateKey);
        String certificateChain = KeyUtil.x509certificateChainToPem(userLoginResult.getLoggedInUser().getClientCertificateChain());
        newCertificate.append(certificateChain);

        // The file name is hashed from the downloaded content, not from the new PEM text. Saving
        // the same download again, encrypted or not, therefore overwrites the same file.
        File certFile = createFileForLoginCertificate(userLoginResult.getUserLoginInfo().getCertificateContent());
        saveCertificate(certFile, newCertificate.toString());

        //now log in with this userLoginInfo!
        try {
            //use the saved cert file to create and log in the userLoginInfo
            UserLoginInfo protectedUserLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
            // Logging in from the saved file with the same password (null when saved unencrypted)
            // checks that the written file reads back before it replaces the in-memory result.
            GeniUser loggedInUser = protectedUserLoginInfo.login(password);

            //success => return this new userLoginInfo
            return new UserLoginResult(protectedUserLoginInfo, loggedInUser);

        } catch (IOException e) {
            // On either failure the written file may stay on disk, but the caller keeps the
            // unprotected in-memory login.
            LOG.error("Error while saving UserLoginInfo to file {}", certFile.getAbsolutePath());
            return userLoginResult; //will just return the old unprotected data
        } catch (InvalidLoginException e) {
            LOG.error("Error while decrypting UserLoginInfo {}. This should NOT happen!", certFile.getAbsolutePath());
            return userLoginResult; //will just return the old unprotected data
        }
    }

    private UserLoginResult showSimpleUserLoginDialog() {
        SimpleUserLoginDialog simpleUserLoginDialog = this.simpleUserLoginDialogProvider.get();
        SimpleUserLoginController.Result result = simpleUserLoginDialog.showAndWait(initialUserLoginInfo);
        // Null means the dialog was closed without any choice.
        if (result == null) {
            return null;
        } else if (result instanceof SimpleUserLoginController.URLResult) {
            SimpleUserLoginController.URLResult urlResult = (SimpleUserLoginController.URLResult) result;
            return showAndProcessURLLogin(urlResult.getUrl(), urlResult.getLoginSiteUrlType());
        } else if (result instanceof SimpleUserLoginController.ShowAdvancedResult) {
            return showAdvancedUserLoginDialog();
        } else if (result instanceof SimpleUserLoginController.LoggedInResult) {
            SimpleUserLoginController.LoggedInResult loggedInResult = (SimpleUserLoginController.LoggedInResult) result;

            return new UserLoginResult(loggedInResult.getUserLoginInfo(), loggedInResult.getLoggedInUser());
        } else {
            // Any Result subclass not handled above fails loudly instead of returning null.
            throw new RuntimeException("Unexpected type of SimpleUserLoginController.Result: " + result.getClass().getSimpleName());
        }
    }

    private UserLoginResult showLocalLoginDialog(UserLoginInfo userLoginInfo) {
        SimpleUserLoginDialog simpleUserLoginDialog = this.simpleUserLoginDialogProvider.get();
        return simpleUserLoginDialog.showLocalLoginAndWait(userLoginInfo);
    }

    private UserLoginResult showAdvancedUserLoginDialog() {
        AdvancedUserLoginDialog advancedUserLoginDialog = this.advancedUserLoginDialogProvider.get();
        // Null is returned when the advanced dialog ends without a login.
        GeniUser loggedInUser = advancedUserLoginDialog.showUserLogin(null);
        if (loggedInUser != null) {
            return new UserLoginResult(advancedUserLoginDialog.getUserLoginInfo(), loggedInUser);
        } else {
            return null;
        }
    }


    /**
     * Pairs the login info with the user it produced. Callers check getLoggedInUser for null
     * before treating it as a success.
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
