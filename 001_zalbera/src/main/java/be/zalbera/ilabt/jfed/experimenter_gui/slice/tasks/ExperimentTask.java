/*
 * A JavaFX Task base whose result is a TaskStatusIndicator.Status. Each instance owns a
 * ProgressItem whose text and status follow the task's title and message. call() marks the item
 * BUSY, runs the subclass's executeTask, publishes the final status to the item on the FX thread,
 * then runs finished callbacks. Subclasses can also poll high-level TaskExecutions until they
 * complete and forward each finished one to the registered execution listeners.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.progress.ProgressItem;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExperimentTask extends Task<TaskStatusIndicator.Status> implements ProgressItemProvider {
	private static final Logger LOG = LoggerFactory.getLogger(ExperimentTask.class);
	protected final Experiment experiment;
	private final ProgressItem progressItem;
	/**
	 * Listeners are called synchronously in registration order by registerFinishedTaskExecution.
	 */
	protected final List<TaskExecutionFinishedListener> taskExecutionFinishedListeners = new ArrayList<>();
	/**
	 * Run once, in registration order, at the end of call(). Only callbacks added before that loop
	 * is reached are run.
	 */
	private final List<ExperimentTaskFinishedCallback> finishedCallbacks = new ArrayList<>();

	public ExperimentTask(Experiment experiment) {
		this.experiment = experiment;
		// The bindings are one-way, so updateTitle and updateMessage flow into the progress item.
		// While bound, the item's text and status cannot be set directly.
		this.progressItem = new ProgressItem();

		//Bind titleProperty property from task to TextProperty of list item (if changed, change list item too).
		progressItem.textProperty().bind((ObservableValue) titleProperty());

		//Bind messageProperty property from task to Status of list item (if changed, change list item too).
		progressItem.statusProperty().bind((ObservableValue) messageProperty());
	}

	@Override
	protected final TaskStatusIndicator.Status call() throws Exception {
		setProgressStatus(TaskStatusIndicator.Status.BUSY);
		TaskStatusIndicator.Status finalStatus = executeTask();
		// The assert only runs with assertions enabled. Without them any status returned passes
		// through to the progress item and callbacks.
		assert (finalStatus == TaskStatusIndicator.Status.SUCCESS || finalStatus == TaskStatusIndicator.Status.WARNING ||
				finalStatus == TaskStatusIndicator.Status.FAILED) : "Unexpected final status";

		// Off the FX thread this update is only queued, so callbacks below may run before the
		// progress item shows the final status.
		setProgressStatus(finalStatus);

		// Callbacks run on the thread executing call(). If executeTask throws, they are skipped
		// and failed() handles it.
		for (ExperimentTaskFinishedCallback callback : finishedCallbacks) {
			callback.onExperimentTaskFinished(finalStatus);
		}
		return finalStatus;
	}

	private void setProgressStatus(TaskStatusIndicator.Status newStatus) {
		//Update Status on JavaFX application thread
		Runnable setNewStatusRunnable = () -> progressItem.setProgress(newStatus);
		// On the FX thread the update is applied at once; elsewhere it is queued with runLater.
		if (Platform.isFxApplicationThread()) {
			setNewStatusRunnable.run();
		} else {
			Platform.runLater(setNewStatusRunnable);
		}
	}

	/**
	 * Must return SUCCESS, WARNING or FAILED; call() asserts this.
	 */
	protected abstract TaskStatusIndicator.Status executeTask();

	@Override
	public ProgressItem getProgressItem() {
		return progressItem;
	}

	public Experiment getExperiment() {
		return experiment;
	}

	public void addTaskFinishedCallback(ExperimentTaskFinishedCallback callback) {
		finishedCallbacks.add(callback);
	}

	protected <T extends be.zalbera.ilabt.jfed.highlevel.controller.Task> void registerFinishedTaskExecution(TaskExecution<T> taskExecution) {
		taskExecutionFinishedListeners.forEach(listener -> listener.onTaskExecutionFinished(taskExecution));
	}

	public void addTaskExecutionsListener(TaskExecutionFinishedListener listener) {
		taskExecutionFinishedListeners.add(listener);
	}

	/**
	 * Checks every 100 ms. An interrupt is swallowed and the loop keeps waiting until the
	 * execution is completed, then listeners are notified once.
	 */
	protected <T extends be.zalbera.ilabt.jfed.highlevel.controller.Task> void waitForTaskExecutionToComplete(TaskExecution<T> taskExecution) {
		while (!taskExecution.isCompleted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				//do nothing
			}
		}

		registerFinishedTaskExecution(taskExecution);
	}

	@Override
	protected void failed() {
		// JavaFX invokes this on the FX thread when call() throws. Only logging happens here, so
		// the progress item stays at BUSY.
		LOG.error("An uncaught exception caused ExperimentTask " + this.getClass().getSimpleName() + " to fail!", getException());
	}
}
