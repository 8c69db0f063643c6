package be.zalbera.ilabt.jfed.experimenter_gui.timeline;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceRibbonTabs;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.output.InstantCommandOutputTab;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonBar;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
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
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;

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
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyStarted) {
            started.complete(null);
        }
        started.get(10, TimeUnit.SECONDS);
        Platform.setImplicitExit(false);
    }

    private static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    private static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting until " + what);
            Thread.sleep(100);
        }
    }

    private static RibbonButton ribbonButton(Node node, String text) {
        if (node instanceof RibbonButton && text.equals(((RibbonButton) node).getText()))
            return (RibbonButton) node;
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                RibbonButton found = ribbonButton(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The injector of a GUI logged in as the stand-in's test user (as in ExperimentViewTest), with the given modules
     * for the experiment parts (testbeds only: SfaOnlyExperimentModule).
     */
    public static Injector injectorFor(TestbedStandIn standIn, Path dir, Stage stage, com.google.inject.Module... partModules) throws Exception {
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        Server server = Guice.createInjector(new BasicAuthoritiesModule(), new PreLoginCoreModule(), prefs)
                .getInstance(TestbedInfoSource.class).getServers().get(0);
        String pem = new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8);
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(pem, null, null, null);
        GeniUser user = new SimpleGeniUser(server, loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);
        EventBus eventBus = new EventBus();
        JFedGuiConfig config = mock(JFedGuiConfig.class, invocation -> {
            Class<?> type = invocation.getMethod().getReturnType();
            if (type.isAssignableFrom(ObservableList.class) && type != Object.class)
                return FXCollections.observableArrayList();
            if (type.isAssignableFrom(SimpleObjectProperty.class) && type != Object.class)
                return new SimpleObjectProperty<>();
            if (type == Color.class)
                return Color.TRANSPARENT;
            return RETURNS_DEFAULTS.answer(invocation);
        });
        AbstractModule gui = new AbstractModule() {
            @Override
            protected void configure() {
                bind(EventBus.class).toInstance(eventBus);
                bind(JFedGuiConfig.class).toInstance(config);
                bind(DialogsFactory.class).to(DialogsFactoryImpl.class);
                bind(TaskService.class).toInstance(task -> new Thread(task).start());
                bind(BrowserUtil.class).toInstance(mock(BrowserUtil.class));
                bind(ApiCallDetailsCache.class).to(MemoryApiCallDetailsCache.class).in(com.google.inject.Singleton.class);
                bind(Stage.class).annotatedWith(Names.named("parentStage")).toInstance(stage);
                bindListener(Matchers.any(), new TypeListener() {
                    @Override
                    public <I> void hear(TypeLiteral<I> typeLiteral, TypeEncounter<I> typeEncounter) {
                        typeEncounter.register((InjectionListener<I>) eventBus::register);
                    }
                });
            }
        };
        java.util.List<com.google.inject.Module> modules = new java.util.ArrayList<>(java.util.Arrays.asList(new BasicAuthoritiesModule(),
                new DirectUserModule(user), new PreLoginCoreModule(), new PostLoginCoreModule(), prefs, new HighLevelModule(), gui));
        modules.addAll(java.util.Arrays.asList(partModules));
        Injector injector = Guice.createInjector(modules);
        // every call goes to the call cache (the views show its details from there)
        ApiCallDetailsCache cache = injector.getInstance(ApiCallDetailsCache.class);
        injector.getInstance(JavaFXLogger.class).addResultListener(cache::registerApiCallDetails);
        return injector;
    }

    @Test
    public void instantCommandRunsOnTheNodeFromTheTimeline() throws Exception {
        Path dir = Files.createTempDirectory("timeline");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Stage stage = onFx(Stage::new);
            Injector injector = injectorFor(standIn, dir, stage, new SfaOnlyExperimentModule());
            GeniUser user = injector.getInstance(GeniUserProvider.class).getLoggedInGeniUser();
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
            sshd.setPublickeyAuthenticator((name, key, session) -> KeyUtils.compareKeys(user.getPublicKey(), key));
            sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                    java.util.Arrays.asList("/bin/sh", "-c", command)).createShell(channel));
            sshd.start();
            standIn.setNodeLogin("127.0.0.1", sshd.getPort());
            injector.getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);

            Experiment experiment = new Experiment("timeline", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentViewControllerFactory factory = injector.getInstance(ExperimentViewControllerFactory.class);
            SliceRibbonTabs sliceRibbonTabs = injector.getInstance(SliceRibbonTabs.class);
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
                view.switchToExperimentController();
                assertTrue(view.getTimelineView().isVisible());
                assertEquals("node0", view.getTimelineView().getModel().getNodes().get(0).getClientId());
                return null;
            });

            // Control ribbon: "Instant command" -> dialog -> the command runs on node0 over SSH.
            RibbonButton instant = onFx(() -> sliceRibbonTabs.getRibbonTabs().get(2).getGroups().stream()
                    .map(g -> ribbonButton(g, "Instant command")).filter(b -> b != null).findFirst().orElseThrow(AssertionError::new));
            Platform.runLater(instant::run);
            waitUntil("the instant command dialog", 30_000, () -> Window.getWindows().stream()
                    .anyMatch(w -> w instanceof Stage && w.isShowing() && "Instant command".equals(((Stage) w).getTitle())));
            Stage dialog = onFx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                    && "Instant command".equals(((Stage) w).getTitle())).findFirst().orElseThrow(AssertionError::new));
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
            onFx(() -> {
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
                return null;
            });
            waitUntil("the command output is shown", 60_000, () -> view.lookupAll(".tab-pane").stream()
                    .flatMap(tp -> ((TabPane) tp).getTabs().stream())
                    .filter(t -> t instanceof InstantCommandOutputTab)
                    .anyMatch(t -> ((TextArea) t.getContent().lookup(".text-area")).getText().contains("timeline-42")));
            onFx(() -> {
                stage.close();
                return null;
            });
            sshd.stop(true);
        }
    }
}
