/*
 * Reserves, at one aggregate manager, the requested nodes of the slice that belong to that server
 * for the window from start to end time. doTask turns the slice's request RSpec into a model
 * carrying one lease over that window and sets its expiration to the end time. It sends that model
 * in one Allocate call, then checks the returned manifest node by node for a lease. The failure
 * flags inherited from CreateTask record why a run failed, and on success the new slivers are
 * registered in the model and kept for getCreatedSlivers. The slice credential task must run
 * first, as initDependsOn declares.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Reserves the requested nodes of one (NITOS-style) aggregate manager from start to end: Allocate with a lease
 * for the nodes, then a check in the manifest that every node got its lease.
 */
public class CreateSliverReservationTask extends CreateTask {
    private final Slice slice;
    private final Server server;
    private final Instant startTime;
    private final Instant endTime;
    private final List<UserSpec> userSpecs;
    private final AggregateManagerWrapperFactory amFactory;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;
    /**
     * Set only at the very end of doTask, after the manifest is stored; an exception anywhere
     * earlier leaves it false.
     */
    private volatile boolean success = false;
    /**
     * Null until a run succeeds; getCreatedSlivers turns null into an empty set.
     */
    private volatile Set<Sliver> createdSlivers;

    public CreateSliverReservationTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull Instant startTime, @Nonnull Instant endTime,
                                       @Nonnull List<UserSpec> userSpecs, @Nonnull AggregateManagerWrapperFactory amFactory,
                                       @Nonnull SfaModel sfaModel, @Nonnull HighLevelTaskFactory hltf) {
        super("Reserve Sliver @ " + server.getDefaultComponentManagerUrn());
        this.slice = slice;
        this.server = server;
        this.startTime = startTime;
        this.endTime = endTime;
        this.userSpecs = userSpecs;
        this.amFactory = amFactory;
        this.sfaModel = sfaModel;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        // Reset first so a rerun of this task does not report the success or failure reason of an
        // earlier run.
        success = false;
        failedDueToNotEnoughFreeResources = false;
        failedDueToReservationProblem = false;
        RequestRspecSource request = slice.getRequestRspec();
        if (request == null || request.getRspecXmlString() == null)
            throw new JFedHighLevelException("No Request Rspec found. Cannot continue.");
        // Snapshot of the slivers already known at this server, taken before the call so
        // storeManifest can return only the ones this reservation added.
        Set<Sliver> before = new HashSet<>(slice.findSlivers(server));
        ModelRspec withLease = CreateSliverTask.createRequestWithNitosLease(request.getRspecXmlString(), server, startTime, endTime);
        // Sets the expiration on the lease model in place, so the RSpec sent below expires at the
        // same end time as the lease.
        updateExpires(server, withLease, endTime);
        AggregateManagerWrapper am = amFactory.getAggregateManagerWrapper(taskExecution, server);
        AggregateManagerWrapper.AllocateReply reply;
        try {
            reply = am.allocate(slice.getUrn(), slice.getCredentials(), withLease.toGeni3Rspec(), Date.from(startTime), Date.from(endTime));
        } catch (AggregateManagerWrapper.ReservationProblemException e) {
            // Each refusal records its reason for the caller and is rethrown, so the task still
            // fails.
            failedDueToReservationProblem = true;
            throw e;
        } catch (AggregateManagerWrapper.NotEnoughFreeResourcesException e) {
            failedDueToNotEnoughFreeResources = true;
            throw e;
        }
        if (reply == null || reply.getManifest() == null)
            throw new JFedHighLevelException("Reservation call was unsuccessful");
        // An Allocate reply with a manifest is not enough: any requested node of this server that
        // came back without a lease reference counts as failed, and a single such node fails the
        // whole task.
        List<GeniUrn> failed = CreateSliverTask.checkForFailedNitosReservations(reply.getManifest(), server, withLease);
        if (!failed.isEmpty()) {
            failedDueToReservationProblem = true;
            throw new JFedHighLevelException("Could not make a reservation for node(s) " + failed);
        }
        createdSlivers = storeManifest(sfaModel, slice, server, reply.getManifest(), before);
        success = true;
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    /** True when the last run reserved every requested node. */
    public boolean isSuccess() {
        return success;
    }

    @Nonnull
    @Override
    public Set<Sliver> getCreatedSlivers() {
        return createdSlivers == null ? Collections.emptySet() : Collections.unmodifiableSet(createdSlivers);
    }

    @Nonnull
    @Override
    public Server getServer() {
        return server;
    }

    public List<UserSpec> getUserSpecs() {
        return userSpecs;
    }
}
