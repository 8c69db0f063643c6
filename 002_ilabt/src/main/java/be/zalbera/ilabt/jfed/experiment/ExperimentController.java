/*
 * Drives one experiment through its lifecycle states and runs the slice actions a user asks for.
 * The constructor registers the controller as the experiment's change listener, and start() passes
 * in the state the experiment already holds. From there, onExperimentStateChange either sets the
 * next state itself or submits a job from the JobFactory, and that job's callback sets the next
 * state, which re-enters the switch. Every job goes through submitJob onto one shared job
 * executor, which tells ExperimentControllerListeners when a job is submitted, when its state
 * changes and when it finishes. State-setting callbacks run through the FX platform executor or
 * Platform.runLater. An inner ExpirationDetector uses a shared scheduler to move the experiment to
 * EXPIRING.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandlerManager;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentPartsEvent;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpirationBinding;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobFactory;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.FXPlatformUtil;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls a single {@link Experiment} by submitting jobs for its state transitions.
 */
public class ExperimentController implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);

    /**
     * The single experiment this controller acts on; each of its state changes arrives back here
     * through onExperimentStateChange.
     */
    @Nonnull
    private final Experiment experiment;
    /**
     * In this class only stop() dispatches through this manager; handlers are registered with
     * addEventHandler.
     */
    private final ExperimentEventHandlerManager eventHandlerManager = new ExperimentEventHandlerManager();
    /**
     * Supplies every job this controller submits; the controller never talks to a testbed
     * directly.
     */
    private final JobFactory jobFactory;
    /**
     * Together with jFedPreferences and geniUserProvider, this is read only by getScsAuthority,
     * which picks the authority passed to the allocate job.
     */
    private final TestbedInfoSource testbedInfoSource;
    private final JFedCorePreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;

    private static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("ExperimentController-%d").build());
    /**
     * One scheduler shared by all controllers with 2 daemon threads, used for the expiration
     * checks and the reservation start.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat("ExperimentController-Scheduled-%d").setDaemon(true).build());
    /**
     * Shared by every controller instance. submitJob runs all jobs here, and the listening
     * decorator is what lets the methods below attach callbacks to the returned futures.
     */
    private static final ListeningExecutorService jobExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("JobExecutor-%d").build()));

    /**
     * Only stored and handed back by the getter and setter; nothing in this class reads it.
     */
    private Window parentWindow = null;
    /**
     * The list is copy-on-write because job threads iterate it in submitJob while other threads
     * may add or remove listeners, and iteration must not fail on concurrent changes.
     */
    private final List<ExperimentControllerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Schedules expiration checks for this experiment. It is built in the constructor and
     * reschedules itself when the expiration binding notifies it.
     */
    private final ExpirationDetector expirationDetector;

    /**
     * When this is null, the TESTING state skips the tester job and derives the next state at
     * once.
     */
    private ExperimentTester experimentTester = null;

    /**
     * Every argument is required. The controller registers itself as listener last, so all fields,
     * including the expiration detector, are set before any state change can call back into it.
     */
    public ExperimentController(@Nonnull Experiment experiment,
                                @Nonnull JobFactory jobFactory,
                                @Nonnull TestbedInfoSource testbedInfoSource,
                                @Nonnull JFedCorePreferences jFedPreferences,
                                @Nonnull GeniUserProvider geniUserProvider) {
        this.experiment = experiment;
        this.jobFactory = jobFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
        // This must come after the experiment field is assigned, because the detector's
        // constructor builds a binding from that outer field.
        this.expirationDetector = new ExpirationDetector();

        experiment.addExperimentChangeListener(this);
    }

    /**
     * Call this once after construction. It runs the handler for the experiment's current state,
     * which kicks off the chain of transitions from wherever the experiment stands, whether new,
     * being restored or mid-way.
     */
    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}", experiment.getName(), experiment.getExperimentState());
        onExperimentStateChange(this.experiment.getExperimentState());
    }

    /**
     * Each case either sets the next state directly or submits a job whose callback sets it, and
     * each new state reaches this method again through the listener registered in the constructor.
     * READY, FAILING and FAILED match no case here, so the chain stops in those states until
     * something else changes the state.
     */
    @Override
    public void onExperimentStateChange(@Nonnull ExperimentState newExperimentState) {
        switch (newExperimentState) {
            // this.experiment.setExperimentState(ExperimentState.ALLOCATING) will be call, this in ALLOCATING,
            // the allocateResources method will be called...
            case PENDING: {
                createSlice();
                break;
            }
            case RESTORING: {
                restoreSlice();
                break;
            }
            case RENEW_EXISTING:{
                renewExistingSlice();
                break;
            }
            case RESTORED: {
                handleRestored();
                break;
            }
            case CREATED: {
                assert experiment.getNewRequestRspecSource() != null; // There should be an unprovisioned rspec, because we know this isn't a planned experiment,
                // otherwise, if planned, it should have gone from PROVISIONING to WAIT_FOR_READY. This would then not fire a CREATED -> ALLOCATING transition

                // no auto-provisioned experiments -> always goto ALLOCATING, unless a reservation with a start time has been made
                {
                    // Worked cases: no requested start goes to ALLOCATING. A start with no
                    // reservation yet also goes to ALLOCATING. A reserved start of 10:00 checked
                    // at 09:00 goes to FUTURE_RESERVATION, and the same start checked at 10:05
                    // goes straight to PROVISIONING.
                    if (experiment.getRequestedStartTime() != null) {
                        // experiment has a requested start time
                        if (!experiment.isReservationMade()) {
                            // The reservation has not yet been made
                            experiment.setExperimentState(ExperimentState.ALLOCATING);
                        } else {
                            // The reservation has been made
                            if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                                // The edited rspec has a requested start time that is in the future, and thus a reservation has been made. Set to the future reservation state
                                experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                            } else {
                                // The requested start time is in the past, even though it is bound, go to provisioning
                                experiment.setExperimentState(ExperimentState.PROVISIONING);
                            }
                        }
                    } else {
                        // not a planned experiment, just go to allocation (which has no requested timings, but will still yield the manifest)
                        experiment.setExperimentState(ExperimentState.ALLOCATING);
                    }
                }
                break;
            }
            // allocating is used to create the (unprovisioned) manifest
            case ALLOCATING: {
                allocateResources();
                break;
            }
            case FUTURE_RESERVATION: {
                waitForReservationStart();
                break;
            }
            //  PROVISIONING state: actually doing the provisioning
            case PROVISIONING: {
                provisionResources();
                break;
            }
            case WAIT_FOR_READY: {
                waitForReady();
                break;
            }
            case TESTING: {
                testSliversConnectivity();
                break;
            }
            case SETUP_SOFTWARE: {
                setupSoftware();
                break;
            }
            case EXPIRING: {
                checkForExpiration();
                break;
            }
            case EXPIRED:
            case EMPTY: {
                // Both end states drop the stored restore information for this experiment.
                deleteRestoreInformation();
                break;
            }
        }
    }

    private void deleteRestoreInformation() {
        experiment.getExperimentRestoreInformation().delete();
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        // nothing to do here
    }

    /**
     * EXPIRING does no state change itself: requestUpdate refreshes the parts and its callback
     * runs checkExperimentPartsStates, which picks EXPIRED, EMPTY, FAILING or READY.
     */
    private void checkForExpiration() {
        // The update job refreshes the part states, which are then checked
        requestUpdate();
    }

    /**
     * Decision table: if every part is DELETED or UNALLOCATED, the result is EXPIRED when the
     * slice's expiration date has passed, otherwise EMPTY. If any other part remains, the result
     * is FAILING when any sliver reports a fail status, otherwise READY. An experiment with no
     * parts matches allMatch vacuously, so it ends up EXPIRED or EMPTY.
     */
    private void checkExperimentPartsStates() {
        // If all experiment parts are deleted or unallocated, the experiment is expired or empty
        boolean allPartsDeletedOrExpired = experiment.getPartsListCopy().stream().allMatch(ep -> ep.getState().equals(InternalState.DELETED) || ep.getState().equals(InternalState.UNALLOCATED));
        if (allPartsDeletedOrExpired) {
            // A missing slice or a missing expiration date both lead to EMPTY rather than EXPIRED.
            if (experiment.getSliceOrNull() != null && experiment.getSliceOrNull().getExpirationDate() != null && experiment.getSliceOrNull().getExpirationDate().isBefore(Instant.now())) {
                experiment.setExperimentState(ExperimentState.EXPIRED);
            } else {
                experiment.setExperimentState(ExperimentState.EMPTY);
            }
        } else {
            // Without a slice there are no slivers to inspect, so this is false and the result is
            // READY.
            boolean hasAnyFailingSliver = experiment.getSliceOrNull() != null && experiment.getSliceOrNull().getSliversStream().map(Sliver::hasAnyFailStatus).anyMatch(s -> s);
            if (hasAnyFailingSliver) {
                experiment.setExperimentState(ExperimentState.FAILING);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        }
    }

    /**
     * The tester job runs on the job executor. A separate thread blocks on its future so that
     * neither the caller nor a job thread waits, and the state is then derived on the FX thread.
     */
    private void testSliversConnectivity() {
        if (experimentTester != null) {
            Future<Boolean> future = submitJob(experimentTester.createTestExperimentJob(experiment));
            Thread testWaiterThread = new Thread(null, ()->{
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.error("Error while waiting for ExperimentTester of '{}' to finish: {}", experiment.getName(), e.getMessage(), e);
                }
                // The state is derived even when the tester failed or was interrupted, so the
                // experiment never stays in TESTING. Listeners and follow-up jobs expect the FX thread.
                Platform.runLater(this::deriveAndSetExperimentStateAfterTesting);
            }, "Wait-For-Tester-" + experiment.getName());
            testWaiterThread.start();
        } else {
            LOG.info("Skipping testing of experiment, as no ExperimentTester is registered.");
            // No tester is set, so the state is derived right away on the calling thread.
            deriveAndSetExperimentStateAfterTesting();
        }
    }

    /**
     * Expects the experiment to still be in TESTING. An expired part wins first and sends the
     * experiment to EXPIRING. If every part is READY, or the parts are a mix that fits no rule,
     * the result is SETUP_SOFTWARE when a new request rspec is set and READY otherwise. If every
     * part is UNALLOCATED, the result is EMPTY.
     */
    private void deriveAndSetExperimentStateAfterTesting(){
        assert experiment.getExperimentState() == ExperimentState.TESTING : "experiment.getExperimentState() is not TESTING but " + experiment.getExperimentState();

        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
        // Checked before the part states, so an expired experiment goes through EXPIRING, which
        // refreshes the parts, instead of being judged on possibly stale states.
        if (nextExperimentExpiration.hasPartExpired()){
            experiment.setExperimentState(ExperimentState.EXPIRING);
            return;
        }

        // Systematically go through the parts and derive the next experiment state based on that
        boolean allReady = true;
        boolean allEmpty = true;

        for (final ExperimentPart part : experiment.getPartsListCopy()) {
            LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting part.getState()="+part.getState());
            // Once a flag turns false it stays false. An empty part list leaves both flags true,
            // and the allReady branch is taken first.
            allReady = allReady && part.getState() == InternalState.READY;
            allEmpty = allEmpty && part.getState() == InternalState.UNALLOCATED;
        }
        LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting allReady="+allReady+" allEmpty="+allEmpty);

        // Example: parts READY and READY give allReady. READY and UNALLOCATED set neither flag and
        // fall to the warning branch, which acts like allReady.
        if (allReady) {
            // if software-setup needs to be done for the tool to work, first do that, only if current request rspec is a tool
            if (experiment.getNewRequestRspecSource() != null) {
                experiment.setExperimentState(ExperimentState.SETUP_SOFTWARE);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        } else if (allEmpty) {
            experiment.setExperimentState(ExperimentState.EMPTY);
        } // TODO  Handling of other parts states for experiment state determination
        else {
            LOG.warn("Could not determine a valid experiment state for {}. Defaulting to allReady", experiment.getName());
            if (experiment.getNewRequestRspecSource() != null) {
                experiment.setExperimentState(ExperimentState.SETUP_SOFTWARE);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        }
        LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting post state = "+experiment.getExperimentState());
    }

    /**
     * The requested end time is only asserted, so the check runs only with assertions enabled. No
     * callback is attached, so this method does not set the next state; the job itself has to move
     * the experiment on.
     */
    public void createSlice() {
        assert experiment.getRequestedEndTime() != null;
        submitJob(jobFactory.createRegisterExperimentJob(experiment));
    }

    /**
     * Like createSlice, this adds no callback and leaves the next state to the restore job.
     */
    private void restoreSlice() {
        submitJob(jobFactory.createRestoreExperimentJob(experiment));
    }

    /**
     * A renew is sent only when a requested end time exists and the first part expiration is
     * unknown or earlier than that end. For example, with parts expiring at 12:00 and a requested
     * end of 11:00, nothing is renewed and the state goes to CREATED. With expiry at 10:00 and the
     * same requested end, the renew job is sent.
     */
    private void renewExistingSlice() {
        // if no requested end time  -> just go to CREATED
        //                 (no renew needed)
        if(experiment.getRequestedEndTime() == null){
            experiment.setExperimentState(ExperimentState.CREATED);
            return;
        }
        // if end-time in future -> just go to CREATED
        //                 (no renew needed)
        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
        // The negated isBefore lets an expiration exactly equal to the requested end count as
        // already long enough.
        if( nextExperimentExpiration.getFirstExpirationTime() != null
                && ! nextExperimentExpiration.getFirstExpirationTime().isBefore(experiment.getRequestedEndTime())){
            experiment.setExperimentState(ExperimentState.CREATED);
            return;
        }

        // send renewSliceJob -> based on result, go to CREATED or FAILING
        ListenableFuture<ExperimentTaskStatus> future = submitJob(jobFactory.createRenewSliceJob(experiment, experiment.getRequestedEndTime()));
        // Only an explicit SUCCESS leads on to CREATED. Any other status, including null, and any
        // exception both end in FAILING.
        Futures.addCallback(future, new FutureCallback<ExperimentTaskStatus>() {
            @Override
            public void onSuccess(@Nullable ExperimentTaskStatus renewStatus) {
                if (renewStatus == ExperimentTaskStatus.SUCCESS) {
                    experiment.setExperimentState(ExperimentState.CREATED);
                } else {
                    LOG.debug("Renew Slice for {} job success but renew failed: returned renewStatus={}", experiment.getName(), renewStatus);
                    experiment.setExperimentState(ExperimentState.FAILING);
                }
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("Renew Slice for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILING);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * A start time still in the future means the resources are reserved but not yet due, so the
     * experiment waits in FUTURE_RESERVATION. Otherwise a FAILED part takes precedence over
     * changing parts. For example, parts FAILED and ALLOCATING give FAILED, while READY and
     * UNKNOWN give WAIT_FOR_READY. Only parts that are all settled go to TESTING.
     */
    private void handleRestored(){
        if (experiment.getRequestedStartTime() != null && experiment.getRequestedStartTime().isAfter(Instant.now())){
            experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
        } else {
            // If the experiment parts are failed -> failed
            // if the experiment parts are not failed and not changing -> Testing
            // If the experiment parts are in any other state -> WFR

            boolean hasFailure = experiment.getPartsStream().anyMatch(part -> part.getState() == InternalState.FAILED);
            // UNKNOWN counts as changing, so a part whose state could not be read is waited on
            // rather than tested.
            boolean hasChanging = experiment.getPartsStream().anyMatch(part -> {
                switch(part.getState())
                {
                    case CHANGING:
                    case ALLOCATING:
                    case PROVISIONING:
                    case DELETING:
                    case RESERVING:
                    case UNKNOWN:
                    case WAIT_FOR_READY:
                        return true;
                    default:
                        return false;
                }
            });


            if (hasFailure){
                experiment.setExperimentState(ExperimentState.FAILED);
            } else if (hasChanging) {
                experiment.setExperimentState(ExperimentState.WAIT_FOR_READY);
            } else
            {
                experiment.setExperimentState(ExperimentState.TESTING);
            }
        }
    }

    /**
     * The new request rspec is put on the slice before the job runs, when a slice exists. The
     * authority from getScsAuthority may be null. On a true result, a start time now or later
     * leads to FUTURE_RESERVATION and an earlier or absent one to PROVISIONING. A false result, a
     * null result or an exception all lead to FAILING.
     */
    private void allocateResources() {
        if (experiment.getSliceOrNull() != null) {
            experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());
        }
        if (experiment.getExperimentSpecification() != null) { // TODO: this may be better to be done in RspecHandler...
            experiment.getExperimentSpecificationLogger().firePreRSpec();
        }
        ListenableFuture<Boolean> future = submitJob(jobFactory.createAllocateExperimentJob(experiment, this.getScsAuthority()));
        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean allocateSuccess) {
                if (Objects.equals(allocateSuccess, true)) {
                    // check if there is a future reservation
                    if (experiment.getRequestedStartTime() != null && (!experiment.getRequestedStartTime().isBefore(Instant.now()))) {
                        experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                    } else {
                        experiment.setExperimentState(ExperimentState.PROVISIONING);
                    }
                } else {
                    LOG.debug("AllocateExperimentJob for {} succeeded but returned success={}", experiment.getName(), allocateSuccess);
                    experiment.setExperimentState(ExperimentState.FAILING);
                }
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("AllocateExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILING);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * The delay is rounded up past the start time. For example, 90.4 s left gives getSeconds 90
     * and a schedule of 91 s. The scheduled task only hands the state change to the FX thread. A
     * start time already passed switches to PROVISIONING at once on the calling thread.
     */
    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;

        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());
        Runnable startProvisioning = () -> experiment.setExperimentState(ExperimentState.PROVISIONING);

        if (!durationToStartTime.isNegative()) {
            scheduledExecutorService.schedule(() -> Platform.runLater(startProvisioning), durationToStartTime.getSeconds()+1, TimeUnit.SECONDS);
        } else {
            // Reservation is already able to start!
            // TODO: we should only start resources that are not already active
            startProvisioning.run();
        }
    }

    /**
     * Returns the update job's future to the caller. The part-state check is attached to run on
     * the FX thread, and it also runs when the update fails, so the experiment state is re-derived
     * either way.
     */
    public ListenableFuture<Void> requestUpdate() {
        ListenableFuture<Void> future = submitJob(jobFactory.createUpdateExperimentJob(getExperiment()));
        Futures.addCallback(future, new FutureCallback<Void>(){
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                checkExperimentPartsStates();
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.warn("Update experiment failed: {}. Checking for experiment part states anyway.", throwable.getMessage(), throwable);
                checkExperimentPartsStates();
                // TODO: Implement showing exception
            }
        }, Platform::runLater);
        return future;
    }

    /**
     * Like the other simple actions below, this submits one job and returns without waiting;
     * progress shows up only through the job listeners.
     */
    public void shareWithUsers(final List<GeniUrn> selectedUsers, boolean registerSshKeys) {
        submitJob(jobFactory.createShareSliceJob(experiment, selectedUsers, registerSshKeys));
    }

    public void updateSshKeys(final List<UserSpec> userspec) {
        submitJob(jobFactory.createEditSshKeysJob(experiment, userspec));
    }

    public void reloadOS(final Sliver sliver) {
        submitJob(jobFactory.createReloadOSJob(experiment, sliver));
    }

    public void createDiskImage(final FXRspecNode node, final String imageName, final boolean global, final boolean updatePrepare) {
        submitJob(jobFactory.createCreateDiskImageJob(experiment, node, imageName, global, updatePrepare));
    }

    /**
     * The STOPPED event is dispatched right after the job is submitted, before it finishes. The
     * experiment state is re-derived from the part states once the job completes, whether it
     * succeeds or fails.
     */
    public void stop(final Collection<ExperimentPart> experimentParts) {
        ListenableFuture<Void> future = submitJob(jobFactory.createStopExperimentJob(experiment, experimentParts));
        // The check runs on the FX thread, as in the other callbacks.
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                checkExperimentPartsStates();
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.warn("Stopping experiment failed: {}. Checking experiment part states anyway.", throwable.getMessage(), throwable);
                checkExperimentPartsStates();
            }
        }, FXPlatformUtil.getExecutor());
        eventHandlerManager.dispatch(new ExperimentPartsEvent(this, ExperimentPartsEvent.STOPPED, experimentParts));
    }

    /**
     * Stops every part of the experiment.
     */
    public void stop() {
        stop(experiment.getPartsListCopy());
    }

    public void reboot(final Sliver sliver) {
        submitJob(jobFactory.createRebootJob(experiment, sliver));
    }

    /**
     * The membership check is an assertion only. The job is built from the part alone, without the
     * experiment.
     */
    public void reboot(final ExperimentPart experimentPart) {
        assert experiment.getPartsListCopy().contains(experimentPart);
        submitJob(jobFactory.createRebootJob(experimentPart));
    }

    public void openConsole(final Sliver sliver) {
        submitJob(jobFactory.createOpenConsoleJob(experiment, sliver));
    }

    public void shareLan(final FXRspecLink link, final String sharedLanName) {
        submitJob(jobFactory.createShareLanJob(experiment, link, sharedLanName));
    }

    public void unshareLan(final FXRspecLink link, final String sharedLanName) {
        submitJob(jobFactory.createUnshareLanJob(experiment, link, sharedLanName));
    }

    /**
     * Unlike the other actions, this returns the job's future so the caller can read the collected
     * keys.
     */
    public ListenableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
        return submitJob(jobFactory.createFetchSliceMemberSshKeysJob(experiment));
    }

    /**
     * renew covers the whole experiment, while renewParts limits the renewal to the given parts.
     */
    public void renew(final Instant newExpirationTime) {
        submitJob(jobFactory.createRenewExperimentJob(experiment, newExpirationTime));
    }

    public void renewParts(final Instant newExpirationTime, final Collection<ExperimentPart> parts) {
        submitJob(jobFactory.createRenewExperimentJob(experiment, newExpirationTime, parts));
    }

    /**
     * Keeps at most one pending check on the shared scheduler. When a check runs and finds an
     * expired part, the experiment moves to EXPIRING on the FX thread. Otherwise the check
     * schedules the next one.
     */
    private class ExpirationDetector implements Runnable {
        private final NextExperimentExpirationBinding nextExperimentExpirationBinding;
        /**
         * Holds the pending check so that a reschedule can cancel it first.
         */
        private ScheduledFuture<?> previousScheduledExpiration = null;

        public ExpirationDetector() {
            this.nextExperimentExpirationBinding = new NextExperimentExpirationBinding(experiment);
            // Nothing is scheduled when the detector is constructed; the first check is scheduled
            // only when the binding notifies this listener.
            nextExperimentExpirationBinding.addListener(observable -> scheduleForNextExpiration());
        }

        @Override
        public void run() {
            // The check runs on a scheduler thread, and only the state change itself is handed to
            // the FX thread.
            NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.hasPartExpired()) {
                LOG.trace("A part of the experiment {} has expired!", experiment.getName());
                Platform.runLater(() -> experiment.setExperimentState(ExperimentState.EXPIRING));
            } else {
                scheduleForNextExpiration();
            }
        }

        private void scheduleForNextExpiration() {
            // Cancel any previous schedule
            if (previousScheduledExpiration != null) {
                // Passing false lets a check that is already running finish rather than
                // interrupting it.
                previousScheduledExpiration.cancel(false);
            }
            NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.getFirstExpirationTime() != null) {
                // Rounded up past the expiry so the check sees it. For example, 3600.7 s left
                // gives a schedule of 3601 s.
                Duration durationToFirstExpiration = Duration.between(Instant.now(), nextExpiration.getFirstExpirationTime());
                assert !durationToFirstExpiration.isNegative();
                LOG.debug("Scheduling next expiration check for {} in {} seconds", experiment.getName(), durationToFirstExpiration.getSeconds() + 1);
                previousScheduledExpiration = scheduledExecutorService.schedule(this, durationToFirstExpiration.getSeconds() + 1, TimeUnit.SECONDS);
            } else {
                // Without an expiration time, the detector polls every 10 seconds. If a part has
                // already expired, it schedules nothing more here.
                if (!nextExpiration.hasPartExpired()) {
                    LOG.debug("Could not find an expiration time. Trying again in 10 seconds");
                    previousScheduledExpiration = scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
                }
            }
        }
    }

    // Actually permanently provisions the specified resources
    private void provisionResources() {
        // The two preconditions are assertions only, so the slice is still null-checked before the
        // new request rspec is put on it. A true result leads to WAIT_FOR_READY. A false result, a
        // null result or an exception lead to FAILING.
        assert experiment.getNewRequestRspecSource() != null; // We should have a request rspec set here
        assert experiment.getSliceOrNull() != null;

        if (experiment.getSliceOrNull() != null) {
            experiment.getSliceOrNull().setRequestRspec(experiment.getNewRequestRspecSource());
        }

        ListenableFuture<Boolean> future = submitJob(jobFactory.createProvisionExperimentJob(experiment));
        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean success) {
                if (Objects.equals(success, true)) {
                    experiment.setExperimentState(ExperimentState.WAIT_FOR_READY);
                } else {
                    LOG.debug("ProvisionExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                    experiment.setExperimentState(ExperimentState.FAILING);
                }
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("ProvisionExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILING);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * A true result from the wait job moves the experiment on to TESTING. A false result, a null
     * result or an exception move it to FAILING.
     */
    public void waitForReady()
    {
        ListenableFuture<Boolean> future = submitJob(jobFactory.createWaitForReadyExperimentJob(experiment));
        Futures.addCallback(future, new FutureCallback<Boolean>() {
             @Override
             public void onSuccess(@Nullable Boolean success) {
                 if (Objects.equals(success, true)) {
                     experiment.setExperimentState(ExperimentState.TESTING);
                 } else {
                     LOG.debug("WaitForReadyExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                     experiment.setExperimentState(ExperimentState.FAILING);
                 }
             }
             @Override
             public void onFailure(@Nonnull Throwable throwable) {
                 LOG.error("WaitForReadyExperimentJob for " + experiment.getName() + " failed: ", throwable);
                 experiment.setExperimentState(ExperimentState.FAILING);
             }
         }, FXPlatformUtil.getExecutor());
    }

    /**
     * Reached from TESTING only when a new request rspec is set. A true result ends the chain in
     * READY, and anything else ends it in FAILING.
     */
    public void setupSoftware()
    {
        ListenableFuture<Boolean> future = submitJob(jobFactory.createSetupSoftwareExperimentJob(experiment));
        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean success) {
                if (Objects.equals(success, true)) {
                    experiment.setExperimentState(ExperimentState.READY);
                } else {
                    LOG.debug("SetupSoftwareExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                    experiment.setExperimentState(ExperimentState.FAILING);
                }
            }
            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("SetupSoftwareExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILING);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * A preference setting comes first. If there is none, the default SCS id of the logged-in
     * user's authority server is looked up in the testbed info. The result is null when neither
     * source yields a server.
     */
    private Server getScsAuthority() {
        Server scsServer = jFedPreferences.getScsAuthority(testbedInfoSource);
        if (scsServer == null) {
            final Integer scsId = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer() != null ? geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getDefaultScsId() : null;
            if (scsId != null) {
                Service scsService = testbedInfoSource.getServiceById(scsId);
                assert scsService != null : "Could not find scs " + scsId;
                if (scsService != null) {
                    scsServer = scsService.getServer();
                    assert scsServer != null;
                }
            }
        }
        return scsServer;
    }

    /**
     * Listeners hear of the job before it is queued. Afterwards every job state change is
     * forwarded on whatever thread makes it. onJobFinished fires only on a normal return. An
     * exception is logged and rethrown, so the returned future fails and callers' onFailure
     * callbacks run.
     */
    private <V> ListenableFuture<V> submitJob(Job<V> job) {
        listeners.forEach(listener -> listener.onJobSubmitted(job)); // Listeners are notified before job is added to executorService
        job.stateProperty().addListener((Observable obs) -> listeners.forEach(listener -> listener.onJobStateChanged(job, job.getState())));
        return jobExecutorService.submit(() -> {
            try {
                V result = job.call();
                listeners.forEach(listener -> listener.onJobFinished(job));
                return result;
            } catch (Exception ex) {
                LOG.error("Exception while executing {}: {}", job.getName(), ex.getMessage(), ex);
                throw ex;
            }
        });
    }

    @Nonnull
    public Experiment getExperiment() {
        return experiment;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * A listener added later is told only of jobs submitted afterwards, though it also receives
     * state changes of jobs already running.
     */
    public void addListener(ExperimentControllerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExperimentControllerListener listener) {
        listeners.remove(listener);
    }

    public ExperimentTester getExperimentTester() {
        return experimentTester;
    }

    /**
     * Read when TESTING is handled, so it has to be set before the experiment reaches that state
     * to take effect.
     */
    public void setExperimentTester(ExperimentTester experimentTester) {
        this.experimentTester = experimentTester;
    }

    /**
     * Handlers registered here receive the events that stop() dispatches.
     */
    public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> eventHandler) {
        eventHandlerManager.addExperimentEventHandler(type, eventHandler);
    }

}
