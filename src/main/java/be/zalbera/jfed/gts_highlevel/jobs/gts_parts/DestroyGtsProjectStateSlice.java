/*
 * Job step that deletes the GTS project held by an experiment's GTS parts container. The
 * constructor takes the project from the container and fails at once if none is held; statefulRun
 * then wraps one delete task in a single-call state, runs it, and returns that state's status as
 * the result of the slice.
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

    protected DestroyGtsProjectStateSlice(Job<?> job, GtsExperimentPartsContainer container, GtsTaskFactory gtsTaskFactory) {
        super(job);
        this.container = container;
        this.gtsTaskFactory = gtsTaskFactory;
        // This is checked only when assertions are enabled; callers are meant to pass only
        // containers flagged for deletion on termination.
        assert container.shouldBeDestroyedOnTermination();
        this.project = container.getGtsProject();
        // The container clears its project when the model drops that project id, so a project
        // already removed ends here as an IllegalStateException, before getName could dereference
        // it.
        if (project == null) {
            throw new IllegalStateException(String.format("Could not find GTS project registered in experiment %s", experiment.getName()));
        }
    }

    @Override
    public String getName() {
        return "Destroy GTS Project '" + project.getId() + "'";
    }

    @Override
    public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
        DeleteGtsProjectState deleteGtsProjectState = new DeleteGtsProjectState();
        setAndRunState(deleteGtsProjectState);
        return deleteGtsProjectState.getStatus();
    }

    public final class DeleteGtsProjectState extends SingleCallState<DeleteGtsProjectTask> {
        protected DeleteGtsProjectState() {
            // The task is built when the state is constructed, so it targets the project captured
            // by the slice's constructor.
            super(gtsTaskFactory.createDeleteGtsProjectTask(project));
        }
    }
}
