/*
 * Builds the editor tabs for GTS definitions. Top-level tabs get the views and actions factories,
 * and child tabs get the views factory plus the parent model editor. Before a top-level tab is
 * built, an empty definition is seeded with a fresh model named after it. Name lookups read the
 * top-level tabs currently open on the injected tab host.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.GtsEditorTabHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GtsEditorTabFactory {
    private final GtsEditorTabHost gtsEditorTabHost;
    private final GTSViewsFactory gtsViewsFactory;
    private final GTSEditorActionsFactory gtsEditorActionsFactory;
    @Inject
    public GtsEditorTabFactory(GtsEditorTabHost gtsEditorTabHost, GTSViewsFactory gtsViewsFactory, GTSEditorActionsFactory gtsEditorActionsFactory) {
        this.gtsEditorTabHost = gtsEditorTabHost;
        this.gtsViewsFactory = gtsViewsFactory;
        this.gtsEditorActionsFactory = gtsEditorActionsFactory;
    }

    /**
     * An empty definition gets a new FXGtsType carrying the definition's own name, so the tab
     * always opens with a model to edit.
     */
    public GtsTopTypeEditorTab createGtsTopTypeEditorTab(EditableGtsDsl editableGtsDsl) {
        if (editableGtsDsl.isEmpty()) {
            editableGtsDsl.setModel(new FXGtsType(editableGtsDsl.getName()));
        }
        return new GtsTopTypeEditorTab(editableGtsDsl, gtsViewsFactory, gtsEditorActionsFactory);
    }
    public GtsChildTypeEditorTab createGtsChildTypeEditorTab(FXGtsType type, GTSModelEditor parentModel) {
        return new GtsChildTypeEditorTab(type, parentModel, gtsViewsFactory);
    }

    /**
     * Returns "UntitledGts" while no open tab uses it. Otherwise it tries suffixes counting up
     * from 1, so with "UntitledGts" and "UntitledGts1" already open it returns "UntitledGts2".
     */
    private String getNextNewGtsDslName() {
        String baseName = "UntitledGts";
        if (!experimentDefinitionNameExists(baseName)) {
            return baseName;
        }
        else {
            int counter = 1;
            String name = baseName+counter;
            while (experimentDefinitionNameExists(name)) {
                counter++;
                name = baseName+counter;
            }
            return name;
        }
    }

    /**
     * Matches exactly and case-sensitively against the name of the editable DSL behind each open
     * top-level tab.
     */
    private boolean experimentDefinitionNameExists(String name) {
        return gtsEditorTabHost.getGtsTopTypeEditorTabs().stream()
                .map(GtsTopTypeEditorTab::getGtsTopTypeEditor)
                .map(GtsTopTypeEditor::getEditableGtsDsl)
                .map(EditableGtsDsl::getName)
                .anyMatch(name::equals)
                ;
    }
}
