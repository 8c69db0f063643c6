/*
 * Ribbon tab for the raw RSpec view. It loads its FXML with the shared generic and advanced action
 * groups, switches the active experiment view to the raw view when selected, and turns its save
 * and export buttons into EventBus events that carry the active experiment view controller.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ExportToolsConfigFilesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentInfoJsonEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import com.google.common.eventbus.EventBus;

import javafx.fxml.FXML;

public class RspecViewerRibbonTab extends SliceRibbonTab {
	private final EventBus eventBus;

	@FXML
	private RibbonButton saveExperimentButton;
	@FXML
	private RibbonButton saveNodeLoginInfoButton;

	public RspecViewerRibbonTab(EventBus eventBus, JFedGuiConfig guiConfig) {
		this.eventBus = eventBus;

		// Builds the two nested group controllers wired to this tab; any other controller class
		// requested by the FXML aborts loading.
		FXMLUtil.injectFXML(this, controllerClass -> {
			if (controllerClass == GenericSliceRibbonComponentGroupController.class)
				return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class)
				return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else
				throw new RuntimeException("Unexpected class in ControllerFactory: "+controllerClass.getName());
		});

		// Acts only on selection, not deselection, and only when the raw view is not already
		// showing.
		setOnSelectionChanged(event -> {
			if (isSelected() && !getActiveExperimentViewController().isRawRspecVisible()) {
				getActiveExperimentViewController().switchToRawView();
			}
		});
	}

	@FXML
	public void onSaveExperimentAction() {
		// Both save handlers post the same event type; the flag is false here and true for the
		// node login info button.
		eventBus.post(new SaveExperimentEvent(getActiveExperimentViewController(), false));
	}

	@FXML
	public void onSaveNodeLoginInfoAction() {
		eventBus.post(new SaveExperimentEvent(getActiveExperimentViewController(), true));
	}

	@FXML
	public void onExportAction() {
		eventBus.post(new ExportToolsConfigFilesEvent(getActiveExperimentViewController()));
	}

	@FXML
	public void onExpInfJsonAction() {
		eventBus.post(new SaveExperimentInfoJsonEvent(getActiveExperimentViewController()));
	}
}
