/*
 * Controller of an FXML login window, where the user gives a key-and-certificate file path and a
 * password. initialize() fills in the default file if it exists. Login reads the file, logs in,
 * and can require the user's authority to be known. On success, it saves the login info, clears
 * the password, tells the listeners and closes the stage. Listeners are told at most once per
 * controller, through the fired flag, whether the window ended by login or by cancel. Failures
 * only show a message and leave the window open.
 */
package be.zalbera.ilabt.jfed.ui.javafx.userlogin;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoManager;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Controller of UserLogin.fxml: log in with a PEM file holding key and certificate, and its password. The last
 * used file is offered again; a successful login is remembered.
 */
public class UserLoginController {
    /** Told once how the login window ended. */
    public interface UserLoginControllerListener {
        void onUserLoginDone(boolean successfulLogin);
    }

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final UserLoginInfoManager userLoginInfoManager;
    /**
     * A copy-on-write list, so a listener may add or remove listeners while the list is being
     * iterated, without ConcurrentModificationException.
     */
    private final List<UserLoginControllerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * May stay null: closing is then skipped, and the file chooser opens without an owner.
     */
    private Stage stage;
    private boolean requireAllUserInfo;
    private GeniUser loggedInUser;
    /**
     * Never reset, so once the listeners have been told, later logins or cancels on this
     * controller notify no one.
     */
    private boolean fired;

    @FXML
    private TextField fileField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Label messageLabel;

    @Inject
    public UserLoginController(UserLoginInfoFactory userLoginInfoFactory, UserLoginInfoManager userLoginInfoManager) {
        this.userLoginInfoFactory = userLoginInfoFactory;
        this.userLoginInfoManager = userLoginInfoManager;
    }

    @FXML
    public void initialize() {
        // The file is filled in only if it still exists; otherwise the field keeps its FXML value.
        File last = UserLoginInfoManager.getDefaultKeyCertFile();
        if (last != null && last.exists()) {
            fileField.setText(last.getAbsolutePath());
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void addListener(UserLoginControllerListener listener) {
        listeners.add(listener);
    }

    /** When true, only users whose authority is known in the testbed directory may log in. */
    public void setRequireAllUserInfo(boolean requireAllUserInfo) {
        this.requireAllUserInfo = requireAllUserInfo;
    }

    public GeniUser getLoggedInUser() {
        return loggedInUser;
    }

    /** Tells the listeners (only the first call counts). */
    public void fireUserLoginControllerListeners(boolean successfulLogin) {
        if (fired) {
            return;
        }
        fired = true;
        for (UserLoginControllerListener listener : listeners) {
            listener.onUserLoginDone(successfulLogin);
        }
    }

    @FXML
    public void onBrowseAction() {
        File file = new FileChooser().showOpenDialog(stage);
        if (file != null) {
            fileField.setText(file.getAbsolutePath());
        }
    }

    @FXML
    public void onLoginAction() {
        try {
            // The path is trimmed, so stray spaces around a pasted path do not break it.
            UserLoginInfo info = userLoginInfoFactory.createKeyCertFileUserLoginInfo(new File(fileField.getText().trim()));
            GeniUser user = info.login(passwordField.getText().toCharArray());
            // Returning here keeps the window open. Nothing is stored, saved or announced for a
            // user whose authority server is unknown.
            if (requireAllUserInfo && user.getUserAuthorityServer() == null) {
                messageLabel.setText("Your user authority (" + user.getUserUrnString() + ") is not known.");
                return;
            }
            // The user is stored and the info saved before the listeners are told, so a listener
            // calling getLoggedInUser sees the new user.
            loggedInUser = user;
            userLoginInfoManager.save(info);
            passwordField.clear();
            fireUserLoginControllerListeners(true);
            if (stage != null) {
                stage.close();
            }
        } catch (IOException e) {
            messageLabel.setText("Could not read the file: " + e.getMessage());
        } catch (InvalidLoginException e) {
            messageLabel.setText("Login failed: " + e.getMessage());
        }
    }

    @FXML
    public void onCancelAction() {
        // Reports false; this is ignored if a successful login has already notified the listeners.
        fireUserLoginControllerListeners(false);
        if (stage != null) {
            stage.close();
        }
    }
}
