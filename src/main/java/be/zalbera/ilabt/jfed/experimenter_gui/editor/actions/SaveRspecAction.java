package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.tasks.SaveRspecTask;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.File;

import javafx.concurrent.WorkerStateEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Saves the RSpec of an editor tab. Without a known file (or with "save as") the user picks one,
 * starting in the last used RSpec folder. The write runs as a background task; when it succeeds
 * the RSpec is marked saved to that file. Returns the file written to, or null if cancelled.
 */
public class SaveRspecAction extends EditorAction<File> {
    private final TaskService taskService;
    private final JFedPreferences jFedPreferences;
    private boolean saveAs = false;

    SaveRspecAction(EditableRspec editableRspec, Window parentWindow, TaskService taskService, JFedPreferences jFedPreferences) {
        super(editableRspec, parentWindow);
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
    }

    /** Always ask for the file, even when the RSpec already has one. */
    public SaveRspecAction setSaveAs(boolean saveAs) {
        this.saveAs = saveAs;
        return this;
    }

    @Override
    public File call() {
        File file = editableRspec.getSaveFile();
        if (file == null || saveAs) {
            file = askFile();
            if (file == null) {
                return null;
            }
        }
        final File saveFile = file;
        SaveRspecTask task = new SaveRspecTask(editableRspec.getRequestRspecSource(), saveFile);
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> editableRspec.markSaved(saveFile));
        taskService.submitTask(task);
        return saveFile;
    }

    private File askFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save RSpec");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("RSpec files (*.rspec, *.xml)", "*.rspec", "*.xml"),
                new FileChooser.ExtensionFilter("All files", "*"));
        String dir = jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST);
        if (dir != null && new File(dir).isDirectory()) {
            fileChooser.setInitialDirectory(new File(dir));
        }
        String name = editableRspec.getName();
        fileChooser.setInitialFileName(name.endsWith(".rspec") || name.endsWith(".xml") ? name : name + ".rspec");
        File file = fileChooser.showSaveDialog(parentWindow);
        if (file != null && file.getParentFile() != null) {
            jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());
        }
        return file;
    }
}
