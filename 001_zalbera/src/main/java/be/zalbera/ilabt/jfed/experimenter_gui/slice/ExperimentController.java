/*
 * Runs one Experiment through its SliceState lifecycle. The constructor registers this controller
 * as the experiment's change listener, and start() replays the current state because the
 * experiment set it before any listener existed. onSliceStateChange maps each state to work: most
 * states submit a task generator from ExperimentTasksFactory to a pool shared by all controllers,
 * CREATED picks the next state at once, and FUTURE_RESERVATION schedules the start. Each
 * setSliceState call re-enters onSliceStateChange on the thread that made it, so states chain
 * across pool threads. ExpirationDetector watches slice and sliver expiration dates and schedules
 * checks that switch the experiment to EXPIRING.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.CheckExpirationTaskGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTask;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTaskGenerator;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks.ExperimentTasksFactory;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsReservation;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentController implements ExperimentChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentController.class);

    private final Experiment experiment;
    private final ExperimentTasksFactory experimentTasksFactory;

    private final AuthorityList authorityList;

    /**
     * Static, so one cached pool that grows as needed serves every controller; its threads are
     * named ExperimentController-0, ExperimentController-1 and so on.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder()
            .setNameFormat("ExperimentController-%d")
            .build()
    );
    /**
     * Per controller: two threads for the start-time wait and the expiration checks.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2,
        new ThreadFactoryBuilder()
                .setNameFormat("ExperimentController-Scheduled-%d")
                .build()
    );

    /**
     * Null until setParentWindow is called; this class only stores it for others to read.
     */
    private Window parentWindow = null;

    /**
     * Notified only when submitExperimentTask queues a task, not when task generators are
     * submitted.
     */
    private final List<ExperimentControllerListener> listeners = new ArrayList<>();

    private final ExpirationDetector expirationDetector;

    public ExperimentController(Experiment experiment,
                                ExperimentTasksFactory experimentTasksFactory,
                                AuthorityList authorityList) {
        this.experiment = experiment;
        this.experimentTasksFactory = experimentTasksFactory;
        this.authorityList = authorityList;
        // Created before this controller registers as a listener; its constructor hooks the
        // experiment's slice property so expiration checks begin once a slice is set.
        expirationDetector = new ExpirationDetector();
        experiment.addExperimentChangeListener(this);
    }

    public void start() {
        LOG.debug("Bootstrapping experiment controller of '{}' in state {}",
                experiment.getName(),
                experiment.getSliceState());

        // Call once after construction; a second call would run the current state's action again,
        // for example submitting a second registration task in PENDING.
        onSliceStateChange(experiment.getSliceState());
    }

    @Override
    public void onSliceStateChange(SliceState newSliceState) {
        // A null state throws NullPointerException from the switch, and any state without a case
        // does nothing.
        switch (newSliceState) {
            case PENDING:
                createSlice();
                break;
            case RESTORING:
                restoreSlice();
                break;
            case CREATED:
                // Example with a new RSpec and a start time tomorrow: with no sliver RESERVED the
                // result is RESERVING, and with a sliver RESERVED it is FUTURE_RESERVATION. A
                // start time already passed with a sliver RESERVED gives PROVISIONING.
                if (experiment.getNewRequestRspecSource() != null) {
                    if (experiment.getRequestedStartTime() != null) {
                        if (!experiment.isReservationMade()) {
                            experiment.setSliceState(SliceState.RESERVING);
                        } else {
                            if (experiment.getRequestedStartTime().isAfter(Instant.now())) {
                                experiment.setSliceState(SliceState.FUTURE_RESERVATION);
                            } else {
                                experiment.setSliceState(SliceState.PROVISIONING);
                            }
                        }
                    } else { // start now
                        experiment.setSliceState(SliceState.PROVISIONING);
                    }
                } else { // Opening an existing slice, so no PROVISIONING
                    // A null start time counts as already started and goes straight to TESTING.
                    if (experiment.getRequestedStartTime()!=null &&
                            experiment.getRequestedStartTime().isAfter(Instant.now())) {
                        experiment.setSliceState(SliceState.FUTURE_RESERVATION);
                    } else{
                        experiment.setSliceState(SliceState.TESTING);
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
            case EXPIRING:
                checkForExpiration();
                break;
        }
    }

    /**
     * GTS reservation and project events reach this listener but cause no action here.
     */
    @Override
    public void onGtsReservationAdded(String geantTestbedTypeName, GtsReservation reservation) {

    }

    @Override
    public void onGtsProjectRegistered(GtsXmlProject project) {

    }

    /**
     * Reached when ExpirationDetector sets EXPIRING; the check runs on the shared pool, not on the
     * scheduler thread.
     */
    private void checkForExpiration(){
        CheckExpirationTaskGenerator checkExpirationTaskGenerator = experimentTasksFactory.createCheckExpirationTaskGenerator(this);
        executorService.submit(checkExpirationTaskGenerator);
    }

    private void testSliversConnectivity(){
        executorService.submit(experimentTasksFactory.createTestConnectivityTaskGenerator(this));
    }

    /**
     * Public and routed through submitExperimentTask, unlike the generator paths, so controller
     * listeners see the registration task. The end-time assert only runs with assertions enabled.
     */
    public void createSlice() {
        assert experiment.getRequestedEndTime() != null;
        submitExperimentTask(experimentTasksFactory.createRegisterExperimentTask(experiment));
    }

    private void restoreSlice() {
        executorService.submit(experimentTasksFactory.createRestoreSliversTaskGenerator(this));
    }

    private void createReservation() {
        executorService.submit(experimentTasksFactory.createReserveSliversTaskGenerator(this));
    }

    private void waitForReservationStart() {
        assert experiment.getRequestedStartTime() != null;
        // The start may have passed since the CREATED decision, which makes this duration
        // negative.
        Duration durationToStartTime = Duration.between(Instant.now(), experiment.getRequestedStartTime());

        // An opened slice has no new request RSpec, so it goes to TESTING instead of PROVISIONING.
        Runnable startProvisioning = () -> experiment.setSliceState(
                experiment.getNewRequestRspecSource() != null ? SliceState.PROVISIONING : SliceState.TESTING);

        // A start time already passed moves on at once, on the calling thread. Example: 2.4 s
        // left gives getSeconds() 2, so the wait is 3 s.
        if (!durationToStartTime.isNegative() ){
            scheduledExecutorService.schedule(startProvisioning,
                    durationToStartTime.getSeconds() + 1, // plus 1 to cover the truncated partial second
                    TimeUnit.SECONDS);
        } else {
            startProvisioning.run();
        }
    }

    /**
     * Runnable scheduled on scheduledExecutorService. Each run either moves the experiment to
     * EXPIRING or schedules the next check, so while nothing has expired one check is pending at a
     * time.
     */
    private class ExpirationDetector implements Runnable{

        // Strong reference, so the weak listener below is not garbage collected
        private final InvalidationListener expirationChangeListener = observable -> scheduleForNextExpiration();
        private final WeakInvalidationListener listener = new WeakInvalidationListener(expirationChangeListener);
        /**
         * The pending check; it is cancelled before each new one is scheduled, so date changes do
         * not leave stale checks behind.
         */
        private ScheduledFuture<?> previousScheduledExpiration = null;


        public ExpirationDetector() {
            //Add a listener on the experiment.slice attribute to act if a slice is registered.
            new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
                @Override
                public void run() {
                    Slice slice = experiment.getSlice();
                    //Reschedule whenever the expiration date of the slice or one of its slivers changes
                    slice.expirationDateProperty().addListener(listener);
                    // The list listener is attached before the present slivers are walked, so a
                    // sliver added in between is not missed.
                    slice.getSlivers().addListener((ListChangeListener<Sliver>) c -> {
                        while (c.next()) {
                            if (c.wasAdded()){
                                c.getAddedSubList().forEach(sliver ->
                                        sliver.expirationDateProperty().addListener(listener));
                            }
                        }
                    });
                    slice.getSlivers().forEach(sliver ->
                            sliver.expirationDateProperty().addListener(listener));
                    // Schedules the first check for the slice as it is now.
                    scheduleForNextExpiration();
                }
            };
        }

        @Override
        public void run() {
            // Rechecks at run time because dates may have moved. Setting EXPIRING calls
            // onSliceStateChange on this scheduler thread, which submits the check to the shared
            // pool, and no further check is scheduled here.
            NextExperimentExpiration nextExpiration = new NextExperimentExpiration(experiment.getSlice());
            if (nextExpiration.hasPartExpired()) {
                LOG.trace("A part of the experiment {} has expired!", experiment.getName());
                experiment.setSliceState(SliceState.EXPIRING);
            } else {
                scheduleForNextExpiration();
            }
        }

        /**
         * Synchronized because it is called from date listeners on whatever thread changes a date,
         * and from run on a scheduler thread. cancel(false) lets a check that is already running
         * finish.
         */
        private synchronized void scheduleForNextExpiration(){
            if (previousScheduledExpiration != null) {
                // Disregard old schedule
                previousScheduledExpiration.cancel(false);
            }
            NextExperimentExpiration nextExpiration = new NextExperimentExpiration(experiment.getSlice());
            // Example: a first expiration 59.6 s away gives getSeconds() 59, so the check runs
            // after 60 s, just past the expiry. With no expiration time and nothing expired it
            // polls every 10 s; with a part expired and no time left it schedules nothing.
            if (nextExpiration.getFirstExpirationTime() != null) {
                Duration durationToFirstExpiration = Duration.between(
                        Instant.now(),
                        nextExpiration.getFirstExpirationTime());

                assert !durationToFirstExpiration.isNegative();

                LOG.trace("Scheduling next expiration check for {} in {} seconds",
                        experiment.getName(),
                        durationToFirstExpiration.getSeconds() + 1);
                previousScheduledExpiration = scheduledExecutorService.schedule(
                        this,
                        durationToFirstExpiration.getSeconds() + 1,
                        TimeUnit.SECONDS);
            } else if(!nextExpiration.hasPartExpired()) {
                LOG.trace("Could not find an expiration time. Trying again in 10 seconds");
                previousScheduledExpiration = scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
            }
        }
    }

    private void initializeSlivers(){
        assert experiment.getNewRequestRspecSource() != null;
        // Stores the new request RSpec on the slice before choosing a generator. Needs a
        // registered slice and a non-null new RSpec, which the CREATED and FUTURE_RESERVATION
        // paths keep by sending experiments without one to TESTING.
        experiment.getSlice().setRequestRspec(experiment.getNewRequestRspecSource());

        // Whether the RSpec needs stitching is judged against the known authorities, and that
        // decides which of the two generators initializes the slivers.
        if(experiment.getNewRequestRspecSource().getStringRspec().isStitching(authorityList.getAuthorityListModel(), authorityList.finder()))
        {
            executorService.submit(experimentTasksFactory.createInitializeSliversWithStitchTaskGenerator(this));
        }
        else
        {
            executorService.submit(experimentTasksFactory.createInitializeSliversWithoutStitchTaskGenerator(this));
        }
    }

    /**
     * The task must belong to this controller's experiment (asserted). Listeners hear of it on the
     * calling thread before it is queued on the shared pool.
     */
    public void submitExperimentTask(ExperimentTask experimentTask) {
        assert experimentTask.getExperiment() == experiment;
        LOG.trace("Received ExperimentTask {} for {}", experimentTask, experiment.getName());
        listeners.forEach(listener -> listener.onExperimentTaskSubmitted(experimentTask));
        executorService.submit(experimentTask);
    }

    public void submitExperimentTaskGenerator(ExperimentTaskGenerator experimentTaskGenerator) {
        // Generators skip the listener notification that tasks get.
        assert experimentTaskGenerator.getExperimentController() == this;
        LOG.trace("Received ExperimentTaskGenerator {} for {}", experimentTaskGenerator, experiment.getName());
        executorService.submit(experimentTaskGenerator);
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

    /**
     * A plain list with no duplicate check, so a listener added twice is notified twice.
     */
    public void addListener(ExperimentControllerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExperimentControllerListener listener) {
        listeners.remove(listener);
    }
}
