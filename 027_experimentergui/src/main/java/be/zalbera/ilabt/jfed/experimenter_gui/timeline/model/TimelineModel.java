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
 * Model of the timeline of an {@link Experiment}, storing the state and contents of the timeline in a
 * {@link FXModelRspec} and using it to execute the commands of its barrier segments.
 */
public class TimelineModel {
    private static final Logger LOG = LoggerFactory.getLogger(TimelineModel.class);

    @Nullable
    private final Experiment experiment;
    @Nullable
    private final SshConnectionPoolFactory sshConnectionPoolFactory;
    /**
     * The {@link SshConnectionPool} of the current experiment. May be null if this is an offline editor.
     */
    @Nullable
    private final SshConnectionPool sshConnectionPool;

    /**
     * True while the timeline is stopped.
     */
    private final BooleanProperty stopped = new SimpleBooleanProperty(true);

    private final BooleanProperty started = new SimpleBooleanProperty(false);

    /**
     * When set to true the timeline will repeat after reaching the end of the timeline. When set to false the timeline
     * will stop after reaching the end of the timeline.
     */
    private final BooleanProperty repeating = new SimpleBooleanProperty(false);
    @Nonnull
    private final ObservableBooleanValue allConnectableProperty;
    @Nonnull
    private final ObservableBooleanValue allConnectedProperty;
    @Nonnull
    private final ObservableBooleanValue anyConnectableProperty;
    @Nonnull
    private final ObservableBooleanValue anyConnectedProperty;

    /**
     * Maps a barrier segment, identified by its order number, to the scheduler that will execute the commands in
     * that segment. A scheduler will only execute commands that are assigned to the barrier
     * segment that the scheduler is coupled to.
     */
    private final Map<Integer, CommandScheduler> schedulers = new TreeMap<>();

    /**
     * The ModelRspec of the current slice, used for finding the nodes that are available.
     * When not null, this property contains a ModelRspec with correct information about the rspec of the current slice;
     * including things that have since been changed by external events.
     */
    private final ObjectProperty<FXModelRspec> nodeInfoModelRspecProperty = new SimpleObjectProperty<>();

    /**
     * Holds the ModelRspec that is used to find the {@link ExperimentCommand}s that are on the timeline.
     * When the user adds or removes commands or barrier segments, this ModelRspec is also updated, so it contains
     * all changes made by the user.
     */
    private final ObjectProperty<FXModelRspec> commandsModelRspecProperty = new SimpleObjectProperty<>();

    /**
     * Threads of commands run outside the timeline, kept so they can be interrupted.
     */
    private final Map<ExperimentCommand, Thread> instantCommands = new HashMap<>();


    @Nonnull
    private final TimelineNodeFactory timelineNodeFactory;

    /**
     * The source of the manifest; whenever it changes, the nodeInfoModelRspecProperty is updated from it.
     */
    private final ObjectProperty<ManifestRspecSource> manifestRspecSourceProperty = new SimpleObjectProperty<>();

    {
        manifestRspecSourceProperty.addListener(observable -> {
            final ManifestRspecSource source = manifestRspecSourceProperty.get();
            if (source != null) {
                // Assumes the FX model type yields an FXModelRspec.
                FXModelRspec nodeInfoModelRspec = (FXModelRspec) source.getModelRspec(ModelRspecType.FX);
                nodeInfoModelRspecProperty.setValue(nodeInfoModelRspec);
            } else {
                nodeInfoModelRspecProperty.setValue(null);
            }
        });
    }

    /**
     * Counter to determine the ID that is assigned to each {@link ExperimentCommand}.
     * It is increased for every command that is given an ID.
     */
    private int currentCommandID = 0;

    /**
     * Order number given to the next segment added through addBarrierSegment.
     */
    private int nextBarrierID = 0;

    /**
     * Wall-clock milliseconds from which the current segment's elapsed time is measured; 0 after a
     * rewind.
     */
    private long startTime = 0;

    private final LongProperty elapsedTime = new SimpleLongProperty(0);

    private ExperimentBarrierSegment currentBarrierSegment;

