/*
 * Shows the live output of one command in its own tab. The tab title is the node id, cut at the
 * first '@', followed by the command's tag. The constructor attaches four listeners to the
 * command's properties. Two log start and finish with a timestamp, and two append each newly added
 * piece of standard and error output. unregister detaches exactly these four listeners, so it
 * should be called once the tab is no longer needed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.output;

import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * This class shows the output of a command which has been ran 
 */
public class CommandOutputTab  extends Tab {
    
    private final TextArea output;
    
    private final ExperimentCommand command;
    private final ChangeListener<Boolean> startedListener;
    private final ChangeListener<Boolean> finishedListener;
    private final ChangeListener<String> outputListener;
    private final ChangeListener<String> errListener;
    
    public CommandOutputTab(ExperimentCommand c) {
        this.command = c;

        String nodeUniqueId = c.getNodeUniqueID();
        if(nodeUniqueId.contains("@")) {
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }
        
        setText(nodeUniqueId+": "+c.getTag());
        
        output = new TextArea();
        output.setEditable(false);
        
        this.setContent(output);
        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TERMINAL, Color.rgb(120, 255, 120)));
        
        // The listener runs on any change of the property and then checks the command's current
        // state. It writes nothing for skipped commands, and nothing when the property turns
        // false.
        startedListener = (ov, t, t1) -> {
            if(!command.isSkipped() && command.isStarted()) {
                output.appendText(getTime() + ":\t" + "Your command has started.\n");
            }
        };
        command.getStartedProperty().addListener(startedListener);
        
        finishedListener = (ov, t, t1) -> {
            if(!command.isSkipped() && command.isFinished()) {
                output.appendText(getTime() + ":\t" + "Your command has finished.\n");
            }
        };
        command.getFinishedProperty().addListener(finishedListener);

        // The result property holds the full output so far, so only the suffix past the old length
        // is appended. For example, old "ab" and new "abcd" append "cd". An empty new value is
        // ignored, and the append is posted to the FX thread.
        outputListener = (ov, t, t1) -> {
            if(!t1.equals("")) {
                Platform.runLater(() -> 
                        output.appendText(getTime() + ":\t" + t1.substring(t.length())));
            }
        };
        command.getResultProperty().addListener(outputListener);

        // Same suffix logic as for normal output, with each piece marked ERROR after its
        // timestamp.
        errListener = (ov, t, t1) -> {
            if(!t1.equals("")) {
                Platform.runLater(() -> 
                        output.appendText(getTime() + ": "+"ERROR"+"\t" + t1.substring(t.length())));
            }
        };
        command.getErrorProperty().addListener(errListener);
    }
    
    /**
     * A new formatter is built on every call, giving the local wall-clock time as hours, minutes
     * and seconds.
     */
    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(date);
        return time;
    }
    
    /**
     * Removes the same listener instances added in the constructor; the stored references are what
     * make removal possible.
     */
    public void unregister() {
        command.getStartedProperty().removeListener(startedListener);
        command.getFinishedProperty().removeListener(finishedListener);
        command.getResultProperty().removeListener(outputListener);
        command.getErrorProperty().removeListener(errListener);
    }
}
