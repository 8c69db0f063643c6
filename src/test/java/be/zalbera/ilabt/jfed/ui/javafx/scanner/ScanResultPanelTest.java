/*
 * Drives the scanner's result panel on the JavaFX application thread and reads back what it shows.
 * Each test makes a temporary directory, opens a TestbedStandIn there and builds a Guice injector
 * with scannerInjector. It then hands the UI work to Platform.runLater, and a CompletableFuture
 * carries the text or the failure back to the JUnit thread. The JVM-wide jfed.userdata.dir
 * property is pointed into the temporary directory and restored in finally, because the tests
 * share it.
 */
package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.StoredTestbedInfo;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;
import org.mockito.Mockito;

import stubs.testbed.TestbedStandIn;

/**
 * The scanner's result panel (as ScanResultPanelFactory loads it) shows a scanned testbed as testbeds JSON and
 * as a stored authority list XML, the texts its "save" writes; both read back as the stand-in's AM. Needs a
 * display (xvfb-run).
 */
public class ScanResultPanelTest {
    @Test
    public void resultPanelShowsJsonAndXml() throws Exception {
        // Each test gets its own directory, so the testbeds.json and userdata written by one test
        // are not read by another.
        Path dir = Files.createTempDirectory("scanpanel");
        // Saved before scannerInjector overwrites it, so finally can restore the earlier value, or
        // clear the property if none was set.
        String oldUserData = System.getProperty("jfed.userdata.dir");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Testbed testbed = StoredTestbedInfo.load(dir.resolve("testbeds.json").toFile()).get(0);
            Injector injector = scannerInjector(dir);
            // Completed on the FX thread while the test thread blocks on it. An exception thrown
            // while loading or driving the panel therefore reaches the test instead of being lost
            // on the FX thread.
            CompletableFuture<String[]> texts = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = injector.getInstance(FXMLLoader.class);
                    // The FXML location must be set before load(); the loader itself comes from
                    // the injector instead of being constructed.
                    loader.setLocation(ScanResultPanelController.class.getResource("ScanResultPanel.fxml"));
                    Parent root = loader.load();
                    ScanResultPanelController controller = loader.getController();
                    controller.setTestbed(testbed);
                    // Both views write into this one TextArea, so the JSON text is read before
                    // showXmlStandalone replaces it.
                    TextArea output = (TextArea) root.lookup("#outputTextArea");
                    controller.showJsonStandalone();
                    String json = output.getText();
                    controller.showXmlStandalone();
                    texts.complete(new String[]{json, output.getText()});
                } catch (Throwable t) {
                    texts.completeExceptionally(t);
                }
            });
            // The timeout bounds the wait if the FX task never runs; a Throwable caught inside
            // comes out here as an ExecutionException.
            String[] shown = texts.get(30, TimeUnit.SECONDS);

            // Round trip: the shown JSON is parsed with the same loader as testbeds.json, and its
            // first server must resolve GENI_AM version 3 to the URL the TestbedStandIn reports.
            Testbed fromJson = StoredTestbedInfo.load(new ByteArrayInputStream(shown[0].getBytes(StandardCharsets.UTF_8))).get(0);
            assertEquals(new URL(standIn.getAmUrl(3)), ApiInfo.findUrl(fromJson.getServers().get(0), ApiInfo.ApiName.GENI_AM, 3));
            // The shown XML is parsed as a stored authority list; its first authority must carry
            // AM_URN and a URL for role GENI_CH_SA with version "2".
            List<LegacySfaAuthority> fromXml = LegacyStoredAuthorityList.load(new ByteArrayInputStream(shown[1].getBytes(StandardCharsets.UTF_8)));
            assertEquals(TestbedStandIn.AM_URN, fromXml.get(0).getUrn());
            assertNotNull(fromXml.get(0).getUrls().get(new ServerType(ServerType.GeniServerRole.GENI_CH_SA, "2")));
        } finally {
            // System properties are process-wide, so restoring the value keeps this test's
            // temporary userdata path away from later tests.
            if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
            else System.setProperty("jfed.userdata.dir", oldUserData);
        }
    }

    /** The stand-in's testbed from its testbeds.json, with its MA service's api name replaced when unknownApi. */
    private static Testbed standInTestbed(Path dir, boolean unknownApi) throws Exception {
        // Reads the raw text so the api name can be swapped before parsing; only the quoted string
        // "Geni.MA" is replaced, not other occurrences of the word.
        String json = new String(Files.readAllBytes(dir.resolve("testbeds.json")), StandardCharsets.UTF_8);
        if (unknownApi)
            json = json.replace("\"Geni.MA\"", "\"No.Such.Api\"");
        return StoredTestbedInfo.load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).get(0);
    }

    /** Starts the toolkit and gives an injector with ScannerStandalone's modules. */
    private static Injector scannerInjector(Path dir) {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is the case once an earlier test in the JVM has started it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running in this JVM
        }
        Platform.setImplicitExit(false); // the toolkit stays up when the test closes its last window
        // Set before the injector is created, so anything built from the modules sees the
        // temporary userdata directory.
        System.setProperty("jfed.userdata.dir", dir.resolve("userdata").toString());
        // GeniUserProvider is bound to a Mockito mock, so the modules can be put together without
        // providing a user.
        return Guice.createInjector(new LowLevelModule(), new UserLoginModelModule(false), new BaseGuiModule(),
                binder -> binder.bind(GeniUserProvider.class).toInstance(Mockito.mock(GeniUserProvider.class)));
    }

    /** A service with an api name the panel does not know: the XML view says the conversion failed. */
    @Test
    public void xmlViewOfUnknownApiShowsConversionError() throws Exception {
        Path dir = Files.createTempDirectory("scanpanel");
        String oldUserData = System.getProperty("jfed.userdata.dir");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Testbed testbed = standInTestbed(dir, true);
            Injector injector = scannerInjector(dir);
            CompletableFuture<String> text = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = injector.getInstance(FXMLLoader.class);
                    loader.setLocation(ScanResultPanelController.class.getResource("ScanResultPanel.fxml"));
                    Parent root = loader.load();
                    ScanResultPanelController controller = loader.getController();
                    controller.setTestbed(testbed);
                    controller.showXmlStandalone();
                    text.complete(((TextArea) root.lookup("#outputTextArea")).getText());
                } catch (Throwable t) {
                    text.completeExceptionally(t);
                }
            });
            // An exact match shows the panel reports the failure as text; an exception from
            // showXmlStandalone would instead make text.get throw.
            assertEquals("Error converting authority", text.get(30, TimeUnit.SECONDS));
        } finally {
            if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
            else System.setProperty("jfed.userdata.dir", oldUserData);
        }
    }

    /** After "new scan", the (single) factory shows the result panel again. */
    @Test
    public void factoryShowsPanelASecondTime() throws Exception {
        Path dir = Files.createTempDirectory("scanpanel");
        String oldUserData = System.getProperty("jfed.userdata.dir");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Testbed testbed = standInTestbed(dir, false);
            // One factory instance serves both iterations, which is what the second-call check
            // relies on.
            ScanResultPanelFactory factory = scannerInjector(dir).getInstance(ScanResultPanelFactory.class);
            for (int i = 1; i <= 2; i++) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                Platform.runLater(() -> {
                    try {
                        // Runs on the FX thread and returns only after the panel is closed, at
                        // which point done completes.
                        factory.showScanResultPanel(testbed, false);
                        done.complete(null);
                    } catch (Throwable t) {
                        done.completeExceptionally(t);
                    }
                });
                // the panel blocks the call until it is closed; a panel that failed to load returns at once
                boolean shown = false;
                // Polls at most 300 times, 100 ms apart (about 30 s), while the call is still
                // blocked. Each round looks for a Stage titled "Server Scan Result" and closes it
                // on the FX thread, which lets showScanResultPanel return.
                for (int wait = 0; wait < 300 && !done.isDone(); wait++) {
                    CompletableFuture<Boolean> closed = new CompletableFuture<>();
                    Platform.runLater(() -> closed.complete(Window.getWindows().stream().filter(w -> w instanceof Stage
                            && "Server Scan Result".equals(((Stage) w).getTitle())).findFirst()
                            .map(w -> { ((Stage) w).close(); return true; }).orElse(false)));
                    // Accumulated with OR, so closing the window in any one round is enough; if
                    // the call returns before a window is ever found, shown stays false and the
                    // assert fails.
                    shown |= closed.get(30, TimeUnit.SECONDS);
                    Thread.sleep(100);
                }
                // Rethrows any failure from showScanResultPanel, and waits for a call that is
                // still running once the poll limit is reached.
                done.get(30, TimeUnit.SECONDS);
                assertTrue("panel shown on call " + i, shown);
            }
        } finally {
            if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
            else System.setProperty("jfed.userdata.dir", oldUserData);
        }
    }
}
