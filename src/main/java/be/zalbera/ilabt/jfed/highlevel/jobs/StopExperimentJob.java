/*
 * Tears an experiment down in two steps. The first is a per-part state that calls each part
 * controller's stop for its part. After that state has been run, the second is a state over the
 * slices built by destroyContainers. The job returns null.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.parts.ExperimentPartControllerManager;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

import java.util.ArrayList;
import java.util.Collection;

/** Deletes the resources of the given parts of the experiment (all parts when none are given), in parallel. */
public class StopExperimentJob extends AbstractJob<Void> {
    /**
     * Null means every part of the experiment, with the list read when the job runs.
     */
    private final Collection<ExperimentPart> experimentParts;
    private final ExperimentPartControllerManager epcManager;

    public StopExperimentJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt, ExperimentPartControllerManager epcManager) {
        // Passing null selects all parts.
        this(experiment, null, hltf, tt, epcManager);
    }

    public StopExperimentJob(Experiment experiment, Collection<ExperimentPart> experimentParts, HighLevelTaskFactory hltf, TaskThread tt,
                             ExperimentPartControllerManager epcManager) {
        super("Terminate " + experiment.getName(), experiment, hltf, tt);
        this.experimentParts = experimentParts;
        this.epcManager = epcManager;
    }

    @Override
    public Void execute() throws Exception {
        // A given collection is copied, so changes to it after this point do not alter which parts
        // are stopped. When it is null, a copy of the experiment's parts list is taken at
        // execution time.
        Collection<ExperimentPart> parts = experimentParts != null ? new ArrayList<>(experimentParts) : experiment.getPartsListCopy();
        setAndRunState(ExperimentPartsJobSupport.perPart("Delete all resources", experiment, parts, epcManager,
                (controller, part) -> controller.stop(this, part)));
        // The container step is built and run only after the delete state has been run.
        setAndRunState(ExperimentPartsJobSupport.allSlices("Destroy containers",
                ExperimentPartsJobSupport.destroyContainers(this, experiment, epcManager)));
        return null;
    }
}
