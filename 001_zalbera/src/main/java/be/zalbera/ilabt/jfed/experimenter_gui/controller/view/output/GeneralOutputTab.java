/*
 * Shows one read-only timeline log for the whole experiment. It holds a start line and a finish
 * line for every command announced through an ADD_COMMAND event, plus free-text lines from
 * GENERAL_MESSAGE events, each prefixed with the wall-clock time. For every added command, update
 * attaches two listeners to the command's started and finished properties. It records them in two
 * maps keyed by command, so that a later UNREGISTER event can hand the same listener instances
 * back to removeListener.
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

public class GeneralOutputTab extends Tab implements IControllerComponent {
    /**
     * One formatter is shared by every instance and call, and gives 24-hour times such as
     * 14:05:09.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private final TextArea output;
    /**
     * A second ADD_COMMAND for the same command attaches another listener and replaces its entry
     * here, so only the latest listener stays reachable for removal.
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
        setContent(output);
    }

    private String getTime() {
        return TIME_FORMAT.format(new Date());
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        if (event == UpdateEvent.ADD_COMMAND) {
            ExperimentCommand comm = (ExperimentCommand) o;
            ChangeListener<Boolean> startedListener = (observable, oldValue, newValue) -> {
                // Skipped commands log nothing; the state is re-read from the command instead of
                // taken from newValue.
                if(!comm.isSkipped() && comm.isStarted()) {
                    output.appendText(getTime() + "  " + comm.getNodeUniqueID() + ": " + comm.getTag() + " has started.\n");
                }
            };
            comm.getStartedProperty().addListener(startedListener);
            startedListeners.put(comm, startedListener);

            ChangeListener<Boolean> finishedListener = (observable, oldValue, newValue) -> {
                if(!comm.isSkipped() && comm.isFinished()) {
                    output.appendText(getTime() + "  " + comm.getNodeUniqueID() + ": " + comm.getTag() + " has finished.\n");
                }
            };
            comm.getFinishedProperty().addListener(finishedListener);
            finishedListeners.put(comm, finishedListener);
        } else if(event == UpdateEvent.UNREGISTER) {
            // Detaching walks the stored maps; their entries stay in place afterwards.
            for(ExperimentCommand c : startedListeners.keySet()) {
                c.getStartedProperty().removeListener(startedListeners.get(c));
            }
            for(ExperimentCommand c : finishedListeners.keySet()) {
                c.getFinishedProperty().removeListener(finishedListeners.get(c));
            }
        } else if(event == UpdateEvent.GENERAL_MESSAGE) {
            // For GENERAL_MESSAGE the event object is the message text itself and is cast straight
            // to String.
            String msg = (String) o;
            output.appendText(getTime() + "  " + msg + "\n");
        }
    }
}
