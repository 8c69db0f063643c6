/*
 * Asks for a tag and a command line, plus a set of checked nodes, and asks the controller to run
 * that command at once on those nodes. The constructor loads the FXML with this pane as root and
 * controller. It then builds a check-box tree with one item per node, fills in a default tag and
 * wraps the pane in a ControlsFX dialog. The OK button and Enter share onOKAction. With no node
 * checked, that method warns and leaves the dialog open; otherwise it submits, sets OK as the
 * result and hides.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantCommandDialog extends GridPane {

    // Attributes -----------------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(AddCommandDialog.class);

    private static final String FXML  = "InstantCommandDialog.fxml";
    private final ControllerController controller;

    @FXML
    private TextField commandTextField;
    @FXML
    private TextField tagTextField;
    @FXML
    private TreeView<String> treeView;

    /**
     * Links each check-box item back to its node. The tree root is not a key, so checking it never
     * adds an extra entry to the submitted list.
     */
    private Map<CheckBoxTreeItem<String>, FXRspecNode> nodesMap = new HashMap<>();

    private final Dialog dialog;
    private final DialogAction okAction;

    // Private constructor --------------------------------------------------------------

    private InstantCommandDialog(ControllerController controller, List<FXRspecNode> nodes) {
        this.controller = controller;

        // load() injects commandTextField, tagTextField and treeView, which are null until this
        // call completes; a load failure aborts construction with an unchecked exception.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        
        // Initialize the treeview with nodes
        CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("Your experiment");
        rootItem.setExpanded(true);
        treeView.setRoot(rootItem);
        treeView.setEditable(false);

        treeView.setCellFactory(CheckBoxTreeCell.<String>forTreeView());

        for(FXRspecNode n : nodes) {
            // Items are labelled with the client id, but onOKAction sends each node's unique id to
            // the controller, so the two may differ.
            CheckBoxTreeItem<String> cb = new CheckBoxTreeItem<>(n.getClientId());
            rootItem.getChildren().add(cb);
            nodesMap.put(cb, n);
        }

        // The default tag combines a fixed prefix with a number from the model, for example
        // "Instant command 3".
        tagTextField.setText("Instant command "+controller.getModel().nextInstantCommandNumber());

        setOnKeyPressed((keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                onOKAction();
                keyEvent.consume();
            }
        });

        // Focus is requested later on the FX thread because the pane is not yet showing during
        // construction. The showDialog call that follows in the same pass has run by then.
        Platform.runLater(tagTextField::requestFocus);
        
        // Build the dialog
        dialog = new Dialog(null, "Instant command");
        dialog.setMasthead("Execute a command instantly and off the record on the selected nodes");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));

        dialog.setContent(this);

        okAction = new DialogAction(
                "OK", ButtonBar.ButtonType.OK_DONE, false, false, true, actionEvent -> {
            onOKAction();
        });

        dialog.getActions().setAll(
                okAction,
                Dialog.ACTION_CANCEL);

    }

    // Public static methods ------------------------------------------------------------

    public static void showSimpleInstantCommandDialog(ControllerController controller, List<FXRspecNode> nodes) {
        InstantCommandDialog npd = new InstantCommandDialog(controller, nodes);
        npd.showDialog();
    }

    // Private methods -------------------------------------------------------------------

    private void showDialog() {
        dialog.show();
    }

    public void onOKAction() {
        // Gathers the unique ids of checked items. HashMap iteration order means the list order
        // need not match the order of items in the tree.
        List<String> selectedNodes = nodesMap.entrySet().stream()
                .filter(entry -> entry.getKey().isSelected())
                .map(entry -> entry.getValue().getUniqueId())
                .collect(Collectors.toList());

        // Returning before setResult and hide keeps the dialog open, so the user can check a node
        // and press OK again.
        if(selectedNodes.isEmpty()) {
            JFDialogs.create().message("Please select at least one node on which the command should be executed").showWarning();
            return;
        }

        // The tag and command text are passed as typed, including when empty.
        controller.instantCommand(tagTextField.getText(), commandTextField.getText(), selectedNodes);

        dialog.setResult(okAction);
        dialog.hide();
    }
}
