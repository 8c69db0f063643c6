/*
 * Opens the jFed browser window, optionally at a given URL, and waits until it is closed before
 * calling the controller's close. An anonymous AbstractDialogFactory subclass supplies the window
 * title and the FXML resource in this package.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.AbstractDialogFactory;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class JFedBrowserFactory {
    private final AbstractDialogFactory dialogFactory;

    @Inject
    public JFedBrowserFactory(
            Provider<FXMLLoader> loaderProvider,
            @Named("parentStage") Provider<Stage> parentStageProvider
    ) {
        dialogFactory = new AbstractDialogFactory(loaderProvider, parentStageProvider) {

            @Override
            protected String getTitle() {
                return "jFed Browser";
            }

            @Override
            protected URL getFxmlLocation() {
                return JFedBrowserFactory.class.getResource("JFedBrowser.fxml");
            }
        };
    }

    public void showDialog() {
        // Passes null as the initial URL; what the browser then shows is decided by
        // JFedBrowser.setInitialUrl.
        showDialog(null);
    }

    public void showDialog(@Nullable String initialUrl) {
        AbstractDialogFactory.StageAndController stageAndController = dialogFactory.createStage();
        // The cast requires the controller declared by JFedBrowser.fxml to be a JFedBrowser.
        JFedBrowser controller = ((JFedBrowser) stageAndController.getController());
        controller.setInitialUrl(initialUrl);
        // Blocks until the browser window is closed, then stops its bridge checks.
        stageAndController.getStage().showAndWait();
        controller.close();
    }
}
