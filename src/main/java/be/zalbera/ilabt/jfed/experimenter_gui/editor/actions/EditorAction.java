package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;

import java.util.concurrent.Callable;

import javafx.stage.Window;

/**
 * An action on the RSpec of an editor tab, run on the JavaFX thread by calling {@link #call()}.
 * Dialogs it shows are owned by the parent window.
 */
public abstract class EditorAction<T> implements Callable<T> {
    protected final EditableRspec editableRspec;
    protected final Window parentWindow;

    protected EditorAction(EditableRspec editableRspec, Window parentWindow) {
        this.editableRspec = editableRspec;
        this.parentWindow = parentWindow;
    }

    @Override
    public abstract T call();
}
