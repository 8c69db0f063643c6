/*
 * Deletes one disk image, named by URN, at the given aggregate manager, using the user's
 * credentials rather than any slice credential; the user credential task must run first, as
 * initDependsOn declares.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/** Deletes a disk image the user created at an aggregate manager (DeleteImage). */
public class DeleteImageTask extends Task {
    private final Server server;
    private final GeniUrn imageUrn;
    private final AggregateManagerWrapperFactory amFactory;
    private final UserAndSliceApiWrapper wrapper;
    private final HighLevelTaskFactory hltf;

    public DeleteImageTask(@Nonnull Server server, @Nonnull GeniUrn imageUrn, @Nonnull AggregateManagerWrapperFactory amFactory,
                           @Nonnull UserAndSliceApiWrapper wrapper, @Nonnull HighLevelTaskFactory hltf) {
        super("Delete disk image " + imageUrn);
        this.server = server;
        this.imageUrn = imageUrn;
        this.amFactory = amFactory;
        this.wrapper = wrapper;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The wrapper is obtained per execution for this server, and the credentials for the call
        // come from the user and slice API wrapper; any JFedException thrown here propagates out
        // of doTask.
        amFactory.getAggregateManagerWrapper(taskExecution, server).deleteImage(wrapper.getCachedUserCredentialsForAM(), imageUrn);
    }

    @Override
    public List<Task> initDependsOn() {
        // Only the user credential is needed, so unlike the create tasks this task does not wait
        // for a slice credential.
        return Collections.singletonList(hltf.getUserCredential());
    }
}
