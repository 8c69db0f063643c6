/*
 * Reboots either a single sliver or all nodes of an experiment part, then waits for the part to
 * report ready or failed. The constructor picks the restart task up front, and execute runs it as
 * RestartState. Only if that succeeds does execute add a status-polling state built by the
 * JobStateFactory. The job's result is always null.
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
import be.zalbera.ilabt.jfed.highlevel.tasks.RestartTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RebootJob extends AbstractJob<Void> {

    @Nonnull
    private final JobStateFactory jobStateFactory;
    private final ExperimentPart experimentPart;
    private final RestartTask restartTask;


    public RebootJob(Experiment experiment, Sliver sliver, HighLevelTaskFactory hltf, TaskThread tt, @Nonnull JobStateFactory jobStateFactory) {
        super("Reboot sliver " + sliver.getUrn().toString(), experiment, hltf, tt);

        // The sliver path accepts any part type; whether it is an SfaExperimentPart is checked
        // only in execute, after the restart has run.
        this.experimentPart = experiment.getPart(sliver);
        this.jobStateFactory = jobStateFactory;
        this.restartTask = hltf.restartSliver(sliver);
    }

    public RebootJob(ExperimentPart experimentPart, HighLevelTaskFactory hltf, TaskThread tt, @Nonnull JobStateFactory jobStateFactory) {
        super("Rebooting nodes on " + experimentPart.getName(), experimentPart.getExperiment(), hltf, tt);

        this.experimentPart = experimentPart;
        this.jobStateFactory = jobStateFactory;

        // A whole-part restart needs the part's SFA authority, so other part types are rejected
        // before any task is created.
        if (!(experimentPart instanceof SfaExperimentPart)) {
            throw new UnsupportedOperationException("Can only reload OS on SfaExperimentPart!");
        }

        this.restartTask = hltf.restartSlice(experiment.getSlice(), ((SfaExperimentPart) experimentPart).getConnectSfaAuthority());
    }

    @Nullable
    @Override
    public Void execute() throws Exception {
        RestartState restartState = new RestartState();
        setAndRunState(restartState);
        if (restartState.getStatus() == ExperimentTaskStatus.SUCCESS) {

            // Polling needs an SfaExperimentPart; a sliver-built job on another part type throws
            // here even though the restart succeeded.
            if (!(experimentPart instanceof SfaExperimentPart)) {
                throw new UnsupportedOperationException("Can only reload OS on SfaExperimentPart!");
            }

            setAndRunState(jobStateFactory.createGetStatusUntilReadyOrFailTaskState(this, (SfaExperimentPart) experimentPart));
        }

        return null;
    }

    /**
     * Reads the job's name and prepared restart task through RebootJob.this, so it must be built
     * after the constructor has assigned restartTask.
     */
    public class RestartState extends SingleCallState<RestartTask> {
        protected RestartState() {
            super(RebootJob.this.getName(), RebootJob.this.restartTask);
        }
    }

}
