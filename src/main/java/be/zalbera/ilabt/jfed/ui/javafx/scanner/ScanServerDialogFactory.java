/*
 * Opens the scan dialog in its own stage, wires the loaded controller to that stage, and blocks
 * until the window closes. Each call gets a new FXMLLoader from the provider, and with it a new
 * controller. The controller's cancelled state and created testbed are then packed into a
 * ScanServerDialogResult.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Provider;

/** Shows the scan dialog (ScanAuthorityDialog.fxml) and waits until it closes. */
public class ScanServerDialogFactory {
    private static final String SCAN_AUTHORITY_DIALOG_FXML = "ScanAuthorityDialog.fxml";
    /**
     * A provider rather than one loader, so each dialog gets its own loader and controller.
     */
    private final Provider<FXMLLoader> loaderProvider;

    @Inject
    ScanServerDialogFactory(Provider<FXMLLoader> loaderProvider) {
        this.loaderProvider = loaderProvider;
    }

    public static class ScanServerDialogResult {
        private final Testbed result;
        private final boolean scanAgain;

        public ScanServerDialogResult(Testbed result, boolean scanAgain) {
            this.result = result;
            this.scanAgain = scanAgain;
        }

        /** The scanned testbed the user accepted, null if none. */
        public Testbed getResult() { return result; }

        /** True unless the user cancelled the dialog. */
        public boolean isScanAgain() { return scanAgain; }
    }

    public ScanServerDialogResult showScanAuthorityDialog(boolean dialog) {
        Stage stage = new Stage();
        stage.setTitle("Scan Server");
        // The style and modality must be set before the stage is shown. A false value leaves an
        // ordinary, non-modal window.
        if (dialog) {
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        FXMLLoader loader = loaderProvider.get();
        loader.setLocation(getClass().getResource(SCAN_AUTHORITY_DIALOG_FXML));
        try {
            stage.setScene(new Scene((Parent) loader.load()));
        } catch (IOException e) {
            // The checked IOException from a missing or broken FXML file is rethrown unchecked
            // with the file name.
            throw new RuntimeException("Could not load " + SCAN_AUTHORITY_DIALOG_FXML + ": " + e.getMessage(), e);
        }
        ScanAuthorityDialogController controller = loader.getController();
        controller.setStage(stage);
        // Closing the window through its close button goes through controller.cancel(), so it
        // counts as a cancel.
        stage.setOnCloseRequest(event -> controller.cancel());
        stage.showAndWait();
        // When cancelled, the result is null with scanAgain false; otherwise it is the created
        // testbed with scanAgain true.
        return new ScanServerDialogResult(controller.isCancelled() ? null : controller.getCreatedTestbed(), !controller.isCancelled());
    }
}
