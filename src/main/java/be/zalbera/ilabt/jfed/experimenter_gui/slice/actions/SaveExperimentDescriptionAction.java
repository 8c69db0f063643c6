/*
 * Lets the user pick a .rspec file and writes the experiment's request RSpec to it in a background
 * Task. run picks the file and stores its folder under the request-RSpec-folder preference, which
 * the manifest save action also reads. It then forces the .rspec extension and submits the Task to
 * the TaskService. A write error is only logged and shown as the task's message, so the task still
 * completes normally.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javafx.concurrent.Task;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveExperimentDescriptionAction extends ExperimentViewAction {
    private static final Logger LOG = LoggerFactory.getLogger(SaveExperimentDescriptionAction.class);
    private final TaskService taskService;
    private final JFedPreferences jFedPreferences;

    SaveExperimentDescriptionAction(Window parentWindow, ExperimentViewController experimentViewController,
                                    TaskService taskService, JFedPreferences jFedPreferences) {
        super(experimentViewController);
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public void run() {
        // Choose where to save the rspec
        FileChooser fc = new FileChooser();
        fc.setTitle("Save experiment description");
        fc.getExtensionFilters().add(FileUtils.RSPEC_EXTENSION_FILTER);
        fc.setInitialFileName(experiment.getName() + ".rspec");

        //try initial dir from preferences
        File rspecFolder = jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)
                ? new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) : null;
        if(rspecFolder != null && rspecFolder.isDirectory()){
            fc.setInitialDirectory(rspecFolder);
        } else if(System.getProperty("user.home") != null){
            //or just keep the home directory as initial dir
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        File file = fc.showSaveDialog(parentWindow);
        // A null file means the user cancelled: nothing is written and the preference is left
        // unchanged.
        if (file == null) {
            return;
        }

        //store chosen directory in preferences
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST,
                file.getParentFile().getAbsolutePath());

        // The check is case-sensitive: "exp1" becomes "exp1.rspec", "exp1.xml" becomes
        // "exp1.xml.rspec" and "exp1.RSPEC" becomes "exp1.RSPEC.rspec".
        if(! file.getAbsolutePath().endsWith(".rspec")){
            file = new File(file.getAbsolutePath() + ".rspec");
        }

        Task<Void> saveTask = createSaveExperimentDefinitionTask(file);
        taskService.submitTask(saveTask);
    }

    private Task<Void> createSaveExperimentDefinitionTask(File file) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage(String.format("Writing experiment definition to '%s'", file.getAbsolutePath()));

                try(FileWriter writer = new FileWriter(file)) {
                    // The XML is built inside call from the timeline view's model. It therefore
                    // reflects the model as it stands when the task runs, not when the dialog
                    // closed.
                    RequestRspecSource rrs = new RequestRspecSource(experimentViewController.getTimelineView().getModelRspec());
                    writer.write(rrs.getRspecXmlString());
                    writer.flush();
                    writer.close();
                    updateMessage(String.format("Wrote experiment definition to '%s'", file.getAbsolutePath()));
                }catch(IOException ex){
                    LOG.error("Error while writing experiment description", ex);
                    updateMessage("Error while writing experiment description");
                }
                return null;
            }
        };
    }
}
