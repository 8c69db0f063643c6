package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;

/**
 * Event to signal that a EditableGtsDsl should be shown.
 */
public class ShowGTSEditorEvent {
    private final EditableGtsDsl editableGtsDsl;

    /**
     * Stores the editor model as given; this constructor does not check it for null.
     */
    public ShowGTSEditorEvent(EditableGtsDsl editableGtsDsl) {
        this.editableGtsDsl = editableGtsDsl;
    }

    public EditableGtsDsl getEditableGtsDsl() {
        return editableGtsDsl;
    }
}
