/*
 * JavaFX controller for a login window: it loads a key/certificate pair from a file, a URL or a
 * preset value, shows who it belongs to and when it expires, and unlocks it with a password. A
 * single userLoginInfo property is the model; listeners added in initialize redraw the form and
 * prefetch configuration whenever it changes. A successful unlock starts a background connectivity
 * test, whose callbacks update the form on the FX thread and may close the window. Every way of
 * ending the window stores a Result first, so the caller reads getResult after the stage closes
 * and sees null if the user closed it otherwise.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester.ConnectivityTesterDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PpkHelper;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertFileUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertUrlUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.ManualUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidPasswordException;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.JFedCommonDialogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Provider;

import org.controlsfx.dialog.ExceptionDialog;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUserLoginController {
	
	private static final Logger LOG = LoggerFactory.getLogger(SimpleUserLoginController.class);
	
	/**
	 * Placeholder shown in the file field for manual login info; onFileInputAction ignores input
	 * equal to it, so it is never parsed as a path or URL.
	 */
	private static final String CUSTOM_INPUT = "<CUSTOM INPUT>";
	
	/**
	 * Certificates that expire within this duration get a warning triangle.
	 */
	private static final Duration EXPIRATION_WARNING_DURATION = Duration.ofDays(30);
	
	/**
	 * Placeholder shown in the disabled file field when the loaded file is recognised as a cached
	 * login.
	 */
	protected static final String CACHED_LOGIN = "<CACHED LOGIN>";
	
	@FXML
	private Label usernameLabel;
	
	@FXML
	private Label authorityLabel;
	
	@FXML
	private Label expireLabel;
	
	@FXML
	private TextField fileInput;
	
	@FXML
	private Button fileBrowseButton;
	
	@FXML
	private PasswordField passwordField;
	
	@FXML
	private Label messageLabel;
	
	@FXML
	private Button advancedButton;
	
	@FXML
	private Button resetButton;
	
	@FXML
	private HBox bottomBar;
	
	@FXML
	private Button loginButton;
	
	@FXML
	private TaskStatusIndicator statusIndicator;
	
	@FXML
	private VBox noInternetVBox;
	
	@FXML
	private CheckBox forceInternetCheckbox;
	
	@FXML
	private TilePane loginMethodsPane;
	
	@FXML
	private VBox localLoginPane;
	
	@FXML
	private Button fed4fireLoginButton;
	@FXML
	private Button geniLoginButton;
	@FXML
	private Button localLoginButton;
	
	private final UserLoginInfoFactory userLoginInfoFactory;
	private final Provider<ConnectivityTesterDialog> connectivityTesterDialogProvider;
	private final ProxyPreferencesManager proxyPreferencesManager;
	private final TestbedInfoSource testbedInfoSource;
	private final JFedGuiPreferences jFedPreferences;
	private final ConnectivityDetector connectivityDetector;
	private final JFedExperimenterGuiConfigProvider configProvider;
	private final UserInfoProvider userInfoProvider;
	
	/**
	 * The one model value of the form: set by file or URL loading or by setUserLoginInfo, and read
	 * by unlockAndLogin; null means nothing is loaded.
	 */
	private final ObjectProperty<UserLoginInfo> userLoginInfo = new SimpleObjectProperty<>();
	
	private Result result; // result of the login screen. null if not ended yet.
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	@Inject
	public SimpleUserLoginController(UserLoginInfoFactory userLoginInfoFactory,
									 Provider<ConnectivityTesterDialog> connectivityTesterDialogProvider,
									 ProxyPreferencesManager proxyPreferencesManager,
									 TestbedInfoSource testbedInfoSource,
									 JFedGuiPreferences jFedPreferences,
									 ConnectivityDetector connectivityDetector,
									 JFedExperimenterGuiConfigProvider configProvider,
									 UserInfoProvider userInfoProvider) {
		this.userLoginInfoFactory = userLoginInfoFactory;
		this.connectivityTesterDialogProvider = connectivityTesterDialogProvider;
		this.proxyPreferencesManager = proxyPreferencesManager;
		this.testbedInfoSource = testbedInfoSource;
		this.jFedPreferences = jFedPreferences;
		this.connectivityDetector = connectivityDetector;
		this.configProvider = configProvider;
		this.userInfoProvider = userInfoProvider;
	}
	
	@FXML
	public void initialize() {
		// Every change of the model redraws the whole form, including a change to null.
		userLoginInfo.addListener((Observable observable) -> modelToGui());
		
		// Configuration is prefetched only when the new login info is non-null and carries a user
		// URN.
		userLoginInfo.addListener((observable) -> {
			if ((userLoginInfo.get() != null) && (userLoginInfo.get().getUserUrn() != null))
				configProvider.prefetchConfig(userInfoProvider.createUserInfo(userLoginInfo.get().getUserUrn()));
		});
		// Losing focus (old value true, new value false) applies the typed text, so the user does
		// not have to press Enter.
		fileInput.focusedProperty().addListener((ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) -> {
			if (oldValue && !newValue) onFileInputAction();
		});
		
		// Tying managed to visible makes the hidden box take no space in the layout.
		noInternetVBox.managedProperty().bind(noInternetVBox.visibleProperty());
		noInternetVBox.setVisible(connectivityDetector.isNoInternet());
		forceInternetCheckbox.setSelected(false);
		
		localLoginButton.setOnAction(e -> showLocalLoginMethod());
		
		// The indicator is shown only while its status is not INACTIVE, and takes no space when
		// hidden.
		statusIndicator.visibleProperty().bind(statusIndicator.statusProperty().isNotEqualTo(TaskStatusIndicator.Status.INACTIVE));
		statusIndicator.managedProperty().bind(statusIndicator.visibleProperty());
		
		new SystemProxyTestThread().start();
	}
	
	/**
	 * Removes every MessageType style class before adding the new one, so the label never carries
	 * two at once; going from ERROR to INFO leaves only "label-info".
	 */
	private void setMessage(String message, MessageType type) {
		messageLabel.setText(message);
		
		for (MessageType t : MessageType.values())
			messageLabel.getStyleClass().remove(t.getStyleName());
		messageLabel.getStyleClass().add(type.getStyleName());
	}
	
	/**
	 * Null clears both text and icon. Otherwise the date is shown, and the icon depends on the
	 * time left: negative gives a red cross, less than 30 days gives a yellow warning, anything
	 * else gives a green check.
	 */
	private void setExpireLabelAndNotification(Date certExpire) {
		if (certExpire == null) {
			expireLabel.setText("-");
			expireLabel.setGraphic(null);
		} else {
			String dateString = DATE_FORMAT.format(certExpire);
			expireLabel.setText(dateString);
			
			Duration durationToExpiration = Duration.between(Instant.now(), certExpire.toInstant());
			if (durationToExpiration.isNegative()) {
				Node errorGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED);
				Tooltip.install(errorGlyph, new Tooltip("Your certificate has expired! You can renew it at the website of your authority."));
				expireLabel.setGraphic(errorGlyph);
			} else if (durationToExpiration.compareTo(EXPIRATION_WARNING_DURATION) < 0) {
				Node warningGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.WARNING, Color.YELLOW);
				// DAYS.between truncates, so an expiry 10.7 days away reads "10 days", and one a
				// few hours away reads "0 days".
				Tooltip.install(warningGlyph, new Tooltip(String.format("Your certificate will expire in %d days! You can renew it at the website of your authority.",
						ChronoUnit.DAYS.between(Instant.now(), certExpire.toInstant()))));
				expireLabel.setGraphic(warningGlyph);
			} else {
				Node checkGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.CHECK, Color.GREEN);
				Tooltip.install(checkGlyph, new Tooltip("The expiry date of your certificate is sufficiently far in the future."));
				expireLabel.setGraphic(checkGlyph);
			}
		}
	}
	
	/**
	 * Resets the labels and the prompt but not the model; callers that also want the model emptied
	 * set it to null themselves.
	 */
	private void clear() {
		fileInput.setText("");
		usernameLabel.setText("-");
		authorityLabel.setText("-");
		expireLabel.setText("-");
		
		setMessage("Please select your user certificate", MessageType.INFO);
	}
	
	
	@FXML
	public void unlockAndLogin() {
		// read password
		String password = passwordField.getText();

		UserLoginInfo currentUserInfo = userLoginInfo.get();
		if (currentUserInfo == null) {
			setMessage("Please select your user certificate", MessageType.ERROR);
			return;
		}
		try {
			GeniUser loggedInUser = currentUserInfo.login(password.toCharArray());
			// The result is stored before the connectivity test runs, so if the test aborts the
			// login, getResult still returns this LoggedInResult while the window stays open.
			result = new LoggedInResult(currentUserInfo, loggedInUser);
			LOG.debug("Successfully logged in user {}", loggedInUser.getUserUrnString());
			setMessage("Password OK!\nLogging in...", MessageType.INFO);

			// A PPK key is produced only when a password was typed; an already unlocked login has
			// a disabled, empty password field and skips this.
			if (! passwordField.getText().isEmpty())
				PpkHelper.makePpkIfNeeded(loggedInUser, password.toCharArray());

			setMessage("Password OK!\nChecking connection with server...", MessageType.INFO);
			statusIndicator.setStatus(TaskStatusIndicator.Status.BUSY);
			startConnectivityTest(loggedInUser);
		} catch (InvalidPasswordException e) {
			LOG.error("Invalid password for user {}", currentUserInfo.getUserUrn(), e);
			
			// show error to user
			setMessage("Password isn't correct.\nPlease enter your password again.", MessageType.ERROR);
		} catch (InvalidLoginException e) {
			LOG.error("Invalid login for user {}", currentUserInfo.getUserUrn(), e);
			
			ExceptionDialog dialog = new ExceptionDialog(e);
			dialog.setTitle("Login failed");
			dialog.setHeaderText("Login failed");
			dialog.setContentText("jFed detected a problem with your login certificate:\n\n   " + e.getMessage());
			dialog.showAndWait();
			
		}
	}
	
	/**
	 * Runs the connectivity test for the user just unlocked. The test reports through the
	 * overridden callbacks, which wrap every UI change in Platform.runLater so it happens on the
	 * FX thread.
	 */
	private void startConnectivityTest(GeniUser loggedInUser) {
		// Fixed provider that always returns the given user and always reports a logged-in user,
		// so the test works before any application-wide login exists.
		GeniUserProvider geniUserProvider = new GeniUserProvider() {
			@Override
			@javax.annotation.Nonnull
			public GeniUser getLoggedInGeniUser() {
				return loggedInUser;
			}

			@Override
			public boolean isUserLoggedIn() {
				return true;
			}
		};
		
		LoginConnectivityTest loginConnectivityTest = new LoginConnectivityTest(loggedInUser.getUserAuthorityServer(), proxyPreferencesManager, geniUserProvider, testbedInfoSource, jFedPreferences) {
			@Override
			protected void busyMessage(String message) {
				Platform.runLater(() -> {
					setMessage(message, MessageType.INFO);
					statusIndicator.setStatus(TaskStatusIndicator.Status.BUSY);
				});
			}
			
			@Override
			protected void okMessage(String message) {
				Platform.runLater(() -> {
					setMessage(message, MessageType.INFO);
					statusIndicator.setStatus(TaskStatusIndicator.Status.SUCCESS);
				});
			}
			
			@Override
			protected void errorMessage(String message) {
				Platform.runLater(() -> {
					setMessage(message, MessageType.ERROR);
					statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
				});
			}
			
			@Override
			protected void connectivityTestFinished(boolean success, boolean abortLogin) {
				Platform.runLater(() -> {
					if (!abortLogin) {
						if (success) {
							setMessage("Connectivity OK, logging in.", MessageType.INFO);
						} else {
							setMessage("Connectivity test failed. But logging in anyway!", MessageType.WARNING);
						}
						statusIndicator.setStatus(TaskStatusIndicator.Status.SUCCESS);
						closeLoginAndProceed();
					} else {
						if (success) {
							setMessage("Connectivity OK, but user aborted login.", MessageType.WARNING);
						} else {
							setMessage("Connectivity test failed. Login Aborted.", MessageType.ERROR);
						}
						statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
					}
				});
			}
			
			@Override
			protected Stage getDialogStage() {
				return (Stage) usernameLabel.getScene().getWindow();
			}
		};
		
		loginConnectivityTest.start();
	}
	
	
	@FXML
	private void openCertificateFileChooser() {
		final FileChooser fc = new FileChooser();
		
		if (System.getProperty("user.home") != null)
			fc.setInitialDirectory(new File(System.getProperty("user.home")));
		
		if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
			File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
			if (dir.exists())
				fc.setInitialDirectory(dir);
		}
		
		final File file = fc.showOpenDialog(null);
		if (file == null) return;
		
		loadPemFile(file);
	}
	
	/**
	 * On success, setting the property triggers modelToGui. On an IOException, an error dialog is
	 * shown and the form and the model are both emptied, so no stale login info remains
	 * selectable.
	 */
	private void loadPemFile(@javax.annotation.Nonnull File file) {
		try {
			UserLoginInfo newUserLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(file);
			// if user chose a file to use, this is not a file that would be retrieved with a url
			userLoginInfo.set(newUserLoginInfo);
		} catch (IOException e) {
			LOG.error("Error while loading key-certificate-pair from file {}", file, e);
			
			JFDialogs.create().owner(fileBrowseButton.getScene().getWindow())
					.message("The provided login certificate could not be properly processed. Please check if the file format is supported, or download the certificate again from your authority.")
					.masthead("Invalid login certificate")
					.title("Invalid login certificate")
					.showException(e);
			
			clear();
			userLoginInfo.setValue(null);
		}
	}
	
	/**
	 * Same as loadPemFile but for a URL; on failure only the model is set to null, and the
	 * listener then blanks the labels.
	 */
	private void loadPemUrl(@javax.annotation.Nonnull URL url) {
		try {
			UserLoginInfo newUserLoginInfo = userLoginInfoFactory.createKeyCertUrlUserLoginInfo(url);
			userLoginInfo.set(newUserLoginInfo);
		} catch (IOException e) {
			LOG.error("Error while loading key-certificate-pair from URL", e);
			
			JFDialogs.create().owner(fileBrowseButton.getScene().getWindow())
					.message("An error occurred when using the provided URL to fetch the login-information")
					.masthead("Invalid URL")
					.title("Invalid URL")
					.showException(e);
			
			userLoginInfo.set(null);
		}
	}
	
	/**
	 * Rebuilds every field from the current model. The password is always wiped first, so a
	 * password typed for an earlier certificate is never reused.
	 */
	private void modelToGui() {
		// clear password input when a new login info is loaded
		passwordField.setText("");

		UserLoginInfo userLoginInfo = this.userLoginInfo.get();
		if (userLoginInfo != null) {
			
			// Each of the three supported types sets the file field. Any other type leaves it as
			// it was, which is why isSupportedLoginMethod lists exactly these three.
			if (userLoginInfo instanceof KeyCertFileUserLoginInfo) {
				KeyCertFileUserLoginInfo keyCertFileUserLoginInfo = (KeyCertFileUserLoginInfo) userLoginInfo;
				if (!UserLoginDirector.isCachedLogin(keyCertFileUserLoginInfo.getFile())) {
					fileInput.setText(keyCertFileUserLoginInfo.getFile().getAbsolutePath());
					fileInput.setDisable(false);
				} else {
					// show "Cached login" in fileInput, and disable fileInput button
					fileInput.setText(CACHED_LOGIN);
					fileInput.setDisable(true);
				}
			} else if (userLoginInfo instanceof KeyCertUrlUserLoginInfo) {
				KeyCertUrlUserLoginInfo keyCertUrlUserLoginInfo = (KeyCertUrlUserLoginInfo) userLoginInfo;
				fileInput.setText(keyCertUrlUserLoginInfo.getUrl().toExternalForm());
				fileInput.setDisable(false);

			} else if (userLoginInfo instanceof ManualUserLoginInfo) {
				fileInput.setText(CUSTOM_INPUT);
				fileInput.setDisable(true);
			}
			
			if (userLoginInfo.getUserUrn() != null)
				usernameLabel.setText(userLoginInfo.getUserUrn().getEncodedResourceName());
			else
				usernameLabel.setText("<Not available>");
			
			if (userLoginInfo.getUserAuthorityServer() != null)
				authorityLabel.setText(userLoginInfo.getUserAuthorityServer().getName());
			else
				authorityLabel.setText("<Not available>");
			
			setExpireLabelAndNotification(userLoginInfo.getExpirationDate());
			
			// An already unlocked login needs no password, so the field is disabled and focus
			// moves to the login button instead.
			passwordField.setDisable(userLoginInfo.isUnlocked());
			if (! userLoginInfo.isUnlocked()) {
				setMessage("Enter the password associated with the certificate", MessageType.INFO);
				// Focus requests are deferred with runLater so they run after the current event
				// has been handled.
				Platform.runLater(passwordField::requestFocus);
			} else {
				setMessage("No password required: You can login", MessageType.INFO);
				Platform.runLater(loginButton::requestFocus);
			}
		} else {
			fileInput.setText("");
			usernameLabel.setText("");
			authorityLabel.setText("");
			expireLabel.setText("");
		}
	}
	
	@FXML
	public void showAdvancedLogin() {
		result = new ShowAdvancedResult();
		close();
	}
	
	@FXML
	private void resetJFedAction(ActionEvent actionEvent) {
		JFedCommonDialogs.requestEraseJFedConfiguration(resetButton.getScene().getWindow());
	}
	
	/**
	 * If the no-internet notice is shown and the user ticked the box, forced offline mode is
	 * switched off before the window closes. The password field is cleared so the secret does not
	 * stay in the closed form.
	 */
	private void closeLoginAndProceed() {
		if (noInternetVBox.isVisible()) {
			assert(connectivityDetector.isNoInternet());
			if (forceInternetCheckbox.isSelected()) {
				LOG.debug("User has chosen to force jFed to keep checking internet connectivity");
				connectivityDetector.forceNoInternet(false);
			}
		}
		
		passwordField.setText("");
		
		close();
	}
	
	private void showConnectivityFailed(String shortMessage, String fullMessage) {
		statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
		setMessage(shortMessage, MessageType.ERROR);
		
		JFDialogs.create().owner(loginButton.getScene().getWindow()).message(fullMessage).masthead("Could not contact the server").showError();
	}
	
	@FXML
	private void showConnectivityTesterAction() {
		connectivityTesterDialogProvider.get().showDialog();
	}

	@FXML
	private void onFileInputAction() {
		if (Objects.equals(fileInput.getText(), CUSTOM_INPUT))
			return;

		File file = new File(fileInput.getText());
		if (file.exists()) {
			loadPemFile(file);
		} else {
			try {
				URL url = new URL(fileInput.getText());
				loadPemUrl(url);
			} catch (MalformedURLException e) {
				LOG.debug("Given input is not a file, nor an URL");
			}
		}
	}
	
	/**
	 * Null until an action has stored a result; meant to be read after the window has closed.
	 */
	public Result getResult() {
		return result;
	}
	
	/**
	 * Marker for the three ways the window can end; callers tell them apart by their type.
	 */
	public interface Result {
	}
	
	public static class ShowAdvancedResult implements Result {
	}
	
	/**
	 * Holds both the login info that was unlocked and the user it produced.
	 */
	public static class LoggedInResult implements Result {
		private final UserLoginInfo userLoginInfo;
		private final GeniUser loggedInUser;
		
		public LoggedInResult(UserLoginInfo userLoginInfo, GeniUser loggedInUser) {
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
	
	/**
	 * Carries a URL that the caller is expected to handle after the window closes.
	 */
	public static class URLResult implements Result {
		private final String url;
		
		public URLResult(String url) {
			this.url = url;
		}
		
		public String getUrl() {
			return url;
		}
	}
	
	public UserLoginInfo getUserLoginInfo() {
		return userLoginInfo.get();
	}
	
	/**
	 * Setting a value here runs the same listeners as loading one, so the form redraws and
	 * configuration may be prefetched.
	 */
	public void setUserLoginInfo(UserLoginInfo userLoginInfo) {
		this.userLoginInfo.set(userLoginInfo);
	}
	
	/**
	 * Each message type maps to the CSS style class applied to the message label.
	 */
	private enum MessageType {
		INFO("label-info"),
		WARNING("label-warning"),
		ERROR("label-error");
		
		private final String styleName;
		
		MessageType(String styleName) {
			this.styleName = styleName;
		}
		
		private String getStyleName() {
			return styleName;
		}
	}

	@FXML
	public void showFed4FireLogin() {
		result = new URLResult("https://cert-authority.example/getsslcert.php3");
		close();
	}

	@FXML
	public void showGeniLogin() {
		result = new URLResult("https://portal.geni.net/secure/kmcert.php");
		close();
	}

	/**
	 * Closes the window containing the login button; callers store the result before calling it.
	 */
	private void close() {
		((Stage) loginButton.getScene().getWindow()).close();
	}

	/**
	 * Swaps the method choice pane for the local certificate form; this is the action of the local
	 * login button.
	 */
	public void showLocalLoginMethod() {
		loginMethodsPane.setVisible(false);
		localLoginPane.setVisible(true);
	}

	/**
	 * True only for the login info types that modelToGui knows how to show.
	 */
	public static boolean isSupportedLoginMethod(@javax.annotation.Nonnull UserLoginInfo userLoginInfo) {
		return userLoginInfo instanceof KeyCertFileUserLoginInfo || userLoginInfo instanceof KeyCertUrlUserLoginInfo || userLoginInfo instanceof ManualUserLoginInfo;
	}

}
