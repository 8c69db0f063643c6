/*
 * Ribbon tab for the canvas topology view of a GTS editor. Selecting it asks the active editor to
 * switch to the canvas view. If the editor refuses, the raw editor tab given to the constructor is
 * selected instead. While the canvas view is current, the copy, duplicate and paste buttons have
 * their disabled state bound to the canvas selection and clipboard. Every button action forwards
 * to the canvas of the current view.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.BindingsUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;

public class GTSTopologyEditorRibbonTab extends GTSEditorRibbonTab {
    /**
     * Fallback tab that is selected when the editor refuses to switch to the canvas view.
     */
    private final GTSRawEditorRibbonTab gtsRawEditorRibbonTab;

    @FXML private RibbonButton pasteButton;
    @FXML private RibbonButton copyButton;
    @FXML private RibbonButton duplicateButton;
    @FXML private RibbonButton zoomInButton;
    @FXML private RibbonButton zoomOutButton;
    @FXML private RibbonButton resetZoomButton;

    public GTSTopologyEditorRibbonTab(GTSRawEditorRibbonTab gtsRawEditorRibbonTab) {
        this.gtsRawEditorRibbonTab = gtsRawEditorRibbonTab;

        // Same factory as the raw tab: it builds only the generic component-group controller, with
        // this tab passed in, and throws for any other class.
        FXMLUtil.injectFXML(this, (factoryClass -> {
            if (factoryClass == GTSGenericEditorRibbonComponentGroupController.class) {
                return new GTSGenericEditorRibbonComponentGroupController(this);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + factoryClass.getName());
            }
        }));

        setOnSelectionChanged(e -> {
            if (isSelected() && getActiveGtsEditor().getCurrentEditorViewType() != EditorViewType.CANVAS) {
                boolean success = getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.CANVAS);
                if (!success) { // switch back if we could not switch
                    getTabPane().getSelectionModel().select(gtsRawEditorRibbonTab);
                } else {
                    // Binding happens only after a successful switch, because bindButtons casts
                    // the current view to the canvas editor view.
                    bindButtons();
                }
            }
        });

        // Bindings follow only the current editor, so the old one is unbound before any rebinding.
        // Buttons are bound here only if the new editor is already in canvas view when it is set. A
        // later switch to the canvas view through this tab binds them.
        activeGtsEditor.addListener((ChangeListener<GTSEditor>) (observableValue, oldValue, newValue) -> {
            if (oldValue != null) {
                unbindButtons();
            }
            // A null new editor leaves the buttons unbound, keeping their last disabled state.
            if (newValue != null && newValue.getCurrentEditorViewType() == EditorViewType.CANVAS) {
                bindButtons();
            }
        });
    }

    private EditableGTSCanvasEditorView getEditableGTSCanvasEditorView() {
        assert getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.CANVAS;
        return (EditableGTSCanvasEditorView) getActiveGtsEditor().getCurrentEditorView();
    }

    /**
     * Precondition: an active editor that shows its canvas view. Paste is disabled while the
     * canvas clipboard is empty. Calling bind on an already bound JavaFX property replaces the
     * earlier binding, so selecting the tab again does not stack bindings.
     */
    private void bindButtons() {
        assert getActiveGtsEditor() != null;

        assert getEditableGTSCanvasEditorView() != null;
        EditableGTSCanvas canvas = getEditableGTSCanvasEditorView().getCanvas();

        // bind Copy & Duplicate buttons
        copyButton.disableProperty().bind(
                Bindings.not(BindingsUtil.instanceOfBinding(
                        canvas.getSelectionProvider().selectedObjectProperty(),
                        RspecCanvasNode.class
                ))
        );
        // Duplicate follows the same rule as copy: it is enabled only while the canvas selection
        // is an RspecCanvasNode instance.
        duplicateButton.disableProperty().bind(
                Bindings.not(BindingsUtil.instanceOfBinding(
                        canvas.getSelectionProvider().selectedObjectProperty(),
                        RspecCanvasNode.class
                ))
        );

        // bind Paste button
        pasteButton.disableProperty().bind(canvas.getClipboard().emptyProperty());
    }

    /**
     * Releases all three bindings so the buttons stop following the previous editor's canvas.
     * After unbind each property keeps its last value until it is bound again.
     */
    private void unbindButtons() {
        copyButton.disableProperty().unbind();
        duplicateButton.disableProperty().unbind();
        pasteButton.disableProperty().unbind();
    }

    /**
     * This action and the ones below reach the canvas through the cast in
     * getEditableGTSCanvasEditorView, so they assume the canvas view is current.
     */
    @FXML
    private void onCopyAction() {
        getEditableGTSCanvasEditorView().getCanvas().copySelected();
    }
    @FXML
    private void onPasteAction() {
        getEditableGTSCanvasEditorView().getCanvas().paste();
    }
    @FXML
    private void onDuplicateAction() {
        getEditableGTSCanvasEditorView().getCanvas().duplicateSelected();
    }

    @FXML
    private void onAutoLayoutAction() {
        getEditableGTSCanvasEditorView().getCanvas().arrangeNodesOnCircle();
    }

    @FXML
    public void onZoomInAction() {
        getEditableGTSCanvasEditorView().getCanvas().zoomIn();
    }
    @FXML
    public void onZoomOutAction() {
        getEditableGTSCanvasEditorView().getCanvas().zoomOut();
    }
    @FXML
    public void onResetZoomAction() {
        // Sets an absolute zoom factor of 1.0, unlike zoomIn and zoomOut, which step from the
        // current zoom.
        getEditableGTSCanvasEditorView().getCanvas().setZoom(1.0d);
    }
}
