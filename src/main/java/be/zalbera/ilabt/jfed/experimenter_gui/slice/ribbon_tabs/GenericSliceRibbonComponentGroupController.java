/*
 * Drives the ribbon group for update, renew and terminate. Enablement is bound in initialize from
 * the owning tab's active experiment, and each click posts an event with a window and the active
 * experiment's controller on the shared EventBus. Update depends only on a slice existing. Renew
 * and terminate are also disabled once the experiment state is terminated, and are disabled
 * outright in demo mode or when the config disables experiment deletion.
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

	@FXML private RibbonButton updateExperimentButton;
	@FXML private RibbonButton renewSliceButton;
	@FXML private RibbonButton stopExperimentButton;

	private final EventBus eventBus;

    /**
     * Read once per instance from GUI preferences, defaulting to false when unset.
     */
    private final boolean isDemo = new JFedGuiPreferences().getBoolean(GuiPreferenceKey.PREF_IS_DEMO, false);


    public GenericSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, EventBus eventBus, JFedGuiConfig guiConfig) {
		this.sliceRibbonTab = sliceRibbonTab;
		this.eventBus = eventBus;
		this.guiConfig = guiConfig;
	}

	@FXML
	protected void initialize() {
		Val<Experiment> experimentVal = Val.map(sliceRibbonTab.activeExperimentViewControllerProperty(), ExperimentViewController::getExperiment);
		// An empty value at any step (no active view, no experiment, null slice) becomes true, so
		// update is enabled only once a slice is present.
		Val<Boolean> sliceIsNullVal =
				experimentVal
						.flatMap(Experiment::sliceProperty)
						.map(Objects::isNull)
						.orElseConst(true);
		updateExperimentButton.disableProperty().bind(sliceIsNullVal);

		if (!isDemo && !guiConfig.isExperimentDeleteDisabled()) {
			// This stays empty when there is no experiment or no state. It is defaulted to false
			// below, not true, so a missing state alone does not disable anything.
			Val<Boolean> terminatedVal =
					experimentVal
							.flatMap(Experiment::experimentStateProperty)
							.map(ExperimentState::isTerminated);

			// Disabled when either input is true. For example, a present slice with a
			// non-terminated state gives false || false and enables both buttons; a terminated
			// experiment gives true even with a slice.
			Val<Boolean> sliceIsNullOrTerminatingVal = Val.combine(sliceIsNullVal, terminatedVal.orElseConst(false), (sliceIsNull, terminated) -> sliceIsNull || terminated);

			renewSliceButton.disableProperty().bind(sliceIsNullOrTerminatingVal);
			stopExperimentButton.disableProperty().bind(sliceIsNullOrTerminatingVal);
		} else {
			renewSliceButton.setDisable(true);
			stopExperimentButton.setDisable(true);
		}
	}


	@FXML
	public void onUpdateExperimentAction() {
		// The active view controller is looked up at click time, so the event targets the
		// currently shown experiment.
		eventBus.post(new UpdateExperimentEvent(
				updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}

	@FXML
	public void onStopExperimentAction() {
		// Takes its window from updateExperimentButton, as the renew handler below does.
		eventBus.post(new TerminateExperimentEvent(
				updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}

	@FXML
	private void onRenewSliceAction() {
		eventBus.post(new RenewExperimentEvent(
				updateExperimentButton.getScene().getWindow(),
				sliceRibbonTab.getActiveExperimentViewController().getExperimentController()
		));
	}
}
