/*
 * Ribbon tab for the topology canvas. It loads its layout from FXML with the same group controller
 * factory as the other slice tabs, and switches the active view to the model view when selected.
 * Its actions forward layout and zoom requests to the active view's canvas.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class TopologyViewerRibbonTab extends SliceRibbonTab {
    private static final String TOPOLOGY_VIEWER_RIBBON_TAB_FXML = "TopologyViewerRibbonTab.fxml";

    public TopologyViewerRibbonTab(DialogsFactory dialogsFactory, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory) {
        final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(TOPOLOGY_VIEWER_RIBBON_TAB_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // Only the two group controllers are built, each bound to this tab; any other class
        // requested by the FXML makes the factory throw.
        fxmlLoader.setControllerFactory(controllerClass -> {
            if (controllerClass == GenericSliceRibbonComponentGroupController.class) {
                return new GenericSliceRibbonComponentGroupController(this, experimentActionsFactory, experimentTasksFactory, dialogsFactory);
            } else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class) {
                return new AdvancedSliceRibbonComponentGroupController(this, dialogsFactory);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: "+controllerClass.getName());
            }
        });
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the constructor declares no checked
            // exception.
            throw new RuntimeException(e);
        }

        setOnSelectionChanged(event -> {
            if (isSelected()) {
                //make sure the canvas tab component is visible:
                if (!getActiveExperimentViewController().isCanvasVisible()) {
                    getActiveExperimentViewController().switchToModelView();
                }
            }
        });
    }

    //========================== on...Action methods:

    @FXML
    private void onAutoLayoutAction() {
        // Auto layout places every canvas node on a circle.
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
        // Reset sets the canvas zoom straight to 1 rather than calling a reset method.
        getActiveExperimentViewController().getModelSliceView().getCanvas().setZoom(1);
    }
}
