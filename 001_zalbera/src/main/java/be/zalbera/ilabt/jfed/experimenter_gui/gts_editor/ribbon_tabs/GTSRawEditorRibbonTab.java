/*
 * Ribbon tab for the raw text view of a GTS editor. The constructor loads the tab's FXML and makes
 * selecting the tab move the active editor to its raw view. The search and replace buttons then
 * forward to the raw text editor shown in that view, which they reach through a cast that holds
 * only while the raw view is current.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.RawGtsDslEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSRawEditorRibbonTab extends GTSEditorRibbonTab {
    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(GTSRawEditorRibbonTab.class);

    private JFedConfiguration jFedConfiguration;
    private AuthorityList authorityList;

    @FXML private RibbonButton verifyCodeButton;
    @FXML private RibbonButton searchCodeButton;
    @FXML private RibbonButton replaceCodeButton;

    public GTSRawEditorRibbonTab() {
        // The factory builds only the generic component-group controller and passes this tab to
        // it. Any other class the FXML asks for ends the load with a RuntimeException.
        FXMLUtil.injectFXML(this, (factoryClass -> {
            if (factoryClass == GTSGenericEditorRibbonComponentGroupController.class) {
                return new GTSGenericEditorRibbonComponentGroupController(this);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + factoryClass.getName());
            }
        }));

        setOnSelectionChanged(e -> {
            // An active editor must be set before the tab is selected, because it is dereferenced
            // here. No switch is requested when the editor already shows its raw view.
            if (isSelected() && getActiveGtsEditor().getCurrentEditorViewType()!= EditorViewType.RAW) {
                getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.RAW);
            }
        });
    }

    public void setJFedConfiguration(JFedConfiguration conf) {
        this.jFedConfiguration = conf;
    }

    public void setAuthorityList(AuthorityList authorityList) {
        this.authorityList = authorityList;
    }

    private RawGtsDslEditor getActiveRawRspecEditor() {
        assert getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.RAW;
        // The cast is valid only while the editor shows its raw view, which is the precondition
        // the assert states.
        return (RawGtsDslEditor) getActiveGtsEditor().getCurrentEditorView();
    }

    @FXML
    private void onVerifyGtsAction() {
    }

    @FXML
    private void onSearchAction() {
        getActiveRawRspecEditor().showSearch();
    }

    @FXML
    private void onReplaceAction() {
        getActiveRawRspecEditor().showReplace();
    }
}
