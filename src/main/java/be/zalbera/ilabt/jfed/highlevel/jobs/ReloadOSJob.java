/*
 * Reloads the operating system of one sliver, then waits for its experiment part to become ready
 * or fail. execute runs a ReloadOSState that holds the factory's reload task. On success it looks
 * up the sliver's part and runs a status-polling state from the JobStateFactory; on failure it
 * only sets a message. The result is always null.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ReloadOSTask;

import javax.annotation.Nullable;

public class ReloadOSJob extends AbstractJob<Void> {

    private final Sliver sliver;
    private final JobStateFactory jobStateFactory;

    public ReloadOSJob(Experiment experiment, Sliver sliver, HighLevelTaskFactory hltf, TaskThread tt, JobStateFactory jobStateFactory) {
        super(String.format("Reload sliver %s", sliver.getUrn()), experiment, hltf, tt);
        this.sliver = sliver;
        this.jobStateFactory = jobStateFactory;
    }

    @Nullable
    @Override
    public Void execute() throws Exception {
        ReloadOSState reloadOSState = new ReloadOSState();
        setAndRunState(reloadOSState);
        if (reloadOSState.getStatus() == ExperimentTaskStatus.SUCCESS) {
            // The part is looked up only after the reload succeeded, so for a sliver whose part is
            // not an SfaExperimentPart the OS is reloaded and then the job throws.
            ExperimentPart part = experiment.getPart(sliver);
            if (!(part instanceof SfaExperimentPart)) {
                throw new UnsupportedOperationException("Can only reload OS on SfaExperimentPart!");
            }
            setAndRunState(jobStateFactory.createGetStatusUntilReadyOrFailTaskState(this, (SfaExperimentPart) part));
        } else {
            updateMessage(String.format("Reloading sliver '%s' failed.", sliver.getUrn()));
        }
        return null;
    }

    private class ReloadOSState extends SingleCallState<ReloadOSTask> {
        protected ReloadOSState() {
            // The reload task is created here, when execute builds the state, not when the job is
            // constructed.
            super(String.format("Reload sliver %s", ReloadOSJob.this.sliver.getUrnString()),
                    ReloadOSJob.this.hltf.reloadOS(ReloadOSJob.this.sliver));
        }
    }
}
