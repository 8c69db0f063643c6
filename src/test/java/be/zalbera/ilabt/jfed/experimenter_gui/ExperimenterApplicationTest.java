package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.log_cache.AllApiCallsList;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the experimenter GUI (needs a display, e.g. Xvfb) with the testbed stand-in's key and certificate: after
 * the login the main window is shown, and a close request on it goes through ExperimenterGUI.onStageCloseRequest()
 * (no tab refuses) to the exit. Its General ribbon tab opens the bug report dialog. The window's start-up calls reach the testbed and are logged for the call views.
 */
public class ExperimenterApplicationTest {
    private static final CountDownLatch EXIT = new CountDownLatch(1);
    private static TestbedStandIn standIn;

    /** The GUI with its start parameters given here; its exit is recorded instead of stopping the JVM. */
    public static class TestExperimenterApplication extends ExperimenterApplication {
        private final Map<String, String> parameters;

        TestExperimenterApplication(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        @Override
        protected Map<String, String> getNamedParameters() {
            return parameters;
        }

        @Override
        protected void exit() {
            EXIT.countDown();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage) {
                    ((Stage) w).close();
                }
            }
            return null;
        });
        if (standIn != null) {
            standIn.close();
        }
    }

    private static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    private static Node waitForNode(String selector) throws Exception {
        for (int i = 0; i < 600; i++) {
            Node node = fx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.getScene() != null && w.getScene().lookup(selector) != null) {
                        return w.getScene().lookup(selector);
                    }
                }
                return null;
            });
            if (node != null) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + selector + " shown");
    }

    @Test
    public void mainWindowOpensAfterLoginAndClosesOnRequest() throws Exception {
        Path dir = Files.createTempDirectory("gui-main");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        standIn = new TestbedStandIn(0, dir, 0);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // an earlier test started the toolkit
        }
        Platform.setImplicitExit(false);

        Map<String, String> parameters = Map.of("login-certificate", standIn.getUserPemFile().toString(),
                "testbeds", dir.resolve("testbeds.json").toString());
        Stage stage = fx(Stage::new);
        TestExperimenterApplication app = new TestExperimenterApplication(parameters);
        Platform.runLater(() -> app.start(stage));

        TabPane experiments = (TabPane) waitForNode("#tabPane");
        assertTrue(fx(stage::isShowing));
        assertTrue(fx(() -> stage.getTitle()).startsWith("jFed"));
        assertEquals(0, (int) fx(() -> experiments.getTabs().size()));
        assertTrue(fx(() -> waitForNoTabsBox().isVisible()));
        // the main window's start-up calls (slice list as credentials check) reach the testbed and are logged
        AllApiCallsList calls = app.getInjector().getInstance(AllApiCallsList.class);
        for (int i = 0; i < 300 && calls.getCalls().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse("no API call logged", calls.getCalls().isEmpty());

        // the General ribbon tab's "Report a bug" opens the bug report dialog (its first question)
        RibbonButton reportBug = fx(() -> ribbonButton(stage.getScene().getRoot(), "Report a bug"));
        Platform.runLater(reportBug::run);
        assertTrue(fx(waitForNode("#part1Bug")::isVisible));
        ButtonBase cancel = (ButtonBase) waitForNode("#cancelButton");
        fx(() -> { cancel.fire(); return null; });

        fx(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertTrue("close request did not reach the exit", EXIT.await(30, TimeUnit.SECONDS));
    }

    private static RibbonButton ribbonButton(Node node, String text) {
        if (node instanceof RibbonButton && text.equals(((RibbonButton) node).getText())) {
            return (RibbonButton) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                RibbonButton found = ribbonButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Node waitForNoTabsBox() {
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().lookup("#noTabsOpenBox") != null)
                .map(w -> w.getScene().lookup("#noTabsOpenBox")).findFirst().orElseThrow(AssertionError::new);
    }
}
