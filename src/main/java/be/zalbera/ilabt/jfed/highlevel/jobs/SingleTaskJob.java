package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

import javax.annotation.Nullable;

/**
 * A job that runs a single task (made by {@link #createTask()}) in one state, then hands the outcome to
 * {@link #onFinished}.
 */
public abstract class SingleTaskJob<T extends Task, V> extends AbstractJob<V> {
    public SingleTaskJob(String name, Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt) {
        super(name, experiment, hltf, tt);
    }

    /** The state that runs the task. */
    public class ExecuteTaskState extends SingleCallState<T> {
        public ExecuteTaskState(T task) {
            super(task);
        }

        @Override
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
            ExperimentTaskStatus res = super.executeState(job);
            onFinished(getTask(), getTaskExecution());
            return res;
        }
    }

    public abstract T createTask();

    /** Called once the task has finished (in any end state). */
    protected void onFinished(T task, be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution<T> taskExecution) {
    }

    /** The result of the job, read after the task finished. */
    @Nullable
    public V getResult() {
        return null;
    }

    @Override
    public V execute() throws Exception {
        setAndRunState(new ExecuteTaskState(createTask()));
        return getResult();
    }
}
