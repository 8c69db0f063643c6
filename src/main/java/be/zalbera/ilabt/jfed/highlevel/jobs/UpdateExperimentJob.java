/*
 * Refreshes the experiment by running one per-part state in which each part controller's update is
 * called for its part. The state runs over a copy of the parts list taken when the job runs.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

/** Refreshes the state of every part of the experiment (status calls), in parallel. */
public class UpdateExperimentJob extends AbstractJob<Void> {
    private final ExperimentPartControllerManager epcManager;

    public UpdateExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt, ExperimentPartControllerManager epcManager) {
        super("Update status of " + experiment.getName(), experiment, hltf, tt);
        this.epcManager = epcManager;
    }

    @Override
    public Void execute() throws Exception {
        // The parts list is copied at execution, so parts added later are not updated by this run.
        // The job returns null whatever the state's outcome.
        setAndRunState(ExperimentPartsJobSupport.perPart("Update status", experiment, experiment.getPartsListCopy(), epcManager,
                (controller, part) -> controller.update(this, part)));
        return null;
    }
}
