/*
 * Checks how OpenESpecEvent classifies the string it receives (directory, archive, URL or git
 * repository) and that its constructor refuses an unknown URL scheme. The third test runs the
 * whole application. It writes an ESpec directory with a request RSpec, a data file and a YAML
 * spec, starts TestbedStandIn and a loopback SSH server for the node, and starts the GUI with the
 * user PEM file and a testbeds.json path as parameters. It then posts the open event, fills in and
 * confirms the start dialog, and waits until the node's home holds the uploaded file and the
 * command's output. Finally an SCP upload must complete and leave the status bar's task indicator
 * hidden.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.events;

import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterApplication;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.sshd.server.SshServer;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.application;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindow;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

/** The kind of ESpec source follows from the string the "Open ESpec" dialog makes. */
public class OpenESpecEventTest {
    @Test
    public void sourceKindFollowsFromTheString() throws Exception {
        // A real temporary directory gives the DIR case; the espec.zip path inside it is never
        // created, yet ARCHIVE is still expected for it.
        File dir = Files.createTempDirectory("espec").toFile();
        assertEquals(OpenESpecEvent.ESpecSource.DIR, new OpenESpecEvent(null, dir.getPath()).getESpecSource());
        assertEquals(OpenESpecEvent.ESpecSource.ARCHIVE, new OpenESpecEvent(null, new File(dir, "espec.zip").getPath()).getESpecSource());
        // An https address to a zip counts as URL, not ARCHIVE.
        assertEquals(OpenESpecEvent.ESpecSource.URL, new OpenESpecEvent(null, "https://example.org/espec.zip").getESpecSource());
        // as OpenESpecController writes a git repository with a branch and no sub directory
        assertEquals(OpenESpecEvent.ESpecSource.GIT, new OpenESpecEvent(null, "github https://github.com/a/b / main").getESpecSource());
        // A string that starts with the git keyword and has an scp-style address, with no branch,
        // is also expected to give GIT.
        assertEquals(OpenESpecEvent.ESpecSource.GIT, new OpenESpecEvent(null, "git git@example.org:a/b.git").getESpecSource());
    }

    /**
     * The constructor itself throws for the foo scheme, so getESpecSource is never reached.
     */
    @Test(expected = MalformedURLException.class)
    public void badUrlIsRefused() throws Exception {
        new OpenESpecEvent(null, "foo://example.org/espec.zip");
    }