    /**
     * Fires when the current barrier segment completes. It stops that segment's scheduler and
     * moves to the next segment, resetting the elapsed time to 0, so each segment is timed from
     * its own start. After the last segment the timeline stops, or, when repeating, rewinds and
     * starts again from the first segment.
     */
    private final ChangeListener<Boolean> barrierSegmentCompletedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                // Detach before advancing, so the listener is attached to only one segment at a
                // time.
                currentBarrierSegment.completedProperty().removeListener(this);
                // this barrier segment is completed, so the barrier segment can be stopped and the elapsed time can be
                // reset to initialize the CommandScheduler of the next barrier segment.
                schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
                ExperimentBarrierSegment nextBarrierSegment = getNextBarrierSegment();
                if (nextBarrierSegment == null) {
                    stopTime();
                    if (repeating.get()) {
                        rewindTime();
                        startTime();
                    }
                } else {
                    elapsedTime.set(0);
                    startTime = System.currentTimeMillis();
                    currentBarrierSegment = nextBarrierSegment;
                    currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                    currentBarrierSegment.start();
                    // If the timeline was stopped meanwhile, the next segment is started but its
                    // scheduler waits until startTime is called.
                    if (!stopped.get()) {
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    }
                }
            }
        }
    };

    private int instantCommandCount = 0;
    private int commandCount = 0;

    /**
     * Creates a timeline model for the given {@link Experiment}, using the merged RSpec of the experiment for its
     * commands.
     *
     * @param experiment the experiment for which the timeline is used
     */
    public TimelineModel(@Nonnull final Experiment experiment,
                         @Nonnull final SshConnectionPoolFactory sshConnectionPoolFactory,
                         @Nonnull TimelineNodeFactory timelineNodeFactory) {
        // started is always the inverse of stopped; being bound, it can't be set directly.
        started.bind(stopped.not());
        this.experiment = experiment;
        this.sshConnectionPoolFactory = sshConnectionPoolFactory;

        this.timelineNodeFactory = timelineNodeFactory;

        final FXModelRspec modelRspec = (FXModelRspec) ExperimentUtils.getMergedRspec(experiment).getModelRspec(ModelRspecType.FX);
        if (modelRspec == null) {
            throw new RuntimeException("Cannot use TimeLine editor when RSpec is invalid.");
        }

        // Both start on the merged RSpec. nodeInfo is later replaced from the manifest, while the
        // commands keep using this one.
        commandsModelRspecProperty.setValue(modelRspec);
        nodeInfoModelRspecProperty.setValue(modelRspec);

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

        // Once the experiment is expired or empty, the manifest is dropped and getNodes returns an
        // empty list.
        experimentStateListener = (observable, oldValue, newValue) -> {
            if (newValue == ExperimentState.EXPIRED || newValue == ExperimentState.EMPTY) {
                goOffline();
            }
        };
        experiment.experimentStateProperty().addListener(experimentStateListener);

        // Runs once the experiment has a slice, binding the manifest source to that slice's
        // manifest.
        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                assert experiment.getSliceOrNull() != null;
                if (experiment.getSliceOrNull() != null) {
                    manifestRspecSourceProperty.bind(experiment.getSliceOrNull().manifestRspecProperty());
                }
            }
        };

        initExistingCommands();
    }

    public TimelineModel(@Nonnull final FXModelRspec modelRspec, @Nonnull TimelineNodeFactory timelineNodeFactory) {
        started.bind(stopped.not());

        this.timelineNodeFactory = timelineNodeFactory;

        experiment = null;
        sshConnectionPoolFactory = null;

        nodeInfoModelRspecProperty.setValue(modelRspec);
        // In the offline editor both properties hold the same ModelRspec; the bound commands
        // property can't be set directly.
        commandsModelRspecProperty.bind(nodeInfoModelRspecProperty);

        sshConnectionPool = null;
        allConnectableProperty = new SimpleBooleanProperty(false);
        allConnectedProperty = new SimpleBooleanProperty(false);
        anyConnectableProperty = new SimpleBooleanProperty(false);
        anyConnectedProperty = new SimpleBooleanProperty(false);

        initExistingCommands();
    }

    private void goOffline() {
        // Unbind first; a bound property can't be set.
        manifestRspecSourceProperty.unbind();
        manifestRspecSourceProperty.setValue(null);
    }

    @Nullable
    public SshConnectionPool getSshConnectionPool() {
        return sshConnectionPool;
    }

    @Nonnull
    public ObservableBooleanValue allConnectableProperty() {
        return allConnectableProperty;
    }

    @Nonnull
    public ObservableBooleanValue allConnectedProperty() {
        return allConnectedProperty;
    }

    @Nonnull
    public ObservableBooleanValue anyConnectableProperty() {
        return anyConnectableProperty;
    }

    @Nonnull
    public ObservableBooleanValue anyConnectedProperty() {
        return anyConnectedProperty;
    }

    /**
     * Assigns IDs to the {@link ExperimentCommand}s already present in the commands ModelRspec and adds each of them
     * to the scheduler of its barrier segment, creating missing barrier segments where needed.
     */
    private void initExistingCommands() {
        final FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (modelRspec == null) {
            return;
        }


        // nextBarrierID ends one past the highest order number; segments 0 and 3 give 4.
        for (ExperimentBarrierSegment b : modelRspec.getBarrierSegments()) {
            schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
            if (b.getOrderNumber() >= nextBarrierID) {
                nextBarrierID = b.getOrderNumber() + 1;
            }
        }

        // The timeline starts at the first segment in the list.
        if (!modelRspec.getBarrierSegments().isEmpty()) {
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        }

        for (FXRspecNode n : modelRspec.getNodes()) {
            for (ExperimentCommand comm : n.getCommands()) {
                // IDs follow node order, then command order, continuing from currentCommandID.
                comm.setID(currentCommandID++);
                final int barrierNr = comm.getBarrierSegmentOrderNumber();
                CommandScheduler commandScheduler = schedulers.get(barrierNr);
                // The command refers to a segment that has no scheduler, so that segment is
                // created in the ModelRspec under the command's order number.
                if (commandScheduler == null) {
                    LOG.warn("Did not find CommandScheduler with orderNr " + comm.getBarrierSegmentOrderNumber() + " will create one.");

                    ExperimentBarrierSegment barrierSegment = new ExperimentBarrierSegment("Barrier segment " + barrierNr, barrierNr);
                    assert barrierSegment.getOrderNumber() == barrierNr;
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
                // Null in the offline editor.
                comm.setSshConnectionProvider(sshConnectionPool);
                // Counts the existing commands so nextCommandNumber continues after them.
                commandCount++;
            }
        }
    }

    @Nonnull
    public List<FXRspecNode> getNodes() {
        if (nodeInfoModelRspecProperty.get() == null) {
            return Collections.emptyList();
        }
        return nodeInfoModelRspecProperty.get().getNodes();
    }

    /**
     * Starts or resumes the timeline at the current barrier segment.
     */
    public void startTime() {
        stopped.set(false);
        // Resumes from the paused position. Paused at 4000 ms and resumed at wall time T gives
        // startTime T - 4000, so getElapsedTime continues from 4000.
        startTime = System.currentTimeMillis() - elapsedTime.get();
        if (currentBarrierSegment == null) {
            currentBarrierSegment = getNextBarrierSegment();
        }
        if (currentBarrierSegment != null) {
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
            currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);

            currentBarrierSegment.start();
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    public void setElapsedTime(long t, @Nonnull final ExperimentBarrierSegment b) {
        // Read before rewindTime, which always sets stopped to true.
        boolean restart = !stopped.get();
        rewindTime();
        // After rewinding, the first segment is current, and every segment before b is skipped. b
        // must be a barrier segment of the commands ModelRspec: past the last segment the next one
        // wraps to the first, so the loop has no other exit.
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
        schedulers.get(currentBarrierSegment.getOrderNumber()).setElapsedTime(t);

        if (restart) {
            stopped.set(false);
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    /**
     * Pauses the scheduler of the current barrier segment.
     */
    public void stopTime() {
        // Requires a current barrier segment.
        schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
        currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        stopped.set(true);
    }

    /**
     * Rewinds all barrier segments and schedulers and resets the elapsed time.
     */
    public void rewindTime() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        // Every segment and scheduler is rewound, not just the current one.
        modelRspec.getBarrierSegments().forEach(ExperimentBarrierSegment::rewind);
        schedulers.values().forEach(CommandScheduler::rewind);
        startTime = 0;
        elapsedTime.set(0);
        stopped.set(true);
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
     * While running, the elapsed time is recomputed and written to the property here, so listeners
     * of elapsedTimeProperty see progress only when this getter is called.
     */
    public long getElapsedTime() {
        if (!stopped.get()) {
            elapsedTime.set(System.currentTimeMillis() - startTime);
        }
        return elapsedTime.get();
    }

    /**
     * Adds a {@link ExperimentCommand} to the {@link CommandScheduler} the command is assigned to. The command is also
     * added to its node and barrier segment in the commands ModelRspec.
     *
     * @param comm is the {@link ExperimentCommand} to add.
     */
    public void addCommand(@Nonnull final ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        comm.setID(currentCommandID++);
        // The scheduler of the command's segment must exist. The command is added to it even when
        // the node or segment lookup below fails.
        schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        FXRspecNode n = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        if (n != null) {
            n.getCommands().add(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to node " + comm.getNodeUniqueID() + ": node does not exist in modelRspec.");
        }

        ExperimentBarrierSegment b = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if (b != null) {
            // commands in barrier segments before the current one are marked as skipped.
            if (currentBarrierSegment != null && b.getOrderNumber() < currentBarrierSegment.getOrderNumber()) {
                comm.setSkipped(true);
                comm.setStarted(true);
                comm.setFinished(true);
            }

            b.addCommand(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to barrier segment " + comm.getBarrierSegmentOrderNumber() + ": barrier segment does not exist in modelRspec.");
        }
    }

    public void addBarrierSegment(@Nonnull final ExperimentBarrierSegment b) {
        // Any order number already on b is replaced. With nextBarrierID 4, b gets order number 4
        // and, if its tag is empty, the tag "Barrier segment 4".
        b.setOrderNumber(nextBarrierID++);
        if (Objects.equals(b.getTag(), "")) {
            b.setTag("Barrier segment " + b.getOrderNumber());
        }
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        modelRspec.addBarrierSegment(b);
        schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
        // The current segment becomes the first in the list, which is not necessarily b.
        if (currentBarrierSegment == null) {
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        }
    }

    public void deleteBarrierSegment(@Nonnull final ExperimentBarrierSegment b) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (modelRspec.getBarrierSegments().contains(b)) {
            // The next segment is found while b is still in the list, because
            // getNextBarrierSegment looks up the current segment's index. When running, the
            // timeline moves on to that segment, or stops if b was the last one.
            if (currentBarrierSegment == b) {
                currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
                currentBarrierSegment = getNextBarrierSegment();

                if (!stopped.get()) {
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
            schedulers.get(b.getOrderNumber()).stopTime();
            schedulers.get(b.getOrderNumber()).unregister();
            schedulers.remove(b.getOrderNumber());
        }
    }

    /**
     * Finds and returns the command with the given ID, or null if that command isn't found.
     *
     * @param commandID The {@link ExperimentCommand}'s ID which uniquely identifies it, so there won't by multiple
     *                  {@link ExperimentCommand} with the same ID.
     * @return The {@link ExperimentCommand} that has the ID that was passed as a parameter.
     */
    @Nullable
    public ExperimentCommand getCommand(final int commandID) {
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

    @Nullable
    public FXRspecNode getRspecNode(@Nonnull final String uniqueNodeID) {
        for (FXRspecNode n : getNodes()) {
            if (Objects.equals(n.getUniqueId(), uniqueNodeID)) {
                return n;
            }
        }
        return null;
    }


    @Nullable
    public ExperimentBarrierSegment getNextBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty()) {
                return null;
            } else {
                return modelRspec.getBarrierSegments().get(0);
            }
        }
        // If the current segment is no longer in the list, the index is -1 and the first segment
        // is returned.
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if (currentIndex + 1 < modelRspec.getBarrierSegments().size()) {
            return modelRspec.getBarrierSegments().get(currentIndex + 1);
        } else {
            return null;
        }
    }

    @Nullable
    public ExperimentBarrierSegment getPreviousBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty()) {
                return null;
            } else {
                // With no current segment, the previous one is the last in the list.
                return modelRspec.getBarrierSegments().get(modelRspec.getBarrierSegments().size() - 1);
            }
        }
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if (currentIndex - 1 >= 0) {
            return modelRspec.getBarrierSegments().get(currentIndex - 1);
        } else {
            return null;
        }
    }

    /**
     * Pre-increment: after 3 existing commands the first call returns 4. This number is separate
     * from the command IDs.
     */
    public int nextCommandNumber() {
        return ++commandCount;
    }

    /**
     * Runs the command on its own thread, outside the schedulers and the ModelRspec. The thread is
     * kept so stopInstantCommand can interrupt it.
     */
    public void instantCommand(@Nonnull final ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        Thread t = new Thread(comm);
        t.start();

        instantCommands.put(comm, t);
    }

    public void stopInstantCommand(@Nonnull final ExperimentCommand command) {
        // Only for commands started through instantCommand.
        instantCommands.get(command).interrupt();
    }

    public int nextInstantCommandNumber() {
        return ++instantCommandCount;
    }

    public void deleteCommand(@Nonnull ExperimentCommand comm) {
        // The scheduler of the command's segment must exist.
        schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        FXRspecNode node = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        if (node != null && node.getCommands() != null) {
            node.getCommands().remove(comm);
        }
        ExperimentBarrierSegment barrierSegment = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if (barrierSegment != null) {
            barrierSegment.deleteCommand(comm);
        }
    }

    @Nullable
    private ChangeListener<ExperimentState> experimentStateListener;

    /**
     * Unregisters all command schedulers, so they will not continue executing commands.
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

    public FXModelRspec getCommandModelRspec() {
        return commandsModelRspecProperty.get();
    }

    /**
     * True only for a model built from a ModelRspec without an experiment.
     */
    public boolean isOfflineEditor() {
        return experiment == null;
    }

    @Nonnull
    public TimelineNodeFactory getTimelineNodeFactory() {
        return timelineNodeFactory;
    }

    @Nullable
    public Experiment getExperiment() {
        return experiment;
    }
}
