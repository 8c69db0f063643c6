package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.actions.EditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecCheckReason;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationEngine;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationResult;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableRspecView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewsFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.File;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one view of an {@link EditableRspec} at a time: the canvas (when the RSpec parses into a
 * model) or the raw XML editor. Switching views carries the edits over; save, run and reserve act
 * on the content of the current view. The status follows the current view's status.
 */
public class ExperimentEditor extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentEditor.class);

    private final EditableRspec editableRspec;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiConfig config;
    private final EditorViewsFactory editorViewsFactory;
    private final EditorActionsFactory editorActionsFactory;

    private EditableRspecView currentView;
    /** The content the current view shows (as last taken from or given to it). */
    private RequestRspecSource shownSource;
    private final StringProperty status = new SimpleStringProperty();

    public ExperimentEditor(@Nonnull EditableRspec editableRspec, @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedGuiConfig config,
                            @Nonnull EditorViewsFactory editorViewsFactory, @Nonnull EditorActionsFactory editorActionsFactory) {
        this.editableRspec = editableRspec;
        this.testbedInfoSource = testbedInfoSource;
        this.config = config;
        this.editorViewsFactory = editorViewsFactory;
        this.editorActionsFactory = editorActionsFactory;

        FXModelRspec model = tryGetModel(editableRspec.getRequestRspecSource());
        if (model != null) {
            setEditorView(editorViewsFactory.createEditableCanvasEditorView(new ModelRspecEditor(model, testbedInfoSource, config)));
        } else {
            LOG.warn("RSpec '{}' could not be parsed into a model: showing the raw XML editor", editableRspec.getName());
            setEditorView(editorViewsFactory.createRawRspecEditor(stringRspecOf(editableRspec.getRequestRspecSource())));
        }
    }

    @Nullable
    private static FXModelRspec tryGetModel(RequestRspecSource source) {
        try {
            return source.getModelRspec(ModelRspecType.FX);
        } catch (RuntimeException e) {
            LOG.debug("RSpec does not parse into a model", e);
            return null;
        }
    }

    @Nonnull
    private static StringRspec stringRspecOf(RequestRspecSource source) {
        StringRspec stringRspec = source.getStringRspec();
        return stringRspec != null ? stringRspec : new StringRspec(Objects.toString(source.getRspecXmlString(), ""));
    }

    private void setEditorView(@Nonnull EditableRspecView view) {
        if (currentView != null) {
            currentView.dispose();
        }
        setCenter(view.getView());
        status.unbind();
        status.bind(view.statusProperty());
        currentView = view;
        shownSource = editableRspec.getRequestRspecSource();
    }

    /**
     * Takes the content of the current view into the EditableRspec. It only becomes dirty when the
     * XML differs from what it held.
     */
    public void updateEditableRspecFromView() {
        RequestRspecSource viewSource = currentView.getRequestRspecSource();
        RequestRspecSource old = editableRspec.getRequestRspecSource();
        if (viewSource != old) {
            boolean wasDirty = editableRspec.isDirty();
            String oldXml = old.getRspecXmlString();
            editableRspec.setRequestRspecSource(viewSource);
            if (!wasDirty && Objects.equals(oldXml, viewSource.getRspecXmlString())) {
                editableRspec.setDirty(false);
            }
        }
        shownSource = editableRspec.getRequestRspecSource();
    }

    /**
     * @return true when the requested view is showing afterwards (false when the RSpec cannot be
     * shown on the canvas, or a validator aborted the switch)
     */
    public boolean trySwitchToEditorViewByType(@Nonnull EditorViewType type) {
        if (currentView.getType() == type) {
            return true;
        }
        updateEditableRspecFromView();
        switch (type) {
            case CANVAS: {
                RspecValidationResult result = new RspecValidationEngine().validateRSpec(
                        RspecCheckReason.SWITCH_TO_VISUAL_EDITOR, editableRspec.getRequestRspecSource(), getWindow());
                if (result != null) {
                    if (result.isAbort()) {
                        return false;
                    }
                    editableRspec.setRequestRspecSource(result.getReplacementRequestRspecSource());
                }
                FXModelRspec model = tryGetModel(editableRspec.getRequestRspecSource());
                if (model == null) {
                    Alert dialog = new Alert(Alert.AlertType.ERROR);
                    dialog.initOwner(getWindow());
                    dialog.setTitle("Invalid RSpec");
                    dialog.setContentText("jFed could not parse the RSpec, so it cannot be shown on the canvas. Please fix it in the RSpec editor.");
                    dialog.showAndWait();
                    return false;
                }
                setEditorView(editorViewsFactory.createEditableCanvasEditorView(new ModelRspecEditor(model, testbedInfoSource, config)));
                return true;
            }
            case RAW:
                setEditorView(editorViewsFactory.createRawRspecEditor(stringRspecOf(editableRspec.getRequestRspecSource())));
                return true;
            default:
                LOG.warn("Editor view type {} is not supported here", type);
                return false;
        }
    }

    @Nullable
    private Window getWindow() {
        return getScene() == null ? null : getScene().getWindow();
    }

    /** Saves to the RSpec's file (asking for one if it has none). @return the file, or null if cancelled */
    public File save() {
        updateEditableRspecFromView();
        return editorActionsFactory.createSaveRspecAction(editableRspec, getWindow()).call();
    }

    /** Saves to a file the user picks. @return the file, or null if cancelled */
    public File saveAs() {
        updateEditableRspecFromView();
        return editorActionsFactory.createSaveRspecAction(editableRspec, getWindow()).setSaveAs(true).call();
    }

    /** Validates the RSpec and opens the dialog to run it as an experiment. */
    public void runExperiment() {
        updateEditableRspecFromView();
        editorActionsFactory.createStartExperimentAction(editableRspec, getWindow()).call();
        reloadViewIfSourceChanged();
    }

    /** Validates the RSpec and opens the dialog to reserve its resources for later. */
    public void createReservation() {
        updateEditableRspecFromView();
        editorActionsFactory.createCreateReservationAction(editableRspec, getWindow()).call();
        reloadViewIfSourceChanged();
    }

    /** Runs all RSpec checks, letting the validators offer their fixes. */
    public void checkRspec() {
        updateEditableRspecFromView();
        RspecValidationResult result = new RspecValidationEngine().validateRSpec(
                RspecCheckReason.CHECK_RSPEC, editableRspec.getRequestRspecSource(), getWindow());
        if (result != null && !result.isAbort()) {
            editableRspec.setRequestRspecSource(result.getReplacementRequestRspecSource());
            reloadViewIfSourceChanged();
        } else if (result == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(getWindow());
            alert.setTitle("RSpec check");
            alert.setHeaderText("No problems found");
            alert.setContentText("The RSpec passed all checks.");
            alert.show();
        }
    }

    /** After an action replaced the RSpec (a validator fix), the current view shows the new content. */
    private void reloadViewIfSourceChanged() {
        if (shownSource == editableRspec.getRequestRspecSource()) {
            return;
        }
        EditorViewType type = currentView.getType();
        FXModelRspec model = type == EditorViewType.CANVAS ? tryGetModel(editableRspec.getRequestRspecSource()) : null;
        if (model != null) {
            setEditorView(editorViewsFactory.createEditableCanvasEditorView(new ModelRspecEditor(model, testbedInfoSource, config)));
        } else {
            setEditorView(editorViewsFactory.createRawRspecEditor(stringRspecOf(editableRspec.getRequestRspecSource())));
        }
    }

    public EditableRspec getEditableRspec() {
        return editableRspec;
    }

    public EditorViewType getCurrentEditorViewType() {
        return currentView.getType();
    }

    public EditableRspecView getCurrentEditableRspecView() {
        return currentView;
    }

    public String getStatus() {
        return status.get();
    }

    public StringProperty statusProperty() {
        return status;
    }
}
