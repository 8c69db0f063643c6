/*
 * Coordinates the timeline between its TimelineModel and TimelineView, both injected through
 * setters after construction. Each public method changes the model and then sends the matching
 * UpdateEvent to the view. Command edits, zooming, instant commands and output saving go through
 * IAction objects run by executeAction. Time control and barrier segments call the model directly.
 * Starting time is gated on the SSH connection pool: it is deferred through a one-shot listener
 * until every connection is up. Every method that touches the model or view needs both setters
 * called first.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller;

import be.zalbera.ilabt.jfed.experiment.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.AddCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.DeleteCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.IAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.InstantCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.ResetZoomAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.SaveOutputAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.UpdateCommandAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.ZoomInAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action.ZoomOutAction;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineView;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class TimelineController {
    
    /**
     * Set through setView. It is null until then, and every update call needs it.
     */
    private TimelineView view;
    /**
     * Set through setModel. It is also the source of the SSH connection pool given to new
     * commands.
     */
    private TimelineModel model;
    /**
     * Passed to each SaveOutputAction so the save dialog can remember its folder.
     */
    private final JFedGuiPreferences jFedPreferences;

    // Constructor

    public TimelineController(JFedGuiPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    // Action on Time span
    
    public void startTime(){
        // If not every connection is ready, the start waits. A message is shown, a listener is
        // attached, and the pool is asked to open all connections.
        SshConnectionPool sshConnectionPool = model.getSshConnectionPool();
        if(!sshConnectionPool.allConnectedProperty().get()){
            view.update(UpdateEvent.GENERAL_MESSAGE, "Waiting for all SSH connection to be ready before starting...");
            
            // The listener fires on every change of the all-connected flag but acts only when it
            // becomes true.
            ChangeListener<Boolean> allReadyListener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldVal, Boolean newVal) {
                    if (newVal) {
                        // The listener removes itself before starting, so a later drop and
                        // reconnect does not trigger another start.
                        sshConnectionPool.allConnectedProperty().removeListener(this);
                        view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
                        uncheckedStartTime();
                    }
                }
            };
            // The listener is attached before initAllConnection, so a flag change caused by that
            // call is still seen.
            sshConnectionPool.allConnectedProperty().addListener(allReadyListener);
            
            sshConnectionPool.initAllConnection();
        }else {
            view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
            uncheckedStartTime();
        }
    }
    
    /**
     * Starts without checking connections. It is reached either directly or from the listener once
     * all connections are ready.
     */
    private void uncheckedStartTime(){
        // The isStarted guard makes a second start a no-op and sends no second START_TIME.
        if(!model.isStarted()){
            model.startTime();
            view.update(UpdateEvent.START_TIME, null);
        }
    }
    
    public void stopTime(){
        // Stopping a timeline that is not running does nothing and sends no event.
        if(model.isStarted()){
            model.stopTime();
            view.update(UpdateEvent.STOP_TIME, null);
        }
    }
    
    public void rewindTime(){
        // Rewind has no guard and always sends REWIND_TIME, whether or not time is running.
        model.rewindTime();
        view.update(UpdateEvent.REWIND_TIME, null);
    }
    
    /**
     * The model places the elapsed time using the given barrier segment. The view then gets
     * UPDATE_TIME with no payload and reads the new time from elsewhere.
     */
    public void setElapsedTime(long time, ExperimentBarrierSegment b){
        model.setElapsedTime(time, b);
        view.update(UpdateEvent.UPDATE_TIME, null);
    }
    
    // Action on Barrier segment
    
    public void addBarrierSegment(ExperimentBarrierSegment b){
        model.addBarrierSegment(b);
        view.update(UpdateEvent.ADD_BARRIER, b);
    }
    
    /**
     * Creates a new empty segment and adds it exactly like the overload above.
     */
    public void addBarrierSegment(){
        ExperimentBarrierSegment b = new ExperimentBarrierSegment();
        model.addBarrierSegment(b);
        view.update(UpdateEvent.ADD_BARRIER, b);
    }
    
    public void deleteBarrierSegment(ExperimentBarrierSegment b){
        // Commands are removed one at a time through deleteCommand, so each gets its own
        // DeleteCommandAction and DELETE_COMMAND event. The loop ends only once the segment's list
        // is empty, so each deletion must remove the command from that list.
        while (!b.getCommands().isEmpty()){
            deleteCommand(b.getCommands().get(0));
        }
        // The segment itself goes only after its commands have been processed.
        model.deleteBarrierSegment(b);
        view.update(UpdateEvent.DELETE_BARRIER, b);
    }
    
    // Action on Command
    
    public void addCommand(String commandTag, String nodeUniqueID, int barrierSegmentID, Timestamp time, Timestamp duration, String commandText){
        // The constructor takes the command text before the time and duration, unlike this
        // method's parameter order.
        ExperimentCommand comm = new ExperimentCommand(commandTag, nodeUniqueID, barrierSegmentID, commandText, time, duration);
        // The model's SSH pool becomes the command's connection provider before the command is
        // added.
        comm.setSshConnectionProvider(model.getSshConnectionPool());

        addCommand(comm);
    }
    
    public void addCommand(ExperimentCommand c){
        AddCommandAction a = new AddCommandAction(c);
        executeAction(a);
    }
    
    public void deleteCommand(ExperimentCommand comm){
        DeleteCommandAction a = new DeleteCommandAction(comm);
        executeAction(a);
    }
    
    /**
     * The existing command object is changed to carry newValues' fields. newValues itself is never
     * added to the model.
     */
    public void updateCommand(ExperimentCommand command, ExperimentCommand newValues){
        UpdateCommandAction a = new UpdateCommandAction(command, newValues);
        executeAction(a);
    }
    
    // Setter and Getter
    
    public TimelineView getView() {
        return view;
    }

    public void setView(TimelineView view) {
        this.view = view;
    }

    public TimelineModel getModel() {
        return model;
    }

    public void setModel(TimelineModel model) {
        this.model = model;
    }

    // Zoom
    
    public void zoomIn() {
        executeAction(new ZoomInAction());
    }

    public void zoomOut() {
        executeAction(new ZoomOutAction());
    }

    public void resetZoom() {
        executeAction(new ResetZoomAction());
    }
    
    // action on instant command

    public void instantCommand(String tag, String command, List<String> uniqueNodeIds) {
        // One command is built per node ID. For example, two IDs give two commands that share the
        // tag and text.
        List<ExperimentCommand> commands = new ArrayList<>();
        for(String uniqueNodeId : uniqueNodeIds){
            // Each command uses barrier segment 0, starts at the model's current elapsed time and
            // has a duration of 0.
            ExperimentCommand c = new ExperimentCommand(tag, uniqueNodeId, 0, command, new Timestamp(model.getElapsedTime()), new Timestamp(0.0));
            c.setSshConnectionProvider(model.getSshConnectionPool());
            commands.add(c);
        }
        executeAction(new InstantCommandAction(commands));
    }
    
    public void stopInstantCommand(ExperimentCommand command) {
        // Stopping bypasses the action path and goes straight to the model, with no view event.
        model.stopInstantCommand(command);
    }
    
    // Business logic
    
    private void executeAction(IAction a){
        // The boolean returned by execute is not passed back to callers.
        a.execute(model, view);
    }

    // output
    
    public void showCommandOutput(ExperimentCommand recorderCommand) {
        // Asks the view to show the output of one command. The model is not involved.
        view.update(UpdateEvent.SHOW_COMMAND_OUTPUT, recorderCommand);
    }

    public void showNodeOutput(FXRspecNode rspecNode) {
        view.update(UpdateEvent.SHOW_NODE_OUTPUT, rspecNode);
    }

    // save outputs

    public void saveOutput(List<ExperimentCommand> preSelection) {
        // The given commands are pre-selected in the save dialog.
        SaveOutputAction soa = new SaveOutputAction(preSelection, jFedPreferences);
        executeAction(soa);
    }
    
    public void saveOutput() {
        // No commands are pre-selected in this case.
        SaveOutputAction soa = new SaveOutputAction(jFedPreferences);
        executeAction(soa);
    }
    
    // unregister
    
    public void unregister() {
        // The view is told to unregister before the model releases its own resources.
        view.update(UpdateEvent.UNREGISTER, null);
        model.unregister();
    }
}
