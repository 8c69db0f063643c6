/*
 * Describes one slice at one server once the slice-credential task has run. The call goes through
 * a wrapper that logs under this execution. The raw manifest text is kept in a volatile field, and
 * when present it is also stored on the slice for that server as a BASIC-model manifest source.
 * getManifestStringRspec exposes the result of the last run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** Fetches the manifest of a slice at one aggregate manager (Describe / ListResources). */
public class SliceManifestForAuthorityTask extends Task {
    private final Slice slice;
    private final Server server;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;
    /**
     * Volatile because doTask writes it on the task's thread while getManifestStringRspec may be
     * read from another.
     */
    private volatile String manifest;

    public SliceManifestForAuthorityTask(Slice slice, Server server, AggregateManagerWrapperFactory amFactory, HighLevelTaskFactory hltf) {
        super("Get manifest @ " + server.getName());
        this.slice = slice;
        this.server = server;
        this.amFactory = amFactory;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // Overwritten on every run, so a null answer also clears the text kept from an earlier
        // run.
        manifest = amFactory.getAggregateManagerWrapper(taskExecution, server).describe(slice.getUrn(), slice.getCredentials());
        // Only a non-null manifest reaches the slice. Otherwise the slice keeps whatever manifest
        // it had for this server.
        if (manifest != null)
            slice.setManifestRspec(server, new ManifestRspecSource(manifest, ModelRspecType.BASIC));
    }

    @Override
    public List<Task> initDependsOn() {
        // describe needs the slice credentials, so the slice-credential task must finish first.
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    /** The manifest of the last run, or null. */
    @Nullable
    public StringRspec getManifestStringRspec() {
        // Wraps the text in a new StringRspec on each call, so callers never share one instance.
        return manifest == null ? null : new StringRspec(manifest);
    }
}
