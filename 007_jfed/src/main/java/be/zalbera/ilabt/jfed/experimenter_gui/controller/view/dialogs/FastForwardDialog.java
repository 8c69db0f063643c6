/*
 * Lets the user enter a target time and pick one of the experiment's barrier segments, then hands
 * both to the controller's setElapsedTime. The static entry point builds the pane. The pane loads
 * its own FXML with itself as root and controller, adds one radio button per barrier segment to a
 * shared toggle group, and wraps itself in a ControlsFX dialog. The OK button and the Enter key
 * both go through onOKAction. That method reports the choice, records OK as the dialog result and
 * hides the dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.TimeTextField;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastForwardDialog extends GridPane {

    // Attributes -----------------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(AddCommandDialog.class);

    private static final String FAST_FORWARD_FXML = "FastForwardDialog.fxml";
    private final ControllerController controller;

    @FXML
    private TimeTextField fastForwardTextField;
    @FXML
    private VBox radioContainer;

    /**
     * Maps each radio button back to its segment, so the toggle selected in group can be turned
     * into the segment passed to the controller; it is filled only in the constructor.
     */
    private final Map<RadioButton, ExperimentBarrierSegment> segments = new HashMap<>();
    private final ToggleGroup group = new ToggleGroup();
    
    private final Dialog dialog;
    private final DialogAction fastforwardAction;

    // Private constructor --------------------------------------------------------------

    private FastForwardDialog(ControllerController controller, Timestamp startingTime) {
        this.controller = controller;

        // The FXML is resolved relative to this class's package. load() injects the @FXML fields,
        // so fastForwardTextField and radioContainer are null before this call and usable after
        // it. An IOException is rethrown unchecked, so construction fails instead of yielding a
        // half-built pane.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FAST_FORWARD_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // The field starts at the time the caller passes in, in the text form produced by
        // Timestamp.toString.
        fastForwardTextField.setTime(startingTime.toString());
        // Enter pressed anywhere inside the pane confirms just as OK does; consuming the event
        // keeps it from reaching other handlers as well.
        setOnKeyPressed((keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                onOKAction();
                keyEvent.consume();
            }
        });

        for(ExperimentBarrierSegment b: controller.getModel().getCommandModelRspec().getBarrierSegments()) {
            RadioButton rb = new RadioButton(b.getTag());
            rb.setToggleGroup(group);
            radioContainer.getChildren().add(rb);
            segments.put(rb, b);
        }

        // Preselects the first segment so a selection exists before OK is pressed. This assumes
        // the first child of radioContainer is the first button added above and that the model has
        // at least one barrier segment; with none, get(0) throws.
        group.selectToggle((RadioButton) radioContainer.getChildren().get(0));
        
        // Build the dialog
        dialog = new Dialog(null, "Fast Forward");
        dialog.setMasthead("Jump to a specific time of the experiment");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CLOCK_ALT, Color.BLACK));

        dialog.setContent(this);

        fastforwardAction = new DialogAction(
                "OK", ButtonBar.ButtonType.OK_DONE, false, false, true, actionEvent -> {
            onOKAction();
        });
        dialog.getActions().setAll(
                fastforwardAction,
                Dialog.ACTION_CANCEL);

    }

    // Private methods ------------------------------------------------------------------

    private void onOKAction() {
        // The lookup succeeds because the selected toggle is one of the RadioButton keys put into
        // segments in the constructor.
        controller.setElapsedTime(fastForwardTextField.toMillis(), segments.get(group.getSelectedToggle()));
        // Setting the result before hiding makes the dialog report OK rather than a cancel,
        // including on the Enter-key path, which never touches the button.
        dialog.setResult(fastforwardAction);
        dialog.hide();
    }

    // Public static methods ------------------------------------------------------------

    public static void showSimpleFastForwardDialog(ControllerController controller, Timestamp startingTime) {
        FastForwardDialog dialog = new FastForwardDialog(controller, startingTime);
        dialog.showDialog();
    }
    
    // Private methods ------------------------------------------------------------------

    private void showDialog() {
        dialog.show();
    }

}
