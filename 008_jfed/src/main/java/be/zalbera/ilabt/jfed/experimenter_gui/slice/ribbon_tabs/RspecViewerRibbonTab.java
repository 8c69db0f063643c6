/*
 * Ribbon tab for the raw RSpec view of an experiment. The constructor loads its FXML with a
 * controller factory that builds the generic, advanced and export button groups, each sharing this
 * tab, the event bus and the GUI config. A selection handler switches the active experiment view
 * to raw mode.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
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
		FXMLUtil.injectFXML(this, controllerClass -> {
			if (controllerClass == GenericSliceRibbonComponentGroupController.class)
				return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			if (controllerClass == AdvancedSliceRibbonComponentGroupController.class)
				return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			if (controllerClass == ExportRibbonComponentGroupController.class)
				return new ExportRibbonComponentGroupController(this, eventBus, guiConfig);
			// Any other controller class named in the FXML makes loading fail here.
			throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
		});

		setOnSelectionChanged(event ->{
			if(isSelected()) {
				// Runs only when the tab becomes selected, and assumes an active experiment view
				// controller is already set.
				if(!getActiveExperimentViewController().isRawRspecVisible()) getActiveExperimentViewController().switchToRawView();
				}			
		});

	}

}
