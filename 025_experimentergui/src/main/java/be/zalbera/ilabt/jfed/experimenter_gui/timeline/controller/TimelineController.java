/*
 * Connects the timeline model to its view: each public method either changes the model and then
 * sends the matching UpdateEvent to the view, or builds an IAction and runs it through
 * executeAction, which passes both model and view to that action. The model and view are supplied
 * through setters after construction and must be set before any other method runs. Starting the
 * clock is held back until every SSH connection in the model's pool reports ready. The boolean
 * results of the actions are discarded and nothing here calls undo.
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

import javax.annotation.Nonnull;

/**
 * The controller of the timeline in the MVC structure
 */
public class TimelineController {
    /**
     * Both view and model stay null until setView and setModel are called, and almost every method
     * below dereferences them.
     */
    private TimelineView view;
    private TimelineModel model;
    /**
     * Passed on to each SaveOutputAction, which reads and writes the last used save folder through
     * it.
     */
    private final JFedGuiPreferences jFedPreferences;

    public TimelineController(JFedGuiPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * When some connections are not ready, this posts a waiting message, registers a listener on
     * allConnectedProperty and only then calls initAllConnection, so a switch to true raised by
     * that call still reaches the listener.
     */
    public void startTime(){
        final SshConnectionPool sshConnectionPool = model.getSshConnectionPool();

        if(!sshConnectionPool.allConnectedProperty().get()){
            view.update(UpdateEvent.GENERAL_MESSAGE, "Waiting for all SSH connection to be ready before starting...");
            ChangeListener<Boolean> allReadyListener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldVal, Boolean newVal) {
                    // A change to false is ignored; only the move to true starts the clock.
                    if(newVal){
                        // The listener removes itself first, so later changes of the property
                        // cannot start the clock again.
                        sshConnectionPool.allConnectedProperty().removeListener(this);
                        view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
                        uncheckedStartTime();
                    }
                }
            };
            sshConnectionPool.allConnectedProperty().addListener(allReadyListener);
            sshConnectionPool.initAllConnection();
        }else{
            view.update(UpdateEvent.GENERAL_MESSAGE, "All SSH connection are ready: Starting.");
            uncheckedStartTime();
        }
    }

    /**
     * The isStarted guard makes repeated calls harmless: START_TIME reaches the view only when the
     * model actually moves from stopped to started.
     */
    private void uncheckedStartTime(){
        if(!model.isStarted()) {
            model.startTime();
            view.update(UpdateEvent.START_TIME, null);
        }
    }
    /**
     * Mirrors uncheckedStartTime: STOP_TIME is sent only when the model was running.
     */
    public void stopTime(){
        if(model.isStarted()) {
            model.stopTime();
            view.update(UpdateEvent.STOP_TIME, null);
        }
    }
    /**
     * Unlike start and stop, rewinding has no guard and always notifies the view.
     */
    public void rewindTime(){
        model.rewindTime();
        view.update(UpdateEvent.REWIND_TIME, null);
    }
    public void setElapsedTime(long time, ExperimentBarrierSegment b){
        model.setElapsedTime(time, b);
        view.update(UpdateEvent.UPDATE_TIME, null);
    }
    public void addBarrierSegment(ExperimentBarrierSegment b){
        model.addBarrierSegment(b);
        view.update(UpdateEvent.ADD_BARRIER, b);
    }

    /**
     * Adds a freshly built, empty segment and passes that same instance to the view.
     */
    public void addBarrierSegment(){
        ExperimentBarrierSegment b = new ExperimentBarrierSegment();
        model.addBarrierSegment(b);
        view.update(UpdateEvent.ADD_BARRIER, b);
    }

    /**
     * Commands are removed before the segment itself, one at a time through deleteCommand, so the
     * view receives a DELETE_COMMAND event for each before DELETE_BARRIER.
     */
    public void deleteBarrierSegment(ExperimentBarrierSegment b){
        while(!b.getCommands().isEmpty()){
            deleteCommand(b.getCommands().get(0));
        }
        model.deleteBarrierSegment(b);
        view.update(UpdateEvent.DELETE_BARRIER, b);
    }
    public void addCommand(String commandTag, String nodeUniqueID, int barrierSegmentID,  Timestamp time, Timestamp duration, String commandText){
        ExperimentCommand comm = new ExperimentCommand(commandTag, nodeUniqueID, barrierSegmentID, commandText, time, duration);
        // The command gets the model's SSH pool as its connection provider before it reaches the
        // model.
        comm.setSshConnectionProvider(this.model.getSshConnectionPool());
        addCommand(comm);
    }
    public void addCommand(@Nonnull final ExperimentCommand c){
        AddCommandAction a = new AddCommandAction(c);
        executeAction(a);
    }
    public void deleteCommand(@Nonnull final ExperimentCommand comm){
        DeleteCommandAction a = new DeleteCommandAction(comm);
        executeAction(a);
    }
    /**
     * o1 is the live command that gets edited; o2 only carries the new values.
     */
    public void updateCommand(final ExperimentCommand o1, final ExperimentCommand o2){
        UpdateCommandAction a = new UpdateCommandAction(o1, o2);
        executeAction(a);
    }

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

    public void zoomIn(){
        executeAction(new ZoomInAction());
    }
    public void zoomOut(){
        executeAction(new ZoomOutAction());
    }
    public void resetZoom(){
        executeAction(new ResetZoomAction());
    }

    /**
     * Builds one command per node id, all in segment 0, starting at the current elapsed time with
     * a zero duration; for example three ids give three commands run by a single
     * InstantCommandAction, and an empty list gives an action that does nothing.
     */
    public void instantCommand(String tag, String command, List<String> uniqueNodeIds){
        List<ExperimentCommand> commands = new ArrayList<>();
        for(String uniqueNodeId:uniqueNodeIds){
            ExperimentCommand c = new ExperimentCommand(tag, uniqueNodeId, 0, command, new Timestamp(model.getElapsedTime()), new Timestamp(0.0));
            c.setSshConnectionProvider(this.model.getSshConnectionPool());
            commands.add(c);
        }
        executeAction(new InstantCommandAction(commands));
    }

    /**
     * Goes straight to the model, with no action and no view update.
     */
    public void stopInstantCommand(ExperimentCommand command) {
        model.stopInstantCommand(command);
    }

    /**
     * The true or false returned by the action is dropped here.
     */
    private void executeAction(@Nonnull IAction a){
        a.execute(model, view);
    }

    public void showCommandOutput(ExperimentCommand recorderCommand) {
        view.update(UpdateEvent.SHOW_COMMAND_OUTPUT, recorderCommand);
    }
    public void showNodeOutput(FXRspecNode rspecNode) {
        view.update(UpdateEvent.SHOW_NODE_OUTPUT, rspecNode);
    }

    public void saveOutput(List<ExperimentCommand> preSelection) {
        SaveOutputAction soa = new SaveOutputAction(preSelection, jFedPreferences);
        executeAction(soa);
    }
    public void saveOutput() {
        SaveOutputAction soa = new SaveOutputAction(jFedPreferences);
        executeAction(soa);
    }

    /**
     * The view is notified before the model unregisters.
     */
    public void unregister(){
        view.update(UpdateEvent.UNREGISTER, null);
        model.unregister();
    }

}
