package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.GetStatusUntilReadyOrFailTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that checks given Slice's status on a given authority, until it is READY or FAILED.
 */
public class CheckExpirationTask extends ExperimentTask {
    private static final Logger LOG = LoggerFactory.getLogger(CheckExpirationTask.class);

    protected final GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask;
    protected final SfaAuthority authority;

    /**
     * Create task, with no initial wait, that will listen until the started GetStatusUntilReadyOrFailTask finished.
     * @param experiment the Experiment which is being updated.
     * @param authority the authority at which the status has to be checked.
     * @param hltf method to get model+controller to talk to API.
     */
    CheckExpirationTask(Experiment experiment, SfaAuthority authority, HighLevelTaskFactory hltf) {
        this(experiment, authority, 0, hltf);
    }

    /**
     * Create task, with an initial wait, that will listen until the started GetStatusUntilReadyOrFailTask finished.
     * @param experiment the Experiment which is being updated.
     * @param authority the authority at which the status has to be checked.
     * @param initialWaitMillis wait for this amount of time before actually executing our task
     * @param hltf method to get model+controller to talk to API.
     */
    CheckExpirationTask(Experiment experiment, SfaAuthority authority, int initialWaitMillis, HighLevelTaskFactory hltf) {
        // The status task is created and started before this task runs, so it begins polling even
        // if this task is never executed.
        this(experiment, createAndSubmitTask(experiment, authority, hltf, initialWaitMillis));
    }

    /**
     * Create task, that will listen until the GetStatusUntilReadyOrFailTask finished.
     * @param experiment the Experiment which is being updated.
     * @param getStatusUntilReadyOrFailTask a GetStatusUntilReadyOrFailTask which was already started.
     */
    CheckExpirationTask(Experiment experiment, GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask) {
        super(experiment);
        this.getStatusUntilReadyOrFailTask = getStatusUntilReadyOrFailTask;
        this.authority = getStatusUntilReadyOrFailTask.getAuthority();
        updateTitle(String.format("Checking expiration of resources on %s", authority.getHrn()));
    }

    @Override
    protected TaskStatusIndicator.Status executeTask() {
        // Starting at -1 makes the first "Checking" line show one dot. While checks keep running,
        // the dots cycle 1, 2, 3, 1, and so on. Resetting to -1 during a wait restarts the cycle
        // at one dot.
        int punctuationCount = -1;
        while (!getStatusUntilReadyOrFailTask.isFinished()) {
            if (getStatusUntilReadyOrFailTask.getMsUntilNextCheck() == 0) {
                punctuationCount++;
                updateMessage(String.format("Checked status %d times. Checking%s", getStatusUntilReadyOrFailTask.getTriesCount(), Strings.repeat(".", 1 + punctuationCount % 3)));
            } else {
                // Remaining milliseconds are rounded up to whole seconds, so 2500 ms shows as 3
                // and 1 ms shows as 1 rather than 0.
                updateMessage(String.format("Checked status %d times. Next check in %d seconds", getStatusUntilReadyOrFailTask.getTriesCount(), roundUp(getStatusUntilReadyOrFailTask.getMsUntilNextCheck(), 1000)));

                punctuationCount = -1;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return TaskStatusIndicator.Status.FAILED;
            }
        }

        updateMessage(getStatusUntilReadyOrFailTask.getStatus()); //show actual message (like, how much responses, ...)
        // The result comes from the first sliver found on this authority, not from
        // getStatusDetails, which is only logged.
        Sliver sliver = experiment.getSlice().findSlivers(authority).get(0);
        LOG.debug("Stopped listening for results of status calls after receiving status {} ", getStatusUntilReadyOrFailTask.getStatusDetails().getGlobalStatus());

        // onFinished runs whether the result is SUCCESS or FAILED. Only FAIL gives FAILED; every
        // other global status counts as SUCCESS.
        onFinished(); //callback to inform we are complete

        switch(sliver.getStatus().getGlobalStatus()) {
            case FAIL:
                return TaskStatusIndicator.Status.FAILED;
        }

        return TaskStatusIndicator.Status.SUCCESS;
    }

    protected void onFinished(){}

    @Override
    public String toString() {
        return "StatusUntilReadyTask{" +
                "authority=" + authority +
                '}';
    }

    private static GetStatusUntilReadyOrFailTask createAndSubmitTask(Experiment experiment, SfaAuthority authority, HighLevelTaskFactory hlc, int initialWaitMillis) {
        GetStatusUntilReadyOrFailTask getStatusUntilReadyOrFailTask = hlc.getStatusUntilReadyOrFail(authority, experiment.getSlice());
        // A wait of 0 submits the status task at once. Any other value schedules it after that
        // many milliseconds.
        if (initialWaitMillis == 0) {
            hlc.submitTask(getStatusUntilReadyOrFailTask);
        } else {
            hlc.scheduleTask(getStatusUntilReadyOrFailTask, initialWaitMillis);
        }
        return getStatusUntilReadyOrFailTask;
    }

    /**  e.g.: roundUp(1, 4) == 1, roundUp(3999, 1000) == 4, roundUp(4000, 1000) == 4, roundUp(4001, 1000) == 5 */
    private static long roundUp(long num, long divisor) {
        return (num + divisor - 1) / divisor;
    }
}
