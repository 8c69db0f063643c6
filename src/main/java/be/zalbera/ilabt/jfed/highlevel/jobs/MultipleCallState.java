/*
 * A job state that runs several tasks at once and waits for all of them. executeState submits
 * every task from getTasks through the job given to the constructor, records each execution,
 * blocks until every callback has fired, then calls onFinished.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

public abstract class MultipleCallState<T extends Task> extends State {
    @Nonnull
    private AbstractJob<?> job;
    @Nonnull
    protected final Map<T, TaskExecution<T>> taskExecutions = new HashMap<>();

    protected MultipleCallState(@Nonnull String name, @Nonnull AbstractJob<?> job) {
        super(name);
        this.job = job;
    }

    @Override
    public @Nonnull
    ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException {
        Collection<T> tasks = getTasks();
        // One count per task; with an empty collection the count starts at zero and await returns
        // at once.
        CountDownLatch latch = new CountDownLatch(tasks.size());
        for (T task : tasks) {
            TaskExecution<T> taskExecution = this.job.submitTask(task, (t, te, s) -> {
                onTaskExecutionFinished(t, te, s);
                // Counted down after the hook, so onFinished runs only once every per-task hook
                // has completed.
                latch.countDown();
            });
            taskExecutions.put(task, taskExecution);
        }
        latch.await();

        onFinished();

        // SUCCESS is returned whatever the individual tasks ended in; per-task outcomes are read
        // from getTaskExecutions.
        return ExperimentTaskStatus.SUCCESS;
    }

    protected void onTaskExecutionFinished(T task, TaskExecution<T> taskExecution, TaskExecution.TaskState state) {

    }

    protected void onFinished() {

    }

    abstract public Collection<T> getTasks();

    public Map<T, TaskExecution<T>> getTaskExecutions() {
        return Collections.unmodifiableMap(taskExecutions);
    }
}
