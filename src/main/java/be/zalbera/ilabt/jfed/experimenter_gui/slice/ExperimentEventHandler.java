/*
 * Receives experiment events posted on a Guava EventBus and turns each into a single step. That
 * step is a request on the event's ExperimentController, a dialog from DialogsFactory, or an
 * action built by ExperimentActionsFactory and run at once. Handlers are found through their
 * @Subscribe annotations, so an instance gets events only after it is registered with a bus. Renew
 * is the only handler that checks state first, and it refuses with an error dialog when the slice
 * has already expired.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.EditSshKeysEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ExportToolsConfigFilesEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RebootExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SaveExperimentInfoJsonEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.ShareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.TerminateExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.TestLinkEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.UnshareExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.UpdateExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.DateTimeUtils;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExperimentEventHandler {
  private final EventBus eventBus;
  private final DialogsFactory dialogsFactory;
  private final ExperimentActionsFactory experimentActionsFactory;


  @Inject
  public ExperimentEventHandler(EventBus eventBus, final DialogsFactory dialogsFactory, final ExperimentActionsFactory experimentActionsFactory) {
    this.eventBus = eventBus;
    this.dialogsFactory = dialogsFactory;
    this.experimentActionsFactory = experimentActionsFactory;
  }

  @Subscribe
  public void handleUpdateExperimentEvent(UpdateExperimentEvent updateExperimentEvent) {
    // Only forwards to the controller; no dialog or confirmation comes first.
    updateExperimentEvent.getExperimentController().requestUpdate();
  }

  @Subscribe
  public void handleTerminateExperimentEvent(TerminateExperimentEvent event) {
    // The dialog handlers pass the event's parent window so the dialog is owned by the window that
    // raised the event.
    dialogsFactory.showTerminateSliceDialog(event.getParentWindow(), event.getExperimentController());
  }

  @Subscribe
  public void handleRenewExperimentEvent(RenewExperimentEvent event) {
    Slice slice = event.getExperimentController().getExperiment().getSlice();
    // Precondition: the slice has an expiration date. The assert checks this only when assertions
    // are enabled.
    assert slice.getExpirationDate() != null;
    Instant sliceExpirationTime = slice.getExpirationDate();
    // A slice whose expiration instant lies before now cannot be renewed, and the error names that
    // moment in the system time zone. An instant at or after now opens the renew dialog instead.
    if (sliceExpirationTime.isBefore(Instant.now())) {
      //show error message
      JFDialogs.create()
          .owner(event.getParentWindow())
          .message(String.format(
              "The experiment %s has expired on %s. It can therefore not be renewed again.",
              slice.getName(),
              DateTimeUtils.DATE_HOUR_MINUTES_FORMATTER.format(LocalDateTime.ofInstant(sliceExpirationTime, ZoneId.systemDefault()))
          ))
          .masthead("Experiment has expired")
          .title("Experiment has expired")
          .showError();
    } else {
      dialogsFactory.showRenewSliceDialog(event.getParentWindow(), event.getExperimentController());
    }
  }

  @Subscribe
  public void handleRebootExperimentEvent(RebootExperimentEvent event) {
    dialogsFactory.showRebootDialog(event.getParentWindow(), event.getExperimentController());
  }

  @Subscribe
  public void handleEditSshKeysEvent(EditSshKeysEvent event) {
    dialogsFactory.showEditSshKeysDialog(event.getParentWindow(), event.getExperimentController());
  }

  @Subscribe
  public void handleShareExperimentEvent(ShareExperimentEvent event) {
    dialogsFactory.showShareSliceDialog(event.getParentWindow(), event.getExperimentController());
  }

  @Subscribe
  public void handleUnshareExperimentEvent(UnshareExperimentEvent event) {
    dialogsFactory.showUnshareSliceDialog(event.getParentWindow(), event.getExperimentController());
  }

  @Subscribe
  public void handleSaveExperimentEvent(SaveExperimentEvent event) {
    // isSaveToCsv picks the format the save action is built for. Like the other actions here,
    // run() is called directly on the thread delivering the event.
    experimentActionsFactory.createSaveManifestAction(event.getExperimentViewController(), event.isSaveToCsv()).run();
  }

  @Subscribe
  public void handleExportToolsConfigFilesEvent(ExportToolsConfigFilesEvent event) {
    experimentActionsFactory.createExportToolsConfigFilesAction(event.getParentWindow(), event.getExperimentViewController()).run();
  }

  @Subscribe
  public void handleSaveExperimentInfoJsonEvent(SaveExperimentInfoJsonEvent event) {
    experimentActionsFactory.createSaveExperimentInfoJsonAction(event.getExperimentViewController()).run();
  }

  @Subscribe
  public void handleSCPEvent(SCPEvent event) {
    // Unlike the other actions, the SCP action is built from the whole event rather than from
    // fields taken out of it.
    experimentActionsFactory.createSCPTransferAction(event).run();
  }

  @Subscribe
  public void handleTestLinkEvent(TestLinkEvent event) {
    // runs the link test job; its steps and results show in the experiment's progress view
    event.getExperimentController().testLinks();
  }

}
