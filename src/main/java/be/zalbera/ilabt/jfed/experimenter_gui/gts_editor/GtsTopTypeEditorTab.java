/*
 * Hosts one editable GTS DSL in a JavaFX tab and connects it to the tab framework through ribbon,
 * status and close-request hooks. The constructor ties the tab title, icon and rename menu to the
 * DSL, then wraps it in a GtsTopTypeEditor that becomes the tab content. Later calls read the
 * editor's view type, status and dirty state. Renaming keeps prompting until a name passes
 * verification, and closing a dirty tab offers save, discard or cancel.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GtsTopTypeRawEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GtsTopTypeTopologyEditorRibbonTab;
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
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * The ribbon tabs are static, so every open GTS tab returns the same two ribbon tab objects.
 */
public class GtsTopTypeEditorTab extends Tab implements RibbonEnabled, StatusEnabled, AskOnCloseRequest {
    /**
     * Filled once in the static block with the topology tab first and the raw tab second; every
     * instance hands out this same list.
     */
    private final static List<RibbonTab> ribbonTabs = new ArrayList<>();
    private static GtsTopTypeTopologyEditorRibbonTab topologyEditorRibbonTab;
    private static GtsTopTypeRawEditorRibbonTab rawEditorRibbonTab = new GtsTopTypeRawEditorRibbonTab();
    private final EditableGtsDsl editableGtsDsl;
    private final GtsTopTypeEditor gtsTopTypeEditor;
    static {
        // The topology ribbon tab needs the raw one, so it is built here rather than in its
        // declaration. Static initializers run in textual order, which means rawEditorRibbonTab is
        // already set by this point.
        topologyEditorRibbonTab = new GtsTopTypeTopologyEditorRibbonTab(rawEditorRibbonTab);
        ribbonTabs.add(topologyEditorRibbonTab);
        ribbonTabs.add(rawEditorRibbonTab);
    }

    GtsTopTypeEditorTab(EditableGtsDsl editableGtsDsl, GTSViewsFactory gtsViewsFactory, GTSEditorActionsFactory gtsEditorActionsFactory) {
        this.editableGtsDsl = editableGtsDsl;

        // Bound to the DSL name, so a rename through setName updates the tab title.
        textProperty().bind(editableGtsDsl.nameProperty());
        getStyleClass().add("tab-gts-design");
        setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.CLOUD));

        ContextMenu contextMenu = new ContextMenu();
        MenuItem changeNameMenuItem = new MenuItem("Change name", GlyphUtils.createGlyph(FontAwesome.Glyph.PENCIL));
        changeNameMenuItem.setOnAction((ActionEvent event) -> showEditNameDialog());
        contextMenu.getItems().add(changeNameMenuItem);
        setContextMenu(contextMenu);

        // The rename action passes this editor as the dialog owner, and that works because the
        // action can only fire after the constructor has finished.
        gtsTopTypeEditor = new GtsTopTypeEditor(editableGtsDsl, gtsViewsFactory, gtsEditorActionsFactory);
        setContent(gtsTopTypeEditor);
    }

    /**
     * Asks again until a valid name is given or the dialog is cancelled. Cancelling leaves the
     * name unchanged. Input is trimmed before the EditableGtsDsl.verifyName check, and that check
     * is the real rule, not the characters listed in the message.
     */
    private void showEditNameDialog() {
        String name = null;
        // A null name means "ask again". It is null on entry and is reset to null after a rejected
        // name, while a cancelled dialog returns straight out of the method.
        while (name == null) {
            name = JFDialogs.create()
                    .owner(getGtsTopTypeEditor())
                    .message("Enter a new name:")
                    .masthead("Change GTS DSL name")
                    .title("Change GTS DSL name")
                    .showTextInput(editableGtsDsl.getName())
                    .orElse(null);

            if (name == null) {
                return; //Canceled
            }

            // Trimming means input such as " my_net " is checked and stored as "my_net".
            name = name.trim();

            if (!EditableGtsDsl.verifyName(name)) {
                JFDialogs.create()
                        .message("The given name is not a valid for GTS. Please choose a name using the following characters: [A-Za-z0-9_]")
                        .showError();
                name = null;
            }
        }

        // Only reached with a trimmed name that passed verifyName.
        editableGtsDsl.setName(name);
    }

    @Override
    public List<? extends RibbonTab> getRibbonTabs() {
        // Returns the shared static list itself, so any change to it would affect every GTS tab.
        return ribbonTabs;
    }

    @Override
    public RibbonTab getInitialTabToActivate() {
        // The ribbon tab to open matches the current view type. Any other type throws.
        switch (gtsTopTypeEditor.getCurrentEditorViewType()) {
            case CANVAS:
                return topologyEditorRibbonTab;
            case RAW:
                return rawEditorRibbonTab;
            default:
                throw new RuntimeException("Unexpected type: "+gtsTopTypeEditor.getCurrentEditorViewType());
        }
    }

    @Override
    public ObservableStringValue statusProperty() {
        // Status comes straight from the editor, so the tab has no status state of its own.
        return gtsTopTypeEditor.statusProperty();
    }

    public GtsTopTypeEditor getGtsTopTypeEditor() {
        return gtsTopTypeEditor;
    }

    @Override
    public boolean onTabCloseRequest() {
        // A DSL without unsaved changes closes with no prompt.
        if (gtsTopTypeEditor.getEditableGtsDsl().isDirty()) {
            Alert saveAlert = new Alert(Alert.AlertType.CONFIRMATION);
            saveAlert.setTitle("Unsaved changes");
            saveAlert.setHeaderText("Unsaved changes");
            saveAlert.setContentText("Do you want to save changes you made to " + gtsTopTypeEditor.getEditableGtsDsl().getName() + "?");

            ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.YES);
            ButtonType dontSaveButtonType = new ButtonType("Don't save", ButtonBar.ButtonData.NO);
            saveAlert.getButtonTypes().setAll(saveButtonType, dontSaveButtonType, ButtonType.CANCEL);

            Optional<ButtonType> result = saveAlert.showAndWait();
            // An empty result, as when the alert is dismissed without a button, is treated the
            // same as Cancel, and the tab stays open.
            if (result.isPresent() && result.get() != ButtonType.CANCEL) {
                if (result.get() == saveButtonType) {
                    gtsTopTypeEditor.save();
                    // Closing is allowed only if the save cleared the dirty flag; if the DSL is
                    // still dirty afterwards, the tab stays open.
                    return !gtsTopTypeEditor.getEditableGtsDsl().isDirty();
                } else {
                    // "Don't save" reverts the editor's changes before the tab is allowed to
                    // close.
                    gtsTopTypeEditor.revert();
                    return true;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
