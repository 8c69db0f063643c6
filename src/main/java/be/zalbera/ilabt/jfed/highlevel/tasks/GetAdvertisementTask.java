/*
 * Fetches a server's advertisement RSpec through the aggregate manager wrapper's listResources,
 * using the cached user credentials, and keeps the XML string for callers to read after the run.
 * The available flag is fixed per instance and chooses between only available resources and all
 * resources. The factory builds one variant for each flag value. The task depends on the shared
 * user-credential task.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Fetches the advertisement RSpec of an aggregate manager (ListResources), of all or only the available resources. */
public class GetAdvertisementTask extends Task {
    private final Server server;
    private final boolean available;
    private final AggregateManagerWrapperFactory amFactory;
    private final UserAndSliceApiWrapper wrapper;
    private final HighLevelTaskFactory hltf;
    /**
     * Volatile, because it is written during the run and read by callers on other threads. It is
     * null until a run succeeds. If a later listResources throws, the assignment is skipped and
     * the previous value stays.
     */
    private volatile String advertisement;

    public GetAdvertisementTask(@Nonnull Server server, boolean available, @Nonnull AggregateManagerWrapperFactory amFactory,
                                @Nonnull UserAndSliceApiWrapper wrapper, @Nonnull HighLevelTaskFactory hltf) {
        super("Get " + (available ? "available" : "all") + " resources @ " + server.getName());
        this.server = server;
        this.available = available;
        this.amFactory = amFactory;
        this.wrapper = wrapper;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The credential list is read when the task runs, not when it is built, so it holds
        // whatever the cache contains at that moment.
        advertisement = amFactory.getAggregateManagerWrapper(taskExecution, server).listResources(wrapper.getCachedUserCredentialsForAM(), available);
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getUserCredential());
    }

    @Override
    public boolean newExecutionNeeded() {
        // Always true, so each submission queries the server again instead of reusing an earlier
        // run.
        return true;
    }

    @Nonnull
    public Server getServer() {
        return server;
    }

    public boolean isAvailable() {
        return available;
    }

    /** The advertisement of the last successful run, else null. */
    @Nullable
    public String getAdvertisementRspecString() {
        return advertisement;
    }
}
