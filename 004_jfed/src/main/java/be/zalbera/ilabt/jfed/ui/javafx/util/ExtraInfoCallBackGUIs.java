/*
 * Installs a global login callback that asks for a service's user name and password in a modal
 * JavaFX dialog owned by the given window. After the first dialog that completes, the answer is
 * cached. Later calls return that cached login, or keep refusing with the no-account exception if
 * the user declined. Calls from background threads hand the dialog to the FX thread through a
 * FutureTask and block until it closes. The static prepared flag keeps a second call from
 * installing another callback.
 */
package be.zalbera.ilabt.jfed.ui.javafx.util;

import be.zalbera.ilabt.jfed.util.ExtraInfoCallback;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AnyLoginCallback to prompt user for login using javafx dialogs
 */
public class ExtraInfoCallBackGUIs {
    private final static Logger LOG = LoggerFactory.getLogger(ExtraInfoCallBackGUIs.class);
    /**
     * Set only after the callback is installed; once true, later calls do nothing whatever window
     * they pass, so the first window owns every dialog.
     */
    private static boolean prepared = false;

    public static void prepareExtraInfoCallback(Window window) {
        if (prepared)
            return;

        ExtraInfoCallback.setAnyLoginCallback(new ExtraInfoCallback.AnyLoginCallback() {

            // Null both before any dialog and after a decline; loginScreenShown is what tells
            // those two states apart.
            private JFedPasswordManager.LoginInfo cachedLogin = null;
            private boolean loginScreenShown = false;

            // Must run on the FX application thread, since showAndWait runs a nested event loop
            // there. Returns the typed user name and password as a pair, or null for any result
            // other than the Login button.
            private Pair<String, String> showLoginScreen(String friendlyServiceName) {
                HBox hboxUserName = new HBox(10);
                hboxUserName.getChildren().add(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/user.png").toExternalForm()));
                TextField txUserName = new TextField();
                txUserName.setPromptText("User Name");
                hboxUserName.getChildren().add(txUserName);

                HBox hboxPassword = new HBox(10);
                hboxPassword.getChildren().add(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/lock.png").toExternalForm()));
                PasswordField txPassword = new PasswordField();
                txPassword.setPromptText("Password");
                hboxPassword.getChildren().add(txPassword);

                VBox content = new VBox(10);
                Label lbMessage = new Label("Please enter your " + friendlyServiceName + " credentials:");
                content.getChildren().add(lbMessage);
                content.getChildren().add(hboxUserName);
                content.getChildren().add(hboxPassword);


                Dialog<ButtonType> dlg = new Dialog<>();
                dlg.initOwner(window);
                dlg.setTitle(friendlyServiceName + " Login");
                DialogPane dlgPane = new DialogPane();
                dlgPane.setContent(content);
                dlgPane.setGraphic(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/login.png").toExternalForm()));
                ButtonType loginButtonType = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE);
                ButtonType noAccountButtonType = new ButtonType("I don't have a " + friendlyServiceName + " account", ButtonBar.ButtonData.CANCEL_CLOSE);
                dlgPane.getButtonTypes().setAll(loginButtonType, noAccountButtonType);
                dlg.setDialogPane(dlgPane);

                // Queued instead of called directly, so it runs once showAndWait has the dialog
                // open and the field can take focus.
                Platform.runLater(txUserName::requestFocus);

                Optional<ButtonType> response = dlg.showAndWait();
                // Empty fields are returned as empty strings, not null, so a blank login still
                // counts as an answer.
                return (response.isPresent() && response.get() == loginButtonType
                ) ? new javafx.util.Pair<>(txUserName.getText(), txPassword.getText())
                        : null;
            }

            @Override
            public JFedPasswordManager.LoginInfo getLogin(String serviceName, String friendlyServiceName) {
                if (!loginScreenShown) {
                    Pair<String, String> res = null;
                    // On the FX thread the dialog is shown directly, because waiting on a task
                    // that only this same thread could run would never finish.
                    if (Platform.isFxApplicationThread()) {
                        res = showLoginScreen(friendlyServiceName);
                    } else {
                        FutureTask<Pair<String, String>> futureTask = new FutureTask<>(() -> showLoginScreen(friendlyServiceName));
                        Platform.runLater(futureTask);
                        try {
                            // Blocks the caller until the dialog closes; an exception thrown while
                            // building or showing it arrives here as ExecutionException.
                            res = futureTask.get();
                        } catch (InterruptedException | ExecutionException e) {
                            // An interrupt or a failure is not cached, so a later call asks again.
                            if (e instanceof InterruptedException)
                                Thread.currentThread().interrupt();
                            LOG.error("Error while showing " + friendlyServiceName + " login screen", e);
                            throw new ExtraInfoCallback.NoAccountException();
                        }
                    }

                    if (res == null)
                        cachedLogin = null;
                    else
                        cachedLogin = new JFedPasswordManager.LoginInfo(serviceName, res.getKey(), res.getValue());
                    // From here on the dialog is skipped for every later call, even one with a
                    // different serviceName, which then gets the login cached for the first
                    // service.
                    loginScreenShown = true;
                }

                // The exception is thrown on every call once the user has declined.
                if (cachedLogin == null)
                    throw new ExtraInfoCallback.NoAccountException();

                return cachedLogin;
            }
        });

        prepared = true;
    }

}
