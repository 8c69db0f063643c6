/*
 * Runs the ListImages call for one server as a task. doTask gets an aggregate manager wrapper for
 * the server from the factory and passes it the cached user credentials and the logged in user's
 * URN. It stores the returned list in a volatile field that getDiskImageInfos reads. The only
 * dependency is the shared user credential task, and newExecutionNeeded always returns true, so
 * every request is marked as needing a new run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Lists the disk images the logged in user created at an aggregate manager (ListImages). */
public class ListDiskImagesTask extends Task {
    private final Server server;
    private final AggregateManagerWrapperFactory amFactory;
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final HighLevelTaskFactory hltf;
    /**
     * Volatile so the list written during doTask is visible to readers on other threads. A run
     * that throws never reaches the assignment, so it leaves the earlier list in place.
     */
    private volatile List<AggregateManagerWrapper.ImageInfo> diskImageInfos;

    public ListDiskImagesTask(@Nonnull Server server, @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull UserAndSliceApiWrapper wrapper,
                              @Nonnull GeniUserProvider geniUserProvider, @Nonnull HighLevelTaskFactory hltf) {
        super("List disk images @ " + server.getName());
        this.server = server;
        this.amFactory = amFactory;
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The wrapper is fetched per run with the task execution passed in. The credentials are
        // the cached user credentials, not a slice credential, because the call is made for the
        // user rather than for a slice.
        diskImageInfos = amFactory.getAggregateManagerWrapper(taskExecution, server)
                .listImages(wrapper.getCachedUserCredentialsForAM(), geniUserProvider.getLoggedInGeniUser().getUserUrn());
    }

    @Override
    public List<Task> initDependsOn() {
        // Single dependency on the user credential task from the factory, the same one the other
        // user-level list tasks use.
        return Collections.singletonList(hltf.getUserCredential());
    }

    @Override
    public boolean newExecutionNeeded() {
        return true;
    }

    /** The images found by the last successful run, else null. */
    @Nullable
    public List<AggregateManagerWrapper.ImageInfo> getDiskImageInfos() {
        return diskImageInfos;
    }
}
