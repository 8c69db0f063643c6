/*
 * Brings one GTS experiment part from nothing to ready. It starts the resources for the part's
 * testbed type in the experiment's GTS project, lists the project's resources, polls the
 * reservation until it reaches a final state, then lists again. statefulRun runs each nested state
 * in turn through setAndRunState and moves the part's InternalState from ALLOCATING through
 * ALLOCATED and WAIT_FOR_READY to READY. The type and reservation returned by the start task are
 * stored on the part, and the root-resource lookup and the poller read the reservation back from
 * it, so they must run after it is set. A failed start, or a poll that ends in anything but
 * SUCCESS, sets FAILED and throws.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.jfed.gts_highlevel.GtsHighLevelException;
import be.zalbera.jfed.gts_highlevel.controller.GtsException;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;
import be.zalbera.jfed.gts_highlevel.tasks.GtsListResourcesTask;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;
import be.zalbera.jfed.gts_highlevel.tasks.StartGtsResourcesTask;
import be.zalbera.jfed.gts_highlevel.tasks.UpdateGtsReservationTask;

import com.google.common.base.Strings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class StartGtsExperimentPartStateSlice extends ExperimentPartStateSlice<GtsExperimentPart> {

    private static final Logger LOG = LoggerFactory.getLogger(StartGtsExperimentPartStateSlice.class);
    /**
     * Pause between reservation status checks, in milliseconds; the wait loop uses it in
     * whole-second steps, so 5000 gives five one-second sleeps.
     */
    private static final int DEFAULT_WAIT_FOR_READY_DELAY = 5 * 1000; // check every 5 seconds by default
    /**
     * Number of failed checks, not counting a missing reservation, after which polling stops; it
     * is counted over the whole wait and is never reset by a successful check.
     */
    private static final int MAX_ERROR_COUNT = 3;

    private final Marker logMarker;
    private final FXGeantTestbedType gtt;
    private final GtsXmlProject project;
    private final GtsModel model;
    private final GtsTaskFactory gtsTaskFactory;
    /**
     * Fixed at the default; the poll loop uses it both to bound its sleep loop and to compute the
     * seconds shown in the countdown.
     */
    private final int waitForReadyDelay = DEFAULT_WAIT_FOR_READY_DELAY;

    public StartGtsExperimentPartStateSlice(Job<?> job, GtsExperimentPart experimentPart, GtsModel model, GtsTaskFactory gtsTaskFactory) {
        super(job, experimentPart);
        this.model = model;
        this.gtsTaskFactory = gtsTaskFactory;
        this.gtt = experimentPart.getGeantTestbedType();
        this.project = experimentPart.getContainer().getGtsProject();
        // Tags log lines with the experiment name and the GTS testbed type name.
        this.logMarker = MarkerFactory.getMarker("GTS-" + experiment.getName() + "-" + gtt.getName());
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
        // The project is read in the constructor, so a missing one is reported only when the slice
        // runs, before any part state changes.
        if (project == null) {
            throw new GtsHighLevelException("Could not find GtsProject attached to this experiment!");
        }
        LOG.trace(logMarker, "Starting GTS resources {} in project {}", gtt.getName(), project.getId());

        experimentPart.setState(InternalState.ALLOCATING);
        StartGtsResourcesState startGtsResourcesState = new StartGtsResourcesState();
        setAndRunState(startGtsResourcesState);

        // Only an exact SUCCESS counts; any other status from the start call, WARNING included, is
        // treated as failure.
        if (startGtsResourcesState.getStatus() == ExperimentTaskStatus.SUCCESS) {
            experimentPart.setState(InternalState.ALLOCATED);
        } else {
            experimentPart.setState(InternalState.FAILED);
            LOG.error(logMarker, "Could not start GTS resources", startGtsResourcesState.getTaskExecution().getException());
            throw new GtsHighLevelException("Could not start GTS resources", startGtsResourcesState.getTaskExecution().getException());
        }

        // StopGtsExperimentPartStateSlice later passes the type and reservation taken from the
        // start task to its stop call, so they are stored on the part here.
        assert startGtsResourcesState.getTask().getType() != null;
        experimentPart.registerType(startGtsResourcesState.getTask().getType());

        ///// LIST

        assert startGtsResourcesState.getTask().getReservation() != null;

        LOG.debug("Registering result reservation {} for GTS type {}", startGtsResourcesState.getTask().getReservation().getId(), gtt.getName());
        experimentPart.setReservation(startGtsResourcesState.getTask().getReservation());


        experimentPart.setState(InternalState.WAIT_FOR_READY);
        GtsListResourcesState gtsListResourcesState = new GtsListResourcesState();
        setAndRunState(gtsListResourcesState);

        // there should be only one resource with the correct reservation id
        assert experimentPart.getReservation() != null;
        // Runs after the listing so the model's resources can be searched for the new reservation;
        // a miss only logs a warning, and polling still goes ahead.
        GtsXmlResource rootResource = getReservationRootResource(experimentPart.getReservation());
        if (rootResource != null) {
            experimentPart.registerResource(rootResource);
        } else {
            LOG.warn(logMarker, "Could not identify resource linked to reservation {}", experimentPart.getReservation().getId());
        }

        ///// WAIT FOR READY

        UpdateUntilReadyState updateUntilReadyState = new UpdateUntilReadyState();
        // Any status other than SUCCESS marks the part FAILED and throws, so it is not set to READY.
        setAndRunState(updateUntilReadyState);
        if (updateUntilReadyState.getStatus() != ExperimentTaskStatus.SUCCESS) {
            experimentPart.setState(InternalState.FAILED);
            LOG.error(logMarker, "GTS reservation {} did not become ready", experimentPart.getReservation().getId());
            throw new GtsHighLevelException("GTS reservation " + experimentPart.getReservation().getId() + " did not become ready");
        }

        ///// LIST

        gtsListResourcesState = new GtsListResourcesState();
        // A second listing once the reservation is ready; its status is not checked before the
        // part is marked READY.
        setAndRunState(gtsListResourcesState);

        experimentPart.setState(InternalState.READY);

        // The outcome is signalled through the part's InternalState and exceptions, not through
        // the returned status.
        return null;
    }

    /**
     * Linear scan of the model's resources that returns the first one whose reservation id
     * matches, or null when none does, which the caller logs as a warning.
     */
    @Nullable
    private GtsXmlResource getReservationRootResource(@Nonnull GtsXmlReservation reservation) {
        // find the resource linked to that reservation id
        for (GtsXmlResource gtsResource : model.getResources().values()) {
            if (reservation.getId().equals(gtsResource.getReservations().getId())) {
                return gtsResource;
            }
        }

        return null;
    }


    /**
     * Ceiling division for non-negative values: roundUp(4500, 1000) is (4500 + 999) / 1000 = 5, so
     * a partial second still shows as a full one.
     */
    private static long roundUp(long num, long divisor) {
        return (num + divisor - 1) / divisor;
    }

    /**
     * Polls the reservation until the update task reports a final state, the reservation goes
     * missing, or too many checks fail, and maps that end to a status.
     */
    private final class UpdateUntilReadyState extends State {

        private final UpdateGtsReservationTask updateTask;
        /**
         * Counters live for one state instance; triesCount feeds only the progress messages.
         */
        private int triesCount = 0;
        private int errorCount = 0;

        protected UpdateUntilReadyState() {
            super("Update reservations in project '" + project.getId() + "' for '" + experimentPart.getReservation().getId() + "'");
            // One task object is created here and resubmitted on every poll, so its result
            // reflects the latest check.
            updateTask = gtsTaskFactory.createUpdateGtsReservationTask(project, experimentPart.getReservation().getId());
        }

        @Nonnull
        @Override
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            assert experimentPart.getReservation() != null;

            boolean finalState = false;
            boolean fatalStop = false;
            while(! finalState && ! fatalStop) {
                // Sleeps in one-second steps so the message can count down: with a 5000 ms delay
                // it shows 5, 4, 3, 2 and 1 seconds before the check.
                for (int waited = 0; waited < waitForReadyDelay; waited += 1000 ) {
                    updateMessage(String.format("Checked status %d times. Next check in %d seconds", triesCount, roundUp(waitForReadyDelay-waited,1000)));
                    Thread.sleep(1000);
                }
                // A new latch for each poll; the completion callback counts it down
                // unconditionally, and the loop below waits on it.
                CountDownLatch statusTaskExecutionReadyLatch = new CountDownLatch(1);

                TaskExecution<UpdateGtsReservationTask> taskExecution = job.submitTask(updateTask, (task, te, state) -> {
                    statusTaskExecutionReadyLatch.countDown();
                });

                triesCount += 1;

                // Starts at -1 so the first pass shows one dot; later passes cycle through one,
                // two and three dots while the wait repeats every second.
                int punctuationCount = -1;
                do {
                    punctuationCount += 1;
                    updateMessage(String.format("Checked status %d times. Checking%s", triesCount, Strings.repeat(".", 1 + (punctuationCount % 3))));
                } while (!statusTaskExecutionReadyLatch.await(1, TimeUnit.SECONDS));

                // A successful check that is not final just loops for another delay; only a final
                // state ends polling normally.
                if (taskExecution.getState() == TaskExecution.TaskState.SUCCESS) {
                    if (! updateTask.isFinalState()) {
                        LOG.debug("Reservation {} is in transitioning state {}. Updating again in 10 seconds....", experimentPart.getReservation().getId(), updateTask.getResult().getStatus());
                    } else {
                        LOG.info("Reservation {} reached final state {}. Quiting updates.", experimentPart.getReservation().getId(), updateTask.getResult().getStatus());
                        updateMessage("");
                        finalState = true;
                    }
                } else if (taskExecution.getState() == TaskExecution.TaskState.FAILED && taskExecution.getException() instanceof GtsException && taskExecution.getException().getMessage().startsWith("Could not find reservation ")) {
                    // A GtsException whose message begins with the not-found text stops polling at
                    // once and does not use up the error allowance.
                    LOG.error("Could not find reservation {} in reservations list received! Quiting updates.", experimentPart.getReservation().getId());
                    updateMessage("Could not find reservation. Aborting checks!");
                    fatalStop = true;
                } else {
                    // Any other outcome, whether a different failure or another task state, counts
                    // as an error; the third one stops polling.
                    errorCount += 1;
                    if (errorCount >= MAX_ERROR_COUNT) {
                        updateMessage("Got " + errorCount + " errors. Aborting checks!");
                        fatalStop = true;
                    }
                }

            }
            // A fatal stop gives FAILED; a final state gives SUCCESS only when the reservation is
            // ACTIVE and WARNING otherwise, which statefulRun also treats as failure.
            if (fatalStop) {
                return ExperimentTaskStatus.FAILED;
            } else {
                if (updateTask.getResult() != null && updateTask.getResult().getStatus() == GtsXmlReservation.Status.ACTIVE) {
                    return ExperimentTaskStatus.SUCCESS;
                } else {
                    return ExperimentTaskStatus.WARNING;
                }
            }
        }
    }

    /**
     * Wraps the single start call for this testbed type's name and DSL in the project; its task
     * later supplies the type and reservation.
     */
    private final class StartGtsResourcesState extends SingleCallState<StartGtsResourcesTask> {

        protected StartGtsResourcesState() {
            super(gtsTaskFactory.createStartGtsResourcesTask(gtt.getName(), gtt.getDsl(), project));
        }
    }

    /**
     * Single call that lists the project's resources; statefulRun builds a fresh instance for each
     * listing.
     */
    private final class GtsListResourcesState extends SingleCallState<GtsListResourcesTask> {

        protected GtsListResourcesState() {
            super(gtsTaskFactory.createGtsListResourcesTask(project));
        }
    }
}
