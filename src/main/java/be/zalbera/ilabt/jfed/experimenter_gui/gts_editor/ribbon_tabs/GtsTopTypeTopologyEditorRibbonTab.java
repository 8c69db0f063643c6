/*
 * Ribbon tab for the canvas view of the active top type editor, offering copy, paste, duplicate,
 * layout and zoom. Selecting it tries to switch the editor to its CANVAS view and falls back to
 * the raw editor tab when that fails. The copy, duplicate and paste buttons follow the active
 * editor's canvas once bound.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.BindingsUtil;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

/**
 * Ribbon component group for the topology editor
 */
public class GtsTopTypeTopologyEditorRibbonTab extends GtsTopTypeEditorRibbonTab {

	/**
	 * Fallback tab, selected when the editor cannot show its canvas view.
	 */
	private final GtsTopTypeRawEditorRibbonTab gtsRawEditorRibbonTab;

	@FXML private RibbonButton pasteButton;
	@FXML private RibbonButton copyButton;
	@FXML private RibbonButton duplicateButton;

	@FXML private RibbonButton zoomInButton;
	@FXML private RibbonButton zoomOutButton;
	@FXML private RibbonButton resetZoomButton;

	public GtsTopTypeTopologyEditorRibbonTab(GtsTopTypeRawEditorRibbonTab gtsRawEditorRibbonTab) {
		this.gtsRawEditorRibbonTab = gtsRawEditorRibbonTab;

		// Only the generic group controller is accepted and wired to this tab; any other class
		// throws.
		FXMLUtil.injectFXML(this, (controllerClass) -> {
			if(controllerClass == GTSGenericEditorRibbonComponentGroupController.class) {
				return new GTSGenericEditorRibbonComponentGroupController(this);
			}
			throw new RuntimeException("Unexpected class in ControllerFactory: " + controllerClass.getName());
		});

		setOnSelectionChanged(event -> {
			// Skips deselection events. If the editor is already in CANVAS view, nothing is
			// switched or rebound.
			if (isSelected()
					&& getActiveGtsEditor().getCurrentEditorViewType() != EditorViewType.CANVAS) {
				boolean success = getActiveGtsEditor().trySwitchToEditorViewByType(EditorViewType.CANVAS);
				// If we could not switch to the topology view
				// -> switch to the raw editor
				if (!success) {
					// Selecting the raw tab runs that tab's own handler, which moves the editor to
					// its RAW view if it is not there yet.
					getTabPane().getSelectionModel().select(gtsRawEditorRibbonTab);
				} else {
					// The switch has just made the canvas available, so the buttons can now follow
					// it.
					bindButtons();
				}
			}
		});

		// Buttons are bound here only if the new editor is already in canvas view (a later switch to
		// the canvas view through this tab binds them). Unbinding on every
		// change keeps them from tracking a previous editor's canvas.
		activeGtsEditor.addListener((observableValue, oldValue, newValue) -> {
			if (oldValue != null) {
				unbindButtons();
			}
			if (newValue != null && newValue.getCurrentEditorViewType() == EditorViewType.CANVAS) {
				bindButtons();
			}
		});
	}

	private EditableGTSCanvasEditorView getEditableGTSCanvasEditorView() {
		// This check runs only when assertions are enabled; without it, a non-canvas view fails at
		// the cast.
		assert getActiveGtsEditor().getCurrentEditorViewType() == EditorViewType.CANVAS;
		return (EditableGTSCanvasEditorView) getActiveGtsEditor().getCurrentEditorView();
	}

	private void bindButtons() {
		assert getActiveGtsEditor() != null; // TODO: check if this is useful
		assert getEditableGTSCanvasEditorView() != null; // TODO: check if this is useful
		EditableGTSCanvas canvas = getEditableGTSCanvasEditorView().getCanvas();
		// Copy and duplicate need a selected RspecCanvasNode. With no selection or another object
		// selected, they are disabled, and they track later selection changes.
		copyButton.disableProperty().bind(Bindings.not(BindingsUtil.instanceOfBinding(
				canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
		));
		duplicateButton.disableProperty().bind(Bindings.not(BindingsUtil.instanceOfBinding(
				canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
		));
		// Paste stays disabled while this canvas's clipboard is empty.
		pasteButton.disableProperty().bind(canvas.getClipboard().emptyProperty());
	}

	private void unbindButtons() {
		// Leaves each button in its last disabled state, detached from the old canvas.
		copyButton.disableProperty().unbind();
		duplicateButton.disableProperty().unbind();
		pasteButton.disableProperty().unbind();
	}

	@FXML
	private void onCopyAction(){
		getEditableGTSCanvasEditorView().getCanvas().copySelected();
	}

	@FXML
	private void onPasteAction(){
		getEditableGTSCanvasEditorView().getCanvas().paste();
	}

	@FXML
	private void onDuplicateAction(){
		getEditableGTSCanvasEditorView().getCanvas().duplicateSelected();
	}

	@FXML
	private void onAutoLayoutAction(){
		getEditableGTSCanvasEditorView().getCanvas().autoLayout();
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
		// Sets the factor straight to 1.0 instead of stepping like zoomIn and zoomOut.
		getEditableGTSCanvasEditorView().getCanvas().setZoom(1.0);
	}

}
