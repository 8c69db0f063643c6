package be.zalbera.ilabt.jfed.highlevel.jobs.parts;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.ExperimentPartsContainer;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;

import javax.annotation.Nullable;

/**
 * Controller of experiment parts that are not SFA slivers (e.g. GTS resources). Such parts live in a container
 * (made before the parts start, destroyed on termination) and are found in the request by the controller itself.
 */
public interface NonSfaExperimentPartController<P extends ExperimentPart, C extends ExperimentPartsContainer> extends ExperimentPartController<P> {
    @Nullable
    StateSlice initializeContainer(Job<?> job);

    @Nullable
    StateSlice destroyContainer(Job<?> job, C container);

    @Nullable
    Class<C> getContainerClass();

    /** Adds the parts this controller handles, found in the experiment's request, to the experiment. */
    void populateExperimentParts(Experiment experiment);
}
