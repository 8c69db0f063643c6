/*
 * Offers the timeline controller UI as an editor view. The TimelineView is created once from the
 * ModelRspecEditor through the factory and is the region this view shows. The rspec this view
 * yields comes from the timeline's model rspec. dispose unregisters the timeline controller.
 * Nothing in this class sets the status, so it stays null.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineView;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineViewFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

public class EditableControllerView implements EditableRspecView {

    private final ModelRspecEditor modelRspecEditor;
    private final TimelineView timelineView;
    private final StringProperty status = new SimpleStringProperty();

    public EditableControllerView(ModelRspecEditor modelRspecEditor, TimelineViewFactory timelineViewFactory) {
        this.modelRspecEditor = modelRspecEditor;
        // Created once here, so getView, getRequestRspecSource and dispose all act on the same
        // timeline instance.
        timelineView = timelineViewFactory.createControllerUI(modelRspecEditor);
    }

    @Override
    public Region getView() {
        return timelineView;
    }

    @Override
    public EditorViewType getType() {
        return EditorViewType.CONTROLLER;
    }

    @Override
    public RequestRspecSource getRequestRspecSource() {
        // The rspec is read from the timeline view's model, not directly from modelRspecEditor.
        return new RequestRspecSource(timelineView.getModelRspec());
    }

    @Override
    public void dispose() {
        timelineView.getController().unregister();
    }

    @Override
    public ReadOnlyStringProperty statusProperty() {
        return status;
    }

    public TimelineView getTimelineView() {
        return timelineView;
    }

    public void showAddCommandDialog() {
        // The dialog is owned by the window showing the timeline, so the view must already be in a
        // scene inside a window; otherwise getScene returns null and this call throws. The nodes
        // offered come from the editor's current model rspec.
        AddMultipleCommandDialog.showSimpleAddDialog(timelineView.getScene().getWindow(),
                getTimelineView().getController(), modelRspecEditor.getModelRspec().getNodes());
    }
}
