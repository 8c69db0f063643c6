/*
 * Backs a nested ribbon group of experiment actions (restart, SSH key editing, share, unshare,
 * link test). Each click posts a matching event on the shared Guava EventBus, carrying the
 * button's window and the active experiment's controller, so the handling happens elsewhere.
 * Enablement is set once in initialize, after FXML injection. Unless demo mode or the config
 * disables experiment actions, four buttons follow a ReactFX chain from the owning tab's active
 * view controller to its slice's manifest RSpec. Otherwise those four buttons are disabled for
 * good.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.EditSshKeysEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RebootExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ShareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.TestLinkEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.UnshareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

import javafx.fxml.FXML;

import org.reactfx.value.Val;

public class AdvancedSliceRibbonComponentGroupController {
	private final SliceRibbonTab sliceRibbonTab;
	private final EventBus eventBus;
	private final JFedGuiConfig config;

	@FXML private RibbonButton restartExperimentButton;
	@FXML private RibbonButton editSshKeysExperimentButton;
	@FXML private RibbonButton shareSliceButton;
	@FXML private RibbonButton unshareSliceButton;
	@FXML private RibbonButton linkTestButton;

	/**
	 * Read once per controller instance from GUI preferences, defaulting to false when unset, so
	 * later preference changes do not affect an existing controller.
	 */
	private final boolean isDemo = new JFedGuiPreferences().getBoolean(GuiPreferenceKey.PREF_IS_DEMO, false);

	public AdvancedSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, EventBus eventBus, JFedGuiConfig config) {
		this.sliceRibbonTab = sliceRibbonTab;
		this.eventBus = eventBus;
		this.config = config;
	}

	@FXML
	protected void initialize() {
		// Either the demo flag or the config switch sends control to the else branch, which
		// disables the buttons with plain setDisable; nothing in this class enables them again.
		if (!isDemo && !config.isExperimentActionDisabled()) {
			// Each step of the chain yields an empty Val when its input is null, and orElseConst
			// turns empty into true. So no active view controller, no experiment, no slice or a
			// null manifest all leave the buttons disabled, and they enable only once a manifest
			// exists. Because the chain follows the properties themselves, a change of active
			// controller or a newly arriving manifest updates every bound button.
			Val<Boolean> manifestUnavailableVal = Val.map(sliceRibbonTab.activeExperimentViewControllerProperty(),
					ExperimentViewController::getExperiment)
					.flatMap(Experiment::sliceProperty)
					.flatMap(Slice::manifestRspecProperty)
					.map(Objects::isNull)
					.orElseConst(true);

			// One shared Val drives all four bindings, so these buttons always agree.
			restartExperimentButton.disableProperty().bind(manifestUnavailableVal);
			editSshKeysExperimentButton.disableProperty().bind(manifestUnavailableVal);
			shareSliceButton.disableProperty().bind(manifestUnavailableVal);
			unshareSliceButton.disableProperty().bind(manifestUnavailableVal);
		} else {
			restartExperimentButton.setDisable(true);
			editSshKeysExperimentButton.setDisable(true);
			shareSliceButton.setDisable(true);
			unshareSliceButton.setDisable(true);
		}
	}


	/**
	 * The active view controller is looked up at click time rather than cached, so the event
	 * targets whichever experiment is current when the button is pressed.
	 */
	@FXML
	private void onRebootExperimentAction() {
		eventBus.post(new RebootExperimentEvent(
				restartExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}

	@FXML
	private void onEditSshKeysExperimentAction() {
		eventBus.post(new EditSshKeysEvent(
				editSshKeysExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}

	@FXML
	private void onShareSliceAction() {
		eventBus.post(new ShareExperimentEvent(
				shareSliceButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}

	@FXML
	private void onUnshareSliceAction() {
		eventBus.post(new UnshareExperimentEvent(
				unshareSliceButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}


	/**
	 * linkTestButton gets no binding or setDisable in initialize, so its enablement comes only
	 * from the FXML, regardless of demo mode or manifest state.
	 */
	@FXML
	private void onTestLinksAction() {
		eventBus.post(new TestLinkEvent(
				linkTestButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}
}
