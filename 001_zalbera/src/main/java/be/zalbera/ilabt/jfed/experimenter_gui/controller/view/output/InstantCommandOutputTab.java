/*
 * Builds a closable tab that follows one command run on demand. A read-only text area logs the
 * command's start, finish, standard output and error output, and a red stop button beside it asks
 * the controller to stop the command. The four listeners are kept in fields, so they can be
 * detached either by the finish listener itself or by an UNREGISTER event. Closing the tab also
 * asks the controller to stop the command, whether or not it has already finished.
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
        // Everything from the first '@' on is dropped from the title, so an id n1@x gives the
        // title "n1: " plus the tag; an id without '@' is used whole.
        String nodeUniqueId = command.getNodeUniqueID();
        if (nodeUniqueId.contains("@")) {
            nodeUniqueId = nodeUniqueId.substring(0, nodeUniqueId.indexOf('@'));
        }
        setText(nodeUniqueId + ": " + command.getTag());

        // The listeners are registered before output and stopCommand are assigned, but they only
        // read those fields when a property changes after construction.
        initListeners();

        GridPane root = new GridPane();

        output = new TextArea();
        output.setEditable(false);
        output.setMaxWidth(Double.MAX_VALUE);
        root.add(output, 0, 0);

        stopCommand = new Button();
        stopCommand.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.STOP, Color.RED));
        root.add(stopCommand, 1, 0);
        // Pressing the button disables it, so this control sends at most one stop request; the
        // close handler can still send another.
        stopCommand.setOnAction(event -> {
            controller.stopInstantCommand(command);
            stopCommand.setDisable(true);
        });
        // Only the first column, the text area, gets these constraints: at least 100 wide,
        // preferring 200, and taking all spare width. The button column keeps default sizing.
        root.getColumnConstraints().add(new ColumnConstraints(100, 200, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true));
        // The single row is at least 100 high, grows with the tab, and aligns its cells to the
        // top.
        root.getRowConstraints().add(new RowConstraints(100, 100, Double.MAX_VALUE, Priority.ALWAYS, VPos.TOP, true));

        setContent(root);

        setClosable(true);
        setOnClosed(t -> controller.stopInstantCommand(command));

        setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.BOLT, Color.YELLOW));
    }

    /**
     * Creates a fresh formatter on each call and returns the current time as HH:mm:ss, for example
     * 09:41:07.
     */
    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    private void initListeners() {
        startedListener = (observable, oldValue, newValue) -> {
            if (!command.isSkipped() && command.isStarted()) {
                output.appendText(getTime() + ":\t" + "Your command has has started.\n");
            }
        };
        command.getStartedProperty().addListener(startedListener);

        // Once finished, the command can no longer be stopped and all listeners are detached
        finishedListener = (observable, oldValue, newValue) -> {
            if (!command.isSkipped() && command.isFinished()) {
                output.appendText(getTime() + ":\t" + "Your command has finished.\n");
                stopCommand.setDisable(true);
                // The finish listener also removes itself; the field is read when the lambda runs,
                // so by then it holds this very listener.
                command.getStartedProperty().removeListener(startedListener);
                command.getFinishedProperty().removeListener(finishedListener);
                command.getResultProperty().removeListener(outputListener);
                command.getErrorProperty().removeListener(errListener);
            }
        };
        command.getFinishedProperty().addListener(finishedListener);

        // The result property holds the whole accumulated text, so only the part past the old
        // value is appended: old "ab" and new "abcd" add "cd". An empty new value is ignored. The
        // new text is expected to begin with the old one, and the append is deferred to the JavaFX
        // application thread with Platform.runLater.
        outputListener = (observable, oldValue, newValue) -> {
            if(!newValue.equals("")) {
                Platform.runLater(() -> output.appendText(getTime() + ":\t" + newValue.substring(oldValue.length())));
            }
        };
        command.getResultProperty().addListener(outputListener);

        // Error text uses the same suffix logic, marked with ERROR after the time.
        errListener = (observable, oldValue, newValue) -> {
            if(!newValue.equals("")) {
                Platform.runLater(() -> output.appendText(getTime() + ": ERROR\t" + newValue.substring(oldValue.length())));
            }
        };
        command.getErrorProperty().addListener(errListener);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        // Removing listeners that the finish listener already detached is a no-op in JavaFX, so
        // this works both before and after the command finishes.
        if (event == UpdateEvent.UNREGISTER) {
            command.getStartedProperty().removeListener(startedListener);
            command.getFinishedProperty().removeListener(finishedListener);
            command.getResultProperty().removeListener(outputListener);
            command.getErrorProperty().removeListener(errListener);
        }
    }
}
