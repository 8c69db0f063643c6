/*
 * Asks for a time and a barrier segment and, on OK, moves the timeline there through the
 * controller's setElapsedTime. The constructor fills the time field from the given starting time.
 * It adds one radio button per barrier segment of the command model, all in one toggle group, and
 * maps each button back to its segment so the result listener can resolve the selection.
 * showSimpleFastForwardDialog creates the dialog and shows it without waiting.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimeTextField;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;

public class FastForwardDialog extends GridPane {
    private final TimelineController controller;
    @FXML
    private TimeTextField fastForwardTextField;
    @FXML
    private VBox radioContainer;
    /**
     * Keyed by button identity, since Node does not override equals, so each button resolves to
     * exactly the segment it was created for.
     */
    private final Map<RadioButton, ExperimentBarrierSegment> segments = new HashMap<>();
    private final ToggleGroup group = new ToggleGroup();
    private final Dialog<ButtonType> dialog;

    private FastForwardDialog(
            Window parentWindow,
            TimelineController controller,
            Timestamp startingTime
    ) {
        this.controller = controller;
        FXMLUtil.injectFXML(this);
        fastForwardTextField.setTime(startingTime.toString());
        for (ExperimentBarrierSegment b : controller.getModel().getCommandModelRspec().getBarrierSegments()) {
            RadioButton rb = new RadioButton(b.getTag());
            rb.setToggleGroup(group);
            radioContainer.getChildren().add(rb);
            segments.put(rb, b);
        }
        // Select the first RadioButton
        group.selectToggle((RadioButton) radioContainer.getChildren().get(0));

        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setTitle("Fast Forward");
        dialog.setHeaderText("Jump to a specific time of the experiment");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.CLOCK_ALT, Color.BLACK));
        dialog.getDialogPane().setContent(this);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The time is read with toMillis at the moment the result turns to OK and is paired with
        // the segment behind the currently selected button.
        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == ButtonType.OK)
                controller.setElapsedTime(fastForwardTextField.toMillis(), segments.get(((RadioButton) group.getSelectedToggle())));
        });
    }

    public static void showSimpleFastForwardDialog(Window parentWindow, TimelineController controller, Timestamp startingTime) {
        FastForwardDialog dialog = new FastForwardDialog(parentWindow, controller, startingTime);
        dialog.showDialog();
    }

    private void showDialog() {
        this.dialog.show();
    }

}
