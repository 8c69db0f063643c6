/*
 * Shows a modal-less dialog where the user picks experiment nodes from a checkbox tree and enters
 * a tag and a shell command, then hands the checked nodes' unique ids to the controller to run the
 * command. The constructor builds the tree and dialog and wires validation, and the only entry
 * point is the static show method. The OK button is enabled only while both text fields are filled
 * and at least one node is checked. Pressing OK, by click or Enter, sets the dialog result, and a
 * listener on that result calls launchInstantCommands.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class InstantCommandDialog extends GridPane {

	private final ControllerController controller;
	@FXML
	private TextField commandTextField;
	@FXML
	private TextField tagTextField;
	@FXML
	private TreeView<String> treeView;
	/**
	 * Links each node's checkbox to its node so that launchInstantCommands can turn checked boxes
	 * back into node ids; the root item is never added, so it is never sent.
	 */
	private Map<CheckBoxTreeItem<String>, FXRspecNode> nodesMap = new HashMap<>();

	private final Dialog<ButtonType> dialog;

	private InstantCommandDialog(Window parentWindow, ControllerController controller, List<FXRspecNode> nodes)
	{
		this.controller = controller;
        FXMLUtil.injectFXML(this);

		// initialize treeview
		CheckBoxTreeItem<String> rootItem = new CheckBoxTreeItem<>("Your experiment");
		rootItem.setExpanded(true);
		treeView.setRoot(rootItem);
		treeView.setEditable(false);
		treeView.setCellFactory(CheckBoxTreeCell.forTreeView());

		for (FXRspecNode n : nodes){
			CheckBoxTreeItem<String> cb = new CheckBoxTreeItem<>(n.getClientId());
			rootItem.getChildren().add(cb);
			nodesMap.put(cb, n);
		}

		// Pre-fills a tag from the model's instant command counter, so the user can press Enter
		// without typing one.
		tagTextField.setText("Instant command " + controller.getModel().nextInstantCommandNumber());

		// Enter anywhere in the pane acts as the OK button.
		this.setOnKeyPressed((KeyEvent keyEvent) -> {
			if (keyEvent.getCode() == KeyCode.ENTER){
				fireOkButton();
				keyEvent.consume();
			}
		});
		// Deferred so focus is requested after the dialog is shown; requesting focus on a node
		// that is not yet in a showing window has no effect.
		Platform.runLater(tagTextField::requestFocus);

		dialog = new Dialog<>();
		dialog.initOwner(parentWindow);
		dialog.setTitle("Instant command");
		dialog.setHeaderText("Execute a command instantly and off the record on the selected nodes");
		dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));
		dialog.getDialogPane().setContent(UIUtils.wrapWithDecorationPane(this));
		dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

		// Fires whenever the result changes, so the command runs exactly when the dialog closes
		// with OK; Cancel or closing the window never launches anything.
		dialog.resultProperty().addListener((InvalidationListener) observable -> {
            if (dialog.getResult() == ButtonType.OK){
                launchInstantCommands();
            }
        });

		// input validation
		ValidationSupport validationSupport = new ValidationSupport();
		validationSupport.registerValidator(tagTextField, Validator.createEmptyValidator("Tag is required!"));
		validationSupport.registerValidator(commandTextField, Validator.createEmptyValidator("Command is required!"));

		// A checkbox root is selected when all children are checked and indeterminate when only
		// some are, so either flag means at least one node is checked.
		BooleanBinding atLeastOneItemSelected = rootItem.selectedProperty().or(rootItem.indeterminateProperty());

		Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
		okButton.disableProperty().bind(validationSupport.invalidProperty().or(atLeastOneItemSelected.not()));
	}

	public static void showSimpleInstantCommandDialog(Window parentWindow, ControllerController controller, List<FXRspecNode> nodes){
		new InstantCommandDialog(parentWindow, controller,nodes).showDialog();
	}

	private void showDialog(){
		dialog.show();
	}

	/**
	 * Firing the real button means Enter obeys the same disable binding as a click and ends in the
	 * same result listener.
	 */
	private void fireOkButton(){
		// fire() does nothing while the button is disabled.
		((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
	}

	public void launchInstantCommands(){
		// Iterates a HashMap, so the ids come out in no fixed order, not in tree order.
		List<String> selectedNodes = nodesMap.entrySet().stream()
				.filter(entry -> entry.getKey().isSelected())
				.map(Map.Entry::getValue)
				.map(FXRspecNode::getUniqueId)
				.collect(Collectors.toList());
		// Holds because the OK button stays disabled until a node is checked.
		assert !selectedNodes.isEmpty();
		controller.instantCommand(tagTextField.getText(), commandTextField.getText(), selectedNodes);
	}
}
