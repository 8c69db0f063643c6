/*
 * Builds ExperimentEditorTab instances from the injected services, either around a given
 * EditableRspec or around a new one with a fresh default name. The name is chosen by scanning the
 * editors the tab host currently holds, so it is unique only among the tabs open at that moment.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.actions.EditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExperimentEditorTabFactory {

    private final ExperimentEditorTabHost experimentEditorTabHost;
    private final JFedGuiConfig config;
    private final JFedGuiPreferences jFedPreferences;
    private final TestbedInfoSource testbedInfoSource;
    private final EditorViewsFactory editorViewsFactory;
    private final EditorActionsFactory editorActionsFactory;

    @Inject
    public ExperimentEditorTabFactory(ExperimentEditorTabHost experimentEditorTabHost, TestbedInfoSource testbedInfoSource, EditorViewsFactory editorViewsFactory, EditorActionsFactory editorActionsFactory, JFedGuiConfig config, JFedGuiPreferences jFedPreferences) {
        this.testbedInfoSource = testbedInfoSource;
        this.editorViewsFactory = editorViewsFactory;
        this.editorActionsFactory = editorActionsFactory;
        this.experimentEditorTabHost = experimentEditorTabHost;
        this.config = config;
        this.jFedPreferences = jFedPreferences;
    }

    public ExperimentEditorTab createExperimentEditorTab() {
        EditableRspec editableRspec = new EditableRspec(getNextNewExperimentDefinitionName());
        return new ExperimentEditorTab(editableRspec, testbedInfoSource, config, editorViewsFactory, editorActionsFactory, config, jFedPreferences);
    }
    public ExperimentEditorTab createExperimentEditorTab(EditableRspec editableRspec) {
        return new ExperimentEditorTab(editableRspec, testbedInfoSource, config, editorViewsFactory, editorActionsFactory, config, jFedPreferences);
    }

    @Nonnull
    private String getNextNewExperimentDefinitionName() {
        // The bare name is tried first, so the first new tab is plain Untitled. Example: with tabs
        // named Untitled and Untitled1 open, counter 1 gives Untitled1, which is also taken, and
        // counter 2 gives Untitled2, which is returned.
        String baseName = "Untitled";
        if (!experimentDefinitionNameExists(baseName))
            return baseName;
        int counter=1;
        String name = baseName + counter;
        while (experimentDefinitionNameExists(name)) {
            ++counter;
            name = baseName + counter;
        }
        return name;
    }

    private boolean experimentDefinitionNameExists(String name) {
        // Follows each open tab to its editor's rspec name and compares exactly, case included; a
        // tab whose rspec name is null never matches, since equals(null) is false.
        return experimentEditorTabHost.getExperimentEditorTabs().stream()
                .map(ExperimentEditorTab::getExperimentEditor)
                .map(ExperimentEditor::getEditableRspec)
                .map(EditableRspec::getName)
                .anyMatch(name::equals);
    }
}
