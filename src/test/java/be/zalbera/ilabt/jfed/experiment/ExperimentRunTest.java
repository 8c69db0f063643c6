package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.BasicAuthoritiesModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.NodeSshServer;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.StandInUser;
import be.zalbera.ilabt.jfed.espec.bundle.LocalDirESpecBundle;
import be.zalbera.ilabt.jfed.highlevel.HighLevelModule;
import be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.Set;

import javafx.application.Platform;

import org.apache.sshd.server.SshServer;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/**
 * Runs an experiment the way the programs do (Guice modules HighLevelModule + SfaOnlyExperimentModule, the
 * ExperimentController from the ExperimentControllerFactory) against the testbed stand-in: slice created,
 * resources allocated, provisioned and ready, then terminated.
 */
public class ExperimentRunTest {
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";

    /**
     * Platform.startup throws IllegalStateException when called a second time in the JVM; it is
     * swallowed so any test class may start the toolkit first.
     */
    @BeforeClass
    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Returns silently on timeout; callers assert the state afterwards, so a timeout shows up as
     * an unexpected state.
     */
    private static void waitForState(Experiment experiment, Set<ExperimentState> wanted, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!wanted.contains(experiment.getExperimentState()) && System.currentTimeMillis() < end)
            Thread.sleep(100);
    }

    /** The injector a program builds after logging in the stand-in's test user, with the stand-in's testbeds.json. */
    public static Injector injectorFor(TestbedStandIn standIn, Path dir) throws Exception {
        // prefs is built first because StandInUser.login needs it, and the same instance goes into
        // the injector, so login and the experiment read the same testbeds.json.
        CorePreferencesModule prefs = new CorePreferencesModule(dir.resolve("testbeds.json").toString());
        GeniUser user = StandInUser.login(standIn, prefs);
        // The already logged-in user enters through DirectUserModule; the ESpec test reads it back
        // via GeniUserProvider.
        return Guice.createInjector(new BasicAuthoritiesModule(), new DirectUserModule(user), new PreLoginCoreModule(),
                new PostLoginCoreModule(), prefs, new HighLevelModule(), new SfaOnlyExperimentModule());
    }

    @Test
    public void runAndTerminateExperimentAtStandIn() throws Exception {
        Path dir = Files.createTempDirectory("experimentrun");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = injectorFor(standIn, dir);

            Experiment experiment = new Experiment("exprun", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            // A 1-second ready-check interval keeps the wait for READY well inside the 60 s limit.
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentController controller = injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment);
            controller.start();

            // FAILED and FAILING are in the set so a failing run ends the wait early; the
            // assertion then reports which state was reached.
            waitForState(experiment, EnumSet.of(ExperimentState.READY, ExperimentState.FAILED, ExperimentState.FAILING), 60_000);
            assertEquals(ExperimentState.READY, experiment.getExperimentState());
            assertNotNull(experiment.getSlice());
            // One node at one AM gives exactly one part.
            assertEquals(1, experiment.getPartsSize());
            assertEquals(InternalState.READY, experiment.getPartsListCopy().get(0).getState());
            assertNotNull(experiment.getSlice().getManifestRspec());
            assertTrue(experiment.getSlice().getManifestRspec().getRspecXmlString().contains("node0"));

            controller.stop();
            // After stop, waits up to 30 s; EXPIRED and FAILED end the wait early but fail the
            // assertion, which expects EMPTY.
            waitForState(experiment, EnumSet.of(ExperimentState.EMPTY, ExperimentState.EXPIRED, ExperimentState.FAILED), 30_000);
            assertEquals(ExperimentState.EMPTY, experiment.getExperimentState());
            assertEquals(InternalState.DELETED, experiment.getPartsListCopy().get(0).getState());
        }
    }

    @Test
    public void requestNamingAnUnknownTestbedFails() throws Exception {
        Path dir = Files.createTempDirectory("experimentrun");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = injectorFor(standIn, dir);

            // Only the component manager URN changes; the rest of the request stays valid.
            String request = REQUEST.replace(TestbedStandIn.AM_URN, "urn:publicid:IDN+nowhere.test+authority+cm");
            Experiment experiment = new Experiment("expunknown", null, new RequestRspecSource(request, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment).start();

            waitForState(experiment, EnumSet.of(ExperimentState.READY, ExperimentState.FAILED, ExperimentState.FAILING), 30_000);
            // FAILING ends the wait as soon as it is reached, and no part is created for the
            // unknown URN.
            assertEquals(ExperimentState.FAILING, experiment.getExperimentState());
            assertEquals(0, experiment.getPartsSize());
        }
    }

    /**
     * An ESpec experiment: once the node is ready the ESpec's upload goes over SFTP and its execute runs over SSH on
     * the node, here a loopback SSH server (home = a temp dir) that the stand-in's manifest logins point at.
     */
    @Test
    public void eSpecUploadAndExecuteRunOnTheNode() throws Exception {
        Path dir = Files.createTempDirectory("experimentrun");
        // nodehome is the SSH server's home, so "~" paths in the ESpec resolve under it; the
        // assertions look for data.txt and plain/sub there.
        Path home = Files.createDirectories(dir.resolve("nodehome"));
        Path bundle = Files.createDirectories(dir.resolve("espec"));
        Files.write(bundle.resolve("request.rspec"), REQUEST.getBytes(StandardCharsets.UTF_8));
        Files.write(bundle.resolve("data.txt"), "espec-data".getBytes(StandardCharsets.UTF_8));
        // The execute line embeds home's absolute path, so the command reads the uploaded data.txt
        // and writes ran.txt in the same directory.
        Files.write(bundle.resolve("experiment-specification.yml"), ("version: 1.0-basic\n"
                + "rspec: request.rspec\n"
                + "dir: ~/plain/sub\n"
                + "upload:\n"
                + "  - bundled: data.txt\n"
                + "    path: ~/data.txt\n"
                + "execute:\n"
                + "  - direct: 'cat " + home + "/data.txt > " + home + "/ran.txt'\n").getBytes(StandardCharsets.UTF_8));

        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = injectorFor(standIn, dir);
            GeniUser user = injector.getInstance(be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider.class).getLoggedInGeniUser();
            // The server is given the logged-in user's public key, the same user the experiment
            // connects as.
            SshServer sshd = NodeSshServer.start(user.getPublicKey(), dir, home);
            try {
                // Set before the experiment starts, so the manifest's node login names the
                // loopback server's port.
                standIn.setNodeLogin("127.0.0.1", sshd.getPort());
                Experiment experiment = new Experiment("expespec", null, new LocalDirESpecBundle(bundle.toFile()), null,
                        Instant.now().plus(2, ChronoUnit.HOURS), null, false);
                experiment.setCheckReadyInterval(Duration.ofSeconds(1));
                injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment).start();

                waitForState(experiment, EnumSet.of(ExperimentState.READY, ExperimentState.FAILED, ExperimentState.FAILING), 60_000);
                assertEquals(ExperimentState.READY, experiment.getExperimentState());
                assertEquals("espec-data", new String(Files.readAllBytes(home.resolve("data.txt")), StandardCharsets.UTF_8));
                // ran.txt holding the uploaded text shows the execute ran after the upload
                // finished.
                assertEquals("espec-data", new String(Files.readAllBytes(home.resolve("ran.txt")), StandardCharsets.UTF_8));
                assertTrue(Files.isDirectory(home.resolve("plain/sub")));
            } finally {
                // In finally, so the SSH server stops even when an assertion fails; true stops it
                // immediately.
                sshd.stop(true);
            }
        }
    }
}
