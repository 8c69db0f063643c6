/*
 * Polls the status of one slice at one authority, waiting longer between calls, until this
 * authority's reply is READY or FAIL or the next wait would pass the deadline. Each reply is
 * stored and merged with the statuses of the slice's slivers at other servers, then set on the
 * slice. Progress fields are volatile: tries, time of the next call, human-readable text, last
 * details and the fatal flag. Most of them are reset at the start of every run, so another thread
 * can poll the getters while doTask sleeps. Busy replies are retried. Other exceptions leave
 * doTask, and a callback turns their message into the status text.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the status of a slice at one authority again and again (waiting longer between the calls) until every
 * sliver is ready or one failed, or until the time limit. A busy reply is retried; any other error, a failed
 * sliver or the time limit is a "fatal stop". {@link #isFinished()} turns true whenever an execution ends, also
 * when it failed before running (e.g. no slice credential).
 */
public class GetStatusUntilReadyOrFailTask extends Task {
    private static final Logger LOG = LoggerFactory.getLogger(GetStatusUntilReadyOrFailTask.class);
    /**
     * Waits start here and double after each call: 5 s, 10 s, 20 s, 40 s, then stay at
     * MAX_WAIT_MS.
     */
    static final long FIRST_WAIT_MS = 5_000L;
    static final long MAX_WAIT_MS = 60_000L;
    /**
     * 60 × 60 000 ms, which is one hour.
     */
    static final long DEFAULT_TIMEOUT_MS = 60L * 60_000L;

    private final SfaAuthority authority;
    private final Slice slice;
    private final AggregateManagerWrapperFactory amFactory;
    private final HighLevelTaskFactory hltf;
    private final long firstWaitMs;
    private final long timeoutMs;

    /**
     * Set only when a run ends on FAIL or on the time limit. A run that throws leaves it false, so
     * isFatalStop also checks the execution state.
     */
    private volatile boolean fatalStop = false;
    private volatile int triesCount = 0;
    /**
     * Absolute time in milliseconds of the next status call. 0 means a call is being made or none
     * is planned.
     */
    private volatile long nextCheckAt = 0;
    private volatile String status = "Not started";
    /**
     * The last reply from this authority, unmerged. It is null before the first successful reply
     * of a run.
     */
    private volatile StatusDetails statusDetails;

