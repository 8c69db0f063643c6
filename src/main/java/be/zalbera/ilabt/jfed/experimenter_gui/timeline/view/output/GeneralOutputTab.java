/*
 * Keeps a single, non-closable timeline log. For every added command it records when the command
 * starts and finishes, and it also records general message text. On ADD_COMMAND it attaches two
 * listeners to the command and remembers them in maps keyed by the command. UNREGISTER walks those
 * maps to remove them again.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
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

public class GeneralOutputTab extends Tab implements TimelineComponent {

    /**
     * A single formatter is shared by all time stamps, giving hours, minutes and seconds in
     * 24-hour form.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private final TextArea output;

    private final Map<ExperimentCommand, ChangeListener<Boolean>> startedListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<Boolean>> finishedListeners = new HashMap<>();

    public GeneralOutputTab(){
        setText("Timeline log");
        setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.EXPAND));
        setClosable(false);
        output = new TextArea();
        output.setPrefHeight(100);
        output.setEditable(false);
        setContent(output);
    }

    private String getTime(){
        return TIME_FORMAT.format(new Date());
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        if(event == UpdateEvent.ADD_COMMAND){
            ExperimentCommand comm = (ExperimentCommand) o;
            ChangeListener<Boolean> startedListener = (observable, oldValue, newValue) -> {
                // Skipped commands produce no line. The full node unique id is printed, without
                // the '@' trimming that the command tabs apply.
                if(!comm.isSkipped() && comm.isStarted())
                    output.appendText(getTime() +"  " + comm.getNodeUniqueID()
                            + ": " + comm.getTag() + " has started.\n");
            };
            comm.getStartedProperty().addListener(startedListener);
            // The listener is stored per command so that UNREGISTER can remove this exact
            // instance.
            startedListeners.put(comm, startedListener);
            ChangeListener<Boolean> finishedListener = (observable, oldValue, newValue) -> {
                if(!comm.isSkipped() && comm.isFinished())
                    output.appendText(getTime() +"  " + comm.getNodeUniqueID()
                            + ": " + comm.getTag() + " has finished.\n");
            };
            comm.getFinishedProperty().addListener(finishedListener);
            finishedListeners.put(comm, finishedListener);
        }
        else if(event == UpdateEvent.UNREGISTER){
            for (ExperimentCommand c : startedListeners.keySet())
                c.getStartedProperty().removeListener(startedListeners.get(c));
            for (ExperimentCommand c : finishedListeners.keySet())
                c.getFinishedProperty().removeListener(finishedListeners.get(c));
        }
        else if(event == UpdateEvent.GENERAL_MESSAGE){
            // For GENERAL_MESSAGE the event object is the text itself, which is written with a
            // time stamp and a newline.
            String msg = (String) o;
            output.appendText(getTime() + "  " + msg + "\n");
        }
    }
}
