/*
 * Runs the experimenter GUI login flow and returns a UserLoginResult, saving the login info
 * through UserLoginInfoManager only when a user ended up logged in. doLogin tries three steps in
 * order: reusing an already unlocked previous login, fetching a certificate through the login URL,
 * and finally the simple dialog, which can itself branch to the URL flow or the advanced dialog.
 * Certificates fetched from a URL are cached in the user data directory under a name derived from
 * the MD5 of their text. The cache helpers are static and need no instance.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ConfirmingPasswordInputDialog;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoManager;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;
import be.zalbera.ilabt.jfed.util.IOUtils;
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

public class UserLoginDirector {
	/**
	 * Subdirectory of the user data directory that holds cached login certificates; isCachedLogin
	 * recognises cached files by this parent.
	 */
	public static final String LOGIN_CERTS_DIR = "login-certs";
	
	private final static Logger LOG = LoggerFactory.getLogger(UserLoginDirector.class);
	
	private final String loginUrl;
	/**
	 * Not final: when null, doLogin fills it from the manager, or from the manager's defaults, so
	 * the simple dialog always receives stored or default login info.
	 */
	private UserLoginInfo oldUserLoginInfo;
	private final UserLoginInfoFactory userLoginInfoFactory;
	private final UserLoginInfoManager userLoginInfoManager;
	/**
	 * Dialogs are taken from these providers only when a step needs them, never at construction.
	 */
	private final Provider<URLLoginDialog> urlLoginDialogProvider;
	private final Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider;
	private final Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

	/**
	 *
	 * @param loginUrl the url to show if requested (may be null)
	 * @param oldUserLoginInfo The previous UserLoginInfo (may be null)
     */
	public UserLoginDirector(@Nullable String loginUrl,
							 @Nullable UserLoginInfo oldUserLoginInfo,
							 UserLoginInfoFactory userLoginInfoFactory,
							 UserLoginInfoManager userLoginInfoManager,
							 Provider<URLLoginDialog> urlLoginDialogProvider,
							 Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider,
							 Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider) {
	    this.loginUrl = loginUrl;
	    this.userLoginInfoFactory = userLoginInfoFactory;
		this.userLoginInfoManager = userLoginInfoManager;
	    this.urlLoginDialogProvider = urlLoginDialogProvider;
		this.simpleUserLoginDialogProvider = simpleUserLoginDialogProvider;
		this.advancedUserLoginDialogProvider = advancedUserLoginDialogProvider;

	    this.oldUserLoginInfo = oldUserLoginInfo;
    }

	/**
	 * Only computes the path and does not write anything. The name is the 32-character MD5 hex of
	 * the certificate text plus .pem, so identical text always yields the same file and a later
	 * save overwrites it. The directory is created first if it is missing.
	 */
	public static File createFileForLoginCertificate(String certificate) {
		final String certmd5 = DigestUtils.md5Hex(certificate);

		final File certDir = getLoginCertificateCacheDir();
		if (!certDir.exists())
			certDir.mkdirs();

		return getLoginCertificateFile(certmd5);
	}

	/**
	 * Returns false only when writing fails. A failure to restrict permissions is logged but still
	 * counts as success. Existing content is replaced.
	 */
	public static boolean saveCertificate(File certFile, String certificate) {
		try (BufferedWriter writer = Files.newWriter(certFile, Charsets.UTF_8)) {
			writer.write(certificate);
		} catch (IOException e) {
			LOG.error("Could not write certificate to file {}", certFile, e);
			return false;
		}

		// try to change permissions
		try {
			IOUtils.assureUserOnlyPerms(certFile, true, false, false);
		} catch (IOException e) {
			LOG.error("Could not change certificate file permissions {} (will ignore)", certFile, e);
		}


		return true;
	}

	@Nonnull
	private static File getLoginCertificateCacheDir() {
		return new File(JFedUtils.getUserDataDirectoryFile(), LOGIN_CERTS_DIR);
	}

	/**
	 * Pure path construction; unlike createFileForLoginCertificate, it does not create the
	 * directory.
	 */
	public static File getLoginCertificateFile(String certMd5) {
		return new File(getLoginCertificateCacheDir(), certMd5 + ".pem");
	}

	/**
	 * Null gives false. File.equals compares path strings, so a file reached through a differently
	 * spelled path to the same directory is not recognised.
	 */
	public static boolean isCachedLogin(File file) {
		return file != null && Objects.equals(file.getParentFile(), getLoginCertificateCacheDir());
	}

	/**
	 * Blocks while doLogin's dialogs are open and may return null, for example when the simple
	 * dialog is dismissed. The info is persisted only when the result carries a logged-in user, so
	 * cancelled attempts leave the stored info untouched.
	 */
	@Nullable
	public UserLoginResult showAndWait() {
		final UserLoginResult result = doLogin();

		if (result != null && result.getLoggedInUser() != null) {
			userLoginInfoManager.save(result.getUserLoginInfo());
		}

		return result;
	}

	@Nullable
	private UserLoginResult doLogin() {
		// An unlocked login needs no password, hence login(null). If it still throws, the
		// interactive steps below run instead.
		if (oldUserLoginInfo != null && oldUserLoginInfo.isUnlocked()) {
			try {
				return new UserLoginResult(oldUserLoginInfo, oldUserLoginInfo.login(null));
			} catch (InvalidLoginException e) {
				LOG.error("Unable to login with provided UserLoginInfo, while it was unlocked!", e);
				// continue ...
			}
		}

		// Loaded only when the caller passed no previous info; a load failure falls back to
		// defaults instead of aborting.
		if (oldUserLoginInfo == null) {
			try {
				oldUserLoginInfo = userLoginInfoManager.load();
			} catch (InvalidLoginException e) {
				LOG.error("Could not load the old UserLoginInfo from UserLoginInfoManager", e);
				oldUserLoginInfo = userLoginInfoManager.defaults();
			}
		}

		// Only a result with a logged-in user ends the flow here; a cancelled or failed URL login
		// falls through to the simple dialog.
		if (loginUrl != null) {
			UserLoginResult result = showAndProcessURLLogin(loginUrl);

			if (result != null && result.getLoggedInUser() != null)
				return result;
		}

		// fall back on simple dialog
		return showSimpleUserLoginDialog();
	}

	/**
	 * Has three outcomes. No valid certificate gives null. An unlocked certificate logs in at once
	 * and offers to save it. A locked one is cached to disk, reopened as a key/cert file login and
	 * passed to the local login dialog for its password. The simple dialog also calls this with
	 * the URL the user picked there.
	 */
	private UserLoginResult showAndProcessURLLogin(String loginUrl) {
		LOG.info("Got login url '{}'. Showing dialog.", loginUrl);

		UserLoginInfo userLoginInfo = showURLLogin(loginUrl);

		if (userLoginInfo == null || !userLoginInfo.isValid()) {
			LOG.info("Did not get a login certicate from URLLogin");

			// nothing to do here .. didn't get a certificate
			return null;
		} else if (userLoginInfo.isUnlocked()) {
			//This login doesn't require password, so the user is nicely logged in
			LOG.info("Got an unlocked certificate for {} from URLLogin", userLoginInfo.getUserUrn());

			try {
				GeniUser loggedInGeniUser = userLoginInfo.login(null);

				UserLoginResult result = new UserLoginResult(userLoginInfo, loggedInGeniUser);

				result = askUnprotectedCertificateSave(result);

				return result;
			} catch (InvalidLoginException e) {
				LOG.error("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);

				// Unlike the previous-login failure in doLogin, this one is not recovered: the
				// unchecked exception propagates out of showAndWait.
				throw new RuntimeException("Unable to login with downloaded UserLoginInfo, while it was unlocked!", e);
			}
		} else {
			LOG.info("Got a locked certificate for {} from URLLogin", userLoginInfo.getUserUrn());
			// cert is not decrypted
			//To convert it to a UserLoginInfo will will first save it to a file, and convert that file
			//with createKeyCertFileUserLoginInfo to get a lockable UserLoginInfo

			File certFile = createFileForLoginCertificate(userLoginInfo.getCertificateContent());
			saveCertificate(certFile, userLoginInfo.getCertificateContent());

			// If reopening fails, the manual UserLoginInfo from showURLLogin is passed on
			// unchanged.
			try {
				userLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
			} catch (IOException ex) {
				LOG.error("Error while opening newly saved userLoginInfo", ex);
			}

			return showLocalLoginDialog(userLoginInfo);
		}
	}

	/**
	 * Returns null when the dialog closed without a certificate; the caller then checks validity
	 * with isValid.
	 */
	private UserLoginInfo showURLLogin(String loginUrl) {
		URLLoginDialog urlLoginDialog = urlLoginDialogProvider.get();
		String certificateString = urlLoginDialog.showDialog(loginUrl);

		if (certificateString != null) {
			LOG.info("User successfully fetched certificate via {}", loginUrl);

			// wrap the fetched certificate in a UserLoginInfo
			return userLoginInfoFactory.createManualUserLoginInfo(certificateString);
		} else {
			LOG.warn("User did not successfully fetch certificate via {}", loginUrl);

			return null;
		}
	}
	
	/**
	 * Closing the dialog, choosing Don't Save, or cancelling the password prompt returns the given
	 * result unchanged. Otherwise the private key is written as PEM, with the chosen password or
	 * null for Save Unencrypted, followed by the certificate chain. The file is then reopened and
	 * logged into with that password, so the result refers to the saved file.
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

		Optional<ButtonType> answer = choiceDialog.showAndWait();

		if (!answer.isPresent() || answer.get() == dontSaveButtonType) {
			return userLoginResult;
		} else {

			final char[] password;
			if (answer.get() == saveEncryptedButtonType) {
				final ConfirmingPasswordInputDialog cpid = new ConfirmingPasswordInputDialog();
				cpid.setHeaderText("Securing login certificate");
				cpid.setContentText("Please provide a password to encrypt your login certificate.");

				Optional<String> passwordAnswer = cpid.showAndWait();

				if (!passwordAnswer.isPresent())
					return userLoginResult;

				password = passwordAnswer.get().toCharArray();
			} else {
				password = null;
			}

			//Convert certificate to encrypted PEM, and save it
			//Load encrypted certificate, and make it unlocked
			char[] privateKey = KeyUtil.privateKeyToAnyPem(userLoginResult.getLoggedInUser().getPrivateKey(), password);
			StringBuilder newCertificate = new StringBuilder();
			newCertificate.append(privateKey);
			final String certificateChain = KeyUtil.x509certificateChainToPem(userLoginResult.getLoggedInUser().getClientCertificateChain());
			newCertificate.append(certificateChain);

			// Named after the downloaded text, not the re-encoded text, so repeated saves of one
			// download overwrite the same file.
			File certFile = createFileForLoginCertificate(userLoginResult.getUserLoginInfo().getCertificateContent());
			saveCertificate(certFile, newCertificate.toString());

			try {
				// On either failure below, the user stays logged in through the in-memory result;
				// only the saved-file form is lost.
				UserLoginInfo protectedUserLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(certFile);
				GeniUser loggedInUser = protectedUserLoginInfo.login(password);
				return new UserLoginResult(protectedUserLoginInfo, loggedInUser);
			} catch (IOException e) {
				LOG.error("Error while saving UserLoginInfo to file {}", certFile.getAbsolutePath());
				return userLoginResult;
			} catch (InvalidLoginException e) {
				LOG.error("Error while decrypting UserLoginInfo {}. This should NOT happen!", certFile.getAbsolutePath());
				return userLoginResult;
			}
		}
	}

	/**
	 * Dispatches on the result subtype. A URL choice restarts the URL flow with that URL, an
	 * advanced request opens the advanced dialog, and a completed login is wrapped as it is. A
	 * null result gives null; any other subtype throws an unchecked exception.
	 */
	private UserLoginResult showSimpleUserLoginDialog() {
		SimpleUserLoginDialog simpleUserLoginDialog = simpleUserLoginDialogProvider.get();

		SimpleUserLoginController.Result result = simpleUserLoginDialog.showAndWait(oldUserLoginInfo);

		if (result != null) {
			if (result instanceof SimpleUserLoginController.URLResult) {
				return showAndProcessURLLogin(((SimpleUserLoginController.URLResult) result).getUrl());
			} else if (result instanceof SimpleUserLoginController.ShowAdvancedResult) {
				return showAdvancedUserLoginDialog();
			} else if (result instanceof SimpleUserLoginController.LoggedInResult) {
				final SimpleUserLoginController.LoggedInResult loggedInResult = (SimpleUserLoginController.LoggedInResult) result;
				return new UserLoginResult(loggedInResult.getUserLoginInfo(), loggedInResult.getLoggedInUser());
			}
			throw new RuntimeException("Unexpected type of SimpleUserLoginController.Result: " + result.getClass().getSimpleName());
		} else {
			return null;
		}
	}

	private UserLoginResult showLocalLoginDialog(UserLoginInfo userLoginInfo) {
		SimpleUserLoginDialog simpleUserLoginDialog = simpleUserLoginDialogProvider.get();
		return simpleUserLoginDialog.showLocalLoginAndWait(userLoginInfo);
	}

	/**
	 * Returns null when the advanced dialog yields no user; otherwise pairs the user with the
	 * dialog's final login info.
	 */
	private UserLoginResult showAdvancedUserLoginDialog() {
		AdvancedUserLoginDialog advancedUserLoginDialog = advancedUserLoginDialogProvider.get();

		GeniUser loggedInUser = advancedUserLoginDialog.showUserLogin(null);

		if (loggedInUser != null)
			return new UserLoginResult(advancedUserLoginDialog.getUserLoginInfo(), loggedInUser);
		else
			return null;
	}

	/**
	 * Pairs the login info that was used with the user it produced; callers treat a null user as
	 * no successful login.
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
