package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Represents updating a command in the experiment
 */
public class UpdateCommandAction implements IAction {
    /**
     * command is the live command and is edited in place. newValues only supplies the new values.
     */
    private final ExperimentCommand command;
    private final ExperimentCommand newValues;
    /**
     * Snapshot of command taken when the action is built, so undo returns to those values, not to the
     * ones present when execute ran.
     */
    private final ExperimentCommand backup;

    public UpdateCommandAction(ExperimentCommand command, ExperimentCommand newValues) {
        this.command = command;
        this.newValues = newValues;
        // The backup is only read for its fields and gets no SSH provider.
        backup = new ExperimentCommand(command.getTag(), command.getNodeUniqueID(), command.getBarrierSegmentOrderNumber(), command.getCommand(), command.getStartingTime(), command.getDuration());
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        // A field is set only when it differs. The barrier segment is never taken from newValues.
        if (!Objects.equals(command.getCommand(), newValues.getCommand())) {
            command.setCommand(newValues.getCommand());
        }
        // Start times are compared by milliseconds, not by equals.
        if (command.getStartingTime().toMillis() != newValues.getStartingTime().toMillis()) {
            command.setStartingTime(newValues.getStartingTime());
        }
        if (!Objects.equals(command.getDuration(), newValues.getDuration())) {
            command.setDuration(newValues.getDuration());
        }
        if (!Objects.equals(command.getNodeUniqueID(), newValues.getNodeUniqueID())) {
            command.setNodeUniqueID(newValues.getNodeUniqueID());
        }
        if (!Objects.equals(command.getTag(), newValues.getTag())) {
            command.setTag(newValues.getTag());
        }
        // Only the view is told; the model is not called.
        view.update(UpdateEvent.UPDATE_COMMAND, command);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        if (!Objects.equals(command.getCommand(), backup.getCommand())) {
            command.setCommand(backup.getCommand());
        }
        if (!Objects.equals(command.getStartingTime(), backup.getStartingTime())) {
            command.setStartingTime(backup.getStartingTime());
        }
        if (!Objects.equals(command.getDuration(), backup.getDuration())) {
            command.setDuration(backup.getDuration());
        }
        if (!Objects.equals(command.getNodeUniqueID(), backup.getNodeUniqueID())) {
            command.setNodeUniqueID(backup.getNodeUniqueID());
        }
        if (!Objects.equals(command.getTag(), backup.getTag())) {
            command.setTag(backup.getTag());
        }
        view.update(UpdateEvent.UPDATE_COMMAND, command);

        return true;
    }
}
