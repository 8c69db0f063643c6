/*
 * Exports the recorded output of chosen commands to an XML file. Execute first shows
 * SaveOutputDialog over the model's nodes, optionally with some commands pre-selected. It then
 * asks for a target file with a JavaFX FileChooser and remembers that file's folder in the GUI
 * preferences. Finally it gathers every output of the selected commands into the nested OutputList
 * and writes it with a JAXB Marshaller. False is returned whenever the user cancels, nothing is
 * selected or writing fails. Undo never reverses a save.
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

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class SaveOutputAction implements IAction {
    /**
     * Commands to tick in the dialog in advance; it stays null when the preferences-only
     * constructor is used.
     */
    private final List<ExperimentCommand> preSelection;
    /**
     * Supplies the starting folder for the chooser and receives the folder of the chosen file.
     */
    private final JFedGuiPreferences jFedPreferences;

    public SaveOutputAction(JFedGuiPreferences jFedPreferences){
        this.preSelection = null;
        this.jFedPreferences = jFedPreferences;
    }

    public SaveOutputAction(List<ExperimentCommand> preSelection, JFedGuiPreferences jFedPreferences){
        this.preSelection = preSelection;
        this.jFedPreferences = jFedPreferences;
    }
    
    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        // The view is cast to TimelineView to reach its window, so this action needs a
        // TimelineView and not just any TimelineComponent.
        SaveOutputDialog saveOutputDialog = new SaveOutputDialog(((TimelineView) view).getScene().getWindow(), model.getNodes(), preSelection);
        List<ExperimentCommand> commands = saveOutputDialog.showDialog();
        // A null or empty selection skips the file chooser entirely and ends with false.
        if(commands != null && commands.size() > 0){
            FileChooser fc = new FileChooser();
            fc.setTitle("Save output");
            fc.getExtensionFilters().add(FileUtils.OUTPUT_EXTENSION_FILTER);
            // The suggested name is the experiment's slice name plus ".xpo", for example
            // "myslice.xpo".
            fc.setInitialFileName(model.getExperiment().getSlice().getName() + ".xpo");
            // Starts in the folder last saved to, which is shared with the RSpec request
            // preference, while it still exists. Otherwise it falls back to the user's home directory.
            if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)
                    && new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)).isDirectory()) {
                fc.setInitialDirectory(new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)));
            } else if (System.getProperty("user.home") != null) {
                fc.setInitialDirectory(new File(System.getProperty("user.home")));
            }

            File file = fc.showSaveDialog(((TimelineView) view).getScene().getWindow());
            // Cancelling the chooser returns false before the folder preference is touched.
            if(file == null)return false;
            // The parent folder is stored before the extension check. A rename on the next line
            // keeps the same folder, so the stored value is unaffected.
            jFedPreferences.setString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST, file.getParentFile().getAbsolutePath());
            
            // The extension check is case-sensitive: "run1" becomes "run1.xpo", and "run1.XPO"
            // becomes "run1.XPO.xpo".
            if(!file.getAbsolutePath().endsWith(".xpo")) file = new File(file.getAbsolutePath() + ".xpo");
            try {
                // The JAXB context is built around OutputList only, and JAXB_FORMATTED_OUTPUT
                // makes the XML indented.
                JAXBContext jaxbContext = JAXBContext.newInstance(OutputList.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                List<ExperimentCommandOutput> outputs = new ArrayList<>();
                // Outputs are flattened in selection order. Two commands with two and three
                // outputs give a list of five, the first command's outputs first.
                for(ExperimentCommand c : commands){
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
        return false;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        // Saving writes to disk, so there is nothing here to roll back.
        return false;
    }
    
    /**
     * XmlAccessType.NONE binds only annotated members. The single bound property is the list
     * marked on the setter, so each ExperimentCommandOutput is written as one <output> element
     * under the root, whose default name comes from the class name.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement
    private static class OutputList {
        private List<ExperimentCommandOutput> experimentCommandOutputList = new ArrayList<>();
        
        /**
         * JAXB requires a no-argument constructor to handle this class.
         */
        public OutputList(){
        }

        public List<ExperimentCommandOutput> getExperimentCommandOutputList() {
            return experimentCommandOutputList;
        }

        @XmlElement(name="output")
        public void setExperimentCommandOutputList(List<ExperimentCommandOutput> experimentCommandOutputList) {
            this.experimentCommandOutputList = experimentCommandOutputList;
        }
    }
}
