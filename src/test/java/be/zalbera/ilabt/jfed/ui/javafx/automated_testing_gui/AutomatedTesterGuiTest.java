package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.KeyCertFileUserModule;
import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.Test;

import stubs.gpulab.GpuLabStandIn;
import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The automated tester's main window (needs a display, e.g. Xvfb): a configuration is loaded into it (test class
 * TestGPULab, group, JSON config) and run from the window against the GPULab stand-in, as the testbed stand-in's user.
 */
public class AutomatedTesterGuiTest {
    @Test
    public void runsLoadedTestFromMainWindow() throws Exception {
        Path dir = Files.createTempDirectory("autotestergui");
        String oldUserDataDir = System.setProperty("jfed.userdata.dir", dir.toString());
        try (TestbedStandIn testbed = new TestbedStandIn(0, dir, 0);
             GpuLabStandIn gpulab = new GpuLabStandIn(0, 1, 2, 0)) {
            String pem = new String(Files.readAllBytes(testbed.getUserPemFile()), StandardCharsets.UTF_8);
            Injector injector = Guice.createInjector(new LowLevelModule(), new CorePreferencesModule(dir.resolve("testbeds.json").toString()),
                    new KeyCertFileUserModule(pem, null, null, null), new BaseGuiModule());
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException e) {
                //toolkit already running
            }
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<AutomatedTesterController> controller = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = injector.getInstance(FXMLLoader.class);
                    loader.setLocation(AutomatedTesterController.class.getResource("AutomatedTester.fxml"));
                    loader.load();
                    AutomatedTesterController c = loader.getController();
                    controller.set(c);
                    c.lastResultProperty().addListener((o, oldV, newV) -> done.countDown());
                    c.applyLoadedConfig(new LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult(
                            "be.zalbera.ilabt.jfed.lowlevel.api.test.TestGPULab", "test",
                            "{\"gpulabURL\":\"" + gpulab.getBaseUrl() + "\",\"minGPUs\":2}", null));
                    c.runTest();
                } catch (Throwable t) {
                    error.set(t);
                    done.countDown();
                }
            });
            assertTrue("test run did not end", done.await(60, TimeUnit.SECONDS));
            if (error.get() != null)
                throw new AssertionError(error.get());
            ApiTestResult result = controller.get().lastResultProperty().get();
            assertNotNull(result);
            assertEquals(result.getMethodResults().toString(), LogOutput.TestResultState.SUCCESS, result.getOverallState());
            assertEquals("test", controller.get().getModel().getSelectedTestGroup());
            assertTrue(Files.readAllLines(dir.resolve("automated-tester.properties")).toString().contains("TestGPULab"));
        } finally {
            if (oldUserDataDir == null)
                System.clearProperty("jfed.userdata.dir");
            else
                System.setProperty("jfed.userdata.dir", oldUserDataDir);
        }
    }
}
