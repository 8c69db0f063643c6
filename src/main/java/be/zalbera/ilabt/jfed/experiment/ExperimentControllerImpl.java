/*
 * Drives an Experiment through its lifecycle as a state machine: it registers as a change listener
 * on the experiment, and onExperimentStateChange maps each new ExperimentState to one step,
 * usually a job built by the JobFactory or a tester factory. Jobs run on a shared cached thread
 * pool through submitJob, which tells every ExperimentControllerListener when a job is submitted,
 * when its state changes and when it finishes. Most completion callbacks are moved onto the JavaFX
 * thread with Platform::runLater before they set the next state, and that new state is routed back
 * into the same dispatcher. A shared scheduler drives both the wait for a reservation start and
 * the ExpirationDetector, which moves the experiment to EXPIRING once a part has expired. start()
 * feeds the state the experiment already holds into the dispatcher, so work begins from that
 * state.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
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
import be.zalbera.ilabt.jfed.highlevel.jobs.TestConnectivityJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.WaitForOpStatusExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
 * An ExperimentController controls what happens with an {@link Experiment}.
 * The ExperimentController handles an ExperimentStateChange (by registering itself as a listener and acting on the new state), or by
 * doing other operations on the experiment.
 * <p/>
 * The ExperimentController should react to new experiment states and do the necessary callbacks on the experiment to let it further
 * transition to the next state that suits it.
 */
