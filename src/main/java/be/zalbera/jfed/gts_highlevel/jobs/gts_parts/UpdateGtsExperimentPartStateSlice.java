/*
 * Refreshes one GTS experiment part by running a single resource-listing call for the part's GTS
 * project.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.tasks.GtsListResourcesTask;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;

public class UpdateGtsExperimentPartStateSlice extends ExperimentPartStateSlice<GtsExperimentPart> {

    private final GtsTaskFactory gtsTaskFactory;

    public UpdateGtsExperimentPartStateSlice(Job<?> job, GtsExperimentPart experimentPart, GtsTaskFactory gtsTaskFactory) {
        super(job, experimentPart);
        this.gtsTaskFactory = gtsTaskFactory;
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
        GtsXmlProject project = experimentPart.getContainer().getGtsProject();

        // Unlike the start and stop slices, this slice does not check the listing's status and
        // does not change the part's InternalState.
        setAndRunState(new UpdateGtsExperimentPartState(project));

        // Returns null whatever the listing produced.
        return null;
    }

    private final class UpdateGtsExperimentPartState extends SingleCallState<GtsListResourcesTask> {

        protected UpdateGtsExperimentPartState(GtsXmlProject project) {
            super(gtsTaskFactory.createGtsListResourcesTask(project));
        }
    }
}
