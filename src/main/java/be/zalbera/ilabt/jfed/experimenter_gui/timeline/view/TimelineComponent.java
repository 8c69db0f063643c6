package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

/**
 * A part of the timeline UI (the timeline, its nodes and commands, the tree, the output tabs)
 * that redraws itself when told what changed in the timeline model.
 */
public interface TimelineComponent {
    /**
     * @param event what changed
     * @param data  the changed object (a command, barrier, node, ...), or null
     */
    void update(UpdateEvent event, Object data);
}
