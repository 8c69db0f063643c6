/*
 * Export button group of the slice ribbon tabs. Each handler posts a save or export event on the
 * EventBus carrying the tab's current active experiment view controller, and the event's
 * subscribers do the actual work.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ExportToolsConfigFilesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentInfoJsonEvent;

import com.google.common.eventbus.EventBus;

import javafx.fxml.FXML;

// TODO: do we want this actually?
public class ExportRibbonComponentGroupController {

	private final SliceRibbonTab sliceRibbonTab;
	private final EventBus eventBus;
	private final JFedGuiConfig config;

	public ExportRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, EventBus eventBus, JFedGuiConfig config) {
		this.sliceRibbonTab = sliceRibbonTab;
		this.eventBus = eventBus;
		this.config = config;
	}

	/**
	 * Nothing to set up, since these handlers need no bindings.
	 */
	@FXML
	protected void initialize() {

	}

	@FXML
	public void onSaveExperimentAction() {
		// The false flag separates a plain experiment save from the node login info save below,
		// which posts the same event type with true.
		eventBus.post(new SaveExperimentEvent(sliceRibbonTab.getActiveExperimentViewController(), false));
	}
	
	@FXML
	public void onSaveNodeLoginInfoAction() {
		eventBus.post(new SaveExperimentEvent(sliceRibbonTab.getActiveExperimentViewController(), true));
	}

	@FXML
	public void onExportAction() {
		eventBus.post(new ExportToolsConfigFilesEvent(sliceRibbonTab.getActiveExperimentViewController()));
	}

	@FXML
	public void onExpInfJsonAction() {
		eventBus.post(new SaveExperimentInfoJsonEvent(sliceRibbonTab.getActiveExperimentViewController()));
	}
	
}
