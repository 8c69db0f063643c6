/*
 * Refreshes one server's view of a slice with two calls on the same aggregate manager wrapper:
 * first the manifest, then the status. A non-null manifest is stored in the slice for that server
 * as a BASIC manifest RSpec source. A non-null status is merged with the statuses of the slice's
 * slivers at other servers, and the result becomes the slice's overall status. Both raw results
 * also stay in volatile fields for the getters, and every request is marked as needing a new run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Refreshes what one authority holds for a slice: the manifest (Describe, or ListResources on AM v2) and the
 * status of its slivers; both are stored in the slice (the model also learns the slivers from the logged calls).
 */
public class ListSliceResourcesTask extends Task {
    private final Slice slice;
    private final Server server;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;
    /**
     * Overwritten by every run that reaches the describe call, also with null when the server sent
     * no manifest.
     */
    private volatile String manifest;
    private volatile StatusDetails statusDetails;

    public ListSliceResourcesTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        super("List resources of slice " + slice.getName() + " @ " + server.getName());
        this.slice = slice;
        this.server = server;
        this.amFactory = amFactory;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        AggregateManagerWrapper am = amFactory.getAggregateManagerWrapper(taskExecution, server);
        // The manifest is fetched and stored before the status call, so if the status call throws,
        // the slice keeps the new manifest.
        manifest = am.describe(slice.getUrn(), slice.getCredentials());
        // A null manifest leaves the slice's stored manifest for this server untouched.
        if (manifest != null)
            slice.setManifestRspec(server, new ManifestRspecSource(manifest, ModelRspecType.BASIC));
        statusDetails = am.status(slice.getUrn(), slice.getCredentials());
        // Slivers at this server are skipped because statusDetails already covers them. The
        // non-null sliver statuses from other servers are folded into it with StatusDetails.merge,
        // e.g. two slivers elsewhere give merge(merge(statusDetails, s1), s2). With no other
        // slivers, the result is statusDetails itself.
        if (statusDetails != null)
            slice.setStatus(slice.getSliversStream().filter(s -> !Objects.equals(s.getServer(), server))
                    .map(Sliver::getStatus).filter(Objects::nonNull).reduce(statusDetails, StatusDetails.merge));
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Override
    public boolean newExecutionNeeded() {
        return true;
    }

    @Nullable
    public String getManifest() {
        return manifest;
    }

    @Nullable
    public StatusDetails getStatusDetails() {
        return statusDetails;
    }
}
