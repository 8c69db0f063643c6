package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

import javax.annotation.Nullable;

/** A state that runs one task on the job's task thread and waits for it: SUCCESS when the task succeeded. */
public abstract class SingleCallState<T extends Task> extends State {
    protected final T task;
    private TaskExecution<T> taskExecution;

    protected SingleCallState(T task) {
        this(task.getName(), task);
    }

    protected SingleCallState(String name, T task) {
        super(name);
        this.task = task;
    }

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
        taskExecution = job.submitTaskAndWait(task);
        return taskExecution.getState() == TaskExecution.TaskState.SUCCESS ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
    }

    public T getTask() {
        return task;
    }

    /** Null until the state has run. */
    @Nullable
    public TaskExecution<T> getTaskExecution() {
        return taskExecution;
    }
}