    public GetStatusUntilReadyOrFailTask(@Nonnull SfaAuthority authority, @Nonnull Slice slice, @Nonnull AggregateManagerWrapperFactory amFactory,
                                         @Nonnull HighLevelTaskFactory hltf) {
        this(authority, slice, amFactory, hltf, FIRST_WAIT_MS, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Package-private constructor that lets the first wait and the time limit be chosen. The
     * public constructor uses 5 s and one hour.
     */
    GetStatusUntilReadyOrFailTask(@Nonnull SfaAuthority authority, @Nonnull Slice slice, @Nonnull AggregateManagerWrapperFactory amFactory,
                                  @Nonnull HighLevelTaskFactory hltf, long firstWaitMs, long timeoutMs) {
        super("Wait until ready @ " + authority.getName());
        this.authority = authority;
        this.slice = slice;
        this.amFactory = amFactory;
        this.hltf = hltf;
        this.firstWaitMs = firstWaitMs;
        this.timeoutMs = timeoutMs;
        // For an execution that ends without success and with an exception, the status text is
        // overwritten with that exception's message.
        addCallback((task, execution, state) -> {
            if (state != TaskExecution.TaskState.SUCCESS && execution.getException() != null)
                status = "Status check failed: " + execution.getException().getMessage();
        });
    }

    @Override
    protected void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException {
        // Reset so the getters do not show the previous run while this one starts. Re-runs happen
        // because newExecutionNeeded is always true.
        fatalStop = false;
        triesCount = 0;
        statusDetails = null;
        AggregateManagerWrapper am = amFactory.getAggregateManagerWrapper(taskExecution, authority.getServer());
        // The deadline is fixed once per run, before the first call, so the time spent in status
        // calls counts toward the limit.
        long deadline = System.currentTimeMillis() + timeoutMs;
        long wait = firstWaitMs;
        while (true) {
            // Cleared while the call is made, so getMsUntilNextCheck reports 0 during it.
            nextCheckAt = 0;
            triesCount++;
            try {
                StatusDetails details = am.status(slice.getUrn(), slice.getCredentials());
                statusDetails = details;
                // A null reply leaves the slice status as it was. The reduce starts from this
                // authority's details and merges in the non-null statuses of slivers at other
                // servers. Slivers at this authority's server are left out, since details already
                // covers them.
                if (details != null)
                    slice.setStatus(slice.getSliversStream().filter(s -> !Objects.equals(s.getServer(), authority.getServer()))
                            .map(Sliver::getStatus).filter(Objects::nonNull).reduce(details, StatusDetails.merge));
            } catch (JFedException e) {
                // Only an error whose GENI code is busy is swallowed. With no code, or any other
                // code, the exception ends the run. After a busy reply, statusDetails keeps its
                // earlier value, which is null if it comes on the first try.
                if (e.getGeniResponseCode() == null || !e.getGeniResponseCode().isBusy())
                    throw e;
                LOG.info("Authority {} is busy, will ask the status again", authority.getName());
            }
            // The decision uses this authority's own reply, not the merged slice status. With no
            // reply yet, global is null, and null is neither READY nor FAIL, so waiting goes on.
            StatusDetails.SliverStatus global = statusDetails == null ? null : statusDetails.getGlobalStatus();
            if (global == StatusDetails.SliverStatus.READY) {
                status = "All resources are ready (" + triesCount + " status calls)";
                return;
            }
            if (global == StatusDetails.SliverStatus.FAIL) {
                fatalStop = true;
                status = "One or more resources failed" + (statusDetails.getAllErrors().isEmpty() ? "" : ": " + statusDetails.getAllErrors());
                return;
            }
            // The check looks ahead: the run stops now if sleeping the next wait would end after
            // the deadline. With the defaults, after the waits of 5, 10, 20 and 40 s every further
            // wait is 60 s. The run therefore stops at the first call made less than 60 s before
            // the deadline.
            if (System.currentTimeMillis() + wait > deadline) {
                fatalStop = true;
                status = "Resources not ready after " + (timeoutMs / 1000) + " seconds (last status: " + global + ")";
                return;
            }
            status = "Status is " + global + ", checked " + triesCount + " times";
            // Published before sleeping so observers can count down to the next call.
            nextCheckAt = System.currentTimeMillis() + wait;
            // An interrupt during the sleep ends the run with InterruptedException, leaving
            // nextCheckAt set.
            Thread.sleep(wait);
            // Doubling with a cap. For example, from 40 000 ms the next wait is min(80 000, 60
            // 000) = 60 000 ms, and it stays there.
            wait = Math.min(wait * 2, MAX_WAIT_MS);
        }
    }

    @Override
    public List<Task> initDependsOn() {
        // The slice credential is needed because every status call passes slice.getCredentials().
        return Collections.singletonList(hltf.getSliceCredential(slice));
    }

    @Override
    public boolean newExecutionNeeded() {
        return true;
    }

    @Nonnull
    public SfaAuthority getAuthority() {
        return authority;
    }

    @Nonnull
    public Slice getSlice() {
        return slice;
    }

    /** True once an execution has ended (whatever its result). */
    public boolean isFinished() {
        TaskExecution<?> last = getLastExecution();
        return last != null && last.isCompleted();
    }

    /** True when waiting ended without all resources ready: a failed resource, an error or the time limit. */
    public boolean isFatalStop() {
        TaskExecution<?> last = getLastExecution();
        // True if this run set the flag, or if the last execution completed in a state other than
        // SUCCESS. The second case covers exceptions, which never set the flag.
        return fatalStop || last != null && last.isCompleted() && last.getState() != TaskExecution.TaskState.SUCCESS;
    }

    public int getTriesCount() {
        return triesCount;
    }

    /** Time until the next status call, 0 while a call is being made (or none is planned). */
    public long getMsUntilNextCheck() {
        long at = nextCheckAt;
        // An overdue check would give a negative difference, so it is clamped to 0.
        return at == 0 ? 0 : Math.max(0, at - System.currentTimeMillis());
    }

    /** A human readable summary of where the waiting stands. */
    public String getStatus() {
        return status;
    }

    @Nullable
    public StatusDetails getStatusDetails() {
        return statusDetails;
    }
}
