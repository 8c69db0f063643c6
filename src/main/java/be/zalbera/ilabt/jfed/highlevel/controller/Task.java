package be.zalbera.ilabt.jfed.highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work (mostly one or a few API calls) run by the {@link TaskThread}. Before a task runs, the tasks it
 * depends on ({@link #initDependsOn()}) are run first when they report {@link #newExecutionNeeded()}.
 */
public abstract class Task {
    private final String name;
    private List<Task> dependsOn;
    private final List<TaskFinishedCallback> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger activeExecutions = new AtomicInteger();
    private volatile TaskExecution<?> lastExecution;
    private volatile boolean succeededOnce;

    public Task(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract void doTask(TaskExecution taskExecution) throws JFedException, InterruptedException;

    /** The tasks that must have run (successfully) before this one. */
    public List<Task> initDependsOn() {
        return Collections.emptyList();
    }

    public final synchronized List<Task> getDependsOn() {
        if (dependsOn == null)
            dependsOn = new ArrayList<>(initDependsOn());
        return dependsOn;
    }

    /** Whether a dependent task needs this task to run again. By default: until it has succeeded once. */
    public boolean newExecutionNeeded() {
        return !succeededOnce;
    }

    /** Called for every finished execution of this task. */
    public void addCallback(TaskFinishedCallback<?> callback) {
        callbacks.add(callback);
    }

    List<TaskFinishedCallback> getCallbacks() {
        return callbacks;
    }

    /** True while an execution of this task is queued or running. */
    public boolean isActive() {
        return activeExecutions.get() > 0;
    }

    public TaskExecution<?> getLastExecution() {
        return lastExecution;
    }

    void executionQueued(TaskExecution<?> execution) {
        activeExecutions.incrementAndGet();
        lastExecution = execution;
    }

    void executionFinished(TaskExecution<?> execution) {
        activeExecutions.decrementAndGet();
        if (execution.getState() == TaskExecution.TaskState.SUCCESS)
            succeededOnce = true;
    }

    @Override
    public String toString() {
        return name;
    }
}
