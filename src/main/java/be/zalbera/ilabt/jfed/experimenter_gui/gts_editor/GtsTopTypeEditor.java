/*
 * Shows one editable GTS definition either as a canvas over its parsed model or as a raw DSL text
 * editor, converting the definition's content in the needed direction on each switch. The status
 * property is bound to whichever view is current and is rebound on every swap. Save, export and
 * revert act on the shared EditableGtsDsl rather than on the view.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGtsDslView;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtsTopTypeEditor extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(GtsTopTypeEditor.class);

    private final EditableGtsDsl editableGtsDsl;
    private final GTSViewsFactory gtsViewsFactory;
    private final GTSEditorActionsFactory gtsEditorActionsFactory;

    private EditableGtsDslView currentView;
    /**
     * Bound to the current view's status, so it is read through its getter or the property and is
     * not set directly.
     */
    private final StringProperty status = new SimpleStringProperty();

    public GtsTopTypeEditor(EditableGtsDsl editableGtsDsl, GTSViewsFactory gtsViewsFactory, GTSEditorActionsFactory gtsEditorActionsFactory) {
        this.editableGtsDsl = editableGtsDsl;
        this.gtsViewsFactory = gtsViewsFactory;
        this.gtsEditorActionsFactory = gtsEditorActionsFactory;

        // If the stored DSL cannot be parsed, the raw text editor opens instead, so the user can
        // still see and fix the text.
        if (editableGtsDsl.tryConvertToModel()) {
            setEditorView(gtsViewsFactory.createEditableGTSCanvasEditorView(new GTSModelEditor(editableGtsDsl.getModel(), null)));
        } else {
            LOG.error("Could not parse GTS DSL! Reverting to raw view");
            //Something went wrong while parsing. Fall back to raw DSL editor
            setEditorView(gtsViewsFactory.createRawGtsDslEditor(editableGtsDsl.getDsl(), false));
        }
    }

    public String getStatus() {
        return status.get();
    }

    public StringProperty statusProperty() {
        return status;
    }

    /**
     * Success is confirmed with a modal alert, and a DSLStreamException is logged and shown in an
     * exception dialog. Other exceptions are not caught here.
     */
    public void save() {
        try {
            editableGtsDsl.save();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("GTS DSL saved");
            alert.setContentText("Your GTS DSL was successfully saved.");
            alert.showAndWait();
        } catch (DSLStreamException ex) {
            LOG.error("Error while saving DSL: {}", ex.getMessage(), ex);
            JFDialogs.create().title("Saving GTS DSL failed").message("An error occured while saving your GTS DSL").showException(ex);
        }
    }

    /**
     * The outgoing view is disposed before its node is replaced. Status is detached from that view
     * before it starts following the new one.
     */
    private void setEditorView(EditableGtsDslView view) {
        if (currentView != null) {
            currentView.dispose();
        }
        setCenter(view.getView());
        status.unbind();
        status.bind(view.statusProperty());
        currentView = view;
    }

    /**
     * Returns true if the editor is already in the requested view or the switch succeeds. Returns
     * false only when the raw text fails to parse, and the raw view then stays in place. Only
     * CANVAS and RAW are handled.
     */
    public boolean trySwitchToEditorViewByType(EditorViewType type) {
        assert (currentView != null);
        synchronized ( this ) {
            if (currentView.getType() == type) {
                return true;
            }
            if (type == EditorViewType.CANVAS) {
                assert (currentView.getType() == EditorViewType.RAW);
                // The raw text is written back into the definition before parsing. Those edits are
                // therefore kept in the definition even when parsing fails.
                editableGtsDsl.setDsl(editableGtsDsl.getName(), currentView.getResultDsl());
                if (editableGtsDsl.tryConvertToModel()) {
                    setEditorView(gtsViewsFactory.createEditableGTSCanvasEditorView(new GTSModelEditor(editableGtsDsl.getModel(), null)));
                    return true;
                } else {
                    Alert dialog = new Alert(Alert.AlertType.ERROR);
                    dialog.setTitle("Invalid GTS DSL");
                    dialog.setContentText("jFed could not parse the given GTS DSL. Please edit it manually.");
                    dialog.showAndWait();
                    return false;
                }
            }
            else {
                assert (type == EditorViewType.RAW);
                assert (currentView.getType() == EditorViewType.CANVAS);

                // The text is regenerated from the model first, so the raw editor shows the
                // changes made on the canvas.
                editableGtsDsl.convertToDsl();
                setEditorView(gtsViewsFactory.createRawGtsDslEditor(editableGtsDsl.getDsl(), false));
                return true;
            }
        }
    }

    /**
     * The editor must already be in a scene with a window, because the export action takes that
     * window as its owner.
     */
    public void export() {
        gtsEditorActionsFactory.createExportGtsDslAction(editableGtsDsl, getScene().getWindow()).call();
    }

    public EditableGtsDsl getEditableGtsDsl() {
        return editableGtsDsl;
    }

    public boolean revert() {
        return editableGtsDsl.revert();
    }

    /**
     * Never null after construction, because the constructor always installs a view on both of its
     * paths.
     */
    public EditorViewType getCurrentEditorViewType() {
        return currentView.getType();
    }

    public EditableGtsDslView getCurrentEditorView() {
        return currentView;
    }
}
