/*
 * Shows the running log of one experiment command in a read-only text area, titled with the node
 * name and command tag. The constructor attaches four listeners to the command's started,
 * finished, result and error properties, and each one appends a time-stamped line. unregister
 * removes those same four instances.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class CommandOutputTab extends Tab {

    private final ExperimentCommand command;
    private final TextArea output;
    /**
     * Listener instances are kept in fields so that unregister can pass the exact objects that
     * were added.
     */
    private final ChangeListener<Boolean> startedListener;
    private final ChangeListener<Boolean> finishedListener;
    private final ChangeListener<String> outputListener;
    private final ChangeListener<String> errListener;

    public CommandOutputTab(ExperimentCommand c){
        command = c;
        String nodeUniqueId = c.getNodeUniqueID();
        // Only the part before the first '@' goes into the title, so an id of node0@site with tag
        // run gives the title node0: run.
        if( nodeUniqueId.contains("@")){
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }

        setText(nodeUniqueId + ": " + c.getTag());
        output = new TextArea();
        output.setEditable(false);
        setContent(output);

        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TERMINAL, Color.rgb(120,255,120)));

        startedListener = (observable, oldValue, newValue) -> {
            // Skipped commands log nothing. The flag is read from the command rather than from
            // newValue, so the line appears only once the command reports itself started.
            if(!command.isSkipped() && command.isStarted())
                output.appendText(getTime() +":\tYour command has started.\n");
        };
        command.getStartedProperty().addListener(startedListener);
        finishedListener = (observable, oldValue, newValue) -> {
            if(!command.isSkipped() && command.isFinished())
                output.appendText(getTime() +":\tYour command has finished.\n");
        };
        command.getFinishedProperty().addListener(finishedListener);
        outputListener = (observable, oldValue, newValue) -> {
            // Only the new suffix is appended: going from "ab" to "abcd" writes "cd", so this
            // expects the result to grow by appending. An empty new value writes nothing.
            if(!Objects.equals(newValue, ""))
                Platform.runLater(() -> {
                    // The append runs on the JavaFX application thread rather than on the thread
                    // that changed the property.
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

    private String getTime(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    public void unregister(){
        this.command.getStartedProperty().removeListener(startedListener);
        this.command.getFinishedProperty().removeListener(finishedListener);
        this.command.getResultProperty().removeListener(outputListener);
        this.command.getErrorProperty().removeListener(errListener);
    }

}
