/*
 * Saves the slice's manifest RSpec either as raw XML (.mrspec) or as a flattened CSV with one row
 * per node login service, using a background Task submitted to the TaskService. run preselects a
 * filter from saveToCsv, but the filter left selected in the save dialog decides the format, so
 * the user can still switch. The matching extension is appended when missing. Both tasks are inner
 * classes that read the slice's manifest only when they run. On an IOException they show an error
 * dialog instead of failing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.util.FileUtils;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.FileChooser;

public class SaveManifestAction extends ExperimentViewAction {
    /**
     * Only decides which extension filter starts selected; the format actually written follows the
     * filter chosen in the dialog.
     */
    private final boolean saveToCsv;
    private final TaskService taskService;
    private final JFedPreferences jFedPreferences;

    SaveManifestAction(ExperimentViewController experimentViewController, boolean saveToCsv, TaskService taskService,
                       JFedPreferences jFedPreferences) {
        super(experimentViewController);
        this.saveToCsv = saveToCsv;
        this.taskService = taskService;
        this.jFedPreferences = jFedPreferences;
    }

    @Override
    public void run() {
        assert Platform.isFxApplicationThread();

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Manifest RSpec");
        fc.getExtensionFilters().addAll(
                FileUtils.MANIFEST_RSPEC_EXTENSION_FILTER,
                FileUtils.CSV_EXTENSION_FILTER);
        fc.setSelectedExtensionFilter(saveToCsv ?
                FileUtils.CSV_EXTENSION_FILTER :
                FileUtils.MANIFEST_RSPEC_EXTENSION_FILTER);
        // The suggested name always ends in .mrspec, even when CSV is preselected. The extension
        // is corrected after the dialog, based on the chosen filter.
        fc.setInitialFileName(experiment.getSlice().getName() + ".mrspec");

        // The home directory is only a fallback: the stored folder below replaces it whenever that
        // path exists. It is checked with exists, not isDirectory.
        if (System.getProperty("user.home") != null) {
            fc.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        if (jFedPreferences.containsPreference(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST)) {
            File dir = new File(jFedPreferences.getString(GuiPreferenceKey.PREF_RSPECFOLDER_REQUEST));
            if (dir.exists()) {
                fc.setInitialDirectory(dir);
            }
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

        final Task<Void> saveTask;
        // Compared by identity with the shared filter constant. For example, "net" with the CSV
        // filter becomes "net.csv", and "net.mrspec" with the CSV filter becomes "net.mrspec.csv".
        if (fc.getSelectedExtensionFilter() == FileUtils.CSV_EXTENSION_FILTER) {
            if(! file.getAbsolutePath().endsWith(".csv")){
                file = new File(file.getAbsolutePath() + ".csv");
            }

            saveTask = new SaveCSVTask(file);
        } else {
            if(! file.getAbsolutePath().endsWith(".mrspec")){
                file = new File(file.getAbsolutePath() + ".mrspec");
            }

            saveTask = new SaveManifestTask(file);
        }

        taskService.submitTask(saveTask);
    }

    /**
     * The CSV has five fixed columns, then for each interface position an id and a MAC column,
     * then an IP and a netmask column for each IP slot. Slot counts are sized to the widest node,
     * so every row carries the same number of fields.
     */
    public class SaveCSVTask extends Task<Void> {
        private final File file;

        public SaveCSVTask(File file) {
            this.file = file;
        }

        @Override
        protected Void call() throws Exception {
            updateMessage("Saving experiment CSV in \"" + file.getAbsolutePath() + "\"");
            try(FileWriter writer = new FileWriter(file)) {
                // The cast relies on getModelRspec(ModelRspecType.FX) returning an FXModelRspec.
                FXModelRspec modelRspec = (FXModelRspec) experiment.getSlice().getManifestRspec()
                        .getModelRspec(ModelRspecType.FX);

                // The largest interface count over all nodes. With no nodes it is 0, and only the
                // five fixed header columns are written.
                int maxIfacesCount = modelRspec.getNodes().stream()
                        .map(FXRspecNode::getInterfaces)
                        .mapToInt(List::size)
                        .max().orElse(0);

                // ipAddressesCount[i] is the most IPs any node has on its i-th interface, matched
                // by position, not by name. Example: node A has interfaces with 2 and 1 IPs, node
                // B one interface with 3 IPs, giving maxIfacesCount 2 and counts [3,1].
                int[] ipAddressesCount = new int[maxIfacesCount];
                for(FXRspecNode node : modelRspec.getNodes()){
                    for(int i = 0; i < node.getInterfaces().size(); i++){
                        ipAddressesCount[i] = Math.max(node.getInterfaces().get(i).getIpAddresses().size(),
                                ipAddressesCount[i]);
                    }
                }

                //CSV Firstline
                writer.write("node_id, authentication_type, hostname, port, username");
                // With counts [3,1] the header continues: iface_id1, mac1, ip1_1, netmask1_1,
                // ip1_2, netmask1_2, ip1_3, netmask1_3, iface_id2, mac2, ip2_1, netmask2_1.
                for(int i = 0; i < maxIfacesCount; i++){
                    writer.write(", iface_id#, mac#"
                            .replace("#", Integer.toString(i + 1)));
                    for(int j = 0; j < ipAddressesCount[i]; j++) {
                        writer.write(", ip#_$, netmask#_$"
                                .replace("#", Integer.toString(i + 1))
                                .replace("$", Integer.toString(j + 1)));
                    }
                }
                // %n writes the platform's line separator.
                writer.write(String.format("%n"));
                writer.flush();

                for(FXRspecNode node : modelRspec.getNodes()){
                    // The interface part is built once per node and reused for each of its
                    // login-service rows.
                    StringBuilder ifacesStringBuilder = new StringBuilder();

                    for(int i = 0; i < maxIfacesCount; i++){
                        // Every value is written followed by a comma. A missing IP adds ",," for
                        // its empty pair, and a missing interface adds ",," for id and MAC plus
                        // ",," per IP slot. With counts [3,1], node B's absent second interface
                        // adds ",,,,", keeping later columns aligned.
                        if(i < node.getInterfaces().size()) {
                            FXRspecInterface iface = node.getInterfaces().get(i);
                            ifacesStringBuilder.append(iface.getClientId())
                                    .append(",").append(iface.getMacAddress()).append(",");
                            for(int j = 0; j < ipAddressesCount[i]; j++) {
                                if(j < iface.getIpAddresses().size()){
                                    RspecInterface.IpAddress address = iface.getIpAddresses().get(j);
                                    ifacesStringBuilder.append(address.getAddress())
                                            .append(",").append(address.getNetmask()).append(",");
                                } else {
                                    //add placeholders
                                    ifacesStringBuilder.append(",,");
                                }
                            }
                        }else{
                            //add placeholders
                            ifacesStringBuilder.append(",,");
                            for(int j = 0; j < ipAddressesCount[i]; j++) {
                                ifacesStringBuilder.append(",,");
                            }
                        }
                    }

                    // One row per login service. A node without login services writes no row,
                    // though its interfaces still widened the columns above.
                    for(LoginService loginService : node.getLoginServices()){
                        // The five fixed fields end with a comma so the interface fields can
                        // follow directly.
                        writer.write(String.format("%s, %s, %s, %s, %s,",
                                node.getClientId(),
                                loginService.getAuthentication(),
                                loginService.getHostname(),
                                loginService.getPort(),
                                loginService.getUsername()
                                ));
                        writer.write(ifacesStringBuilder.toString());
                        writer.write(String.format("%n"));
                        writer.flush();
                    }
                }

                writer.close();
                updateMessage("Successfully saved experiment CSV in \"" + file.getAbsolutePath() + "\"");
            }catch(IOException ex){
                // runLater puts the error dialog on the FX application thread, as needed when call
                // runs on a worker thread. The task itself still returns null.
                Platform.runLater(() -> JFDialogs.create()
                        .owner(experimentViewController)
                        .message("An error occurred while saving the experiment CSV.")
                        .masthead("Error")
                        .title("Error")
                        .showException(ex));
            }

            return null;
        }
    }

    /**
     * Writes the manifest's XML string to the file unchanged.
     */
    public class SaveManifestTask extends Task<Void> {

        private final File file;

        public SaveManifestTask(File file) {
            this.file = file;
        }

        @Override
        protected Void call() throws Exception {
            updateMessage("Saving experiment manifest in \"" + file.getAbsolutePath() + "\"");
            try(FileWriter writer = new FileWriter(file)) {
                // The manifest is read when the task runs, not when the file was chosen.
                writer.write(experiment.getSlice().getManifestRspec().getRspecXmlString());
                writer.flush();
                writer.close();
                updateMessage("Successfully saved manifest experiment in \"" + file.getAbsolutePath() + "\"");
            }catch(IOException ex){
                // As in the CSV task, the error dialog goes to the FX application thread, and the
                // task still returns normally.
                Platform.runLater(() -> JFDialogs.create()
                        .owner(experimentViewController)
                        .message("An error occurred while saving the manifest rspec.")
                        .masthead("Error")
                        .title("Error")
                        .showException(ex));
            }

            return null;
        }
    }
}
