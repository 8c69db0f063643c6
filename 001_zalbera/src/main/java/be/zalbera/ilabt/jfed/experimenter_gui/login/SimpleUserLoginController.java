/*
 * Drives a JavaFX login window in which the user picks a key and certificate from a file, a URL or
 * a cached login, or chooses one of the generated login-site buttons. The userLoginInfo property
 * is the shared model: every change re-renders the labels through modelToGui and prefetches
 * configuration for the user's URN. Unlocking with the password logs in, stores a LoggedInResult,
 * then runs a connectivity test whose callbacks are moved back onto the FX thread; the test
 * decides whether the window closes. Each way of leaving sets result before closing the stage, so
 * the caller reads getResult once the window has closed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.base_gui.util.JFedCommonDialogs;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedExperimenterGuiConfigProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.config.UserInfoProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester.ConnectivityTesterDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.putty.PpkHelper;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertFileUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.KeyCertUrlUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.ManualUserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidPasswordException;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.common.DefaultUtil;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.lib.ConnectivityDetector;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import org.controlsfx.dialog.ExceptionDialog;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUserLoginController {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleUserLoginController.class);

    /**
     * Shown in fileInput for ManualUserLoginInfo; onFileInputAction returns early on this exact
     * text so it is never parsed as a path or URL.
     */
    private static final String CUSTOM_INPUT = "<CUSTOM INPUT>";

    /**
     * A certificate expiring within this many days gets the yellow warning glyph instead of the
     * green check.
     */
    private static final Duration EXPIRATION_WARNING_DURATION = Duration.ofDays(30);

    /**
     * Shown in the disabled fileInput when the selected file is a cached login, instead of the
     * file's path.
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
    private Button cachedLoginButton;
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
     * The single model of this window. The listeners added in initialize react to every change,
     * and setting it to null blanks the labels.
     */
    private final ObjectProperty<UserLoginInfo> userLoginInfo = new SimpleObjectProperty<>();

    /**
     * Null until showAdvancedLogin, showLogin or a successful unlockAndLogin sets it. The
     * LoggedInResult is stored before the connectivity test runs, so it stays set even when the
     * test later aborts the login.
     */
    private Result result;

    /**
     * Only stores the injected collaborators; widgets are not available yet, because the FXML
     * fields are injected later.
     */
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
        // Keeps the labels, the file field and the password state in step with the model on every
        // change.
        userLoginInfo.addListener((InvalidationListener) observable -> modelToGui());

        // Prefetches configuration for the selected user only when a URN is known; a null model,
        // or login info without a URN, is skipped.
        userLoginInfo.addListener((InvalidationListener) observable -> {
            if (userLoginInfo.get() == null
                    || userLoginInfo.get().getUserUrn() == null) {
                return;
            }

            configProvider.prefetchConfig(userInfoProvider.createUserInfo(userLoginInfo.get().getUserUrn()));
        });

        // Losing focus (old value true, new value false) loads whatever was typed, so tabbing away
        // works like confirming the field.
        fileInput.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue && !newValue) {
                onFileInputAction();
            }
        });

        // Binding managed to visible makes the hidden box take no layout space; it is shown only
        // if the detector reports no internet when the window opens.
        noInternetVBox.managedProperty().bind(noInternetVBox.visibleProperty());
        noInternetVBox.setVisible(connectivityDetector.isNoInternet());
        forceInternetCheckbox.setSelected(false);

        cachedLoginButton.managedProperty().bind(cachedLoginButton.visibleProperty());
        cachedLoginButton.setOnAction(event -> showLocalLoginMethod());
        localLoginButton.setOnAction(event -> showLocalLoginMethod());

        // The indicator is hidden, and takes no space, while its status is INACTIVE; setting BUSY,
        // SUCCESS or FAILED reveals it.
        statusIndicator.visibleProperty().bind(statusIndicator.statusProperty().isNotEqualTo(TaskStatusIndicator.Status.INACTIVE));
        statusIndicator.managedProperty().bind(statusIndicator.visibleProperty());

        // Runs in its own thread, so initialize does not wait for the proxy check.
        new SystemProxyTestThread().start(); //check the proxy configuration

        initLoginMethodsPane();

        // The listeners fire only on later changes, so login info set before initialize is
        // rendered here; without any, the labels are blanked.
        modelToGui();
    }

    /**
     * Removes every MessageType style class before adding the new one, so exactly one of the three
     * styles is applied however often this is called.
     */
    private void setMessage(String message, MessageType type) {
        messageLabel.setText(message);
        for (MessageType t : MessageType.values()) {
            messageLabel.getStyleClass().remove(t.getStyleName());
        }
        messageLabel.getStyleClass().add(type.getStyleName());
    }

    /**
     * Null shows "-" with no glyph. A past date gets the red cross, under 30 days the warning,
     * otherwise the check. For example, 10.5 days left gives the warning, and the tooltip says "10
     * days" because ChronoUnit.DAYS.between counts whole days only.
     */
    private void setExpireLabelAndNotification(Date certExpire) {
        if (certExpire == null) {
            expireLabel.setText("-");
            expireLabel.setGraphic(null);
            return;
        }
        String dateString = DATE_FORMAT.format(certExpire);
        expireLabel.setText(dateString);

        Duration durationToExpiration = Duration.between(Instant.now(), certExpire.toInstant());

        if (durationToExpiration.isNegative()) {
            Node errorGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED);
            Tooltip.install(errorGlyph, new Tooltip("Your certificate has expired! You can renew it at the website of your authority."));
            expireLabel.setGraphic(errorGlyph);
        } else if (durationToExpiration.compareTo(EXPIRATION_WARNING_DURATION) < 0) {
            Node warningGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.WARNING, Color.YELLOW);
            Tooltip.install(warningGlyph, new Tooltip(
                    String.format("Your certificate will expire in %d days! You can renew it at the website of your authority.", ChronoUnit.DAYS.between(Instant.now(), certExpire.toInstant()))
            ));
            expireLabel.setGraphic(warningGlyph);
        } else {
            Node checkGlyph = GlyphUtils.createSmallGlyph(FontAwesome.Glyph.CHECK, Color.GREEN);
            Tooltip.install(checkGlyph, new Tooltip("The expiry date of your certificate is sufficiently far in the future."));
            expireLabel.setGraphic(checkGlyph);
        }
    }

    /**
     * Resets the displayed fields and the prompt without touching the model; loadPemFile calls it
     * before nulling the model.
     */
    private void clear() {
        fileInput.setText("");
        usernameLabel.setText("-");
        authorityLabel.setText("-");
        expireLabel.setText("-");
        setMessage("Please select your user certificate", MessageType.INFO);
    }

    /**
     * Needs a selected login info. On a correct password it records the LoggedInResult, optionally
     * writes a PPK, marks the indicator busy and hands over to the asynchronous connectivity test,
     * which decides whether the window closes. Exceptions other than the two caught here propagate
     * to the caller.
     */
    @FXML
    public void unlockAndLogin() {
        String password = passwordField.getText();

        UserLoginInfo currentUserInfo = userLoginInfo.get();
        if (currentUserInfo == null) {
            setMessage("Please select your user certificate", MessageType.ERROR);
            return;
        }
        try {
            GeniUser loggedInUser = currentUserInfo.login(password.toCharArray());
            result = new LoggedInResult(currentUserInfo, loggedInUser);

            LOG.debug("Successfully logged in user {}", loggedInUser.getUserUrnString());

            setMessage("Password OK!\nLogging in...", MessageType.INFO);

            //create a ppk if needed
            if (!passwordField.getText().isEmpty()) {
                // Only a non-empty password leads to a PPK; the check reads the field again rather
                // than the local copy taken at the start.
                PpkHelper.makePpkIfNeeded(loggedInUser, password);
            }

            // Setting BUSY makes the indicator visible through the binding from initialize.
            setMessage("Password OK!\nChecking connection with server...", MessageType.INFO);
            statusIndicator.setStatus(TaskStatusIndicator.Status.BUSY);
            //start connectivity test
            startConnectivityTest(loggedInUser);

        } catch (InvalidPasswordException e) {
            // A wrong password only updates the message; the model is kept, so the user can simply
            // retry.
            LOG.error("Invalid password for user {}", currentUserInfo.getUserUrn(), e);

            setMessage("Password isn't correct.\nPlease enter your password again.", MessageType.ERROR);
        } catch (InvalidLoginException e) {
            LOG.error("Invalid login for user {}", currentUserInfo.getUserUrn(), e);

            // Other certificate problems are shown in a modal exception dialog; the message label
            // is left as it was.
            ExceptionDialog dialog = new ExceptionDialog(e);
            dialog.setTitle("Login failed");
            dialog.setHeaderText("Login failed");
            dialog.setContentText("jFed detected a problem with your login certificate:\n\n   " + e.getMessage());
            dialog.showAndWait();
        }
    }

    /**
     * Wraps the logged-in user in a provider that always reports that user as logged in, then
     * starts the test. Every callback posts its UI work with Platform.runLater, because the test
     * calls them off the FX thread.
     */
    private void startConnectivityTest(GeniUser loggedInUser) {
        GeniUserProvider geniUserProvider = new GeniUserProvider() {
            @Nonnull
            @Override
            public GeniUser getLoggedInGeniUser() {
                return loggedInUser;
            }

            @Override
            public boolean isUserLoggedIn() {
                return true;
            }
        };
        LoginConnectivityTest loginConnectivityTest =
                new LoginConnectivityTest(loggedInUser.getUserAuthorityServer(),
                        proxyPreferencesManager, geniUserProvider,
                        testbedInfoSource, jFedPreferences) {
                    // Progress: INFO text with the indicator set to BUSY.
                    @Override
                    protected void busyMessage(String message) {
                        Platform.runLater(() -> {
                            SimpleUserLoginController.this.setMessage(message, MessageType.INFO);
                            SimpleUserLoginController.this.statusIndicator.setStatus(TaskStatusIndicator.Status.BUSY);
                        });
                    }

                    // Step passed: INFO text with the indicator set to SUCCESS.
                    @Override
                    protected void okMessage(String message) {
                        Platform.runLater(() -> {
                            SimpleUserLoginController.this.setMessage(message, MessageType.INFO);
                            SimpleUserLoginController.this.statusIndicator.setStatus(TaskStatusIndicator.Status.SUCCESS);
                        });
                    }

                    // Step failed: ERROR text with the indicator set to FAILED.
                    @Override
                    protected void errorMessage(String message) {
                        Platform.runLater(() -> {
                            SimpleUserLoginController.this.setMessage(message, MessageType.ERROR);
                            SimpleUserLoginController.this.statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
                        });
                    }

                    @Override
                    //Platform.runLater compensates for "not on FX application Thread"
                    protected void connectivityTestFinished(boolean success, boolean abortLogin) {
                        // Four outcomes: when not aborted, the window closes whether or not
                        // connectivity succeeded, with a warning text if it failed. When aborted,
                        // it stays open with FAILED status, and the text tells whether
                        // connectivity itself was fine.
                        Platform.runLater(() -> {
                            if (!abortLogin) {
                                if (success) {
                                    SimpleUserLoginController.this.setMessage("Connectivity OK, logging in.", MessageType.INFO);
                                } else {
                                    SimpleUserLoginController.this.setMessage("Connectivity test failed. But logging in anyway!", MessageType.WARNING);
                                }
                                SimpleUserLoginController.this.statusIndicator.setStatus(TaskStatusIndicator.Status.SUCCESS);
                                SimpleUserLoginController.this.closeLoginAndProceed();
                            } else {
                                if (success) {
                                    SimpleUserLoginController.this.setMessage("Connectivity OK, but user aborted login.", MessageType.WARNING);
                                } else {
                                    SimpleUserLoginController.this.setMessage("Connectivity test failed. Login Aborted.", MessageType.ERROR);
                                }
                                SimpleUserLoginController.this.statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
                            }
                        });
                    }

                    @Override
                    protected Stage getDialogStage() {
                        // The login window itself is handed to the test as the owner stage for the
                        // dialogs it shows.
                        return ((Stage) SimpleUserLoginController.this.usernameLabel.getScene().getWindow());
                    }
                };
        loginConnectivityTest.start();
    }

    /**
     * Starts in the user's home directory, but a stored request-RSpec folder that still exists
     * takes precedence; a cancelled chooser changes nothing.
     */
    @FXML
    private void openCertificateFileChooser() {
        FileChooser fc = new FileChooser();
        if (System.getProperty("user.home") != null) {
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
            File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
        }
        File file = fc.showOpenDialog(null);

        if (file == null) {//null if cancelled
            return;
        }

        loadPemFile(file);
    }

    /**
     * On success the model change renders the new info. On IOException it shows an error dialog,
     * calls clear and nulls the model. If the model was non-null, the resulting modelToGui blanks
     * the labels but keeps clear's prompt, since it sets no message for a null model.
     */
    private void loadPemFile(@Nonnull File file) {
        try {
            UserLoginInfo newUserLoginInfo = userLoginInfoFactory.createKeyCertFileUserLoginInfo(file);
            userLoginInfo.set(newUserLoginInfo);
        } catch (IOException e) {
            LOG.error("Error while loading key-certificate-pair from file {}", file, e);
            JFDialogs.create()
                    .owner(fileBrowseButton.getScene().getWindow())
                    .message("The provided login certificate could not be properly processed. Please check if the file format is supported, or download the certificate again from your authority.")
                    .masthead("Invalid login certificate")
                    .title("Invalid login certificate")
                    .showException(e);
            clear();
            userLoginInfo.setValue(null);
        }
    }

    /**
     * Same flow as loadPemFile for a URL, except that clear is not called on failure, so the typed
     * URL stays in the field.
     */
    private void loadPemUrl(@Nonnull URL url) {
        try {
            UserLoginInfo newUserLoginInfo = userLoginInfoFactory.createKeyCertUrlUserLoginInfo(url);
            userLoginInfo.set(newUserLoginInfo);
        } catch (IOException e) {
            LOG.error("Error while loading key-certificate-pair from URL", e);

            JFDialogs.create()
                    .owner(fileBrowseButton.getScene().getWindow())
                    .message("An error occurred when using the provided URL to fetch the login-information")
                    .masthead("Invalid URL")
                    .title("Invalid URL")
                    .showException(e);
            userLoginInfo.set(null);
        }
    }

    //updates model (userLoginInfo) to GUI
    private void modelToGui() {
        // Clearing the password on every model change means that a password typed for one
        // certificate is never reused for another.
        passwordField.setText("");
        UserLoginInfo userLoginInfo = this.userLoginInfo.get();
        GeniUrn cachedLoginUrn = null;
        if (userLoginInfo != null) {
            // The subtypes handled here match isSupportedLoginMethod. Cached-login files show the
            // placeholder in a locked field and remember the URN for the cached-login button; file
            // and URL inputs stay editable.
            if (userLoginInfo instanceof KeyCertFileUserLoginInfo) {
                KeyCertFileUserLoginInfo keyCertFileUserLoginInfo = ((KeyCertFileUserLoginInfo) userLoginInfo);
                if (!UserLoginDirector.isCachedLogin(((KeyCertFileUserLoginInfo) userLoginInfo).getFile())) {
                    fileInput.setText(keyCertFileUserLoginInfo.getFile().getAbsolutePath());
                    fileInput.setDisable(false);
                } else {
                    fileInput.setText(CACHED_LOGIN);
                    fileInput.setDisable(true);
                    cachedLoginUrn = userLoginInfo.getUserUrn();
                }
            } else if (userLoginInfo instanceof KeyCertUrlUserLoginInfo) {
                KeyCertUrlUserLoginInfo keyCertUrlUserLoginInfo = (KeyCertUrlUserLoginInfo) userLoginInfo;
                fileInput.setText(keyCertUrlUserLoginInfo.getUrl().toExternalForm());
                fileInput.setDisable(false);
            } else if (userLoginInfo instanceof ManualUserLoginInfo) {
                fileInput.setText(CUSTOM_INPUT);
                fileInput.setDisable(true);
            }

            if (userLoginInfo.getUserUrn() != null) {
                // The label shows the encoded resource name, while the cached-login button uses
                // the plain resource name.
                usernameLabel.setText(userLoginInfo.getUserUrn().getEncodedResourceName());
            } else {
                usernameLabel.setText("<Not available>");
            }

            if (userLoginInfo.getUserAuthorityServer() != null) {
                authorityLabel.setText(userLoginInfo.getUserAuthorityServer().getName());
            } else {
                authorityLabel.setText("<Not available>");
            }

            setExpireLabelAndNotification(userLoginInfo.getExpirationDate());
            // Already unlocked info needs no password, so the field is disabled and focus goes to
            // the login button instead.
            passwordField.setDisable(userLoginInfo.isUnlocked());

            if (!userLoginInfo.isUnlocked()) {
                setMessage("Enter the password associated with the certificate", MessageType.INFO);
                // Focus requests are deferred with runLater so that they run after the current
                // change has been handled.
                Platform.runLater(passwordField::requestFocus);
            } else {
                setMessage("No password required: You can login", MessageType.INFO);
                Platform.runLater(loginButton::requestFocus);
            }
        } else {
            // A null model blanks the fields but leaves the message and the password field's
            // enabled state as they were.
            fileInput.setText("");
            usernameLabel.setText("");
            authorityLabel.setText("");
            expireLabel.setText("");
        }

        // The button appears only for a cached-login file whose URN is known; every other case
        // hides it, and the binding in initialize removes it from the layout.
        if (cachedLoginUrn != null) {
            cachedLoginButton.setText(String.format("Login as '%s'", cachedLoginUrn.getResourceName()));
            cachedLoginButton.setVisible(true);
        } else {
            cachedLoginButton.setVisible(false);
        }

    }

    @FXML
    public void showAdvancedLogin() {
        // The result is set before closing so that the caller sees why the window closed.
        result = new ShowAdvancedResult();
        close();
    }

    @FXML
    private void resetJFedAction(ActionEvent actionEvent) {
        // Asks the user to erase the stored jFed configuration, with a dialog owned by this
        // window.
        JFedCommonDialogs.requestEraseJFedConfiguration(resetButton.getScene().getWindow());
    }

    private void closeLoginAndProceed() {
        // With the offline notice showing and the box ticked, the detector is told to stop forcing
        // no-internet mode. The assert is checked only when assertions are enabled.
        if (noInternetVBox.isVisible()) {
            assert (connectivityDetector.isNoInternet());
            if (forceInternetCheckbox.isSelected()) {
                LOG.debug("User has chosen to force jFed to keep checking internet connectivity");
                connectivityDetector.forceNoInternet(false);
            }
        }

        passwordField.setText("");
        close();
    }

    /**
     * Marks the indicator FAILED, shows the short text in the label and the full text in a modal
     * error dialog owned by this window.
     */
    private void showConnectivityFailed(String shortMessage, String fullMessage) {
        statusIndicator.setStatus(TaskStatusIndicator.Status.FAILED);
        setMessage(shortMessage, MessageType.ERROR);
        JFDialogs.create()
                .owner(loginButton.getScene().getWindow())
                .message(fullMessage)
                .masthead("Could not contact the server")
                .showError();
    }

    @FXML
    private void showConnectivityTesterAction() {
        // A fresh dialog comes from the provider on every click.
        connectivityTesterDialogProvider.get().showDialog();
    }



    /**
     * An existing path is loaded as a file first; other text is tried as a URL. Text that is
     * neither, such as a mistyped path, is only logged, and the current model stays unchanged.
     */
    @FXML
    private void onFileInputAction() {
        if (Objects.equals(fileInput.getText(), CUSTOM_INPUT)) {
            return;
        }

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
     * Null while the window is still open, or if it closed before any action set a result.
     */
    public Result getResult() {
        return result;
    }

    public UserLoginInfo getUserLoginInfo() {
        return userLoginInfo.get();
    }

    /**
     * Setting the model triggers rendering and config prefetch once initialize has registered the
     * listeners. A value set before initialize is only rendered by initialize's own modelToGui,
     * without a prefetch.
     */
    public void setUserLoginInfo(UserLoginInfo userLoginInfo) {
        this.userLoginInfo.set(userLoginInfo);
    }

    /**
     * Called by the generated login-site buttons; the URL and its type are passed on to the caller
     * through URLResult.
     */
    public void showLogin(String url, LoginSite.UrlType urlType) {
        result = new URLResult(url, urlType);
        close();
    }

    /**
     * Each message kind maps to the CSS style class that setMessage puts on the label.
     */
    private enum MessageType {
        INFO("label-info"), WARNING("label-warning"), ERROR("label-error");

        private final String styleName;

        MessageType(String styleName) {
            this.styleName = styleName;
        }

        private String getStyleName() {
            return styleName;
        }
    }

    /**
     * Marker type for the three ways of leaving the window: URLResult, LoggedInResult and
     * ShowAdvancedResult.
     */
    public interface Result {
    }

    /**
     * Asks the caller to log in through a login-site URL; the URL type may be null.
     */
    public static class URLResult implements Result {

        @Nonnull
        private final String url;
        @Nullable
        private final LoginSite.UrlType loginSiteUrlType; //Can be nullable

        public URLResult(@Nonnull String url, @Nullable LoginSite.UrlType loginSiteUrlType) {
            this.url = url;
            this.loginSiteUrlType = loginSiteUrlType;
        }

        @Nonnull
        public String getUrl() {
            return url;
        }

        @Nullable
        public LoginSite.UrlType getLoginSiteUrlType() {
            return loginSiteUrlType;
        }
    }

    /**
     * Login info plus the user it produced; created only after a correct password.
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
     * Carries no data; its type alone tells the caller to open the advanced login.
     */
    public static class ShowAdvancedResult implements Result {
    }

    /**
     * Formats only the certificate expiry label, as year-month-day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Uses the config's login sites when there are any. An empty list falls back to built-in sites
     * unless the flag no_empty_loginsites_fallback is exactly Boolean TRUE; a missing flag or the
     * string "true" still falls back. The fallback adds two fixed sites, plus a third first one
     * when the extra GUI flags include "newportal".
     */
    public void initLoginMethodsPane() {
        JFedExperimenterGuiConfig config = configProvider.get();
        List<LoginSite> loginSites = DefaultUtil.nullToEmpty(config.getLoginSites());

        boolean useFallBackLoginSites = loginSites.isEmpty() &&
                !Objects.equals(config.getFlags().get("no_empty_loginsites_fallback"), true);

        if (useFallBackLoginSites) {
            loginSites = new ArrayList<>();

            if (jFedPreferences.getStringList(CorePreferenceKey.PREF_GUICONFIG_EXTRA_FLAGS).contains("newportal")) {
                loginSites.add(new LoginSite(
                        101, "Login via Example Portal",
                        "https://portal.testbed.example/login_pem",
                        LoginSite.UrlType.GET_PEM,
                        "fed4fire")
                );
            }

            loginSites.add(new LoginSite(
                    102, "Login via Fed4FIRE",
                    "https://authority.testbed.example/getsslcert_jfed.php3",
                    LoginSite.UrlType.OLD_AUTH,
                    "fed4fire")
            );
            loginSites.add(new LoginSite(
                    103, "Login via GENI",
                    "https://portal.geni.net/secure/kmcert.php",
                    LoginSite.UrlType.GENI_PORTAL,
                    "geni")
            );
        }

        // the last child stays at the end, after the generated login site buttons
        Node lastButton = loginMethodsPane.getChildren().remove(loginMethodsPane.getChildren().size() - 1);
        // The pane must hold at least one child before this runs; it is removed above and appended
        // again after the loop. Each site gets a button with the id "loginSite" plus its id, for
        // example loginSite102.
        for (LoginSite loginSite : loginSites) {
            //Create button
            Button loginSiteButton = new Button();
            loginSiteButton.setText(loginSite.getButtonText());
            loginSiteButton.setId("loginSite" + loginSite.getId());
            loginSiteButton.getStyleClass().add("login-method-button");
            // Each iteration's loginSite is a fresh effectively final variable, so every button
            // opens its own site.
            loginSiteButton.setOnAction(new EventHandler<ActionEvent>() {
                //note: closure over loginSite variable
                @Override
                public void handle(ActionEvent actionEvent) {
                    showLogin(loginSite.getUrl(), loginSite.getUrlType());
                }
            });
            //Set button image if an logo image id is provided
            if (loginSite.getImageId() != null) {
                // The logo is imageId plus ".png", resolved relative to this class's package and
                // scaled to 50 pixels high while keeping its aspect ratio. The assert reports a
                // missing image only when assertions are enabled.
                ImageView buttonImage = new ImageView();
                buttonImage.setFitHeight(50);
                buttonImage.setPreserveRatio(true);
                String imageName = loginSite.getImageId() + ".png";
                URL imageUrl = SimpleUserLoginController.class.getResource(imageName);
                assert (imageUrl != null) : "image not found: \"" + imageName + "\"";
                buttonImage.setImage(new Image(imageUrl.toExternalForm()));
                loginSiteButton.setGraphic(buttonImage);
            }

            loginMethodsPane.getChildren().add(loginSiteButton);
        }
        loginMethodsPane.getChildren().add(lastButton);
    }

    /**
     * One-way switch from the site buttons to the local certificate form; both the cached-login
     * and the local-login buttons use it.
     */
    public void showLocalLoginMethod() {
        loginMethodsPane.setVisible(false);
        localLoginPane.setVisible(true);
    }

    /**
     * True only for the three subtypes that modelToGui knows how to display.
     */
    public static boolean isSupportedLoginMethod(@Nonnull UserLoginInfo userLoginInfo) {
        return userLoginInfo instanceof KeyCertFileUserLoginInfo ||
                userLoginInfo instanceof KeyCertUrlUserLoginInfo ||
                userLoginInfo instanceof ManualUserLoginInfo;
    }

    /**
     * Closes the login window; callers set result first, so the owner can read it once the stage
     * has closed.
     */
    private void close() {
        ((Stage) loginButton.getScene().getWindow()).close();
    }

}
