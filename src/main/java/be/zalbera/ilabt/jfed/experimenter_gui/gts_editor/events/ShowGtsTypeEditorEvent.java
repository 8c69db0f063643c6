/*
 * Immutable carrier that pairs the FXGtsType to edit with the GTSModelEditor it came from. The
 * constructor stores both references as given, and the getters return them.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

/**
 * Event for when the user wants to edit a {@link FXGtsType}.
 */
public class ShowGtsTypeEditorEvent {

	private final GTSModelEditor parentEditor;
	private final FXGtsType type;

	public ShowGtsTypeEditorEvent(GTSModelEditor parentEditor, FXGtsType type) {
		this.parentEditor = parentEditor;
		this.type = type;
	}

	public GTSModelEditor getParentEditor() {
		return parentEditor;
	}

	public FXGtsType getType() {
		return type;
	}
}
