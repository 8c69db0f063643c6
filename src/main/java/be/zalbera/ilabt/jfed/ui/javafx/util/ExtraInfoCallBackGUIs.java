package be.zalbera.ilabt.jfed.ui.javafx.util;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.ThreadingAwareDialogsUtil;
import be.zalbera.ilabt.jfed.util.ExtraInfoCallback;
import be.zalbera.ilabt.jfed.util.GeniUrn;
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
 * Installs static callbacks on ExtraInfoCallback that ask the user through dialogs owned by one
 * window.
 */
public class ExtraInfoCallBackGUIs {
    
    private final static Logger LOG = LoggerFactory.getLogger(ExtraInfoCallBackGUIs.class);

    private static boolean prepared = false;
    
    /**
     * Current implementation does not allow for different Windows, as it is static.
     * So, only use with main window?
     * And only run from main JFX thread.
     * 
     * @param owner main Window of the application
     */
    public static void prepareExtraInfoCallback(Window owner) {
        // Only the first call registers anything. Later calls are ignored, including their owner.
        if (prepared)
            //ExtraInfoCallback should be static (ie, not depend on window)...
            return;
        
        // A group that was entered is cached for all later calls. A cancel leaves the cache null,
        // so the next call asks again.
        ExtraInfoCallback.setBonfireLoginCallback(new ExtraInfoCallback.BonfireLoginCallback() {
            private String cachedGroups = null;
            @Override
            public String getBonfireGroups() {
                if (cachedGroups==null) {
                    JFDialogs d = JFDialogs.create().owner(owner)
                            .message("Bonfire Group for experiment");
                    //note that this call will not actually return before user selection is done
                    Optional<String> res = ThreadingAwareDialogsUtil.showTextInput(d, "");
                    cachedGroups = res.isPresent() ? res.get() : null;
                }
        
                return cachedGroups;
            }
        });
        // The login dialog is answered at most once for this callback. A cancel is remembered too:
        // every later call then throws without asking again.
        ExtraInfoCallback.setAnyLoginCallback(new ExtraInfoCallback.AnyLoginCallback() {
            private JFedPasswordManager.LoginInfo cachedLogin = null;
            private boolean loginScreenShown = false;

            /**
             * should be run on jfx thread
             * @return pair with username first and password second. Null when cancelled.
             */
            private Pair<String, String> showLoginScreen(String friendlyServiceName) {
    
                HBox hboxUserName = new HBox(10.0);
                hboxUserName.getChildren().add(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/user.png").toExternalForm()));
                TextField txUserName = new TextField();
                txUserName.setPromptText("User Name");
                hboxUserName.getChildren().add(txUserName);
                
                HBox hboxPassword = new HBox(10.0);
                hboxPassword.getChildren().add(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/lock.png").toExternalForm()));
                PasswordField txPassword = new PasswordField();
                txPassword.setPromptText("Password");
                hboxPassword.getChildren().add(txPassword);
    
                VBox content = new VBox(10.0);
                Label lbMessage = new Label("Please enter your "+friendlyServiceName+" credentials:");
                content.getChildren().add(lbMessage);
                content.getChildren().add(hboxUserName);
                content.getChildren().add(hboxPassword);
    
                Dialog<ButtonType> dlg = new Dialog<>();
                dlg.initOwner(owner);
                dlg.setTitle(friendlyServiceName+" Login");
                
                DialogPane dlgPane = new DialogPane();
                dlgPane.setContent(content);
                dlgPane.setGraphic(new ImageView(ExtraInfoCallBackGUIs.class.getResource("images/login.png").toExternalForm()));
                final ButtonType loginButtonType = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE);
                final ButtonType noBonfireButtonType = new ButtonType("I don't have a "+friendlyServiceName+" account", ButtonBar.ButtonData.CANCEL_CLOSE);
                dlgPane.getButtonTypes().setAll(loginButtonType, noBonfireButtonType);
                
                dlg.setDialogPane(dlgPane);
                // Deferred so focus is requested after the dialog is showing. Requesting it now,
                // before showAndWait, would come too early.
                Platform.runLater(txUserName::requestFocus);
    
                // Blocks until the dialog closes, so this must run on the FX thread.
                Optional<ButtonType> response = dlg.showAndWait();
                // Any outcome other than the Login button, including closing the window, yields
                // null. Buttons are compared by identity.
                return response.isPresent() && response.get()==loginButtonType ? new Pair<>(txUserName.getText(), txPassword.getText()) : null;
            }
            
            @Override
            public JFedPasswordManager.LoginInfo getLogin(String serviceName, String friendlyServiceName) {
                if (!loginScreenShown) {
                    Pair<String, String> res = null;
                    // On the FX thread the dialog is shown directly. Posting it with runLater and
                    // waiting here would block that thread forever.
                    if (Platform.isFxApplicationThread()) {
                        //not needed to use threading aware call here, as it was checked that it can run on this thread.
                        res = showLoginScreen(friendlyServiceName);
                    } else {
                        //can call from non-jfx thread
                        FutureTask<Pair<String, String>> futureTask = new FutureTask<>(() -> showLoginScreen(friendlyServiceName));
                        // The dialog runs on the FX thread while this thread waits for the answer.
                        Platform.runLater(futureTask);
                        try {
                            res = futureTask.get();
                        } catch (InterruptedException | ExecutionException e) {
                            // An interrupt or failure is not cached, so a later call asks again.
                            if (e instanceof InterruptedException)
                                Thread.currentThread().interrupt();
                            LOG.error("Error while showing "+friendlyServiceName+" login screen", e);
                            throw new ExtraInfoCallback.NoBonfireAccountException();
                        }
                    }
                    if (res==null) {
                        cachedLogin = null;
                    } else {
                        // serviceName identifies the login. friendlyServiceName is used only for
                        // display.
                        cachedLogin = new JFedPasswordManager.LoginInfo(serviceName, res.getKey(),res.getValue());
                    }
                    loginScreenShown = true;
                }
    
                if (cachedLogin==null) {
                    // Thrown on every call once the user has cancelled.
                    throw new ExtraInfoCallback.NoBonfireAccountException();
                } else {
                    return cachedLogin;
                }
            }
        });
        
        
        // Not cached: every call asks again, and a cancel returns null.
        ExtraInfoCallback.setFederationApiProjectSelectionCallback(projectUrns -> {
            JFDialogs d = JFDialogs.create().owner(owner).message("Choose Project");
            //note that this call will not actually return before user selection is done
            Optional<GeniUrn> result = ThreadingAwareDialogsUtil.showChoices(d, projectUrns);
            return result.isPresent() ? result.get() : null;
        });
        
        // Set only after all three callbacks are registered.
        prepared = true;
    }
}
