/*
 * Opens the GUI's experiment dialogs, each owned by the given window or, for null, by the stage
 * supplied under "parentStage". Start, terminate, share, unshare and link-test hand off to their
 * own dialog classes. Renew, reboot and SSH key editing are built here from plain Alerts and then
 * call the ExperimentController. The renew and SSH key work completes asynchronously, and its
 * results are brought back to the JavaFX thread before any dialog is shown.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experimenter_gui.renew_report.RenewReportDialogFactory;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The GUI's dialogs on experiments; their owner is the given window, else the main window. */
public class DialogsFactoryImpl implements DialogsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DialogsFactoryImpl.class);

    private final GuiceFXMLUtil guiceFXMLUtil;
    private final AuthorityFinder authorityFinder;
    private final GeniUserProvider geniUserProvider;
    private final EventBus eventBus;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory highLevelTaskFactory;
    private final Provider<Stage> parentStageProvider;
    private final RenewReportDialogFactory renewReportDialogFactory;

    @Inject
    DialogsFactoryImpl(GuiceFXMLUtil guiceFXMLUtil, AuthorityFinder authorityFinder, GeniUserProvider geniUserProvider,
                       EventBus eventBus, SfaModel sfaModel, HighLevelTaskFactory highLevelTaskFactory,
                       @Named("parentStage") Provider<Stage> parentStageProvider,
                       RenewReportDialogFactory renewReportDialogFactory) {
        this.guiceFXMLUtil = guiceFXMLUtil;
        this.authorityFinder = authorityFinder;
        this.geniUserProvider = geniUserProvider;
        this.eventBus = eventBus;
        this.sfaModel = sfaModel;
        this.highLevelTaskFactory = highLevelTaskFactory;
        this.parentStageProvider = parentStageProvider;
        this.renewReportDialogFactory = renewReportDialogFactory;
    }

    /**
     * Each call asks the provider again, so the fallback owner is resolved when a dialog opens,
     * not when this object is built.
     */
    private Window owner(Window parentWindow) {
        return parentWindow != null ? parentWindow : parentStageProvider.get();
    }

    @Override
    public void showCreateSliceDialog(Window parentWindow, RequestRspecSource requestRspecSource) {
        // A null ESpec bundle means the experiment is started from the request RSpec alone.
        new StartExperimentDialog(guiceFXMLUtil, owner(parentWindow), requestRspecSource, authorityFinder, geniUserProvider, eventBus, null).show();
    }

    /** The bundle's RSpec must be in the bundle (or written in the ESpec itself). */
    @Override
    public void showCreateSliceDialog(Window parentWindow, ESpecBundle eSpecBundle) {
        // Only the first RSpec entry is used; any further entries are ignored.
        List<RspecSpec> rspecs = eSpecBundle.getExperimentSpecification().getRspecs();
        String error;
        if (rspecs.isEmpty()) {
            error = "The ExperimentSpecification names no RSpec.";
        } else {
            FileSource source = rspecs.get(0).getSource();
            try {
                String xml;
                // For a BUNDLED source, the value is a path inside the bundle whose bytes are
                // decoded as UTF-8. For a DIRECT source, the value is the XML itself. Any other
                // type leaves xml null and leads to the error below.
                if (source.getType() == FileSource.SourceType.BUNDLED)
                    xml = new String(eSpecBundle.getFileContent(source.getValue()), StandardCharsets.UTF_8);
                else if (source.getType() == FileSource.SourceType.DIRECT)
                    xml = source.getValue();
                else
                    xml = null;
                if (xml != null) {
                    // the bundle goes along, so the experiment also uploads and executes what the ESpec says
                    new StartExperimentDialog(guiceFXMLUtil, owner(parentWindow), new RequestRspecSource(xml, ModelRspecType.FX),
                            authorityFinder, geniUserProvider, eventBus, eSpecBundle).show();
                    // Returning here skips the error alert, which is shared by the other three
                    // outcomes.
                    return;
                }
                error = "The RSpec of this ExperimentSpecification comes from a " + source.getType()
                        + " source; only an RSpec in the bundle can be started here.";
            } catch (IOException e) {
                // The exception is passed as the last argument so SLF4J logs its stack trace along
                // with the message.
                LOG.warn("Could not read RSpec {} from the ESpec bundle", source, e);
                error = "Could not read the RSpec '" + source.getValue() + "' from the bundle: " + e.getMessage();
            }
        }
        // This is reached when there is no RSpec entry, when the source type is not supported, or
        // when reading the bundle failed. The error set on each of those paths is shown here.
        Alert alert = new Alert(Alert.AlertType.ERROR, error);
        alert.initOwner(owner(parentWindow));
        alert.setHeaderText("Cannot start this ExperimentSpecification");
        alert.showAndWait();
    }

    @Override
    public void showTerminateSliceDialog(Window parentWindow, ExperimentController experimentController) {
        new TerminateSliceDialog(owner(parentWindow), experimentController).showDialog();
    }

    /** Asks for how many hours from now the experiment should last, then renews all its parts. */
    @Override
    public void showRenewSliceDialog(Window parentWindow, ExperimentController experimentController) {
        // The spinner runs from 1 to 720 hours (30 days), starting at 2.
        Spinner<Integer> hours = new Spinner<>(1, 24 * 30, 2);
        hours.setEditable(true);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(owner(parentWindow));
        alert.setTitle("Renew experiment");
        alert.setHeaderText("Renew experiment '" + experimentController.getExperiment().getName() + "'");
        alert.getDialogPane().setContent(new VBox(6, new Label("Keep the resources for this many hours from now:"), hours));
        Optional<ButtonType> answer = alert.showAndWait();
        // Cancel, or closing the alert, leaves the experiment untouched.
        if (answer.isPresent() && answer.get() == ButtonType.OK) {
            // The expiration counts from the moment OK is pressed, so 2 hours means 2 hours after
            // the click. The same instant is passed to the report dialog.
            Instant newExpiration = Instant.now().plus(Duration.ofHours(hours.getValue()));
            // Using Platform::runLater as the executor runs the callback on the JavaFX thread,
            // which is needed to show the report. A report is shown on both failure and success.
            experimentController.renew(newExpiration).whenCompleteAsync((status, error) -> {
                if (error != null)
                    renewReportDialogFactory.showDialog(newExpiration, experimentController, error);
                else
                    renewReportDialogFactory.showDialog(newExpiration, experimentController, status);
            }, Platform::runLater);
        }
    }

    /** After confirmation, reboots every part (testbed) of the experiment. */
    @Override
    public void showRebootDialog(Window parentWindow, ExperimentController experimentController) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "All nodes of this experiment will be rebooted. Running processes on them are stopped.");
        alert.initOwner(owner(parentWindow));
        alert.setTitle("Reboot experiment");
        alert.setHeaderText("Reboot all nodes of '" + experimentController.getExperiment().getName() + "'?");
        Optional<ButtonType> answer = alert.showAndWait();
        if (answer.isPresent() && answer.get() == ButtonType.OK) {
            // One reboot is requested per part of the experiment, without waiting for the results.
            for (ExperimentPart part : experimentController.getExperiment().getPartsListCopy())
                experimentController.reboot(part);
        }
    }

    /**
     * Fetches the SSH keys of the slice's members and, after the user confirms the list, puts them on the nodes.
     */
    @Override
    public void showEditSshKeysDialog(Window parentWindow, ExperimentController experimentController) {
        // The owner is resolved once, before the asynchronous fetch, so the later alerts use this
        // same window.
        Window owner = owner(parentWindow);
        // whenComplete runs on the thread that completes the fetch, so Platform.runLater moves all
        // dialog work onto the JavaFX thread.
        experimentController.fetchSliceMemberSshKeys().whenComplete((userSpecs, error) -> Platform.runLater(() -> {
            // On failure only the error is shown, and no keys are changed.
            if (error != null) {
                Alert failed = new Alert(Alert.AlertType.ERROR, "Could not fetch the SSH keys of the slice members: " + error.getMessage());
                failed.initOwner(owner);
                failed.showAndWait();
                return;
            }
            // The same list of users that is displayed is the one later passed to updateSshKeys.
            // Each row shows the URN and the key count, e.g. "… (2 key(s))".
            List<UserSpec> keys = new ArrayList<>(userSpecs);
            ListView<String> list = new ListView<>();
            for (UserSpec userSpec : keys)
                list.getItems().add(userSpec.getUrn() + " (" + userSpec.getSshKeys().size() + " key(s))");
            list.setPrefHeight(200);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(owner);
            alert.setTitle("Update SSH keys");
            alert.setHeaderText("Give these users SSH access to all nodes?");
            alert.getDialogPane().setContent(list);
            Optional<ButtonType> answer = alert.showAndWait();
            // Confirming sends the keys of every listed user; the user cannot pick individual
            // ones.
            if (answer.isPresent() && answer.get() == ButtonType.OK)
                experimentController.updateSshKeys(keys);
        }));
    }

    @Override
    public void showShareSliceDialog(Window parentWindow, ExperimentController experimentController) {
        // Unlike unsharing, the share dialog also gets the SfaModel.
        new ShareSliceDialog(owner(parentWindow), experimentController, geniUserProvider, sfaModel, highLevelTaskFactory).showDialog();
    }

    @Override
    public void showUnshareSliceDialog(Window parentWindow, ExperimentController experimentController) {
        new UnshareSliceDialog(owner(parentWindow), experimentController, geniUserProvider, highLevelTaskFactory).showDialog();
    }

    @Override
    public void showLinkTestDialog(Window parentWindow, List<TestLinksJob.LinkTestReport> linkReports) {
        new LinkTestDialog(owner(parentWindow), linkReports).showDialog();
    }
}
