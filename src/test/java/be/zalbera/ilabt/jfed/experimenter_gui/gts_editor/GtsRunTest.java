/*
 * Builds an injector through GuiTestSupport with GtsModule and BothPartsModule, points the GTS
 * endpoint preference at a GtsStandIn on a free port, and saves a GTS login before GtsModel is
 * created so that GtsModel can load it. The experiment comes from an RSpec that holds only a
 * geant_testbed topology, and creating its view on the FX thread is what runs it. The test polls
 * the experiment and GTS part states through onFx and checks the style class of the topology on
 * the canvas. It then stops the experiment, waits for the part to reach DELETED and checks that no
 * error window opened.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.base_gui.UncaughtGuiExceptionLogger;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactoryImpl;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceExperimentCanvas;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.jobs.sfa_parts.SfaExperimentPartController;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.jfed.gts_highlevel.GtsModule;
import be.zalbera.jfed.gts_highlevel.GtsPreferenceKey;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPart;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPartController;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gts.GtsStandIn;
import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A request RSpec holding a GTS topology, run as the GUI runs it (the experiment view's controller, the experiment
 * part controllers of the experimenter module: testbeds and GTS): the GTS part reserves the topology at the GTS
 * stand-in until its resources are active (the view draws the topology with that status, no error window opens), then
 * the run is terminated there. Runs on the JavaFX thread (under Xvfb).
 */
public class GtsRunTest {
    /**
     * One GTS topology named Topo, described in the DSL as one host with one port and one link,
     * with no testbed nodes; the name Topo is used later to find the topology in the canvas model.
     */
    private static final String GTS_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\""
            + " xmlns:gts=\"http://jfed.zalbera.be/rspec/ext/geant-testbed/1\">\n"
            + "  <gts:geant_testbed name=\"Topo\">\n"
            + "    <gts:dsl>Topo {\n  host { id = \"h1\"; port { id = \"eth0\" } }\n  link { id = \"l1\" }\n}</gts:dsl>\n"
            + "  </gts:geant_testbed>\n"
            + "</rspec>\n";

    /** The experiment part controllers as the experimenter module provides them. */
    public static class BothPartsModule extends AbstractModule {
        @Override
        protected void configure() {
            // Binds the real controller factory, so the experiment runs through the same
            // implementation the GUI uses.
            bind(ExperimentControllerFactory.class).to(ExperimentControllerFactoryImpl.class);
        }

        /**
         * A single manager per injector: SfaExperimentPart is routed to the SFA controller and
         * GtsExperimentPart to the GTS controller, so each part of an experiment is handled by the
         * controller registered for its class. The true flag is passed as given.
         */
        @Provides
        @Singleton
        ExperimentPartControllerManager getEpcManager(com.google.inject.Provider<SfaExperimentPartController> sfa,
                                                      com.google.inject.Provider<GtsExperimentPartController> gts) {
            ExperimentPartControllerManager manager = new ExperimentPartControllerManager(true);
            manager.registerController(SfaExperimentPart.class, sfa.get());
            manager.registerController(GtsExperimentPart.class, gts.get());
            return manager;
        }
    }

    @BeforeClass
    public static void startFx() throws Exception {
        GuiTestSupport.startFx();
    }

    /**
     * Returns the state of the first GTS part, or null while the experiment has none yet; callers
     * compare the result with ==, so null just keeps the polling loop running.
     */
    private static InternalState gtsPartState(Experiment experiment) {
        return experiment.getPartsListCopy().stream().filter(p -> p instanceof GtsExperimentPart)
                .map(ExperimentPart::getState).findFirst().orElse(null);
    }

