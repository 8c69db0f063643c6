/*
 * Drives ExperimentController jobs against a TestbedStandIn, with the injector built by
 * ExperimentRunTest.injectorFor. A listener records each finished job and, for every submitted
 * job, each state its stateProperty takes. waitForJob polls the finished list by job class. The
 * first test takes one experiment through allocate, READY, open console, a delete done outside the
 * controller, and renew. The second asks for five exclusive nodes and expects the experiment to
 * end FAILING or FAILED.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.AllocateExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.OpenConsoleJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.RenewJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static org.junit.Assert.*;

/**
 * The experiment jobs the experiment view reacts to, run by the ExperimentController against the testbed stand-in:
 * allocate (report, failed resources, per-part wait states), open console (its URL), renew (a part whose resources
 * are gone fails), and the model after a delete.
 */
public class ExperimentJobsTest {
    private static final String REQUEST = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
            + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
            + "<sliver_type name=\"raw-pc\"/></node></rspec>";

    /**
     * Platform.startup may run only once per JVM and throws IllegalStateException on a second
     * call, which is swallowed so the test classes can run in any order.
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
     * Returns the first finished job that is an instance of the class, subclasses included,
     * polling every 100 ms for up to 60 s and then failing. Jobs are only ever appended, so a
     * matching job that finished earlier is returned again on a later call.
     */
    private static <J> J waitForJob(List<Job<?>> finished, Class<J> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (Job<?> j : finished)
                if (type.isInstance(j))
                    return type.cast(j);
            Thread.sleep(100);
        }
        throw new AssertionError("No finished " + type.getSimpleName());
    }

    @Test
    public void allocateOpenConsoleAndRenewWithAMissingPart() throws Exception {
        Path dir = Files.createTempDirectory("experimentjobs");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = ExperimentRunTest.injectorFor(standIn, dir);
            Experiment experiment = new Experiment("expjobs", null, new RequestRspecSource(REQUEST, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            // A 1-second ready-check interval keeps the wait for READY short.
            experiment.setCheckReadyInterval(Duration.ofSeconds(1));
            ExperimentController controller = injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment);
            // Copy-on-write lists let the listener add from job threads while the test thread
            // iterates them without ConcurrentModificationException.
            List<Job<?>> finished = new CopyOnWriteArrayList<>();
            List<State> states = new CopyOnWriteArrayList<>();
            controller.addListener(new ExperimentControllerListener() {
                @Override
                public void onJobSubmitted(Job<?> job) {
                    // Every state change of every submitted job is recorded, so the allocate job's
                    // state can still be found by name after the job has finished.
                    job.stateProperty().addListener((o, old, s) -> states.add(s));
                }

                @Override
                public void onJobFinished(Job<?> job) {
                    finished.add(job);
                }
            });
            controller.start();

            AllocateExperimentJob allocate = waitForJob(finished, AllocateExperimentJob.class);
            // The allocation succeeded, so the job reports no failed resources.
            assertNull(allocate.getFailedResources());
            assertFalse(allocate.getStitchingJobReport().getJobStateReports().isEmpty());
            // orElseThrow throws NoSuchElementException if no recorded state was named "Allocate
            // resources".
            State allocateState = states.stream().filter(s -> s.getName().equals("Allocate resources")).findFirst().orElseThrow();
            // The state is cast to a SlicedState, and its first slice is taken; with one node
            // there is one part.
            AllocateExperimentJob.AllocatePartStateSlice slice = (AllocateExperimentJob.AllocatePartStateSlice)
                    ((be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState<?>) allocateState).getSlices().iterator().next();
            assertEquals(ExperimentTaskStatus.SUCCESS, slice.getState().getStatus());
            // After a successful allocation, the part's slice rests in
            // WaitForNextAllocateActionState.
            assertTrue(slice.getState() instanceof AllocateExperimentJob.AllocatePartStateSlice.WaitForNextAllocateActionState);

            long end = System.currentTimeMillis() + 60_000;
            // Polls every 100 ms for up to 60 s; the assertion that follows reports the state if
            // READY was never reached.
            while (experiment.getExperimentState() != ExperimentState.READY && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertEquals(ExperimentState.READY, experiment.getExperimentState());
            // the sliver shows the provisioned manifest, with the node's login
            Sliver sliver = experiment.getSlice().getSliversCopy().get(0);
            assertTrue(sliver.getManifestRspec().getRspecXmlString().contains("<login"));

            controller.openConsole(sliver);
            OpenConsoleJob console = waitForJob(finished, OpenConsoleJob.class);
            assertNotNull(console.getResult());
            // The result is expected to be a URI-like value whose path starts with /console/; the
            // whole result is printed on failure.
            assertTrue(console.getResult().toString(), console.getResult().getPath().startsWith("/console/"));

            // the resources disappear at the AM behind the experiment's back: the model then says unallocated
            HighLevelTaskFactory hltf = injector.getInstance(HighLevelTaskFactory.class);
            // The slivers are deleted through HighLevelTaskFactory, not the controller, so the
            // experiment learns of it only through its slice model, which then reports
            // UNALLOCATED.
            TaskExecution<?> delete = hltf.submitTask(hltf.deleteSliversAtAuthority(experiment.getSlice(), sliver.getServer()));
            // Blocks until the task ends, so its state and the slice status are final when
            // checked.
            delete.waitUntilCompleted();
            assertEquals(TaskExecution.TaskState.SUCCESS, delete.getState());
            assertEquals(StatusDetails.SliverStatus.UNALLOCATED, experiment.getSlice().getStatus().getGlobalStatus());

            // renewing then renews the slice, but the part's resources fail
            ExperimentTaskStatus renewed = controller.renew(Instant.now().plus(3, ChronoUnit.HOURS)).get(60, TimeUnit.SECONDS);
            RenewJob renew = waitForJob(finished, RenewJob.class);
            assertEquals(ExperimentTaskStatus.FAILED, renewed);
            assertFalse(renew.isRenewSliceFailed());
            assertEquals(experiment.getPartsListCopy(), renew.getFailedParts());
        }
    }

    /** More nodes than the testbed has: the part's allocation fails, the director gives up and the job ends false. */
    @Test
    public void allocateFailsWhenTheTestbedLacksNodes() throws Exception {
        Path dir = Files.createTempDirectory("experimentjobs");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 300)) {
            Injector injector = ExperimentRunTest.injectorFor(standIn, dir);
            StringBuilder nodes = new StringBuilder();
            for (int i = 0; i < 5; i++)
                nodes.append("<node client_id=\"node").append(i).append("\" component_manager_id=\"").append(TestbedStandIn.AM_URN)
                        .append("\" exclusive=\"true\"><sliver_type name=\"raw-pc\"/></node>");
            // The greedy ".*" spans from the first "<node " to the last "</node>", so the single
            // node in REQUEST is replaced by all five.
            String request = REQUEST.replaceAll("<node .*</node>", nodes.toString());
            Experiment experiment = new Experiment("expfull", null, new RequestRspecSource(request, ModelRspecType.FX), null,
                    Instant.now().plus(2, ChronoUnit.HOURS), null, false);
            ExperimentController controller = injector.getInstance(ExperimentControllerFactory.class).createExperimentController(experiment);
            List<Job<?>> finished = new CopyOnWriteArrayList<>();
            controller.addListener(new ExperimentControllerListener() {
                @Override
                public void onJobFinished(Job<?> job) {
                    finished.add(job);
                }
            });
            controller.start();

            AllocateExperimentJob allocate = waitForJob(finished, AllocateExperimentJob.class);
            // Waits up to 30 s, polling every 100 ms, for FAILING or FAILED; the assertion message
            // prints the state reached.
            long end = System.currentTimeMillis() + 30_000;
            while (!EnumSet.of(ExperimentState.FAILING, ExperimentState.FAILED).contains(experiment.getExperimentState()) && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertTrue(String.valueOf(experiment.getExperimentState()), EnumSet.of(ExperimentState.FAILING, ExperimentState.FAILED).contains(experiment.getExperimentState()));
            assertEquals(be.zalbera.ilabt.jfed.highlevel.model.InternalState.FAILED, experiment.getPartsListCopy().get(0).getState());
            // The part must have recorded a not-enough-free-resources error, not merely have
            // failed.
            assertTrue(((SfaExperimentPart) experiment.getPartsListCopy().get(0)).isSawNotEnoughFreeResourcesError());
            // Even here the allocate job reports no failed-resource list.
            assertNull(allocate.getFailedResources());
        }
    }
}
