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
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Base for jobs that first runs their dependency tasks on the TaskThread and then runs execute(),
 * recording start and end in the JobReport.
 */
public abstract class AbstractJob<V> implements Job<V> {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractJob.class);

    @Nonnull
    private final Marker jobMarker;

    @Nonnull
    private final String name;

    @Nonnull
    protected final Experiment experiment;

    @Nonnull
    protected final HighLevelTaskFactory hltf;

    @Nonnull
    private final TaskThread tt;

    private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<>();

    private final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper();

    private final ObservableList<TaskExecution> taskExecutions = FXCollections.observableArrayList();

    private final List<TaskExecutionFinishedListener> taskExecutionFinishedListeners = new ArrayList<>();

    @Nonnull
    private final JobReport jobReport;

    public AbstractJob(@Nonnull String name, @Nonnull Experiment experiment, @Nonnull HighLevelTaskFactory hltf, @Nonnull TaskThread tt) {
        this((job) -> new JobReport(job), name, experiment, hltf, tt);
    }

    public AbstractJob(@Nonnull Function<AbstractJob<V>, JobReport> jobReportCreator, @Nonnull String name, @Nonnull Experiment experiment, @Nonnull HighLevelTaskFactory hltf, @Nonnull TaskThread tt) {
        // The creator is applied before the other fields are assigned, so it receives a job whose
        // name, experiment, factory and thread are still null; it must not read them.
        this.jobReport = jobReportCreator.apply(this);
        this.name = name;
        this.experiment = experiment;
        this.hltf = hltf;
        this.tt = tt;
        // Every log line of this job is tagged with a marker named after the job name.
        this.jobMarker = MarkerFactory.getMarker(name);
    }

    /**
     * @return The list of tasks this job depends on. All these tasks will be (re)executed each time this job is executed.
     */
    @Nonnull
    public Collection<Task> getAlwaysDependsOn() {
        return Collections.emptyList();
    }

    /**
     * @return The list of tasks this job depends on. A task in this list is only executed if it reports that a new execution is needed.
     */
    @Nonnull
    public Collection<Task> getDependsOn() {
        return Collections.emptyList();
    }

    /**
     * Order: dependencies, then registerStart, execute and registerEnd. If a dependency fails,
     * this returns null without registering a start and execute never runs. If execute throws,
     * registerEnd is skipped.
     */
    @Override
    public final V call() throws Exception {
        // submit all dependency tasks and wait for results.
        // tasks from getDependsOn are only called if a new execution is needed.

        // get the tasks that need to be executed:
        List<Task> tasksToExecute = new ArrayList<>();
        tasksToExecute.addAll(getAlwaysDependsOn());
        // Only dependencies that report newExecutionNeeded are kept. A task present in both lists
        // is submitted twice and counted twice by the latch.
        tasksToExecute.addAll(getDependsOn().stream().filter((task) -> task.newExecutionNeeded()).collect(Collectors.toList()));

        // wait for all tasks to finish.
        // check if all tasks have succeeded.
        if (!tasksToExecute.isEmpty()) {
            // One count per task. Each task's callback counts down once, so await blocks until
            // every dependency has finished, whatever its outcome.
            CountDownLatch latch = new CountDownLatch(tasksToExecute.size());
            // This local list shadows the field; submitTask also records each execution in the
            // field list.
            List<TaskExecution> taskExecutions = new ArrayList<>();
            for (Task task : tasksToExecute) {
                TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
                taskExecutions.add(taskExecution);
            }
            // All dependencies run to completion before any result is checked, so one failure does
            // not stop the others.
            latch.await();
            for (TaskExecution taskExecution : taskExecutions) {
                // The first dependency that is not SUCCESS aborts the job. The resulting null
                // cannot be told apart from execute returning null.
                if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
                    LOG.error(jobMarker, "Dependency {} has state {} instead of SUCCESS. Aborting this job!", taskExecution.getName(), taskExecution.getState());
                    // this job fails...
                    return null;
                }
            }
        }

        jobReport.registerStart();

        V res = execute();

        jobReport.registerEnd();

        return res;
    }

    public abstract V execute() throws Exception;

    /**
     * @return A callback to be executed by the low-level TaskThread when a TaskExecution that needs to be executed because of a Job, has finished executing.
     * This will notify all TaskExecutionFinishedListener's that have been added by AbstractJob#addTaskExecutionFinishedListener.
     */
    @Nonnull
    private <T extends Task> TaskExecutionFinishedCallback<T> createTaskExecutionFinishedCallbackForTask() {
        // The listener list is read when the task finishes, not when it is submitted, so listeners
        // added in between are still notified.
        return (t, te, s) -> taskExecutionFinishedListeners.forEach((listener) -> listener.onTaskExecutionFinished(te));
    }

    @Override
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTask(@Nonnull T task, @Nonnull TaskExecutionFinishedCallback<T> callback) {
        // The caller's callback comes first in the list, followed by the one that notifies the
        // registered listeners.
        List<TaskExecutionFinishedCallback<T>> callbacks = new ArrayList<>();
        callbacks.add(callback);
        callbacks.add(createTaskExecutionFinishedCallbackForTask());
        TaskExecution<T> taskExecution = tt.addTask(task, callbacks);
        // Every submitted execution is recorded here, including dependency tasks run by call().
        taskExecutions.add(taskExecution);
        return taskExecution;
    }

    @Override
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTask(@Nonnull T task) {
        TaskExecution<T> taskExecution = tt.addTask(task, createTaskExecutionFinishedCallbackForTask());
        taskExecutions.add(taskExecution);
        return taskExecution;
    }

    @Override
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTaskAndWait(@Nonnull T task) throws InterruptedException {
        // Blocks the calling thread until the task's callback fires, so it must not run on the
        // JavaFX thread.
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecution<T> taskExecution = submitTask(task, (t, te, state) -> {
            latch.countDown();
        });
        latch.await();

        return taskExecution;
    }

    /**
     * This will set the state and run it.
     * <p>
     * Should not be used outside implementations of AbstractJob.execute!!
     *
     * @param newState new State
     * @throws JFedException        on error
     * @throws InterruptedException on interrupt
     */
    protected void setAndRunState(@Nonnull State newState) throws JFedException, InterruptedException {
        // The state is published before it runs, so observers see it while it executes. It is kept
        // after run returns.
        state.set(newState);
        newState.run(this);
    }

    @Override
    @Nullable
    public State getState() {
        return state.get();
    }

    @Override
    @Nonnull
    public final ReadOnlyObjectProperty<State> stateProperty() {
        return state.getReadOnlyProperty();
    }

    protected void updateMessage(@Nonnull String message) {
        // Applied later on the JavaFX thread, so getMessage right after this call can still return
        // the previous value.
        Platform.runLater(() -> this.message.set(message));
    }

    @Override
    @Nonnull
    public final ReadOnlyStringProperty messageProperty() {
        return message.getReadOnlyProperty();
    }

    @Override
    @Nonnull
    public final String getMessage() {
        return message.get();
    }

    @Override
    @Nonnull
    public final String getName() {
        return name;
    }

    @Nonnull
    public ObservableList<TaskExecution> getTaskExecutions() {
        return taskExecutions;
    }

    public void addTaskExecutionFinishedListener(@Nonnull TaskExecutionFinishedListener taskExecutionFinishedListener) {
        taskExecutionFinishedListeners.add(taskExecutionFinishedListener);
    }

    @Override
    @Nonnull
    public Experiment getExperiment() {
        return experiment;
    }

    @Override
    @Nonnull
    public JobReport getJobReport() {
        return jobReport;
    }
}
