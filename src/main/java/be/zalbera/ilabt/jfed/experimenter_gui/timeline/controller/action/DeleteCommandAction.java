/*
 * Removes one command from the model and view, with undo adding it back. Both directions can
 * refuse and return false: execute for a command that has already started, undo once the clock has
 * run past the command's starting time.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import javax.annotation.Nonnull;

/**
 * Represents removing a command from the experiment
 */
public class DeleteCommandAction implements IAction {
    @Nonnull
    private final ExperimentCommand command;

    public DeleteCommandAction(@Nonnull ExperimentCommand command) {
        this.command = command;
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        // A started command is left in place and nothing is sent to the view.
        if(command.isStarted()){
            return false;
        }
        model.deleteCommand(command);
        view.update(UpdateEvent.DELETE_COMMAND, command);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        // Compares milliseconds: with 5000 ms elapsed and a start at 3000 ms, 5000 > 3000 so the
        // command is not restored; an elapsed time equal to the start still allows it.
        if(model.getElapsedTime() > command.getStartingTime().toMillis()){
            return false;
        }
        model.addCommand(command);
        view.update(UpdateEvent.ADD_COMMAND, command);
        return true;
    }
}
