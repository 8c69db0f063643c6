/*
 * Draws one node's line within one barrier segment of the timeline and keeps that node's command
 * squares in step with it. The owner positions the line through the four setters, and setStartY
 * also moves every command square, so the squares stay on the line. Timeline events arrive through
 * update: adding and deleting commands are handled here, every other event is passed on to each
 * command square, and CLEAR also forgets the squares. The right-click menu opens the add-command
 * dialog preset to this node and segment and asks the controller for the node's output. Outside
 * the offline editor it also shows node properties or opens an SSH terminal.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;

/**
 * The line of one node inside one barrier segment, with a command square for each of the node's
 * commands in that segment ({@link TimelineNodeCommand}s add themselves to this group). TimelineNodes
 * places it with the set*X/Y methods. Right-click: add a command, show the node's output, and for a
 * running experiment the node's properties and an SSH terminal.
 */
public class TimelineNode extends Group implements TimelineComponent {
    /**
     * Key for looking the node up in the model, and also the label text when the model has no
     * RSpec node for it.
     */
    private final String uniqueNodeId;
    private final TimelineModel model;
    private final TimelineController controller;
    private final ExperimentBarrierSegment barrierSegment;
    private final TimelineBarrierSegment segmentParent;
    private final GeniUserProvider geniUserProvider;
    private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
    private final SSHTerminalUtil sshTerminalUtil;

    private final Line line = new Line();
    private final Label nameLabel = new Label();
    /**
     * One square per command, keyed by the command; this map is what stops a second square for the
     * same command, and it is what setStartY and update walk through.
     */
    private final Map<ExperimentCommand, TimelineNodeCommand> commands = new HashMap<>();

    public TimelineNode(String uniqueNodeId, TimelineModel model, TimelineController controller, ExperimentBarrierSegment b,
                        TimelineBarrierSegment segmentParent, GeniUserProvider geniUserProvider,
                        NodePropertiesDialogFactory nodePropertiesDialogFactory, SSHTerminalUtil sshTerminalUtil) {
        this.uniqueNodeId = uniqueNodeId;
        this.model = model;
        this.controller = controller;
        this.barrierSegment = b;
        this.segmentParent = segmentParent;
        this.geniUserProvider = geniUserProvider;
        this.nodePropertiesDialogFactory = nodePropertiesDialogFactory;
        this.sshTerminalUtil = sshTerminalUtil;

        line.getStyleClass().add("node");
        nameLabel.getStyleClass().add("nodeName");
        nameLabel.setMouseTransparent(true);
        FXRspecNode rspecNode = getRspecNode();
        // Falls back to the raw unique id when the model does not know the node.
        nameLabel.setText(rspecNode == null ? uniqueNodeId : rspecNode.getClientId());
        nameLabel.layoutXProperty().bind(line.startXProperty());
        // The label follows the line's start: for a start Y of 100 it sits at Y 78, 22 pixels
        // above the line.
        nameLabel.layoutYProperty().bind(line.startYProperty().subtract(22));
        getChildren().addAll(line, nameLabel);
        initContextMenu();
    }

    /**
     * Looked up on each call instead of being kept, so menu actions use whatever the model holds
     * for this id at that moment; the result may be null.
     */
    private FXRspecNode getRspecNode() {
        return model.getRspecNode(uniqueNodeId);
    }

