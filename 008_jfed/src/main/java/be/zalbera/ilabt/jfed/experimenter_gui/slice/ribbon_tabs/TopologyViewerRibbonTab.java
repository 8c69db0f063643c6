/*
 * Ribbon tab for the graphical topology view. It builds the same three button-group controllers as
 * the raw RSpec tab through the FXML controller factory, and switches the active experiment view
 * to the model canvas when the tab is selected. Its layout and zoom buttons are forwarded to that
 * canvas. Each handler reads the active controller at click time, so it acts on whichever
 * experiment is current.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import com.google.common.eventbus.EventBus;

import javafx.application.Platform;
import javafx.fxml.FXML;

public class TopologyViewerRibbonTab extends SliceRibbonTab {

	public TopologyViewerRibbonTab(EventBus eventBus, JFedGuiConfig guiConfig) {
		FXMLUtil.injectFXML(this, controllerClass -> {
			if (controllerClass == GenericSliceRibbonComponentGroupController.class)
				return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			if (controllerClass == AdvancedSliceRibbonComponentGroupController.class)
				return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			if (controllerClass == ExportRibbonComponentGroupController.class)
				return new ExportRibbonComponentGroupController(this, eventBus, guiConfig);
			throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
		});

		setOnSelectionChanged(event ->{
			if(isSelected()) {
				if(!getActiveExperimentViewController().isCanvasVisible()) getActiveExperimentViewController().switchToModelView();
			}
		});
	}

	@FXML
	private void onAutoLayoutAction() {
		getActiveExperimentViewController().getModelSliceView().getCanvas().autoLayout();
	}

	@FXML
	private void onAutoFitAction() {
		// Unlike the other handlers, fitting is deferred with Platform.runLater, so it runs after
		// the current event has been handled on the FX thread.
		Platform.runLater(()->getActiveExperimentViewController().getModelSliceView().getCanvas().autoFit());
	}

	@FXML
	private void onCircleLayoutAction() {
		getActiveExperimentViewController().getModelSliceView().getCanvas().arrangeNodesOnCircle();
	}

	@FXML
	public void onZoomInAction() {
		getActiveExperimentViewController().getModelSliceView().getCanvas().zoomIn();
	}

	@FXML
	public void onZoomOutAction() {
		getActiveExperimentViewController().getModelSliceView().getCanvas().zoomOut();
	}

	@FXML
	public void onResetZoomAction() {
		// Sets the zoom factor directly to 1, rather than stepping it the way zoomIn and zoomOut
		// do.
		getActiveExperimentViewController().getModelSliceView().getCanvas().setZoom(1);
	}

}
