/*
 * Moves one experiment through its lifecycle by reacting to state changes: each state either
 * submits a job whose callback sets the following state, schedules a timer that does so, or sets
 * the next state at once. Every setExperimentState call comes back into onExperimentStateChange
 * through the listener registered in the constructor. All jobs pass through submitJob, which
 * reports submission, job state changes and completion to the registered
 * ExperimentControllerListeners. An inner detector watches the earliest part expiration and moves
 * the experiment to EXPIRING, after which an update job decides between EXPIRED, EMPTY and READY.
 * Nothing acts on the experiment's current state until start() is called.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandlerManager;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentPartsEvent;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one experiment through its states: each state change starts the work for that state, and
 * that work ends by setting the next state. Jobs run on a thread pool shared by all controllers;
 * timers run on a two-thread daemon scheduler that is also shared by all controllers.
 */
public class ExperimentController implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);

    private final Experiment experiment;
    /**
     * Holds handlers added through addEventHandler; stop() dispatches its STOPPED parts event
     * through it.
     */
    private final ExperimentEventHandlerManager eventHandlerManager = new ExperimentEventHandlerManager();
    private final JobFactory jobFactory;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedCorePreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;
    private static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("ExperimentController-%d").build());
    /**
     * Daemon threads, so a pending reservation-start or expiration timer does not keep the JVM
     * running; two threads serve the timers of every controller.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat("ExperimentController-Scheduled-%d").setDaemon(true).build());
    /**
     * Every job from submitJob runs here; the listening decorator returns ListenableFutures so
     * callbacks can be attached, and the cached pool adds a thread when all are busy, so one long
     * job does not queue the jobs of other experiments behind it.
     */
    private static final ListeningExecutorService jobExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("JobExecutor-%d").build()));
    private Window parentWindow = null;
    /**
     * Copy-on-write so listeners can be added or removed from any thread while job threads iterate
     * the list in submitJob.
     */
    private final List<ExperimentControllerListener> listeners = new CopyOnWriteArrayList<>();
    private final ExpirationDetector expirationDetector;
    /**
     * When null, the TESTING state skips connectivity testing and derives the next state at once.
     */
    private ExperimentTester experimentTester = null;

    /**
     * Registering as change listener comes after every field is set, so any later state change
     * finds the detector and dependencies ready.
     */
    public ExperimentController(Experiment experiment, JobFactory jobFactory, TestbedInfoSource testbedInfoSource, JFedCorePreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        this.experiment = experiment;
        this.jobFactory = jobFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;

        expirationDetector = new ExpirationDetector();
        experiment.addExperimentChangeListener(this);
    }

    /**
     * Replays the current state so an experiment loaded part-way through (for example in
     * PROVISIONING) resumes its work; each call submits that state's work again.
     */
    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}", experiment.getName(), experiment.getExperimentState());
        onExperimentStateChange(experiment.getExperimentState());
    }

    /**
     * States not listed here, such as READY or FAILED, start no work. Branches that set a state
     * directly re-enter this method through the change listener before returning.
     */
    @Override
    public void onExperimentStateChange(ExperimentState newExperimentState) {
        switch (newExperimentState) {
            case PENDING:
                createSlice();
                break;
            case RESTORING:
                restoreSlice();
                break;
            case CREATED: //For scenario's where you want to immediately trigger a reservation or provisioning when created.
                // With a new request RSpec: a start time with no reservation yet goes to
                // RESERVING; a reservation whose start is still ahead waits in FUTURE_RESERVATION;
                // a past start or no start time goes to PROVISIONING. Example: RSpec present,
                // start one hour ahead, reservation made, gives FUTURE_RESERVATION.
                if (experiment.getNewRequestRspecSource() != null) {
                    if (experiment.getRequestedStartTime() != null) {
                        if (!experiment.isReservationMade()) {
                            experiment.setExperimentState(ExperimentState.RESERVING);
                            break;
                        }
                        if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                            experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                            break;
                        } else {
                            experiment.setExperimentState(ExperimentState.PROVISIONING);
                            break;
                        }
                    } else {
                        experiment.setExperimentState(ExperimentState.PROVISIONING);
                        break;
                    }
                } else {
                    // Without a new request there is nothing to allocate, so the experiment only
                    // waits for a future start time or goes straight to testing.
                    if (experiment.getRequestedStartTime() != null && experiment.getRequestedStartTime().isAfter(Instant.now())) {
                        experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                        break;
                    } else {
                        experiment.setExperimentState(ExperimentState.TESTING);
                        break;
                    }
                }
            case RESERVING:
                createReservation();
                break;
            case FUTURE_RESERVATION: // Will result in a PROVISIONING state
                waitForReservationStart();
                break;
            case PROVISIONING: // Will result in a TESTING or FAILED state
                initializeSlivers();
                break;
            case TESTING: // Will result in READY, EMPTY or EXPIRING state
                testSliversConnectivity();
                break;
            case EXPIRING: // Will result in an EXPIRED, EMPTY or READY state
                checkForExpiration();
                break;
            case EXPIRED:
            case EMPTY: // If you delete all parts out of the experiment, the experiment is no longer restorable.
                deleteRestoreInformation();
                break;
            default:
                break;
        }
    }

    private void deleteRestoreInformation() {
        this.experiment.getExperimentRestoreInformation().delete();
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
    }

    /**
     * The update job refreshes the part states; the callback in requestUpdate then maps them to
     * EXPIRED, EMPTY or READY.
     */
    private void checkForExpiration() {
        requestUpdate();
    }

    /**
     * When every part is DELETED or UNALLOCATED, the slice's expiration decides between EXPIRED
     * and EMPTY; one part in any other state gives READY. An experiment with no parts passes
     * allMatch and so ends EMPTY or EXPIRED. Example: two UNALLOCATED parts and a slice that
     * expired an hour ago give EXPIRED.
     */
    private void checkExperimentPartsStates() {
        boolean allPartsDeletedOrExpired = experiment.getParts().stream().allMatch(ep -> ep.getState().equals(InternalState.DELETED) || ep.getState().equals(InternalState.UNALLOCATED));
        if (allPartsDeletedOrExpired) {
            // A missing slice or missing expiration date counts as not expired, giving EMPTY.
            if (experiment.getSlice() != null && experiment.getSlice().getExpirationDate() != null && experiment.getSlice().getExpirationDate().isBefore(Instant.now())) {
                experiment.setExperimentState(ExperimentState.EXPIRED);
            } else {
                experiment.setExperimentState(ExperimentState.EMPTY);
            }
        } else {
            experiment.setExperimentState(ExperimentState.READY);
        }
    }

    /**
     * The tester job runs on the job pool while a separate thread blocks on its future, so neither
     * the FX thread nor a job thread waits. Without a tester the next state is derived at once on
     * the calling thread.
     */
    private void testSliversConnectivity() {
        if (experimentTester != null) {
            Future<Boolean> future = submitJob(experimentTester.createTestExperimentJob(experiment));
            Thread testWaiterThread = new Thread(null, () -> {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.error("Error while waiting for ExperimentTester of '{}' to finish: {}", experiment.getName(), e.getMessage(), e);
                }
                // Runs after success and after failure alike, so a failing tester still moves the
                // experiment out of TESTING; the state change is posted to the FX thread.
                Platform.runLater(this::deriveAndSetExperimentStateAfterTesting);
            }, "Wait-For-Tester-" + experiment.getName());
            testWaiterThread.start();
        } else {
            LOG.info("Skipping testing of experiment, as no ExperimentTester is registered.");
            deriveAndSetExperimentStateAfterTesting();
        }
    }

    /**
     * Expects to be called in TESTING. Any expired part wins and gives EXPIRING; otherwise all
     * READY gives READY, all UNALLOCATED gives EMPTY, and any mix falls back to READY with a
     * warning. With no parts allReady stays true, so the result is READY. Example: one READY and
     * one UNALLOCATED part log the warning and give READY.
     */
    private void deriveAndSetExperimentStateAfterTesting() {
        assert experiment.getExperimentState() == ExperimentState.TESTING;
        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
        if (nextExperimentExpiration.hasPartExpired()) {
            experiment.setExperimentState(ExperimentState.EXPIRING);
            return;
        }
        boolean allReady = true;
        boolean allEmpty = true;

        for (ExperimentPart part : experiment.getParts()) {
            allReady = allReady && part.getState() == InternalState.READY;
            allEmpty = allEmpty && part.getState() == InternalState.UNALLOCATED;
        }
        if (allReady) {
            experiment.setExperimentState(ExperimentState.READY);
        } else if (allEmpty) {
            experiment.setExperimentState(ExperimentState.EMPTY);
        } else {
            LOG.warn("Could not determine a valid experiment state for {}. Defaulting to READY", experiment.getName());
            experiment.setExperimentState(ExperimentState.READY);
        }
    }

    /**
     * Requires a requested end time. No callback is attached, so this method sets no state itself.
     */
    public void createSlice() {
        assert experiment.getRequestedEndTime() != null;

        submitJob(jobFactory.createRegisterExperimentJob(experiment));
    }

    /**
     * Like createSlice, attaches no callback and sets no state here.
     */
    private void restoreSlice() {
        submitJob(jobFactory.createRestoreExperimentJob(experiment));
    }

    /**
     * Only allocates (reserves) the resources; provisioning waits for the requested start time.
     */
    private void createReservation() {
        // The SCS authority is resolved on the calling thread before the job is submitted; the
        // callback runs on the executor from FXPlatformUtil. A false or null result sets FAILED
        // just as a thrown exception does.
        Futures.addCallback(submitJob(jobFactory.createAllocateExperimentJob(experiment, getScsAuthority())), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean success) {
                if (success == Boolean.TRUE) {
                    // Compared with the time the callback runs: if the start time passed while
                    // allocating, provisioning begins without a wait.
                    experiment.setExperimentState(experiment.getRequestedStartTime().isAfter(Instant.now()) ? ExperimentState.FUTURE_RESERVATION : ExperimentState.PROVISIONING);
                } else {
                    LOG.debug("AllocateExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                    experiment.setExperimentState(ExperimentState.FAILED);
                }
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("AllocateExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILED);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * The delay is the whole seconds to the start time plus one, so the timer fires at or just
     * after the start, never before. Example: 90.4 s ahead gives getSeconds 90 and a 91 s delay. A
     * start time exactly now is not negative and waits 1 s; a past start provisions at once on the
     * calling thread.
     */
    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;
        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());
        Runnable startProvisioning = () -> experiment.setExperimentState(ExperimentState.PROVISIONING);
        if (!durationToStartTime.isNegative()) {
            scheduledExecutorService.schedule(() -> Platform.runLater(startProvisioning), durationToStartTime.getSeconds() + 1, TimeUnit.SECONDS);
        } else {
            startProvisioning.run();
        }
    }

    /**
     * Returns the job's own future; the callback, on the FX thread, re-derives the state from the
     * parts after success and after failure, so a failed update still leaves a state set.
     */
    public ListenableFuture<Void> requestUpdate() {
        final ListenableFuture<Void> future = submitJob(jobFactory.createUpdateExperimentJob(getExperiment()));
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                checkExperimentPartsStates();
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.warn("Update experiment failed: {}. Checking for experiment part states anyway.", throwable.getMessage(), throwable);
                checkExperimentPartsStates();
            }
        }, Platform::runLater);
        return future;
    }

    /**
     * Like the other one-job methods below, the future is discarded, so the outcome is seen only
     * through the listeners and the error log in submitJob.
     */
    public void shareWithUsers(List<GeniUrn> selectedUsers, boolean registerSshKeys) {
        submitJob(jobFactory.createShareSliceJob(experiment, selectedUsers, registerSshKeys));
    }

    public void updateSshKeys(List<UserSpec> userspec) {
        submitJob(jobFactory.createEditSshKeysJob(experiment, userspec));
    }

    public void reloadOS(Sliver sliver) {
        submitJob(jobFactory.createReloadOSJob(experiment, sliver));
    }

    public void createDiskImage(FXRspecNode node, String imageName, boolean global, boolean updatePrepare) {
        submitJob(jobFactory.createCreateDiskImageJob(experiment, node, imageName, global, updatePrepare));
    }

    /**
     * The STOPPED event is dispatched right after the job is submitted, before it has finished or
     * succeeded. The state check runs on the FX thread.
     */
    public void stop(Collection<ExperimentPart> experimentParts) {
        // Re-checking after the job means stopping every part ends in EMPTY or EXPIRED, while
        // stopping only some ends in READY.
        ListenableFuture<Void> future = submitJob(jobFactory.createStopExperimentJob(experiment, experimentParts));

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
        stop(experiment.getParts());
    }

    public void reboot(Sliver sliver) {
        submitJob(jobFactory.createRebootJob(experiment, sliver));
    }

    public void reboot(ExperimentPart experimentPart) {
        // Precondition: the part belongs to this experiment; the job is built from the part alone.
        assert experiment.getParts().contains(experimentPart);
        submitJob(jobFactory.createRebootJob(experimentPart));
    }

    public void openConsole(Sliver sliver) {
        submitJob(jobFactory.createOpenConsoleJob(experiment, sliver));
    }

    public void shareLan(FXRspecLink link, String sharedLanName) {
        submitJob(jobFactory.createShareLanJob(experiment, link, sharedLanName));
    }

    public void unshareLan(FXRspecLink link, String sharedLanName) {
        submitJob(jobFactory.createUnshareLanJob(experiment, link, sharedLanName));

    }

    /**
     * One of the few methods that hands back the job future, so the caller reads the fetched keys
     * from it.
     */
    public ListenableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
        return submitJob(jobFactory.createFetchSliceMemberSshKeysJob(experiment));
    }

    public void renew(Instant newExpirationTime) {
        submitJob(jobFactory.createRenewJob(experiment, newExpirationTime));
    }

    /**
     * Renews only the given parts, unlike renew, which passes the whole experiment.
     */
    public void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts) {
        submitJob(jobFactory.createRenewJob(experiment, newExpirationTime, parts));
    }

    /**
     * Keeps at most one pending check in the shared scheduler. Each invalidation of the
     * earliest-expiration binding cancels the pending check and schedules a new one; when a check
     * fires it either posts EXPIRING to the FX thread or reschedules itself.
     */
    private class ExpirationDetector implements Runnable {
        private final NextExperimentExpirationBinding nextExperimentExpirationBinding;

        /**
         * Cancelled before being replaced so only the latest schedule fires; cancel(false) lets a
         * check already running finish.
         */
        private ScheduledFuture<?> previousScheduledExpiration = null;

        public ExpirationDetector() {
            nextExperimentExpirationBinding = new NextExperimentExpirationBinding(experiment);
            // An invalidation listener fires again only after the binding is revalidated; the
            // get() in scheduleForNextExpiration does that, so each later change is seen.
            nextExperimentExpirationBinding.addListener((InvalidationListener) observable -> {
                scheduleForNextExpiration();
            });
        }

        @Override
        public void run() {
            // Runs on a scheduler thread, so the state change is posted to the FX thread.
            final NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.hasPartExpired()) {
                LOG.trace("A part of the experiment {} has expired!", experiment.getName());
                Platform.runLater(() -> experiment.setExperimentState(ExperimentState.EXPIRING));
            } else {
                // Schedule expiration detection a bit after part expired
                scheduleForNextExpiration();
            }
        }

        /**
         * A future expiration is checked one second past its whole-second distance; example: 59.7
         * s away gives getSeconds 59 and a 60 s delay. With no expiration time and nothing expired
         * it polls every 10 s; with no expiration time and a part already expired nothing is
         * scheduled. The first expiration time must not be in the past.
         */
        private void scheduleForNextExpiration() {
            if (previousScheduledExpiration != null) {
                previousScheduledExpiration.cancel(false);
            }
            final NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.getFirstExpirationTime() != null) {
                Duration durationToFirstExpiration = Duration.between(Instant.now(), nextExpiration.getFirstExpirationTime());
                assert !durationToFirstExpiration.isNegative();
                LOG.trace("Scheduling next expiration check for {} in {} seconds", experiment.getName(), durationToFirstExpiration.getSeconds() + 1);
                previousScheduledExpiration = scheduledExecutorService.schedule(this, durationToFirstExpiration.getSeconds() + 1, TimeUnit.SECONDS);
            } else if (!nextExpiration.hasPartExpired()) {
                LOG.trace("Could not find an expiration time. Trying again in 10 seconds");
                previousScheduledExpiration = scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Requires a slice and a new request RSpec. The RSpec is copied onto the slice before the
     * start job is submitted so the job provisions that request; a TRUE result gives TESTING, and
     * a false, null or thrown result gives FAILED.
     */
    private void initializeSlivers() {
        assert experiment.getNewRequestRspecSource() != null;
        assert experiment.getSlice() != null;
        experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());
        final ListenableFuture<Boolean> future = submitJob(jobFactory.createStartExperimentJob(experiment, getScsAuthority()));
        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean success) {
                if (success == Boolean.TRUE) {
                    experiment.setExperimentState(ExperimentState.TESTING);
                } else {
                    LOG.debug("StartStitchedExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                    experiment.setExperimentState(ExperimentState.FAILED);
                }
            }

            @Override
            public void onFailure(@Nonnull Throwable throwable) {
                LOG.error("StartStitchedExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILED);
            }
        }, FXPlatformUtil.getExecutor());
    }

    /**
     * The SCS authority from the preferences wins; otherwise the logged-in user's authority's
     * default SCS id is looked up in the testbed info. Returns null when neither yields a server.
     */
    private Server getScsAuthority() {
        Server scsServer = jFedPreferences.getScsAuthority(testbedInfoSource);
        if (scsServer == null) {
            // no SCS authority in preferences, use our home authority
            Integer scsId = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getDefaultScsId();
            if (scsId != null) {
                Service scsService = testbedInfoSource.getServiceById(scsId);
                assert (scsService != null) : "Could not find scs " + scsId;
                if (scsService != null) {
                    scsServer = scsService.getServer();
                    assert (scsServer != null);
                }
            }
        }
        return scsServer;
    }

    /**
     * Listeners hear of the submission on the calling thread before the job starts, then every
     * state change of the job, and onJobFinished only after a normal return. An exception is
     * logged and rethrown so the returned future fails and onFailure callbacks run.
     */
    private <V> ListenableFuture<V> submitJob(Job<V> job) {
        listeners.forEach(listener -> listener.onJobSubmitted(job));
        // Iterates the listener list as it is at each change, so a listener added later still
        // hears state changes of jobs already running.
        job.stateProperty().addListener((InvalidationListener) observable -> listeners.forEach(listener -> listener.onJobStateChanged(job, job.getState())));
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

    public Experiment getExperiment() {
        return experiment;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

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
     * Read when the experiment enters TESTING, so a tester set after that point has no effect on
     * the current run.
     */
    public void setExperimentTester(ExperimentTester experimentTester) {
        this.experimentTester = experimentTester;
    }

    /**
     * Handlers receive events this controller dispatches, such as the STOPPED parts event from
     * stop.
     */
    public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> eventHandler) {
        eventHandlerManager.addExperimentEventHandler(type, eventHandler);
    }
}
