/*
 * Builds GTS editor actions, handing each one the task service and preferences the factory was
 * injected with, so callers only supply the DSL and its window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the actions of the GTS editor.
 */
@Singleton
public class GTSEditorActionsFactory {
	private final TaskService taskService;
	private final JFedPreferences jFedPreferences;

	@Inject
	GTSEditorActionsFactory(TaskService taskService, JFedPreferences jFedPreferences) {
		this.taskService = taskService;
		this.jFedPreferences = jFedPreferences;
	}

	/**
	 * Each call returns a new export action bound to this DSL and window; nothing is cached.
	 */
	public ExportGtsDslAction createExportGtsDslAction(EditableGtsDsl editableGtsDsl, Window parentWindow) {
		return new ExportGtsDslAction(editableGtsDsl, parentWindow, taskService, jFedPreferences);
	}
}
