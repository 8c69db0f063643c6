/*
 * Asks the aggregate manager of a sliver's authority for the status of that sliver's whole slice,
 * using the slice URN and slice credentials rather than the sliver's own URN. The constructor
 * reads the sliver's server to build the task name, so the sliver must be non-null and have a
 * server. doTask rejects authorities without a GENI AM service, then gets a wrapper for this
 * execution and calls status, discarding the returned result.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Get the status of a sliver
 */
public class SliverStatusTask extends Task {
    private final Sliver sliver;

    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
    private final HighLevelTaskFactory highLevelTaskFactory;

    public SliverStatusTask(@Nonnull Sliver sliver, AggregateManagerWrapperFactory aggregateManagerWrapperFactory, HighLevelTaskFactory highLevelTaskFactory) {
        super("Get Sliver Status @ "+sliver.getServer().getDefaultComponentManagerUrn());
        this.sliver = sliver;
        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
        this.highLevelTaskFactory = highLevelTaskFactory;
    }

    @Override
    public void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        Server auth = sliver.getServer();
        // The check runs before any wrapper is created, so an authority without an AM fails with a
        // JFedHighLevelException and no status call is made.
        if (!ApiInfo.hasService(auth, ApiInfo.ApiName.GENI_AM)) {
            throw new JFedHighLevelException("Tried to get Status for sliver \""+sliver.getUrnString()+"\", at authority \""+auth.getDefaultComponentManagerUrn()+"\", but that authority has no AM URL: cannot continue.");
        }
        AggregateManagerWrapper amWrapper = aggregateManagerWrapperFactory.getAggregateManagerWrapper(taskExecution, auth);

        amWrapper.status(sliver.getSlice().getUrn(), sliver.getSlice().getCredentials());
    }

    @Override
    public List<Task> initDependsOn() {
        List<Task> res = new ArrayList<>();
        // The slice credential task is the only dependency listed; doTask passes the slice's
        // credentials to status.
        res.add(highLevelTaskFactory.getSliceCredential(sliver.getSlice()));
        return res;
    }
}
