/*
 * Asks the slice authority for the slices of the logged-in user and makes each one known in the
 * model. For each slice it submits the shared AggregatesForSliceTask without waiting for it. The
 * user credential task must run first. Each request runs the lookup again.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;

import java.util.Collections;
import java.util.List;

/**
 * Finds the slices of the logged in user and, for each, queues the lookup of the aggregates that hold it (the
 * shared {@link AggregatesForSliceTask} of the slice), before this task ends.
 */
public class ResolveUserAndSlicesTask extends Task {
    private final UserAndSliceApiWrapper wrapper;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final JavaFXLogger logger;
    private final HighLevelTaskFactory hltf;

    public ResolveUserAndSlicesTask(UserAndSliceApiWrapper wrapper, GeniUserProvider geniUserProvider, SfaModel sfaModel, JavaFXLogger logger, HighLevelTaskFactory hltf) {
        super("Resolve user and slices");
        this.wrapper = wrapper;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel = sfaModel;
        this.logger = logger;
        this.hltf = hltf;
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException {
        // The request is made with the URN of the user logged in at run time.
        List<GeniUrn> slices = wrapper.getSlicesForUser(JavaFXLogger.wrap(logger, taskExecution), geniUserProvider.getLoggedInGeniUser().getUserUrn());
        // A null slice list ends the task as successful with nothing queued.
        if (slices == null)
            return;
        for (GeniUrn urn : slices) {
            // Each URN goes through sfaModel.logExistSlice to get the Slice that the aggregate
            // lookup is built for.
            Slice slice = sfaModel.logExistSlice(urn);
            // Submitted, not run: this task does not wait for the lookups, which may still be
            // running when it ends.
            hltf.submitTask(hltf.getAggregatesForSlice(slice));
        }
    }

    @Override
    public List<Task> initDependsOn() {
        // The user credential task runs first.
        return Collections.singletonList(hltf.getUserCredential());
    }

    @Override
    public boolean newExecutionNeeded() {
        // True unconditionally, so each request fetches the slice list afresh.
        return true;
    }
}
