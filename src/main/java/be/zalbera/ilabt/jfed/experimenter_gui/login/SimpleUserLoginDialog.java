package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.inject.Inject;

/** The login window (SimpleUserLogin.fxml): choose a login method, or unlock a key + certificate with its password. */
public class SimpleUserLoginDialog {
    private final Stage stage;
    private final SimpleUserLoginController controller;

    @Inject
    public SimpleUserLoginDialog(GuiceFXMLUtil guiceFXMLUtil) {
        final GuiceFXMLUtil.Result<?, SimpleUserLoginController> result = guiceFXMLUtil.createFromFXML(SimpleUserLoginController.class);
        controller = result.getController();
        stage = new Stage();
        stage.setTitle("jFed login");
        StageUtils.setJFedStageIcons(stage);
        stage.setScene(new Scene(result.getRoot()));
    }

    /** Blocks until the window closes; null if the user closed it without logging in. */
    @Nullable
    public SimpleUserLoginController.Result showAndWait(@Nullable UserLoginInfo userLoginInfo) {
        controller.setUserLoginInfo(userLoginInfo);
        stage.showAndWait();
        return controller.getResult();
    }

    /** Shows the key + certificate form directly for the given login info; null unless the user logged in. */
    @Nullable
    public UserLoginDirector.UserLoginResult showLocalLoginAndWait(@Nullable UserLoginInfo userLoginInfo) {
        controller.showLocalLoginMethod();
        SimpleUserLoginController.Result result = showAndWait(userLoginInfo);
        if (result instanceof SimpleUserLoginController.LoggedInResult) {
            SimpleUserLoginController.LoggedInResult loggedIn = (SimpleUserLoginController.LoggedInResult) result;
            return new UserLoginDirector.UserLoginResult(loggedIn.getUserLoginInfo(), loggedIn.getLoggedInUser());
        }
        return null;
    }

    public Stage getStage() {
        return stage;
    }
}
