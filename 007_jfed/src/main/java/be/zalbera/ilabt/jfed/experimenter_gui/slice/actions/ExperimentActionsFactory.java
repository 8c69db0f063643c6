/*
 * Creates the experiment action objects and wires each one to the collaborators it needs from this
 * singleton's injected set. Callers supply only the per-use context: the owning window, the
 * experiment controller and, depending on the action, a node or a sliver. The manifest-saving
 * action instead takes a view controller and a CSV flag. Four of the five actions share the
 * experiment task factory, so the tasks they submit all come from one source.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injector keeps one instance, so every action shares the same authority list, task factory,
 * browser helper, task service and preferences.
 */
@Singleton
public class ExperimentActionsFactory {

    private final AuthorityList authorityList;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final BrowserUtil browserUtil;
    private final TaskService taskService;
    private final JFedPreferences jFedPreferences;

    @Inject
    public ExperimentActionsFactory(AuthorityList authorityList,
                                    ExperimentTasksFactory experimentTasksFactory, BrowserUtil browserUtil,
                                    TaskService taskService, JFedPreferences jFedPreferences) {
        this.authorityList = authorityList;
        this.experimentTasksFactory = experimentTasksFactory;
        this.browserUtil = browserUtil;
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * Only the disk image action receives the authority list, which it uses to find the authority
     * managing the node.
     */
    public CreateDiskImageAction createCreateDiskImageAction(Window parentWindow, ExperimentController experimentController, FXRspecNode node) {
        return new CreateDiskImageAction(parentWindow, experimentController, node, authorityList, experimentTasksFactory);
    }
    public ReloadOSAction createReloadOSAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        return new ReloadOSAction(parentWindow, experimentController, sliver, experimentTasksFactory);
    }
    /**
     * Alongside the task factory, the console action is the only one that also receives the
     * browser helper.
     */
    public OpenConsoleAction createOpenConsoleAction(Window parentWindow, ExperimentController experimentController, Sliver sliver) {
        return new OpenConsoleAction(parentWindow, experimentController, sliver, experimentTasksFactory, browserUtil);
    }
    public StopExperimentAction createStopExperimentAction(Window parentWindow, ExperimentController experimentController) {
        return new StopExperimentAction(parentWindow, experimentController, experimentTasksFactory);
    }
    /**
     * The saveToCsv flag is passed through unchanged. This action gets the task service and
     * preferences instead of the experiment task factory.
     */
    public SaveManifestAction createSaveManifestAction(ExperimentViewController experimentViewController, boolean saveToCsv) {
        return new SaveManifestAction(experimentViewController, saveToCsv, taskService, jFedPreferences);
    }
}
