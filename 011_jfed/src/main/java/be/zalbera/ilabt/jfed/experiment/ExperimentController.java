/*
 * Drives one experiment by reacting to each state it reports, which is done by submitting a job,
 * scheduling a timer, or setting the next state directly. The constructor subscribes the
 * controller, and start() replays the current state once to begin the flow. Job results come back
 * through future callbacks run on the JavaFX thread, and these callbacks set the states that
 * onExperimentStateChange handles next. An inner detector watches the slice and sliver expiration
 * dates and moves the experiment to EXPIRING. That state triggers an update, and then a check of
 * whether every part is gone. Every job passes through submitJob, which reports it to the
 * registered ExperimentControllerListeners.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.experiment.events.ExperimentEvent;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandler;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventHandlerManager;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentEventType;
import be.zalbera.ilabt.jfed.experiment.events.ExperimentPartsEvent;
import be.zalbera.ilabt.jfed.experiment.util.NextExperimentExpiration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.JobFactory;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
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
import java.util.ArrayList;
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
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.stage.Window;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one experiment through its states: every state change received from the experiment starts
 * the job or transition for that state, and the job's outcome sets the next state. Jobs run on
 * pools shared by all controllers, and so do the expiration timers.
 */
public class ExperimentController implements ExperimentChangeListener{
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);

    private final Experiment experiment;
    /**
     * Used here only by stop(), which dispatches a STOPPED parts event, and filled through
     * addEventHandler.
     */
    private final ExperimentEventHandlerManager eventHandlerManager = new ExperimentEventHandlerManager();
    private final JobFactory jobFactory;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedCorePreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;
    private static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("ExperimentController-%d").build());
    /**
     * Two daemon threads, shared by every controller, run both the expiration checks and the
     * reservation start timers; being daemon threads, they do not keep the JVM alive on their own.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat("ExperimentController-Scheduled-%d").setDaemon(true).build());
    /**
     * Wrapped as a listening executor so submitJob can return ListenableFutures that callbacks
     * attach to. Being a cached pool, a new job never waits behind a long-running one.
     */
    private static final ListeningExecutorService jobExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("JobExecutor-%d").build()));

    private Window parentWindow = null;
    /**
     * Copy-on-write because the list is iterated from job threads and the FX thread while
     * listeners may be added or removed.
     */
    private final List<ExperimentControllerListener> listeners = new CopyOnWriteArrayList<>();
    private final ExpirationDetector expirationDetector;
    /**
     * When null, the TESTING state skips straight to READY.
     */
    private ExperimentTester experimentTester = null;

    public ExperimentController(Experiment experiment, JobFactory jobFactory, TestbedInfoSource testbedInfoSource,
                                JFedCorePreferences jFedPreferences, GeniUserProvider geniUserProvider) {
        this.experiment = experiment;
        this.jobFactory = jobFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;

        expirationDetector = new ExpirationDetector();

        // Registration comes last, so every field, including the expiration detector, is set
        // before any state callback can arrive.
        experiment.addExperimentChangeListener(this);
    }

    /**
     * Must be called once after construction, because subscribing alone does not act on the
     * current state. A second call would submit that state's job again, for example a second
     * register job while PENDING.
     */
    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}", experiment.getName(), experiment.getExperimentState());

        onExperimentStateChange(experiment.getExperimentState()); // emulate a state event
    }

    @Override
    public void onExperimentStateChange(ExperimentState newExperimentState) {
        // Any state without a case here, such as READY or FAILED, triggers nothing.
        switch (newExperimentState) {
            case PENDING:
                createSlice();
                break;

            case RESTORING:
                restoreSlice();
                break;

            // Example: with a new request and a start time tomorrow, the next state is RESERVING
            // if no reservation exists, or FUTURE_RESERVATION if one does. With a start time
            // already past and a reservation made, it goes straight to PROVISIONING.
            case CREATED:
                if (experiment.getNewRequestRspecSource() != null) {
                    // we have a new request to provision
                    // go on now unless user set a time in the future

                    if (experiment.getRequestedStartTime() != null) {
                        // A missing reservation is allocated first even when the start time is
                        // already past, and createReservation then decides between waiting and
                        // provisioning.
                        if (!experiment.isReservationMade()) {
                            experiment.setExperimentState(ExperimentState.RESERVING);
                        } else if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                            experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                        } else {
                            experiment.setExperimentState(ExperimentState.PROVISIONING);
                        }
                    } else {
                        experiment.setExperimentState(ExperimentState.PROVISIONING);
                    }
                } else {
                    // There is no new request to provision, so the only thing left is to wait for
                    // a future start time or to test what already exists.
                    if (experiment.getRequestedStartTime() != null && experiment.getRequestedStartTime().isAfter(Instant.now())) {
                        experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                    } else {
                        experiment.setExperimentState(ExperimentState.TESTING);
                    }
                }
                break;

            case RESERVING:
                createReservation();
                break;

            case FUTURE_RESERVATION:
                waitForReservationStart();
                break;

            case PROVISIONING:
                initializeSlivers();
                break;

            case TESTING:
                testSliversConnectivity();
                break;
            // Entered when the expiration detector finds an expired part; the update refreshes the
            // part states before they are checked.
            case EXPIRING:
                checkForExpiration();
                break;
            case EXPIRED_OR_EMPTY:
                deleteRestoreInformation();
                break;
        }
    }

    /**
     * Runs once nothing is left of the experiment, and removes the information a RESTORING
     * controller would use.
     */
    private void deleteRestoreInformation() {
        experiment.getExperimentRestoreInformation().delete();
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        // nothing to do
    }

    private void checkForExpiration() {
        // Sync with testbed

        requestUpdate();
    }


    /**
     * allMatch is true on an empty stream, so an experiment with no parts also becomes
     * EXPIRED_OR_EMPTY. Parts in DELETED and UNALLOCATED qualify, while a single part in any other
     * state leaves the experiment's state unchanged.
     */
    private void checkExperimentPartsStates() {
        boolean allPartsDeletedOrExpired = experiment.getParts().stream()
                .allMatch(ep -> ep.getState().equals(InternalState.DELETED) || ep.getState().equals(InternalState.UNALLOCATED));
        if (allPartsDeletedOrExpired) {
            experiment.setExperimentState(ExperimentState.EXPIRED_OR_EMPTY);
        }
    }

    private void testSliversConnectivity() {
        if (experimentTester != null) {
            Future<Boolean> future = submitJob(experimentTester.createTestExperimentJob(experiment));
            // A dedicated thread blocks in get() so the caller of this state change is not blocked
            // while the tester runs.
            Thread testWaiterThread = new Thread(null, () -> {
                try {
                    future.get();
                } catch (InterruptedException|ExecutionException e) {
                    LOG.error("Error while waiting for ExperimentTester of '{}' to finish: {}", experiment.getName(), e.getMessage(), e);
                }
                // READY is set even when the tester failed or the wait was interrupted; test
                // errors are only logged. Listeners and follow-up jobs expect the FX thread.
                Platform.runLater(() -> experiment.setExperimentState(ExperimentState.READY));
            }, "Wait-For-Tester-" + experiment.getName());
            testWaiterThread.start();
        } else {
            LOG.info("Skipping testing of experiment, as no ExperimentTester is registered.");
            // Without a tester, READY is set at once on the calling thread rather than through
            // runLater.
            experiment.setExperimentState(ExperimentState.READY);
        }
    }


    /**
     * The assert runs only with -ea. The returned future is ignored, so no next state is set here
     * after registration.
     */
    public void createSlice() {
        assert experiment.getRequestedEndTime() != null;

        submitJob(jobFactory.createRegisterExperimentJob(experiment));
    }

    private void restoreSlice() {

        // Like createSlice, no callback follows the restore job.
        submitJob(jobFactory.createRestoreExperimentJob(experiment));
    }


    /**
     * Only allocates (reserves) the resources; provisioning waits for the requested start time.
     */
    private void createReservation() {
        // The allocation job receives the SCS authority from getScsAuthority, which may be null.
        // Its callbacks run on the FX executor so the state change happens on that thread.
        Futures.addCallback(submitJob(jobFactory.createAllocateExperimentJob(experiment, getScsAuthority())), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean success) {
                // The identity check works because autoboxed results are the cached Boolean.TRUE.
                // A null or false result counts as failure.
                if (success == Boolean.TRUE) {
                    // In this class RESERVING is only set when a requested start time exists, so
                    // it can be dereferenced here.
                    experiment.setExperimentState(experiment.getRequestedStartTime().isAfter(Instant.now()) ? ExperimentState.FUTURE_RESERVATION : ExperimentState.PROVISIONING);
                } else {
                    LOG.debug("AllocateExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                    experiment.setExperimentState(ExperimentState.FAILED);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LOG.error("AllocateExperimentJob for " + experiment.getName() + " failed: ", throwable);
                experiment.setExperimentState(ExperimentState.FAILED);
            }
        }, FXPlatformUtil.getExecutor());
    }

    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;
        // Example: a start time 90.4 s ahead gives getSeconds() = 90, so the timer fires after 91
        // s. The added second covers the dropped fraction, so the start time has passed when
        // provisioning begins.
        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());
        Runnable startProvisioning = () -> experiment.setExperimentState(ExperimentState.PROVISIONING);
        // A start time already reached provisions immediately, on the calling thread.
        if (!durationToStartTime.isNegative()) {
            // Give a grace period of 1 second
            scheduledExecutorService.schedule(() -> Platform.runLater(startProvisioning), durationToStartTime.getSeconds() + 1, TimeUnit.SECONDS);
        } else {
            startProvisioning.run();
        }
    }

    public ListenableFuture<Void> requestUpdate() {
        // Returns the job's own future, so callers can wait on it; the parts check runs later, via
        // runLater, after the future completes.
        ListenableFuture<Void> future = submitJob(jobFactory.createUpdateExperimentJob(getExperiment()));
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                checkExperimentPartsStates();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Even a failed update re-checks the part states, using whatever states the parts
                // currently hold.
                LOG.warn("Update experiment failed: {}. Checking for experiment part states anyway.", throwable.getMessage(), throwable);
                checkExperimentPartsStates();
            }
        }, Platform::runLater);

        return future;
    }

    public void shareWithUsers(List<GeniUrn> selectedUsers, boolean registerSshKeys) {
        // Like the other single-job actions below, the future is dropped. Progress is visible only
        // through the listener callbacks of submitJob.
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

    public void stop(Collection<ExperimentPart> experimentParts) {
        // A stop that removes every part leads, through the parts check, to EXPIRED_OR_EMPTY.
        ListenableFuture<Void> future = submitJob(jobFactory.createStopExperimentJob(experiment, experimentParts));
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                checkExperimentPartsStates();
            }

            @Override
            public void onFailure(Throwable throwable) {
                LOG.warn("Stopping experiment failed: {}. Checking experiment part states anyway.", throwable.getMessage(), throwable);
                checkExperimentPartsStates();
            }
        }, FXPlatformUtil.getExecutor());
        // Dispatched right after submission, before the stop job has finished, so handlers cannot
        // assume the parts are already stopped.
        eventHandlerManager.dispatch(new ExperimentPartsEvent(this, ExperimentPartsEvent.STOPPED, experimentParts));
    }

    public void stop() {
        // Stops every part the experiment holds at the time of the call.
        stop(experiment.getParts());
    }

    public void reboot(Sliver sliver) {
        submitJob(jobFactory.createRebootJob(experiment, sliver));
    }

    public void reboot(ExperimentPart experimentPart) {
        // The membership check only runs with -ea; otherwise any part is passed to the reboot job.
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

    public ListenableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
        // The future completes on a job pool thread, so callers touching JavaFX state must move to
        // the FX thread themselves.
        return submitJob(jobFactory.createFetchSliceMemberSshKeysJob(experiment));
    }

    public void renew(Instant newExpirationTime) {
        // A renewal that changes expiration dates re-arms the expiration detector through its
        // property listeners.
        submitJob(jobFactory.createRenewJob(experiment, newExpirationTime));
    }

    public void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts) {
        submitJob(jobFactory.createRenewJob(experiment, newExpirationTime, parts));
    }

    /**
     * Keeps at most one pending expiration check, and replaces it whenever the slice, a sliver, or
     * the sliver list changes.
     */
    private class ExpirationDetector implements Runnable {
        // strong reference, so the weak listener below is not garbage collected
        private final InvalidationListener expirationChangeListener = (observable) -> scheduleForNextExpiration();
        /**
         * The weak wrapper lets the listened-to properties drop their hold on the detector; the
         * field above keeps the wrapped listener alive as long as the detector lives.
         */
        private final WeakInvalidationListener listener = new WeakInvalidationListener(expirationChangeListener);
        private ScheduledFuture<?> previousScheduledExpiration = null;
        public ExpirationDetector() {
            new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
                @Override
                public void run() {
                    // The body reads the current slice directly and so relies on it being set when
                    // it runs.
                    Slice slice = experiment.getSlice();
                    slice.expirationDateProperty().addListener(listener);
                    // Only added slivers get the expiration listener. Any list change, including a
                    // removal, recomputes the next check.
                    slice.getSlivers().addListener((ListChangeListener<Sliver>)c -> {
                        while (c.next()) {
                            if (c.wasAdded()) {
                                // if sliver added, listen to for expiration changes
                                c.getAddedSubList().forEach(sliver -> sliver.expirationDateProperty().addListener(listener));
                            }
                        }
                        scheduleForNextExpiration();
                    });
                    // Slivers already present before the list listener was attached are covered
                    // here.
                    slice.getSlivers().forEach(sliver -> sliver.expirationDateProperty().addListener(listener));
                    scheduleForNextExpiration();
                }
            };
        }

        /**
         * Runs on a scheduler thread, and only the state change is handed to the FX thread.
         */
        @Override
        public void run() {
            NextExperimentExpiration nextExpiration = new NextExperimentExpiration(experiment);
            // Once a part has expired, nothing is rescheduled; only a later expiration change
            // re-arms the timer.
            if (nextExpiration.hasPartExpired()) {
                LOG.trace("A part of the experiment {} has expired!", experiment.getName());
                Platform.runLater(() -> experiment.setExperimentState(ExperimentState.EXPIRING));
            } else {
                // Reached when a check fires with no part expired yet, for example after a
                // renewal, so it simply waits for the new first expiration.
                scheduleForNextExpiration();
            }
        }

        private void scheduleForNextExpiration() {
            if (previousScheduledExpiration != null) {
                // cancel(false) does not interrupt a check that is already running, only one still
                // waiting.
                previousScheduledExpiration.cancel(false);
            }
            NextExperimentExpiration nextExpiration = new NextExperimentExpiration(experiment);
            if (nextExpiration.getFirstExpirationTime() != null) {
                Duration durationToFirstExpiration = Duration.between(Instant.now(), nextExpiration.getFirstExpirationTime());
                // With assertions off, a negative delay is passed on, and the scheduler runs a
                // negative delay at once.
                assert !durationToFirstExpiration.isNegative();
                LOG.trace("Scheduling next expiration check for {} in {} seconds", experiment.getName(), durationToFirstExpiration.getSeconds() + 1);
                // Example: the first expiration 3600.7 s away gives getSeconds() = 3600, so the
                // check is scheduled at 3601 s, safely after the expiry.
                previousScheduledExpiration = scheduledExecutorService.schedule(this, durationToFirstExpiration.getSeconds() + 1, TimeUnit.SECONDS);
            } else if (!nextExpiration.hasPartExpired()) {
                LOG.trace("Could not find an expiration time. Trying again in 10 seconds");
                previousScheduledExpiration = scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
            }
        }
    }


    private void initializeSlivers() {
        assert experiment.getNewRequestRspecSource() != null;
        assert experiment.getSlice() != null;

        // The slice receives the new request before the start job runs, so the job works from it.
        experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());

        ListenableFuture<Boolean> future = submitJob(jobFactory.createStartExperimentJob(experiment, getScsAuthority()));

        Futures.addCallback(
                future,
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(@Nullable Boolean success) {
                        // A true result moves on to TESTING; a null or false result is treated as
                        // failure, the same way as in createReservation.
                        if (success == Boolean.TRUE) {
                            experiment.setExperimentState(ExperimentState.TESTING);
                        } else {
                            LOG.debug("StartStitchedExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                            experiment.setExperimentState(ExperimentState.FAILED);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        LOG.error("StartStitchedExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        experiment.setExperimentState(ExperimentState.FAILED);
                    }
                },
                FXPlatformUtil.getExecutor()
        );
    }

    private Server getScsAuthority(){
        // The preference wins; otherwise the logged-in user's authority supplies a default SCS id.
        // If neither yields a server, null is returned and passed to the jobs.
        Server scsServer = jFedPreferences.getScsAuthority(testbedInfoSource);
        if(scsServer == null){
            //take default scs
            Integer scsId = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getDefaultScsId();

            if(scsId != null){
                Service scsService = testbedInfoSource.getServiceById(scsId);
                // The assert fires only with -ea; without it, the null check below leaves
                // scsServer null.
                assert scsService != null : "Could not find scs "+scsId;

                if(scsService != null){
                    scsServer = scsService.getServer();
                    assert scsServer != null;
                }
            }
        }
        return scsServer;
    }


    //** tools **//

    private <V> ListenableFuture<V> submitJob(Job<V> job) {
        // onJobSubmitted is called on the submitting thread before the job starts. State changes
        // are reported on whichever thread changes the job's state, to the listeners registered at
        // that moment.
        listeners.forEach(listener -> listener.onJobSubmitted(job));
        job.stateProperty().addListener((InvalidationListener) observable ->
                listeners.forEach(listener -> listener.onJobStateChanged(job, job.getState()))
        );
        return jobExecutorService.submit(() -> {
            try {
                // onJobFinished only follows a normal return. A thrown exception is logged and
                // rethrown, so the future fails and callbacks reach onFailure.
                V result = job.call();
                listeners.forEach(listener -> listener.onJobFinished(job));
                return result;
            } catch (Exception ex) {
                LOG.error("Exception while executing {}: {}", job.getName(), ex.getMessage(), ex);
                throw ex;
            }
        });
    }

    //** Getters/Setters **//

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
        // A listener added now also receives state changes of jobs already submitted, because the
        // job state listener reads this list when it fires.
        listeners.add(listener);
    }

    public void removeListener(ExperimentControllerListener listener) {
        listeners.remove(listener);
    }

    public ExperimentTester getExperimentTester() {
        return experimentTester;
    }

    public void setExperimentTester(ExperimentTester experimentTester) {
        // The tester is read when TESTING is handled, so it must be set before that state arrives;
        // setting it later does not re-run a test.
        this.experimentTester = experimentTester;
    }

    public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> eventHandler) {
        // Registered handlers receive the STOPPED parts events that stop() dispatches.
        eventHandlerManager.addExperimentEventHandler(type, eventHandler);
    }
}
