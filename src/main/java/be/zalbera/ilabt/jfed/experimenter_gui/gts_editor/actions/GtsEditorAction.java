package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;

import java.util.concurrent.Callable;

import javafx.stage.Window;

/**
 * A user action on a GTS DSL in the editor, run on the JavaFX thread; dialogs it shows belong to the parent window.
 */
public abstract class GtsEditorAction<T> implements Callable<T> {
	protected final EditableGtsDsl editableGtsDsl;
	protected final Window parentWindow;

	protected GtsEditorAction(EditableGtsDsl editableGtsDsl, Window parentWindow) {
		this.editableGtsDsl = editableGtsDsl;
		this.parentWindow = parentWindow;
	}

	@Override
	public abstract T call();
}
