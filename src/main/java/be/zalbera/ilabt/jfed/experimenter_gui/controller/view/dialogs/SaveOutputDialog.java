/*
 * Lets the user choose which commands' output to save, showing each node with its commands as
 * checked child items, and returns the checked commands. Commands are pre-checked from an optional
 * preselection list. showDialog blocks until the user saves or cancels, and the result converter
 * builds the returned list from the checked items.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

    private static final String FXML = "SaveOutputDialog.fxml";

    @FXML
    private TreeView<String> treeView;

    /**
     * Keeps command items in tree order (node by node, then command by command), so the result
     * list follows the order shown; the map turns each item back into its command.
     */
    private List<CheckBoxTreeItem<String>> nodesList = new ArrayList<>();
    private Map<CheckBoxTreeItem<String>, ExperimentCommand> commands = new HashMap<>();

    private final Dialog<List<ExperimentCommand>> dialog;
    private List<ExperimentCommand> selectedCommands = null;

    public SaveOutputDialog(Window parent, List<FXRspecNode> nodes, List<ExperimentCommand> preSelection){
        FXMLUtil.injectFXML(this);

        //initialize treeview
        CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("Your experiment");
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        treeView.setEditable(false);
        treeView.setCellFactory(CheckBoxTreeCell.forTreeView());

        for (FXRspecNode n : nodes){
            CheckBoxTreeItem<String> cb = new CheckBoxTreeItem<>(n.getClientId());

            for (ExperimentCommand c : n.getCommands()){
                CheckBoxTreeItem<String> cbc = new CheckBoxTreeItem<>(c.getTag());
                nodesList.add(cbc);
                commands.put(cbc,c);
                cb.getChildren().add(cbc);

                // A null preSelection checks every command; otherwise a command is checked only if
                // the list contains an equal one.
                if (preSelection == null || preSelection.contains(c)){
                    cbc.setSelected(true);
                }
            }

            rootItem.getChildren().add(cb);
        }

        //initialize dialog
        dialog = new Dialog<>();
        dialog.initOwner(parent);
        dialog.setTitle("Save results");
        dialog.setHeaderText("Select which output you would like to save");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.SAVE, Color.BLUE));
        dialog.getDialogPane().setContent(this);
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(saveButtonType, ButtonType.CANCEL);
        Node saveButton = dialog.getDialogPane().lookupButton(saveButtonType);
        // Tied to the tree's highlighted row, not to the checkboxes, so Save stays disabled until
        // some row is clicked.
        saveButton.disableProperty().bind(
                treeView.getSelectionModel().selectedItemProperty().isNull()
        );

        // For Save, returns the checked commands, possibly an empty list; for Cancel or closing,
        // returns null.
        dialog.setResultConverter(param -> {
            if (param == saveButtonType){
                return nodesList.stream()
                        .filter(CheckBoxTreeItem::isSelected)
                        .map(commands::get)
                        .collect(Collectors.toList());
            }
            return null;
        });

    }

    public List<ExperimentCommand> showDialog(){
        // Blocks until the dialog closes; a null result becomes null here, so callers must treat
        // null as "cancelled".
        return dialog.showAndWait().orElse(null);
    }

}
