/*
 * A slice ribbon tab for running and editing an experiment's timeline. It loads its FXML, gives
 * the three ribbon group controllers this tab, the event bus and the GUI config, then wires the
 * playback buttons to the timeline model of whichever experiment view is active. When the active
 * view changes, the old bindings are removed before new ones are made, so the buttons follow one
 * timeline at a time. Each action handler either forwards to the active view's timeline controller
 * or opens a timeline dialog over the tab's window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.FastForwardDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.InstantCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonComponentGroup;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonToggleButton;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import com.google.common.eventbus.EventBus;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

public class ControlViewerRibbonTab extends SliceRibbonTab {

    /**
     * The whole playback group, disabled while the active timeline is offline.
     */
    @FXML
    private RibbonComponentGroup controllerGroup;

    @FXML
    private RibbonButton startControllerButton;

    @FXML
    private RibbonButton pauseControllerButton;

    @FXML
    private RibbonButton stopControllerButton;

    /**
     * Bound both ways to the active timeline model's repeating flag, so toggling the button writes
     * the model and model changes update the button.
     */
    @FXML
    private RibbonToggleButton repeatButton;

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

    public ControlViewerRibbonTab(EventBus eventBus, JFedGuiConfig guiConfig) {
        // Controller factory for the nested group controllers declared in the FXML. Each one
        // receives this tab, and any class other than the three expected ones aborts loading with
        // a RuntimeException.
        FXMLUtil.injectFXML(this, controllerClass -> {
            if (controllerClass == GenericSliceRibbonComponentGroupController.class) {
                return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
            } else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class) {
                return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
            } else if (controllerClass == ExportRibbonComponentGroupController.class) {
                return new ExportRibbonComponentGroupController(this, eventBus, guiConfig);
            } else throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
        });

        // When the tab becomes selected and isControllerVisible is false, this calls
        // switchToExperimentController on the active view. Deselection does nothing.
        setOnSelectionChanged(event -> {
            if (isSelected() && !getActiveExperimentViewController().isControllerVisible())
                getActiveExperimentViewController().switchToExperimentController();
        });

        activeExperimentViewControllerProperty().addListener((observableValue, oldValue, newValue) -> {
            ExperimentViewController oldVc = oldValue;
            ExperimentViewController newVc = newValue;

            // Unbinding first matters most for the repeat toggle: without unbindBidirectional the
            // button would keep syncing with the old model as well as the new one. The repeat
            // unbind uses the same experiment-controller check that guarded the binding.
            if (oldVc != null) {
                controllerGroup.disableProperty().unbind();
                startControllerButton.disableProperty().unbind();
                pauseControllerButton.disableProperty().unbind();
                stopControllerButton.disableProperty().unbind();
                if (oldVc.getExperimentController() != null)
                    repeatButton.selectedProperty().unbindBidirectional(oldVc.getTimelineView().getModel().repeatingProperty());
            }

            // If the new view has no experiment controller, nothing is bound, and the buttons keep
            // the values they held when they were unbound.
            if (newVc != null && newVc.getExperimentController() != null) {
                controllerGroup.disableProperty().bind(Bindings.not(newVc.getTimelineView().onlineProperty()));
                startControllerButton.disableProperty().bind(newVc.getTimelineView().getModel().startedProperty());
                pauseControllerButton.disableProperty().bind(newVc.getTimelineView().getModel().stoppedProperty());
                // Stop is disabled only while elapsed time equals zero.
                stopControllerButton.disableProperty().bind(newVc.getTimelineView().getModel().elapsedTimeProperty().isEqualTo(0L));
                repeatButton.selectedProperty().bindBidirectional(newVc.getTimelineView().getModel().repeatingProperty());
            }
        });

        // Runs after injectFXML, so the injected button and its graphic already exist. The
        // 90-degree turn rotates only the icon.
        addBarrierButton.getGraphic().setRotate(90);
    }

    @FXML
    public void onZoomInAction() {
        getActiveExperimentViewController().getTimelineView().getController().zoomIn();
    }

    @FXML
    public void onZoomOutAction() {
        getActiveExperimentViewController().getTimelineView().getController().zoomOut();
    }

    @FXML
    public void onResetZoomAction() {
        getActiveExperimentViewController().getTimelineView().getController().resetZoom();
    }

    @FXML
    private void onAddCommandAction() {
        AddMultipleCommandDialog.showSimpleAddDialog(addCommandButton.getScene().getWindow(),
                getActiveExperimentViewController().getTimelineView().getController(),
                getActiveExperimentViewController().getTimelineView().getModelRspec().getNodes());
    }

    @FXML
    private void onAddBarrierAction() {
        getActiveExperimentViewController().getTimelineView().getController().addBarrierSegment();
    }

    @FXML
    private void onStartControllerAction() {
        getActiveExperimentViewController().getTimelineView().getController().startTime();
    }

    @FXML
    private void onPauseControllerAction() {
        getActiveExperimentViewController().getTimelineView().getController().stopTime();
    }

    /**
     * Stop is the same stopTime call that pause uses, followed by rewindTime.
     */
    @FXML
    private void onStopControllerAction() {
        getActiveExperimentViewController().getTimelineView().getController().stopTime();
        getActiveExperimentViewController().getTimelineView().getController().rewindTime();
    }

    @FXML
    private void onFastForwardControllerAction() {
        // The dialog opens over the tab pane's window and starts from the current elapsed time
        // wrapped in a Timestamp.
        FastForwardDialog.showSimpleFastForwardDialog(getTabPane().getScene().getWindow(),
                getActiveExperimentViewController().getTimelineView().getController(),
                new Timestamp(getActiveExperimentViewController().getTimelineView().getModel().getElapsedTime()));
    }

    @FXML
    private void onInstantCommandAction() {
        // Like the add-command dialog, it receives the timeline controller and the nodes of the
        // timeline's model rspec.
        InstantCommandDialog.showSimpleInstantCommandDialog(getTabPane().getScene().getWindow(),
                getActiveExperimentViewController().getTimelineView().getController(),
                getActiveExperimentViewController().getTimelineView().getModelRspec().getNodes());

    }

    @FXML
    private void onSaveExperimentResultsAction() {
        getActiveExperimentViewController().getTimelineView().getController().saveOutput();
    }

}
