/*
 * Plays back a timeline of commands grouped into ordered barrier segments, with one
 * CommandScheduler per segment kept under the segment's order number. The clock (startTime,
 * elapsedTime, stopped) measures time within the current segment only. When that segment's
 * completed property turns true, a listener stops its scheduler and moves to the next segment in
 * the command model's list. At the last segment it stops instead, and restarts from the first
 * segment when repeating is set. addCommand, deleteCommand and the barrier methods update the
 * schedulers, the node command lists and the segment objects together. One constructor follows a
 * live experiment with an SSH pool and its slice manifest, the other works offline on a given
 * rspec.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.model;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experiment.SshConnectionPool;
import be.zalbera.ilabt.jfed.experiment.SshConnectionPoolFactory;
import be.zalbera.ilabt.jfed.experiment.util.ExperimentUtils;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineNodeFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.controller.CommandScheduler;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineModel {
	private static final Logger LOG = LoggerFactory.getLogger(TimelineModel.class);
	
	private final Experiment experiment;
	private final SshConnectionPoolFactory sshConnectionPoolFactory;
	private final SshConnectionPool sshConnectionPool;
	
	/**
	 * Starts true because nothing runs yet; both constructors bind started to its negation, so
	 * only this flag is ever set.
	 */
	private final BooleanProperty stopped = new SimpleBooleanProperty(true);
	private final BooleanProperty started = new SimpleBooleanProperty(false);
	private final BooleanProperty repeating = new SimpleBooleanProperty(false);


	/**
	 * A TreeMap, so iteration is by ascending order number; playback order still comes from the
	 * command model's segment list, not from this map.
	 */
	private final Map<Integer, CommandScheduler> schedulers = new TreeMap<>();
	
	private final ObjectProperty<FXModelRspec> nodeInfoModelRspecProperty = new SimpleObjectProperty<>();
	private final ObjectProperty<FXModelRspec> commandsModelRspecProperty = new SimpleObjectProperty<>();

	/**
	 * Keeps the thread of each instant command so stopInstantCommand can interrupt it.
	 */
	private final Map<ExperimentCommand, Thread> instantCommands  = new HashMap<>();

	private final TimelineNodeFactory timelineNodeFactory;

	private final ObjectProperty<ManifestRspecSource> manifestRspecSourceProperty = new SimpleObjectProperty<>();
	
	/**
	 * Next command ID to hand out; initExistingCommands and addCommand both take from it, so IDs
	 * are distinct within this model and getCommand can look them up.
	 */
	private int currentCommandID = 0;
	/**
	 * One past the highest segment order number seen, e.g. existing segments 0 and 3 give 4.
	 */
	private int nextBarrierID = 0;
	/**
	 * Wall-clock milliseconds at which the current segment would have begun without pauses; while
	 * running, elapsed time is now minus this value.
	 */
	private long startTime = 0;
	private final LongProperty elapsedTime = new SimpleLongProperty(0);

	/**
	 * Null when the command model has no segments or playback has moved past the last one.
	 */
	private ExperimentBarrierSegment currentBarrierSegment;


	//This listener will update the scheduler when we go to the next barrier segment
	private final ChangeListener<Boolean> barrierSegmentCompletedListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			// Elapsed time restarts at 0 for each segment because it counts time inside the
			// current segment only.
			if(newValue){
				//Stop listening to the completed barrier segment
				currentBarrierSegment.completedProperty().removeListener(this);

				schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();

				ExperimentBarrierSegment nextBarrierSegment = getNextBarrierSegment();
				if(nextBarrierSegment == null){
					stopTime();
					// Repeating rewinds to the first segment and starts again, so playback loops
					// until repeating is cleared.
					if(repeating.get()){
						rewindTime();
						startTime();
					}
				} else {
					elapsedTime.set(0);
					startTime = System.currentTimeMillis();
					currentBarrierSegment = nextBarrierSegment;
					currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
					currentBarrierSegment.start();
					// The next segment is started even when paused, but its scheduler only runs if
					// the clock is running.
					if (!stopped.get()) {
						schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
					}
				}
			}
		}
	};

	/**
	 * The model of a controller
	 * The CommandsModelRspec contains the barriers and commands from the controller
	 * The NodeinfoModelRspec contains node information
	 * Both can be connected when running on a real slice, but are the same thing when working offline
	 *
	 * @param experiment the experiment
	 * @param sshConnectionPoolFactory sshConnectionPoolFactory, can create a pool of SSH connections to the nodes in the experiment
	 * @param timelineNodeFactory timelineNodeFactory, can create nodes for the timeline
	 */
	public TimelineModel(Experiment experiment, SshConnectionPoolFactory sshConnectionPoolFactory, TimelineNodeFactory timelineNodeFactory) {
		started.bind(stopped.not());

		// Node information follows the slice manifest's FX model, or is cleared when the source is
		// set to null (see goOffline); the command model is not touched here.
		manifestRspecSourceProperty.addListener((Observable observable) -> {
			ManifestRspecSource source = manifestRspecSourceProperty.get();
			if(source != null){
				FXModelRspec modelRspec = (FXModelRspec) source.getModelRspec(ModelRspecType.FX);
				nodeInfoModelRspecProperty.setValue(modelRspec);
			} else {
				nodeInfoModelRspecProperty.setValue(null);
			}
		});

		this.experiment = experiment;
		this.sshConnectionPoolFactory = sshConnectionPoolFactory;
		this.timelineNodeFactory = timelineNodeFactory;
		// The experiment's merged rspec serves as both models at first, until a manifest arrives
		// and replaces the node-info model.
		FXModelRspec modelRspec = (FXModelRspec) ExperimentUtils.getMergedRspec(experiment).getModelRspec(ModelRspecType.FX);
		commandsModelRspecProperty.setValue(modelRspec);
		nodeInfoModelRspecProperty.setValue(modelRspec);

		sshConnectionPool = sshConnectionPoolFactory.getSshConnectionPool(experiment);

		// An expired or emptied experiment drops the manifest, which empties the node-info model
		// and makes getNodes return an empty list.
		experimentStateListener = (observable, oldValue, newValue) -> {
			if(newValue == ExperimentState.EXPIRED || newValue == ExperimentState.EMPTY){
				goOffline();
			}
		};
		experiment.experimentStateProperty().addListener(experimentStateListener);

		// The run body binds the manifest source to the slice's manifest; the assert expects the
		// slice to be set by the time it runs.
		new ExecuteOnNotNull<Slice>(experiment.sliceProperty()){
			@Override
			public void run() {
				assert experiment.getSlice() != null;
				manifestRspecSourceProperty.bind(experiment.getSlice().manifestRspecProperty());
			}
		};

		//If the controller already has barriers and commands
		initExistingCommands();
	}

	public TimelineModel(FXModelRspec modelRspec, TimelineNodeFactory timelineNodeFactory) {
		started.bind(stopped.not());

		manifestRspecSourceProperty.addListener((Observable observable) -> {
			ManifestRspecSource source = manifestRspecSourceProperty.get();
			if(source != null){
				FXModelRspec modelRspec1 = (FXModelRspec) source.getModelRspec(ModelRspecType.FX);
				nodeInfoModelRspecProperty.setValue(modelRspec1);
			} else {
				nodeInfoModelRspecProperty.setValue(null);
			}
		});

		// Offline model: no experiment and no SSH pool, so isOfflineEditor is true and
		// getSshConnectionPool returns null.
		experiment = null;
		sshConnectionPoolFactory = null;
		this.timelineNodeFactory = timelineNodeFactory;
		nodeInfoModelRspecProperty.setValue(modelRspec);
		// Commands follow the node-info model, so both are the same rspec; no manifest is bound in
		// this constructor.
		commandsModelRspecProperty.bind(nodeInfoModelRspecProperty);
		sshConnectionPool = null;

		//If the controller already has barriers and commands
		initExistingCommands();
	}



	/**
	 * The property is unbound first because a bound JavaFX property cannot be set directly.
	 */
	private void goOffline(){
		manifestRspecSourceProperty.unbind();
		manifestRspecSourceProperty.setValue(null); // manifest can be null when offline
	}

	@Nullable
	public SshConnectionPool getSshConnectionPool() {
		return sshConnectionPool;
	}

	/**
	 * These four delegate to the SSH pool, which exists only for a model built from an experiment.
	 */
	public ObservableBooleanValue allConnectableProperty() {
		return sshConnectionPool.allConnectableProperty();
	}

	public ObservableBooleanValue allConnectedProperty() {
		return sshConnectionPool.allConnectedProperty();
	}

	public ObservableBooleanValue anyConnectableProperty() {
		return sshConnectionPool.anyConnectableProperty();
	}

	public ObservableBooleanValue anyConnectedProperty() {
		return sshConnectionPool.anyConnectedProperty();
	}

	//used for previously saved commands
	private void initExistingCommands(){
		// Builds one scheduler per segment, sets nextBarrierID and makes the first segment
		// current, then gives each node's commands an ID and hands them to their segment's
		// scheduler. Example: segments 0 and 2 give nextBarrierID 3; a command naming segment 5
		// creates that segment and raises it to 6.
		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		if(modelRspec == null){
			return;
		}

		for(ExperimentBarrierSegment b : modelRspec.getBarrierSegments()){
			schedulers.put(b.getOrderNumber(), new CommandScheduler(b));

			if(b.getOrderNumber() >= nextBarrierID){
				nextBarrierID =  b.getOrderNumber() + 1;
			}
		}

		if(!modelRspec.getBarrierSegments().isEmpty()){
			this.currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
		}

		for(FXRspecNode n : modelRspec.getNodes()){
			for(ExperimentCommand comm : n.getCommands()){
				comm.setID(currentCommandID++);
				int barrierNr = comm.getBarrierSegmentOrderNumber();
				CommandScheduler commandScheduler = schedulers.get(barrierNr);
				if(commandScheduler == null){
					//we shouldn't get here, but if we do, we can play more or less robust
					LOG.warn("Did not find CommandScheduler with orderNr "+comm.getBarrierSegmentOrderNumber()+" will create one.");

					ExperimentBarrierSegment barrierSegment = new ExperimentBarrierSegment(
							"Barrier segment "+barrierNr,
							barrierNr);
					assert barrierSegment.getOrderNumber() == barrierNr;

					modelRspec.addBarrierSegment(barrierSegment);

					commandScheduler = new CommandScheduler(barrierSegment);
					schedulers.put(barrierNr, commandScheduler);

					if(currentBarrierSegment == null){
						currentBarrierSegment = barrierSegment;
					}
					if(barrierNr >= nextBarrierID){
						nextBarrierID = barrierNr + 1;
					}

				}
				commandScheduler.addCommand(comm);
				comm.setSshConnectionProvider(sshConnectionPool);
				// Counting existing commands makes nextCommandNumber continue after them.
				commandCount++;
			}
		}

	}

	/**
	 * Reads the node-info model, which may differ from the command model once a manifest is
	 * loaded.
	 */
	public List<FXRspecNode> getNodes(){
		if(nodeInfoModelRspecProperty.get() == null){
			return Collections.emptyList();
		}
		return nodeInfoModelRspecProperty.get().getNodes();
	}
	
	
	public void startTime(){
		stopped.set(false);

		//in case we are resuming a stopped scheduler (after pause)
		startTime = System.currentTimeMillis() - elapsedTime.get();


		if(currentBarrierSegment == null){
			currentBarrierSegment = getNextBarrierSegment();
		}
		if(currentBarrierSegment != null){
			// The listener is removed before being added so resuming never registers it twice.
			currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
			currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
			currentBarrierSegment.start();
			schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
		}
	}

	/**
	 * Rewinds everything, then skips segments from the first until b is current, so b must be one
	 * of the command model's segments. Whether to restart is read before rewindTime, which sets
	 * stopped to true.
	 */
	public void setElapsedTime(long t, ExperimentBarrierSegment b) {
		boolean restart = !stopped.get();
		rewindTime();
		while (currentBarrierSegment != b){
			if(currentBarrierSegment != null){
				currentBarrierSegment.skip();
			}
			currentBarrierSegment = getNextBarrierSegment();
		}
		elapsedTime.set(t);
		startTime = System.currentTimeMillis() - elapsedTime.get();
		currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
		currentBarrierSegment.start();
		// The scheduler is told the offset after the segment is started, and runs only if the
		// clock was running before.
		schedulers.get(currentBarrierSegment.getOrderNumber()).setElapsedTime(t);
		if(restart){
			stopped.set(false);
			schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
		}
	}

	/**
	 * Pauses the current segment; currentBarrierSegment must not be null. elapsedTime is not
	 * refreshed here, so a later startTime resumes from the value last read through
	 * getElapsedTime.
	 */
	public void stopTime(){
		schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
		currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
		stopped.set(true);
	}

	/**
	 * Resets every segment and scheduler, zeroes and stops the clock, and makes the first segment
	 * current, or null if there are none; the command model must be set.
	 */
	public void rewindTime() {
		FXModelRspec modelRspec = commandsModelRspecProperty.get();

		modelRspec.getBarrierSegments().forEach(ExperimentBarrierSegment::rewind);

		schedulers.values().forEach(CommandScheduler::rewind);
		startTime = 0;
		elapsedTime.set(0);
		stopped.set(true);
		if(currentBarrierSegment != null){
			currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
		}

		if(modelRspec.getBarrierSegments().isEmpty()){
			currentBarrierSegment = null;
		} else {
			currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
		}
	}

	/**
	 * While running, this recomputes the value from the wall clock and stores it, which also
	 * updates the bound property; while stopped it returns the stored value.
	 */
	public long getElapsedTime() {
		if(!stopped.get()) {
			elapsedTime.set(System.currentTimeMillis() - startTime);
		}
		return elapsedTime.get();
	}

	/**
	 * The command's segment must already have a scheduler, since the lookup result is used
	 * directly. The node and segment lookups are only logged when they fail.
	 */
	public void addCommand(ExperimentCommand comm) {
		comm.setSshConnectionProvider(sshConnectionPool);

		comm.setID(currentCommandID++);

		schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);

		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		//add a reference to the command also to the model
		FXRspecNode n = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
		if(n != null){
			n.getCommands().add(comm);
		} else {
			LOG.error("Failed to add command "+comm.getTag()+"to node "+comm.getNodeUniqueID()+
					": node does not exist in modelRspec.");
		}

		ExperimentBarrierSegment b = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
		if(b != null){
			// A command added to a segment already behind the current one is marked skipped,
			// started and finished, so it won't run in this pass. Without a current segment none
			// is behind.
			if(currentBarrierSegment != null && b.getOrderNumber() < currentBarrierSegment.getOrderNumber()){
				comm.setSkipped(true);
				comm.setStarted(true);
				comm.setFinished(true);
			}
			b.addCommand(comm);
		} else {
			LOG.error("Failed to add command "+comm.getTag()+"to barrier segment "+comm.getBarrierSegmentOrderNumber()+
					": barrier segment does not exist in modelRspec.");
		}
	}

	/**
	 * Always overwrites the segment's order number: with nextBarrierID 3 it gets 3, an empty tag
	 * becomes "Barrier segment 3", and nextBarrierID becomes 4.
	 */
	public void addBarrierSegment(ExperimentBarrierSegment b){
		b.setOrderNumber(nextBarrierID++);
		if(Objects.equals(b.getTag(), "")){
			b.setTag("Barrier segment "+b.getOrderNumber());
		}

		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		modelRspec.addBarrierSegment(b);
		schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
		if(currentBarrierSegment == null){
			currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
		}
	}

	/**
	 * When the current segment is deleted, the next one is found before removing it from the list,
	 * because getNextBarrierSegment locates the current segment by its index. While running, the
	 * next segment starts or, if none is left, the clock stops. While paused, current simply moves
	 * on, possibly to null.
	 */
	public void deleteBarrierSegment(ExperimentBarrierSegment b){
		FXModelRspec modelRspec = commandsModelRspecProperty.get();

		if(modelRspec.getBarrierSegments().contains(b)){
			if(currentBarrierSegment == b){
				currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
				currentBarrierSegment = getNextBarrierSegment();
				if(!stopped.get()){
					if(currentBarrierSegment != null){
						currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
						currentBarrierSegment.start();
						schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
					} else {
						stopped.set(true);
					}
				}
			}
			modelRspec.getBarrierSegments().remove(b);

			schedulers.get(b.getOrderNumber()).stopTime();
			schedulers.get(b.getOrderNumber()).unregister();
			schedulers.remove(b.getOrderNumber());
		}
	}

	/**
	 * Finds the current segment by its last index in the list: for [A, B, C], B gives C and C
	 * gives null. With no current segment it gives the first one, and a current segment missing
	 * from the list also gives index 0.
	 */
	public ExperimentBarrierSegment getNextBarrierSegment(){
		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		if(currentBarrierSegment == null){
			if(modelRspec.getBarrierSegments().isEmpty()){
				return null;
			} else {
				return modelRspec.getBarrierSegments().get(0);
			}
		}
		int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
		if(currentIndex + 1 < modelRspec.getBarrierSegments().size()){
			return modelRspec.getBarrierSegments().get(currentIndex + 1);
		} else {
			return null;
		}
	}

	/**
	 * The mirror of getNextBarrierSegment: no current segment gives the last one, the first
	 * segment gives null, and a current segment missing from the list gives null.
	 */
	public ExperimentBarrierSegment getPreviousBarrierSegment(){
		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		if(currentBarrierSegment == null){
			if(modelRspec.getBarrierSegments().isEmpty()){
				return null;
			} else {
				return modelRspec.getBarrierSegments().get(modelRspec.getBarrierSegments().size()-1);
			}
		}
		int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
		if(currentIndex - 1 >= 0){
			return modelRspec.getBarrierSegments().get(currentIndex - 1);
		} else {
			return null;
		}
	}

	private int commandCount = 0;
	/**
	 * Returns 1 on the first call after construction when no commands were loaded.
	 */
	public int nextCommandNumber(){return ++commandCount;}

	/**
	 * Runs the command at once on its own thread, outside any scheduler and barrier segment.
	 */
	public void instantCommand(ExperimentCommand comm) {
		comm.setSshConnectionProvider(sshConnectionPool);

		Thread t = new Thread(comm);
		t.start();
		instantCommands.put(comm, t);
	}

	public void stopInstantCommand(ExperimentCommand command) {
		// Only commands started through instantCommand have a thread here; interrupting only asks
		// the thread to stop.
		instantCommands.get(command).interrupt();
	}

	private int instantCommandCount = 0;
	public int nextInstantCommandNumber() {return ++instantCommandCount;}

	/**
	 * Removes the command from its scheduler, its node and its segment; all three must exist.
	 */
	public void deleteCommand(ExperimentCommand comm){
		schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);

		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		modelRspec.getNodeByUniqueId(comm.getNodeUniqueID()).getCommands().remove(comm);
		modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);
	}

	/**
	 * Linear search over every node's commands in the command model; returns null if no command
	 * has that ID.
	 */
	public ExperimentCommand getCommand(int commandID) {
		FXModelRspec modelRspec = commandsModelRspecProperty.get();
		for(FXRspecNode node : modelRspec.getNodes()){
			for(ExperimentCommand comm : node.getCommands()){
				if(comm.getID() == commandID){
					return comm;
				}
			}
		}
		return null;
	}

	/**
	 * Searches the node-info model, not the command model; Objects.equals also matches null IDs.
	 */
	public FXRspecNode getRspecNode(String uniqueNodeID) {
		for(FXRspecNode n : getNodes()){
			if(Objects.equals(n.getUniqueId(), uniqueNodeID)){
				return n;
			}
		}

		return null;
	}

	public FXModelRspec getCommandModelRspec() {
		return commandsModelRspecProperty.get();
	}

	@Nullable
	private ChangeListener<ExperimentState> experimentStateListener;

	/**
	 * Unregisters every scheduler and the experiment-state listener; the listener is nulled so a
	 * second call skips it. Instant command threads are left running.
	 */
	public void unregister() {
		schedulers.values().forEach(CommandScheduler::unregister);
		if (experiment != null && experimentStateListener != null) {
			experiment.experimentStateProperty().removeListener(experimentStateListener);
			experimentStateListener = null;
		}
	}

	public BooleanProperty stoppedProperty() {
		return stopped;
	}

	public boolean isStopped() {
		return stopped.get();
	}

	public boolean isStarted() {
		return started.get();
	}

	public BooleanProperty startedProperty() {
		return started;
	}

	public boolean getRepeating() {
		return repeating.get();
	}

	public void setRepeating(boolean repeating) {
		this.repeating.set(repeating);
	}

	public BooleanProperty repeatingProperty() {
		return repeating;
	}

	public LongProperty elapsedTimeProperty() {
		return elapsedTime;
	}

	public boolean isOfflineEditor() {
		return experiment == null;
	}

	public TimelineNodeFactory getTimelineNodeFactory() {
		return timelineNodeFactory;
	}

	public Experiment getExperiment() {
		return experiment;
	}
}
