package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.DetailsTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModelFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/** Builds the command timeline (model, controller and view) for a running experiment or for the RSpec editor. */
@Singleton
public class TimelineViewFactory {
    private final TimelineModelFactory timelineModelFactory;
    private final JFedGuiPreferences jFedPreferences;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final ImageUtil imageUtil;

    @Inject
    public TimelineViewFactory(TimelineModelFactory timelineModelFactory, JFedGuiPreferences jFedPreferences,
                               NodePropertiesDialogFactory nodePropertiesDialogFactory, ImageUtil imageUtil) {
        this.timelineModelFactory = timelineModelFactory;
        this.jFedPreferences = jFedPreferences;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.imageUtil = imageUtil;
    }

    /** The timeline of a running experiment: commands run over SSH, output goes to the host's details tabs. */
    public TimelineView createControllerUI(@Nonnull Experiment experiment, @Nonnull DetailsTabHost detailsTabHost) {
        return new TimelineView(timelineModelFactory.createControllerModel(experiment), new TimelineController(jFedPreferences),
                detailsTabHost, nodePropertiesDialogFactory, imageUtil);
    }

    /** The offline timeline of the RSpec being edited: commands are only written into that RSpec. */
    public TimelineView createControllerUI(@Nonnull ModelRspecEditor modelRspecEditor) {
        return new TimelineView(timelineModelFactory.createControllerModel(modelRspecEditor.getModelRspec()),
                new TimelineController(jFedPreferences), null, nodePropertiesDialogFactory, imageUtil);
    }
}
