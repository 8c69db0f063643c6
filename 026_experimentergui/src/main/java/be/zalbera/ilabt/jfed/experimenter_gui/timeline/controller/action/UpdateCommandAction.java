/*
 * Applies edits from one command object onto another that is already on the timeline. The command
 * is changed in place rather than swapped. At construction the action snapshots the target's tag,
 * node ID, barrier segment number, command text, start time and duration. Execute copies the
 * differing fields from the new-values object, and undo copies them back from that snapshot. Each
 * pass ends by sending UPDATE_COMMAND for the target to the view, and the model itself is never
 * called.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;

import java.util.Objects;

public class UpdateCommandAction implements IAction {

    /**
     * The command that is edited in place.
     */
    private final ExperimentCommand o1;
    /**
     * Source of the new values; it is only read.
     */
    private final ExperimentCommand o2;
    /**
     * Snapshot taken when the action is created, not when it runs. Undo therefore returns the
     * target to its state at construction time.
     */
    private final ExperimentCommand backup;

    public UpdateCommandAction(ExperimentCommand o1, ExperimentCommand o2) {
        this.o1 = o1;
        this.o2 = o2;

        // The copy takes six fields from the target. Anything else on the command, such as its
        // output or connection provider, is not part of the snapshot and is not restored.
        this.backup = new ExperimentCommand(o1.getTag(), o1.getNodeUniqueID(), o1.getBarrierSegmentOrderNumber(), o1.getCommand(), o1.getStartingTime(), o1.getDuration());
    }

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        // Each field is assigned only when it differs, so unchanged fields keep their setters
        // untouched.
        if (!Objects.equals(o1.getCommand(), o2.getCommand())) {
            o1.setCommand(o2.getCommand());
        }
        // Start times are compared by millisecond value here. Two different Timestamp objects for
        // 5000 ms count as equal. Undo instead compares them with Objects.equals.
        if (o1.getStartingTime().toMillis() != (o2.getStartingTime().toMillis())) {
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
        // The view is notified even when no field differed.
        view.update(UpdateEvent.UPDATE_COMMAND, o1);
        return true;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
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
