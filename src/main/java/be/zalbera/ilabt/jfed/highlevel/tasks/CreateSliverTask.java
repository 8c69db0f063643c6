/*
 * Creates at one aggregate manager the slivers of the slice's request RSpec in one createSliver
 * call that carries the user specs and the end time, then registers the slivers the returned
 * manifest names. doTask reads the request, makes a copy whose expiration is the end time, sends
 * it, maps the three known refusal exceptions to the CreateTask failure flags, and stores the
 * manifest. Two static helpers, also used by CreateSliverReservationTask, add one lease to a
 * request for a server's nodes and list the nodes whose lease the manifest does not show.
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
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.impl.BasicLease;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the slivers of the slice's request at one aggregate manager in one call (CreateSliver on AM v2, or
 * Allocate + Provision + start on v3), with the given users, expiring at the end time.
 */
public class CreateSliverTask extends CreateTask {
    /**
     * One id serves both as the lease's id and as the reference each node of the server gets.
     */
    static final String NITOS_LEASE_ID = "jfed-lease";

    private final Slice slice;
    private final Instant endTime;
    private final Server server;
    private final List<UserSpec> userSpecs;
    private final AggregateManagerWrapperFactory amFactory;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;
    /**
     * The raw manifest of the last createSliver call; null before a run or when the call returned
     * none.
     */
    private volatile String manifestRspec;
    private volatile Set<Sliver> createdSlivers;

    public CreateSliverTask(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull Server server, @Nonnull List<UserSpec> userSpecs,
                            @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull SfaModel sfaModel, @Nonnull HighLevelTaskFactory hltf) {
        super("Create Sliver @ " + server.getDefaultComponentManagerUrn());
        this.slice = slice;
        this.endTime = endTime;
        this.server = server;
        this.userSpecs = userSpecs;
        this.amFactory = amFactory;
        this.sfaModel = sfaModel;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        failedDueToNotEnoughFreeResources = false;
        failedDueToTermAndConditionsNotAccepted = false;
        failedDueToReservationProblem = false;
        RequestRspecSource request = slice.getRequestRspec();
        if (request == null)
            throw new JFedHighLevelException("No Request Rspec found. Cannot continue.");
        // Taken before the call so that storeManifest returns only the slivers this call added,
        // not ones the slice already had at this server.
        Set<Sliver> before = new HashSet<>(slice.findSlivers(server));
        // updateExpires works on a copy, leaving the slice's own request unchanged; an unparsable
        // request comes back as is, so its XML may still be null here.
        String rspec = updateExpires(server, request, endTime).getRspecXmlString();
        if (rspec == null)
            throw new JFedHighLevelException("No Request Rspec found. Cannot continue.");
        AggregateManagerWrapper am = amFactory.getAggregateManagerWrapper(taskExecution, server);
        try {
            manifestRspec = am.createSliver(slice.getUrn(), slice.getCredentials(), rspec, userSpecs, Date.from(endTime));
        } catch (AggregateManagerWrapper.NotEnoughFreeResourcesException e) {
            // Each refusal sets its flag for the caller and is rethrown, so the task still fails.
            failedDueToNotEnoughFreeResources = true;
            throw e;
        } catch (AggregateManagerWrapper.TermsAndConditionsException e) {
            failedDueToTermAndConditionsNotAccepted = true;
            throw e;
        } catch (AggregateManagerWrapper.ReservationProblemException e) {
            failedDueToReservationProblem = true;
            throw e;
        }
        if (manifestRspec == null)
            throw new JFedHighLevelException("CreateSliver did not return a manifest.");
        createdSlivers = storeManifest(sfaModel, slice, server, manifestRspec, before);
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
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

    @Nullable
    public String getManifestRspec() {
        return manifestRspec;
    }

    /**
     * NITOS reserves nodes by lease: the request with one lease from start to end, referred to by every node of
     * this server.
     */
    @Nonnull
    public static ModelRspec createRequestWithNitosLease(@Nonnull String rspec, @Nonnull Server server, @Nonnull Instant startTime, @Nonnull Instant endTime)
            throws JFedHighLevelException {
        // The request is parsed anew and the lease is added to that fresh model, so the caller's
        // XML string is not touched.
        ModelRspec model = new RequestRspecSource(rspec, ModelRspecType.BASIC).getModelRspec(ModelRspecType.BASIC);
        if (model == null)
            throw new JFedHighLevelException("Cannot parse the request RSpec to add a lease");
        model.addLease(new BasicLease(NITOS_LEASE_ID, NITOS_LEASE_ID, Date.from(startTime), Date.from(endTime)));
        // Only nodes at this server get the lease reference; nodes of other aggregate managers in
        // the same request are left as they are.
        for (RspecNode node : nodesAt(model, server))
            node.addLeaseIdRef(NITOS_LEASE_ID);
        return model;
    }

    /** The component ids of the requested nodes of this server that the manifest does not show with a lease. */
    @Nonnull
    public static List<GeniUrn> checkForFailedNitosReservations(@Nonnull String manifestRspec, @Nonnull Server server, @Nonnull ModelRspec request) {
        ModelRspec manifest = new ManifestRspecSource(manifestRspec, ModelRspecType.BASIC).getModelRspec(ModelRspecType.BASIC);
        List<GeniUrn> failed = new ArrayList<>();
        // Requested and manifest nodes are paired by client id; when several manifest nodes share
        // one, the last one found wins. If the manifest cannot be parsed, no node is paired and
        // every requested node of the server is reported.
        for (RspecNode requested : nodesAt(request, server)) {
            RspecNode got = null;
            if (manifest != null)
                for (RspecNode n : manifest.getNodes())
                    if (n.getClientId() != null && n.getClientId().equals(requested.getClientId()))
                        got = n;
            // A node counts as failed when it is missing from the manifest or has no lease
            // reference; it is reported by its component id, or by the server's component manager
            // URN when the request gave none.
            if (got == null || got.getLeaseIdRefs() == null || got.getLeaseIdRefs().isEmpty())
                failed.add(requested.getComponentId() != null ? requested.getComponentId() : GeniUrn.parse(server.getDefaultComponentManagerUrn()));
        }
        return failed;
    }

    private static List<RspecNode> nodesAt(@Nonnull ModelRspec model, @Nonnull Server server) {
        // If the server's component manager URN does not parse, cm is null and every node of the
        // model is kept. Example: with cm the URN of aggregate A, a request with two nodes at A
        // and one at B yields the two at A.
        GeniUrn cm = GeniUrn.parse(server.getDefaultComponentManagerUrn());
        List<RspecNode> res = new ArrayList<>();
        for (RspecNode node : model.getNodes())
            if (cm == null || cm.equals(node.getComponentManagerId()))
                res.add(node);
        return res;
    }
}
