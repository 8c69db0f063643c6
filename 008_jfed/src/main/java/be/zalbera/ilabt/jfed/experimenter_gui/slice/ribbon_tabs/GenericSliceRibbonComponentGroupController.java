/*
 * Wires the slice ribbon's generic button group to the tab's active experiment. initialize binds
 * the disabled state of the update, renew and stop buttons to the experiment's slice and state.
 * Each button handler posts an event on the shared EventBus carrying the window and the active
 * experiment's controller. The handlers assume an active experiment view controller is set; the
 * update button stays disabled when there is none.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.TerminateExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.UpdateExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

import javafx.fxml.FXML;

import org.reactfx.value.Val;

public class GenericSliceRibbonComponentGroupController {

	private final SliceRibbonTab sliceRibbonTab;
	private final JFedGuiConfig guiConfig;
	@FXML
	private RibbonButton updateExperimentButton;
	@FXML
	private RibbonButton renewSliceButton;
	@FXML
	private RibbonButton stopExperimentButton;
	private final EventBus eventBus;

	/**
	 * Read once per instance from the GUI preferences, defaulting to false when unset; in demo
	 * mode the renew and stop buttons are disabled for good.
	 */
	private final boolean isDemo = (new JFedGuiPreferences()).getBoolean(GuiPreferenceKey.PREF_IS_DEMO, false);

	public GenericSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, EventBus eventBus, JFedGuiConfig guiConfig) {
		this.sliceRibbonTab = sliceRibbonTab;
		this.eventBus = eventBus;
		this.guiConfig = guiConfig;
	}

	@FXML
	protected void initialize() {
		Val<Experiment> experimentVal = Val.map(sliceRibbonTab.activeExperimentViewControllerProperty(), ExperimentViewController::getExperiment);
		// Val.map skips empty values, so a missing controller, experiment or slice leaves the
		// chain empty, and orElseConst turns that into true, which disables the button.
		Val<Boolean> sliceIsNullVal = experimentVal.flatMap(Experiment::sliceProperty).map(Objects::isNull).orElseConst(true);
		
		updateExperimentButton.disableProperty().bind(sliceIsNullVal);

		// Here the buttons get a fixed disabled state with no binding, so later slice or state
		// changes never enable them.
		if (isDemo || guiConfig.isExperimentDeleteDisabled()) {
			renewSliceButton.setDisable(true);
			stopExperimentButton.setDisable(true);
		} else {
			Val<Boolean> terminatedVal = experimentVal.flatMap(Experiment::experimentStateProperty).map(ExperimentState::isTerminated);
			// A missing state counts as not terminated. For example, a slice that is present with
			// a terminated state gives false || true, which disables both buttons.
			Val<Boolean> sliceIsNullOrTerminatingVal = Val.combine(sliceIsNullVal, terminatedVal.orElseConst(false), (sliceIsNull, terminated) -> sliceIsNull || terminated);
			renewSliceButton.disableProperty().bind(sliceIsNullOrTerminatingVal);
			stopExperimentButton.disableProperty().bind(sliceIsNullOrTerminatingVal);
		}
	}

	@FXML
	public void onUpdateExperimentAction() {
		eventBus.post(new UpdateExperimentEvent(updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
	}

	@FXML
	public void onStopExperimentAction() {
		eventBus.post(new TerminateExperimentEvent(updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
	}

	@FXML
	private void onRenewSliceAction() {
		eventBus.post(new RenewExperimentEvent(updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
	}

}
