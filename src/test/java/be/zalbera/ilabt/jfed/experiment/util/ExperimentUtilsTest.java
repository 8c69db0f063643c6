/*
 * Checks ExperimentUtils.getMergedRspec at two points in one experiment's life. A TestbedStandIn
 * in a temporary directory acts as the testbed, with an injector from
 * ExperimentRunTest.injectorFor wired to it, and the experiment holds a one-node request. Before
 * the controller starts, the merged rspec already gives node0 but with no sliver id. Once the
 * controller has driven the experiment to READY, the same call gives node0 with the component id
 * and sliver id that only the manifest carries.
 */
package be.zalbera.ilabt.jfed.experiment.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentControllerFactory;
import be.zalbera.ilabt.jfed.experiment.ExperimentRunTest;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javafx.application.Platform;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The rspec the experiment views draw: before allocation it is the request alone; once an experiment run against
 * the testbed stand-in is ready, the request merged with the manifest, so its node carries the manifest's ids.
 */
public class ExperimentUtilsTest {
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";

    @BeforeClass
    public static void startToolkit() {
        try {
            // The JavaFX toolkit can be started only once per JVM, and a second Platform.startup
            // throws IllegalStateException, so that case is caught instead of failing the class.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    public void mergedRspecOfRunningExperimentHasManifestNodes() throws Exception {
        Path dir = Files.createTempDirectory("experimentutils");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = ExperimentRunTest.injectorFor(standIn, dir);

            Experiment experiment = new Experiment("exputils", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            // Checking readiness every second lets the state reach READY well inside the 60-second
            // wait below.
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));

            // before the run: only the request, no sliver yet
            FXRspecNode requested = ((FXModelRspec) ExperimentUtils.getMergedRspec(experiment).getModelRspec(ModelRspecType.FX))
                    .getNodeByClientId("node0");
            assertNotNull(requested);
            assertNull(requested.getSliverId());

            injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment).start();
            // Polls every 100 ms until READY or until 60 s have passed; a timeout just ends the
            // loop, and the assertEquals below then reports the state that was reached.
            long end = System.currentTimeMillis() + 60_000;
            while (experiment.getExperimentState() != ExperimentState.READY && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertEquals(ExperimentState.READY, experiment.getExperimentState());

            FXModelRspec merged = (FXModelRspec) ExperimentUtils.getMergedRspec(experiment).getModelRspec(ModelRspecType.FX);
            // Exactly one node: the request's node0 and the manifest's node0 end up as one node,
            // not two.
            assertEquals(1, merged.getNodes().size());
            FXRspecNode node = merged.getNodeByClientId("node0");
            assertNotNull(node);
            // what only the manifest knows: the sliver and the component the testbed gave the node
            assertEquals("urn:publicid:IDN+standin.test+node+node1", String.valueOf(node.getComponentId()));
            assertNotNull(node.getSliverId());
        }
    }
}