public class ExperimentControllerImpl implements ExperimentChangeListener, ExperimentController {
    ///////////////// Constants and static ///////////////////////
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);

    ///////////////// Instance variables ///////////////////////
    @Nonnull
    private final Experiment experiment;

    /**
     * Holds the handlers added through addEventHandler; in this class it dispatches only the
     * STOPPED parts event from stop(Collection).
     */
    private final ExperimentEventHandlerManager eventHandlerManager = new ExperimentEventHandlerManager();

    /**
     * Builds every job this controller submits, except the connectivity and link test jobs, which
     * come from the registered tester factories.
     */
    private final JobFactory jobFactory;
    /**
     * This field and the next two are used only by getScsAuthority, to find the SCS server passed
     * to the allocate job.
     */
    private final TestbedInfoSource testbedInfoSource;
    private final JFedCorePreferences jFedPreferences;
    private final GeniUserProvider geniUserProvider;

    private static final ExecutorService executorService = Executors.newCachedThreadPool(ThreadFactoryUtil.getFactory("ExperimentController"));
    /**
     * Scheduler shared by all controllers, used for the reservation start and for expiration checks.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, ThreadFactoryUtil.getFactory("ExperimentController-Scheduled"));
    /**
     * Cached pool shared by all controllers, on which submitJob runs each job's call(); it creates
     * threads as needed, so a long wait in one job does not hold back jobs of other experiments.
     */
    private static final ExecutorService jobExecutorService = Executors.newCachedThreadPool(ThreadFactoryUtil.getFactory("JobExecutor"));
    private Window parentWindow = null;

    /**
     * CopyOnWriteArrayList so listeners can be added or removed while job callbacks on pool
     * threads are iterating over it.
     */
    private final List<ExperimentControllerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created in the constructor and not called directly afterwards; it reschedules itself
     * whenever the bound next expiration changes.
     */
    private final ExpirationDetector expirationDetector;

    /**
     * Null until set; while null, the TESTING_CONNECTIVITY step skips testing and moves straight
     * to TESTING_LINKS.
     */
    private ExperimentConnectivityTesterFactory experimentConnectivityTesterFactory = null;
    /**
     * Null until set; while null, the TESTING_LINKS step skips testing and goes straight to
     * deriving the post-test state.
     */
    private ExperimentLinkTesterFactory experimentLinkTesterFactory = null;
    /**
     * Handed to the job created when TIMEOUT_WAITING is entered; replaceable through
     * setWaitForReadyTimeoutHandler.
     */
    private WaitForReadyTimeoutHandler waitForReadyTimeoutHandler = new DefaultWaitForReadyTimeoutHandler();

    /**
     * The experiment field must be assigned before the ExpirationDetector is created, because that
     * inner class reads it in its own constructor; registering as listener comes last, so no state
     * change reaches a half-built controller.
     */
    public ExperimentControllerImpl(@Nonnull Experiment experiment, @Nonnull JobFactory jobFactory, @Nonnull TestbedInfoSource testbedInfoSource,
                                    @Nonnull JFedCorePreferences jFedPreferences, @Nonnull GeniUserProvider geniUserProvider) {
        this.experiment = experiment;
        this.jobFactory = jobFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
        this.geniUserProvider = geniUserProvider;
        this.expirationDetector = new ExpirationDetector();

        // From here on, state changes reported by the experiment are routed into
        // onExperimentStateChange; the state it already has is only acted on when start() is
        // called.
        experiment.addExperimentChangeListener(this);
    }

    @Override
    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}", experiment.getName(), experiment.getExperimentState());
        onExperimentStateChange(experiment.getExperimentState());
    }

    @Override
    public void onExperimentStateChange(@Nonnull ExperimentState newExperimentState) {
        LOG.debug("onExperimentStateChange({})", newExperimentState);
        switch (newExperimentState) {
            case PENDING:
                createSlice();
                break;
            case RESTORING:
                restoreSlice();
                break;
            case RENEW_EXISTING:
                renewExistingSlice();
                break;
            case RESTORED:
                handleRestored();
                break;
            case CREATED:
                assert experiment.getNewRequestRspecSource() != null;
                // With no requested start time the experiment allocates now. With a start time but
                // no reservation yet it also allocates, and allocateResources then chooses between
                // FUTURE_RESERVATION and PROVISIONING. A reserved start still in the future waits
                // in FUTURE_RESERVATION; a reserved start that has passed goes straight to
                // PROVISIONING.
                if (experiment.getRequestedStartTime() != null) {
                    if (!experiment.isReservationMade()) {
                        experiment.setExperimentState(ExperimentState.ALLOCATING);
                        break;
                    }
                    // isAfter is strict, so a reserved start time equal to now falls through to
                    // PROVISIONING.
                    if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                        experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                        break;
                    }
                    experiment.setExperimentState(ExperimentState.PROVISIONING);
                } else {
                    experiment.setExperimentState(ExperimentState.ALLOCATING);
                }
                break;
            case ALLOCATING:
                allocateResources();
                break;
            case FUTURE_RESERVATION:
                waitForReservationStart();
                break;
            case PROVISIONING:
                provisionResources();
                break;
            case WAIT_FOR_READY:
                waitForReady();
                break;
            case TESTING_CONNECTIVITY:
                testSliversConnectivity();
                break;
            case TESTING_LINKS:
                testLinkConnectivity();
                break;
            case SETUP_SOFTWARE:
                setupSoftware();
                break;
            case TIMEOUT_WAITING:
                // The handler job decides what follows a wait-for-ready timeout; no completion
                // callback is attached here, so this controller sets no state afterwards.
                submitJob(jobFactory.createWaitForReadyTimeoutHandlerJob(experiment, waitForReadyTimeoutHandler));
                break;
            // Expiry is only suspected at this point; requestUpdate refreshes the parts and
            // checkExperimentPartsStates then settles on EXPIRED, EMPTY, FAILING or READY.
            case EXPIRING:
                checkForExpiration();
                break;
            // Once nothing is left to manage, the stored restore information is deleted for both
            // of these states.
            case EXPIRED:
            case EMPTY:
                deleteRestoreInformation();
                break;
            default:
                //Nothing to do
                break;
        }
    }

    private void deleteRestoreInformation() {
        experiment.getExperimentRestoreInformation().delete();
    }

    @Override
    public void onExperimentPartAdded(ExperimentPart experimentPart) {
        // We don't do anything here
    }

    private void checkForExpiration() {
        //We still need to check if things are really expired, refresh the experiment status
        requestUpdate();
    }

    /**
     * Derives a resting state after an update or a stop. Parts with a null state are ignored, and
     * allMatch on an empty stream is true, so an experiment with no parts, or only null-state
     * parts, counts as all deleted. Example: one DELETED and one UNALLOCATED part with a slice
     * expiration an hour ago gives EXPIRED; the same parts with no slice or no expiration date
     * give EMPTY.
     */
    private void checkExperimentPartsStates() {
        boolean allPartsDeletedOrExpired = experiment.getPartsListCopy().stream()
                .filter(Objects::nonNull)
                .filter(ep -> ep.getState() != null)
                .allMatch(ep -> ep.getState().equals(InternalState.DELETED) || ep.getState().equals(InternalState.UNALLOCATED));

        if (allPartsDeletedOrExpired) {
            if (experiment.getSliceOrNull() != null && experiment.getSliceOrNull().getExpirationDate() != null && experiment.getSliceOrNull().getExpirationDate().isBefore(Instant.now())) {
                experiment.setExperimentState(ExperimentState.EXPIRED);
            } else {
                experiment.setExperimentState(ExperimentState.EMPTY);
            }
        } else {
            // Only reached while some part is still live; a single sliver reporting any fail
            // status makes the experiment FAILING, and with no slice at all it counts as READY.
            boolean hasAnyFailingSliver = experiment.getSliceOrNull() != null
                    && experiment.getSliceOrNull().getSliversStream().map(Sliver::hasAnyFailStatus).anyMatch((s) -> s);

            if (hasAnyFailingSliver) {
                experiment.setExperimentState(ExperimentState.FAILING);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        }
    }

    /**
     * The callback runs on the JavaFX thread and ignores both the job's result and any exception,
     * so a failed test still moves on to TESTING_LINKS, unless a part has expired in the meantime,
     * in which case EXPIRING takes over.
     */
    private void testSliversConnectivity() {
        if (experimentConnectivityTesterFactory != null) {
            submitJob(experimentConnectivityTesterFactory.createTestExperimentConnectivityJob(experiment)).whenCompleteAsync((aBoolean, throwable) -> {
                NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
                if (nextExperimentExpiration.hasPartExpired()) {
                    experiment.setExperimentState(ExperimentState.EXPIRING);
                    return;
                }
                experiment.setExperimentState(ExperimentState.TESTING_LINKS);
            }, Platform::runLater);
        } else {
            LOG.info("Skipping testing of experiment, as no ExperimentConnectivityTesterFactory is registered.");
            experiment.setExperimentState(ExperimentState.TESTING_LINKS);
        }
    }

    /**
     * Returns true as soon as one sliver of an SfaExperimentPart has a non-empty link list; parts
     * of other types are not inspected, so an experiment made only of them reports no links.
     */
    private static boolean hasLinks(Experiment experiment) {
        for (ExperimentPart part : experiment.getPartsListCopy()) {
            if (part instanceof SfaExperimentPart) {
                for (Sliver sliver : ((SfaExperimentPart) part).getSlivers()) {
                    if (sliver.getLinks() != null && !sliver.getLinks().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Three checks, in this order, skip the test: not requested, no links, no tester factory.
     * Every path, including a test job that fails or throws, ends in
     * deriveAndSetExperimentStateAfterTestingLinks, because the callback ignores both result and
     * exception.
     */
    private void testLinkConnectivity() {
        // skip link test if not requested
        if (!experiment.isLinkTestRequested()) {
            LOG.info("Skipping Link Test: Not requested.");
            deriveAndSetExperimentStateAfterTestingLinks();
        } else if (!hasLinks(experiment)) { //skip link test when we have no links
            LOG.info("Skipping Link Test: No links.");
            deriveAndSetExperimentStateAfterTestingLinks();
        } else if (experimentLinkTesterFactory == null) {
            LOG.info("Skipping link testing of experiment, as no ExperimentLinkTesterFactory is registered.");
            deriveAndSetExperimentStateAfterTestingLinks();
        } else {
            submitJob(experimentLinkTesterFactory.createTestLinkJob(experiment)).whenCompleteAsync((aBoolean, throwable) -> deriveAndSetExperimentStateAfterTestingLinks(), Platform::runLater);
        }
    }

    /**
     * Must only run while the state is TESTING_LINKS, as asserted. An expired part wins over
     * everything. Otherwise all parts READY leads to SETUP_SOFTWARE when a new request RSpec
     * exists and to READY when not; all UNALLOCATED gives EMPTY; any mix, e.g. one READY and one
     * FAILED part, is treated like all ready after a warning. With no parts both flags stay true,
     * so allReady wins.
     */
    private void deriveAndSetExperimentStateAfterTestingLinks() {
        assert experiment.getExperimentState() == ExperimentState.TESTING_LINKS : "experiment.getExperimentState() is not TESTING_LINKS but " + experiment.getExperimentState();
        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);
        if (nextExperimentExpiration.hasPartExpired()) {
            experiment.setExperimentState(ExperimentState.EXPIRING);
            return;
        }

        boolean allReady = true;
        boolean allEmpty = true;
        for (ExperimentPart part : experiment.getPartsListCopy()) {
            LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting part.getState()=" + part.getState());
            allReady = allReady && part.getState() == InternalState.READY;
            allEmpty = allEmpty && part.getState() == InternalState.UNALLOCATED;
        }
        LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting allReady=" + allReady + " allEmpty=" + allEmpty);

        if (allReady) {
            if (experiment.getNewRequestRspecSource() != null) {
                experiment.setExperimentState(ExperimentState.SETUP_SOFTWARE);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        } else if (allEmpty) {
            experiment.setExperimentState(ExperimentState.EMPTY);
        } else {
            LOG.warn("Could not determine a valid experiment state for {}. Defaulting to allReady", experiment.getName());
            if (experiment.getNewRequestRspecSource() != null) {
                experiment.setExperimentState(ExperimentState.SETUP_SOFTWARE);
            } else {
                experiment.setExperimentState(ExperimentState.READY);
            }
        }
        LOG.debug("ExperimentController deriveAndSetExperimentStateAfterTesting post state = " + experiment.getExperimentState());
    }

    @Override
    public CompletableFuture<Void> createSlice() {
        assert experiment.getRequestedEndTime() != null;
        return submitJob(jobFactory.createRegisterExperimentJob(experiment));
    }

    /**
     * Run for RESTORING; as with createSlice, nothing here advances the state once the job
     * completes.
     */
    private void restoreSlice() {
        submitJob(jobFactory.createRestoreExperimentJob(experiment));
    }

    /**
     * Renews only when needed: without a requested end time, or when the first expiration already
     * reaches the requested end, it goes straight to CREATED. Example: first expiration 12:00,
     * requested end 14:00, so a renew job to 14:00 is submitted; SUCCESS gives CREATED, while any
     * other status or an exception gives FAILING. An unknown first expiration also triggers the
     * renew.
     */
    private void renewExistingSlice() {
        //See if it necessary to renew
        if (experiment.getRequestedEndTime() == null) {
            experiment.setExperimentState(ExperimentState.CREATED);
            return;
        }

        NextExperimentExpiration nextExperimentExpiration = new NextExperimentExpiration(experiment);

        // requested endTime must be renewed if it is unknown (getFirstExpirationTime returns null) or before requested endtime
        if (nextExperimentExpiration.getFirstExpirationTime() == null || nextExperimentExpiration.getFirstExpirationTime().isBefore(experiment.getRequestedEndTime())) {
            submitJob(jobFactory.createRenewSliceJob(experiment, experiment.getRequestedEndTime())).
                    whenCompleteAsync((renewStatus, throwable) -> {
                        if (throwable == null) {
                            if (renewStatus == ExperimentTaskStatus.SUCCESS) {
                                experiment.setExperimentState(ExperimentState.CREATED);
                            } else {
                                LOG.debug("Renew Slice for {} job success but renew failed: returned renewStatus={}", experiment.getName(), renewStatus);
                                experiment.setExperimentState(ExperimentState.FAILING);
                            }
                        } else {
                            LOG.error("Renew Slice for " + experiment.getName() + " failed: ", throwable);
                            experiment.setExperimentState(ExperimentState.FAILING);
                        }
                    }, Platform::runLater);
        } else {
            experiment.setExperimentState(ExperimentState.CREATED);
        }
    }

    /**
     * Picks the state to resume in after a restore. A requested start still in the future waits
     * for the reservation. Otherwise any FAILED part wins, then any part still in a transitional
     * state, UNKNOWN included, means waiting for ready, and otherwise the experiment goes on to
     * connectivity testing.
     */
    private void handleRestored() {
        if (experiment.getRequestedStartTime() != null &&
                experiment.getRequestedStartTime().isAfter(Instant.now())) {
            experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
        } else {
            boolean hasFailure = experiment.getPartsStream()
                    .anyMatch(part -> part.getState() == InternalState.FAILED);

            boolean hasChanging = experiment.getPartsStream()
                    .filter(Objects::nonNull)
                    .map(ExperimentPart::getState)
                    .filter(Objects::nonNull)
                    .anyMatch(partState -> {
                        switch (partState) {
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
            if (hasFailure) {
                experiment.setExperimentState(ExperimentState.FAILED);
            } else if (hasChanging) {
                experiment.setExperimentState(ExperimentState.WAIT_FOR_READY);
            } else {
                experiment.setExperimentState(ExperimentState.TESTING_CONNECTIVITY);
            }
        }

    }

    /**
     * Pushes the new request RSpec onto the slice if one exists, reports it to the specification
     * logger when a specification with RSpecs is present, then runs the allocate job against the
     * SCS authority. A true result leads to FUTURE_RESERVATION for a start time now or later, else
     * PROVISIONING; a false or null result, or an exception, gives FAILING.
     */
    private void allocateResources() {
        if (experiment.getSliceOrNull() != null) {
            // set the other-than-groups "new" RSpec
            experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());
        }

        if (experiment.getExperimentSpecification() != null) {
            experiment.getExperimentSpecificationLogger().firePreRSpec();
            if (experiment.getExperimentSpecification().getRspecs() != null
                    && !experiment.getExperimentSpecification().getRspecs().isEmpty()) {
                assert (experiment.getNewRequestRspecSource() != null);
                assert (experiment.getExistingRequestRspecSource() == null);

                if (experiment.getNewRequestRspecSource() != null
                        && experiment.getNewRequestRspecSource().getRspecXmlString() != null) {
                    // Only the first RSpec of the specification is reported, paired with the XML
                    // of the new request.
                    experiment.getExperimentSpecificationLogger().fireRequestRSpecKnown(
                            experiment.getExperimentSpecification().getRspecs().get(0),
                            experiment.getNewRequestRspecSource().getRspecXmlString()
                    );
                }
            }
        }
        submitJob(jobFactory.createAllocateExperimentJob(experiment, getScsAuthority())).
                whenCompleteAsync((success, throwable) -> {
                    if (throwable != null) {
                        LOG.error("AllocateExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        experiment.setExperimentState(ExperimentState.FAILING);
                    } else {
                        if (Objects.equals(success, Boolean.TRUE)) {
                            // Uses !isBefore, so a start time equal to now still goes to
                            // FUTURE_RESERVATION, where the zero wait schedules provisioning one
                            // second later.
                            if (experiment.getRequestedStartTime() != null &&
                                    !experiment.getRequestedStartTime().isBefore(Instant.now())) {
                                experiment.setExperimentState(ExperimentState.FUTURE_RESERVATION);
                            } else {
                                experiment.setExperimentState(ExperimentState.PROVISIONING);
                            }
                        } else {
                            LOG.debug("AllocateExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                            experiment.setExperimentState(ExperimentState.FAILING);
                        }
                    }
                }, Platform::runLater);
    }

    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;
        // Negative once the start time has passed; that case provisions at once on the current
        // thread instead of scheduling.
        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());
        Runnable startProvisioning = () -> experiment.setExperimentState(ExperimentState.PROVISIONING);
        if (!durationToStartTime.isNegative()) {
            // getSeconds() truncates, so one second is added to land after the start time. For
            // example, 4.7 s to go gives 4 + 1 = 5 s. A duration of exactly zero is not negative
            // and is also scheduled 1 s out. The runnable is then passed on to the JavaFX thread,
            // which sets PROVISIONING.
            scheduledExecutorService.schedule(() -> Platform.runLater(startProvisioning), durationToStartTime.getSeconds() + 1, TimeUnit.SECONDS);
        } else {
            startProvisioning.run();
        }
    }

    @Override
    public CompletableFuture<Void> requestUpdate() {
        return submitJob(jobFactory.createUpdateExperimentJob(getExperiment())).whenComplete((v, throwable) -> Platform.runLater(() -> {
            if (throwable != null) {
                LOG.warn("Update experiment failed: {}. Checking for experiment part states anyway.", throwable.getMessage(), throwable);
            }
            checkExperimentPartsStates();
        }));
    }

    @Override
    public void shareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean registerSshKeys) {
        submitJob(jobFactory.createShareSliceJob(experiment, selectedUsers, registerSshKeys));
    }

    @Override
    public void unshareWithUsers(@Nonnull List<GeniUrn> selectedUsers, boolean unregisterSshKeys) {
        submitJob(jobFactory.createUnshareSliceJob(experiment, selectedUsers, unregisterSshKeys));
    }

    @Override
    public void updateSshKeys(@Nonnull List<UserSpec> userspec) {
        submitJob(jobFactory.createEditSshKeysJob(experiment, userspec));
    }

    @Override
    public void reloadOS(Sliver sliver) {
        submitJob(jobFactory.createReloadOSJob(experiment, sliver));
    }

    @Override
    public void createDiskImage(FXRspecNode node, String imageName, boolean global, boolean updatePrepare) {
        submitJob(jobFactory.createCreateDiskImageJob(experiment, node, imageName, global, updatePrepare));
    }

    @Override
    public void stop(Collection<ExperimentPart> experimentParts) {
        submitJob(jobFactory.createStopExperimentJob(experiment, experimentParts)).whenCompleteAsync((aVoid, throwable) -> {
            if (throwable != null) {
                LOG.warn("Stopping experiment failed: {}. Checking experiment part states anyway.", throwable.getMessage(), throwable);
            }
            checkExperimentPartsStates();
        }, Platform::runLater);
        eventHandlerManager.dispatch(new ExperimentPartsEvent(this, ExperimentPartsEvent.STOPPED, experimentParts));
    }

    @Override
    public void stop() {
        stop(experiment.getPartsListCopy());
    }

    /** Runs the connectivity test job of the registered ExperimentConnectivityTesterFactory (a TestConnectivityJob). */
    public CompletableFuture<TestConnectivityJob.TestConnectivityJobResult> testConnectivity() {
        // Requires a registered connectivity tester factory, and the cast only holds when that
        // factory builds a TestConnectivityJob.
        return submitJob((TestConnectivityJob) experimentConnectivityTesterFactory.createTestExperimentConnectivityJob(experiment));
    }

    @Override
    public CompletableFuture<Boolean> testLinks() {
        return submitJob(experimentLinkTesterFactory.createTestLinkJob(experiment)).whenComplete((success, throwable) -> {
            if (throwable == null) {
                LOG.debug("Link Test Job got result: " + success);
            } else {
                LOG.warn("Link Test Job Failed.", throwable.getMessage(), throwable);
            }
        });
    }

    @Override
    public void reboot(Sliver sliver) {
        submitJob(jobFactory.createRebootJob(experiment, sliver));
    }

    @Override
    public void reboot(ExperimentPart experimentPart) {
        assert experiment.getPartsListCopy().contains(experimentPart);
        submitJob(jobFactory.createRebootJob(experimentPart));
    }

    @Override
    public void openConsole(Sliver sliver) {
        submitJob(jobFactory.createOpenConsoleJob(experiment, sliver));
    }

    @Override
    public void shareLan(FXRspecLink link, String sharedLanName) {
        submitJob(jobFactory.createShareLanJob(experiment, link, sharedLanName));
    }

    @Override
    public void unshareLan(FXRspecLink link, String sharedLanName) {
        submitJob(jobFactory.createUnshareLanJob(experiment, link, sharedLanName));
    }

    @Override
    public CompletableFuture<Collection<UserSpec>> fetchSliceMemberSshKeys() {
        return submitJob(jobFactory.createFetchSliceMemberSshKeysJob(experiment));
    }

    @Override
    public CompletableFuture<ExperimentTaskStatus> renew(Instant newExpirationTime) {
        return submitJob(jobFactory.createRenewExperimentJob(experiment, newExpirationTime));
    }

    @Override
    public void renewParts(Instant newExpirationTime, Collection<ExperimentPart> parts) {
        submitJob(jobFactory.createRenewExperimentJob(experiment, newExpirationTime, parts));
    }

    /**
     * Keeps one pending expiration check per controller on the shared scheduler. The binding
     * listener reschedules whenever the next expiration changes, and run() either moves the
     * experiment to EXPIRING on the JavaFX thread or schedules the next check.
     */
    private class ExpirationDetector implements Runnable {

        private final NextExperimentExpirationBinding nextExperimentExpirationBinding;
        /**
         * The one pending check; it is cancelled before a new one is scheduled, so a changed
         * expiration never leaves two checks queued.
         */
        private ScheduledFuture<?> previousScheduledExpiration = null;

        /**
         * Runs while the outer constructor is still executing and reads the experiment field
         * assigned just before.
         */
        public ExpirationDetector() {
            nextExperimentExpirationBinding = new NextExperimentExpirationBinding(experiment);
            //Bind to the experiment expiration
            nextExperimentExpirationBinding.addListener(observable -> scheduleForNextExpiration());
        }

        @Override
        public void run() {
            NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.hasPartExpired()) {
                LOG.trace("A part of the experiment {} has expired!", experiment.getName());
                Platform.runLater(() -> experiment.setExperimentState(ExperimentState.EXPIRING));
            } else {
                //not expired yet?
                scheduleForNextExpiration();
            }
        }

        /**
         * Synchronized because it is called both from the binding listener and from run() on a
         * scheduler thread. cancel(false) lets a check already running finish. The delay is the
         * whole seconds to the first expiration plus one, e.g. 59.3 s gives 60 s, so the check
         * lands after the expiry. With no known time and no expired part it polls every 10 s; with
         * no time but an expired part nothing is scheduled.
         */
        private synchronized void scheduleForNextExpiration() {
            if (previousScheduledExpiration != null) {
                previousScheduledExpiration.cancel(false);
            }
            NextExperimentExpiration nextExpiration = nextExperimentExpirationBinding.get();
            if (nextExpiration.getFirstExpirationTime() != null) {
                Duration durationToFirstExpiration = Duration.between(Instant.now(), nextExpiration.getFirstExpirationTime());
                assert !durationToFirstExpiration.isNegative();
                LOG.debug("Scheduling next expiration check for {} in {} seconds", experiment.getName(), durationToFirstExpiration.getSeconds() + 1);
                previousScheduledExpiration = scheduledExecutorService.schedule(this, durationToFirstExpiration.getSeconds() + 1, TimeUnit.SECONDS);
            } else if (!nextExpiration.hasPartExpired()) {
                LOG.debug("Could not find an expiration time. Trying again in 10 seconds");
                previousScheduledExpiration = scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Sets the new request RSpec on the slice again, because PROVISIONING can be entered from
     * CREATED or FUTURE_RESERVATION without passing through allocateResources. True leads to
     * WAIT_FOR_READY; false, null or an exception leads to FAILING.
     */
    private void provisionResources() {
        // set the other-than-groups "new" RSpec
        assert experiment.getNewRequestRspecSource() != null;
        assert experiment.getSliceOrNull() != null;
        if (experiment.getSliceOrNull() != null) {
            experiment.getSliceOrNull().setRequestRspec(experiment.getNewRequestRspecSource());
        }

        submitJob(jobFactory.createProvisionExperimentJob(experiment)).
                whenCompleteAsync((success, throwable) -> {
                    if (throwable != null) {
                        LOG.error("ProvisionExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        experiment.setExperimentState(ExperimentState.FAILING);
                    } else {
                        if (Objects.equals(success, Boolean.TRUE)) {
                            experiment.setExperimentState(ExperimentState.WAIT_FOR_READY);
                        } else {
                            LOG.debug("ProvisionExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                            experiment.setExperimentState(ExperimentState.FAILING);
                        }
                    }
                }, Platform::runLater);
    }

    @Override
    public void waitForReady() {
        //WAIT_FOR_READY;
        LOG.debug("experimentController.waitForReady()");
        WaitForOpStatusExperimentJob job = jobFactory.createWaitForReadyExperimentJob(experiment);
        submitJob(job).
                whenCompleteAsync((success, throwable) -> {
                    if (throwable != null) {
                        LOG.error("WaitForOpStatusExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        experiment.setExperimentState(ExperimentState.FAILING);
                    } else {
                        if (Objects.equals(success, Boolean.TRUE)) {
                            experiment.setExperimentState(ExperimentState.TESTING_CONNECTIVITY);
                        } else {
                            if (Objects.equals(job.isTimeout(), Boolean.TRUE)) {
                                LOG.debug("WaitForOpStatusExperimentJob for {} succeeded but there was a timeout", experiment.getName(), success);
                                experiment.setExperimentState(ExperimentState.TIMEOUT_WAITING);
                            } else {
                                LOG.debug("WaitForOpStatusExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                                experiment.setExperimentState(ExperimentState.FAILING);
                            }
                        }
                    }
                }, Platform::runLater);
    }

    @Override
    public void setupSoftware() {
        //SETUP_SOFTWARE
        submitJob(jobFactory.createSetupSoftwareExperimentJob(experiment)).
                whenCompleteAsync((success, throwable) -> {
                    if (throwable != null) {
                        LOG.error("SetupSoftwareExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        experiment.setExperimentState(ExperimentState.FAILING);
                    } else {
                        if (Objects.equals(success, Boolean.TRUE)) {
                            experiment.setExperimentState(ExperimentState.READY);
                        } else {
                            LOG.debug("SetupSoftwareExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                            experiment.setExperimentState(ExperimentState.FAILING);
                        }
                    }
                }, Platform::runLater);
    }

    @Override
    public CompletableFuture<Boolean> rerunESpec(@Nullable ESpecStep startPosition, @Nullable ESpecStep stopPosition) {
        LOG.debug("do rerunESpec start=" + startPosition + " stop=" + stopPosition);
        return submitJob(jobFactory.createRerunEspecJob(experiment, startPosition, stopPosition)).
                whenComplete((success, throwable) -> {
                    if (throwable != null) {
                        LOG.error("Rerun ESpec SetupSoftwareExperimentJob for " + experiment.getName() + " failed: ", throwable);
                        //don't change state!!
                    } else {
                        if (Objects.equals(success, Boolean.TRUE)) {
                            LOG.debug("Rerun ESpec SetupSoftwareExperimentJob for {} succeeded succesfully", experiment.getName());
                        } else {
                            LOG.debug("Rerun ESpec SetupSoftwareExperimentJob for {} succeeded but returned success={}", experiment.getName(), success);
                            //don't change state!!
                        }
                    }
                });
    }

    @Nullable
    private Server getScsAuthority() {
        Server scsServer = jFedPreferences.getScsAuthority(testbedInfoSource);
        if (scsServer == null) {
            Integer scsId = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer() != null ? geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getDefaultScsId() : null;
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
     * Submits a job to be executed in async mode. All listeners are notified when the job is submitted,
     * when its state changes and when it finishes.
     *
     * @param job
     *     the job to execute
     * @param <V>
     *     the return type
     *
     * @return the CompleteableFuture created to execute the job.
     */
    private <V> CompletableFuture<V> submitJob(Job<V> job) {
        listeners.forEach(listener -> listener.onJobSubmitted(job));
        // Registered before the job is handed to the pool, so no state change of the running job
        // is missed; the listener is not removed when the job ends.
        job.stateProperty().addListener((InvalidationListener) observable -> listeners.forEach((listener) -> listener.onJobStateChanged(job, job.getState())));

        CompletableFuture<V> completableFuture = new CompletableFuture<>();
        jobExecutorService.submit(() -> {
            try {
                // call() runs on the job pool; an Exception thrown from it completes the future
                // exceptionally, which the callers' handlers receive as throwable.
                completableFuture.complete(job.call());
            } catch (Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        // The caller gets the future of this whenComplete stage, so its own callbacks run only
        // after every listener has heard that the job finished; it carries the same value or
        // exception as the job.
        return completableFuture.whenComplete((v, throwable) -> listeners.forEach((listener) -> listener.onJobFinished(job)));
    }

    @Override
    @Nonnull
    public Experiment getExperiment() {
        return experiment;
    }

    @Override
    public Window getParentWindow() {
        return parentWindow;
    }

    @Override
    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    @Override
    public void addListener(ExperimentControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ExperimentControllerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ExperimentConnectivityTesterFactory getExperimentConnectivityTesterFactory() {
        return experimentConnectivityTesterFactory;
    }

    @Override
    public void setExperimentConnectivityTesterFactory(ExperimentConnectivityTesterFactory experimentConnectivityTesterFactory) {
        this.experimentConnectivityTesterFactory = experimentConnectivityTesterFactory;
    }

    @Override
    public void setExperimentLinkTesterFactory(ExperimentLinkTesterFactory experimentLinkTesterFactory) {
        this.experimentLinkTesterFactory = experimentLinkTesterFactory;
    }

    @Override
    public WaitForReadyTimeoutHandler getWaitForReadyTimeoutHandler() {
        return waitForReadyTimeoutHandler;
    }

    @Override
    public void setWaitForReadyTimeoutHandler(WaitForReadyTimeoutHandler waitForReadyTimeoutHandler) {
        this.waitForReadyTimeoutHandler = waitForReadyTimeoutHandler;
    }

    @Override
    public <T extends ExperimentEvent> void addEventHandler(ExperimentEventType<T> type, ExperimentEventHandler<T> eventHandler) {
        eventHandlerManager.addExperimentEventHandler(type, eventHandler);
    }
}
