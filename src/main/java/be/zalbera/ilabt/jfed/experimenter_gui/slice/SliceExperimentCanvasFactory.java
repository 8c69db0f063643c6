/*
 * Creates SliceExperimentCanvas instances for a given experiment controller and FXModelRspec
 * model. The injected collaborators are stored once in this singleton and passed unchanged to
 * every canvas it creates. All canvases therefore share the same configuration, node factory, user
 * provider, task factory and other services; only the controller and model differ from call to
 * call.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SliceExperimentCanvasFactory {

    /**
     * Every field is set only by the constructor and is used only to be forwarded in
     * createSliceExperimentCanvas.
     */
    private final JFedGuiConfig config;
    private final CanvasNodeFactory canvasNodeFactory;
    private final GeniUserProvider geniUserProvider;
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final HighLevelTaskFactory hltf;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final ExperimentActionsFactory experimentActionsFactory;
    private final SSHTerminalUtil sshTerminalUtil;
    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;

    @Inject
    public SliceExperimentCanvasFactory(JFedGuiConfig config, CanvasNodeFactory canvasNodeFactory, GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, HighLevelTaskFactory hltf, NodePropertiesDialogFactory nodePropertiesDialogFactory, ExperimentActionsFactory experimentActionsFactory, SSHTerminalUtil sshTerminalUtil, AggregateManagerWrapperFactory aggregateManagerWrapperFactory) {
        this.config = config;
        this.canvasNodeFactory = canvasNodeFactory;
        this.geniUserProvider = geniUserProvider;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.hltf = hltf;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.experimentActionsFactory = experimentActionsFactory;
        this.sshTerminalUtil = sshTerminalUtil;
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
    }

    /**
     * Returns a new canvas on each call. Nothing is cached, so two calls with the same controller
     * and model still give two separate canvases.
     */
    public SliceExperimentCanvas createSliceExperimentCanvas(ExperimentController experimentController, FXModelRspec model){

        // The argument order must match the SliceExperimentCanvas constructor, which takes
        // experimentActionsFactory before geniUserProvider, unlike the field order here.
        return new SliceExperimentCanvas(experimentController, model, config, canvasNodeFactory, experimentActionsFactory, geniUserProvider, testbedInfoSource, authorityFinder, hltf, nodePropertiesDialogFactory, sshTerminalUtil, aggregateManagerWrapperFactory);
    }

}
