/*
 * Wraps one command so it can be put into the model and shown, with undo taking it out again
 * through the model and sending DELETE_COMMAND. In both directions the model is changed before the
 * view is told, and both methods always return true.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import javax.annotation.Nonnull;

/**
 * Represents adding a command to the experiment
 */
public class AddCommandAction implements IAction {
    /**
     * The same instance is added and later deleted, so undo removes exactly the object execute
     * added.
     */
    private final ExperimentCommand command;

    public AddCommandAction(ExperimentCommand command) {
        this.command = command;
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        model.addCommand(command);
        view.update(UpdateEvent.ADD_COMMAND, command);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        model.deleteCommand(command);
        view.update(UpdateEvent.DELETE_COMMAND, command);

        return true;
    }
}
