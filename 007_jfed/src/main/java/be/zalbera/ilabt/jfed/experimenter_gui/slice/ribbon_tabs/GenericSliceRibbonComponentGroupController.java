/*
 * Drives the update, renew and stop buttons that the slice ribbon tabs share. On each change of
 * the owning tab's active experiment view, it unbinds the buttons from the old view and binds
 * their disabled state to the new view's experiment. Update is enabled as soon as the experiment
 * has a slice. Renew and stop also stay disabled while the experiment is deleting. Each click
 * resolves the active view again and then does one of three things: submits an update task to its
 * experiment controller, runs a stop action, or opens the renew dialog after checking that the
 * slice has not expired.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;

/**
 * Controller for the generic slice component group, shared by {@link TopologyViewerRibbonTab}, {@link RspecViewerRibbonTab} and {@link ControlViewerRibbonTab}.
 */
public class GenericSliceRibbonComponentGroupController {

    /**
     * Every binding and every action follows this tab's active view; the tab is fixed for the
     * controller's lifetime.
     */
    private final SliceRibbonTab sliceRibbonTab;

    @FXML
    private RibbonButton updateExperimentButton;
    @FXML
    private RibbonButton renewSliceButton;
    @FXML
    private RibbonButton stopExperimentButton;

    private final ExperimentActionsFactory experimentActionsFactory;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final DialogsFactory dialogsFactory;

    public GenericSliceRibbonComponentGroupController(SliceRibbonTab sliceRibbonTab, ExperimentActionsFactory experimentActionsFactory, ExperimentTasksFactory experimentTasksFactory, DialogsFactory dialogsFactory) {

        this.sliceRibbonTab = sliceRibbonTab;
        this.experimentActionsFactory = experimentActionsFactory;
        this.experimentTasksFactory = experimentTasksFactory;
        this.dialogsFactory = dialogsFactory;

        // The listener is registered in the constructor, before @FXML injection. It only reads the
        // buttons when the active view changes, which happens after injection.
        sliceRibbonTab.activeExperimentViewControllerProperty().addListener((ChangeListener<ExperimentViewController>) (observableValue, oldValue, newValue) -> {
            if (oldValue != null) {
                //unbind property of old experiment
                updateExperimentButton.disableProperty().unbind();
                renewSliceButton.disableProperty().unbind();
                stopExperimentButton.disableProperty().unbind();
            }
            if (newValue != null) {
                //bind property from new experiment
                updateExperimentButton.disableProperty().bind(newValue.getExperiment().sliceProperty().isNull());
                // The button is disabled when either input is true. For example, a slice that is
                // present while deleting is true still leaves renew disabled.
                renewSliceButton.disableProperty().bind(
                        Bindings.or(
                                newValue.getExperiment().sliceProperty().isNull(),
                                newValue.getExperiment().deletingProperty()
                        )
                );
                // Stop uses the same two conditions as renew, but builds its own separate
                // Bindings.or instance.
                stopExperimentButton.disableProperty().bind(
                        Bindings.or(
                                newValue.getExperiment().sliceProperty().isNull(),
                                newValue.getExperiment().deletingProperty()
                        )
                );
            }
        });
    }

    @FXML
    public void onUpdateExperimentAction() {
        // The task is created for the active view's experiment and handed to that same view's
        // experiment controller to run.
        sliceRibbonTab.getActiveExperimentViewController().getExperimentController().submitExperimentTask(
                experimentTasksFactory.createUpdateExperimentTask(sliceRibbonTab.getActiveExperimentViewController().getExperiment())
        );
    }

    @FXML
    public void onStopExperimentAction() {
        // A fresh stop action is built on every click, with the button's window and the active
        // experiment controller, and it is run immediately.
        experimentActionsFactory.createStopExperimentAction(stopExperimentButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController()).run();
    }

    @FXML
    private void onRenewSliceAction() {
        // The renew button is disabled while the slice property is null, so a slice is expected to
        // be present whenever this handler runs.
        Slice slice = sliceRibbonTab.getActiveExperimentViewController().getExperiment().getSlice();
        Instant sliceExpirationTime = slice.getExpirationDate();

        // The expiration is compared with the current instant. A slice that expired one hour ago
        // gets the error message and no renew dialog. An expiration equal to now is not before
        // now, so it reaches the dialog.
        if (sliceExpirationTime.isBefore(Instant.now())) {
            JFDialogs.create()
                    .owner(renewSliceButton.getScene().getWindow())
                    .message(String.format("The slice %s has expired on %s. It can therefore not be renewed again.",
                            slice.getName(),
                            DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(LocalDateTime.ofInstant(sliceExpirationTime, ZoneId.systemDefault()))
                    ))
                    .masthead("Slice has expired")
                    .title("Slice has expired")
                    .showError();
        } else {
            dialogsFactory.showRenewSliceDialog(renewSliceButton.getScene().getWindow(), sliceRibbonTab.getActiveExperimentViewController().getExperimentController());
        }
    }
}
