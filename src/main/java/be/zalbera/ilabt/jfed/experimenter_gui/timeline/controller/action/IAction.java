package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;

import javax.annotation.Nonnull;

/**
 * This class represents an action that can be taken by the controller.
 */
public interface IAction {
    /**
     * Returns true when the action took effect.
     */
    boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view);
    /**
     * Returns false when the action cannot be reversed or is refused.
     */
    boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view);
}
