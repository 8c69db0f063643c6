/*
 * Builds a main-window tab around one EditableRspec. The tab title is bound to the RSpec's name
 * and dirty properties, a context menu lets the user rename it, and an ExperimentEditor becomes
 * the tab's content. The ribbon tabs live in static fields that createRibbonTabs fills once, so
 * every instance returns the same list. The status is passed straight through from the editor. A
 * close request first pulls the view's edits into the EditableRspec, so the dirty check sees the
 * latest content.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.actions.EditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs.RspecEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs.TopologyEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.AskOnCloseRequest;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.RibbonEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.StatusEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableStringValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputDialog;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Main-window tab editing one request RSpec. Its title is the RSpec's name (marked with "*" while
 * there are unsaved changes). The two ribbon tabs (topology and raw RSpec editor) are shared by
 * all editor tabs; the main window points them at the editor of the selected tab. Closing with
 * unsaved changes asks whether to save.
 */
public class ExperimentEditorTab extends Tab implements RibbonEnabled, StatusEnabled, AskOnCloseRequest {
    /**
     * Shared by every instance; null until the first constructor runs, then it holds the topology
     * tab followed by the RSpec editor tab.
     */
    private static List<RibbonTab> ribbonTabs;
    private static RspecEditorRibbonTab rspecEditorRibbonTab;
    private static TopologyEditorRibbonTab topologyEditorRibbonTab;

    private final EditableRspec editableRspec;
    private final ExperimentEditor experimentEditor;
    private final JFedGuiPreferences jFedPreferences;

    /** The ribbon tabs are made once, on the JavaFX thread, when the first editor tab is made. */
    private static synchronized void createRibbonTabs() {
        // Later calls do nothing, and the class-level lock keeps two simultaneous first calls from
        // both building the tabs.
        if (ribbonTabs == null) {
            rspecEditorRibbonTab = new RspecEditorRibbonTab();
            // The topology tab takes the RSpec editor tab as an argument, so that tab has to be
            // created first.
            topologyEditorRibbonTab = new TopologyEditorRibbonTab(rspecEditorRibbonTab);
            List<RibbonTab> tabs = new ArrayList<>();
            tabs.add(topologyEditorRibbonTab);
            tabs.add(rspecEditorRibbonTab);
            // Assigned only once the list is complete, so a non-null ribbonTabs means both tab
            // fields are already set.
            ribbonTabs = tabs;
        }
    }

    public ExperimentEditorTab(EditableRspec editableRspec, TestbedInfoSource testbedInfoSource, JFedGuiConfig config,
                               EditorViewsFactory editorViewsFactory, EditorActionsFactory editorActionsFactory,
                               JFedGuiConfig guiConfig, JFedGuiPreferences jFedPreferences) {
        // Makes sure the shared ribbon tabs exist before this tab can be asked for them.
        createRibbonTabs();
        this.editableRspec = editableRspec;
        this.jFedPreferences = jFedPreferences;

        // For the name "demo", the title reads "demo*" while the RSpec is dirty and "demo" once it
        // is saved; because the text is bound, calling setText on this tab would throw.
        textProperty().bind(Bindings.when(editableRspec.dirtyProperty())
                .then(Bindings.concat(editableRspec.nameProperty(), "*"))
                .otherwise(editableRspec.nameProperty()));
        getStyleClass().add("tab-experiment-design");
        setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.PENCIL));

        ContextMenu contextMenu = new ContextMenu();
        MenuItem changeNameMenuItem = new MenuItem("Change name", GlyphUtils.createGlyph(FontAwesome.Glyph.PENCIL));
        changeNameMenuItem.setOnAction(event -> showEditNameDialog());
        contextMenu.getItems().add(changeNameMenuItem);
        setContextMenu(contextMenu);

        // The editor picks its first view (the canvas or the raw XML) while it is being built, so
        // getInitialTabToActivate reflects that choice right away.
        experimentEditor = new ExperimentEditor(editableRspec, testbedInfoSource, guiConfig, editorViewsFactory, editorActionsFactory);
        setContent(experimentEditor);
    }

    private void showEditNameDialog() {
        TextInputDialog dialog = new TextInputDialog(editableRspec.getName());
        dialog.setTitle("Change name");
        dialog.setHeaderText("Change the name of the experiment definition");
        dialog.setContentText("New name:");
        if (experimentEditor.getScene() != null) {
            dialog.initOwner(experimentEditor.getScene().getWindow());
        }
        // Cancel gives an empty Optional, and a name that is blank after trimming (such as "   ")
        // is dropped, so this dialog never sets an empty name.
        dialog.showAndWait()
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .ifPresent(editableRspec::setName);
    }

    public ExperimentEditor getExperimentEditor() {
        return experimentEditor;
    }

    @Override
    public List<? extends RibbonTab> getRibbonTabs() {
        return ribbonTabs;
    }

    @Override
    public RibbonTab getInitialTabToActivate() {
        // Only RAW selects the RSpec editor ribbon tab; CANVAS and any other view type fall back
        // to the topology tab.
        switch (experimentEditor.getCurrentEditorViewType()) {
            case RAW:
                return rspecEditorRibbonTab;
            default:
                return topologyEditorRibbonTab;
        }
    }

    @Override
    public ObservableStringValue statusProperty() {
        return experimentEditor.statusProperty();
    }

    @Override
    public boolean onTabCloseRequest() {
        // Without this step, edits that exist only in the current view would not reach the dirty
        // check below.
        experimentEditor.updateEditableRspecFromView();
        if (!editableRspec.isDirty()) {
            return true;
        }
        Alert saveAlert = new Alert(Alert.AlertType.CONFIRMATION);
        saveAlert.setTitle("Unsaved changes");
        saveAlert.setHeaderText("Unsaved changes");
        saveAlert.setContentText("Do you want to save the changes you made to " + editableRspec.getName() + "?");
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.YES);
        ButtonType dontSaveButtonType = new ButtonType("Don't save", ButtonBar.ButtonData.NO);
        saveAlert.getButtonTypes().setAll(saveButtonType, dontSaveButtonType, ButtonType.CANCEL);
        Optional<ButtonType> result = saveAlert.showAndWait();
        // Closing the dialog without a choice, or choosing Cancel, keeps the tab open.
        if (!result.isPresent() || result.get() == ButtonType.CANCEL) {
            return false;
        }
        if (result.get() == saveButtonType) {
            // A null file means the file chooser was cancelled, so the tab stays open; the write
            // runs as a background task, so the close goes ahead without waiting for it to finish.
            return experimentEditor.save() != null;
        }
        // "Don't save" closes the tab and discards the unsaved changes.
        return true;
    }
}
