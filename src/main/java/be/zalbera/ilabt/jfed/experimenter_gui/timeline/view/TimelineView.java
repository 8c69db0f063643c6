package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.DetailsTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output.ControllerOutput;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.control.SplitPane;

import javax.annotation.Nullable;

/**
 * The command timeline of an experiment (or of an RSpec in the editor): the tree of nodes, barrier
 * segments and commands on the left, the graphical timeline on the right and, when a details tab host
 * is given, the output tabs there. It is the view the {@link TimelineController} updates: every event
 * goes to each part. Built by {@link TimelineViewFactory}.
 */
public class TimelineView extends SplitPane implements TimelineComponent {
    private final TimelineModel model;
    private final TimelineController controller;
    private final TimelineTreeView treeView;
    private final TimelineTimeline timeline;
    private final List<TimelineComponent> components = new ArrayList<>();
    private final BooleanBinding online;

    public TimelineView(TimelineModel model, TimelineController controller, @Nullable DetailsTabHost detailsTabHost,
                        NodePropertiesDialogFactory nodePropertiesDialogFactory, ImageUtil imageUtil) {
        this.model = model;
        this.controller = controller;
        controller.setModel(model);
        controller.setView(this);

        treeView = new TimelineTreeView(model, controller, nodePropertiesDialogFactory, imageUtil);
        timeline = new TimelineTimeline(model, controller);
        components.add(treeView);
        components.add(timeline);
        ControllerOutput output = null;
        if (detailsTabHost != null) {
            output = new ControllerOutput(detailsTabHost, controller, imageUtil);
            components.add(output);
        }
        getItems().addAll(treeView, timeline);
        setDividerPositions(0.25);

        // Online: a running experiment whose nodes can be reached over SSH (the offline editor never is).
        online = model.isOfflineEditor()
                ? Bindings.createBooleanBinding(() -> false)
                : Bindings.createBooleanBinding(() -> model.anyConnectableProperty().get(), model.anyConnectableProperty());

        // Show what the model already holds: nodes, then segments (each with its commands).
        for (FXRspecNode node : model.getNodes()) {
            update(UpdateEvent.ADD_NODE, node);
        }
        FXModelRspec commandRspec = model.getCommandModelRspec();
        if (commandRspec != null) {
            for (ExperimentBarrierSegment b : commandRspec.getBarrierSegments()) {
                update(UpdateEvent.ADD_BARRIER, b);
            }
        }
        if (output != null) {
            for (FXRspecNode node : model.getNodes()) {
                for (ExperimentCommand c : node.getCommands()) {
                    output.update(UpdateEvent.ADD_COMMAND, c);
                }
            }
        }
    }

    public TimelineModel getModel() {
        return model;
    }

    public TimelineController getController() {
        return controller;
    }

    /** The RSpec the commands are written to (saved with the experiment or the editor's RSpec). */
    public FXModelRspec getModelRspec() {
        return model.getCommandModelRspec();
    }

    public ObservableBooleanValue onlineProperty() {
        return online;
    }

    public boolean isOnline() {
        return online.get();
    }

    public TimelineTreeView getTreeView() {
        return treeView;
    }

    public TimelineTimeline getTimeline() {
        return timeline;
    }

    /** Passes the event to every part, on the JavaFX thread (the model's schedulers run on their own threads). */
    @Override
    public void update(UpdateEvent event, Object data) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> update(event, data));
            return;
        }
        if (event == UpdateEvent.GENERAL_MESSAGE && data instanceof String) {
            timeline.setStatus((String) data);
        }
        for (TimelineComponent c : components) {
            c.update(event, data);
        }
    }
}
