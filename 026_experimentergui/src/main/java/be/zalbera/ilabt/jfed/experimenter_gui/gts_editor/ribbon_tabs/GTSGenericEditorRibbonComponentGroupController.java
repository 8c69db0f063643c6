package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import javafx.fxml.FXML;

/**
 * This class is necessary to be able to put fxml in a different way than what was expected
 * It can be used to 'add functionality' to existing tabs
 */
public class GTSGenericEditorRibbonComponentGroupController {
    private final GTSEditorRibbonTab GTSEditorRibbonTab;

    public GTSGenericEditorRibbonComponentGroupController(GTSEditorRibbonTab GTSEditorRibbonTab) {
        this.GTSEditorRibbonTab = GTSEditorRibbonTab;
    }

    @FXML
    private void onSaveAction() {
        // Needs an active editor: with none set, the getter returns null and this call throws a
        // NullPointerException.
        GTSEditorRibbonTab.getActiveGtsEditor().save();
    }

    @FXML
    private void onExportAction() {
        GTSEditorRibbonTab.getActiveGtsEditor().export();
    }

}
