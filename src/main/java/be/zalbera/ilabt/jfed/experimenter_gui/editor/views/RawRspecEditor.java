/*
 * Presents a StringRspec as editable XML text through XmlCodeView. Its rspec result is built from
 * whatever text is currently in the editor, not from the rspec it was given. It reports changes
 * either through a flag set at construction or through the base view's own tracking. The status
 * property is never set here and stays null.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.code.XmlCodeView;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

public class RawRspecEditor extends XmlCodeView implements EditableRspecView {

    private final StringRspec inputModel;
    private boolean dirty = false;
    private final StringProperty status = new SimpleStringProperty();

    /**
     * This constructor lets a caller mark the editor as changed before any edit has been made.
     */
    RawRspecEditor(StringRspec inputModel, boolean dirty) {
        this(inputModel);
        this.dirty = dirty;
    }
    RawRspecEditor(StringRspec inputModel) {
        super(inputModel.getXmlString(), true);
        this.inputModel = inputModel;
    }

    @SuppressWarnings("WeakerAccess")
    public StringRspec getResultRspec() {
        // Each call wraps the current editor text in a new StringRspec, so later edits do not
        // affect rspecs that were already returned.
        return new StringRspec(getContent());
    }

    @Override
    public boolean isDirty() {
        // The result is true if either the construction flag or the base view reports a change;
        // with dirty set to true, isDirty stays true even if the text is never edited.
        return dirty || super.isDirty();
    }

    @Override
    public Region getView() {
        return this;
    }

    @Override
    public EditorViewType getType() {
        return EditorViewType.RAW;
    }

    @Override
    public RequestRspecSource getRequestRspecSource() {
        return new RequestRspecSource(getResultRspec());
    }

    @Override
    public void dispose() {
    }

    @Override
    public ReadOnlyStringProperty statusProperty() {
        return status;
    }
}
