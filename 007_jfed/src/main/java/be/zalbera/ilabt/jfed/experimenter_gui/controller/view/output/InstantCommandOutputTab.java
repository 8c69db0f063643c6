/*
 * Shows the live output of one instant command, with a stop button next to the text area. The
 * constructor titles the tab with the node id, cut at '@', and the tag, wires the listeners, then
 * lays out the output and the button in a grid. The stop button and closing the tab both ask the
 * controller to stop the command. When the command finishes, the finish listener logs it, disables
 * the stop button and removes all four listeners itself. An UNREGISTER event removes them as well.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class InstantCommandOutputTab extends Tab implements IControllerComponent {
    private final TextArea output;

    private ChangeListener<Boolean> startedListener;
    private ChangeListener<Boolean> finishedListener;
    private ChangeListener<String> outputListener;
    private ChangeListener<String> errListener;
    
    private final ExperimentCommand command;
    private final ControllerController controller;
    private final Button stopCommand;
    

    public InstantCommandOutputTab(ControllerController controller, ExperimentCommand command) {
        this.controller = controller;
        this.command = command;

        // Example: "pc1@testbed" yields the title prefix "pc1".
        String nodeUniqueId = command.getNodeUniqueID();
        if(nodeUniqueId.contains("@")) {
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }
        
        setText(nodeUniqueId+": "+command.getTag());
                
        // This is safe before output and stopCommand are assigned because adding a listener does
        // not invoke it; the lambdas read these fields only when a property later changes.
        initListeners();
        GridPane root = new GridPane();
        
        output = new TextArea();
        output.setEditable(false);
        output.setMaxWidth(Double.MAX_VALUE);
        root.add(output, 0, 0);
        // Create stop button
        stopCommand = new Button();
        stopCommand.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.STOP, Color.RED));
        root.add(stopCommand, 1, 0);
        // The button is disabled after one press, so it sends at most one stop request.
        stopCommand.setOnAction(event -> {
            controller.stopInstantCommand(command);
            stopCommand.setDisable(true);
        });

        // The constraint covers only column 0, the output column: minimum 100, preferred 200, and
        // it grows to take the free width. The button column keeps its natural size. The single
        // row has a minimum and preferred height of 100 and grows vertically.
        root.getColumnConstraints().add(new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true));
        root.getRowConstraints().add(new RowConstraints(100, 100, Double.MAX_VALUE, Priority.ALWAYS, VPos.TOP, true));
        this.setContent(root);
        this.setClosable(true);
        
        // Closing the tab sends a stop request even when the command has already finished or been
        // stopped.
        this.setOnClosed(t -> {
            controller.stopInstantCommand(command);
        });
        
        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));
    }

    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(date);
        return time;
    }
    
    private void initListeners() {
        startedListener = (ov, t, t1) -> {
            if(!command.isSkipped() && command.isStarted()) {
                output.appendText(getTime() + ":\t" + "Your command has has started.\n");
            }
        };
        command.getStartedProperty().addListener(startedListener);
        
        // Once the command finishes, every listener, including this one, is detached. Any result
        // or error change after that point is no longer shown, though appends already posted with
        // runLater still run.
        finishedListener = (ov, t, t1) -> {
            if(!command.isSkipped() && command.isFinished()) {
                output.appendText(getTime() + ":\t" + "Your command has finished.\n");
                 stopCommand.setDisable(true);
                command.getStartedProperty().removeListener(startedListener);
                command.getFinishedProperty().removeListener(finishedListener);
                command.getResultProperty().removeListener(outputListener);
                command.getErrorProperty().removeListener(errListener);
            }
        };
        command.getFinishedProperty().addListener(finishedListener);

        // Appends only the text added since the previous value. For example, old "x" and new "xyz"
        // append "yz"; an empty value is skipped.
        outputListener = (ov, t, t1) -> {
            if(!t1.equals("")) {
                Platform.runLater(() ->
                        output.appendText(getTime() + ":\t" + t1.substring(t.length())));
            }
        };
        command.getResultProperty().addListener(outputListener);

        errListener = (ov, t, t1) -> {
            if(!t1.equals("")) {
                Platform.runLater(() ->
                        output.appendText(getTime() + ": "+"ERROR"+"\t" + t1.substring(t.length())));
            }
        };
        command.getErrorProperty().addListener(errListener);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        // Any other event is ignored; this detaches the four listeners in case the command has not
        // yet finished.
        if(event == UpdateEvent.UNREGISTER) {
            command.getStartedProperty().removeListener(startedListener);
            command.getFinishedProperty().removeListener(finishedListener);
            command.getResultProperty().removeListener(outputListener);
            command.getErrorProperty().removeListener(errListener);
        }
    }
}
