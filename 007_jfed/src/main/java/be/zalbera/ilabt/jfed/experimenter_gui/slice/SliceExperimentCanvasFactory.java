/*
 * Builds SliceExperimentCanvas instances by combining two per-call arguments, an experiment
 * controller and an RSpec model, with ten collaborators injected once into this singleton. Callers
 * pass only what differs between canvases. Every canvas it makes shares the same configuration,
 * node and dialog factories, task and action factories, user and authority data, high-level
 * controller and SSH terminal helper.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.impl.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.shared_lan.SharedLanDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injector keeps a single instance, so every canvas built here receives the same collaborator
 * objects rather than fresh ones.
 */
@Singleton
public class SliceExperimentCanvasFactory {

    private final JFedConfiguration config;
    private final CanvasNodeFactory canvasNodeFactory;
    private final GeniUserProvider geniUserProvider;
    private final AuthorityList authorityList;
    private final HighLevelController hlc;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final SharedLanDialogFactory sharedLanDialogFactory;
    private final ExperimentTasksFactory experimentTasksFactory;
    private final ExperimentActionsFactory experimentActionsFactory;
    private final SSHTerminalUtil sshTerminalUtil;

    /**
     * The injector supplies every argument; the constructor only stores them for the canvases
     * created later.
     */
    @Inject
    public SliceExperimentCanvasFactory(JFedConfiguration config, CanvasNodeFactory canvasNodeFactory, GeniUserProvider geniUserProvider, AuthorityList authorityList, HighLevelController hlc, NodePropertiesDialogFactory nodePropertiesDialogFactory, SharedLanDialogFactory sharedLanDialogFactory, ExperimentTasksFactory experimentTasksFactory, ExperimentActionsFactory experimentActionsFactory, SSHTerminalUtil sshTerminalUtil) {
        this.config = config;
        this.canvasNodeFactory = canvasNodeFactory;
        this.geniUserProvider = geniUserProvider;
        this.authorityList = authorityList;
        this.hlc = hlc;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.sharedLanDialogFactory = sharedLanDialogFactory;
        this.experimentTasksFactory = experimentTasksFactory;
        this.experimentActionsFactory = experimentActionsFactory;
        this.sshTerminalUtil = sshTerminalUtil;
    }

    /**
     * Creates a new canvas on each call. The arguments go to the SliceExperimentCanvas constructor
     * in a different order from the fields here: the action factory comes before the task factory,
     * and the user provider comes after both. A change to that constructor's signature must be
     * mirrored position by position.
     */
    public SliceExperimentCanvas createSliceExperimentCanvas(ExperimentController experimentController, FXModelRspec model) {
        return new SliceExperimentCanvas(experimentController, model, config, canvasNodeFactory, experimentActionsFactory, experimentTasksFactory, geniUserProvider, authorityList, hlc, nodePropertiesDialogFactory, sharedLanDialogFactory, sshTerminalUtil);
    }
}
