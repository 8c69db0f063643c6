package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.StandInUser;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactoryImpl;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.progressbar.TaskService;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;
import be.zalbera.ilabt.jfed.log_cache.MemoryApiCallDetailsCache;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.testbed.TestbedStandIn;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;

/**
 * What the Experimenter GUI tests share: the JavaFX toolkit (started once per JVM, left running), calls on the FX
 * thread, waiting for conditions, windows and nodes, finding ribbon and dialog buttons, and a GUI injector logged in
 * as the testbed stand-in's user.
 */
public final class GuiTestSupport {
    private GuiTestSupport() {
    }

    /** The GUI with these start parameters; its exit runs onExit instead of stopping the JVM (other tests share the toolkit). */
    public static ExperimenterApplication application(Map<String, String> parameters, Runnable onExit) {
        return new ExperimenterApplication() {
            @Override
            protected Map<String, String> getNamedParameters() {
                return parameters;
            }

            @Override
            protected void exit() {
                onExit.run();
            }
        };
    }

    /** Starts the JavaFX toolkit unless an earlier test did; closing a test's window does not end it. */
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

    /** Runs the callable on the FX thread and returns its result (waits at most 30 s). */
    public static <T> T onFx(Callable<T> callable) throws Exception {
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

    /** Checks the condition on the FX thread every 100 ms until it holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting until " + what);
            Thread.sleep(100);
        }
    }

    /** The showing window with this title (or a dialog with this header text), waited for up to 60 s. */
    public static Stage waitForWindow(String title) throws Exception {
        return waitForStage(title, w -> title.equals(w.getTitle())
                || w.getScene().getRoot() instanceof DialogPane && title.equals(((DialogPane) w.getScene().getRoot()).getHeaderText()));
    }

    /** The showing window whose title starts with this text, waited for up to 60 s. */
    public static Stage waitForWindowStartingWith(String titleStart) throws Exception {
        return waitForStage(titleStart, w -> String.valueOf(w.getTitle()).startsWith(titleStart));
    }

    private static Stage waitForStage(String title, Predicate<Stage> test) throws Exception {
        for (int i = 0; i < 600; i++) {
            Optional<Stage> found = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && test.test((Stage) w))
                    .map(w -> (Stage) w).findFirst());
            if (found.isPresent())
                return found.get();
            Thread.sleep(100);
        }
        throw new AssertionError("No window \"" + title + "\" opened");
    }

    /** The first node of any window's scene that matches the selector, waited for up to 60 s (also while the toolkit starts). */
    public static Node waitForNode(String selector) throws Exception {
        for (int i = 0; i < 600; i++) {
            Node node;
            try {
                node = onFx(() -> {
                    for (Window w : Window.getWindows())
                        if (w.getScene() != null && w.getScene().lookup(selector) != null)
                            return w.getScene().lookup(selector);
                    return null;
                });
            } catch (IllegalStateException toolkitNotStartedYet) {
                node = null;
            }
            if (node != null)
                return node;
            Thread.sleep(100);
        }
        throw new AssertionError("No " + selector + " shown");
    }

    /** Closes every open stage (the toolkit keeps running for the next test). */
    public static void closeAllWindows() throws Exception {
        onFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w instanceof Stage)
                    ((Stage) w).close();
            return null;
        });
    }

    /** The ribbon button with this text in the node's tree, or null. */
    public static RibbonButton ribbonButton(Node node, String text) {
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

    /** The ribbon button with this text in one of the tab's groups; fails if there is none. */
    public static RibbonButton ribbonButton(RibbonTab tab, String text) {
        return tab.getGroups().stream().map(g -> ribbonButton(g, text)).filter(b -> b != null).findFirst()
                .orElseThrow(() -> new AssertionError("no ribbon button " + text));
    }

    /** The button with this text of the dialog shown in this window. */
    public static Button dialogButton(Stage dialog, String text) {
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        return (Button) pane.getButtonTypes().stream().filter(b -> b.getText().equals(text))
                .findFirst().map(pane::lookupButton).orElseThrow(AssertionError::new);
    }

    /** Fires a primary-button double click on the node. */
    public static void doubleClick(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    /** A GUI config without federation monitor data: empty JavaFX lists and properties, no testbed colours, no QoE reporting. */
    public static JFedGuiConfig emptyGuiConfig() {
        return mock(JFedGuiConfig.class, invocation -> {
            Class<?> type = invocation.getMethod().getReturnType();
            if (type.isAssignableFrom(ObservableList.class) && type != Object.class)
                return FXCollections.observableArrayList();
            if (type.isAssignableFrom(SimpleObjectProperty.class) && type != Object.class)
                return new SimpleObjectProperty<>();
            if (type == Color.class)
                return Color.TRANSPARENT;
            return RETURNS_DEFAULTS.answer(invocation);
        });
    }

    /**
     * The injector of a GUI logged in as the stand-in's test user: the core modules, plus what the experimenter
     * module binds (one event bus that every injected object is registered on, the dialogs factory, the task
     * service, the parent stage) and one call cache that every call goes to (the views show its details from
     * there), with the given modules for the experiment parts (testbeds only: SfaOnlyExperimentModule) and any
     * further bindings.
     */
    public static Injector injectorFor(TestbedStandIn standIn, Path dir, Stage stage, Module... partModules) throws Exception {
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        GeniUser user = StandInUser.login(standIn, prefs);
        EventBus eventBus = new EventBus();
        AbstractModule gui = new AbstractModule() {
            @Override
            protected void configure() {
                bind(EventBus.class).toInstance(eventBus);
                bind(JFedGuiConfig.class).toInstance(emptyGuiConfig());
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
        List<Module> modules = new ArrayList<>(Arrays.asList(new BasicAuthoritiesModule(), new DirectUserModule(user),
                new PreLoginCoreModule(), new PostLoginCoreModule(), prefs, new HighLevelModule(), gui));
        modules.addAll(Arrays.asList(partModules));
        Injector injector = Guice.createInjector(modules);
        ApiCallDetailsCache cache = injector.getInstance(ApiCallDetailsCache.class);
        injector.getInstance(JavaFXLogger.class).addResultListener(cache::registerApiCallDetails);
        return injector;
    }
}
