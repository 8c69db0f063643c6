/*
 * Renews all slivers of a slice at one aggregate manager until a given time, then sets that time
 * on each sliver the local slice model holds for the server. The slice credential task must run
 * first. Each request runs the renewal again.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/** Sets a new expiration time of all slivers of the slice at one aggregate manager (Renew / RenewSliver). */
public class RenewSliversTask extends Task {
    private final Slice slice;
    private final Server server;
    private final Instant expirationTime;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;

    public RenewSliversTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull Instant expirationTime,
                            @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        super("Renew slivers of " + slice.getName() + " @ " + server.getName());
        this.slice = slice;
        this.server = server;
        this.expirationTime = expirationTime;
        this.amFactory = amFactory;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // A false return from renewSliver fails the task; the local sliver dates then stay
        // unchanged, since the loop below only runs after success.
        if (!amFactory.getAggregateManagerWrapper(taskExecution, server).renewSliver(slice.getUrn(), slice.getCredentials(), Date.from(expirationTime)))
            throw new JFedHighLevelException("Renew of the slivers @ " + server.getName() + " failed");
        // Every sliver the slice holds for this server gets the new time, because the call was
        // made with the slice URN and not with single sliver URNs.
        for (Sliver s : slice.findSlivers(server))
            s.setExpirationDate(expirationTime);
    }

    @Override
    public List<Task> initDependsOn() {
        // The slice credential task runs first, since the call passes slice.getCredentials().
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Override
    public boolean newExecutionNeeded() {
        // True unconditionally, so the controller is told a new execution is needed on every
        // request.
        return true;
    }
}
