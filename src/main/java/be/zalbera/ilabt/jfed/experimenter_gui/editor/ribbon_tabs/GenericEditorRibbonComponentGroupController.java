package be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs;

import javafx.fxml.FXML;

/**
 * Controller of the ribbon group every RSpec editor ribbon tab shows (save, save as, run,
 * reserve). Each button acts on the editor that is active when it is clicked.
 */
public class GenericEditorRibbonComponentGroupController {
    private final EditorRibbonTab editorRibbonTab;

    public GenericEditorRibbonComponentGroupController(EditorRibbonTab editorRibbonTab) {
        this.editorRibbonTab = editorRibbonTab;
    }

    @FXML
    private void onSaveAction() {
        editorRibbonTab.getActiveExperimentEditor().save();
    }

    @FXML
    private void onSaveAsAction() {
        editorRibbonTab.getActiveExperimentEditor().saveAs();
    }

    @FXML
    private void onRunExperimentAction() {
        editorRibbonTab.getActiveExperimentEditor().runExperiment();
    }

    @FXML
    private void onCreateReservationAction() {
        editorRibbonTab.getActiveExperimentEditor().createReservation();
    }
}
