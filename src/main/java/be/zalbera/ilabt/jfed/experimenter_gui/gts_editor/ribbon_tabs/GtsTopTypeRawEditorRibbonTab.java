/*
 * Ribbon tab for the raw text view of the active top type editor. Selecting the tab switches that
 * editor to its RAW view. The search and replace buttons forward to the RawGtsDslEditor shown
 * there, and the shared save and export buttons come from a
 * GTSGenericEditorRibbonComponentGroupController tied to this tab.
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

/**
 * The ribbon component group for the raw GTS DSL editor.
 */
public class GtsTopTypeRawEditorRibbonTab extends GtsTopTypeEditorRibbonTab {

	private static final Logger LOG = LoggerFactory.getLogger(GtsTopTypeRawEditorRibbonTab.class);

	private JFedGuiConfig jFedConfiguration;
	private TestbedInfoSource testbedInfoSource;

	@FXML
	private RibbonButton verifyCodeButton;
	@FXML
	private RibbonButton searchCodeButton;
	@FXML
	private RibbonButton replaceCodeButton;

	public GtsTopTypeRawEditorRibbonTab() {
		// Only the generic group controller may appear in this tab's FXML. It receives this tab,
		// so save and export act on this tab's active editor, and any other controller class makes
		// construction throw.
		FXMLUtil.injectFXML(this, (controllerClass) -> {
			if(controllerClass == GTSGenericEditorRibbonComponentGroupController.class) {
				return new GTSGenericEditorRibbonComponentGroupController(this);
			}
			throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
		});

		// This handler also fires on deselection, hence the isSelected check. An active editor
		// must be set before the tab is selected.
		setOnSelectionChanged(event -> {
			if (isSelected()
					&& getActiveGtsEditor().getCurrentEditorViewType() != EditorViewType.RAW) {
				getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.RAW);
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
	 * Only valid while the editor shows its RAW view, since the cast needs a RawGtsDslEditor.
	 */
	private RawGtsDslEditor getActiveRawRspecEditor() {
		assert getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.RAW; // TODO: check if this is useful
		return (RawGtsDslEditor) getActiveGtsEditor().getCurrentEditorView();
	}

	@FXML
	private void onVerifyGtsAction() {
		// TODO: add syntax check button?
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
