/*
 * Runs a batch of commands at once through the model, in list order. Each command is announced to
 * the view as INSTANT_COMMAND before the model runs it. Execute always returns true, even for an
 * empty list, and undo always refuses.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.List;

public class InstantCommandAction implements IAction {
    
    private final List<ExperimentCommand> commands;
    
    public InstantCommandAction(List<ExperimentCommand> commands){
        this.commands = commands;
    }

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        for(ExperimentCommand command : commands){
            // The view update comes before the model call for each command, so the view sees each
            // command before the model runs it.
            view.update(UpdateEvent.INSTANT_COMMAND, command);
            model.instantCommand(command);
        }
        return true;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        return false; // instant commands can't be undone
    }
    
}
