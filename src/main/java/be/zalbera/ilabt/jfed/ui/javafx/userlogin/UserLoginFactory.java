/*
 * Opens the user login screen by loading UserLogin.fxml through the Guice-aware loader. The new
 * stage, the listener and the requireAllUserInfo flag are handed to the loaded controller. The
 * stage is shown as a window-modal child of the given parent and returned at once, without waiting
 * for input.
 */
package be.zalbera.ilabt.jfed.ui.javafx.userlogin;

import com.cathive.fx.guice.GuiceFXMLLoader;

import java.io.IOException;
import java.net.URL;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;

public class UserLoginFactory {

    @Inject
    private GuiceFXMLLoader fxmlLoader;

    public Stage showUserLogin(boolean requireAllUserInfo, Window parentWindow, UserLoginController.UserLoginControllerListener listener) {
        try {
            URL location = UserLoginController.class.getResource("UserLogin.fxml");
            GuiceFXMLLoader.Result result = fxmlLoader.load(location);
            // The casts assume the FXML root is a BorderPane and its controller a
            // UserLoginController; otherwise a ClassCastException escapes.
            BorderPane root = (BorderPane) result.getRoot();
            UserLoginController controller = (UserLoginController) result.getController();
    
            final Stage userLoginStage = new Stage();
            controller.setStage(userLoginStage);
            controller.addListener(listener);
            controller.setRequireAllUserInfo(requireAllUserInfo);
            final Scene scene = new Scene(root);
            // Modality and owner must be set before show, which JavaFX enforces with an
            // IllegalStateException.
            userLoginStage.initModality(Modality.WINDOW_MODAL);
            userLoginStage.initOwner(parentWindow);
            userLoginStage.setScene(scene);
            userLoginStage.sizeToScene();
            userLoginStage.setOnCloseRequest(event -> {
                // this should also cancel when user closes with X
                controller.fireUserLoginControllerListeners(false);
            });
            userLoginStage.show();

            return userLoginStage;
        }
        catch(IOException e) {
        
            // Wraps the checked IOException so callers need not declare it, keeping the cause.
            throw new RuntimeException("Something went wrong showing the User Login Screen: " + e.getMessage(), e);
        }
    }
}
