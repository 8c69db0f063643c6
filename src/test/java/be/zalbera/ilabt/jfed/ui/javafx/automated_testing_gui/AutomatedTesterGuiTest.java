/*
 * Starts the JavaFX toolkit once per JVM, then on the FX thread loads AutomatedTester.fxml through
 * a Guice-provided FXMLLoader, applies a LoadConfigFromUrlDialogResult and starts the run. The
 * test thread waits on a latch released by the controller's lastResultProperty listener or by an
 * exception. Each test points jfed.userdata.dir at a fresh temp dir, builds an injector from the
 * low-level, preferences, key/cert user and base GUI modules using the TestbedStandIn's user PEM,
 * and restores the property afterwards. The GuiLogicTest case also starts the federation-monitor
 * web API with Dropwizard and fills its database through JDBI before the run.
 */
package be.zalbera.ilabt.jfed.ui.javafx.automated_testing_gui;

import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.KeyCertFileUserModule;
import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.testing.DropwizardTestSupport;
import io.dropwizard.testing.ResourceHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import stubs.gpulab.GpuLabStandIn;
import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The automated tester's main window (needs a display, e.g. Xvfb): a configuration is loaded into it (test class
 * TestGPULab, group, JSON config) and run from the window against the GPULab stand-in, as the testbed stand-in's user; and
 * GuiLogicTest with its default config against the testbed stand-in and the local federation-monitor web API.
 */
