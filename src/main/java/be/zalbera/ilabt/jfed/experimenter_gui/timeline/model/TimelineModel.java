/*
 * Plays back a timeline of commands split into ordered barrier segments, keeping one
 * CommandScheduler per segment, keyed by the segment's order number. Two model rspecs are held.
 * Nodes are read from the node-info model, and commands and segments are written to the commands
 * model. With an experiment, the node-info model follows the slice's manifest while the commands
 * model stays on the merged rspec. Without one, the commands model is bound to the node-info
 * model. Playback calls act on the current segment and its scheduler, and a listener on that
 * segment's completed property advances to the next segment. Adding and deleting commands or
 * segments keeps the scheduler map, the node command lists and the segment command lists in step.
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

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TimelineModel coordinates most of the models and works as an overall model of the timeview.
 * The node info model rspec is used for reading the rspec and listing the nodes.
 * The CommandModelRspec is used for saving the commands. The separation of reading and writing ensures greater flexibility in CommandModel implementations.
 */
public class TimelineModel {

    private static final Logger LOG = LoggerFactory.getLogger(TimelineModel.class);
    /**
     * Null only when built by the rspec-only constructor; isOfflineEditor relies on that.
     */
    private final Experiment experiment;
    private final SshConnectionPoolFactory sshConnectionPoolFactory;

    /**
     * Used to schedule all the commands. This is how the commands are executed at the right time.
     */
    private final Map<Integer, CommandScheduler> schedulers = new TreeMap<>();

    /**
     * true when the execution is stopped
     */
    private final BooleanProperty stopped = new SimpleBooleanProperty(true);
    /**
     * Bound to the inverse of stopped in both constructors, so it follows stopped and cannot be
     * set directly.
     */
    private final BooleanProperty started = new SimpleBooleanProperty(false);

    /**
     * Indicates whether the demo will repeat.
     */
    private final BooleanProperty repeating = new SimpleBooleanProperty(false);

    /**
     * Used for reading the nodes of the rspec. When the manifestRspecSourceProperty is changed, this property is updated with the new model rspec.
     */
    private final ObjectProperty<FXModelRspec> nodeInfoModelRspecProperty;

    /**
     * The command modelrspec is used for writing the nodes with their extra command data.
     */
    private final ObjectProperty<FXModelRspec> commandsModelRspecProperty;

    /**
     * The ExperimentCommands linked to their threads.
     */
    private final Map<ExperimentCommand, Thread> instantCommands = new HashMap<>();

    /**
     * Required for creating the visuals of a Node in the Timeline Gantt.
     */
    private final TimelineNodeFactory timelineNodeFactory;

    /**
     * In experiment mode this is bound to the slice's manifest property. The invalidation listener
     * copies the manifest's FX model rspec into nodeInfoModelRspecProperty, or null when the
     * source is cleared.
     */
    private final ObjectProperty<ManifestRspecSource> manifestRspecSourceProperty = new SimpleObjectProperty<>();

    /**
     * A counter for the ID of commands.
     */
    private int currentCommandID = 0;

    /**
     * A counter for the segment ID's.
     */
    private int nextBarrierID = 0;

    /**
     * Wall-clock millis from which the running segment's elapsed time is measured. For example, if
     * playback was stopped at 3000 ms and restarted at clock 10000, startTime becomes 7000, so
     * getElapsedTime at clock 10500 returns 3500.
     */
    private long startTime = 0;
    /**
     * Elapsed time within the current segment, reset to 0 on each segment change. While running it
     * is refreshed only when getElapsedTime is called.
     */
    private final LongProperty elapsedTime = new SimpleLongProperty(0);

    /**
     * The currently active BarrierSegment.
     */
    private ExperimentBarrierSegment currentBarrierSegment;

