/*
 * Ribbon tab for an experiment's timeline controller view. It loads its FXML together with nested
 * generic and advanced action groups, switches the active experiment view to the controller view
 * when selected, and keeps its playback buttons bound to whichever experiment view is active. The
 * zoom, command, barrier, playback, fast-forward, instant-command and save handlers resolve the
 * active view controller at click time and delegate to its timeline view's controller or model.
 * Constructor order matters: FXML injection must run before the listener and the barrier-icon
 * rotation, because both touch injected fields.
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
	@FXML
	private RibbonComponentGroup controllerGroup;
	@FXML
	private RibbonButton startControllerButton;
	@FXML
	private RibbonButton pauseControllerButton;
	@FXML
	private RibbonButton stopControllerButton;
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
		// The factory builds the two nested group controllers the FXML asks for, passing this tab
		// so their bindings and events follow its active experiment; any other controller class
		// aborts loading with a RuntimeException.
		FXMLUtil.injectFXML(this, controllerClass -> {
			if (controllerClass == GenericSliceRibbonComponentGroupController.class)
				return new GenericSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else if (controllerClass == AdvancedSliceRibbonComponentGroupController.class)
				return new AdvancedSliceRibbonComponentGroupController(this, eventBus, guiConfig);
			else
				throw new RuntimeException("Unexpected class in ControllerFactory: "+controllerClass.getName());
		});

		// Selection-changed fires on both select and deselect. The isSelected check limits the
		// view switch to selection, and the visibility check skips it when the controller view is
		// already shown.
		setOnSelectionChanged(event -> {
			if (isSelected() && !getActiveExperimentViewController().isControllerVisible()) {
				getActiveExperimentViewController().switchToExperimentController();
			}
		});

		// Rebinds the playback controls whenever the active experiment view changes. Old bindings
		// are removed first, and new ones are made only if the new view has an experiment
		// controller. When it has none, the controls stay unbound and keep whatever state they
		// last had.
		activeExperimentViewControllerProperty().addListener((observableValue, oldController, newController) -> {

			if (oldController != null) {
				controllerGroup.disableProperty().unbind();
				startControllerButton.disableProperty().unbind();
				pauseControllerButton.disableProperty().unbind();
				stopControllerButton.disableProperty().unbind();
				// Uses the same condition under which the bidirectional binding is created below.
				// A later bindBidirectional does not replace an earlier one, so skipping this
				// would keep the repeat toggle synced with the old timeline model as well.
				if (oldController.getExperimentController() != null)
					repeatButton.selectedProperty().unbindBidirectional(oldController.getTimelineView().getModel().repeatingProperty());
			}

			if (newController!=null && newController.getExperimentController() != null) {
				// The whole controller group is disabled while the timeline view is offline.
				controllerGroup.disableProperty().bind(Bindings.not(newController.getTimelineView().onlineProperty()));

				// Start is disabled while started and pause while stopped. Stop is disabled while
				// elapsed time equals 0L; for example, after a stop and rewind brings elapsed to
				// 0, the stop button greys out.
				startControllerButton.disableProperty().bind(newController.getTimelineView().getModel().startedProperty());
				pauseControllerButton.disableProperty().bind(newController.getTimelineView().getModel().stoppedProperty());
				stopControllerButton.disableProperty().bind(newController.getTimelineView().getModel().elapsedTimeProperty().isEqualTo(0L));

				repeatButton.selectedProperty().bindBidirectional(newController.getTimelineView().getModel().repeatingProperty());
			}
		});

		// Turns the barrier button's icon a quarter turn. The graphic exists only after
		// injectFXML, so this line must stay after it.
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
		// Opens the add-command dialog owned by the button's window, passing the timeline
		// controller to act on and the nodes of the timeline's model RSpec to choose from.
		AddMultipleCommandDialog.showSimpleAddDialog(
				addCommandButton.getScene().getWindow(),
				getActiveExperimentViewController().getTimelineView().getController(),
				getActiveExperimentViewController().getTimelineView().getModelRspec().getNodes()

		);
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
	 * Stop means pause followed by rewind: time is halted first, then moved back by rewindTime.
	 */
	@FXML
	private void onStopControllerAction() {
		getActiveExperimentViewController().getTimelineView().getController().stopTime();
		getActiveExperimentViewController().getTimelineView().getController().rewindTime();
	}

	@FXML
	private void onFastForwardControllerAction() {
		// The dialog is seeded with the current elapsed time wrapped in a Timestamp, and its owner
		// is the tab pane's window rather than a button's.
		FastForwardDialog.showSimpleFastForwardDialog(
				getTabPane().getScene().getWindow(),
				getActiveExperimentViewController().getTimelineView().getController(),
				new Timestamp(getActiveExperimentViewController().getTimelineView().getModel().getElapsedTime())
		);
	}

	@FXML
	private void onInstantCommandAction() {
		// Same inputs as the add-command dialog, except the owner window comes from the tab pane.
		InstantCommandDialog.showSimpleInstantCommandDialog(
				getTabPane().getScene().getWindow(),
				getActiveExperimentViewController().getTimelineView().getController(),
				getActiveExperimentViewController().getTimelineView().getModelRspec().getNodes()

		);
	}


	@FXML
	private void onSaveExperimentResultsAction() {
		getActiveExperimentViewController().getTimelineView().getController().saveOutput();
	}
}
