/*
 * Keeps the restart, SSH-key and share buttons of a slice ribbon group in step with whichever
 * experiment view the owning tab currently shows, and opens the matching dialog for that
 * experiment when one is clicked. The constructor adds a listener to the tab's active-view
 * property. On each switch the listener drops the bindings made for the old view and binds all
 * three buttons' disabled state to one binding built from the new view's experiment. The actions
 * look up the active view when clicked; no view is stored here.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentBindings;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedSliceRibbonComponentGroupController {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedSliceRibbonComponentGroupController.class);

    private final SliceRibbonTab sliceRibbonTab;
    private final DialogsFactory dialogsFactory;

    @FXML
    private RibbonButton restartExperimentButton;
    @FXML
    private RibbonButton editSshKeysExperimentButton;
    @FXML
    private RibbonButton shareSliceButton;

    public AdvancedSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, DialogsFactory dialogsFactory) {
        this.sliceRibbonTab = sliceRibbonTab;
        this.dialogsFactory = dialogsFactory;

        sliceRibbonTab.activeExperimentViewControllerProperty().addListener((ChangeListener<ExperimentViewController>) (observableValue, oldValue, newValue) -> {
            if (oldValue != null) {
                //unbind property of old experiment
                restartExperimentButton.disableProperty().unbind();
                editSshKeysExperimentButton.disableProperty().unbind();
                shareSliceButton.disableProperty().unbind();
            }
            if (newValue != null) {
                //bind property from new experiment
                final BooleanProperty manifestNotAvailable =
                        ExperimentBindings.createManifestNotAvailableBinding(newValue.getExperiment());

                // All three buttons share the same binding instance, so they always enable and
                // disable together.
                restartExperimentButton.disableProperty().bind(manifestNotAvailable);
                editSshKeysExperimentButton.disableProperty().bind(manifestNotAvailable);
                shareSliceButton.disableProperty().bind(manifestNotAvailable);
            }
        });
    }

    // -- user actions:

    @FXML
    private void onRebootExperimentAction() {
        // The button's own window owns the dialog. The target is the experiment controller of the
        // view that is active at the moment of the click.
        dialogsFactory.showRebootDialog(restartExperimentButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }

    @FXML
    private void onEditSshKeysExperimentAction() {
        dialogsFactory.showEditSshKeysDialog(editSshKeysExperimentButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }

    @FXML
    private void onShareSliceAction() {
        dialogsFactory.showShareSliceDialog(shareSliceButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
    }
}
