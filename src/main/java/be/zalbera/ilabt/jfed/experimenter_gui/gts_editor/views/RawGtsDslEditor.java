/*
 * Text editor view for GTS DSL, built on GroovyCodeView. The text the user edits is returned as is
 * as the resulting DSL.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.code.GroovyCodeView;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

public class RawGtsDslEditor extends GroovyCodeView implements EditableGtsDslView {

        private final String input;
        private boolean dirty = false;
        private final StringProperty status = new SimpleStringProperty();

        RawGtsDslEditor(String input, boolean dirty) {
            super(input, true);
            this.input = input;
            this.dirty = dirty;
        }

        @Override
        public String getResultDsl()
        {
            // The editor's current text is returned without parsing or validation.
            return getContent();
        }

    /**
     * Reports dirty when the view was created dirty, for example with text carried over that is
     * not yet saved, or when the code view reports its own edits. This class never clears the
     * constructor flag, so a view created dirty stays dirty.
     */
    @Override
    public boolean isDirty() {
        return dirty || super.isDirty();
    }

    @Override
        public Region getView()
        {
            return this;
        }

        @Override
        public EditorViewType getType() {
            return EditorViewType.RAW;
        }

    @Override
    public void dispose() {

    }

    @Override
    public ReadOnlyStringProperty statusProperty() {
        return status;
    }
    }
