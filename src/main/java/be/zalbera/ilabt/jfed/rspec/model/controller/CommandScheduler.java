package be.zalbera.ilabt.jfed.rspec.model.controller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * This class is responsible of executing experiment commands
 */
public class CommandScheduler {

	// time from which the experiment started, as a UNIX timestamp
	private long startingTime = 0;

	// elapsed time since the experiment started, in ms
	private long elapsedTime = 0;

	// service runs every 100ms
	private final Timeline service;

	/**
	 * Ordered by starting time, earliest first. The key is read only on insertion, so a command
	 * whose time changes must be removed and re-added to move.
	 */
	private final PriorityQueue<ExperimentCommand> queue = new PriorityQueue<>(100, Comparator.comparingDouble(c -> c.getStartingTimeProperty().get()));
	private final List<ExperimentCommand> commands = new ArrayList<>();

	private final Map<ExperimentCommand, ChangeListener<Number>> startingTimeListeners = new HashMap<>();
	/**
	 * Holds only commands that have been launched and whose finished flag has not yet fired.
	 */
	private final Map<ExperimentCommand, Thread> commandThreads = new HashMap<>();

	private final ExperimentBarrierSegment barrierSegment;

	public CommandScheduler(ExperimentBarrierSegment barrierSegment) {
		this.barrierSegment = barrierSegment;

		// schedule command every 100 ms
		service = new Timeline();
		service.getKeyFrames().add(new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				// Example: started at 10,000 with 2,000 ms already elapsed gives startingTime
				// 8,000, so at 10,500 elapsedTime is 2,500.
				elapsedTime = System.currentTimeMillis() - startingTime;

				// Run a command as soon as it can be run
				if (queue.peek() != null) {
					// At most one command is launched per 100 ms tick, so commands due at the same
					// time start on successive ticks.
					if (queue.peek().getStartingTimeProperty().get() <= elapsedTime){
						final ExperimentCommand c = queue.poll();

						// run command on its own thread
						final Thread t = new Thread(c);
						t.start();
						commandThreads.put(c, t);

						// forget the command's thread when it's finished (done or error)
						c.getFinishedProperty().addListener(new ChangeListener<Boolean>() {
							@Override
							public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
								// The listener removes itself, so it acts at most once per launch.
								if (c.isFinished()) {
									commandThreads.remove(c);
									c.getFinishedProperty().removeListener(this);
								}
							}
						});
					}
				}
			}
		}));
		service.setCycleCount(Timeline.INDEFINITE);
	}

	/**
	 * Add an experiment command and schedule it.
	 * @param command The command to add
	 */
	public void addCommand(ExperimentCommand command) {
		commands.add(command);
		queue.add(command);

		// When the starting time of a command is changed while the segment is not completed,
		// schedule it again if its new starting time has not already passed, otherwise skip it
		ChangeListener<Number> cl = (ov, oldValue, newValue) -> {
			// Once the segment is completed, time changes no longer reschedule anything.
			if(!barrierSegment.isCompleted()) {

				// Removed first so the queue re-sorts on the new time. Otherwise the command would
				// stay at its old position.
				queue.remove(command);
				// A new time equal to the elapsed time still counts as pending.
				if (command.getStartingTime().toMillis() >= elapsedTime) {
					// interrupt thread if it has already been started
					if (commandThreads.containsKey(command)) {
						commandThreads.get(command).interrupt();
						commandThreads.remove(command);
					}

					// reset command and add again to queue
					command.resetCommand();
					queue.add(command);

				} else {
					// Marked skipped, finished and started so it is never polled or run.
					command.setSkipped(true);
					command.setFinished(true);
					command.setStarted(true);
				}
			}
		};

		// register the listener on the command's starting time
		command.getStartingTimeProperty().addListener(cl);

		// map listener to command for later use when removing changes
		startingTimeListeners.put(command, cl);
	}

	/**
	 * Delete an experiment command
	 * @param command The command to delete
	 */
	public void deleteCommand(ExperimentCommand command) {
		commands.remove(command);
		queue.remove(command);
		command.getStartingTimeProperty().removeListener(startingTimeListeners.get(command));
		startingTimeListeners.remove(command);
	}

	/**
	 * Start scheduling commands at the current time
	 */
	public void startTime() {
		// Subtracting the elapsed time makes a stop/start pair resume where it paused instead of
		// restarting from zero.
		startingTime = System.currentTimeMillis() - elapsedTime;
		// start timer service
		service.play();
	}

	/**
	 * Set the elapsed time since the experiment started, in ms.
	 * If the service is running, the starting time will be updated to the new value.
	 * All commands starting before the new elapsed time will be skipped from the queue.
	 * All commands that are currently running will be interrupted and marked as finished
	 * @param t Elapsed time, in ms
	 */
	public void setElapsedTime(long t) {
		// While stopped, elapsed time stays fixed; startTime() derives startingTime from it later.
		elapsedTime = t;
		// if service is running
		if (Objects.equals(service.getStatus(), Animation.Status.RUNNING))
			startingTime = System.currentTimeMillis() - elapsedTime;

		// interrupt running threads
		for (ExperimentCommand comm : new ArrayList<>(commandThreads.keySet())) {
			commandThreads.get(comm).interrupt();
			comm.setFinished(true);
		}

		// re-populate queue
		queue.clear();
		for (ExperimentCommand rc : commands) {
			// Prevents a command from being disabled
			// when going back before its starting time
			if (rc.getStartingTimeProperty().get() >= elapsedTime) {
				rc.resetCommand();
				queue.add(rc);
			} else {
				rc.setSkipped(true);
				rc.setStarted(true);
				rc.setFinished(true);
			}
		}
	}

	/**
	 * Stop elapsing time since startup.
	 * Note that threads that have already been launched will NOT be interrupted.
	 */
	public void stopTime() {
		service.stop();
	}

	/**
	 * Reset the command scheduler.
	 * The timeline is stopped, all commands are removed
	 * and the starting time is reset to 0
	 */
	public void reset() {
		// stop timeline
		service.stop();
		queue.clear();
		unregister();
		commands.clear();
		// elapsedTime is kept, so a later startTime() continues from it unless setElapsedTime or
		// rewind is called.
		startingTime = 0;
	}

	/**
	 * Stop scheduling all threads
	 * Reset the elapsed time to 0
	 * Add all commands back to the scheduler
	 */
	public void rewind() {
		service.stop();
		startingTime = 0;
		// The service is already stopped, so setElapsedTime leaves startingTime at 0 until
		// startTime() is called.
		setElapsedTime(0);
	}

	/**
	 * Unregister listeners.
	 * Should be called before model is unloaded.
	 */
	public void unregister() {
		// process running commands are not interrupted

		// delete listener from all commands
		for (ExperimentCommand c : startingTimeListeners.keySet()) {
			// Commands stay in the list and queue; only their time-change handling is detached.
			c.getStartingTimeProperty().removeListener(startingTimeListeners.get(c));
		}
		startingTimeListeners.clear();
		service.stop();
	}

}
