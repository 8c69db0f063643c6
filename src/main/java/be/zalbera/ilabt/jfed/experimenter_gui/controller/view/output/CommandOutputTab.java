/*
 * Shows the running log of a single command in its own tab, with no stop control and no controller
 * link. Four listeners on the command's started, finished, result and error properties append
 * timestamped lines to a read-only text area. They are final fields set in the constructor and
 * stay attached until unregister is called. The class does not implement the update-event
 * interface, so no event detaches them.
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

public class CommandOutputTab extends Tab{
    private final ExperimentCommand command;
    private final TextArea output;
    private final ChangeListener<Boolean> startedListener;
    private final ChangeListener<Boolean> finishedListener;
    private final ChangeListener<String> outputListener;
    private final ChangeListener<String> errListener;

    public CommandOutputTab(ExperimentCommand c) {
        this.command = c;
        // The title keeps only the part before the first '@': n1@x becomes "n1: " plus the tag,
        // and an id without '@' is kept whole.
        String nodeUniqueId = c.getNodeUniqueID();
        if (nodeUniqueId.contains("@")) {
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }
        setText(nodeUniqueId + ": " + c.getTag());

        output = new TextArea();
        output.setEditable(false);
        setContent(output);

        // A green terminal glyph marks the tab.
        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TERMINAL, Color.rgb(120, 255, 120)));

        startedListener = (observable, oldValue, newValue) -> {
            // A skipped command logs nothing, even if it is also flagged as started.
            if (!command.isSkipped() && command.isStarted()) {
                output.appendText(getTime() + ":\t" + "Your command has started.\n");
            }
        };
        command.getStartedProperty().addListener(startedListener);

        finishedListener = (observable, oldValue, newValue) -> {
            if (!command.isSkipped() && command.isFinished()) {
                output.appendText(getTime() + ":\t" + "Your command has finished.\n");
            }
        };
        command.getFinishedProperty().addListener(finishedListener);

        // Only the newly appended part of the output is shown
        outputListener = (observable, oldValue, newValue) -> {
            // An empty value is ignored. Otherwise old "" and new "ok\n" appends "ok\n", with the
            // append deferred to the JavaFX application thread. The new text is expected to begin
            // with the old one.
            if(!newValue.equals("")) {
                Platform.runLater(() -> output.appendText(getTime() + ":\t" + newValue.substring(oldValue.length())));
            }
        };
        command.getResultProperty().addListener(outputListener);

        errListener = (observable, oldValue, newValue) -> {
            if(!newValue.equals("")) {
                // Error output uses the same suffix rule, with ERROR after the time.
                Platform.runLater(() -> output.appendText(getTime() + ": ERROR\t" + newValue.substring(oldValue.length())));
            }
        };
        command.getErrorProperty().addListener(errListener);
    }

    /**
     * A new formatter on each call returns the current time as HH:mm:ss, for example 16:02:30.
     */
    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Removes the exact listener instances held in the fields; calling it a second time changes
     * nothing.
     */
    public void unregister() {
        command.getStartedProperty().removeListener(startedListener);
        command.getFinishedProperty().removeListener(finishedListener);
        command.getResultProperty().removeListener(outputListener);
        command.getErrorProperty().removeListener(errListener);
    }
}
