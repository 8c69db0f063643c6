package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.log_cache.AllApiCallsList;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.application;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.ribbonButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForNode;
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

    @AfterClass
    public static void stop() throws Exception {
        closeAllWindows();
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    public void mainWindowOpensAfterLoginAndClosesOnRequest() throws Exception {
        Path dir = Files.createTempDirectory("gui-main");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        standIn = new TestbedStandIn(0, dir, 0);
        startFx();

        Map<String, String> parameters = Map.of("login-certificate", standIn.getUserPemFile().toString(),
                "testbeds", dir.resolve("testbeds.json").toString());
        Stage stage = onFx(Stage::new);
        ExperimenterApplication app = application(parameters, EXIT::countDown);
        Platform.runLater(() -> app.start(stage));

        TabPane experiments = (TabPane) waitForNode("#tabPane");
        assertTrue(onFx(stage::isShowing));
        assertTrue(onFx(() -> stage.getTitle()).startsWith("jFed"));
        assertEquals(0, (int) onFx(() -> experiments.getTabs().size()));
        assertTrue(onFx(() -> waitForNoTabsBox().isVisible()));
        // the main window's start-up calls (slice list as credentials check) reach the testbed and are logged
        AllApiCallsList calls = app.getInjector().getInstance(AllApiCallsList.class);
        for (int i = 0; i < 300 && calls.getCalls().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse("no API call logged", calls.getCalls().isEmpty());

        // the General ribbon tab's "Report a bug" opens the bug report dialog (its first question)
        RibbonButton reportBug = onFx(() -> ribbonButton(stage.getScene().getRoot(), "Report a bug"));
        Platform.runLater(reportBug::run);
        assertTrue(onFx(waitForNode("#part1Bug")::isVisible));
        ButtonBase cancel = (ButtonBase) waitForNode("#cancelButton");
        onFx(() -> { cancel.fire(); return null; });

        onFx(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertTrue("close request did not reach the exit", EXIT.await(30, TimeUnit.SECONDS));
    }

    private static Node waitForNoTabsBox() {
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().lookup("#noTabsOpenBox") != null)
                .map(w -> w.getScene().lookup("#noTabsOpenBox")).findFirst().orElseThrow(AssertionError::new);
    }
}
