package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.TaskExecutionFinishedListener;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobReport;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Abstract base class for jobs, making it easier to add tasks to a queue + update progressbar.
 */
public abstract class AbstractJob<V> implements Job<V> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJob.class);
    
    /**
     * The marker is named after the job, so every log line from this job can be filtered by the
     * job name.
     */
    private final Marker jobMarker;
    
    private final String name;

    protected final Experiment experiment;
    protected final HighLevelTaskFactory hltf;
    
    private final TaskThread tt;
    
    private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper();
    
    private final ObservableList<TaskExecution> taskExecutions = FXCollections.observableArrayList();
    
    private final List<TaskExecutionFinishedListener> taskExecutionFinishedListeners = new ArrayList<>();
    
    private final JobReport jobReport;

    public AbstractJob(String name, Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt) {
        this.name = name;
        this.experiment = experiment;
        this.hltf = hltf;
        this.tt = tt;
        jobReport = new JobReport(this);
        
        jobMarker = MarkerFactory.getMarker(name);
    }

    /**
     * Can be overriden to add tasks that always have to be executed before any action in the job is executed.
     * Those should only used in certain specific cases.
     * By default, it is empty, but can be overwritten..
     * <p>
     * See {@link #getDependsOn()}
     * @return the tasks that are always executed first
     */
    @Nonnull
    public Collection<Task> getAlwaysDependsOn() {
        // By default nothing is forced to run first.
        return Collections.emptyList();
    }
    
    /**
     * Can be overriden to add tasks on which execution this job depends.
     * Before executing the actual code inside the call(), the tasks that are returned here will be executed.
     * The Job will be considered finished once the tasks AND the call() method is done.
     * By default, it is empty, but can be overwritten.
     * <p>
     * See {@link #getAlwaysDependsOn()}
     * @return the tasks this job depends on
     */
    @Nonnull
    public Collection<Task> getDependsOn() {
        return Collections.emptyList();
    }

    @Override
    public final V call() throws Exception {
        //execute dependencies:
        List<Task> tasksToExecute = new ArrayList<>();
        // These tasks are always queued, even if their earlier run still counts as valid.
        tasksToExecute.addAll(getAlwaysDependsOn());
        // Ordinary dependencies are queued only when newExecutionNeeded() says so. A dependency
        // that is already satisfied is skipped.
        tasksToExecute.addAll(getDependsOn().stream().filter(Task::newExecutionNeeded).collect(Collectors.toList()));
        
        if (!tasksToExecute.isEmpty()) {
            // There is one count per queued task, and each task's finish callback counts down
            // once. The wait therefore ends only after every dependency has finished, whether or
            // not it succeeded.
            CountDownLatch latch = new CountDownLatch(tasksToExecute.size());
            List<TaskExecution> taskExecutions = new ArrayList<>();
            for (Task task : tasksToExecute) {
                TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
                taskExecutions.add(taskExecution);
            }
            // There is no timeout. An interrupt while waiting leaves call() with an
            // InterruptedException.
            latch.await();
            
            //check if all tasks exited succesfull
            for (TaskExecution taskExecution : taskExecutions) {
                // A single dependency that did not end in SUCCESS stops the job. In that case
                // execute() is never run and call() returns null.
                if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                    LOG.error(jobMarker, "Dependency {} has state {} instead of SUCCESS. Aborting this job!", taskExecution.getName(), taskExecution.getState() );
                    return null;
                }
            }
        }
        
        return execute();
    }
    
    public abstract V execute() throws Exception;
    
    /**
     * This forwards each finished TaskExecution to the listeners registered at that moment. A
     * listener added after a task finishes is not told about it.
     */
    private <T extends Task> TaskExecutionFinishedCallback<T> createTaskExecutionFinishedCallbackForTask() {
        return (t, te, s) -> {
            taskExecutionFinishedListeners.forEach(listener -> listener.onTaskExecutionFinished(te));
        };
    }
    
    @Override
    public <T extends Task> TaskExecution<T> submitTask(T task, TaskExecutionFinishedCallback<T> callback) {
        List<TaskExecutionFinishedCallback<T>> callbacks = new ArrayList<>();
        // The caller's callback and the listener-forwarding callback are both handed to the task
        // thread for this task.
        callbacks.add(callback);
        callbacks.add(createTaskExecutionFinishedCallbackForTask());
        TaskExecution<T> taskExecution = tt.addTask(task, callbacks);
        // Every submitted task is recorded in the job's observable list, and that includes
        // dependency tasks queued by call().
        taskExecutions.add(taskExecution);
        return taskExecution;
    }
    
    @Override
    public <T extends Task> TaskExecution<T> submitTask(T task) {
        TaskExecution<T> taskExecution = tt.addTask(task, createTaskExecutionFinishedCallbackForTask());
        taskExecutions.add(taskExecution);
        return taskExecution;
    }
    
    /**
     * Blocking. Waits until the task is finished (does not check if it was succesfull or not) and returns the TaskExecution when done.
     * @param task the task to execute
     * @return the TaskExecution
     * @throws InterruptedException
     */
    @Override
    public <T extends Task> TaskExecution<T> submitTaskAndWait(T task) throws InterruptedException {
        // This blocks until the single finish callback fires. The returned execution may be in any
        // final state.
        CountDownLatch latch = new CountDownLatch(1);
        
        TaskExecution<T> taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
        
        latch.await();

        return taskExecution;
    }

    /** Runs the task on the job's task thread after the delay (a background task the job can poll). */
    public <T extends Task> TaskExecution<T> scheduleTask(T task, long initialDelayMs) {
        TaskExecution<T> taskExecution = tt.scheduleTask(task, initialDelayMs);
        taskExecutions.add(taskExecution);
        return taskExecution;
    }

    protected void setAndRunState(State newState) throws InterruptedException, JFedException {
        // The state is published before it runs, so observers see it while it executes. If run
        // throws, the state stays set.
        state.set(newState);
        newState.run(this);
    }
    
    @Override
    public State getState() {
        return state.get();
    }
    
    @Override
    public final ReadOnlyObjectProperty<State> stateProperty() {
        return state.getReadOnlyProperty();
    }
    
    protected void updateMessage(String message) {
        // The value is set later on the JavaFX thread, so getMessage() right after this call may
        // still return the old text.
        Platform.runLater(() -> {
            this.message.set(message);
        });
    }

    @Override
    public final ReadOnlyStringProperty messageProperty() {
        return message.getReadOnlyProperty();
    }

    @Override
    public final String getMessage() {
        return message.get();
    }
    
    @Override
    public final String getName() {
        return name;
    }

    @Nonnull
    public ObservableList<TaskExecution> getTaskExecutions() {
        return taskExecutions;
    }

    public void addTaskExecutionFinishedListener(TaskExecutionFinishedListener taskExecutionFinishedListener) {
        taskExecutionFinishedListeners.add(taskExecutionFinishedListener);
    }
    
    @Override
    public Experiment getExperiment() {
        return experiment;
    }

}
