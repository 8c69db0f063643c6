/*
 * Owns one daemon thread that takes executions from a FIFO queue and runs them one at a time, plus
 * a daemon scheduler thread that moves delayed executions into that queue. Every execution is
 * created through createExecution, which registers it with its task and announces it to the
 * listeners, and ends through finish, which sets its end state and announces that. Before calling
 * doTask, run goes through the task's dependencies in order and runs inline, recursively, each one
 * whose newExecutionNeeded is true. requestStop sets a flag, interrupts the thread and cancels
 * queued and delayed executions.
 */
package be.zalbera.ilabt.jfed.highlevel.controller;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued tasks one after the other on a single thread. Before a task runs, its dependencies that need a new
 * execution are run (on the same thread); when one of them fails, the task fails without running.
 */
@Singleton
public class TaskThread {
    private static final Logger LOG = LoggerFactory.getLogger(TaskThread.class);

    /** Told about every execution that gets queued and every one that finishes. */
    public interface TaskThreadListener {
        void onTaskExecutionQueued(TaskExecution<?> taskExecution);
        void onTaskExecutionFinished(TaskExecution<?> taskExecution);
    }

    private final LinkedBlockingQueue<TaskExecution<?>> queue = new LinkedBlockingQueue<>();
    /**
     * Used only by scheduleTask; shutdownNow in requestStop drops timers that have not fired yet.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TaskThread-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final List<TaskThreadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Delayed executions not yet queued. Whichever removes an execution first, the timer or
     * requestStop, either queues it or cancels it, so it ends only once.
     */
    private final Set<TaskExecution<?>> delayed = ConcurrentHashMap.newKeySet();
    private final Thread thread;
    private volatile boolean stopRequested = false;

    @Inject
    public TaskThread() {
        thread = new Thread(this::runLoop, "TaskThread");
        thread.setDaemon(true);
        thread.start();
    }

    public void addListener(TaskThreadListener listener) {
        listeners.add(listener);
    }

    public <T extends Task> TaskExecution<T> addTask(T task) {
        // The cast selects the List overload; a null list adds no callbacks.
        return addTask(task, (List<TaskFinishedCallback<T>>) null);
    }

    @SafeVarargs
    public final <T extends Task> TaskExecution<T> addTask(T task, TaskFinishedCallback<T>... callbacks) {
        // null entries in the array are skipped by createExecution.
        return addTask(task, Arrays.asList(callbacks));
    }

    public <T extends Task> TaskExecution<T> addTask(T task, List<? extends TaskFinishedCallback<T>> callbacks) {
        // The queued event fires inside createExecution, before the execution enters the queue, so
        // listeners hear of it before it can finish.
        TaskExecution<T> execution = createExecution(task, callbacks);
        enqueue(execution);
        return execution;
    }

    /** Queues the task after the given delay (in ms). */
    public <T extends Task> TaskExecution<T> scheduleTask(T task, long initialDelayMs) {
        TaskExecution<T> execution = createExecution(task, null);
        delayed.add(execution);
        scheduler.schedule(() -> {
            if (delayed.remove(execution))
                enqueue(execution);
        }, initialDelayMs, TimeUnit.MILLISECONDS);
        return execution;
    }

    /** Stops the thread after the running task; queued tasks are cancelled. */
    public void requestStop() {
        stopRequested = true;
        thread.interrupt();
        scheduler.shutdownNow();
        // Removes while iterating over the concurrent key set. The result of remove decides the
        // race with the timer callback, so a delayed execution is either queued or cancelled, not
        // both.
        for (TaskExecution<?> pending : delayed)
            if (delayed.remove(pending))
                finish(pending, TaskExecution.TaskState.CANCELLED, null);
    }

    private void enqueue(TaskExecution<?> execution) {
        queue.add(execution);
        // Checked after adding, so an execution added after requestStop, even one racing the
        // loop's final drain, is cancelled and not left in the queue.
        if (stopRequested) {
            TaskExecution<?> left;
            while ((left = queue.poll()) != null)
                finish(left, TaskExecution.TaskState.CANCELLED, null);
        }
    }

    public boolean isBusy() {
        // Delayed executions that are not yet queued do not count as busy.
        return !queue.isEmpty() || running != null;
    }

    /**
     * Set only by the loop thread, around the top-level run; dependency runs do not change it.
     */
    private volatile TaskExecution<?> running;

    private <T extends Task> TaskExecution<T> createExecution(T task, List<? extends TaskFinishedCallback<T>> callbacks) {
        TaskExecution<T> execution = new TaskExecution<>(task);
        if (callbacks != null)
            for (TaskFinishedCallback<T> cb : callbacks)
                if (cb != null)
                    execution.addCallback(cb);
        // Marks the task active and makes this its last execution before any listener is told.
        task.executionQueued(execution);
        listeners.forEach(l -> l.onTaskExecutionQueued(execution));
        return execution;
    }

    private void runLoop() {
        // requestStop interrupts a waiting take, which ends the loop; a stop requested during a
        // run takes effect when that run returns.
        while (!stopRequested) {
            TaskExecution<?> execution;
            try {
                execution = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            running = execution;
            run(execution);
            running = null;
        }
        TaskExecution<?> left;
        // Drains what is left as CANCELLED, so threads waiting on those queued executions wake up.
        while ((left = queue.poll()) != null)
            finish(left, TaskExecution.TaskState.CANCELLED, null);
    }

    private void run(TaskExecution<?> execution) {
        Task task = execution.getTask();
        // The parent is marked running before its dependencies run, so its run time includes
        // theirs.
        execution.markRunning();
        try {
            for (Task dep : task.getDependsOn()) {
                // By default a dependency that has succeeded once is skipped, and a failed one is
                // tried again by each later dependent.
                if (!dep.newExecutionNeeded())
                    continue;
                // Dependency executions are created here, so the listeners and the task's active
                // count see them, but they run inline and are never queued.
                TaskExecution<Task> depExecution = createExecution(dep, null);
                run(depExecution);
                if (depExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                    // A dependency cancelled by an interrupt makes the parent CANCELLED; any other
                    // failure makes it FAILED. Either way the dependency's exception becomes the
                    // cause.
                    finish(execution, depExecution.getState() == TaskExecution.TaskState.CANCELLED ? TaskExecution.TaskState.CANCELLED : TaskExecution.TaskState.FAILED,
                            new JFedHighLevelException("Task \"" + task.getName() + "\" not executed because dependency \"" + dep.getName() + "\" failed", depExecution.getException()));
                    return;
                }
            }
            LOG.debug("Running task \"{}\"", task.getName());
            task.doTask(execution);
            finish(execution, TaskExecution.TaskState.SUCCESS, null);
        } catch (InterruptedException e) {
            finish(execution, TaskExecution.TaskState.CANCELLED, e);
            if (stopRequested)
                Thread.currentThread().interrupt();
        } catch (Throwable e) {
            LOG.info("Task \"" + task.getName() + "\" failed: " + e.getMessage(), e);
            finish(execution, TaskExecution.TaskState.FAILED, e);
        }
    }

    /**
     * The execution's own bookkeeping and callbacks run before the listeners get the finished
     * event.
     */
    private void finish(TaskExecution<?> execution, TaskExecution.TaskState state, Throwable ex) {
        execution.finish(state, ex);
        listeners.forEach(l -> l.onTaskExecutionFinished(execution));
    }
}