    private void initContextMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem addCommand = new MenuItem("Add command");
        addCommand.setOnAction(e -> AddMultipleCommandDialog.showSimpleAddDialog(getScene().getWindow(), controller,
                model.getNodes(), getRspecNode(), barrierSegment));
        MenuItem output = new MenuItem("Show output");
        output.setOnAction(e -> controller.showNodeOutput(getRspecNode()));
        menu.getItems().addAll(addCommand, output);
        // Node properties and SSH need a live slice, so the offline editor gets only the first two
        // items.
        if (!model.isOfflineEditor()) {
            MenuItem properties = new MenuItem("Node properties");
            properties.setOnAction(e -> {
                Slice slice = model.getExperiment().getSlice();
                if (slice != null && getRspecNode() != null) {
                    nodePropertiesDialogFactory.showSimplePropertiesDialog(slice, getRspecNode());
                }
            });
            MenuItem ssh = new MenuItem("Open SSH terminal");
            ssh.setOnAction(e -> {
                List<BasicStringRspec.LoginService> loginServices = getLoginServices();
                if (!loginServices.isEmpty()) {
                    sshTerminalUtil.launchSSHTerminal(loginServices.get(0));
                }
            });
            // Set once, when the menu is built, from whether a user is logged in at that moment.
            ssh.setDisable(geniUserProvider.getLoggedInGeniUser() == null);
            menu.getItems().addAll(properties, ssh);
        }
        // The menu opens only on a secondary click on the line itself; consuming the event keeps
        // it from reaching parent handlers.
        line.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                menu.show(line, e.getScreenX(), e.getScreenY());
                e.consume();
            }
        });
        // Registered as a filter, so any press inside this group hides the menu before the pressed
        // child handles the event.
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> menu.hide());
    }

    /**
     * Returns an empty list when there is no experiment, slice, manifest or RSpec node, or when
     * the manifest gives null, so the SSH action only has to test isEmpty before taking the first
     * entry.
     */
    private List<BasicStringRspec.LoginService> getLoginServices() {
        Slice slice = model.getExperiment() == null ? null : model.getExperiment().getSlice();
        if (slice == null || slice.getManifestRspec() == null || getRspecNode() == null) {
            return List.of();
        }
        List<BasicStringRspec.LoginService> res = slice.getManifestRspec().getNodeLoginInfo(getRspecNode());
        return res == null ? List.of() : res;
    }

    public String getUniqueNodeId() {
        return uniqueNodeId;
    }

    /** Adds the square of a command of this node in this segment (once). */
    public void addCommand(ExperimentCommand command) {
        // Repeated ADD_COMMAND events for the same command are ignored.
        if (commands.containsKey(command)) {
            return;
        }
        TimelineNodeCommand nodeCommand = new TimelineNodeCommand(command.getID(), model, controller, this, segmentParent);
        // The square starts on the line's current start Y; later moves come from setStartY.
        nodeCommand.setCenterY(line.getStartY());
        commands.put(command, nodeCommand);
    }

    /**
     * The square leaves the map first and is then told to unregister and then to clear, in that
     * order; commands without a square are ignored.
     */
    private void removeCommand(ExperimentCommand command) {
        TimelineNodeCommand nodeCommand = commands.remove(command);
        if (nodeCommand != null) {
            nodeCommand.update(UpdateEvent.UNREGISTER, null);
            nodeCommand.update(UpdateEvent.CLEAR, null);
        }
    }

    public void setStartX(double x) {
        line.setStartX(x);
    }

    public void setEndX(double x) {
        line.setEndX(x);
    }

    public void setStartY(double y) {
        line.setStartY(y);
        for (TimelineNodeCommand c : commands.values()) {
            c.setCenterY(y);
        }
    }

    public void setEndY(double y) {
        line.setEndY(y);
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if (event == UpdateEvent.ADD_COMMAND) {
            // For ADD_COMMAND and DELETE_COMMAND, data must be the ExperimentCommand, otherwise
            // the cast throws ClassCastException.
            addCommand((ExperimentCommand) data);
        } else if (event == UpdateEvent.DELETE_COMMAND) {
            removeCommand((ExperimentCommand) data);
        } else {
            // Every other event, CLEAR included, reaches every square first; the map is emptied
            // only afterwards, so the squares still receive the CLEAR.
            for (TimelineNodeCommand c : commands.values()) {
                c.update(event, data);
            }
            if (event == UpdateEvent.CLEAR) {
                commands.clear();
            }
        }
    }
}
