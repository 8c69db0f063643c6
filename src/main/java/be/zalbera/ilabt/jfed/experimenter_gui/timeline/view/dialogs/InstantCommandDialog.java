/*
 * Collects a tag, a command line and a set of nodes, then asks the controller to run that command
 * at once on those nodes. The nodes appear as checkable children under a single root in a tree,
 * and nodesMap links each checkbox item back to its node. OK stays disabled until both text fields
 * are filled and at least one node is checked. Pressing Enter anywhere in the form goes through
 * the same OK button, and the result listener then calls launchInstantCommands.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class InstantCommandDialog extends GridPane {
    private final TimelineController controller;
    @FXML
    private TextField commandTextField;
    @FXML
    private TextField tagTextField;
    @FXML
    private TreeView<String> treeView;
    /**
     * Holds only the child items, one per node. The root is not in the map, so only checked
     * children can contribute IDs.
     */
    private final Map<CheckBoxTreeItem<String>, FXRspecNode> nodesMap = new HashMap<>();
    private final Dialog<ButtonType> dialog;

    private InstantCommandDialog(
            Window parentWindow,
            TimelineController controller,
            List<FXRspecNode> nodes
    ) {
        this.controller = controller;

        FXMLUtil.injectFXML(this);

        CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("Your experiment");
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        treeView.setEditable(false);
        // Check boxes are drawn by CheckBoxTreeCell. Because the items are not independent,
        // checking the root checks every child, and the root's own state follows its children.
        treeView.setCellFactory(CheckBoxTreeCell.forTreeView());

        for (FXRspecNode n : nodes) {
            CheckBoxTreeItem<String> cb = new CheckBoxTreeItem<>(n.getClientId());
            rootItem.getChildren().add(cb);
            nodesMap.put(cb, n);
        }
        // The prefilled tag means the required-tag check passes from the start. A new number is
        // requested from the model each time the dialog is built.
        tagTextField.setText("Instant command " + controller.getModel().nextInstantCommandNumber());
        // Enter anywhere in the form acts as the OK button. The event is consumed so it stops
        // here.
        setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                fireOkButton();
                keyEvent.consume();
            }
        });

        // Deferred to a later pulse so the request happens after show() has placed this pane in a
        // window that can take focus.
        Platform.runLater(tagTextField::requestFocus);
        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setTitle("Instant command");
        dialog.setHeaderText("Execute a command instantly and off the record on the selected nodes");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));
        dialog.getDialogPane().setContent(UIUtils.wrapWithDecorationPane(this));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == ButtonType.OK)
                launchInstantCommands();
        });

        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(tagTextField, Validator.createEmptyValidator("Tag is required!"));
        validationSupport.registerValidator(commandTextField, Validator.createEmptyValidator("Command is required!"));
        // The root is selected when all children are checked and indeterminate when only some are,
        // so this is true exactly when at least one node is checked. With an empty node list, the
        // root has no children, this stays false and OK stays disabled.
        BooleanBinding atLeastOneItemSelected = rootItem.selectedProperty().or(rootItem.indeterminateProperty());

        // disable the okButton when the validation is invalid
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK is disabled if either text field is empty or no node is checked.
        okButton.disableProperty().bind(validationSupport.invalidProperty().or(atLeastOneItemSelected.not()));
    }

    public static void showSimpleInstantCommandDialog(Window parentWindow, TimelineController controller, List<FXRspecNode> nodes) {
        new InstantCommandDialog(parentWindow, controller, nodes).showDialog();
    }

    private void showDialog() {
        this.dialog.show();
    }

    private void fireOkButton() {
        // fire() does nothing while the button is disabled.
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
    }

    /**
     * Sends the unique IDs of the checked nodes, not the client IDs shown in the tree. The order
     * follows HashMap iteration, not tree order. The assert only runs with -ea, while the OK
     * button's disable binding is what keeps the list from being empty when this is reached
     * through OK.
     */
    public void launchInstantCommands() {
        List<String> selectedNodes = nodesMap.entrySet().stream()
                .filter(entry -> entry.getKey().isSelected())
                .map(Map.Entry::getValue)
                .map(FXRspecNode::getUniqueId)
                .collect(Collectors.toList());
        assert !selectedNodes.isEmpty();

        controller.instantCommand(
                tagTextField.getText(),
                commandTextField.getText(),
                selectedNodes
        );
    }
}
