/*
 * Drives the advanced button group on a slice ribbon tab. It decides which buttons are enabled for
 * the active experiment and turns each click into an event on the shared event bus. Enablement is
 * set once in initialize, which FXML calls after injecting the buttons. It either binds the
 * disable states to observable views of the active experiment's manifest or disables the buttons
 * outright in demo mode or when the config turns experiment actions off. Each click handler posts
 * an event carrying the button's window and the active experiment controller, and subscribers on
 * the bus do the work.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.EditSshKeysEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RebootExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RerunEspecEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RunSshCommandEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ShareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.TestLinkEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.UnshareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.fxml.FXML;

import org.reactfx.value.Val;

public class AdvancedSliceRibbonComponentGroupController {

    /**
     * Source of the active experiment view controller, read both for the enablement bindings and
     * at click time.
     */
    private final SliceRibbonTab sliceRibbonTab;

    private final EventBus eventBus;

    private final JFedGuiConfig config;

    @FXML
    private RibbonButton restartExperimentButton;

    @FXML
    private RibbonButton editSshKeysExperimentButton;

    @FXML
    private RibbonButton shareSliceButton;

    @FXML
    private RibbonButton unshareSliceButton;

    @FXML
    private RibbonButton linkTestButton;

    @FXML
    private RibbonButton rerunEspecButton;

    @FXML
    private RibbonButton runSshCommandButton;

    /**
     * Read once when this controller is built, from a newly created preferences object. A missing
     * preference counts as not demo.
     */
    private final boolean isDemo = new JFedGuiPreferences().getBoolean(GuiPreferenceKey.PREF_IS_DEMO, false);

    public AdvancedSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, EventBus eventBus, JFedGuiConfig config) {
        this.sliceRibbonTab = sliceRibbonTab;
        this.eventBus = eventBus;
        this.config = config;
    }

    @FXML
    protected void initialize() {
        // The demo flag and the config switch disable the same five buttons. The rerun and SSH
        // command buttons are set in neither branch and keep their FXML state.
        if (!isDemo && !config.isExperimentActionDisabled()) {
            // Follows the active view controller to its experiment, then the slice, then the
            // manifest, and maps the result to whether the manifest is missing. orElseConst(true)
            // turns a missing link anywhere in the chain into true. For example, with no active
            // view controller the value is true and the four buttons below are disabled. Once a
            // slice with a manifest is active, the value becomes false.
            final Val<Boolean> manifestUnavailableVal = Val.map(sliceRibbonTab.activeExperimentViewControllerProperty(), ExperimentViewController::getExperiment)
                    .flatMap(Experiment::sliceProperty)
                    .flatMap(Slice::manifestRspecProperty)
                    .map(Objects::isNull)
                    .orElseConst(true);
            restartExperimentButton.disableProperty().bind(manifestUnavailableVal);
            editSshKeysExperimentButton.disableProperty().bind(manifestUnavailableVal);
            shareSliceButton.disableProperty().bind(manifestUnavailableVal);
            unshareSliceButton.disableProperty().bind(manifestUnavailableVal);
            // This value is recomputed on every getValue call and caches nothing. It fires change
            // events only when the active view controller changes or when the manifest changes.
            final ObservableValue<Boolean> hasNoLinksVal = new ObservableValueBase<Boolean>() {
                {
                    // Switching the active view controller can change the answer without any
                    // change to a manifest, so that switch fires its own event.
                    sliceRibbonTab.activeExperimentViewControllerProperty().addListener((ob, o, n) -> fireValueChangedEvent());
                    // Rebuilds the same chain as above but listens to the manifest value itself,
                    // so an event fires when the active slice's manifest is replaced or cleared.
                    Val.map(sliceRibbonTab.activeExperimentViewControllerProperty(), ExperimentViewController::getExperiment)
                            .flatMap(Experiment::sliceProperty)
                            .flatMap(Slice::manifestRspecProperty)
                            .addListener((ob, o, n) -> fireValueChangedEvent());
                }

                @Override
                public Boolean getValue() {
                    // Each null link in the chain answers true, which keeps the link test
                    // disabled. A manifest source whose model is null disables it just as a
                    // missing slice does.
                    final ExperimentViewController evc = sliceRibbonTab.activeExperimentViewControllerProperty().getValue();
                    if (evc == null)
                        return true;
                    final Slice s = evc.getExperiment().getSliceOrNull();
                    if (s == null)
                        return true;
                    final ManifestRspecSource mrs = s.getManifestRspec();
                    if (mrs == null)
                        return true;
                    final ModelRspec mr = mrs.getModelRspec();
                    if (mr == null)
                        return true;
                    // Only a model with at least one link enables the link test button.
                    return mr.getLinks().isEmpty();
                }
            };
            linkTestButton.disableProperty().bind(hasNoLinksVal);
        } else {
            // setDisable is used here instead of a binding because nothing in these modes
            // re-enables the buttons.
            restartExperimentButton.setDisable(true);
            editSshKeysExperimentButton.setDisable(true);
            shareSliceButton.setDisable(true);
            unshareSliceButton.setDisable(true);
            linkTestButton.setDisable(true);
        }
    }

    /**
     * This button is enabled only while the manifest chain is complete, which requires an active
     * view controller, so the unchecked lookup has a value when the click comes from the button.
     */
    @FXML
    private void onRebootExperimentAction() {
        eventBus.post(new RebootExperimentEvent(
                restartExperimentButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    @FXML
    private void onEditSshKeysExperimentAction() {
        eventBus.post(new EditSshKeysEvent(
                editSshKeysExperimentButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    @FXML
    private void onShareSliceAction() {
        eventBus.post(new ShareExperimentEvent(
                shareSliceButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    @FXML
    private void onUnshareSliceAction() {
        eventBus.post(new UnshareExperimentEvent(
                unshareSliceButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    /**
     * Reachable from the button only when the manifest model has links, so the active view
     * controller is present here as well.
     */
    @FXML
    private void onTestLinksAction() {
        eventBus.post(new TestLinkEvent(
                linkTestButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    /**
     * This button gets no enablement binding in initialize, so the handler reads whatever the
     * active view controller is at click time.
     */
    @FXML
    private void onRerunEspecAction() {
        eventBus.post(new RerunEspecEvent(
                rerunEspecButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

    @FXML
    private void onRunSshCommandAction() {
        eventBus.post(new RunSshCommandEvent(
                runSshCommandButton.getScene().getWindow(),
                sliceRibbonTab.getActiveExperimentViewController().getExperimentController()));
    }

}
