package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RenewExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.SCPEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressItem;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressView;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonBar;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.jobs.TestLinksJob;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSliceMembersTask;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.fxmisc.richtext.CodeArea;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.dialogButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.injectorFor;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindow;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The view of a running experiment, joined as the main window joins it: an experiment is started, the
 * {@link ExperimentViewControllerFactory} makes its {@link ExperimentViewController} (which starts the run against
 * the testbed stand-in), shown in an {@link ExperimentViewControllerTab} under the slice ribbon tabs. The topology
 * canvas turns the node ready and the raw view shows the manifest; the ribbon's Update button refreshes the
 * status at the testbed and its Terminate button opens the terminate dialog, which releases the resources. A file
 * transfer to the node (the SCP dialog's event) runs scp to the node's login, here a loopback SSH server, and a double
 * click on the node opens the terminal, whose ssh logs in there with the user's key. The ribbon's
 * Share and Unshare buttons open their dialogs, which add a user to and remove it from the slice at the testbed; its
 * Test links button runs the link test on the nodes, whose progress step details open the link test report.
 * Runs on the JavaFX thread (under Xvfb).
 */
public class ExperimentViewTest {
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/><interface client_id=\"node0:if0\"/></node>"
            + "<node client_id=\"node1\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/><interface client_id=\"node1:if0\"/></node>"
            + "<link client_id=\"link0\"><component_manager name=\"" + TestbedStandIn.AM_URN + "\"/>"
            + "<interface_ref client_id=\"node0:if0\"/><interface_ref client_id=\"node1:if0\"/></link></rspec>";

    @BeforeClass
    public static void startFx() throws Exception {
        GuiTestSupport.startFx();
    }

    /** The members of the slice as its authority (the stand-in) lists them now. */
    private static Set<GeniUrn> membersAtAuthority(Injector injector, Slice slice) throws Exception {
        HighLevelTaskFactory hltf = injector.getInstance(HighLevelTaskFactory.class);
        ListSliceMembersTask task = hltf.listSliceMembers(slice);
        hltf.submitTask(task).waitUntilCompleted();
        return task.getMembers().keySet();
    }

    @Test
    public void experimentViewShowsUpdatesAndTerminatesTheRun() throws Exception {
        Path dir = Files.createTempDirectory("experimentview");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage stage = onFx(Stage::new);
            Injector injector = injectorFor(standIn, dir, stage, new SfaOnlyExperimentModule());
            // the nodes' SSH server (for the file transfer and the link test): loopback, the user's key, SFTP (what scp
            // speaks), commands run by bash (the nodes' python is python3)
            GeniUser user = injector.getInstance(be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider.class).getLoggedInGeniUser();
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
            sshd.setPublickeyAuthenticator((name, key, session) -> KeyUtils.compareKeys(user.getPublicKey(), key));
            sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                    Arrays.asList("/bin/bash", "-c", "exec " + command.replaceFirst("^python ", "python3 "))).createShell(channel));
            sshd.start();
            standIn.setNodeLogin("127.0.0.1", sshd.getPort());
            // the "your run is initializing" dialog would wait for a click
            injector.getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);
            injector.getInstance(ExperimentEventHandler.class);
            // as the main window (ExperimenterGUI.submitTask) runs the tasks posted on the event bus
            EventBus eventBus = injector.getInstance(EventBus.class);
            eventBus.register(new Object() {
                @Subscribe
                public void submitTask(javafx.concurrent.Task<?> task) {
                    new Thread(task).start();
                }
            });
            // every call goes to the call cache (its details are shown from there) and to our list
            JavaFXLogger logger = injector.getInstance(JavaFXLogger.class);
            ApiCallDetailsCache cache = injector.getInstance(ApiCallDetailsCache.class);
            logger.addResultListener(cache::registerApiCallDetails);
            List<String> calls = new CopyOnWriteArrayList<>();
            logger.addResultListener(details -> calls.add(details.getGeniMethodName()));

            Experiment experiment = new Experiment("expview", TestbedStandIn.DEFAULT_PROJECT, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentViewControllerFactory factory = injector.getInstance(ExperimentViewControllerFactory.class);
            SliceRibbonTabs sliceRibbonTabs = injector.getInstance(SliceRibbonTabs.class);
            ObservableMap<GeniUrn, ExperimentViewController> views = FXCollections.observableHashMap();

            ExperimentViewController view = onFx(() -> {
                ExperimentViewController evc = factory.createExperimentViewController(experiment);
                ExperimentViewControllerTab tab = new ExperimentViewControllerTab(evc, views, sliceRibbonTabs);
                sliceRibbonTabs.getRibbonTabs().forEach(rt -> rt.setActiveExperimentViewController(evc));
                RibbonBar ribbonBar = new RibbonBar();
                ribbonBar.getTabs().addAll(tab.getRibbonTabs());
                BorderPane root = new BorderPane(new TabPane(tab), ribbonBar, null, null, null);
                stage.setScene(new Scene(root, 1000, 700));
                stage.show();
                return evc;
            });

            // The canvas shows node0, which turns ready (with its SSH login) once the testbed says so.
            waitUntil("the experiment is ready", 60_000, () -> experiment.getExperimentState() == ExperimentState.READY);
            waitUntil("node0 is drawn ready", 10_000, () -> view.getModelSliceView().getCanvas().getNodes().stream()
                    .anyMatch(n -> n instanceof RspecCanvasNode && "node0".equals(((RspecCanvasNode) n).getRspecNode().getClientId())
                            && n.getStyleClass().contains(SliceExperimentCanvas.statusToNodeStyleClass(SliceExperimentCanvas.NodeStatus.READY_WITH_LOGINSERVICES))));
            assertTrue(onFx(view::isCanvasVisible));

            // The raw view shows the manifest of the slice.
            onFx(view::switchToRawView);
            waitUntil("the raw view shows the manifest", 10_000, () -> {
                CodeArea xml = (CodeArea) stage.getScene().lookup(".code-area");
                return xml != null && xml.getText().contains("type=\"manifest\"") && xml.getText().contains("node0");
            });

            // Transfer file (canvas menu) -> SCPEvent -> ExperimentEventHandler -> scp to the node's login, shown in the SCP tab.
            Path local = Files.write(dir.resolve("upload.txt"), "to the node".getBytes(StandardCharsets.UTF_8));
            Path remote = dir.resolve("uploaded.txt");
            onFx(() -> {
                eventBus.post(new SCPEvent(experiment, view.getModelSliceView().getCanvas().getModel().getNodes().get(0), true,
                        local.toString(), remote.toString()));
                return null;
            });
            waitUntil("the file is on the node", 30_000, () -> remote.toFile().length() == "to the node".length());
            assertEquals("to the node", new String(Files.readAllBytes(remote), StandardCharsets.UTF_8));

            // A double click on node0 opens the terminal (here a shell that runs ssh without asking) with ssh to its
            // login: the user's key is in the SSH agent, so the command runs on the node.
            Path loggedIn = dir.resolve("logged-in.txt");
            injector.getInstance(JFedGuiPreferences.class).setString(GuiPreferenceKey.PREF_COMMAND_UNIX_TERMINAL,
                    "ssh() { command ssh -o BatchMode=yes -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null \"$@\"; }; % touch " + loggedIn);
            Platform.runLater(() -> GuiTestSupport.doubleClick(view.getModelSliceView().getCanvas().getNodes().stream()
                    .filter(n -> n instanceof RspecCanvasNode && "node0".equals(((RspecCanvasNode) n).getRspecNode().getClientId()))
                    .findFirst().orElseThrow(AssertionError::new)));
            waitUntil("the terminal logged in on the node", 30_000, () -> Files.exists(loggedIn));
            SshAgentHelper.stopSshAgent();

            // Share (ribbon) -> ShareExperimentEvent -> share dialog, a custom user is added and shared with.
            Slice slice = experiment.getSlice();
            GeniUrn self = user.getUserUrn();
            GeniUrn friend = new GeniUrn(TestbedStandIn.userUrn("friend"));
            Platform.runLater(() -> ((RibbonButton) stage.getScene().lookup("#shareSliceButton")).run());
            Stage share = waitForWindow("Share Experiment");
            waitUntil("the share dialog knows the members", 30_000, () -> !share.getScene().lookup("#initializingBox").isVisible());
            Platform.runLater(() -> share.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "Add Custom User".equals(((Button) b).getText())).findFirst().ifPresent(b -> ((Button) b).fire()));
            Stage custom = waitForWindow("Share experiment to custom user");
            onFx(() -> {
                ((TextField) custom.getScene().getRoot().lookup(".text-field")).setText("friend");
                ((Button) ((DialogPane) custom.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                return null;
            });
            waitUntil("the custom user is checked", 10_000, () -> !dialogButton(share, "Share").isDisabled());
            onFx(() -> {
                ((CheckBox) share.getScene().lookup("#addSshKeysCheckBox")).setSelected(true);
                dialogButton(share, "Share").fire();
                return null;
            });
            waitUntil("the slice is shared", 30_000, () -> slice.getUsers().contains(friend));
            assertTrue(membersAtAuthority(injector, slice).contains(friend));
            waitUntil("the new member can log in to the nodes", 30_000, () -> standIn.getLoginUsers(slice.getUrnString()).contains("friend"));

            // Unshare (ribbon) -> UnshareExperimentEvent -> ExperimentEventHandler -> unshare dialog: the other member
            // is listed (the user is not), checked and removed from the slice at the authority.
            Platform.runLater(() -> ((RibbonButton) stage.getScene().lookup("#unshareSliceButton")).run());
            Stage unshare = waitForWindow("Unshare Experiment");
            waitUntil("the unshare dialog lists the other member", 10_000, () -> unshare.getScene().getRoot().lookupAll(".check-box").stream()
                    .anyMatch(c -> c.getParent() instanceof ListCell && "friend".equals(((ListCell<?>) c.getParent()).getText())));
            onFx(() -> {
                ListView<?> members = (ListView<?>) unshare.getScene().getRoot().lookup(".list-view");
                assertEquals("[friend]", members.getItems().toString());
                assertTrue(dialogButton(unshare, "Unshare").isDisabled());
                unshare.getScene().getRoot().lookupAll(".check-box").stream().filter(c -> c.getParent() instanceof ListCell)
                        .forEach(c -> ((CheckBox) c).fire());
                ((CheckBox) unshare.getScene().lookup("#removeSshKeysCheckBox")).setSelected(true);
                dialogButton(unshare, "Unshare").fire();
                return null;
            });
            waitUntil("the slice is unshared", 30_000, () -> !slice.getUsers().contains(friend));
            assertEquals(Collections.singleton(self), membersAtAuthority(injector, slice));
            waitUntil("the removed member's login is gone", 30_000, () -> !standIn.getLoginUsers(slice.getUrnString()).contains("friend"));

            // Test links (ribbon) -> TestLinkEvent -> the link test job runs its scripts on both nodes; the details of
            // its step in the progress view open the link test dialog with a row per tested link.
            Platform.runLater(() -> ((RibbonButton) stage.getScene().lookup("#linkTestButton")).run());
            waitUntil("the link test is done", 60_000, () -> linkTestItem(stage)
                    .filter(i -> i.getProgress() == TaskStatusIndicator.Status.SUCCESS || i.getProgress() == TaskStatusIndicator.Status.FAILED).isPresent());
            Platform.runLater(() -> linkTestItem(stage).get().getOnDetailsView().handle(null));
            Stage linkTest = waitForWindow("Link Test Results");
            waitUntil("the rows are drawn", 10_000, () -> linkTest.getScene().getRoot().lookupAll(".table-cell").stream()
                    .anyMatch(c -> "node1".equals(((TableCell<?, ?>) c).getText())));
            onFx(() -> {
                TableView<?> table = (TableView<?>) linkTest.getScene().getRoot().lookup(".table-view");
                assertEquals(Arrays.asList("node0->node1", "node1->node0"), table.getItems().stream()
                        .map(r -> ((TestLinksJob.LinkTestReport) r).getFrom().getClientId() + "->" + ((TestLinksJob.LinkTestReport) r).getTo().getClientId())
                        .sorted().collect(Collectors.toList()));
                linkTest.close();
                return null;
            });

            // Update (ribbon) -> UpdateExperimentEvent -> ExperimentEventHandler -> the status is asked again.
            int callsBefore = calls.size();
            onFx(() -> {
                RibbonButton update = (RibbonButton) stage.getScene().lookup("#updateExperimentButton");
                assertFalse(update.isDisabled());
                update.run();
                return null;
            });
            waitUntil("the update asks the testbed", 30_000, () -> calls.subList(callsBefore, calls.size()).stream()
                    .anyMatch(m -> m != null && m.toLowerCase().contains("status")));

            // Terminate (ribbon) -> TerminateExperimentEvent -> terminate dialog -> release the resources.
            RibbonButton terminate = onFx(() -> (RibbonButton) stage.getScene().lookup("#stopExperimentButton"));
            assertFalse(onFx(terminate::isDisabled));
            Platform.runLater(terminate::run);
            Stage dialog = waitForWindow("Terminate Experiment");
            onFx(() -> {
                DialogPane pane = (DialogPane) dialog.getScene().getRoot();
                Node release = pane.getButtonTypes().stream().filter(b -> b.getButtonData() != ButtonType.CANCEL.getButtonData())
                        .findFirst().map(pane::lookupButton).orElseThrow(AssertionError::new);
                ((Button) release).fire();
                return null;
            });
            waitUntil("the experiment is terminated", 30_000, () -> experiment.getExperimentState() == ExperimentState.EMPTY);
            assertEquals(InternalState.DELETED, experiment.getPartsListCopy().get(0).getState());
            assertFalse(onFx(dialog::isShowing));
            assertTrue(onFx(terminate::isDisabled)); // the terminated experiment can no longer be terminated
            onFx(() -> {
                stage.close();
                return null;
            });
            sshd.stop(true);
        }
    }

    /** The progress view's step of the link test (of the one experiment part). */
    private static Optional<ProgressItem> linkTestItem(Stage stage) {
        return stage.getScene().getRoot().lookupAll(".list-view").stream().filter(n -> n instanceof ProgressView)
                .flatMap(n -> ((ProgressView) n).getItems().stream())
                .filter(i -> i.getText().startsWith("Testing links of")).findFirst();
    }

    /** An expired experiment is not renewed: the renew event shows an error instead of the renew dialog. */
    @Test
    public void expiredExperimentIsNotRenewed() throws Exception {
        DialogsFactory dialogsFactory = mock(DialogsFactory.class);
        ExperimentEventHandler handler = new ExperimentEventHandler(new EventBus(), dialogsFactory, mock(ExperimentActionsFactory.class));
        Slice slice = new Slice(new GeniUrn("urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+slice+expired"));
        slice.setExpirationDate(Instant.now().minus(1, ChronoUnit.HOURS));
        ExperimentController controller = mock(ExperimentController.class);
        Experiment experiment = mock(Experiment.class);
        when(controller.getExperiment()).thenReturn(experiment);
        when(experiment.getSlice()).thenReturn(slice);

        Platform.runLater(() -> handler.handleRenewExperimentEvent(new RenewExperimentEvent(null, controller)));
        Stage error = waitForWindow("Experiment has expired");
        onFx(() -> {
            error.close();
            return null;
        });
        verify(dialogsFactory, never()).showRenewSliceDialog(any(), any());
    }

    /** An experiment that expires sooner than the warning time gets the expiration warning when its view is made. */
    @Test
    public void experimentExpiringWithinWarningTimeIsWarned() throws Exception {
        Slice slice = new Slice(new GeniUrn("urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+slice+expiring"));
        slice.setExpirationDate(Instant.now().plus(30, ChronoUnit.MINUTES));
        Experiment experiment = new Experiment(slice, null);
        experiment.setExperimentState(ExperimentState.READY);
        ExperimentViewController view = mock(ExperimentViewController.class);
        when(view.getExperiment()).thenReturn(experiment);
        JFedGuiPreferences preferences = mock(JFedGuiPreferences.class);
        when(preferences.isExpirationWarningEnabled()).thenReturn(true);
        when(preferences.getExpirationWarningTime()).thenReturn(60);
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new BorderPane(), 200, 100));
            s.show();
            new ExpirationNotifier(view, preferences, new EventBus());
            return s;
        });

        waitUntil("the expiration warning is shown", 10_000, () -> expirationWarning().isPresent());
        onFx(() -> {
            expirationWarning().get().hide();
            stage.close();
            return null;
        });
    }

    /** The showing popup with an expiration warning (on the FX thread). */
    private static Optional<Window> expirationWarning() {
        return Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                .filter(w -> w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(l -> String.valueOf(((Labeled) l).getText()).contains("expiring in less then")))
                .findFirst();
    }
}