    /**
     * Listens to the complete property of BarrierSegment and moves on to the next segment when the current is done.
     */
    private final ChangeListener<Boolean> barrierSegmentCompletedListener = new ChangeListener<Boolean>() {
        // Reacts only to a segment becoming completed. It stops that segment's scheduler, then
        // either advances to the next segment or ends playback, restarting from the first segment
        // when repeating is on.
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                // Must be done while currentBarrierSegment still points at the finished segment,
                // because the listener reads that field.
                currentBarrierSegment.completedProperty().removeListener(this); // no longer need the old barrierSegment to tell us that it has completed.
                schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
                // Looked up before currentBarrierSegment is reassigned, since
                // getNextBarrierSegment finds the successor from the current segment's position in
                // the list.
                ExperimentBarrierSegment nextBarrierSegment = getNextBarrierSegment();
                if (nextBarrierSegment == null) { //finished last segment. Stop execution and reschedule
                    // stopTime still sees the finished segment as current and sets stopped.
                    // rewindTime then makes the first segment current again so startTime replays
                    // from the start.
                    stopTime();
                    if (repeating.get()) {
                        rewindTime();
                        startTime();
                    }
                } else {
                    // Time is counted per segment, so the clock restarts at zero for the new one.
                    elapsedTime.set(0);
                    startTime = System.currentTimeMillis();
                    currentBarrierSegment = nextBarrierSegment;
                    currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                    currentBarrierSegment.start();
                    // The segment itself is started regardless, but its scheduler runs only while
                    // playback is not stopped.
                    if (!stopped.get()) {
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    }
                }
            }
        }
    };

    /**
     * Experiment mode: both properties start on the experiment's merged rspec. Later manifest
     * changes replace only the node-info model, while new commands keep being written to the
     * merged rspec.
     */
    public TimelineModel(Experiment experiment, SshConnectionPoolFactory sshConnectionPoolFactory, TimelineNodeFactory timelineNodeFactory) {

        this.nodeInfoModelRspecProperty = new SimpleObjectProperty<>();
        this.commandsModelRspecProperty = new SimpleObjectProperty<>();

        // Keeps started the exact inverse of stopped for the model's whole life.
        started.bind(stopped.not());

        // The cast chooses the InvalidationListener overload of addListener for the lambda.
        // Setting null clears the node list, so getNodes then returns an empty list.
        manifestRspecSourceProperty.addListener((InvalidationListener) observable -> {
            ManifestRspecSource source = manifestRspecSourceProperty.get();
            if (source != null) {
                // Assumes the FX model type yields an FXModelRspec.
                FXModelRspec sourceModelRspec = (FXModelRspec) source.getModelRspec(ModelRspecType.FX);
                nodeInfoModelRspecProperty.setValue(sourceModelRspec);
            } else {
                nodeInfoModelRspecProperty.setValue(null);
            }
        });

        this.experiment = experiment;
        this.sshConnectionPoolFactory = sshConnectionPoolFactory;
        this.timelineNodeFactory = timelineNodeFactory;

        FXModelRspec modelRspec = (FXModelRspec) ExperimentUtils.getMergedRspec(experiment).getModelRspec(ModelRspecType.FX);
        // set the modelRspec in the model
        commandsModelRspecProperty.setValue(modelRspec);
        nodeInfoModelRspecProperty.setValue(modelRspec); //set model rspec for nodes
        // The pool may be null. In that case the four connection properties are fixed false
        // values, so their getters never return null.
        sshConnectionPool = sshConnectionPoolFactory.getSshConnectionPool(experiment);

        if (sshConnectionPool != null) {
            allConnectableProperty = sshConnectionPool.allConnectableProperty();
            allConnectedProperty = sshConnectionPool.allConnectedProperty();
            anyConnectableProperty = sshConnectionPool.anyConnectableProperty();
            anyConnectedProperty = sshConnectionPool.anyConnectedProperty();
        } else {
            allConnectableProperty = new SimpleBooleanProperty(false);
            allConnectedProperty = new SimpleBooleanProperty(false);
            anyConnectableProperty = new SimpleBooleanProperty(false);
            anyConnectedProperty = new SimpleBooleanProperty(false);
        }

        // An expired or empty experiment drops the manifest link through goOffline, which empties
        // the node-info model. The commands model is left as it was.
        experimentStateListener = (observable, oldValue, newValue) -> {
            if (newValue == ExperimentState.EXPIRED || newValue == ExperimentState.EMPTY) {
                goOffline();
            }
        };
        experiment.experimentStateProperty().addListener(experimentStateListener);

        // run re-reads the slice and binds only if it is still non-null. Once bound, every
        // manifest change of the slice reaches the node-info model.
        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                assert (experiment.getSlice() != null);
                if (experiment.getSlice() != null) { //could be set to null meanwhile by timing..
                    manifestRspecSourceProperty.bind(experiment.getSlice().manifestRspecProperty());
                }
            }
        };

        // Runs after the commands model is set, since it reads the existing segments and commands
        // from it.
        initExistingCommands();
    }

    //for if only the rspec is known.
    public TimelineModel(FXModelRspec modelRspec, TimelineNodeFactory timelineNodeFactory) {

        // Offline editor: there is no experiment, SSH pool or manifest binding, so the given rspec
        // serves both reading and writing.
        this.nodeInfoModelRspecProperty = new SimpleObjectProperty<>();
        this.commandsModelRspecProperty = new SimpleObjectProperty<>();

        started.bind(stopped.not());

        manifestRspecSourceProperty.addListener((InvalidationListener) observable -> {
            ManifestRspecSource source = manifestRspecSourceProperty.get();
            if (source != null) {
                FXModelRspec sourceModelRspec = (FXModelRspec) source.getModelRspec(ModelRspecType.FX);
                nodeInfoModelRspecProperty.setValue(sourceModelRspec);
            } else {
                nodeInfoModelRspecProperty.setValue(null);
            }
        });

        this.experiment = null;
        this.sshConnectionPoolFactory = null;
        this.timelineNodeFactory = timelineNodeFactory;

        nodeInfoModelRspecProperty.setValue(modelRspec); //set model rspec for nodes
        // Binding makes the commands model always equal the node-info model, so the two cannot
        // diverge in this mode.
        commandsModelRspecProperty.bind(nodeInfoModelRspecProperty);

        // Commands created in this mode get a null SSH connection provider.
        sshConnectionPool = null;
        allConnectableProperty = new SimpleBooleanProperty(false);
        allConnectedProperty = new SimpleBooleanProperty(false);
        anyConnectableProperty = new SimpleBooleanProperty(false);
        anyConnectedProperty = new SimpleBooleanProperty(false);

        initExistingCommands();
    }

    /**
     * Unbinding must come before setting null, because setting a bound property is not allowed.
     * The resulting invalidation clears the node-info model.
     */
    private void goOffline() {
        manifestRspecSourceProperty.unbind();
        manifestRspecSourceProperty.setValue(null);
    }

    @Nullable
    private final SshConnectionPool sshConnectionPool;

    @Nullable
    public SshConnectionPool getSshConnectionPool() {
        return sshConnectionPool;
    }

    @Nonnull
    private final ObservableBooleanValue allConnectableProperty;

    @Nonnull
    public ObservableBooleanValue allConnectableProperty() {
        return allConnectableProperty;
    }

    @Nonnull
    private final ObservableBooleanValue allConnectedProperty;

    @Nonnull
    public ObservableBooleanValue allConnectedProperty() {
        return allConnectedProperty;
    }

    @Nonnull
    private final ObservableBooleanValue anyConnectableProperty;

    @Nonnull
    public ObservableBooleanValue anyConnectableProperty() {
        return anyConnectableProperty;
    }

    @Nonnull
    private final ObservableBooleanValue anyConnectedProperty;

    @Nonnull
    public ObservableBooleanValue anyConnectedProperty() {
        return anyConnectedProperty;
    }

    /**
     * When the timeline view starts it checks if there are already commands. These will then be loaded into the correct scheduler.
     * Necessary for loading rspec's that have already have these commands saved in them.
     */
    private void initExistingCommands() {
        // Rebuilds the runtime state from a stored rspec. It creates one scheduler per stored
        // segment, sets nextBarrierID one past the highest order number, makes the first segment
        // current and assigns every stored command a fresh ID. For example, segments with order 0
        // and 3 give nextBarrierID 4. A command referencing order 5 then creates segment 5 and
        // raises nextBarrierID to 6.
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (modelRspec == null) {
            return;
        }
        for (ExperimentBarrierSegment b : modelRspec.getBarrierSegments()) {
            schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
            if (b.getOrderNumber() >= nextBarrierID) {
                nextBarrierID = b.getOrderNumber() + 1;
            }
        }

        if (!modelRspec.getBarrierSegments().isEmpty()) {
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        }

        for (FXRspecNode n : modelRspec.getNodes()) {
            for (ExperimentCommand comm : n.getCommands()) {
                // Stored IDs are replaced with sequential ones, so IDs are unique within this
                // model and getCommand can find them.
                comm.setID(currentCommandID++);
                int barrierNr = comm.getBarrierSegmentOrderNumber();
                CommandScheduler commandScheduler = schedulers.get(barrierNr);
                if (commandScheduler == null) {
                    LOG.warn("Did not find CommandScheduler with orderNr " + comm.getBarrierSegmentOrderNumber() + " will create one.");
                    ExperimentBarrierSegment barrierSegment = new ExperimentBarrierSegment("Barrier segment " + barrierNr, barrierNr);
                    assert (barrierSegment.getOrderNumber() == barrierNr);
                    modelRspec.addBarrierSegment(barrierSegment);
                    commandScheduler = new CommandScheduler(barrierSegment);
                    schedulers.put(barrierNr, commandScheduler);
                    if (currentBarrierSegment == null) {
                        currentBarrierSegment = barrierSegment;
                    }
                    if (barrierNr >= nextBarrierID) {
                        nextBarrierID = barrierNr + 1;
                    }
                }
                commandScheduler.addCommand(comm);
                comm.setSshConnectionProvider(sshConnectionPool);
                // Counts loaded commands, so nextCommandNumber continues after them. With 3 loaded
                // commands it returns 4 first.
                commandCount++;
            }
        }
    }

    /**
     * Returns an empty list rather than null once the node-info model has been cleared.
     */
    public List<FXRspecNode> getNodes() {
        if (nodeInfoModelRspecProperty.get() == null) {
            return Collections.emptyList();
        } else {
            return nodeInfoModelRspecProperty.get().getNodes();
        }
    }

    public void startTime() {
        stopped.set(false);
        // Keeps any elapsed time from an earlier stop, so playback resumes mid-segment instead of
        // restarting it.
        startTime = System.currentTimeMillis() - elapsedTime.get();  // make sure that doing a start right after a stop does no issues.
        if (currentBarrierSegment == null) {
            currentBarrierSegment = getNextBarrierSegment();
        }
        if (currentBarrierSegment != null) {
            // Removing before adding keeps the listener registered once even if startTime is
            // called twice. With no segments at all, stopped becomes false but nothing is
            // scheduled.
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
            currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
            currentBarrierSegment.start();
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    /**
     * Seeks to t ms inside segment b. b must be one of the model's segments, because the loop
     * walks from the first segment, skipping each one until it reaches b.
     */
    public void setElapsedTime(long t, ExperimentBarrierSegment b) {
        // Read before rewindTime, which always sets stopped to true.
        boolean restart = !stopped.get();
        rewindTime();

        while (currentBarrierSegment != b) {
            if (currentBarrierSegment != null) {
                currentBarrierSegment.skip();
            }
            currentBarrierSegment = getNextBarrierSegment();
        }
        elapsedTime.set(t);
        startTime = System.currentTimeMillis() - elapsedTime.get();
        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
        currentBarrierSegment.start();
        // The scheduler of b is moved to t as well, so its commands line up with the new clock.
        schedulers.get(currentBarrierSegment.getOrderNumber()).setElapsedTime(t);
        // Playback resumes only if it was running before the seek.
        if (restart) {
            stopped.set(false);
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    /**
     * Stop the execution of commands for the demo.
     */
    public void stopTime() {
        // Only the current segment's scheduler is stopped. currentBarrierSegment must be non-null
        // here.
        CommandScheduler commandScheduler = schedulers.get(currentBarrierSegment.getOrderNumber());
        commandScheduler.stopTime();
        currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        stopped.set(true);
    }

    /**
     * Stops all current execution, unschedules commands and rewinds time to start.
     */
    public void rewindTime() {
        // Requires a commands model, because its segment list is read directly below.
        FXModelRspec modelRspec = commandsModelRspecProperty.get();

        // Segments and schedulers are reset together so no segment stays completed and no command
        // stays scheduled.
        modelRspec.getBarrierSegments().forEach(ExperimentBarrierSegment::rewind); //rewind every barrierSegment
        this.schedulers.values().forEach(CommandScheduler::rewind);

        startTime = 0;
        elapsedTime.set(0);
        stopped.set(true);

        // Detached so the old segment can no longer advance playback after the current segment is
        // reset to the first.
        if (currentBarrierSegment != null) {
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        }

        if (modelRspec.getBarrierSegments().isEmpty()) {
            currentBarrierSegment = null;
        } else {
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        }
    }

    /**
     * While running, the property is updated from the clock as a side effect. While stopped, the
     * frozen value is returned.
     */
    public long getElapsedTime() {
        if (!stopped.get()) {
            elapsedTime.set(System.currentTimeMillis() - startTime);
        }
        return elapsedTime.get();
    }

    //use this to add new commands
    public void addCommand(ExperimentCommand comm) {
        // The ID must be set before the scheduler sees the command. The command's order number
        // must name an existing scheduler.
        comm.setSshConnectionProvider(sshConnectionPool);
        comm.setID(currentCommandID++); //important the ID is set before adding it to the scheduler.
        schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);

        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        // A missing node is only logged, and the command stays scheduled regardless.
        FXRspecNode n = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        if (n != null) {
            n.getCommands().add(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to node " + comm.getNodeUniqueID() + ": node does not exist in modelRspec.");
        }

        ExperimentBarrierSegment b = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if (b != null) {
            // Commands added to a segment that has already been passed are marked skipped and
            // finished, so they don't run in this playthrough. Without a current segment none has
            // been passed.
            if (currentBarrierSegment != null && b.getOrderNumber() < currentBarrierSegment.getOrderNumber()) {
                // For example, with segment 2 current, a command for segment 1 is added as
                // skipped, started and finished.
                comm.setSkipped(true);
                comm.setStarted(true);
                comm.setFinished(true);
            }
            b.addCommand(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to barrier segment " + comm.getBarrierSegmentOrderNumber() + ": barrier segment does not exist in modelRspec.");
        }
    }

    public void addBarrierSegment(ExperimentBarrierSegment b) {
        // Any order number already on b is overwritten. With nextBarrierID 2, b gets order 2, an
        // empty tag becomes "Barrier segment 2" and nextBarrierID becomes 3.
        b.setOrderNumber(nextBarrierID++);
        if (Objects.equals(b.getTag(), "")) {
            b.setTag("Barrier segment " + b.getOrderNumber());
        }
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        modelRspec.addBarrierSegment(b);
        schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
        // The first segment in the list becomes current only when there was none.
        if (currentBarrierSegment == null) {
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        }
    }

    /**
     * Deletes a BarrierSegment.
     */
    public void deleteBarrierSegment(ExperimentBarrierSegment b) {
        // Segments not in the commands model are ignored.
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (modelRspec.getBarrierSegments().contains(b)) {
            // Advancing happens before removal, since getNextBarrierSegment needs the deleted
            // segment's list position to find its successor.
            if (currentBarrierSegment == b) {
                currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
                currentBarrierSegment = getNextBarrierSegment();
                if (!stopped.get()) { //if still running continue with next barrier segment else stop.
                    if (currentBarrierSegment != null) {
                        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                        currentBarrierSegment.start();
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    } else {
                        stopped.set(true);
                    }
                }
            }
            modelRspec.getBarrierSegments().remove(b);
            // The scheduler is stopped and unregistered before it leaves the map.
            schedulers.get(b.getOrderNumber()).stopTime();
            schedulers.get(b.getOrderNumber()).unregister();
            schedulers.remove(b.getOrderNumber());
        }
    }

    /**
     * Order follows the list, not order numbers. With no current segment it returns the first. For
     * a list [s0, s1, s2], current s1 gives s2 and current s2 gives null.
     */
    public ExperimentBarrierSegment getNextBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();

        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty()) {
                return null;
            }
            return modelRspec.getBarrierSegments().get(0);
        } else {
            // If current is not in the list, the index is -1, so the first segment is returned.
            int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
            if (currentIndex + 1 < modelRspec.getBarrierSegments().size()) {
                return modelRspec.getBarrierSegments().get(currentIndex + 1);
            } else {
                return null;
            }
        }
    }

    /**
     * Mirror of getNextBarrierSegment: with no current segment it returns the last, and when the
     * first segment is current it returns null.
     */
    public ExperimentBarrierSegment getPreviousBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();

        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty()) {
                return null;
            }
            return modelRspec.getBarrierSegments().get(modelRspec.getBarrierSegments().size() - 1);
        } else {
            int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
            if (currentIndex - 1 >= 0) {
                return modelRspec.getBarrierSegments().get(currentIndex - 1);
            } else {
                return null;
            }
        }
    }

    /**
     * Separate from currentCommandID; it counts commands loaded by initExistingCommands plus
     * numbers handed out by nextCommandNumber.
     */
    private int commandCount = 0;

    public int nextCommandNumber() {
        return ++commandCount;
    }

    /**
     * Runs the command at once on its own thread, outside every scheduler and segment. The thread
     * is recorded so it can be interrupted later.
     */
    public void instantCommand(ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        Thread t = new Thread(comm);
        t.start();
        instantCommands.put(comm, t);
    }

    /**
     * Only commands started through instantCommand are in the map.
     */
    public void stopInstantCommand(ExperimentCommand command) {
        instantCommands.get(command).interrupt();
    }

    /**
     * Counted separately from commandCount, so instant and timeline numbering do not affect each
     * other.
     */
    private int instantCommandCount = 0;

    public int nextInstantCommandNumber() {
        return ++instantCommandCount;
    }

    /**
     * Reverses addCommand: the command leaves its scheduler, its node's list and its segment. Its
     * order number must still name an existing scheduler.
     */
    public void deleteCommand(@Nonnull ExperimentCommand comm) {
        schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);

        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        FXRspecNode node = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        if ((node != null) && (node.getCommands() != null)) {
            node.getCommands().remove(comm);
        }

        ExperimentBarrierSegment barrierSegment = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if (barrierSegment != null) {
            barrierSegment.deleteCommand(comm);
        }
    }

    /**
     * Linear search over every node's commands in the commands model. It returns null when no
     * command has that ID.
     */
    public ExperimentCommand getCommand(int commandID) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        for (FXRspecNode node : modelRspec.getNodes()) {
            for (ExperimentCommand comm : node.getCommands()) {
                if (comm.getID() == commandID) {
                    return comm;
                }
            }
        }
        return null;
    }

    /**
     * Searches the node-info model, which in experiment mode can differ from the commands model
     * that getCommand searches.
     */
    public FXRspecNode getRspecNode(String uniqueNodeID) {
        for (FXRspecNode n : getNodes()) {
            if (Objects.equals(n.getUniqueId(), uniqueNodeID)) {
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
     * Stops all schedulers from receiving further events and detaches the experiment listener.
     * Nulling that listener makes a second call skip the removal.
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

    /**
     * True only for models built by the rspec-only constructor.
     */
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
