/*
 * Wraps one command so that it can be added to the timeline. Execute puts it into the model and
 * then tells the view with ADD_COMMAND. Undo takes the same instance out of both with
 * DELETE_COMMAND. Both always report success.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

public class AddCommandAction implements IAction {

    private final ExperimentCommand command;

    public AddCommandAction(ExperimentCommand command) {
        this.command = command;
    }

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        model.addCommand(command);
        view.update(UpdateEvent.ADD_COMMAND, command);
        return true;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        // Undo removes the exact instance held in the field. It works only if the model still
        // holds that same object.
        model.deleteCommand(command);
        view.update(UpdateEvent.DELETE_COMMAND, command);
        return true;
    }

}
