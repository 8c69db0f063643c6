/*
 * Ribbon tab with copy, paste, duplicate, layout and zoom actions for the canvas of the active
 * child type editor. Whenever the active editor changes, the copy, duplicate and paste buttons are
 * unbound from the old canvas and bound to the new one. Each action handler looks up the canvas
 * through the current editor at click time.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.BindingsUtil;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

/**
 * Ribbon component group for the topology editor
 *
 * TODO: should we merge this with GtsTopTypeTopologyEditorRibbonTab?
 */
public class GtsChildTopologyEditorRibbonTab extends GtsChildTypeEditorRibbonTab {

	@FXML private RibbonButton pasteButton;
	@FXML private RibbonButton copyButton;
	@FXML private RibbonButton duplicateButton;

	@FXML private RibbonButton zoomInButton;
	@FXML private RibbonButton zoomOutButton;
	@FXML private RibbonButton resetZoomButton;

	public GtsChildTopologyEditorRibbonTab() {
		FXMLUtil.injectFXML(this);
		// The new editor is bound without checking its view type, so its current view must already
		// be the canvas view.
		activeGtsEditor.addListener((observableValue, oldValue, newValue) -> {
			if (oldValue != null) {
				unbindButtons();
			}
			if (newValue != null) {
				bindButtons();
			}
		});
	}

	/**
	 * The cast requires the current editor view to be an EditableGTSCanvasEditorView, and every
	 * handler below relies on it.
	 */
	private EditableGTSCanvasEditorView getEditableGTSCanvasEditorView() {
		return (EditableGTSCanvasEditorView) getActiveGtsEditor().getCurrentEditorView();
	}
	private void bindButtons() {
		assert getActiveGtsEditor() != null; // TODO: check if this is useful
		assert getEditableGTSCanvasEditorView() != null; // TODO: check if this is useful
		EditableGTSCanvas canvas = getEditableGTSCanvasEditorView().getCanvas();
		// Copy and duplicate stay enabled only while the selection is an RspecCanvasNode. No
		// selection, or any other selected object, disables them.
		copyButton.disableProperty().bind(Bindings.not(BindingsUtil.instanceOfBinding(
				canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
		));
		duplicateButton.disableProperty().bind(Bindings.not(BindingsUtil.instanceOfBinding(
				canvas.getSelectionProvider().selectedObjectProperty(), RspecCanvasNode.class)
		));
		pasteButton.disableProperty().bind(canvas.getClipboard().emptyProperty());
	}

	private void unbindButtons() {
		// Each button keeps its last disabled state but stops following the old canvas.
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
		// Sets the zoom factor straight to 1.0 instead of stepping like zoomIn and zoomOut.
		getEditableGTSCanvasEditorView().getCanvas().setZoom(1.0);
	}

}
