/*
 * Builds the editor's action objects for one editable RSpec and owner window, handing each the
 * shared services this factory was injected with. A single instance holds the task service,
 * preferences, testbed info, authority finder, GUI config, dialogs factory and browser helper, and
 * each create method passes on only the subset its action needs. The start-experiment and
 * reservation actions also receive the factory itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means every action built here shares these same service instances rather than
 * getting its own.
 */
@Singleton
public class EditorActionsFactory {
    private final TaskService taskService;
    private final JFedPreferences jFedPreferences;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final JFedGuiConfig conf;
    private final DialogsFactory dialogsFactory;
    private final BrowserUtil browserUtil;

    /**
     * All seven dependencies come from the injector; none are checked for null here, so a missing
     * binding shows up only when an action uses it.
     */
    @Inject
    public EditorActionsFactory(TaskService taskService,
                                JFedPreferences jFedPreferences,
                                TestbedInfoSource testbedInfoSource,
                                AuthorityFinder authorityFinder,
                                JFedGuiConfig conf,
                                DialogsFactory dialogsFactory,
                                BrowserUtil browserUtil) {
        this.taskService=taskService;
        this.jFedPreferences=jFedPreferences;
        this.testbedInfoSource=testbedInfoSource;
        this.authorityFinder=authorityFinder;
        this.conf=conf;
        this.dialogsFactory=dialogsFactory;
        this.browserUtil=browserUtil;
    }



    /**
     * Each create method returns a new action on every call; nothing is cached, so an action's
     * state never carries over between uses.
     */
    public SaveRspecAction createSaveRspecAction(EditableRspec editableRspec, Window parentWindow) {
        return new SaveRspecAction(editableRspec, parentWindow, taskService, jFedPreferences);
    }

    public ProcessUnboundNodesAction createProcessUnboundNodesAction(EditableRspec editableRspec, Window parentWindow) {
        return new ProcessUnboundNodesAction(editableRspec, parentWindow, testbedInfoSource, conf, browserUtil);
    }

    public StartExperimentAction createStartExperimentAction(EditableRspec editableRspec, Window parentWindow) {
        // The factory passes itself to the validating actions along with the testbed info and
        // authority finder they hand to their superclass.
        return new StartExperimentAction(editableRspec, parentWindow, this, testbedInfoSource, authorityFinder, dialogsFactory);
    }

    public CreateReservationAction createCreateReservationAction(EditableRspec editableRspec, Window parentWindow) {
        return new CreateReservationAction(editableRspec, parentWindow, this, testbedInfoSource, authorityFinder, dialogsFactory);
    }
}
