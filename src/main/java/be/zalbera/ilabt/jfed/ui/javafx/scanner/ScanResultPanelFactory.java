/*
 * Loads the scan result panel from FXML with a shared injected loader and hands the new controller
 * its testbed and stage. It starts the panel in the JSON snippet view, blocks until the window
 * closes, and returns the controller's scan-again flag.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScanResultPanelFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ScanResultPanelFactory.class);
    private static final String SCAN_RESULT_PANEL_FXML = "ScanResultPanel.fxml";

    /**
     * One loader is reused for every panel; root and controller are cleared before each load so
     * the previous load's controller is not carried over.
     */
    private final FXMLLoader loader;

    @Inject
    ScanResultPanelFactory(FXMLLoader loader) {
        this.loader = loader;
    }


    public boolean showScanResultPanel(Testbed testbed, boolean dialog) {

        Stage stage = new Stage();
        stage.setTitle("Server Scan Result");

        // Only the dialog case gets utility style and application-modal blocking.
        if (dialog) {
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
        }

        try {
            URL location = getClass().getResource(SCAN_RESULT_PANEL_FXML);

            loader.setLocation(location);
            loader.setRoot(null);
            loader.setController(null);
            stage.setScene(new Scene((Parent) loader.load()));

            final ScanResultPanelController controller = loader.getController();

            controller.setTestbed(testbed);
            controller.setStage(stage);

            stage.sizeToScene();

            LOG.debug("Showing scanner panel");
            controller.showJsonSnippet();
            // Blocks until the stage closes through scan, close or the window's own close control.
            stage.showAndWait();

            return controller.isScanAgain();
        } catch (IOException ex) {
            LOG.error("Error while loading ScanResultPanel", ex);
            return false;
        }
    }

}
