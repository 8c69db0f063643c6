/*
 * Base for tasks that send one PerformOperationalAction for a slice to one server. A subclass
 * fixes the task name, the action string and the sliver URNs through the constructor, and may
 * override getOptions to add options. doTask passes all of these, with the slice URN and
 * credentials, to the aggregate manager wrapper for the server. The slice credential task is the
 * only dependency, and every request is marked as needing a new run.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PerformOperationalAction call at one aggregate manager, on some slivers of a slice or (no slivers given) on
 * all its slivers there. Base of the restart, reload and share-LAN tasks.
 */
public abstract class OperationalActionTask extends Task {
    protected final Slice slice;
    protected final Server server;
    /**
     * Kept as given, not copied, so later changes to the caller's list show up in later runs.
     */
    protected final List<GeniUrn> sliverUrns;
    /**
     * Sent unchanged to the aggregate manager as the action to perform.
     */
    private final String action;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;

    protected OperationalActionTask(@Nonnull String name, @Nonnull Slice slice, @Nonnull Server server, @Nonnull List<GeniUrn> sliverUrns,
                                    @Nonnull String action, @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        super(name);
        this.slice = slice;
        this.server = server;
        this.sliverUrns = sliverUrns;
        this.action = action;
        this.amFactory = amFactory;
        this.hltf = hltf;
    }

    /** Extra options of the call, null for none. */
    @Nullable
    protected Map<String, ?> getOptions() {
        // The base sends no options. An override can return a map, which is read once per run.
        return null;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        // getOptions is called here at run time, not in the constructor, so an override may use
        // subclass fields that are set only after super(...) returns.
        amFactory.getAggregateManagerWrapper(taskExecution, server).performOperationalAction(slice.getUrn(), slice.getCredentials(), sliverUrns, action, getOptions());
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Override
    public boolean newExecutionNeeded() {
        return true;
    }

    @Nonnull
    public Slice getSlice() {
        return slice;
    }

    @Nonnull
    public Server getServer() {
        return server;
    }
}
