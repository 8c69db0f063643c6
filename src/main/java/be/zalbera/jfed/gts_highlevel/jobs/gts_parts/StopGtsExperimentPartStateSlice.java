/*
 * Stops the resources of one GTS experiment part in a single call, using the reservation and type
 * that the start slice stored on the part and the part's GTS project. The part is marked DELETING
 * during the call, then DELETED on SUCCESS or FAILED on any other status; no exception is thrown
 * for a failed stop.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;
import be.zalbera.jfed.gts_highlevel.tasks.StopGtsResourcesTask;

public class StopGtsExperimentPartStateSlice extends ExperimentPartStateSlice<GtsExperimentPart> {

    private final GtsTaskFactory gtsTaskFactory;

    public StopGtsExperimentPartStateSlice(Job<?> job, GtsExperimentPart experimentPart, GtsTaskFactory gtsTaskFactory) {
        super(job, experimentPart);
        this.gtsTaskFactory = gtsTaskFactory;
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
        GtsXmlProject project = experimentPart.getContainer().getGtsProject();

        experimentPart.setState(InternalState.DELETING);

        // The task is built in the state's constructor, so the part's reservation and type are
        // read at this point, before the call runs.
        StopGtsResourcesState stopState = new StopGtsResourcesState(project);
        setAndRunState(stopState);

        if (stopState.getStatus() == ExperimentTaskStatus.SUCCESS) {
            experimentPart.setState(InternalState.DELETED);
        } else {
            experimentPart.setState(InternalState.FAILED);
        }

        // The result is carried by the part's InternalState, not by the return value.
        return null;
    }

    public final class StopGtsResourcesState extends SingleCallState<StopGtsResourcesTask> {

        protected StopGtsResourcesState(GtsXmlProject project) {
            super(gtsTaskFactory.createStopGtsResourcesTask(experimentPart.getReservation(),experimentPart.getType(),project));
        }
    }
}
