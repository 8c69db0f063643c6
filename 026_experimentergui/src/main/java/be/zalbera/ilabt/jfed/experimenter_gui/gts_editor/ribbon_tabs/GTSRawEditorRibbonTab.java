/*
 * A ribbon tab that puts the active GTS editor into its raw text view and passes the search and
 * replace buttons on to that view. The constructor loads the tab's FXML with a controller factory
 * that builds only the shared save/export group controller, tied to this tab; any other controller
 * class throws. Selecting the tab switches the active editor to the RAW view. Search and replace
 * then cast the current view to RawGtsDslEditor, so they depend on that switch having been made.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.RawGtsDslEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSRawEditorRibbonTab extends GTSEditorRibbonTab {

    private static final Logger LOG = LoggerFactory.getLogger(GTSRawEditorRibbonTab.class);

    private JFedGuiConfig jFedConfiguration;
    private TestbedInfoSource testbedInfoSource;

    public GTSRawEditorRibbonTab() {
        // The factory hands this tab to the group controller, so save and export always act on
        // whichever editor is active when they are clicked.
        FXMLUtil.injectFXML(this, (Class<?> controllerClass) -> {
            if (controllerClass == GTSGenericEditorRibbonComponentGroupController.class) {
                return new GTSGenericEditorRibbonComponentGroupController(this);
            }
            else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
            }
        });

        // The handler runs on both selection and deselection, so isSelected limits it to
        // selection. An active editor must be set by then, or getActiveGtsEditor() returns null
        // and the call fails.
        setOnSelectionChanged(event -> {
            if (isSelected()) {
                // switch to raw editor view
                if (getActiveGtsEditor().getCurrentEditorViewType() != EditorViewType.RAW) {
                    getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.RAW);
                }
            }
        });

    }

    public void setJFedGuiConfig(JFedGuiConfig conf) {
        this.jFedConfiguration = conf;
    }

    public void setAuthorityList(TestbedInfoSource testbedInfoSource) {
        this.testbedInfoSource = testbedInfoSource;
    }

    /**
     * The assert is checked only when assertions are enabled. Otherwise a view that is not raw
     * surfaces as a ClassCastException from the cast.
     */
    private RawGtsDslEditor getActiveRawRspecEditor() {
        assert (getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.RAW);
        return (RawGtsDslEditor) getActiveGtsEditor().getCurrentEditorView();
    }


    @FXML
    private void onVerifyGtsAction() {
        // TODO implement onVerifyGtsAction
    }

    @FXML
    private void onSearchAction() {
        getActiveRawRspecEditor().showSearch();
    }

    @FXML
    private void onReplaceAction() {
        getActiveRawRspecEditor().showReplace();
    }

    @FXML
    private RibbonButton verifyCodeButton;

    @FXML
    private RibbonButton searchCodeButton;

    @FXML
    private RibbonButton replaceCodeButton;
}
