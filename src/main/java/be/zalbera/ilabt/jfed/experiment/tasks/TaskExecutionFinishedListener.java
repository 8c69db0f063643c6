/*
 * Callback interface that is handed one finished TaskExecution of any result type.
 */
package be.zalbera.ilabt.jfed.experiment.tasks;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

public interface TaskExecutionFinishedListener {
    void onTaskExecutionFinished(TaskExecution<?> taskExecution);
}
