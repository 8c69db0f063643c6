/*
 * Builds a form for adding the same command to several nodes at once and shows it as a
 * non-blocking dialog. A single private constructor fills the form. Segment choices come from the
 * controller model's command RSpec, and node check boxes are built in the order of the given list.
 * Fields are either preset from a template command or defaulted. The static showSimpleAddDialog
 * overloads differ only in which presets they pass. Nothing is added until the dialog's result
 * becomes OK; then one controller call is made per checked node.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimeTextField;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.annotation.Nullable;

/**
 * Adds one command to several nodes at once: tag, command line, start time and barrier segment,
 * plus a check box per node. On OK the controller adds one command per checked node.
 */
public class AddMultipleCommandDialog extends GridPane {
    private final TimelineController controller;
    private final TextField tagTextField = new TextField();
    private final TextField commandTextField = new TextField();
    private final TimeTextField startTextField = new TimeTextField();
    private final ComboBox<ExperimentBarrierSegment> segmentComboBox = new ComboBox<>();
    /**
     * Same order and size as nodes, since both are filled by one loop; onOKAction pairs them by
     * index.
     */
    private final List<CheckBox> nodeCheckBoxes = new ArrayList<>();
    private final List<FXRspecNode> nodes;
    private final Dialog<ButtonType> dialog = new Dialog<>();

    private AddMultipleCommandDialog(Window parent, TimelineController controller, List<FXRspecNode> nodes,
                                     @Nullable FXRspecNode selectedNode, @Nullable ExperimentBarrierSegment selectedSegment,
                                     @Nullable ExperimentCommand template) {
        this.controller = controller;
        this.nodes = nodes;
        setHgap(10);
        setVgap(5);

        // With no command RSpec there are no segments, and OK then stays disabled because no
        // segment can be chosen.
        List<ExperimentBarrierSegment> segments = controller.getModel().getCommandModelRspec() == null
                ? new ArrayList<>() : controller.getModel().getCommandModelRspec().getBarrierSegments();
        segmentComboBox.setItems(FXCollections.observableArrayList(segments));
        segmentComboBox.setConverter(new javafx.util.StringConverter<ExperimentBarrierSegment>() {
            @Override
            public String toString(ExperimentBarrierSegment b) {
                return b == null ? "" : b.getTag();
            }

            @Override
            public ExperimentBarrierSegment fromString(String s) {
                // Typed text maps to no segment; the value is read only through the selection.
                return null;
            }
        });

        VBox nodesBox = new VBox(3);
        for (FXRspecNode node : nodes) {
            CheckBox cb = new CheckBox(node.getClientId());
            // Checked when it is the very same object as selectedNode, or when its unique id
            // matches the template's node id.
            cb.setSelected(node == selectedNode || (template != null && node.getUniqueId().equals(template.getNodeUniqueID())));
            nodeCheckBoxes.add(cb);
            nodesBox.getChildren().add(cb);
        }

        if (template != null) {
            tagTextField.setText(template.getTag());
            commandTextField.setText(template.getCommand());
            startTextField.setTime(template.getStartingTime().toString());
            // Picks the segment with the template's order number. If several match, the last one
            // wins; if none match, selectedSegment stays as passed, which is null from the
            // template overload.
            for (ExperimentBarrierSegment b : segments) {
                if (b.getOrderNumber() == template.getBarrierSegmentOrderNumber()) {
                    selectedSegment = b;
                }
            }
        } else {
            // A new command starts at time zero.
            startTextField.setTime(new Timestamp(0).toString());
        }
        // Falls back to the first segment, so OK can be used at once when segments exist.
        if (selectedSegment == null && !segments.isEmpty()) {
            selectedSegment = segments.get(0);
        }
        segmentComboBox.getSelectionModel().select(selectedSegment);

        addRow(0, new Label("Tag"), tagTextField);
        addRow(1, new Label("Command"), commandTextField);
        addRow(2, new Label("Start time"), startTextField);
        addRow(3, new Label("Barrier segment"), segmentComboBox);
        addRow(4, new Label("Nodes"), nodesBox);

        dialog.initOwner(parent);
        dialog.setTitle(template == null ? "Add command" : "Duplicate command " + template.getTag());
        dialog.setHeaderText(dialog.getTitle());
        dialog.getDialogPane().setContent(this);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Tag and command count as empty when they hold only blanks; the binding is re-evaluated
        // on every change of the three properties.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> tagTextField.getText().trim().isEmpty() || commandTextField.getText().trim().isEmpty()
                        || segmentComboBox.getValue() == null,
                tagTextField.textProperty(), commandTextField.textProperty(), segmentComboBox.valueProperty()));
        // show() does not block, so the work is done when the result is set; Cancel sets a
        // different result and adds nothing.
        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == ButtonType.OK) {
                onOKAction();
            }
        });
    }

    private void onOKAction() {
        // The OK binding guarantees that a segment is chosen when this runs.
        int segmentNr = segmentComboBox.getValue().getOrderNumber();
        // Example: with nodes n1, n2 and n3, where n1 and n3 are checked, and segment 2 chosen,
        // two commands are added. Both get segment 2, the untrimmed tag and command text, the
        // start time in milliseconds and a second Timestamp of 0.0. Nothing is added if no box is
        // checked.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodeCheckBoxes.get(i).isSelected()) {
                controller.addCommand(tagTextField.getText(), nodes.get(i).getUniqueId(), segmentNr,
                        new Timestamp(startTextField.toMillis()), new Timestamp(0.0), commandTextField.getText());
            }
        }
    }

    /**
     * No node, segment or template preset: nothing is checked and the first segment is chosen.
     */
    public static void showSimpleAddDialog(Window parent, TimelineController controller, List<FXRspecNode> nodes) {
        new AddMultipleCommandDialog(parent, controller, nodes, null, null, null).dialog.show();
    }

    public static void showSimpleAddDialog(Window parent, TimelineController controller, List<FXRspecNode> nodes,
                                           @Nullable FXRspecNode selectedNode, @Nullable ExperimentBarrierSegment selectedSegment) {
        new AddMultipleCommandDialog(parent, controller, nodes, selectedNode, selectedSegment, null).dialog.show();
    }

    /** Opens the dialog filled in from an existing command (duplicate to other nodes or times). */
    public static void showSimpleAddDialog(Window parent, TimelineController controller, List<FXRspecNode> nodes,
                                           ExperimentCommand template) {
        new AddMultipleCommandDialog(parent, controller, nodes, null, null, template).dialog.show();
    }
}
