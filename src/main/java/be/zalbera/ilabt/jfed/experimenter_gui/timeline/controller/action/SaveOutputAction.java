/*
 * Lets the user choose commands in a dialog, then a target file, and writes the output of those
 * commands to XML through JAXB, wrapped in the nested OutputList. Cancelling either dialog, or
 * picking no commands, ends the run with false and nothing written. The folder of the chosen file
 * is stored in the preferences so the next file chooser opens there. Saving cannot be undone.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineView;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.SaveOutputDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommandOutput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Action to save the output model to an XML file
 */
public class SaveOutputAction implements IAction {

    /**
     * Null when the one-argument constructor is used; either way it is passed unchanged to
     * SaveOutputDialog.
     */
    private final List<ExperimentCommand> preSelection;
    private final JFedGuiPreferences jFedPreferences;

    public SaveOutputAction(JFedGuiPreferences jFedPreferences) {
        this.preSelection = null;
        this.jFedPreferences = jFedPreferences;
    }
    public SaveOutputAction(List<ExperimentCommand> preSelection, JFedGuiPreferences jFedPreferences) {
        this.preSelection = preSelection;
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {

        // The view must really be a TimelineView, because its scene window becomes the owner of
        // both dialogs.
        SaveOutputDialog saveOutputDialog = new SaveOutputDialog(((TimelineView)view).getScene().getWindow(), model.getNodes(), preSelection);

        List<ExperimentCommand> commands = saveOutputDialog.showDialog();
        // A null or empty selection ends the action before the file chooser is ever shown.
        if(commands == null || commands.size() <= 0){
            return false;
        }

        // Init the file chooser
        FileChooser fc = new FileChooser();
        fc.setTitle("Save output");
        fc.getExtensionFilters().add(FileUtils.OUTPUT_EXTENSION_FILTER);
        // The suggested file name is the slice name plus ".xpo".
        fc.setInitialFileName(model.getExperiment().getSlice().getName() + ".xpo");
        // Starts in the last folder saved under this preference key, else in the user's home
        // folder when that folder is gone.
        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)
                && new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)).isDirectory()) {
            fc.setInitialDirectory(new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)));
        } else if (System.getProperty("user.home") != null) {
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        // Open the dialog
        File file = fc.showSaveDialog(((TimelineView)view).getScene().getWindow());
        if (file == null) {
            return false;
        }
        // The folder is saved before the extension is added; adding the extension does not change
        // the folder.
        jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());

        // The check is case-sensitive: "run1" becomes "run1.xpo" and "run1.xpo" is kept, but
        // "RUN1.XPO" becomes "RUN1.XPO.xpo".
        if(!file.getAbsolutePath().endsWith(".xpo")){
            file = new File(file.getAbsolutePath() + ".xpo");
        }

        try {

            // A fresh JAXB context for OutputList is built on every save.
            JAXBContext jaxbContext = JAXBContext.newInstance(OutputList.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            List<ExperimentCommandOutput> outputs = new ArrayList<>();
            // All outputs are joined into one list, command by command, in the order the dialog
            // returned them.
            for(ExperimentCommand c: commands){
                outputs.addAll(c.getOutputCollection());
            }
            OutputList outputList = new OutputList();
            outputList.setExperimentCommandOutputList(outputs);

            jaxbMarshaller.marshal(outputList, file);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        return false;
    }

    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement
    private static class OutputList {

        private List<ExperimentCommandOutput> experimentCommandOutputList = new ArrayList<>();

        public OutputList() {
        }

        public List<ExperimentCommandOutput> getExperimentCommandOutputList() {
            return experimentCommandOutputList;
        }

        @XmlElement(name = "output")
        public void setExperimentCommandOutputList(List<ExperimentCommandOutput> experimentCommandOutputList) {
            this.experimentCommandOutputList = experimentCommandOutputList;
        }
    }
}
