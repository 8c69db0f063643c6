package be.zalbera.ilabt.jfed.experimenter_gui.timeline;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceRibbonTabs;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.SaveOutputDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output.InstantCommandOutputTab;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonBar;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.ribbonButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The timeline (experiment controller) of a running experiment, joined as the experiment view joins it: an
 * experiment runs at the testbed stand-in, its node's login is a loopback SSH server; the view switches to the
 * timeline, which lists the node, and the control ribbon's "Instant command" dialog runs a command on the node over
 * SSH, whose output is shown in its output tab. Runs on the JavaFX thread (under Xvfb).
 */
public class TimelineTest {
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";

    @BeforeClass
    public static void startFx() throws Exception {
        GuiTestSupport.startFx();
    }

    @Test
    public void instantCommandRunsOnTheNodeFromTheTimeline() throws Exception {
        Path dir = Files.createTempDirectory("timeline");
        // The property stays set for the rest of the JVM, pointing the user data directory at this
        // test's temp dir.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage stage = onFx(Stage::new);
            Injector injector = GuiTestSupport.injectorFor(standIn, dir, stage, new SfaOnlyExperimentModule());
            GeniUser user = injector.getInstance(GeniUserProvider.class).getLoggedInGeniUser();
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            // Port 0 makes the server bind a free port, read back with getPort() after start.
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
            // Only a client presenting the logged-in user's public key can log in, so the GUI must
            // connect with that user's key.
            sshd.setPublickeyAuthenticator((name, key, session) -> KeyUtils.compareKeys(user.getPublicKey(), key));
            // Each exec request runs through /bin/sh -c, so shell expansions in the command are
            // evaluated on this "node".
            sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                    java.util.Arrays.asList("/bin/sh", "-c", command)).createShell(channel));
            sshd.start();
            // Must follow sshd.start(), since only then does getPort() return the bound port.
            standIn.setNodeLogin("127.0.0.1", sshd.getPort());
            // Turns off the preference for the slice initialization dialog before the experiment
            // view is created.
            injector.getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);

            Experiment experiment = new Experiment("timeline", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            // A one-second readiness check lets the experiment reach READY well inside the
            // 60-second wait below.
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentViewControllerFactory factory = injector.getInstance(ExperimentViewControllerFactory.class);
            SliceRibbonTabs sliceRibbonTabs = injector.getInstance(SliceRibbonTabs.class);
            // Every ribbon tab gets this controller as its active one, so the ribbon buttons act
            // on this experiment. The BorderPane puts the TabPane in the centre and the ribbon bar
            // on top.
            ExperimentViewController view = onFx(() -> {
                ExperimentViewController evc = factory.createExperimentViewController(experiment);
                ExperimentViewControllerTab tab = new ExperimentViewControllerTab(evc, FXCollections.<GeniUrn, ExperimentViewController>observableHashMap(), sliceRibbonTabs);
                sliceRibbonTabs.getRibbonTabs().forEach(rt -> rt.setActiveExperimentViewController(evc));
                RibbonBar ribbonBar = new RibbonBar();
                ribbonBar.getTabs().addAll(tab.getRibbonTabs());
                stage.setScene(new Scene(new BorderPane(new TabPane(tab), ribbonBar, null, null, null), 1000, 700));
                stage.show();
                return evc;
            });
            waitUntil("the experiment is ready", 60_000, () -> experiment.getExperimentState() == ExperimentState.READY);

            // The timeline lists the experiment's node.
            onFx(() -> {
                // The timeline view is only checked after the switch, on the same FX turn.
                view.switchToExperimentController();
                assertTrue(view.getTimelineView().isVisible());
                assertEquals("node0", view.getTimelineView().getModel().getNodes().get(0).getClientId());
                return null;
            });

            // Control ribbon: "Instant command" -> dialog -> the command runs on node0 over SSH.
            RibbonButton instant = onFx(() -> sliceRibbonTabs.getRibbonTabs().get(2).getGroups().stream()
                    .map(g -> ribbonButton(g, "Instant command")).filter(b -> b != null).findFirst().orElseThrow(AssertionError::new));
            // Posted with runLater rather than onFx, so the test thread is not blocked and can
            // poll for the dialog whatever run() does on the FX thread.
            Platform.runLater(instant::run);
            // Waits up to 30 seconds for a showing Stage titled "Instant command".
            waitUntil("the instant command dialog", 30_000, () -> Window.getWindows().stream()
                    .anyMatch(w -> w instanceof Stage && w.isShowing() && "Instant command".equals(((Stage) w).getTitle())));
            Stage dialog = onFx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                    && "Instant command".equals(((Stage) w).getTitle())).findFirst().orElseThrow(AssertionError::new));
            // The dialog's scene root is its DialogPane, which is used below to find the OK
            // button.
            DialogPane pane = onFx(() -> (DialogPane) dialog.getScene().getRoot());
            onFx(() -> {
                ((TextField) dialog.getScene().lookup("#commandTextField")).setText("echo timeline-$((20+22))");
                @SuppressWarnings("unchecked")
                TreeView<String> nodes = (TreeView<String>) dialog.getScene().lookup("#treeView");
                ((CheckBoxTreeItem<String>) nodes.getRoot().getChildren().get(0)).setSelected(true);
                return null;
            });
            // OK is enabled once the validation has seen the command and a checked node
            waitUntil("OK is enabled", 10_000, () -> !pane.lookupButton(ButtonType.OK).isDisabled());
            // fire() runs the OK button's action on the FX thread, just like a click.
            onFx(() -> {
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
                return null;
            });
            // Searches every TabPane under the view for an InstantCommandOutputTab whose text area
            // contains the expanded output, for up to 60 seconds.
            waitUntil("the command output is shown", 60_000, () -> view.lookupAll(".tab-pane").stream()
                    .flatMap(tp -> ((TabPane) tp).getTabs().stream())
                    .filter(t -> t instanceof InstantCommandOutputTab)
                    .anyMatch(t -> ((TextArea) t.getContent().lookup(".text-area")).getText().contains("timeline-42")));
            onFx(() -> {
                stage.close();
                return null;
            });
            // stop(true) shuts the server down immediately instead of waiting for open sessions to
            // end.
            sshd.stop(true);
        }
    }

    /**
     * The test expects that building the model from a command in segment 0 accounts for that
     * segment, so a newly added segment is numbered 1, not 0.
     */
    @Test
    public void newSegmentGetsANumberAfterOneCreatedForLoadedCommands() throws Exception {
        onFx(() -> {
            FXModelRspec rspec = new FXModelRspec("request");
            FXRspecNode node = addNode(rspec);
            // a saved command refers to segment 0, which was not saved
            node.getCommands().add(new ExperimentCommand("c0", node.getUniqueId(), 0, "true", new Timestamp(0), new Timestamp(1000)));
            TimelineModel model = new TimelineModel(rspec, null);
            // No order number is given here; addBarrierSegment assigns one.
            ExperimentBarrierSegment added = new ExperimentBarrierSegment("");
            model.addBarrierSegment(added);
            assertEquals(1, added.getOrderNumber());
            // The new segment must also be registered in the rspec under its assigned number.
            assertSame(added, rspec.getBarrierSegmentById(1));
            return null;
        });
    }

    /**
     * Deleting the segment that holds the current position must leave the model able to place a
     * command in the remaining segment.
     */
    @Test
    public void commandCanBeAddedAfterTheLastCurrentSegmentIsDeleted() throws Exception {
        onFx(() -> {
            FXModelRspec rspec = new FXModelRspec("request");
            FXRspecNode node = addNode(rspec);
            ExperimentBarrierSegment first = new ExperimentBarrierSegment("first", 0);
            ExperimentBarrierSegment last = new ExperimentBarrierSegment("last", 1);
            rspec.addBarrierSegment(first);
            rspec.addBarrierSegment(last);
            TimelineModel model = new TimelineModel(rspec, null);
            // Elapsed time 0 in "last" makes it the current segment before it is deleted.
            model.setElapsedTime(0, last);
            model.deleteBarrierSegment(last);
            ExperimentCommand command = new ExperimentCommand("c0", node.getUniqueId(), 0, "true", new Timestamp(0), new Timestamp(1000));
            // The command names segment 0, so it is expected to land in "first", the only segment
            // left.
            model.addCommand(command);
            assertTrue(first.getCommands().contains(command));
            return null;
        });
    }

    /**
     * Seeking to "first" while paused and then starting the clock must start only the segment
     * after "first" once its command finishes, not every later segment.
     */
    @Test
    public void finishingASegmentStartsOnlyTheNextOneAfterASeekWhilePaused() throws Exception {
        onFx(() -> {
            FXModelRspec rspec = new FXModelRspec("request");
            FXRspecNode node = addNode(rspec);
            ExperimentBarrierSegment first = new ExperimentBarrierSegment("first", 0);
            ExperimentBarrierSegment second = new ExperimentBarrierSegment("second", 1);
            ExperimentBarrierSegment third = new ExperimentBarrierSegment("third", 2);
            rspec.addBarrierSegment(first);
            rspec.addBarrierSegment(second);
            rspec.addBarrierSegment(third);
            TimelineModel model = new TimelineModel(rspec, null);
            // the commands start an hour in, so none runs during the test
            ExperimentCommand command = new ExperimentCommand("c0", node.getUniqueId(), 0, "true", new Timestamp(3_600_000), new Timestamp(1000));
            model.addCommand(command);
            model.addCommand(new ExperimentCommand("c1", node.getUniqueId(), 1, "true", new Timestamp(3_600_000), new Timestamp(1000)));
            model.addCommand(new ExperimentCommand("c2", node.getUniqueId(), 2, "true", new Timestamp(3_600_000), new Timestamp(1000)));
            // Called before startTime(), this is the seek while paused.
            model.setElapsedTime(0, first);
            model.startTime();
            // c0 is the only command in "first", so finishing it completes that segment.
            command.setFinished(true);
            assertTrue(second.getStarted().get());
            assertFalse(third.getStarted().get());
            // Stops the clock so nothing keeps running after the test.
            model.stopTime();
            return null;
        });
    }

    /** The save output dialog opens with the commands checked and no row highlighted: Save follows the check boxes. */
    @Test
    public void saveOutputIsEnabledByCheckedCommandsOnly() throws Exception {
        onFx(() -> {
            FXModelRspec rspec = new FXModelRspec("request");
            FXRspecNode node = addNode(rspec);
            ExperimentCommand command = new ExperimentCommand("c0", node.getUniqueId(), 0, "true", new Timestamp(0), new Timestamp(1000));
            node.getCommands().add(command);
            // Built with one node and that node's single command, so the tree holds a single node
            // entry and a single command entry.
            SaveOutputDialog dialog = new SaveOutputDialog(null, List.of(node), List.of(command));
            Node pane = dialog;
            // SaveOutputDialog is a node inside a DialogPane; the loop climbs parents until it
            // reaches that pane.
            while (!(pane instanceof DialogPane)) {
                pane = pane.getParent();
            }
            DialogPane dialogPane = (DialogPane) pane;
            // The first button type is taken to be Save.
            Node save = dialogPane.lookupButton(dialogPane.getButtonTypes().get(0));
            assertFalse(save.isDisabled());
            @SuppressWarnings("unchecked")
            TreeView<String> tree = (TreeView<String>) dialog.lookup("#treeView");
            ((CheckBoxTreeItem<String>) tree.getRoot().getChildren().get(0).getChildren().get(0)).setSelected(false);
            assertTrue(save.isDisabled());
            return null;
        });
    }

    /** Adds one node on the stand-in testbed to the request. */
    private static FXRspecNode addNode(FXModelRspec rspec) {
        FXRspecNode node = new FXRspecNode(rspec, "node0");
        node.setComponentManagerId(TestbedStandIn.AM_URN);
        rspec.addNode(node);
        return node;
    }
}
