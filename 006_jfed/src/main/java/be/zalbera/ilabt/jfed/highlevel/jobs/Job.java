package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.jobs.report.JobReport;

import java.util.concurrent.Callable;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * call() runs the whole job and returns its result of type V.
 */
public interface Job<V> extends Callable<V> {

    @Nonnull
    public Experiment getExperiment();

    @Nonnull
    public String getName();


    /**
     * Executes the task on the standard task thread, and calls the callback when it has finished.
     *
     * @param task     task to be executed
     * @param callback callback called when the task execution has finished
     * @param <T>      Type of task
     * @return the task execution
     */
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTask(@Nonnull T task, @Nonnull TaskExecutionFinishedCallback<T> callback);

    /**
     * Executes the task on the standard task thread
     *
     * @param task task to be executed
     * @param <T>  Type of task
     * @return the task execution
     */
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTask(@Nonnull T task);

    /**
     * Executes the task on the standard task thread.
     * <p>
     * MUST NOT BE CALLED FROM JAVAFX THREAD
     *
     * @param task task to be executed
     * @param <T>  Type of the task
     * @return the task execution
     * @throws InterruptedException on interrupt
     */
    @Nonnull
    public <T extends Task> TaskExecution<T> submitTaskAndWait(@Nonnull T task) throws InterruptedException;

    /**
     * Null until a state has been set for this job.
     */
    @Nullable
    public State getState();

    /**
     * Only the latest message is kept; each update replaces the previous one.
     */
    @Nonnull
    public String getMessage();

    /**
     * Observable form of getState, for listeners that follow the job's progress.
     */
    @Nonnull
    public ReadOnlyObjectProperty<State> stateProperty();

    @Nonnull
    public ReadOnlyStringProperty messageProperty();

    /**
     * Records when the job started and ended.
     */
    @Nonnull
    public JobReport getJobReport();
}
