/*
 * Contract for timeline edits: each action changes the given model and view, and the boolean tells
 * whether it took effect.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;

public interface IAction {
    
    public boolean execute(TimelineModel model, TimelineComponent view);
    public boolean undo(TimelineModel model, TimelineComponent view);
    
}
