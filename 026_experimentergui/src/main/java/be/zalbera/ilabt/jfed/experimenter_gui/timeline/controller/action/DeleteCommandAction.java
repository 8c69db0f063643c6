/*
 * Wraps the deletion of one command, allowed only while the command has not started. Execute and
 * undo each change the model first and then notify the view. Each returns false and changes
 * nothing when its time condition fails.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class DeleteCommandAction implements IAction {

    private final ExperimentCommand command;

    public DeleteCommandAction(ExperimentCommand command) {
        this.command = command;
    }

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        // A command that has already started is refused: the model and view stay as they are and
        // false is returned.
        if (!command.isStarted()) {
            model.deleteCommand(command);
            view.update(UpdateEvent.DELETE_COMMAND, command);
            return true;
        }
        return false;

    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        // The command is re-added only if the timeline has not passed its start. For example, an
        // elapsed time of 4000 ms against a start of 5000 ms restores it, while 6000 ms returns
        // false.
        if (model.getElapsedTime() <= command.getStartingTime().toMillis()) {
            model.addCommand(command);
            view.update(UpdateEvent.ADD_COMMAND, command);
            return true;
        }
        return false;
    }

}
