/*
 * Fetches the status of a slice at one authority and keeps the outcome in fields for callers to
 * read after the run. doTask gets an aggregate manager wrapper, rejects authorities without a GENI
 * AM service, then calls status and sorts the result into three outcomes: details stored, a busy
 * reply, or a null reply. A non-busy exception sets hardFailure and is rethrown. The getters
 * expose these flags together with the details.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatusTask extends Task {
    private static final Logger LOG = LoggerFactory.getLogger(StatusTask.class);

    private final Server auth;
    private final Slice slice;

    /**
     * busy is set only when the call failed with a busy response code, softFailure only when the
     * call returned null without error, and hardFailure only when it threw any other
     * JFedException.
     */
    private boolean busy = false;
    private boolean softFailure = false; // an error occurred, but we have to try again later
    private boolean hardFailure = false; // an error occurred, no use to retry

    private StatusDetails statusDetails;
    private final AggregateManagerWrapperFactory aggregateManagerWrapperFactory;
    private final HighLevelTaskFactory highLevelTaskFactory;

    public StatusTask(Server auth, Slice slice, AggregateManagerWrapperFactory aggregateManagerWrapperFactory, HighLevelTaskFactory highLevelTaskFactory) {
        super("Status @ "+auth.getDefaultComponentManagerUrn());
        this.auth = auth;
        this.slice = slice;

        this.aggregateManagerWrapperFactory = aggregateManagerWrapperFactory;
        this.highLevelTaskFactory = highLevelTaskFactory;
    }

    @Override
    public void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        AggregateManagerWrapper amWrapper = aggregateManagerWrapperFactory.getAggregateManagerWrapper(taskExecution, auth);
        if (!ApiInfo.hasService(auth, ApiInfo.ApiName.GENI_AM)) {
            throw new JFedHighLevelException("Tried to get Status for slice \""+slice.getUrnString()+"\", at authority \""+auth.getDefaultComponentManagerUrn()+"\", but that authority has no AM URL: cannot continue.");
        }

        // These are reset on every run so a re-execution does not report the previous result.
        hardFailure = false;
        busy = false;
        statusDetails = null;

        try {
            statusDetails = amWrapper.status(slice.getUrn(), slice.getCredentials());
        } catch (JFedException ex) {
            // A missing response code counts as a hard failure; only exceptions whose code reports
            // busy are swallowed.
            if (ex.getGeniResponseCode() == null || !ex.getGeniResponseCode().isBusy()) {
                hardFailure = true;
                throw ex;
            }
            //the exception is 'busy', we can retry later!
            LOG.warn("Got an busy-error while fetching status of sliver. Skipping...");
            busy = true;
        }

        // Worked cases: a busy reply gives busy=true, details null, softFailure=false; a null
        // reply gives busy=false, softFailure=true; a normal reply leaves both false.
        softFailure = !busy && statusDetails == null;
    }

    @Override
    public List<Task> initDependsOn() {
        return Collections.singletonList(highLevelTaskFactory.getSliceCredential(slice));
    }

    /**
     * Null before the first run and after any busy, failed or null reply.
     */
    @Nullable
    public StatusDetails getStatusDetails() {
        return statusDetails;
    }

    public Server getAuthority() {
        return auth;
    }

    public boolean isHardFailure() {
        return hardFailure;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isSoftFailure() {
        return softFailure;
    }
}
