package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.List;

import javafx.stage.Window;

/** Opens the dialogs that act on an experiment (run) or start one. A null parent window means the main window. */
public interface DialogsFactory {
    /** Asks the run details (name, project, duration) and starts an experiment with this request RSpec. */
    void showCreateSliceDialog(Window parentWindow, RequestRspecSource requestRspecSource);

    /** Asks the run details and starts an experiment with the RSpec of this ESpec bundle. */
    void showCreateSliceDialog(Window parentWindow, ESpecBundle eSpecBundle);

    void showTerminateSliceDialog(Window parentWindow, ExperimentController experimentController);

    void showRenewSliceDialog(Window parentWindow, ExperimentController experimentController);

    void showRebootDialog(Window parentWindow, ExperimentController experimentController);

    void showEditSshKeysDialog(Window parentWindow, ExperimentController experimentController);

    void showShareSliceDialog(Window parentWindow, ExperimentController experimentController);

    /** Lists the other members of the experiment's slice; the checked ones are removed from it. */
    void showUnshareSliceDialog(Window parentWindow, ExperimentController experimentController);

    void showLinkTestDialog(Window parentWindow, List<TestLinksJob.LinkTestReport> linkReports);
}
