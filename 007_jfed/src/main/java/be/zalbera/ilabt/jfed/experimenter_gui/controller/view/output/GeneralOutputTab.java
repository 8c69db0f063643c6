/*
 * Keeps a timeline log shared across the whole experiment in a single read-only text area, driven
 * through update calls from the controller side. ADD_COMMAND attaches start and finish listeners
 * to a command and stores them per command in two maps. UNREGISTER walks those maps to detach
 * every stored listener. GENERAL_MESSAGE appends a timestamped free-text line. The tab cannot be
 * closed by the user.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Tab which shows the timeline log of the experiment: when commands start and finish, and general messages.
 * 
 * @see CommandOutputTab
 */
public class GeneralOutputTab extends Tab implements IControllerComponent{
    
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    
    private final TextArea output;
    
    /**
     * Keyed by command so that each listener added in update can later be found and removed when
     * UNREGISTER arrives.
     */
    private Map<ExperimentCommand, ChangeListener<Boolean>> startedListeners = new HashMap<>();
    private Map<ExperimentCommand, ChangeListener<Boolean>> finishedListeners = new HashMap<>();

    public GeneralOutputTab() {
        setText("Timeline log");
        setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.EXPAND));
        setClosable(false);
        output = new TextArea();
        output.setPrefHeight(100);
        output.setEditable(false);
        
        this.setContent(output);
    }
    
    private String getTime() {
        return TIME_FORMAT.format(new Date());
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        
        // For this event the payload must be an ExperimentCommand; any other type fails the cast.
        if(event == UpdateEvent.ADD_COMMAND) {
            ExperimentCommand comm = (ExperimentCommand) o;
            // Each line names the node id in full, without cutting at '@', and the command's tag.
            // Skipped commands and changes back to false produce no line.
            ChangeListener<Boolean> startedListener = (ov, t, t1) -> {
                if(!comm.isSkipped() && comm.isStarted()) {
                    output.appendText(getTime() + "  " + comm.getNodeUniqueID() + ": " + comm.getTag()+ " has started.\n");
                }
            };
            comm.getStartedProperty().addListener(startedListener);
            startedListeners.put(comm, startedListener);
            
            ChangeListener<Boolean> finishedListener = (ov, t, t1) -> {
                if(!comm.isSkipped() && comm.isFinished()) {
                    output.appendText(getTime() + "  " + comm.getNodeUniqueID() + ": " + comm.getTag()+ " has finished.\n");
                }
            };
            comm.getFinishedProperty().addListener(finishedListener);
            finishedListeners.put(comm, finishedListener);
            
        } else if(event == UpdateEvent.UNREGISTER) {
            // Detaches every stored listener. The maps themselves are left as they are.
            for (ExperimentCommand c : startedListeners.keySet()) {
                c.getStartedProperty().removeListener(startedListeners.get(c));
            }
            for (ExperimentCommand c : finishedListeners.keySet()) {
                c.getFinishedProperty().removeListener(finishedListeners.get(c));
            }
        } else if(event == UpdateEvent.GENERAL_MESSAGE) {
            // For this event the payload must be a String, which is logged as one line after the
            // time.
            String msg = (String) o;
            output.appendText(getTime() + "  " + msg + "\n");
        }
    }
}
