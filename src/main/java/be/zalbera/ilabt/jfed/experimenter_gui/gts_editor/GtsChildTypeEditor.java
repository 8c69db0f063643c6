package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGtsDslView;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.layout.BorderPane;

/**
 * Canvas editor of a type defined inside a GTS DSL. The type is edited in place, so the changes are saved with the
 * DSL of the parent editor.
 */
public class GtsChildTypeEditor extends BorderPane {
    private final FXGtsType type;
    private final EditableGtsDslView currentView;

    public GtsChildTypeEditor(FXGtsType type, GTSModelEditor parentModel, GTSViewsFactory gtsViewsFactory) {
        this.type = type;
        this.currentView = gtsViewsFactory.createEditableGTSCanvasEditorView(new GTSModelEditor(type, parentModel));
        setCenter(currentView.getView());
    }

    public FXGtsType getType() {
        return type;
    }

    public EditableGtsDslView getCurrentEditorView() {
        return currentView;
    }

    public ReadOnlyStringProperty statusProperty() {
        return currentView.statusProperty();
    }
}
