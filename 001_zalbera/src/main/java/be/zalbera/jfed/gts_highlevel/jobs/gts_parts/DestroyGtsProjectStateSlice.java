/*
 * Tears down the GTS project held by an experiment's parts container as one job step. The
 * constructor reads the project from the container once and throws at once if there is none.
 * statefulRun then runs a single delete-project call through the inherited state machinery and
 * returns that call's status as the slice's result.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SingleCallState;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.tasks.DeleteGtsProjectTask;
import be.zalbera.jfed.gts_highlevel.tasks.GtsTaskFactory;

public class DestroyGtsProjectStateSlice extends StateSlice {
    private final GtsExperimentPartsContainer container;
    private final GtsXmlProject project;
    private final GtsTaskFactory gtsTaskFactory;

    protected DestroyGtsProjectStateSlice(final Job<?> job,
                                          final GtsExperimentPartsContainer container,
                                          final GtsTaskFactory gtsTaskFactory) {
        super(job);
        this.container = container;
        this.gtsTaskFactory = gtsTaskFactory;

        // Only containers flagged for destruction on termination are meant to reach this slice,
        // and this check runs only when assertions are enabled.
        assert container.shouldBeDestroyedOnTermination();
        project = container.getGtsProject();

        // The project is captured once here, so getName and the inner delete state use it even if
        // the container's listener later clears the container's copy.
        if (project == null) {
            throw new IllegalStateException(String.format("Could not find GTS project registered in experiment %s", this.experiment.getName()));
        }
    }

    @Override
    public String getName() {
        return "Destroy GTS Project '" + project.getId() + "'";
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
        final DeleteGtsProjectState deleteGtsProjectState = new DeleteGtsProjectState();
        setAndRunState(deleteGtsProjectState);
        // TODO: handle abnormal situations
        return deleteGtsProjectState.getStatus();
    }

    public final class DeleteGtsProjectState extends SingleCallState<DeleteGtsProjectTask> {
        protected DeleteGtsProjectState() {
            // The delete task is built when the state is constructed, from the project captured in
            // the enclosing slice's constructor.
            super(gtsTaskFactory.createDeleteGtsProjectTask(project));
        }
    }
}
