/*
 * Gives one tab per node, titled with the node's client id and shown with a 16-pixel node icon. It
 * logs start, finish, output and error lines for each command added through ADD_COMMAND whose node
 * unique id equals that title. The four listeners for each matching command are stored in four
 * maps keyed by command, and unregister walks all four maps to detach them. update ignores every
 * other event, including UNREGISTER, so detaching happens only when unregister is called directly.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.IControllerComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.UpdateEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

public class NodeOutputTab extends Tab implements IControllerComponent {
    private final TextArea output;
    private final Map<ExperimentCommand, ChangeListener<Boolean>> startedListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<Boolean>> finishedListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<String>> outputListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<String>> errListeners = new HashMap<>();
    private final ImageUtil imageUtil;

    public NodeOutputTab(FXRspecNode n, ImageUtil imageUtil) {
        this.imageUtil = imageUtil;

        setText(n.getClientId());

        output = new TextArea();
        output.setEditable(false);
        setContent(output);

        // The image is requested at X_SMALL and then forced to 16×16 pixels whatever its source
        // size.
        ImageView icon = new ImageView(this.imageUtil.getRspecNodeImage(n, ImageSize.X_SMALL));
        icon.setFitHeight(16);
        icon.setFitWidth(16);

        setGraphic(icon);
    }

    private String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        if (event == UpdateEvent.ADD_COMMAND) {
            ExperimentCommand command = (ExperimentCommand) o;

            // Only follow commands that run on this tab's node
            if (command.getNodeUniqueID().equals(this.getText())) {
                ChangeListener<Boolean> startedListener = (observable, oldValue, newValue) -> {
                    if (!command.isSkipped() && command.isStarted()) {
                        // Each line carries the command tag, because every command on this node
                        // writes into the same text area.
                        output.appendText(getTime() + " " + command.getTag() + ":\t" + "Your command has started.\n");
                    }
                };
                command.getStartedProperty().addListener(startedListener);
                // A repeated ADD_COMMAND for the same command attaches a second set of listeners
                // and overwrites the map entries.
                startedListeners.put(command, startedListener);

                ChangeListener<Boolean> finishedListener = (observable, oldValue, newValue) -> {
                    if (!command.isSkipped() && command.isFinished()) {
                        output.appendText(getTime() + " " + command.getTag() + ":\t" + "Your command has finished.\n");
                    }
                };
                command.getFinishedProperty().addListener(finishedListener);
                finishedListeners.put(command, finishedListener);

                // The suffix past the old value is appended, so old "x" and new "xy\n" adds "y\n".
                // Empty values are skipped, and the append runs later on the JavaFX application
                // thread.
                ChangeListener<String> outputListener = (observable, oldValue, newValue) -> {
                    if (!newValue.equals("")) {
                        Platform.runLater(() -> output.appendText(getTime() + " " + command.getTag() + ":\t" + newValue.substring(oldValue.length())));
                    }
                };
                command.getResultProperty().addListener(outputListener);
                outputListeners.put(command, outputListener);

                // Error text uses the same suffix rule, with ERROR after the tag.
                ChangeListener<String> errListener = (observable, oldValue, newValue) -> {
                    if (!newValue.equals("")) {
                        Platform.runLater(() -> output.appendText(getTime() + " " + command.getTag() + ": ERROR\t" + newValue.substring(oldValue.length())));
                    }
                };
                command.getErrorProperty().addListener(errListener);
                errListeners.put(command, errListener);
            }
        }
    }

    /**
     * The maps are not cleared, so a second call just repeats removals that JavaFX treats as
     * no-ops.
     */
    public void unregister() {
        for (ExperimentCommand c : startedListeners.keySet()) {
            c.getStartedProperty().removeListener(startedListeners.get(c));
        }
        for (ExperimentCommand c : finishedListeners.keySet()) {
            c.getFinishedProperty().removeListener(finishedListeners.get(c));
        }
        for (ExperimentCommand c : outputListeners.keySet()) {
            c.getResultProperty().removeListener(outputListeners.get(c));
        }
        for (ExperimentCommand c : errListeners.keySet()) {
            c.getErrorProperty().removeListener(errListeners.get(c));
        }
    }
}
