/*
 * Sends a DeleteSliver call for one slice to one server, through a wrapper from the aggregate
 * manager wrapper factory, using the slice's own credentials. Only when the call reports success
 * is the deletion recorded in the shared SfaModel. The shared slice-credential task from the
 * factory is the task's single declared dependency.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.Collections;
import java.util.List;

/** Deletes all slivers of a slice at one aggregate manager. */
public class DeleteSliversAtAuthorityTask extends Task {
    private final Slice slice;
    private final Server server;
    private final AggregateManagerWrapperFactory amFactory;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;

    public DeleteSliversAtAuthorityTask(Slice slice, Server server, AggregateManagerWrapperFactory amFactory, SfaModel sfaModel, HighLevelTaskFactory hltf) {
        // The server name goes into the task name, so two deletes of the same slice at different
        // servers can be told apart.
        super("Delete slivers @ " + server.getName());
        this.slice = slice;
        this.server = server;
        this.amFactory = amFactory;
        this.sfaModel = sfaModel;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // A false result throws before the model is touched, so a failed delete is never logged as
        // done.
        if (!amFactory.getAggregateManagerWrapper(taskExecution, server).deleteSliver(slice.getUrn(), slice.getCredentials()))
            throw new JFedHighLevelException("Deleting the slivers of " + slice.getUrn() + " at " + server.getName() + " failed");
        sfaModel.logDeletedSlivers(slice, server);
    }

    @Override
    public List<Task> initDependsOn() {
        // The factory returns one credential task per slice URN, so every delete task for the same
        // slice shares that one credential task.
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    public Slice getSlice() {
        return slice;
    }

    public Server getServer() {
        return server;
    }
}
