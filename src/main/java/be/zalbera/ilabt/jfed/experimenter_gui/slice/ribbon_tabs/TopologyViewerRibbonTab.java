/*
 * Ribbon tab for the topology canvas. It loads its FXML with the generic and advanced action
 * groups, switches the active experiment view to the model view on selection, and forwards the
 * layout and zoom buttons to the canvas of the active view's model slice view.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import com.google.common.eventbus.EventBus;

import javafx.application.Platform;
import javafx.fxml.FXML;

public class TopologyViewerRibbonTab extends SliceRibbonTab {
	public TopologyViewerRibbonTab(EventBus eventBus, JFedGuiConfig guiConfig) {
		// Builds the two nested group controllers with this tab as owner; any other controller
		// class makes loading fail with a RuntimeException.
		FXMLUtil.injectFXML(this, controllerClass -> {
			if (controllerClass == GenericSliceRibbonComponentGroupController.class)
				return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class)
				return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else
				throw new RuntimeException("Unexpected class in ControllerFactory: "+controllerClass.getName());
		});

		// Runs only when the tab becomes selected and the canvas is not already visible.
		setOnSelectionChanged(event -> {
			if (isSelected() && !getActiveExperimentViewController().isCanvasVisible()) {
				getActiveExperimentViewController().switchToModelView();
			}
		});
	}

	@FXML
	private void onAutoLayoutAction() {
		getActiveExperimentViewController().getModelSliceView().getCanvas().autoLayout();
	}

	@FXML
	private void onAutoFitAction() {
		// Unlike the other handlers, auto-fit is queued with Platform.runLater, so it runs on the
		// FX thread after the current event has finished processing.
		Platform.runLater(() -> getActiveExperimentViewController().getModelSliceView().getCanvas().autoFit());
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
		// Reset sets the canvas zoom factor straight to 1 rather than calling a reset method.
		getActiveExperimentViewController().getModelSliceView().getCanvas().setZoom(1);
	}
}