public class AutomatedTesterGuiTest {
    /** Loads the main window, applies the loaded configuration and runs its test there; returns once the result is in. */
    private static AutomatedTesterController runFromMainWindow(Injector injector, LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult config)
            throws Exception {
        // Platform.startup may be called once per JVM and throws IllegalStateException after that,
        // so both tests can use this helper.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            //toolkit already running
        }
        // Released once, by the first result or by an exception on the FX thread.
        CountDownLatch done = new CountDownLatch(1);
        // The AtomicReferences carry the controller and any error from the FX thread back to the
        // test thread.
        AtomicReference<AutomatedTesterController> controller = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // FXML loading and controller calls have to run on the JavaFX application thread.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = injector.getInstance(FXMLLoader.class);
                loader.setLocation(AutomatedTesterController.class.getResource("AutomatedTester.fxml"));
                loader.load();
                AutomatedTesterController c = loader.getController();
                controller.set(c);
                // The listener is attached before runTest, so a result set during the run is not
                // missed.
                c.lastResultProperty().addListener((o, oldV, newV) -> done.countDown());
                c.applyLoadedConfig(config);
                c.runTest();
            } catch (Throwable t) {
                error.set(t);
                done.countDown();
            }
        });
        // Allows up to 300 seconds for the whole run; await returns false on timeout.
        assertTrue("test run did not end", done.await(300, TimeUnit.SECONDS));
        // An error from the FX thread is rethrown here, so the test fails with its cause.
        if (error.get() != null)
            throw new AssertionError(error.get());
        assertNotNull(controller.get().lastResultProperty().get());
        return controller.get();
    }

    /**
     * GuiLogicTest with its default config (no RSpec given) run from the main window: its request comes from the GUI
     * config of the local federation-monitor web API (PostgreSQL fedmon_test), which has a resource on the testbed
     * stand-in, and the experiment is made there and deleted again.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void guiLogicTestWithDefaultConfigRunsAtStandIn() throws Exception {
        Path dir = Files.createTempDirectory("autotestergui");
        // setProperty returns the previous value, null if there was none, so finally can restore
        // it or clear the property.
        String oldUserDataDir = System.setProperty("jfed.userdata.dir", dir.toString());
        // The raw Class cast, whose warnings are suppressed above, lets the generic application
        // class fit the constructor; the config file comes from test resources.
        DropwizardTestSupport<FedmonWebApiServiceConfiguration> webApi = new DropwizardTestSupport<>(
                (Class) FedmonWebApiServiceApplication.class, ResourceHelpers.resourceFilePath("fedmon-webapi-service-test.yml"));
        // before() starts the web API, and after() in finally stops it even when the test fails.
        webApi.before();
        try (TestbedStandIn testbed = new TestbedStandIn(0, dir, 0);
             Handle h = ((FedmonWebApiServiceApplication<?>) webApi.getApplication()).getJdbi().open()) {
            String resource = "{\"@type\": \"Resource\", \"id\": 1, \"server\": {\"@type\": \"Server\", \"id\": 1}, "
                    + "\"rspecElementName\": \"node\", \"sliverType\": \"raw-pc\", \"defaultExclusive\": true}";
            // Empties the tables first, with CASCADE for references between them, so rows left by
            // earlier runs don't clash with the fixed ids inserted below.
            h.execute("TRUNCATE resource_mapping, resource, resourceclass, userurn_configset_map, configset CASCADE");
            h.insert("INSERT INTO configset (id, flags) VALUES (?, CAST(? AS jsonb))", "standin", "{}");
            // Maps users of the TestbedStandIn's authority to config set standin.
            h.insert("INSERT INTO userurn_configset_map (urn_tla, configset_id) VALUES (?, ?)", TestbedStandIn.AUTHORITY, "standin");
            h.insert("INSERT INTO resource (id, data) VALUES (?, CAST(? AS jsonb))", 1, resource);
            h.insert("INSERT INTO resourceclass (id, data) VALUES (?, CAST(? AS jsonb))", "standin-pc", "{\"@type\": \"ResourceClass\", "
                    + "\"id\": \"standin-pc\", \"visibleInToolbox\": true, \"draggableFromToolbox\": true, \"resources\": [" + resource + "]}");
            // Links resource 1 to class standin-pc within config set standin.
            h.insert("INSERT INTO resource_mapping (resource_id, resourceclass_id, configset_id) VALUES (?, ?, ?)", 1, "standin-pc", "standin");
            // The properties file in the user data dir tells the GUI logic where the web API
            // listens and where testbeds.json is read from.
            Files.write(dir.resolve("experimenter-ssh.properties"), Arrays.asList("webapi.url=http://localhost:" + webApi.getLocalPort() + "/",
                    "testbed.testbeds_json.source=file:" + dir.resolve("testbeds.json")));
            String pem = new String(Files.readAllBytes(testbed.getUserPemFile()), StandardCharsets.UTF_8);
            Injector injector = Guice.createInjector(new LowLevelModule(), new CorePreferencesModule(dir.resolve("testbeds.json").toString()),
                    new KeyCertFileUserModule(pem, null, null, null), new BaseGuiModule());

            // No test group is given, and the JSON config only disables nodeLoginTest, leaving the
            // other settings at their defaults.
            ApiTestResult result = runFromMainWindow(injector, new LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult(
                    "be.zalbera.ilabt.jfed.testing.tests.highlevel.GuiLogicTest", null, "{\"nodeLoginTest\": {\"enabled\": false}}", 1))
                    .lastResultProperty().get();
            assertEquals(result.getMethodResults().toString(), LogOutput.TestResultState.SUCCESS, result.getOverallState());
        } finally {
            webApi.after();
            if (oldUserDataDir == null)
                System.clearProperty("jfed.userdata.dir");
            else
                System.setProperty("jfed.userdata.dir", oldUserDataDir);
        }
    }

    @Test
    public void runsLoadedTestFromMainWindow() throws Exception {
        Path dir = Files.createTempDirectory("autotestergui");
        String oldUserDataDir = System.setProperty("jfed.userdata.dir", dir.toString());
        try (TestbedStandIn testbed = new TestbedStandIn(0, dir, 0);
             GpuLabStandIn gpulab = new GpuLabStandIn(0, 1, 2, 0)) {
            String pem = new String(Files.readAllBytes(testbed.getUserPemFile()), StandardCharsets.UTF_8);
            Injector injector = Guice.createInjector(new LowLevelModule(), new CorePreferencesModule(dir.resolve("testbeds.json").toString()),
                    new KeyCertFileUserModule(pem, null, null, null), new BaseGuiModule());
            // Test class TestGPULab, group "test", and a JSON config with the GpuLabStandIn's URL
            // and a minimum of two GPUs.
            AutomatedTesterController controller = runFromMainWindow(injector, new LoadConfigFromUrlDialog.LoadConfigFromUrlDialogResult(
                    "be.zalbera.ilabt.jfed.lowlevel.api.test.TestGPULab", "test",
                    "{\"gpulabURL\":\"" + gpulab.getBaseUrl() + "\",\"minGPUs\":2}", null));
            ApiTestResult result = controller.lastResultProperty().get();
            assertEquals(result.getMethodResults().toString(), LogOutput.TestResultState.SUCCESS, result.getOverallState());
            // The loaded group must still be the one selected in the model after the run.
            assertEquals("test", controller.getModel().getSelectedTestGroup());
            // The run leaves automated-tester.properties in the user data dir, naming the test
            // class.
            assertTrue(Files.readAllLines(dir.resolve("automated-tester.properties")).toString().contains("TestGPULab"));
        } finally {
            if (oldUserDataDir == null)
                System.clearProperty("jfed.userdata.dir");
            else
                System.setProperty("jfed.userdata.dir", oldUserDataDir);
        }
    }
}
