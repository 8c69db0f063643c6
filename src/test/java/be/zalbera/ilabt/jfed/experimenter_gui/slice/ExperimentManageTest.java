/*
 * Each of the three tests uses its own TestbedStandIn and data directory and builds an injector
 * through injectorFor. showView then creates the experiment view, points the slice ribbon tabs at
 * it and shows it with a ribbon bar and a status label. recordJobs listens on the view's
 * experiment controller, storing each job's state changes and each finished job, which waitForJob
 * and assertAllSucceeded then check. Dialogs are found by title through waitForWindow and answered
 * by button data through press. Actions that open windows run through Platform.runLater, so the
 * test thread can go on to wait for the next window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.base_gui.UncaughtGuiExceptionLogger;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerListener;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.RecoverSliceDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.events.RecoverExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.ExperimentActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.actions.SaveManifestAction;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.EditSshKeysEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.events.RebootExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tasks.TasksFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonBar;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.jobs.CreateDiskImageJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.EditSshKeysJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.RebootJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.ReloadOSJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.ShareLanJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindow;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * Managing a running experiment from its view, the way the GUI joins it (ribbon events -> ExperimentEventHandler ->
 * dialogs -> ExperimentController jobs against the testbed stand-in): renew through the renew dialog and its renew
 * report, reboot, update SSH keys, the exports (manifest, node login CSV, tool config zip, experiment info JSON),
 * share a LAN, create and delete a disk image, reload the OS, and recovering an existing slice into a new
 * experiment view. Runs on the JavaFX thread (under Xvfb).
 */
public class ExperimentManageTest {
    /**
     * One exclusive raw-pc node, node0, at the TestbedStandIn aggregate; the later tests derive
     * their requests from this string by replacement.
     */
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";

    @BeforeClass
    public static void startFx() throws Exception {
        GuiTestSupport.startFx();
    }

