/*
 * Base for jobs that first run their dependency tasks on a shared TaskThread and then do their own
 * work. call() collects the getAlwaysDependsOn() tasks and those getDependsOn() tasks whose
 * newExecutionNeeded() is true. It submits them all at once and waits until each one has fired its
 * callback. It calls execute() only if every dependency ended in SUCCESS. Every execution started
 * through submitTask or scheduleTask is recorded in one observable list, which getTaskExecutions()
 * exposes.
 */
package be.zalbera.jfed.gts_highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public abstract class AbstractGtsJob<V> implements Job<V> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJob.class);
    private final Marker jobMarker;
    private final String name;
    private final TaskThread tt;

    public AbstractGtsJob(String name, TaskThread tt) {
        this.name = name;
        this.tt = tt;
        this.jobMarker = MarkerFactory.getMarker(name);
    }

    /**
     * By default no tasks are rerun before every call; subclasses override this to add them.
     */
    @Nonnull
    public Collection<Task> getAlwaysDependsOn() {
        return Collections.emptyList();
    }

    /**
     * By default there are no conditional dependencies; any returned here are rerun only when
     * newExecutionNeeded() is true.
     */
    @Nonnull
    public Collection<Task> getDependsOn() {
        return Collections.emptyList();
    }

    /**
     * Final so the dependency check always comes before execute(); returns null without calling
     * execute() when any dependency did not reach SUCCESS.
     */
    @Override
    public final V call() throws Exception {
        List<Task> tasksToExecute = new ArrayList<>();

        // first submit alwaysReExecute tasks
        tasksToExecute.addAll(getAlwaysDependsOn());
        tasksToExecute.addAll(getDependsOn().stream().filter(Task::newExecutionNeeded).collect(Collectors.toList()));

        if (!tasksToExecute.isEmpty()) {

            // One count per submitted dependency: two always-tasks and one stale dependency give a
            // count of three, and await returns after three callbacks.
            CountDownLatch latch = new CountDownLatch(tasksToExecute.size());

            List<TaskExecution> taskExecutions = new ArrayList<>();

            for (Task task : tasksToExecute) {
                // The callback ignores the reported state and only counts down; the outcome is
                // read from each TaskExecution after the wait. The local list holds only this
                // round's dependencies, while submitTask also records them in the field list.
                TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
                taskExecutions.add(taskExecution);
            }

            // Blocks the calling thread with no timeout, so a task whose callback never fires
            // keeps the job waiting.
            latch.await();

            // check if all tasks SUCCESSed.
            // if not, then abort job.
            for (TaskExecution taskExecution : taskExecutions) {
                if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                    LOG.error(jobMarker, "Dependency {} has state {} instead of SUCCESS. Aborting this job!",
                            taskExecution.getName(), taskExecution.getState());
                    return null;
                }
            }
        }

        return execute();
    }

    /**
     * Job-specific work, run only after all dependencies succeeded; its result becomes the result
     * of call().
     */
    abstract public V execute() throws Exception;


    /**
     * Hands the task to the TaskThread with the given callbacks and records the execution, so
     * observers of getTaskExecutions() see it.
     */
    protected TaskExecution submitTask(Task t, TaskExecutionFinishedCallback... callbacks) {
        TaskExecution taskExecution = tt.addTask(t, callbacks);
        taskExecutions.add(taskExecution);
        return taskExecution;
    }

    /**
     * Delayed variant: the execution is recorded the same way, but no callback is attached here.
     */
    protected TaskExecution scheduleTask(Task t, long initialDelay) {
        TaskExecution taskExecution = tt.scheduleTask(t, initialDelay);
        taskExecutions.add(taskExecution);
        return taskExecution;
    }

    /**
     * JavaFX observable list so UI bindings can follow the job's executions; it only grows, since
     * nothing here removes entries.
     */
    private final ObservableList<TaskExecution> taskExecutions = FXCollections.observableArrayList();

    @Nonnull
    @Override
    public final ObservableList<TaskExecution> getTaskExecutions() {
        return taskExecutions;
    }

    /**
     * Synchronous helper for a single task: blocks until its callback fires and returns the
     * execution, whose state the caller must still check.
     */
    protected TaskExecution submitTaskAndWait(Task task) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
        latch.await();
        return taskExecution;
    }

}
