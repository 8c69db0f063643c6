/*
 * Lets the user pick where to save the experiment info JSON, remembers that folder, and writes the
 * file in a background task given to the task service. run shows the chooser and fixes up the
 * chosen name. createSaveTask builds the JSON from the experiment and the logged-in user when the
 * task runs, not when the dialog closes. A failure is logged, reported as the task message and
 * shown in an error alert.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.highlevel.util.ESpecMetaFileCreator;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the experiment info JSON (slice, project, user, expiration and the nodes of the manifest; the same file an
 * ESpec can upload to its nodes) to a file the user chooses, in a background task.
 */
public class SaveExperimentInfoJsonAction extends ExperimentViewAction {
    private static final Logger LOG = LoggerFactory.getLogger(SaveExperimentInfoJsonAction.class);
    private final TaskService taskService;
    private final JFedGuiPreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;

    SaveExperimentInfoJsonAction(ExperimentViewController experimentViewController, TaskService taskService,
                                 JFedGuiPreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        super(experimentViewController);
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
    }

    @Override
    public void run() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save experiment info");
        fc.getExtensionFilters().add(FileUtils.JSON_EXTENSION_FILTER);
        fc.setInitialFileName(experiment.getName() + FileUtils.JSON_FILE_EXTENSION);
        // The manifest RSpec folder preference is the start folder, but only while it still names
        // an existing directory.
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)
                && new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)).isDirectory())
            fc.setInitialDirectory(new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST)));
        File chosen = fc.showSaveDialog(parentWindow);
        // A null result means the user cancelled, so nothing is written and the preference is left
        // unchanged.
        if (chosen == null)
            return;
        // The next save starts in the same folder.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_MANIFEST, chosen.getParentFile().getAbsolutePath());
        // The extension check is case-sensitive: a name without the JSON extension gets it
        // appended, a name already ending with it is kept.
        File file = chosen.getName().endsWith(FileUtils.JSON_FILE_EXTENSION) ? chosen
                : new File(chosen.getAbsolutePath() + FileUtils.JSON_FILE_EXTENSION);
        taskService.submitTask(createSaveTask(file));
    }

    /**
     * The user is looked up inside call, on the worker thread.
     */
    Task<Void> createSaveTask(File file) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage(String.format("Writing experiment info to '%s'", file.getAbsolutePath()));
                // With no open options, Files.write creates the file or truncates an existing one.
                Files.write(file.toPath(), new ESpecMetaFileCreator(experiment, geniUserProvider.getLoggedInGeniUser()).getExperimentInfoJson());
                updateMessage(String.format("Wrote experiment info to '%s'", file.getAbsolutePath()));
                return null;
            }

            // Runs after call throws; the alert shows the path and the exception's localized
            // message.
            @Override
            protected void failed() {
                LOG.error("Error while writing the experiment info", getException());
                updateMessage("Error while writing the experiment info");
                Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, String.format("Error while saving the experiment info to '%s':\n%s",
                        file.getAbsolutePath(), getException().getLocalizedMessage())).show());
            }
        };
    }
}