    /**
     * In the running GUI (logged in at the testbed stand-in, under Xvfb) an ESpec directory is opened and started: once
     * the node (a loopback SSH server, home = a temp dir) is ready, the ESpec's file is on it and its command ran. A file
     * transfer to the node then leaves no task running in the status bar once it is done.
     */
    @Test
    public void especStartedInTheGuiSetsUpTheNodeSoftware() throws Exception {
        Path dir = Files.createTempDirectory("gui-espec");
        // Points user data into the temp dir before the GUI starts, so preferences written during
        // this run stay inside it.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        // The node's home directory: the SSH server serves it, and the test checks the uploaded
        // file and the command's output there.
        Path home = Files.createDirectories(dir.resolve("nodehome"));
        Path espec = Files.createDirectories(dir.resolve("espec"));
        Files.write(espec.resolve("request.rspec"), ("<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
                + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
                + "<sliver_type name=\"raw-pc\"/></node></rspec>").getBytes(StandardCharsets.UTF_8));
        Files.write(espec.resolve("data.txt"), "espec-data".getBytes(StandardCharsets.UTF_8));
        // The spec uploads data.txt to ~/data.txt and then runs a command that copies it to
        // ran.txt using absolute paths under home. If both files hold espec-data, the upload ran
        // and the execute step ran after it.
        Files.write(espec.resolve("experiment-specification.yml"), ("version: 1.0-basic\nrspec: request.rspec\n"
                + "upload:\n  - bundled: data.txt\n    path: ~/data.txt\n"
                + "execute:\n  - direct: 'cat " + home + "/data.txt > " + home + "/ran.txt'\n").getBytes(StandardCharsets.UTF_8));
        // The try-with-resources closes TestbedStandIn even when an assertion fails, and the
        // finally block then closes every window.
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            // The user is parsed from the same PEM file the GUI is given, so the SSH server
            // accepts that user's public key.
            GeniUser user = new GeniUserFactory(null).createGeniUser(
                    new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
            SshServer sshd = NodeSshServer.start(user.getPublicKey(), dir, home);
            // Makes the node login reported by TestbedStandIn point at this loopback SSH server.
            standIn.setNodeLogin("127.0.0.1", sshd.getPort());
            startFx();
            // The GUI gets the user certificate and the testbeds.json path as application
            // parameters; the empty Runnable is passed as given.
            ExperimenterApplication app = application(Map.of("login-certificate", standIn.getUserPemFile().toString(),
                    "testbeds", dir.resolve("testbeds.json").toString()), () -> { });
            Stage stage = onFx(Stage::new);
            Platform.runLater(() -> app.start(stage));
            // The main window counts as ready once its scene contains #tabPane; the 60-second
            // limit allows for a slow start.
            waitUntil("the main window", 60_000, () -> stage.getScene() != null && stage.getScene().lookup("#tabPane") != null);
            // Turned off so the slice initialization dialog does not appear during the run.
            app.getInjector().getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);
            EventBus eventBus = app.getInjector().getInstance(EventBus.class);

            // General > Open ESpec (a directory) -> the start dialog of its RSpec -> Start Experiment
            onFx(() -> {
                // Posted on the FX thread, just as the menu action would post it.
                eventBus.post(new OpenESpecEvent(null, espec.toString()));
                return null;
            });
            Stage start = waitForWindow("Start an experiment run");
            onFx(() -> {
                ((TextField) start.getScene().lookup("#nameTextField")).setText("espec");
                ((TextField) start.getScene().lookup("#projectTextField")).setText(TestbedStandIn.DEFAULT_PROJECT);
                return null;
            });
            DialogPane pane = onFx(() -> (DialogPane) start.getScene().getRoot());
            // The first button type is the start button; it stays disabled until the name and
            // project are accepted, so the test waits before firing it.
            waitUntil("the name is accepted", 10_000, () -> !pane.lookupButton(pane.getButtonTypes().get(0)).isDisabled());
            // Fired through runLater instead of onFx, so the test thread does not wait on the
            // button's handler.
            Platform.runLater(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire());
            // view(stage) is null until the experiment view is part of the scene, so it is checked
            // before its experiment is read.
            waitUntil("the experiment is ready", 90_000, () -> view(stage) != null
                    && view(stage).getExperiment().getExperimentState() == ExperimentState.READY);
            assertEquals("espec-data", new String(Files.readAllBytes(home.resolve("data.txt")), StandardCharsets.UTF_8));
            assertEquals("espec-data", new String(Files.readAllBytes(home.resolve("ran.txt")), StandardCharsets.UTF_8));

            // Transfer file (node menu) -> one task in the status bar, gone once the file is on the node
            Path local = Files.write(dir.resolve("upload.txt"), "to the node".getBytes(StandardCharsets.UTF_8));
            Path remote = home.resolve("uploaded.txt");
            onFx(() -> {
                ExperimentViewController view = view(stage);
                // Targets the first node of the canvas model, with the local file as source and
                // the path under home as target; the boolean is passed as given.
                eventBus.post(new SCPEvent(view.getExperiment(), view.getModelSliceView().getCanvas().getModel().getNodes().get(0),
                        true, local.toString(), remote.toString()));
                return null;
            });
            // The transfer counts as finished once the remote file's length equals the 11
            // characters of "to the node".
            waitUntil("the file is on the node", 30_000, () -> remote.toFile().length() == "to the node".length());
            waitUntil("no task is left running", 10_000, () -> !stage.getScene().lookup("#tasksProgressIndicator").isVisible());
            // stop(true) stops the SSH server immediately, before the finally block closes the
            // windows.
            sshd.stop(true);
        } finally {
            closeAllWindows();
        }
    }

    /**
     * Searches the nodes that carry the split-pane style class, so ExperimentViewController has to
     * have that class; returns null while no view is shown.
     */
    private static ExperimentViewController view(Stage stage) {
        for (Node node : stage.getScene().getRoot().lookupAll(".split-pane"))
            if (node instanceof ExperimentViewController)
                return (ExperimentViewController) node;
        return null;
    }
}
