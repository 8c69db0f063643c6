/*
 * Ribbon tab offering copy, paste, duplicate, auto-layout and zoom for the canvas view of the
 * active experiment editor. Selecting the tab asks the editor to switch to the canvas view and
 * falls back to the RSpec tab if that switch fails. The enabled state of the copy, duplicate and
 * paste buttons is bound to the current canvas's selection and clipboard. These bindings are
 * dropped when the active editor changes. Every action handler reads the canvas freshly from the
 * active editor.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.BindingsUtil;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

/**
 * The RSpec tab is kept so that selection can fall back to it.
 */
public class TopologyEditorRibbonTab extends EditorRibbonTab {

    /////////////////////
    // NORMAL VARIABLES
    /////////////////////

    private final RspecEditorRibbonTab rspecEditorRibbonTab;

    //////////////////////////////
    // INJECTED UI COMPONENTS I
    //////////////////////////////

    @FXML
    private RibbonButton pasteButton;
    @FXML
    private RibbonButton copyButton;
    @FXML
    private RibbonButton duplicateButton;

    @FXML
    private RibbonButton zoomInButton;
    @FXML
    private RibbonButton zoomOutButton;
    @FXML
    private RibbonButton resetZoomButton;

    //////////////////
    // INITIALIZATION
    //////////////////

    public TopologyEditorRibbonTab(
            RspecEditorRibbonTab rspecEditorRibbonTab
    ) {
        this.rspecEditorRibbonTab = rspecEditorRibbonTab;


        // Inject controllers
        FXMLUtil.injectFXML(this, aClass -> {
            // FXML loading accepts only this controller class, which receives this tab; any other
            // controller class aborts construction.
            if (aClass == GenericEditorRibbonComponentGroupController.class) {
                return new GenericEditorRibbonComponentGroupController(this);
            } else {
                throw new RuntimeException("Unexpected class in ControllerFactory: " + aClass.getName());
            }
        });

        // React to user clicking on this tab
        // -> switch to the topology view
        // Bind selected tab to editor view
        setOnSelectionChanged(event -> {
            // The handler acts only when the tab becomes selected, not when it is deselected.
            if (isSelected()) {
                if (getActiveExperimentEditor().getCurrentEditorViewType() != EditorViewType.CANVAS) {
                    // If the switch fails, the RSpec tab is reselected; if it succeeds, the
                    // buttons are bound to the new canvas.
                    boolean success = getActiveExperimentEditor().trySwitchToEditorViewByType(EditorViewType.CANVAS);
                    if (!success) {
                        // Switching failed, re-select main RSpec tab
                        getTabPane().getSelectionModel().select(rspecEditorRibbonTab);
                    } else {
                        bindButtons();
                    }
                }
            }
        });

        // bind to active experiment editor
        activeExperimentEditor.addListener((observable, oldValue, newValue) -> {
            // Bindings to the previous editor's canvas are removed first, so the buttons never
            // stay tied to an old canvas.
            if (oldValue != null) {
                // remove bindings
                unbindButtons();
            }
            if (newValue != null) {
                // Binding happens right away only if the new editor already shows the canvas;
                // otherwise it waits until the tab is selected.
                if (newValue.getCurrentEditorViewType() == EditorViewType.CANVAS) {
                    bindButtons();
                }
                // TODO bind to selected EditorViewType
            }
        });
    }


    /**
     * The cast depends on the current view type being CANVAS, which the assert checks only when
     * assertions are enabled.
     */
    private EditableCanvasEditorView getActiveCanvasEditorView() {
        assert getActiveExperimentEditor().getCurrentEditorViewType() == EditorViewType.CANVAS;
        return (EditableCanvasEditorView) getActiveExperimentEditor().getCurrentEditableRspecView();
    }

    /**
     * Copy and duplicate are enabled only while the selected object is an RspecCanvasNode; paste
     * is enabled only while the canvas clipboard is not empty.
     */
    private void bindButtons() {
        assert getActiveCanvasEditorView() != null;
        assert getActiveCanvasEditorView().getCanvas() != null;

        EditableExperimentCanvas canvas = getActiveCanvasEditorView().getCanvas();

        // copy button is only enabled is a CanvasNode is selected
        //noinspection SuspiciousMethodCalls
        copyButton.disableProperty().bind(Bindings.not(
                BindingsUtil.instanceOfBinding(canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
        ));
        // duplicate button is only enabled is a CanvasNode is selected
        //noinspection SuspiciousMethodCalls
        duplicateButton.disableProperty().bind(Bindings.not(
                BindingsUtil.instanceOfBinding(canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
        ));

        // paste button is only enabled if something is in clipboard
        pasteButton.disableProperty().bind(canvas.getClipboard().emptyProperty());
    }

    /**
     * Unbinding keeps whatever disabled state each button had at that moment.
     */
    private void unbindButtons() {
        copyButton.disableProperty().unbind();
        duplicateButton.disableProperty().unbind();
        pasteButton.disableProperty().unbind();
    }

    //////////////
    // UI EVENTS
    //////////////

    @FXML
    private void onCopyAction() {
        getActiveCanvasEditorView().getCanvas().copySelected();
    }

    @FXML
    private void onPasteAction() {
        getActiveCanvasEditorView().getCanvas().paste();
    }

    @FXML
    private void onDuplicateAction() {
        getActiveCanvasEditorView().getCanvas().duplicateSelected();
    }

    @FXML
    private void onAutoLayoutAction() {
        getActiveCanvasEditorView().autoLayout();
    }

    //////////////////////
    // UI EVENTS - ZOOM
    //////////////////////

    @FXML
    public void onZoomInAction() {
        getActiveCanvasEditorView().getCanvas().zoomIn();
    }

    @FXML
    public void onZoomOutAction() {
        getActiveCanvasEditorView().getCanvas().zoomOut();
    }

    @FXML
    public void onResetZoomAction() {
        // A zoom factor of 1.0 restores the canvas to its unscaled size.
        getActiveCanvasEditorView().getCanvas().setZoom(1.0);
    }

}
