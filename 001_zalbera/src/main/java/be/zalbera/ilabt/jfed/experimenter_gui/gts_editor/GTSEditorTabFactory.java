/*
 * A singleton, injected with the tab host and the view and action factories, that builds
 * GTSEditorTab instances for documents. A document with neither model nor text is first given a
 * fresh model named after it, so the editor always has content. It can also derive an untitled
 * name that no open GTS tab in the host already uses.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.GTSEditorTabHost;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GTSEditorTabFactory {
    private final GTSEditorTabHost gtsEditorTabHost;
    private final AuthorityList authorityList;
    private final GTSViewsFactory gtsViewsFactory;
    private final GTSEditorActionsFactory gtsEditorActionsFactory;

    @Inject
    public GTSEditorTabFactory(GTSEditorTabHost gtsEditorTabHost,
                               AuthorityList authorityList,
                               GTSViewsFactory gtsViewsFactory,
                               GTSEditorActionsFactory gtsEditorActionsFactory) {
        this.gtsEditorTabHost = gtsEditorTabHost;
        this.authorityList = authorityList;
        this.gtsViewsFactory = gtsViewsFactory;
        this.gtsEditorActionsFactory = gtsEditorActionsFactory;
    }

    public GTSEditorTab createExperimentEditorTab(EditableGtsDsl editableGtsDsl) {
        // isEmpty holds only when neither a model nor text is set. The blank FXGtsType takes the
        // document's name, which the bidirectional binding in setModel keeps in step.
        if (editableGtsDsl.isEmpty())
            editableGtsDsl.setModel(new FXGtsType(editableGtsDsl.getName()));

        GTSEditorTab gtsEditorTab = new GTSEditorTab(editableGtsDsl, gtsViewsFactory, gtsEditorActionsFactory);

        return gtsEditorTab;
    }

    /**
     * Returns "UntitledGts" if it is free, or else the first free "UntitledGts<n>" counting from
     * 1. For example, with "UntitledGts" and "UntitledGts1" open, the result is "UntitledGts2".
     */
    private String getNextNewGtsDslName() {
        String baseName = "UntitledGts";

        if (!experimentDefinitionNameExists(baseName))
            return baseName;

        int counter = 1;
        String name = baseName + counter;
        while (experimentDefinitionNameExists(name)) {
            counter++;
            name = baseName + counter;
        }

        return name;
    }

    /**
     * Matches exactly and case-sensitively against the names of the tabs currently in the host,
     * not against stored documents.
     */
    private boolean experimentDefinitionNameExists(String name) {
        return gtsEditorTabHost.getGTSEditorTabs().stream()
                .map(GTSEditorTab::getGtsEditor)
                .map(GTSEditor::getEditableGtsDsl)
                .map(EditableGtsDsl::getName)
                .anyMatch(name::equals);
    }
}
