/*
 * A ribbon tab for the canvas view of the active GTS editor. Selecting it switches that editor to
 * CANVAS; if the switch fails, it selects the raw tab instead. The copy, duplicate and paste
 * buttons have their disabled state bound to the current canvas's selection and clipboard. They
 * are rebound when the tab switches the view or when the active editor changes. The action
 * handlers pass each click to the canvas.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.BindingsUtil;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

public class GTSTopologyEditorRibbonTab extends GTSEditorRibbonTab {

    /**
     * Kept only as the fallback tab to select when the canvas view cannot be shown.
     */
    private final GTSRawEditorRibbonTab gtsRawEditorRibbonTab;

    public GTSTopologyEditorRibbonTab(GTSRawEditorRibbonTab gtsRawEditorRibbonTab) {
        this.gtsRawEditorRibbonTab = gtsRawEditorRibbonTab;
        FXMLUtil.injectFXML(this, (Class<?> controllerClass) -> {
            if (controllerClass == GTSGenericEditorRibbonComponentGroupController.class) {
                return new GTSGenericEditorRibbonComponentGroupController(this);
            }
            else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
            }
        });

        setOnSelectionChanged(event -> {
            if (isSelected()) {
                // switch to canvas view
                if (getActiveGtsEditor().getCurrentEditorViewType() != EditorViewType.CANVAS) {
                    // Selecting the raw tab after a failure fires that tab's own selection
                    // handler, which switches the editor to RAW.
                    boolean success = getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.CANVAS);
                    if (!success) {
                        // switching failed -> go to the raw editor tab instead
                        getTabPane().getSelectionModel().select(gtsRawEditorRibbonTab);
                    } else {
                        // Binding waits until after the switch because the canvas view, and its
                        // canvas, only exist once CANVAS is current.
                        bindButtons();
                    }
                }

            }
        });


        // The button bindings follow the active editor. Old bindings are released first so buttons
        // never track a previous editor's canvas. New bindings are made here only if the new editor is
        // already in canvas view when it becomes active; a later switch to the canvas view
        // through this tab binds them.
        activeGtsEditor.addListener((observableValue, oldValue, newValue) -> {
            GTSEditor oldEditor = (GTSEditor) oldValue;
            GTSEditor newEditor = (GTSEditor) newValue;
            if (oldEditor != null) {
                unbindButtons();
            }
            if (newEditor != null) {
                if (newEditor.getCurrentEditorViewType() == EditorViewType.CANVAS) {
                    bindButtons();
                }
            }
        });
    }

    private EditableGTSCanvasEditorView getEditableGTSCanvasEditorView() {
        assert (getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.CANVAS);
        return (EditableGTSCanvasEditorView) (getActiveGtsEditor().getCurrentEditorView());
    }

    @FXML
    private RibbonButton pasteButton, copyButton, duplicateButton, zoomInButton, zoomOutButton, resetZoomButton;
    /**
     * Copy and duplicate are enabled only while the selected object is an RspecCanvasNode. For
     * example, no selection gives instanceof false, so not() gives true and the button is
     * disabled. Paste follows the clipboard's empty flag. The zoom buttons are left unbound.
     */
    private void bindButtons() {
        assert (getActiveGtsEditor() != null);
        assert (getEditableGTSCanvasEditorView() != null);

        EditableGTSCanvas canvas = getEditableGTSCanvasEditorView().getCanvas();
        copyButton.disableProperty().bind(
                Bindings.not(BindingsUtil.instanceOfBinding(
                        canvas.getSelectionProvider().selectedObjectProperty(),
                        RspecCanvasNode.class)));

        duplicateButton.disableProperty().bind(
                Bindings.not(BindingsUtil.instanceOfBinding(
                        canvas.getSelectionProvider().selectedObjectProperty(),
                        RspecCanvasNode.class)));

        pasteButton.disableProperty().bind(canvas.getClipboard().emptyProperty());
    }

    /**
     * After unbinding, each disable property keeps the last value it had through the binding until
     * it is bound again.
     */
    private void unbindButtons() {
        copyButton.disableProperty().unbind();
        duplicateButton.disableProperty().unbind();
        pasteButton.disableProperty().unbind();
    }

    @FXML
    private void onCopyAction() {
        // This is only reachable through an enabled copy button, which means the selection is an
        // RspecCanvasNode.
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
        // Auto layout places the canvas nodes on a circle.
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
        // Zoom in and out change the zoom step by step; this sets the factor straight back to 1.0.
        getEditableGTSCanvasEditorView().getCanvas().setZoom(1.0); // default zoom level
    }

}
