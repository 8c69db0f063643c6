/*
 * Provisions and starts the slice's allocated slivers at one aggregate manager, then records the
 * returned manifest RSpec and which slivers it added. doTask snapshots the slivers already known
 * at the server and gets a wrapper for that server. It then calls provisionAndStart until the
 * slice's end time and hands the manifest and the snapshot to storeManifest. The controller must
 * run the slice credential task first, because its credentials are passed to the call. Results are
 * read afterwards through getCreatedSlivers and getManifestRspec.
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

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The second half of allocate + provision: provisions (and starts) the allocated slivers of the slice at one
 * aggregate manager, with the given users. Slivers first seen in the provision manifest count as created.
 */
public class ProvisionSliverTask extends CreateTask {
    private final Slice slice;
    private final Instant endTime;
    private final Server server;
    private final List<UserSpec> userSpecs;
    private final AggregateManagerWrapperFactory amFactory;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;
    /**
     * Written by doTask on the task thread and read by other threads through getManifestRspec;
     * volatile makes the write visible to them. Null until a run has returned a manifest.
     */
    private volatile String manifestRspec;
    /**
     * Set only at the end of a successful doTask; before that it is null, which getCreatedSlivers
     * turns into an empty set.
     */
    private volatile Set<Sliver> createdSlivers;

    public ProvisionSliverTask(@Nonnull Slice slice, @Nonnull Instant endTime, @Nonnull Server server, @Nonnull List<UserSpec> userSpecs,
                               @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull SfaModel sfaModel, @Nonnull HighLevelTaskFactory hltf) {
        super("Provision Sliver @ " + server.getDefaultComponentManagerUrn());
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
        // Reset first, so a rerun that fails for another reason does not keep the flag from an
        // earlier out-of-resources failure.
        failedDueToNotEnoughFreeResources = false;
        // Copied before the provision call, so the set holds the slivers as they were before
        // provisioning, for storeManifest to compare against.
        Set<Sliver> before = new HashSet<>(slice.findSlivers(server));
        AggregateManagerWrapper am = amFactory.getAggregateManagerWrapper(taskExecution, server);
        try {
            manifestRspec = am.provisionAndStart(slice.getUrn(), slice.getCredentials(), userSpecs, Date.from(endTime));
        } catch (AggregateManagerWrapper.NotEnoughFreeResourcesException e) {
            // Marked before rethrowing so callers can tell a lack of resources apart from other
            // failures; the exception still fails the task.
            failedDueToNotEnoughFreeResources = true;
            throw e;
        }
        // A null manifest fails the task here, so storeManifest is never called with null.
        if (manifestRspec == null)
            throw new JFedHighLevelException("Provision did not return a manifest.");
        createdSlivers = storeManifest(sfaModel, slice, server, manifestRspec, before);
    }

    @Override
    public List<Task> initDependsOn() {
        // The slice credential task runs first, since doTask passes slice.getCredentials() to the
        // aggregate manager.
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Nonnull
    @Override
    public Set<Sliver> getCreatedSlivers() {
        // Read-only view of the set; empty before the first successful run.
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
}
