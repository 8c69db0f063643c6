/*
 * Backs the debugging window: initialize fills the memory label, the GC action requests a
 * collection and refreshes the label, and the log action opens a LogViewer fetched from the
 * provider on each click.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.debug;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.inject.Inject;
import javax.inject.Provider;

/** Controller of the debugging window (DebugGUI.fxml): memory use, garbage collection and the log viewer. */
public class DebugGUIController {
    private final Provider<LogViewer> logViewerProvider;

    @FXML
    private Label memoryLabel;

    @Inject
    public DebugGUIController(Provider<LogViewer> logViewerProvider) {
        this.logViewerProvider = logViewerProvider;
    }

    @FXML
    public void initialize() {
        updateMemory();
    }

    private void updateMemory() {
        Runtime rt = Runtime.getRuntime();
        // Shifting by 20 turns bytes into whole megabytes, rounding down, so 157,286,400 bytes
        // used shows as 150. The label only changes here, not continuously.
        memoryLabel.setText(String.format("Memory used: %d MB of %d MB (max %d MB)",
                (rt.totalMemory() - rt.freeMemory()) >> 20, rt.totalMemory() >> 20, rt.maxMemory() >> 20));
    }

    @FXML
    public void onRunGcAction() {
        System.gc();
        updateMemory();
    }

    @FXML
    public void onShowLogAction() {
        logViewerProvider.get().show();
    }
}
