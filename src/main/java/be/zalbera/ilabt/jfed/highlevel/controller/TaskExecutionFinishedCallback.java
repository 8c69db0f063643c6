package be.zalbera.ilabt.jfed.highlevel.controller;

/**
 * The callback form jobs hand to {@link TaskThread#addTask(Task, TaskFinishedCallback[])}.
 */
@FunctionalInterface
public interface TaskExecutionFinishedCallback<T extends Task> extends TaskFinishedCallback<T> {
}
