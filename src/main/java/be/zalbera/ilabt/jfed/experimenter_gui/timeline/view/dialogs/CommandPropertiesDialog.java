/*
 * Lets the user edit one timeline command in a dialog that does not block the caller. The
 * constructor copies the command's tag, command text and start time into FXML-injected fields. It
 * builds an OK/Cancel dialog whose OK button is enabled only while the tag and command fields are
 * non-empty. When the result becomes OK, onOKAction builds a replacement ExperimentCommand from
 * the fields and passes the old and new commands to the controller's updateCommand. Callers use
 * showSimplePropertiesDialog, which constructs the dialog and shows it in one step.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimeTextField;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.GraphicValidationDecoration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandPropertiesDialog extends GridPane {
    private final static Logger LOG = LoggerFactory.getLogger(CommandPropertiesDialog.class);
    private final TimelineController controller;
    private final ExperimentCommand command;
    @FXML
    private TextField commandTextField;
    @FXML
    private TimeTextField startTextField;
    @FXML
    private Button okButton;
    @FXML
    private TextField tagTextField;
    private final Dialog<ButtonType> dialog;

    private CommandPropertiesDialog(
            Window parent,
            TimelineController controller,
            ExperimentCommand command
    ) {
        this.controller = controller;
        this.command = command;
        // Must run before the field reads below, because the @FXML fields stay null until the FXML
        // has been injected into this pane.
        FXMLUtil.injectFXML(this);
        tagTextField.setText(command.getTag());
        commandTextField.setText(command.getCommand());
        // The start time goes into the field as text, and onOKAction reads it back as milliseconds
        // through toMillis.
        startTextField.setTime(command.getStartingTime().toString());

        dialog = new Dialog<>();
        dialog.initOwner(parent);
        dialog.setTitle(String.format("Properties of %s", command.getTag()));
        dialog.setHeaderText(dialog.getTitle());
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PENCIL, Color.BLACK));
        dialog.getDialogPane().setContent(UIUtils.wrapWithDecorationPane(this));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // The listener runs when the result changes, so only closing with OK triggers the update,
        // and Cancel leaves the command untouched.
        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == ButtonType.OK)
                onOKAction();
        });
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(tagTextField, Validator.createEmptyValidator("Tag is a required field!"));
        validationSupport.registerValidator(commandTextField, Validator.createEmptyValidator("Command is a required field!"));
        validationSupport.setValidationDecorator(new GraphicValidationDecoration());
        // disable the okButton when the validation is invalid
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.disableProperty().bind(validationSupport.invalidProperty());

    }

    /**
     * Builds a new command instead of changing the old one, and keeps the node ID and barrier
     * segment order number unchanged. Objects.equals also copes with a null command text. Example:
     * if only the tag changes, a duration of 12.5 is kept as 12.5, but if the command text
     * changes, the duration becomes 0.0.
     */
    private void onOKAction() {
        Timestamp newDuration;
        if (!Objects.equals(command.getCommand(), commandTextField.getText()))
            newDuration = new Timestamp(0.0);
        else newDuration = command.getDuration();
        controller.updateCommand(command, new ExperimentCommand(
                tagTextField.getText(),
                command.getNodeUniqueID(),
                command.getBarrierSegmentOrderNumber(),
                commandTextField.getText(),
                new Timestamp(startTextField.toMillis()),
                newDuration
        ));
    }

    public static void showSimplePropertiesDialog(
            Window parent,
            TimelineController controller,
            ExperimentCommand command
    ) {
        CommandPropertiesDialog npd = new CommandPropertiesDialog(parent, controller, command);
        npd.showDialog();
    }

    private void showDialog() {
        this.dialog.show();
    }
}
