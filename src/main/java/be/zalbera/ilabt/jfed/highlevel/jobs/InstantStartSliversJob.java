/*
 * Starts a slice's slivers on every authority named in its request RSpec at once, with one thread
 * per authority, and keeps those threads in step. execute builds the user specs, optionally
 * fetches an SLA UUID, resolves the set of authorities, starts an InstantStartSliverThread for
 * each and then blocks on a latch until every thread has ended. Each thread reserves (when
 * supported), allocates or creates, provisions (when separate) and polls status until ready,
 * meeting the other threads at a shared CyclicBarrier after reservation and again after
 * allocation. A failing thread sets the shared aborted flag and releases or breaks the barrier, so
 * the other threads delete what they hold instead of going on.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityInfo;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.AllocateSliverTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateSliverReservationTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateSliverTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.GetStatusUntilReadyOrFailTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ProvisionSliverTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.RequestSlaUuidTask;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class InstantStartSliversJob extends StartJob<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(InstantStartSliversJob.class);
    private final AuthorityList authorityList;
    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
    /**
     * Set in execute before any thread starts, and Thread.start makes this field, slaUuid, barrier
     * and finishedLatch visible to the authority threads without further locking.
     */
    private List<UserSpec> userSpecs = null;
    /**
     * Stays null when no SLA was requested or the SLA service returned none, and is passed as it
     * is to the SLA registration tasks.
     */
    private String slaUuid = null;
    /**
     * Has one party per authority thread and serves both sync points, because a CyclicBarrier
     * resets after each trip.
     */
    private CyclicBarrier barrier = null;
    private CountDownLatch finishedLatch = null;
    /**
     * Volatile because one authority thread writes it and others read it right after a barrier
     * trips. It is never reset to false.
     */
    private volatile boolean aborted = false;

    InstantStartSliversJob(Slice slice,
                           Instant requestedEndTime,
                           boolean includeProjectMemberSshKeys, boolean requestSla, HighLevelTaskFactory hltf, TaskThread tt, AuthorityList authorityList, AggregateManagerWrapperFactory aggregateManagerWrapperFactory, GeniUserProvider geniUserProvider, EasyModel easyModel) {
        // Truncation drops any fraction of a second, so an end time 5.750 s past the minute
        // becomes 5 s past.
        super("InstantStartSlivers for "+slice.getName(), slice, requestedEndTime.truncatedTo(ChronoUnit.SECONDS), includeProjectMemberSshKeys, requestSla, hltf, tt, geniUserProvider, easyModel);

        this.authorityList = authorityList;
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
    }

    @Override
    public Void execute() throws UnknownAuthorityException, InterruptedException {
        userSpecs = createUserSpecList();

        if (requestSla) {
            final RequestSlaUuidTask requestSlaUuidTask = hltf.requestSlaUuid();
            // Uses the outer submitTaskAndWait and blocks the job's thread until the task calls
            // back.
            submitTaskAndWait(requestSlaUuidTask);
            slaUuid = requestSlaUuidTask.getSlaUuid();
            // A missing UUID is only logged, and the job goes on with slaUuid null.
            if (slaUuid == null) LOG.error("Did not receive a UUID from the SLA service!");
        }

        // Entries that are equal under AuthorityInfo's equals are kept once. If two of three
        // component manager URNs resolve to equal entries, two threads start and the barrier has
        // two parties.
        final Set<AuthorityInfo> authorityInfos = new HashSet<>();
        for (GeniUrn componentManagerUrn : slice.getRequestRspec().getAllComponentManagerUrns()) {
            AuthorityInfo ai = authorityList.get(
                    authorityList.finder().findByUrn(
                            componentManagerUrn,
                            AuthorityFinder.Purpose.CREATE_SLIVER));
            if (ai == null) {
                LOG.error("ERROR: Component Manager Urn in Request RSpec unknown: \"" + componentManagerUrn + "\".");
                // Thrown before any thread starts, so nothing has been reserved or allocated yet.
                throw new UnknownAuthorityException(componentManagerUrn);
            }
            authorityInfos.add(ai);
        }

        // Returning here also avoids a CyclicBarrier with zero parties, which its constructor
        // rejects with IllegalArgumentException.
        if (authorityInfos.size() == 0) {
            LOG.warn("No authorities found with something to initialize!");
            return null;
        }

        // The barrier and the latch are both sized to the thread count, so each thread must await
        // the barrier and count down the latch once.
        barrier = new CyclicBarrier(authorityInfos.size());
        finishedLatch = new CountDownLatch(authorityInfos.size());
        authorityInfos.forEach(ai -> {
            new InstantStartSliverThread(ai).start();
        });

        try {
            // If interrupted, the job ends with the interrupt while the authority threads keep running.
            finishedLatch.await();
        } catch (InterruptedException e) {
            LOG.error("Error while waiting for InstantStartSliverThreads to complete", e);
            throw e;
        }

        return null;
    }


    /**
     * Carries one authority through all steps. hasResources records whether this authority now
     * holds something that must be deleted when the job is aborted.
     */
    private class InstantStartSliverThread extends Thread {
        private final AuthorityInfo ai;
        private final Marker logMarker;
        private boolean hasResources = false;

        private InstantStartSliverThread(AuthorityInfo ai) {
            this.ai = ai;
            setName("InstantStartSliver-" + slice.getName() + "-" + this.ai.getName());
            this.logMarker = MarkerFactory.getMarker(slice.getName() + "-" + ai.getName());
        }

        @Override
        public void run() {
            try {
                // An unchecked failure would otherwise leave the other threads waiting at the
                // barrier. Breaking the barrier first lets them clean up, and the exception still
                // ends this thread.
                internal_run();
            } catch (RuntimeException | Error e) {
                abortBarrier();
                throw e;
            } finally {
                // Runs however internal_run ends, including failures, interruption and exceptions.
                finishedLatch.countDown();
            }
        }

        private void internal_run() {
            try {
                // These two flags pick the path: with reservation, allocation is skipped; with a
                // separate allocate and provision, both steps run; with neither, a single
                // createSliver call is made.
                final boolean supportsReservation = StartJob.supportsReservation(ai);
                final boolean supportsAllocateProvision = supportsAllocateProvision(ai);

                // Step 1: (optional) reservation
                if (supportsReservation) {
                    setAuthorityInternalState(InternalState.RESERVING);

                    final Instant startTime = Instant.now().truncatedTo(ChronoUnit.SECONDS);

                    final CreateSliverReservationTask csrt = hltf.createSliverReservation(slice, ai, startTime, requestedEndTime, userSpecs);
                    submitTaskAndWait(csrt);

                    if (!csrt.isSuccess()) {
                        setAuthorityInternalState(InternalState.FAILED);
                        // Makes the other threads leave the barrier, so they clean up.
                        // This thread holds nothing, so it only returns.
                        abortBarrier();
                        return;
                    } else {
                        // Set before barrier 1, so a later abort makes destroyResources delete
                        // this reservation.
                        hasResources = true;
                        setAuthorityInternalState(InternalState.RESERVED);
                    }
                }

                // barrier 1 : wait for everyone to reach this point and then start again
                try {
                    barrier.await();
                    // await also returns normally when the last party to arrive is a failing
                    // thread inside abortBarrier. The aborted check sends that case down the same
                    // clean-up path as a broken barrier.
                    if (aborted) throw new BrokenBarrierException();
                } catch (BrokenBarrierException e) {
                    LOG.error(logMarker, "Got broken barrier after reservation-step. Cleaning-up and aborting.", e);
                    // At this point only threads that made a reservation hold resources, so the
                    // others skip the deletion request.
                    destroyResources();
                    return;
                }

                // Step 2: allocate
                List<GeniUrn> createdDuringAllocateSlivers = null;
                // With reservation support, this step is skipped and createdDuringAllocateSlivers
                // stays null, so no SLA registration is sent here.
                if (!supportsReservation) {
                    setAuthorityInternalState(InternalState.ALLOCATING);
                    if (supportsAllocateProvision) {
                        final AllocateSliverTask ast = hltf.allocateSliver(slice, requestedEndTime, ai);
                        final TaskExecution taskExecution = submitTaskAndWait(ast);

                        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                            // FAILED and CANCELLED
                            setAuthorityInternalState(InternalState.FAILED);
                            abortBarrier();
                            return;
                        } else {
                            setAuthorityInternalState(InternalState.ALLOCATED);
                            // Keeps only the URNs, which are all that the SLA registration below
                            // needs.
                            createdDuringAllocateSlivers = ast.getCreatedSlivers().stream().map(Sliver::getUrn).collect(Collectors.toList());
                        }
                    } else {
                        // only create
                        final CreateSliverTask cst = hltf.createSliver(slice, requestedEndTime, ai, userSpecs);
                        final TaskExecution taskExecution = submitTaskAndWait(cst);

                        if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                            // FAILED and CANCELLED
                            setAuthorityInternalState(InternalState.FAILED);
                            abortBarrier();
                            return;
                        } else {
                            // createSliver leaves nothing to provision, so the state goes straight
                            // to PROVISIONED; step 3 does not run for such authorities because
                            // supportsAllocateProvision is false.
                            setAuthorityInternalState(InternalState.PROVISIONED);
                            createdDuringAllocateSlivers = cst.getCreatedSlivers().stream().map(Sliver::getUrn).collect(Collectors.toList());
                        }
                    }

                    hasResources = true;
                }

                assert supportsReservation || createdDuringAllocateSlivers != null;
                if (createdDuringAllocateSlivers != null) {
                    // Submitted without waiting, so the registration runs alongside and its
                    // outcome does not hold up this thread.
                    submitTask(hltf.registerSliversToSLACollector(slaUuid, slice, ai.getSfaAuthority(), createdDuringAllocateSlivers));
                }


                // barrier 2 : wait for everyone to reach this point and then start again
                try {
                    barrier.await();
                    if (aborted) throw new BrokenBarrierException();
                } catch (BrokenBarrierException e) {
                    LOG.error(logMarker, "Got broken barrier after allocation-step. Cleaning-up and aborting.", e);
                    // Every thread that reaches barrier 2 has already set hasResources to true,
                    // whether by reservation or by allocation, so each of them requests deletion
                    // here.
                    destroyResources();
                    return;
                }

                // Step 3: (optional) provision
                if (supportsAllocateProvision) {
                    // Filled only when provisioning succeeds, so a failed run leaves the list
                    // empty.
                    final List<GeniUrn> createdDuringProvision = new ArrayList<>();
                    final ProvisionSliverTask pst = hltf.provisionSliver(slice, requestedEndTime, ai, userSpecs);
                    final TaskExecution taskExecution = submitTaskAndWait(pst);
                    if (taskExecution.getState() == TaskExecution.TaskState.SUCCESS) {
                        assert pst.getCreatedSlivers() != null;
                        // toCollection adds into the existing final list instead of building a new
                        // one, which keeps it usable in the check further down.
                        pst.getCreatedSlivers()
                            .stream()
                            .map(Sliver::getUrn)
                            .collect(Collectors.toCollection(() -> createdDuringProvision));
                    }

                    if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                        // FAILED and CANCELLED
                        assert taskExecution.getState() == TaskExecution.TaskState.FAILED || taskExecution.getState() == TaskExecution.TaskState.CANCELLED : "Unexpected state for ProvisionSliverTask-execution : "+taskExecution.getState();
                        setAuthorityInternalState(InternalState.FAILED);

                        LOG.error(logMarker, "Could not provision resources. Cleaning up and aborting.");
                        // Both barrier points are already behind, so a failure here cleans up only
                        // this authority's slivers.
                        destroyResources();
                        return;
                    }

                    setAuthorityInternalState(InternalState.PROVISIONED);

                    // The list is empty when provisioning returned no slivers, and then no
                    // registration task is sent.
                    if (!createdDuringProvision.isEmpty()) {
                        submitTask(hltf.registerSliversToSLACollector(slaUuid, slice, ai.getSfaAuthority(), createdDuringProvision));
                    }
                }

                // Step 4 : wait until ready

                // request status (report to fxml-model) until all nodes are ready
                boolean fatalStop = false;
                boolean ready = false;
                // Each round schedules a new status task and waits for it. The loop ends on a
                // fatal stop, or when the refreshed slice status shows every node ready; otherwise
                // another round starts.
                while (!fatalStop && !ready) {
                    setAuthorityInternalState(InternalState.WAIT_FOR_READY);
                    GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask = hltf.getStatusUntilReadyOrFail(ai.getSfaAuthority(), slice);
                    scheduleTask(getStatusUntilReadyOrFailTask, 10000L);
                    // Sleeping in one-second steps lets an interrupt end the wait with
                    // InterruptedException, which the catch at the end of internal_run handles.
                    while (!getStatusUntilReadyOrFailTask.isFinished()) {
                        // this task runs in the background.
                        // use a while loop to check if this tasks wants to exit (fatalStop)
                        Thread.sleep(1000L);
                    }

                    fatalStop = getStatusUntilReadyOrFailTask.isFatalStop();

                    // Once all resources are ready, run a last update.
                    submitTaskAndWait(hltf.listSliceResources(slice, ai.getSfaAuthority()));

                    // Reads the slice status just refreshed by listSliceResources.
                    ready = isAllResourcesReady();
                }

                // FAILED is reported only for a fatal stop; READY is set only when the loop ends
                // because every node is ready.
                if (fatalStop) {
                    setAuthorityInternalState(InternalState.FAILED);
                    return;
                }

                // and last : Set internal state to READY
                setAuthorityInternalState(InternalState.READY);


            } catch (InterruptedException ex) {
                // run's finally still counts down the latch, so execute is not left waiting on
                // this thread.
                LOG.error("{} was interrupted.", this.getName());
            }
        }

        /**
         * Makes every other thread leave the barrier it waits at or reaches next; this thread
         * does not wait.
         */
        private void abortBarrier() {
            // Set before the await, so any thread released by a trip of this call sees it right
            // after leaving the barrier.
            aborted = true;
            try {
                // A zero timeout never blocks. If other parties are still missing, the call times
                // out, which breaks the barrier for the threads waiting now and for those arriving
                // later. If this was the last missing party, the barrier trips instead.
                barrier.await(0L, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that a later wait in this thread still notices
                // the interrupt.
                Thread.currentThread().interrupt();
            } catch (BrokenBarrierException | TimeoutException e) {
                // the barrier is broken now, or was already
            }
        }

        /**
         * Returns false as soon as any node of this authority is CHANGING or UNKNOWN, and every
         * other status passes. Slivers without nodes and nodes without a status entry are skipped,
         * so an authority with no slivers counts as ready.
         */
        private boolean isAllResourcesReady() {
            final List<Sliver> sliversOfAuthority = slice.findSlivers(ai.getSfaAuthority());
            for (final Sliver sliver : sliversOfAuthority) {
                if (sliver.getNodes() == null) {
                    LOG.debug("No nodes available in sliver {}", sliver.getUrn());
                    continue;
                }
                for (final RspecNode rspecNode : sliver.getNodes()) {
                    if (slice.getStatus().getStatusByComponentUrn().containsKey(rspecNode.getComponentId())) {
                        StatusDetails.SliverStatus nodeStatus = slice.getStatus().getStatusByComponentUrn().get(rspecNode.getComponentId());
                        if (nodeStatus == StatusDetails.SliverStatus.CHANGING || nodeStatus == StatusDetails.SliverStatus.UNKNOWN) return false;
                    } else {
                        LOG.debug("No status by componentId for {}", rspecNode.getComponentId());
                    }
                }
            }
            return true;
        }

        private void destroyResources() throws InterruptedException {
            if (hasResources) {
                LOG.info(logMarker, "Requesting deletion of all slivers on authority");
                // Waits for the deletion to finish, so the thread ends only after the request has
                // been answered.
                submitTaskAndWait(hltf.deleteSliversAtAuthority(slice, ai.getSfaAuthority()));
            } else {
                LOG.info(logMarker, "No resources present, so we can skip the deletion-request");
            }
        }

        private void setAuthorityInternalState(InternalState internalState) {
            // Queued for the JavaFX application thread, which runs queued updates in the order
            // they were posted, so the slice sees this authority's states in the order they were
            // set.
            Platform.runLater(() -> slice.setAuthorityInternalState(ai.getSfaAuthority(), internalState));
        }

        /**
         * Inside this class it shadows the outer method of the same name. The latch is released by
         * the first callback that submitTask makes, whatever the reported state.
         */
        private TaskExecution submitTaskAndWait(Task task) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
            latch.await();
            return taskExecution;
        }
    }

    private boolean supportsAllocateProvision(AuthorityInfo ai) {
        final AggregateManagerWrapper amWrapper = aggregateManagerWrapperFactory.getAggregateManagerWrapper(ai.getSfaAuthority());
        // Asks this authority's aggregate manager wrapper whether allocate and provision are
        // separate calls.
        return amWrapper.hasSeperateAllocateAndProvision();
    }

    /**
     * Used from execute on the job's own thread. It blocks until the task's first callback and
     * then returns its execution.
     */
    public <T extends Task> TaskExecution<T> submitTaskAndWait(T task) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
        latch.await();
        return taskExecution;
    }

}
