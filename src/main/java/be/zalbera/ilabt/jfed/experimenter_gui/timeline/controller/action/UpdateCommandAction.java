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
     * o1 is the live command and is edited in place. o2 only supplies the new values.
     */
    private final ExperimentCommand o1;
    private final ExperimentCommand o2;
    /**
     * Snapshot of o1 taken when the action is built, so undo returns to those values, not to the
     * ones present when execute ran.
     */
    private final ExperimentCommand backup;

    public UpdateCommandAction(ExperimentCommand o1, ExperimentCommand o2) {
        this.o1 = o1;
        this.o2 = o2;
        // The backup is only read for its fields and gets no SSH provider.
        backup = new ExperimentCommand(o1.getTag(), o1.getNodeUniqueID(), o1.getBarrierSegmentOrderNumber(), o1.getCommand(), o1.getStartingTime(), o1.getDuration());
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        // A field is set only when it differs. The barrier segment is never taken from o2.
        if (!Objects.equals(o1.getCommand(), o2.getCommand())) {
            o1.setCommand(o2.getCommand());
        }
        // Start times are compared by milliseconds, not by equals.
        if (o1.getStartingTime().toMillis() != o2.getStartingTime().toMillis()) {
            o1.setStartingTime(o2.getStartingTime());
        }
        if (!Objects.equals(o1.getDuration(), o2.getDuration())) {
            o1.setDuration(o2.getDuration());
        }
        if (!Objects.equals(o1.getNodeUniqueID(), o2.getNodeUniqueID())) {
            o1.setNodeUniqueID(o2.getNodeUniqueID());
        }
        if (!Objects.equals(o1.getTag(), o2.getTag())) {
            o1.setTag(o2.getTag());
        }
        // Only the view is told; the model is not called.
        view.update(UpdateEvent.UPDATE_COMMAND, o1);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        if (!Objects.equals(o1.getCommand(), backup.getCommand())) {
            o1.setCommand(backup.getCommand());
        }
        if (!Objects.equals(o1.getStartingTime(), backup.getStartingTime())) {
            o1.setStartingTime(backup.getStartingTime());
        }
        if (!Objects.equals(o1.getDuration(), backup.getDuration())) {
            o1.setDuration(backup.getDuration());
        }
        if (!Objects.equals(o1.getNodeUniqueID(), backup.getNodeUniqueID())) {
            o1.setNodeUniqueID(backup.getNodeUniqueID());
        }
        if (!Objects.equals(o1.getTag(), backup.getTag())) {
            o1.setTag(backup.getTag());
        }
        view.update(UpdateEvent.UPDATE_COMMAND, o1);

        return true;
    }
}
