package be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.fxml.FXML;

/**
 * Ribbon tab of the raw RSpec (XML) editor. Selecting it switches the active editor to the raw
 * view; it also offers the RSpec checks.
 */
public class RspecEditorRibbonTab extends EditorRibbonTab {

    public RspecEditorRibbonTab() {
        FXMLUtil.injectFXML(this, aClass -> {
            if (aClass == GenericEditorRibbonComponentGroupController.class) {
                return new GenericEditorRibbonComponentGroupController(this);
            }
            throw new RuntimeException("Unexpected class in ControllerFactory: " + aClass.getName());
        });

        setOnSelectionChanged(event -> {
            if (isSelected() && getActiveExperimentEditor() != null
                    && getActiveExperimentEditor().getCurrentEditorViewType() != EditorViewType.RAW) {
                getActiveExperimentEditor().trySwitchToEditorViewByType(EditorViewType.RAW);
            }
        });
    }

    @FXML
    private void onCheckRspecAction() {
        getActiveExperimentEditor().checkRspec();
    }
}
