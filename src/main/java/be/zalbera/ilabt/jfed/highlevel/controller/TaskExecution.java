/*
 * Tracks one run of a task from QUEUED through RUNNING to an end state, moved along by TaskThread
 * through markRunning and finish. finish records the times and the exception and tells the task,
 * so it can update its active count and success flag. It then releases the threads in
 * waitUntilCompleted and calls this execution's callbacks, followed by the task's own. API calls
 * reported during the run are kept as references, in call order.
 */
package be.zalbera.ilabt.jfed.highlevel.controller;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of a {@link Task}: its state, times, exception and the API calls made during it.
 */
public class TaskExecution<T extends Task> {
    public enum TaskState { QUEUED, RUNNING, SUCCESS, FAILED, CANCELLED }

    private static final Logger LOG = LoggerFactory.getLogger(TaskExecution.class);
    /**
     * Shared by all executions, so ids start at 1, are unique within the process and increase in
     * creation order.
     */
    private static final AtomicInteger ID_GEN = new AtomicInteger();

    private final int id = ID_GEN.incrementAndGet();
    private final T task;
    private final List<TaskFinishedCallback<T>> callbacks = new CopyOnWriteArrayList<>();
    /**
     * A count of one: finish opens it once, and after that every waitUntilCompleted returns at
     * once.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<ApiCallDetailsRef> apiCallHistory = new CopyOnWriteArrayList<>();
    /**
     * volatile because the task thread writes the state while other threads, such as the UI, read
     * it.
     */
    private volatile TaskState state = TaskState.QUEUED;
    private volatile Date runStart;
    private volatile Date runStop;
    private volatile Throwable exception;

    public TaskExecution(T task) {
        this.task = task;
    }

    public int getId() {
        return id;
    }

    public T getTask() {
        return task;
    }

    public String getName() {
        return task.getName();
    }

    public TaskState getState() {
        return state;
    }

    public boolean isCompleted() {
        return state == TaskState.SUCCESS || state == TaskState.FAILED || state == TaskState.CANCELLED;
    }

    public Throwable getException() {
        return exception;
    }

    public Date getRunStart() {
        return runStart;
    }

    public Date getRunStop() {
        return runStop;
    }

    /** Records an API call made while running this execution. */
    public void addApiCallDetails(ApiCallDetails details) {
        apiCallHistory.add(new ApiCallDetailsRef(details));
    }

    /** The API calls made during this execution, in call order. */
    public List<ApiCallDetailsRef> getApiCallHistory() {
        return Collections.unmodifiableList(apiCallHistory);
    }

    public List<Integer> getApiCallDetailIds() {
        return apiCallHistory.stream().map(ApiCallDetailsRef::getId).collect(Collectors.toList());
    }

    public void addCallback(TaskFinishedCallback<T> callback) {
        callbacks.add(callback);
    }

    /** Blocks until this execution has finished. */
    public void waitUntilCompleted() throws InterruptedException {
        done.await();
    }

    void markRunning() {
        runStart = new Date();
        state = TaskState.RUNNING;
    }

    @SuppressWarnings("unchecked")
    void finish(TaskState endState, Throwable ex) {
        // An execution that ends before markRunning, e.g. one cancelled while still queued, gets a
        // start time as well, equal to about its stop time.
        if (runStart == null)
            runStart = new Date();
        runStop = new Date();
        exception = ex;
        state = endState;
        // Runs before the latch opens, so a woken waiter already sees the task's success flag and
        // active count updated.
        task.executionFinished(this);
        // Snapshot of both callback lists, execution callbacks first; a callback added after this
        // point is not called for this run.
        List<TaskFinishedCallback> all = new ArrayList<>(callbacks);
        all.addAll(task.getCallbacks());
        // Waiters are released before the callbacks run, so a waiter can resume while callbacks
        // are still executing.
        done.countDown();
        for (TaskFinishedCallback cb : all) {
            try {
                cb.onTaskExecutionFinished(task, this, endState);
            } catch (RuntimeException e) {
                LOG.error("Callback of task \"" + task.getName() + "\" failed", e);
            }
        }
    }

    @Override
    public String toString() {
        return "TaskExecution " + id + " of " + task.getName() + " (" + state + ")";
    }
}
