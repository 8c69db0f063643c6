/*
 * Shows the live output of a command started on demand, with a stop button beside the text area.
 * The constructor registers four property listeners and lays out the text area and button in a
 * grid. It wires both the button and the closing of the tab to ask the controller to stop the
 * command. When the command reports it has finished, the finished listener disables the button and
 * detaches all four listeners; an UNREGISTER event also detaches them.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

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

public class InstantCommandOutputTab extends Tab implements TimelineComponent {

    private final TextArea output;
    /**
     * These fields are not final because initListeners assigns them. The finished listener needs
     * all four to remove itself and the others.
     */
    private ChangeListener<Boolean> startedListener;
    private ChangeListener<Boolean> finishedListener;
    private ChangeListener<String> outputListener;
    private ChangeListener<String> errListener;

    private final ExperimentCommand command;
    private final TimelineController controller;

    private final Button stopCommand;

    public InstantCommandOutputTab(TimelineController controller, ExperimentCommand command){
        this.controller = controller;
        this.command = command;

        String nodeUniqueId = command.getNodeUniqueID();
        // The title keeps only the text before the first '@', so node0@site with tag run becomes
        // node0: run.
        if( nodeUniqueId.contains("@")){
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }
        this.setText(nodeUniqueId + ": " + command.getTag());
        // This is called before output and stopCommand are assigned. The listeners read those
        // fields only when they fire.
        initListeners();

        GridPane root = new GridPane();
        this.output = new TextArea();
        output.setEditable(false);
        output.setMaxWidth(Double.MAX_VALUE);
        root.add(output, 0, 0);

        this.stopCommand = new Button();
        stopCommand.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.STOP, Color.RED));
        root.add(stopCommand, 1, 0);

        stopCommand.setOnAction(event -> {
            controller.stopInstantCommand(command);
            // Disabling the button after the stop request keeps it from sending the request again
            // for the same command.
            stopCommand.setDisable(true);
        });

        // Only column 0, which holds the text area, gets constraints: minimum 100, preferred 200,
        // unbounded maximum, always grows and fills. The button in column 1 keeps its own size.
        root.getColumnConstraints().add(new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true));
        root.getRowConstraints().add(new RowConstraints(100, 100, Double.MAX_VALUE, Priority.ALWAYS, VPos.TOP, true));

        this.setContent(root);
        this.setClosable(true);
        // Closing the tab also requests a stop of the command, and the call is made even if the
        // command has already finished.
        this.setOnClosed(t -> {
            controller.stopInstantCommand(command);
        });

        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));
    }

    private String getTime(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    private void initListeners(){
        startedListener = (observable, oldValue, newValue) -> {
            if(!command.isSkipped() && command.isStarted())
                output.appendText(getTime() +":\tYour command has started.\n");
        };
        command.getStartedProperty().addListener(startedListener);
        finishedListener = (observable, oldValue, newValue) -> {
            // Once the command finishes, the tab stops following it. The button is disabled and
            // every listener, including this one, is removed, so later property changes no longer
            // reach the text area.
            if(!command.isSkipped() && command.isFinished()){
                output.appendText(getTime() +":\tYour command has finished.\n");
                stopCommand.setDisable(true);
                command.getStartedProperty().removeListener(startedListener);
                command.getFinishedProperty().removeListener(finishedListener);
                command.getResultProperty().removeListener(outputListener);
                command.getErrorProperty().removeListener(errListener);
            }
        };
        command.getFinishedProperty().addListener(finishedListener);
        outputListener = (observable, oldValue, newValue) -> {
            if(!Objects.equals(newValue, ""))
                Platform.runLater(() -> {
                    // Only the part past the old value is appended, so "ab" to "abcd" writes "cd".
                    // Empty values are skipped, and the append runs on the JavaFX application
                    // thread.
                    output.appendText(getTime() + ":\t" +newValue.substring(oldValue.length()));
                });
        };
        command.getResultProperty().addListener(outputListener);
        errListener = (observable, oldValue, newValue) -> {
            if(!Objects.equals(newValue, "")){
                Platform.runLater(() -> {
                    output.appendText(getTime() + ": ERROR\t" + newValue.substring(oldValue.length()));
                });
            }
        };
        command.getErrorProperty().addListener(errListener);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        if(event == UpdateEvent.UNREGISTER){
            command.getStartedProperty().removeListener(startedListener);
            command.getFinishedProperty().removeListener(finishedListener);
            command.getResultProperty().removeListener(outputListener);
            command.getErrorProperty().removeListener(errListener);
        }
    }
}
