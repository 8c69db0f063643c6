package be.zalbera.ilabt.jfed.experimenter_gui.slice.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.scp.SCPTask;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Alert;

/**
 * Runs the file transfer the user asked for in the SCP dialog ({@link SCPEvent}): scp with the logged-in user's key
 * to the first SSH login the slice's manifest gives for the node. The task is posted on the event bus, so the view of its
 * experiment shows it in the file transfer tab and the main window (ExperimenterGUI.submitTask) runs it in the background.
 */
public class SCPTransferAction implements Runnable {
    private final SCPEvent event;
    private final GeniUserProvider geniUserProvider;
    private final EventBus eventBus;

    SCPTransferAction(SCPEvent event, GeniUserProvider geniUserProvider, EventBus eventBus) {
        this.event = event;
        this.geniUserProvider = geniUserProvider;
        this.eventBus = eventBus;
    }

    @Override
    public void run() {
        Slice slice = event.getExperiment().getSliceOrNull();
        ManifestRspecSource manifest = slice == null ? null : slice.getManifestRspec();
        BasicStringRspec.LoginService login = manifest == null ? null : manifest.getNodeLoginInfo(event.getNode()).stream()
                .filter(ls -> ls.getHostname() != null && ls.getUsername() != null).findFirst().orElse(null);
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        if (login == null || user == null) {
            new Alert(Alert.AlertType.ERROR, "No SSH login is known (yet) for node " + event.getNode().getClientId()).show();
            return;
        }
        String remotePrefix = login.getUsername() + "@" + login.getHostname() + ":";
        String source = event.isUpload() ? event.getFrom() : remotePrefix + event.getFrom();
        String target = event.isUpload() ? remotePrefix + event.getTo() : event.getTo();

        TmpFile keyFile = SshKeyInfoFactory.createGeniUserSshKeyInfo(user).getUnencryptedPrivateKeyFile();
        keyFile.store();
        // scp runs without a terminal, so a node seen for the first time is accepted (a changed host key is not);
        // the nodes' host keys are kept in the user data folder
        List<String> options = Arrays.asList("-i", keyFile.getFilename(), "-P", Integer.toString(login.getPort()),
                "-o", "StrictHostKeyChecking=accept-new",
                "-o", "UserKnownHostsFile=" + new File(JFedUtils.getUserDataDirectoryFile(), "known_hosts").getAbsolutePath());
        SCPTask task = new SCPTask(event.getExperiment(), options, source, target);
        task.runningProperty().addListener((obs, wasRunning, running) -> {
            if (!running && task.isDone())
                keyFile.delete();
        });
        eventBus.post(task);
    }
}
