/*
 * Collects the output of all commands that belong to one node in a single read-only text area,
 * titled with the node's client id and showing its icon. Each ADD_COMMAND event whose command's
 * node unique id equals that title attaches four listeners. Their lines are prefixed with the
 * command tag so that interleaved commands stay apart. The listeners are kept in four maps keyed
 * by command so that unregister can remove each one from the property it was added to.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

public class NodeOutputTab extends Tab implements TimelineComponent {

    private final TextArea output;
    /**
     * There is one map per property, and each entry is the listener instance added for that
     * command.
     */
    private final Map<ExperimentCommand, ChangeListener<Boolean>> startedListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<Boolean>> finishedListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<String>> outputListeners = new HashMap<>();
    private final Map<ExperimentCommand, ChangeListener<String>> errListeners = new HashMap<>();

    private final ImageUtil imageUtil;

    public NodeOutputTab(FXRspecNode n, ImageUtil imageUtil){
        this.imageUtil = imageUtil;

        this.setText(n.getClientId());
        this.output = new TextArea();

        output.setEditable(false);
        this.setContent(output);
        // The node image is requested at the extra-small size and then scaled to 16 by 16 pixels
        // for the tab header.
        ImageView icon = new ImageView(this.imageUtil.getRspecNodeImage(n, ImageSize.X_SMALL));
        icon.setFitHeight(16);
        icon.setFitWidth(16);
        this.setGraphic(icon);
    }

    private String getTime(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    @Override
    public void update(UpdateEvent event, Object o) {
        // These locals are declared outside the branch and reassigned for each matching command.
        // The maps, not these locals, keep the instances.
        ChangeListener<String> outputListener;
        ChangeListener<String> errListener;
        if(event == UpdateEvent.ADD_COMMAND){
            ExperimentCommand command = (ExperimentCommand) o;
            // A command is accepted only when its node unique id equals this tab's title, which is
            // the client id set in the constructor. Other commands are ignored.
            if(Objects.equals(command.getNodeUniqueID(), this.getText())){
                ChangeListener<Boolean> startedListener = (observable, oldValue, newValue) -> {
                    // Skipped commands write nothing. A written line shows the time, the tag, a
                    // colon, a tab character and the message.
                    if(!command.isSkipped() && command.isStarted())
                        output.appendText(getTime() + " " + command.getTag() + ":\tYour command has started.\n");
                };
                command.getStartedProperty().addListener(startedListener);
                startedListeners.put(command, startedListener);
                ChangeListener<Boolean> finishedListener = (observable, oldValue, newValue) -> {
                    if(!command.isSkipped() && command.isFinished())
                        output.appendText(getTime() + " "+ command.getTag() + ":\tYour command has finished.\n");
                };
                command.getFinishedProperty().addListener(finishedListener);
                finishedListeners.put(command, finishedListener);
                outputListener = (observable, oldValue, newValue) -> {
                    // Only the text added since the old value is appended, so a result going from
                    // "ab" to "abcd" writes "cd". A value reset to empty writes nothing.
                    if(!Objects.equals(newValue, ""))
                        Platform.runLater(() -> {
                            // The append is queued on the JavaFX application thread instead of
                            // running on the thread that changed the result.
                            output.appendText(getTime() + " " + command.getTag()  + ":\t" +newValue.substring(oldValue.length()));
                        });
                };
                command.getResultProperty().addListener(outputListener);
                outputListeners.put(command, outputListener);
                errListener = (observable, oldValue, newValue) -> {
                    if(!Objects.equals(newValue, "")){
                        Platform.runLater(() -> {
                            output.appendText(getTime() + " " + command.getTag() + ": ERROR\t" + newValue.substring(oldValue.length()));
                        });
                    }
                };
                command.getErrorProperty().addListener(errListener);
                errListeners.put(command, errListener);
            }
        }
    }

    /**
     * Walks the four maps and removes each listener from the property of the command it was added
     * to.
     */
    public void unregister(){
        for (ExperimentCommand c : startedListeners.keySet())
            c.getStartedProperty().removeListener(startedListeners.get(c));
        for (ExperimentCommand c : finishedListeners.keySet())
            c.getFinishedProperty().removeListener(finishedListeners.get(c));
        for (ExperimentCommand c : outputListeners.keySet())
            c.getResultProperty().removeListener(outputListeners.get(c));
        for (ExperimentCommand c : errListeners.keySet())
            c.getErrorProperty().removeListener(errListeners.get(c));
    }
}