    @Test
    public void gtsTopologyIsReservedAndReleasedAtTheGtsService() throws Exception {
        Path dir = Files.createTempDirectory("gtsrun");
        // User data goes to the temp dir, so the saved preferences and logins belong to this run
        // only.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.toString());
        // Port 0 picks a free port, which getPort reads back; the account map holds the same
        // alice/secret pair that is saved below.
        GtsStandIn gts = new GtsStandIn(0, Map.of("alice", "secret"));
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Stage stage = onFx(Stage::new);
            Injector injector = GuiTestSupport.injectorFor(standIn, dir, stage, new GtsModule(), new BothPartsModule());
            // Only the endpoint is changed: plain HTTP on loopback at the GtsStandIn's port.
            injector.getInstance(JFedPreferences.class).setString(GtsPreferenceKey.PREF_GTS_ENDPOINT, "http://127.0.0.1:" + gts.getPort());
            injector.getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);
            // the GTS account as the preferences stored it in an earlier session: GtsModel loads it at start
            JFedPasswordManager stored = new JFedPasswordManager();
            stored.addLogin(new JFedPasswordManager.LoginInfo("GTS", "alice", "secret"));
            // Saved under the logged-in user's entry; GtsModel is created only afterwards, because
            // its creation is where it loads the login.
            stored.save(injector.getInstance(JFedPreferences.class), injector.getInstance(GeniUserProvider.class).getLoggedInGeniUser());
            injector.getInstance(GtsModel.class);

            // The experiment expires two hours from now; the null and false arguments are passed
            // as given.
            Experiment experiment = new Experiment("gtsrun", null, new RequestRspecSource(GTS_REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            // A one-second check interval lets readiness be noticed well within the 60-second
            // wait.
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            // Any uncaught exception now opens the error window that the final assertion checks
            // for; the finally block resets the handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(UncaughtGuiExceptionLogger.getInstance(stage)); // as Launch: an error window
            ExperimentViewControllerFactory factory = injector.getInstance(ExperimentViewControllerFactory.class);
            // Nothing else in the test starts the run, so creating and showing the view on the FX
            // thread is what starts the experiment.
            ExperimentViewController view = onFx(() -> {
                ExperimentViewController evc = factory.createExperimentViewController(experiment);
                stage.setScene(new Scene(evc, 1000, 700));
                stage.show();
                return evc;
            });
            // Polls every 200 ms for at most 60 s, reading the state on the FX thread; a timeout
            // shows up as a failure of the assertion below.
            long end = System.currentTimeMillis() + 60_000;
            while (onFx(experiment::getExperimentState) != ExperimentState.READY && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertEquals(ExperimentState.READY, onFx(experiment::getExperimentState));
            assertEquals(InternalState.READY, onFx(() -> gtsPartState(experiment)));
            // statusToNodeStyleClass maps READY_WITH_LOGINSERVICES to a style class, and the
            // topology node is looked up by the name Topo from the request.
            GuiTestSupport.waitUntil("the GTS topology is drawn ready", 10_000, () -> view.getModelSliceView().getCanvas()
                    .getRspecGTSNode(view.getModelSliceView().getCanvas().getModel().getGeantTestbedTypeByName("Topo")).getStyleClass()
                    .contains(SliceExperimentCanvas.statusToNodeStyleClass(SliceExperimentCanvas.NodeStatus.READY_WITH_LOGINSERVICES)));

            onFx(() -> {
                // Stopping the experiment controller on the FX thread is what ends the run at the
                // GTS service.
                view.getExperimentController().stop();
                return null;
            });
            end = System.currentTimeMillis() + 30_000;
            // Gives the GTS part up to 30 s to reach DELETED.
            while (onFx(() -> gtsPartState(experiment)) != InternalState.DELETED && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertEquals(InternalState.DELETED, onFx(() -> gtsPartState(experiment)));
            // The error window is recognised by its title, Unexpected error.
            assertTrue(onFx(() -> Window.getWindows().stream().noneMatch(w -> w instanceof Stage && "Unexpected error".equals(((Stage) w).getTitle()))));
            onFx(() -> {
                stage.close();
                return view;
            });
        } finally {
            // Runs even when an assertion fails, so neither the default handler nor the GTS
            // service outlives this test.
            Thread.setDefaultUncaughtExceptionHandler(null);
            gts.stop();
        }
    }
}
