package be.zalbera.ilabt.jfed.highlevel.controller;

/**
 * Told once for every finished execution of a task, whatever its end state.
 */
@FunctionalInterface
public interface TaskFinishedCallback<T extends Task> {
    void onTaskExecutionFinished(T task, TaskExecution<T> taskExecution, TaskExecution.TaskState state);
}
