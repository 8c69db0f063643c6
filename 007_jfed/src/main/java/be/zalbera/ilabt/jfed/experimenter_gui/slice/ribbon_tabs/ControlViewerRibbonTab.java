/*
 * Ribbon tab for running an experiment's timed controller view. It loads its layout from FXML with
 * itself as both root and controller, and supplies the two shared slice group controllers through
 * a controller factory. When the tab is selected, it switches the active experiment view to its
 * controller panel. A listener on the active-view property rebinds the disabled state of the
 * controller group and of the start, pause and stop buttons to the new view's controller model.
 * Each action resolves the active view at click time and either calls its controller directly or
 * opens a dialog on it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.FastForwardDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.InstantCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonComponentGroup;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class ControlViewerRibbonTab extends SliceRibbonTab {
    private static final String CONTROL_VIEWER_RIBBON_TAB_FXML = "ControlViewerRibbonTab.fxml";

    @FXML
    private RibbonComponentGroup controllerGroup;
    @FXML
    private RibbonButton startControllerButton;
    @FXML
    private RibbonButton pauseControllerButton;
    @FXML
    private RibbonButton stopControllerButton;
    @FXML
    private RibbonButton fastForwardControllerButton;
    @FXML
    private RibbonButton zoomInButton;
    @FXML
    private RibbonButton zoomOutButton;
    @FXML
    private RibbonButton resetZoomButton;

    @FXML
    private RibbonComponentGroup definitionGroup;
    @FXML
    private RibbonButton addCommandButton;
    @FXML
    private RibbonButton addBarrierButton;


    public ControlViewerRibbonTab(DialogsFactory dialogsFactory, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory) {
        final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(CONTROL_VIEWER_RIBBON_TAB_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // The loader asks this factory for each nested controller class the FXML names. Only the
        // two group controllers are built, each receiving this tab so it can follow the tab's
        // active view. Any other class makes the factory throw.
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
            // Loading injects the @FXML fields, so the listener and the barrier-icon rotation
            // below depend on this running first.
            fxmlLoader.load();
        } catch (IOException e) {
            // The IOException is wrapped so the constructor needs no checked exception.
            throw new RuntimeException(e); // this should never happen
        }

        // Selecting the tab switches the view only if the controller panel is not already showing.
        // Deselecting does nothing.
        setOnSelectionChanged(event -> {
            if (isSelected()) {
                //make sure the controller component is visible:
                if (!getActiveExperimentViewController().isControllerVisible()) {
                    getActiveExperimentViewController().switchToExperimentController();
                }
            }
        });

        activeExperimentViewControllerProperty().addListener((ChangeListener<ExperimentViewController>) (observableValue, oldValue, newValue) -> {
            if (oldValue != null) {
                controllerGroup.disableProperty().unbind();
                startControllerButton.disableProperty().unbind();
                pauseControllerButton.disableProperty().unbind();
                stopControllerButton.disableProperty().unbind();
            }
            // If the new view has no experiment controller, these properties stay unbound and keep
            // whatever value they last held.
            if (newValue != null && newValue.getExperimentController() != null) {
                // The whole group is disabled while the controller UI is not online.
                controllerGroup.disableProperty().bind(Bindings.not(newValue.getControllerUi().onlineProperty()));
                // Start is disabled while the model reports started, pause is disabled while it
                // reports stopped, and stop is disabled only while elapsed time equals exactly 0.
                startControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().startedProperty());
                pauseControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().stoppedProperty());
                stopControllerButton.disableProperty().bind(newValue.getControllerUi().getModel().elapsedTimeProperty().isEqualTo(0));
            }
        });

        //rotate the barrier icon a quarter turn
        addBarrierButton.getGraphic().setRotate(90);
    }

    //======================= actions:

    @FXML
    public void onZoomInAction() {
        getActiveExperimentViewController().getControllerUi().getController().zoomIn();
    }

    @FXML
    public void onZoomOutAction() {
        getActiveExperimentViewController().getControllerUi().getController().zoomOut();
    }

    @FXML
    public void onResetZoomAction() {
        getActiveExperimentViewController().getControllerUi().getController().resetZoom();
    }

    @FXML
    private void onAddCommandAction() {
        // The add-command dialog is owned by the button's window. It receives the controller
        // together with the node list of the controller UI's model rspec.
        AddMultipleCommandDialog.showSimpleAddDialog(addCommandButton.getScene().getWindow(),
                getActiveExperimentViewController().getControllerUi().getController(),
                getActiveExperimentViewController().getControllerUi().getModelRspec().getNodes()
        );
    }

    @FXML
    private void onAddBarrierAction() {
        getActiveExperimentViewController().getControllerUi().getController().addBarrierSegment();
    }

    @FXML
    private void onStartControllerAction() {
        getActiveExperimentViewController().getControllerUi().getController().startTime();
    }

    @FXML
    private void onPauseControllerAction() {
        // Pause only calls stopTime, so the current position in time is kept.
        getActiveExperimentViewController().getControllerUi().getController().stopTime();
    }

    @FXML
    private void onStopControllerAction() {
        // Stop calls the same stopTime as pause and then rewindTime on the same controller.
        getActiveExperimentViewController().getControllerUi().getController().stopTime();
        getActiveExperimentViewController().getControllerUi().getController().rewindTime();
    }

    @FXML
    private void onFastForwardControllerAction() {
        // The dialog receives the model's current elapsed time wrapped in a Timestamp. Unlike the
        // add-command dialog, it gets no owner window.
        FastForwardDialog.showSimpleFastForwardDialog(
                getActiveExperimentViewController().getControllerUi().getController(),
                new Timestamp(getActiveExperimentViewController().getControllerUi().getModel().getElapsedTime()));
    }

    @FXML
    private void onInstantCommandAction() {
        // This dialog gets the controller and the model rspec nodes but no owner window.
        InstantCommandDialog.showSimpleInstantCommandDialog(
                getActiveExperimentViewController().getControllerUi().getController(),
                getActiveExperimentViewController().getControllerUi().getModelRspec().getNodes()
        );
    }

    @FXML
    private void onSaveExperimentResultsAction() {
        // Saving results goes straight to the controller's saveOutput; there is no dialog here.
        getActiveExperimentViewController().getControllerUi().getController().saveOutput();
    }
}
