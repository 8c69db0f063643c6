/*
 * Contract for a named unit of work on one experiment that runs as a Callable, submits tasks, and
 * reports progress through a State and a message, each readable directly or as a JavaFX read-only
 * property for binding.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;

import java.util.concurrent.Callable;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface Job<V> extends Callable<V> {

    Experiment getExperiment();

    String getName();

    //////////////////////
    //task executions
    <T extends Task> TaskExecution<T> submitTask(T task, TaskExecutionFinishedCallback<T> callback);

    <T extends Task> TaskExecution<T> submitTask(T task);

    <T extends Task> TaskExecution<T> submitTaskAndWait(T task) throws InterruptedException;

    State getState();

    String getMessage();

    ReadOnlyObjectProperty<State> stateProperty();

    ReadOnlyStringProperty messageProperty();

}
