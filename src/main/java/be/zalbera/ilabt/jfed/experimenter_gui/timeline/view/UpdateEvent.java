package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

/** What changed in the timeline (controller) model; sent with the changed object to the timeline views. */
public enum UpdateEvent {
    ADD_NODE, ADD_COMMAND, UPDATE_COMMAND, DELETE_COMMAND, ADD_BARRIER, DELETE_BARRIER, INSTANT_COMMAND,
    START_TIME, STOP_TIME, REWIND_TIME, UPDATE_TIME, UPDATE_ZOOM, SHOW_COMMAND_OUTPUT, SHOW_NODE_OUTPUT,
    GENERAL_MESSAGE, CLEAR, UNREGISTER
}
