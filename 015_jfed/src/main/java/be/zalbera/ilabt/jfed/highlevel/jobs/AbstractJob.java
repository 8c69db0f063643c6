/*
 * Provides the base for jobs that first run prerequisite tasks on a TaskThread and then do their
 * own work in execute. call gathers the tasks from getAlwaysDependsOn, plus those from
 * getDependsOn that report newExecutionNeeded, and submits them all. It then blocks until every
 * one has finished. If any of them did not end in SUCCESS, it returns null without running
 * execute. Every execution started through submitTask or scheduleTask is also added to an
 * observable list, so the list holds both prerequisite and job-specific work.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.highlevel.controller.Task;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecutionFinishedCallback;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;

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

public abstract class AbstractJob<V> implements Job<V> {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractJob.class);
	
	/**
	 * Logging marker named after the job, so its log lines can be filtered per job.
	 */
	private final Marker jobMarker;
	private final String name;
	
	protected final HighLevelTaskFactory hltf;
	private final TaskThread tt;
	private final ObservableList<TaskExecution> taskExecutions = FXCollections.observableArrayList();

	public AbstractJob(String name, HighLevelTaskFactory hltf, TaskThread tt) {
		this.name = name;
		this.hltf = hltf;
		this.tt = tt;
		this.jobMarker = MarkerFactory.getMarker(name);
	}
	
	/**
	 * Tasks that run before every call whether or not they report needing a new execution; empty
	 * by default.
	 */
	@Nonnull
	public Collection<Task> getAlwaysDependsOn() {
		return Collections.emptyList();
	}

	/**
	 * Candidate prerequisites, each of which runs only if newExecutionNeeded returns true at call
	 * time; empty by default.
	 */
	@Nonnull
	public Collection<Task> getDependsOn() {
		return Collections.emptyList();
	}
	
	@Override
	public final V call() throws Exception {
		//first check dependent tasks
		List<Task> tasksToExecute = new ArrayList<>();
		tasksToExecute.addAll(getAlwaysDependsOn());
		tasksToExecute.addAll(getDependsOn().stream().filter(Task::newExecutionNeeded).collect(Collectors.toList()));

		if (!tasksToExecute.isEmpty()) {
			// One count per submitted task. Each finished callback counts down whatever the final
			// state, so await returns only once all of them have finished, including failed ones.
			CountDownLatch latch = new CountDownLatch(tasksToExecute.size());
			// Local list scoped to this call's prerequisites; submitTask still adds each execution
			// to the observable field too.
			List<TaskExecution> taskExecutions = new ArrayList<>();

			for (Task task : tasksToExecute) {
				TaskExecution taskExecution = submitTask(task, (t, te, state) -> latch.countDown());
				taskExecutions.add(taskExecution);
			}

			latch.await();

			//check dependent tasks
			for (TaskExecution taskExecution : taskExecutions) {
				// The first execution in submission order that is not SUCCESS is logged and ends
				// the job with null.
				if (taskExecution.getState() != TaskExecution.TaskState.SUCCESS) {
					LOG.error(jobMarker, "Dependency {} has state {} instead of SUCCESS. Aborting this job!", taskExecution.getName(), taskExecution.getState());
					return null;
				}
			}
		}

		return execute();
	}

	public abstract V execute() throws Exception;

	protected TaskExecution submitTask(Task t, TaskExecutionFinishedCallback... callbacks) {
		TaskExecution taskExecution = tt.addTask(t, callbacks);
		taskExecutions.add(taskExecution);
		return taskExecution;
	}
	
	protected TaskExecution scheduleTask(Task t, long initialDelay) {
		TaskExecution taskExecution = tt.scheduleTask(t, initialDelay);
		taskExecutions.add(taskExecution);
		return taskExecution;
	}

	@Override
	@Nonnull
	public ObservableList<TaskExecution> getTaskExecutions() {
		return taskExecutions;
	}
}
