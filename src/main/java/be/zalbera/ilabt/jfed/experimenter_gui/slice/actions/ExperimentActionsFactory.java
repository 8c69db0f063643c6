/*
 * Builds the actions offered by the experiment view, including disk images, OS reloads, consoles,
 * reboots, LAN sharing, the various save and export actions, and SCP transfers. The services are
 * injected once into this singleton and kept in final fields. Each create method combines the
 * services an action needs with the caller's per-use arguments, such as the parent window, a
 * controller, a node, link or sliver, or an event. It then returns a new action. The factory never
 * runs an action itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import com.google.common.eventbus.EventBus;

import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared holder of the injected services. Each method builds a new action and hands it only
 * the services that action's constructor takes. The action constructors are package-private, so
 * code outside this package creates actions through here.
 */
@Singleton
public class ExperimentActionsFactory {

    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final TaskService taskService;
    private final JFedGuiPreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final EventBus eventBus;

    /**
     * All seven services are stored without null checks, so a missing service only shows up when
     * an action built here uses it.
     */
    @Inject
    public ExperimentActionsFactory(TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, TaskService taskService, JFedGuiPreferences jFedPreferences, GeniUserProvider geniUserProvider, ProxyPreferencesManager proxyPreferencesManager, EventBus eventBus) {
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.eventBus = eventBus;
    }

    /**
     * This is the only action given the testbed info source and the authority finder, together
     * with the chosen node.
     */
    public CreateDiskImageAction createCreateDiskImageAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node) {
        return new CreateDiskImageAction(parentWindow, experimentController, node, testbedInfoSource, authorityFinder);
    }

    /**
     * Like the console and reboot actions, this one works from the caller's window, controller and
     * sliver alone and receives none of the injected services.
     */
    public ReloadOSAction createReloadOSAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        return new ReloadOSAction(parentWindow, experimentController, sliver);
    }

    public OpenConsoleAction createOpenConsoleAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        return new OpenConsoleAction(parentWindow, experimentController, sliver);
    }

    /**
     * The saveToCsv flag is passed through unchanged. Unlike the description save, this action
     * takes no parent window.
     */
    public SaveManifestAction createSaveManifestAction(ExperimentViewController experimentViewController, boolean saveToCsv) {
        return new SaveManifestAction(experimentViewController, saveToCsv, taskService, jFedPreferences);
    }

    public ShareLanAction createShareLanAction(Window parentWindow, ExperimentController experimentController, FXRspecLink rspecLink) {
        return new ShareLanAction(parentWindow, experimentController, rspecLink);
    }

    public RebootAction createRebootAction(Window parentWindow, ExperimentController experimentController, Sliver selectedSliver) {
        return new RebootAction(parentWindow, experimentController, selectedSliver);
    }

    public SaveExperimentDescriptionAction createSaveExperimentDescriptionAction(Window parentWindow, ExperimentViewController experimentViewController) {
        return new SaveExperimentDescriptionAction(parentWindow, experimentViewController, taskService, jFedPreferences);
    }

    /**
     * The task service runs the zip writing in the background. The preferences supply the
     * last-used folder and any custom SSH key. The user provider gives the logged-in user's keys,
     * and the proxy manager supplies the SSH proxy settings written into the zip.
     */
    public ExportToolsConfigFilesAction createExportToolsConfigFilesAction(Window parentWindow, ExperimentViewController experimentViewController) {
        return new ExportToolsConfigFilesAction(parentWindow, experimentViewController, taskService, jFedPreferences, geniUserProvider, proxyPreferencesManager);
    }

    /**
     * Besides the task service and preferences, this action also gets the user provider, which the
     * description save does not.
     */
    public SaveExperimentInfoJsonAction createSaveExperimentInfoJsonAction(ExperimentViewController experimentViewController) {
        return new SaveExperimentInfoJsonAction(experimentViewController, taskService, jFedPreferences, geniUserProvider);
    }

    /**
     * This action is driven by the given SCP event rather than by a window or controller. It also
     * receives the user provider and the event bus.
     */
    public SCPTransferAction createSCPTransferAction(SCPEvent event) {
        return new SCPTransferAction(event, geniUserProvider, eventBus);
    }

    /**
     * The SCP action is the only one that receives the event bus.
     */
    public SCPAction createSCPUploadAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node) {
        // This returns a plain SCPAction for the given node and does not use a separate upload
        // type.
        return new SCPAction(parentWindow, experimentController, node, eventBus);
    }
}
