/*
 * A JavaFX tab that shows a GTSEditor for one EditableGtsDsl. Its title stays bound to the
 * document name, and a right-click menu lets the user rename the document through a validated
 * dialog. It gives the ribbon the topology and raw editor tabs, which are created once and shared
 * by every instance, and picks one to activate based on the editor's current view. On close it
 * asks to save, discard or cancel whenever the document is dirty.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GTSRawEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GTSTopologyEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.AskOnCloseRequest;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.RibbonEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.StatusEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableStringValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

import org.controlsfx.glyphfont.FontAwesome;

public class GTSEditorTab extends Tab implements RibbonEnabled, StatusEnabled, AskOnCloseRequest {

    /**
     * One static list, in topology-then-raw order, is returned by getRibbonTabs for every
     * instance, so all GTS tabs share the same ribbon tab objects.
     */
    private final static List<RibbonTab> ribbonTabs = new ArrayList<>();

    private static GTSTopologyEditorRibbonTab topologyEditorRibbonTab;
    private static GTSRawEditorRibbonTab rawEditorRibbonTab = new GTSRawEditorRibbonTab();

    static {
        // The topology ribbon tab is given the raw one. rawEditorRibbonTab is declared above this
        // block, so its initializer runs first and it is already non-null here.
        topologyEditorRibbonTab = new GTSTopologyEditorRibbonTab(rawEditorRibbonTab);

        ribbonTabs.add(topologyEditorRibbonTab);
        ribbonTabs.add(rawEditorRibbonTab);
    }

    private final EditableGtsDsl editableGtsDsl;

    private final GTSEditor gtsEditor;

    GTSEditorTab(EditableGtsDsl editableGtsDsl, GTSViewsFactory gtsViewsFactory, GTSEditorActionsFactory gtsEditorActionsFactory) {
        this.editableGtsDsl = editableGtsDsl;
        // Binding the title to the name property means a rename through setName, or through the
        // model's name in model form, updates the tab text.
        textProperty().bind(this.editableGtsDsl.nameProperty());
        getStyleClass().add("tab-gts-design");
        setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.CLOUD));

        /// Right-click context menu
        ContextMenu contextMenu = new ContextMenu();
        MenuItem changeNameMenuItem = new MenuItem("Change name", GlyphUtils.createGlyph(FontAwesome.Glyph.PENCIL));
        changeNameMenuItem.setOnAction(event -> showEditNameDialog());
        contextMenu.getItems().add(changeNameMenuItem);
        setContextMenu(contextMenu);

        /// Contents
        gtsEditor = new GTSEditor(editableGtsDsl, gtsViewsFactory, gtsEditorActionsFactory);
        setContent(gtsEditor);
    }

    /**
     * Repeats until a valid name is given or the dialog is cancelled. For example, " my net " is
     * trimmed to "my net", fails the check because of the space, shows an error and reopens the
     * dialog.
     */
    private void showEditNameDialog() {
        String name = null;
        while (name == null) {
            // The text field starts with the current name. A cancelled dialog gives an empty
            // Optional, which becomes null here and ends the method with no change.
            name = (String) JFDialogs.create().owner(getGtsEditor())
                    .message("Enter a new name:")
                    .masthead("Change GTS DSL name")
                    .title("Change GTS DSL name")
                    .showTextInput(editableGtsDsl.getName())
                    .orElse(null);
            if (name == null)
                return;

            name = name.trim();
            if (!editableGtsDsl.verifyName(name)) {
                JFDialogs.create().message("The given name is not a valid for GTS. Please choose a name using the following characters: [A-Za-z0-9_]")
                        .showError();
                // Resetting to null keeps the loop running, so the prompt is shown again after the
                // error.
                name = null;
            }
        }
        editableGtsDsl.setName(name);
    }

    @Override
    public List<? extends RibbonTab> getRibbonTabs() {
        return ribbonTabs;
    }

    @Override
    public RibbonTab getInitialTabToActivate() {
        // CANVAS maps to the topology ribbon tab and RAW to the raw one; any other view type
        // throws.
        switch (gtsEditor.getCurrentEditorViewType()) {
            case CANVAS:
                return topologyEditorRibbonTab;
            case RAW:
                return rawEditorRibbonTab;
            default:
                throw new RuntimeException("Unexpected type: " + gtsEditor.getCurrentEditorViewType());
        }
    }

    @Override
    public ObservableStringValue statusProperty() {
        return gtsEditor.statusProperty();
    }

    public GTSEditor getGtsEditor() {
        return gtsEditor;
    }

    /**
     * Returns true to let the tab close. A clean document closes with no dialog. For a dirty one,
     * "Save" saves then closes, "Don't save" reverts to the last saved state then closes, and
     * Cancel keeps the tab open.
     */
    @Override
    public boolean onTabCloseRequest() {
        if (gtsEditor.getEditableGtsDsl().isDirty()) {
            Alert saveAlert = new Alert(Alert.AlertType.CONFIRMATION);
            saveAlert.setTitle("Unsaved changes");
            saveAlert.setHeaderText("Unsaved changes");
            saveAlert.setContentText("Do you want to save changes you made to " + gtsEditor.getEditableGtsDsl().getName() + "?");
            ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.YES);
            ButtonType dontSaveButtonType = new ButtonType("Don't save", ButtonBar.ButtonData.NO);
            saveAlert.getButtonTypes().setAll(saveButtonType, dontSaveButtonType, ButtonType.CANCEL);

            Optional<ButtonType> result = saveAlert.showAndWait();
            // Dismissing the dialog without a button gives an empty result, which is handled like
            // Cancel and returns false.
            if (result.isPresent() && result.get() != ButtonType.CANCEL) {
                if (result.get() == saveButtonType) {
                    gtsEditor.save();
                    return true;
                }

                gtsEditor.revert();
                return true;
            }
            return false;
        }
        return true;
    }
}