    /** Presses the button of the dialog in this window that has this button data. */
    private static void press(Stage dialog, ButtonBar.ButtonData data) throws Exception {
        // Searches the pane's button types for the given ButtonData, throws AssertionError if none
        // matches, and fires the matching button on the FX thread.
        onFx(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            ((Button) pane.getButtonTypes().stream().filter(b -> b.getButtonData() == data)
                    .findFirst().map(pane::lookupButton).orElseThrow(AssertionError::new)).fire();
            return null;
        });
    }

    /** Renew (ribbon) -> renew dialog, one step (an hour) more than it offers -> the renew report window. */
    private static Stage renewOneStepMore(Stage stage) throws Exception {
        // The ribbon button is looked up on the FX thread and run later, because its handler opens
        // the renew dialog that the next line waits for.
        Platform.runLater(((RibbonButton) onFx(() -> stage.getScene().lookup("#renewSliceButton")))::run);
        Stage renewDialog = waitForWindow("Renew experiment");
        onFx(() -> {
            ((Spinner<?>) renewDialog.getScene().lookup(".spinner")).getValueFactory().increment(1);
            return null;
        });
        press(renewDialog, ButtonBar.ButtonData.OK_DONE);
        return waitForWindow("Renew Report");
    }

    /** A GUI logged in as the stand-in's user (as in ExperimentViewTest), with Guice-made FXML controllers and the GUI's tasks. */
    private static Injector injectorFor(TestbedStandIn standIn, Path dir, Stage stage) throws Exception {
        // Adds to GuiTestSupport's injector: TasksFactory is bound to the GUI's implementation,
        // and the editor tab host and the named Fedmon client config are bound to Mockito mocks.
        Injector injector = GuiTestSupport.injectorFor(standIn, dir, stage, new SfaOnlyExperimentModule(), new BaseGuiModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(TasksFactory.class).to(TasksFactoryImpl.class);
                bind(ExperimentEditorTabHost.class).toInstance(mock(ExperimentEditorTabHost.class));
                bind(FedmonWebApiClientConfig.class).annotatedWith(Names.named("clientAuthWebApiConfig")).toInstance(mock(FedmonWebApiClientConfig.class));
            }
        });
        // Turned off before any view exists, so starting an experiment shows no initialization
        // dialog.
        injector.getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);
        // Created here only so that the handler exists before the tests post reboot and SSH-key
        // events, which depend on it.
        injector.getInstance(ExperimentEventHandler.class);
        return injector;
    }

    /** Shows the view of the experiment (started by its controller) in the stage, under the slice ribbon tabs. */
    private static ExperimentViewController showView(Injector injector, Stage stage, Experiment experiment) throws Exception {
        return onFx(() -> showViewOnFx(injector, stage, experiment));
    }

    /**
     * Also called directly by the subscriber in the recover test, without going through onFx.
     */
    private static ExperimentViewController showViewOnFx(Injector injector, Stage stage, Experiment experiment) {
        SliceRibbonTabs sliceRibbonTabs = injector.getInstance(SliceRibbonTabs.class);
        // Each call gets a new, empty map that is passed to the tab; the tests never read it.
        ObservableMap<GeniUrn, ExperimentViewController> views = FXCollections.observableHashMap();
        ExperimentViewController evc = injector.getInstance(ExperimentViewControllerFactory.class).createExperimentViewController(experiment);
        ExperimentViewControllerTab tab = new ExperimentViewControllerTab(evc, views, sliceRibbonTabs);
        // Every slice ribbon tab is pointed at this view, so ribbon buttons such as
        // #renewSliceButton act on its experiment.
        sliceRibbonTabs.getRibbonTabs().forEach(rt -> rt.setActiveExperimentViewController(evc));
        RibbonBar ribbonBar = new RibbonBar();
        ribbonBar.getTabs().addAll(tab.getRibbonTabs());
        Label status = new Label(); // the main window's status bar shows the experiment's expiry
        status.textProperty().bind(tab.statusProperty());
        // The tab pane is the centre, the ribbon bar the top and the status label the bottom; the
        // tests' id lookups search this scene.
        stage.setScene(new Scene(new BorderPane(new TabPane(tab), ribbonBar, null, status, null), 1000, 700));
        stage.show();
        return evc;
    }

    /** Every state a job of this controller passes through, per job. */
    private static Map<Job<?>, List<State>> recordJobs(ExperimentViewController view, List<Job<?>> finished) {
        // Concurrent collections, because the listener callbacks and the test thread both touch
        // them.
        Map<Job<?>, List<State>> states = new ConcurrentHashMap<>();
        view.getExperimentController().addListener(new ExperimentControllerListener() {
            @Override
            public void onJobSubmitted(Job<?> job) {
                List<State> list = states.computeIfAbsent(job, j -> new CopyOnWriteArrayList<>());
                // Only changes after submission are recorded, since a property listener is not
                // told the value the state already has.
                job.stateProperty().addListener((o, old, s) -> list.add(s));
            }

            @Override
            public void onJobFinished(Job<?> job) {
                // Finished jobs are appended in order, and waitForJob returns the first one of the
                // requested type.
                finished.add(job);
            }
        });
        return states;
    }

    private static <J> J waitForJob(List<Job<?>> finished, Class<J> type) throws InterruptedException {
        // Polls every 100 ms for up to 60 s; the list is never cleared, so asking twice for the
        // same type returns the first finished job again.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (Job<?> j : finished)
                if (type.isInstance(j))
                    return type.cast(j);
            Thread.sleep(100);
        }
        throw new AssertionError("No finished " + type.getSimpleName());
    }

    private static void assertAllSucceeded(Map<Job<?>, List<State>> states, Job<?> job) {
        // A job with no recorded states fails here, and every recorded state must have the status
        // SUCCESS.
        assertTrue(job.getName(), !states.get(job).isEmpty());
        for (State s : states.get(job))
            assertEquals(job.getName() + ": " + s.getName(), ExperimentTaskStatus.SUCCESS, s.getStatus());
    }

    private static javafx.scene.control.MenuItem menuItem(javafx.scene.control.ContextMenu menu, String text) {
        // Finds a menu item by its exact text; the AssertionError names the item that is missing.
        return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("No menu item " + text));
    }

    private static void runTask(Task<?> task) throws Exception {
        // Runs the task synchronously on the calling thread; get then rethrows any failure,
        // wrapped in an ExecutionException.
        task.run();
        task.get(30, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void renewRebootKeysAndExportsOfARunningExperiment() throws Exception {
        Path dir = Files.createTempDirectory("experimentmanage");
        // Each test points user data at its own temp dir.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage stage = onFx(Stage::new);
            // From here on, uncaught exceptions open a window titled Unexpected error, which is
            // checked for after the refused renew.
            Thread.setDefaultUncaughtExceptionHandler(UncaughtGuiExceptionLogger.getInstance(stage)); // as Launch: an error window
            Injector injector = injectorFor(standIn, dir, stage);
            // The experiment expires two hours from now; the renew expectations below are measured
            // against this.
            Experiment experiment = new Experiment("expmanage", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentViewController view = showView(injector, stage, experiment);
            List<Job<?>> finished = new CopyOnWriteArrayList<>();
            Map<Job<?>, List<State>> states = recordJobs(view, finished);
            waitUntil("the experiment is ready", 60_000, () -> experiment.getExperimentState() == ExperimentState.READY);
            EventBus eventBus = injector.getInstance(EventBus.class);

            // Renew (ribbon) -> renew dialog (3 hours) -> renew job -> renew report, which says the renew reached the time.
            RibbonButton renew = onFx(() -> (RibbonButton) stage.getScene().lookup("#renewSliceButton"));
            Stage report = renewOneStepMore(stage);
            assertEquals("Successfully Renewed Experiment", onFx(() -> ((Label) report.getScene().lookup("#summaryStatusLabel")).getText()));
            // With two hours at the start and one step added, the expiry must be more than 170
            // minutes ahead, which leaves ten minutes of slack for the test's own run time.
            assertTrue(experiment.getSlice().getExpirationDate().isAfter(Instant.now().plus(170, ChronoUnit.MINUTES)));
            // Read right after the report opens, with no waiting, so the status text has to be
            // updated already.
            String status = onFx(view.statusProperty()::get); // the status bar has the renewed expiry at once
            assertTrue(status, status.contains("will expire in 2 hours"));
            assertEquals(1, (int) onFx(() -> ((TableView<?>) report.getScene().lookup("#expirationTable")).getItems().size()));
            onFx(() -> {
                ((Button) report.getScene().lookup("#okButton")).fire();
                return null;
            });

            // Renewing 20 days ahead is refused by the aggregate manager (its maximum is shorter): the report says so and offers a retry.
            Platform.runLater(renew::run);
            Stage longerDialog = waitForWindow("Renew experiment");
            onFx(() -> {
                ((Spinner<Integer>) longerDialog.getScene().lookup(".spinner")).getValueFactory().setValue(20 * 24);
                return null;
            });
            press(longerDialog, ButtonBar.ButtonData.OK_DONE);
            Stage failedReport = waitForWindow("Renew Report");
            // The summary text is compared exactly, spelling included.
            assertEquals("Job was not successfull: FAILED", onFx(() -> ((Label) failedReport.getScene().lookup("#summaryStatusLabel")).getText()));
            assertTrue(onFx(() -> failedReport.getScene().lookup("#retryButton").isVisible()));
            onFx(() -> {
                ((Button) failedReport.getScene().lookup("#okButton")).fire();
                return null;
            });
            // After the report is closed, the view opens its own Renew failed dialog, which must
            // be confirmed before the test can go on.
            press(waitForWindow("Renew failed"), ButtonBar.ButtonData.OK_DONE); // the view's own warning about the part
            // This checks the slice's own expiry, which is expected past 19 days even though the
            // aggregate manager refused the renew.
            assertTrue(experiment.getSlice().getExpirationDate().isAfter(Instant.now().plus(19, ChronoUnit.DAYS)));
            // Even after the refusal, no window titled Unexpected error may be open.
            assertTrue(onFx(() -> javafx.stage.Window.getWindows().stream().noneMatch(w -> "Unexpected error".equals(((Stage) w).getTitle()))));

            // Reboot (ribbon event) -> confirmation -> reboot job: the node restarts and turns ready again.
            Platform.runLater(() -> eventBus.post(new RebootExperimentEvent(stage, view.getExperimentController())));
            press(waitForWindow("Reboot experiment"), ButtonBar.ButtonData.OK_DONE);
            // Every recorded state of the first finished RebootJob must be SUCCESS.
            assertAllSucceeded(states, waitForJob(finished, RebootJob.class));

            // Edit SSH keys (ribbon event) -> the slice members' keys are fetched and shown -> put on the nodes.
            Platform.runLater(() -> eventBus.post(new EditSshKeysEvent(stage, view.getExperimentController())));
            press(waitForWindow("Update SSH keys"), ButtonBar.ButtonData.OK_DONE);
            assertAllSucceeded(states, waitForJob(finished, EditSshKeysJob.class));

            // Exports (the ribbon's export events make these actions; their tasks write to the file the user chose).
            ExperimentActionsFactory actions = injector.getInstance(ExperimentActionsFactory.class);
            File manifest = dir.resolve("expmanage.mrspec").toFile();
            // The action is built with false here and with true for the CSV export below; its
            // inner task classes need the action as their enclosing instance, hence the qualified
            // new.
            SaveManifestAction saveManifest = onFx(() -> actions.createSaveManifestAction(view, false));
            runTask(saveManifest.new SaveManifestTask(manifest));
            // The saved file must equal the slice's manifest XML exactly.
            assertEquals(experiment.getSlice().getManifestRspec().getRspecXmlString(), new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));

            File logins = dir.resolve("expmanage.csv").toFile();
            SaveManifestAction saveLogins = onFx(() -> actions.createSaveManifestAction(view, true));
            runTask(saveLogins.new SaveCSVTask(logins));
            List<String> csv = Files.readAllLines(logins.toPath());
            // One line comes before node0's, and node0's line starts with the client id, the login
            // kind, the host name under the TestbedStandIn authority and port 22.
            assertEquals(2, csv.size());
            assertTrue(csv.get(1), csv.get(1).startsWith("node0, ssh-keys, node0." + TestbedStandIn.AUTHORITY + ", 22, "));

            File zip = dir.resolve("expmanage.zip").toFile();
            Object export = onFx(() -> actions.createExportToolsConfigFilesAction(stage, view));
            // Reached through reflection by its exact name and File parameter, so renaming or
            // changing that method breaks this test at run time.
            Method exportTask = export.getClass().getDeclaredMethod("createSaveToolConfigurationFilesTask", File.class);
            exportTask.setAccessible(true);
            runTask((Task<?>) exportTask.invoke(export, zip));
            try (ZipFile z = new ZipFile(zip)) {
                // Only one entry with ansible in its name is required.
                assertTrue(z.stream().anyMatch(e -> e.getName().contains("ansible")));
            }

            File json = dir.resolve("expmanage.json").toFile();
            Object saveJson = onFx(() -> actions.createSaveExperimentInfoJsonAction(view));
            // Reached through reflection in the same way as the tool-config task above.
            Method jsonTask = saveJson.getClass().getDeclaredMethod("createSaveTask", File.class);
            jsonTask.setAccessible(true);
            runTask((Task<?>) jsonTask.invoke(saveJson, json));
            String info = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
            // The JSON must mention both the slice URN and node0.
            assertTrue(info, info.contains(experiment.getSlice().getUrnString()) && info.contains("node0"));
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }

    /**
     * Share LAN (link menu), create a disk image (node menu's dialog), delete it (the image list's task), reload the
     * OS (node menu, confirmed): each job reaches the testbed and succeeds.
     */
    @Test
    public void shareLanImagesAndReloadOfARunningExperiment() throws Exception {
        Path dir = Files.createTempDirectory("experimentmanage");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage stage = onFx(Stage::new);
            Injector injector = injectorFor(standIn, dir, stage);
            // Adds an interface to node0 and a link lan0 with that interface at the same
            // aggregate, so the canvas has one link for the Share LAN menu.
            String request = REQUEST.replace("</node>", "<interface client_id=\"node0:if0\"/></node><link client_id=\"lan0\">"
                    + "<component_manager name=\"" + TestbedStandIn.AM_URN + "\"/><interface_ref client_id=\"node0:if0\"/></link>");
            Experiment experiment = new Experiment("explan", null, new RequestRspecSource(request, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentViewController view = showView(injector, stage, experiment);
            List<Job<?>> finished = new CopyOnWriteArrayList<>();
            Map<Job<?>, List<State>> states = recordJobs(view, finished);
            waitUntil("the experiment is ready", 60_000, () -> experiment.getExperimentState() == ExperimentState.READY);
            SliceExperimentCanvas canvas = view.getModelSliceView().getCanvas();

            // link menu: Share LAN -> name dialog -> share LAN job
            Platform.runLater(() -> canvas.createLinkContextMenu(canvas.getModel().getLinks().get(0)).getItems().get(0).fire());
            Stage share = waitForWindow("Share LAN");
            onFx(() -> {
                ((javafx.scene.control.TextField) share.getScene().lookup(".text-field")).setText("mylan");
                return null;
            });
            press(share, ButtonBar.ButtonData.OK_DONE);
            assertAllSucceeded(states, waitForJob(finished, ShareLanJob.class));
            // TestbedStandIn records shared LANs by name; mylan must map to the slice URN and the
            // link id lan0, separated by a space.
            assertEquals(experiment.getSlice().getUrnString() + " lan0", standIn.getSharedLans().get("mylan"));

            // node menu: Create image -> name dialog -> create image job (the node turns ready again)
            onFx(() -> {
                // Create image is picked by its text from a newly built menu for the first node.
                menuItem(canvas.createNodeContextMenu(canvas.getModel().getNodes().get(0)), "Create image").fire();
                return null;
            });
            Stage image = waitForWindow("Create a Disk Image of node0");
            onFx(() -> {
                ((javafx.scene.control.TextField) image.getScene().lookup(".text-field")).setText("myimage");
                return null;
            });
            press(image, ButtonBar.ButtonData.OK_DONE);
            CreateDiskImageJob created = waitForJob(finished, CreateDiskImageJob.class);
            assertAllSucceeded(states, created);
            // Built from the authority, the default project and the typed name:
            // urn:publicid:IDN+<authority>+image+<project>:myimage.
            String imageUrn = "urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+image+" + TestbedStandIn.DEFAULT_PROJECT + ":myimage";
            // The image list must hold exactly this one image.
            assertEquals(java.util.Collections.singletonList(imageUrn), standIn.getImageUrns());

            // the image list's delete
            Server server = injector.getInstance(TestbedInfoSource.class).getServers().get(0);
            // The image's testbed is the first server from the testbed info source, and the
            // ImageInfo carries only the URN, with null as its second argument.
            runTask(injector.getInstance(TasksFactory.class).createDeleteDiskImageTask(server, new AggregateManagerWrapper.ImageInfo(imageUrn, null)));
            assertTrue(standIn.getImageUrns().isEmpty());

            // node menu: Reload OS -> confirmation -> reload job
            javafx.scene.control.MenuItem reload = onFx(() -> menuItem(canvas.createNodeContextMenu(canvas.getModel().getNodes().get(0)), "Reload OS"));
            Platform.runLater(reload::fire);
            // The reload confirmation is answered with its OTHER button, not OK_DONE.
            press(waitForWindow("Reload OS image"), ButtonBar.ButtonData.OTHER);
            assertAllSucceeded(states, waitForJob(finished, ReloadOSJob.class));
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }

    /** A slice made earlier (here by another GUI session) is picked in the recover dialog and shown, restored, in a new experiment view. */
    @Test
    public void recoverAnExistingExperiment() throws Exception {
        Path dir = Files.createTempDirectory("experimentrecover");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage first = onFx(Stage::new);
            // node0 gets the interface node0:if0, and a copy of the original node element renamed
            // to node1 is inserted before </rspec>, followed by link0 with interface_refs to
            // node0:if0 and node1:if0.
            String request = REQUEST.replace("</node>", "<interface client_id=\"node0:if0\"/></node>").replace("</rspec>",
                    REQUEST.substring(REQUEST.indexOf("<node"), REQUEST.indexOf("</rspec>")).replace("node0", "node1") + "<link client_id=\"link0\">"
                    + "<component_manager name=\"" + TestbedStandIn.AM_URN + "\"/><interface_ref client_id=\"node0:if0\"/><interface_ref client_id=\"node1:if0\"/></link></rspec>");
            Experiment original = new Experiment("exprecover", null, new RequestRspecSource(request, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            original.setCheckReadyInterval(Duration.ofSeconds(1));
            Injector firstInjector = injectorFor(standIn, dir, first);
            showView(firstInjector, first, original);
            waitUntil("the experiment is ready", 60_000, () -> original.getExperimentState() == ExperimentState.READY);
            // createSlice is submitted directly and awaited, so the user ends up with a second
            // slice, exprecover2, with a five-hour expiry and no slivers; the recover table must
            // list both slices.
            HighLevelTaskFactory hltf = firstInjector.getInstance(HighLevelTaskFactory.class); // a second slice, without slivers
            hltf.submitTask(hltf.createSlice("exprecover2", null, Instant.now().plus(5, ChronoUnit.HOURS))).waitUntilCompleted();
            onFx(() -> {
                first.close();
                return null;
            });

            // a new GUI session: Recover (general ribbon) -> recover dialog lists the user's slices -> recover task -> new view
            Stage stage = onFx(Stage::new);
            // A second injector acts as a new GUI session with the same TestbedStandIn and the
            // same data directory.
            Injector injector = injectorFor(standIn, dir, stage);
            List<ExperimentViewController> recovered = new CopyOnWriteArrayList<>();
            // Collects each recovered view into recovered, which the test polls; the check
            // interval is set before the view starts the experiment.
            injector.getInstance(EventBus.class).register(new Object() {
                @Subscribe
                public void recoverExperiment(RecoverExperimentEvent event) {
                    // as the main window does: a view for the recovered experiment
                    event.getExperiment().setCheckReadyInterval(Duration.ofSeconds(1));
                    recovered.add(showViewOnFx(injector, stage, event.getExperiment()));
                }
            });
            // An empty scene is shown first, and then the dialog from the injector is shown
            // without waiting for it to close.
            RecoverSliceDialog dialog = onFx(() -> {
                stage.setScene(new Scene(new BorderPane(), 1000, 700));
                stage.show();
                RecoverSliceDialog d = injector.getInstance(RecoverSliceDialog.class);
                d.show();
                return d;
            });
            // The table items are Slices, and the wait ends when exprecover appears among them.
            waitUntil("the slice is listed", 30_000, () -> ((TableView<?>) dialog.getDialogPane().lookup(".table-view")).getItems().stream()
                    .anyMatch(s -> "exprecover".equals(((Slice) s).getName())));
            // Refresh & Fetch exp. dates: the Expiration column has the expiry of every slice
            press((Stage) onFx(() -> dialog.getDialogPane().getScene().getWindow()), ButtonBar.ButtonData.OTHER);
            // Exactly two slices, exprecover and exprecover2, must have an expiry after the
            // refresh.
            waitUntil("every slice has its expiry", 30_000, () -> ((TableView<?>) dialog.getDialogPane().lookup(".table-view")).getItems().stream()
                    .filter(s -> ((Slice) s).getExpirationDate() != null).count() == 2);
            // a window manager may show the dialog at its minimum height (openbox does): the table keeps room, the buttons stay in
            double minHeight = onFx(() -> dialog.getDialogPane().minHeight(-1));
            onFx(() -> {
                // Shrinking the dialog to that minimum is the layout case being checked.
                dialog.setHeight(minHeight);
                return null;
            });
            // A one-pixel tolerance allows for rounding.
            waitUntil("the dialog is at its minimum height", 5_000, () -> dialog.getDialogPane().getHeight() <= minHeight + 1);
            assertTrue("the slice table has room and the buttons are in the dialog", onFx(() -> {
                DialogPane pane = dialog.getDialogPane();
                // A layout pass is forced so the bounds reflect the new height.
                pane.layout();
                javafx.scene.Node recover = pane.lookupButton(pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().orElseThrow());
                // Both conditions must hold: the table is at least 200 pixels high, and the
                // OK_DONE button's bottom edge lies within the scene height.
                return pane.lookup(".table-view").getBoundsInParent().getHeight() >= 200 && recover.localToScene(recover.getBoundsInLocal()).getMaxY() <= pane.getScene().getHeight();
            }));
            onFx(() -> {
                @SuppressWarnings("unchecked")
                TableView<Slice> table = (TableView<Slice>) dialog.getDialogPane().lookup(".table-view");
                table.getSelectionModel().select(table.getItems().stream().filter(s -> "exprecover".equals(s.getName())).findFirst().orElseThrow());
                return null;
            });
            press((Stage) onFx(() -> dialog.getDialogPane().getScene().getWindow()), ButtonBar.ButtonData.OK_DONE);
            waitUntil("the experiment is recovered", 30_000, () -> !recovered.isEmpty());
            Experiment experiment = recovered.get(0).getExperiment();
            // The recovered experiment must refer to the same slice URN as the original.
            assertEquals(original.getSlice().getUrn(), experiment.getSlice().getUrn());
            waitUntil("the recovered experiment is ready", 60_000, () -> experiment.getExperimentState() == ExperimentState.READY);
            assertTrue(experiment.getSlice().getManifestRspec().getRspecXmlString().contains("node0"));
            // The canvas must show exactly one link, link0.
            assertEquals(List.of("link0"), onFx(() -> recovered.get(0).getModelSliceView().getCanvas().getModel().getLinks().stream()
                    .map(l -> l.getClientId()).collect(java.util.stream.Collectors.toList())));
            // Recovering closes the dialog and leaves the main stage showing.
            assertTrue(onFx(() -> !dialog.isShowing() && stage.isShowing()));

            // the recovered experiment has the slice's expiry: Renew (ribbon) moves it, Terminate (ribbon) deletes the slivers
            Instant expires = experiment.getSlice().getExpirationDate();
            // The recovered expiry has seconds precision, so the original expiry is truncated to
            // seconds before comparing.
            assertEquals(original.getSlice().getExpirationDate().truncatedTo(ChronoUnit.SECONDS), expires);
            Stage report = renewOneStepMore(stage);
            // One more renew step must move the expiry at least 50 minutes past the recovered
            // value.
            assertTrue(experiment.getSlice().getExpirationDate().isAfter(expires.plus(50, ChronoUnit.MINUTES)));
            onFx(() -> {
                ((Button) report.getScene().lookup("#okButton")).fire();
                return null;
            });
            // The Terminate ribbon button runs later; its confirmation is answered with OK_DONE,
            // and the experiment must become EMPTY within 30 s.
            Platform.runLater(((RibbonButton) onFx(() -> stage.getScene().lookup("#stopExperimentButton")))::run);
            press(waitForWindow("Terminate Experiment"), ButtonBar.ButtonData.OK_DONE);
            waitUntil("the slivers are deleted", 30_000, () -> experiment.getExperimentState() == ExperimentState.EMPTY);
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }
}
