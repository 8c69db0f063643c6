/*
 * Holds the injected services the experiment views need and passes them on, together with each
 * call's own arguments. The model and raw views are built directly and share the same
 * ManifestRspecSource argument. The timeline view is handed off to TimelineViewFactory along with
 * the DetailsTabHost it can add tabs to. The model and raw views are new objects on every call,
 * and nothing is cached here.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.raw.RawSliceView;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineView;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineViewFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the three main views of a running experiment (topology canvas, raw RSpec, timeline), giving each the shared
 * injected dependencies.
 */
@Singleton
public class ExperimentViewsFactory {
    private final TestbedInfoSource testbedInfoSource;
    private final SliceExperimentCanvasFactory sliceExperimentCanvasFactory;
    private final BrowserUtil browserUtil;
    private final SSHTerminalUtil sshTerminalUtil;
    private final JFedGuiPreferences jFedPreferences;
    private final TimelineViewFactory timelineViewFactory;

    @Inject
    public ExperimentViewsFactory(TestbedInfoSource testbedInfoSource, SliceExperimentCanvasFactory sliceExperimentCanvasFactory,
                                  BrowserUtil browserUtil, SSHTerminalUtil sshTerminalUtil, JFedGuiPreferences jFedPreferences,
                                  TimelineViewFactory timelineViewFactory) {
        this.testbedInfoSource = testbedInfoSource;
        this.sliceExperimentCanvasFactory = sliceExperimentCanvasFactory;
        this.browserUtil = browserUtil;
        this.sshTerminalUtil = sshTerminalUtil;
        this.jFedPreferences = jFedPreferences;
        this.timelineViewFactory = timelineViewFactory;
    }

    public ModelSliceView createModelSliceView(ExperimentController experimentController, ManifestRspecSource canvasRspecSource) {
        // The model view gets the controller rather than the bare experiment, along with the
        // canvas factory it draws with.
        return new ModelSliceView(experimentController, canvasRspecSource, testbedInfoSource, sliceExperimentCanvasFactory, browserUtil);
    }

    public RawSliceView createRawSliceView(Experiment experiment, ManifestRspecSource canvasRspecSource) {
        // The raw view gets the SSH terminal utility and the preferences, which the model view
        // does not get.
        return new RawSliceView(experiment, canvasRspecSource, sshTerminalUtil, browserUtil, jFedPreferences, testbedInfoSource);
    }

    public TimelineView createControllerUi(Experiment experiment, DetailsTabHost detailsTabHost) {
        // A direct pass-through. createControllerUi and createControllerUI differ only in the case
        // of their last letter.
        return timelineViewFactory.createControllerUI(experiment, detailsTabHost);
    }
}
