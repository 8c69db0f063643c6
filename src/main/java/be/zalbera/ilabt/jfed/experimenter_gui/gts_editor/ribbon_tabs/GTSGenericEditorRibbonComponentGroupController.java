package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import javafx.fxml.FXML;

/**
 * Controller for the component group containing actions that are at least available for all types of editors. The
 * actions are independent of which editor specifically is active.
 */
public class GTSGenericEditorRibbonComponentGroupController {

	private final GtsTopTypeEditorRibbonTab gtsTopTypeEditorRibbonTab;

	public GTSGenericEditorRibbonComponentGroupController(GtsTopTypeEditorRibbonTab gtsTopTypeEditorRibbonTab) {
		this.gtsTopTypeEditorRibbonTab = gtsTopTypeEditorRibbonTab;
	}

	/**
	 * Both handlers act on whichever top type editor is active at click time, so the host tab must
	 * have one set first.
	 */
	@FXML
	private void onSaveAction() {
		gtsTopTypeEditorRibbonTab.getActiveGtsEditor().save();
	}

	@FXML
	private void onExportAction() {
		gtsTopTypeEditorRibbonTab.getActiveGtsEditor().export();
	}
}
