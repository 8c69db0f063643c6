/*
 * Runs a batch of commands at once: for each command in list order the view is told first and then
 * the model runs it. The batch cannot be reversed, so undo always reports false.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Action representing the execution of one of more instant commands
 */
public class InstantCommandAction implements IAction {

    /**
     * The list passed to the constructor is stored as given and is walked only when execute runs.
     */
    private final List<ExperimentCommand> commands;

    public InstantCommandAction(List<ExperimentCommand> commands) {
        this.commands = commands;
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        for(ExperimentCommand command:commands){
            // The view gets INSTANT_COMMAND before the model runs the command.
            view.update(UpdateEvent.INSTANT_COMMAND, command);
            model.instantCommand(command);
        }

        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        // Instant commands cannot be undone.
        return false;
    }
}
