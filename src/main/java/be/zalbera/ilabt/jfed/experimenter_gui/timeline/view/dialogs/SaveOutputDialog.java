/*
 * Lets the user choose whose output to save, shown as a tree with one item per node and that
 * node's commands as checkable children. The constructor builds the tree and pre-checks commands
 * according to preSelection. It keeps a flat list of command items plus a map from each item back
 * to its command. showDialog blocks until the dialog closes, then returns the checked commands on
 * Save, or null on Cancel or window close.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;

public class SaveOutputDialog extends GridPane {
    @FXML
    private TreeView<String> treeView;

    /**
     * Holds only the command-level items, in tree order. Both the Save binding and the result
     * converter walk this list, so node items never end up in the result.
     */
    private final List<CheckBoxTreeItem<String>> nodesList = new ArrayList<>();
    private final Map<CheckBoxTreeItem<String>, ExperimentCommand> commands = new HashMap<>();

    private final Dialog<List<ExperimentCommand>> dialog;

    private List<ExperimentCommand> selectedCommands = null;


    public SaveOutputDialog(
            Window parent,
            List<FXRspecNode> nodes,
            List<ExperimentCommand> preSelection
    ) {
        FXMLUtil.injectFXML(this);

        CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("Your experiment");
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        treeView.setEditable(false);
        treeView.setCellFactory(CheckBoxTreeCell.forTreeView());

        for (FXRspecNode n : nodes) {
            CheckBoxTreeItem<String> cb = new CheckBoxTreeItem<>(n.getClientId());
            for (ExperimentCommand c : n.getCommands()) {
                CheckBoxTreeItem<String> cbc = new CheckBoxTreeItem<>(c.getTag());
                nodesList.add(cbc);
                commands.put(cbc, c);
                cb.getChildren().add(cbc);
                // A null preSelection checks every command, and an empty list checks none.
                // Matching uses ExperimentCommand's equals through List.contains.
                if (preSelection == null || preSelection.contains(c))
                    cbc.setSelected(true);
            }
            rootItem.getChildren().add(cb);
        }

        dialog = new Dialog<>();
        dialog.initOwner(parent);
        dialog.setTitle("Save results");
        dialog.setHeaderText("Select which output you would like to save");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE, Color.BLUE));
        dialog.getDialogPane().setContent(this);

        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(saveButtonType, ButtonType.CANCEL);
        Node saveButton = dialog.getDialogPane().lookupButton(saveButtonType);
        // Save is enabled while at least one command is checked, whichever row is highlighted.
        saveButton.disableProperty().bind(Bindings.createBooleanBinding(() -> nodesList.stream().noneMatch(CheckBoxTreeItem::isSelected),
                nodesList.stream().map(CheckBoxTreeItem::selectedProperty).toArray(Observable[]::new)));

        // Save maps to the checked commands in tree order. Any other button returns null, which
        // leaves showAndWait's Optional empty.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == saveButtonType)
                return nodesList.stream()
                        .filter(CheckBoxTreeItem::isSelected)
                        .map(commands::get)
                        .collect(Collectors.toList());
            return null;
        });
    }

    public List<ExperimentCommand> showDialog() {
        // Blocks the caller until the dialog closes. A null return means the user did not choose
        // Save.
        return dialog.showAndWait().orElse(null);
    }

}
