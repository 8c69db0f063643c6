/*
 * Keeps the command timeline of an experiment controller: commands attached to rspec nodes are
 * grouped into barrier segments, each run by a CommandScheduler stored under the segment's order
 * number. Two model properties are kept apart. nodeInfo supplies the nodes and feeds the SSH
 * connection pool. commands holds the barrier segments and commands being edited and played. Once
 * an experiment is set, its slice's manifest source drives nodeInfo, and expiry of the experiment
 * clears it. Playback runs through startTime, stopTime, rewindTime and setElapsedTime, while a
 * completion listener on the current segment moves on to the next segment in list order, looping
 * when repeating is set.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.model;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.controller.CommandScheduler;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerModel {
    private static final Logger LOG = LoggerFactory.getLogger(ControllerModel.class);
    private final GeniUserProvider geniUserProvider;

    /**
     * Fixed per instance by the constructor argument and exposed to callers only through a
     * read-only property.
     */
    public enum CommandEditorMode {
        OFFLINE_EDITOR,
        ONLINE_EDITOR
    }

    /**
     * Playback starts halted; every timeline method reads or writes this flag to decide whether
     * schedulers should be running.
     */
    private final BooleanProperty stopped = new SimpleBooleanProperty(true);
    /**
     * Because of the bind in the constructors, this is read-only in practice: setting a bound
     * JavaFX property throws, so change stopped instead.
     */
    private final BooleanProperty started = new SimpleBooleanProperty(false); //is the inverse of stopped
    private final BooleanProperty repeating = new SimpleBooleanProperty(false);
    private final Map<Integer, CommandScheduler> schedulers = new TreeMap<Integer, CommandScheduler>(); //Maps segment order nr to the scheduler for that segment

    /**
     * Replaced by the manifest model through the manifestRspecSourceProperty listener and set to
     * null when going offline, so readers must handle null.
     */
    private final ObjectProperty<FXModelRspec> nodeInfoModelRspecProperty = new SimpleObjectProperty<>(); //property that will have a FXModelRspec value that has valid nodeID and sliverId fields. used for SSH.
    private final ObjectProperty<FXModelRspec> commandsModelRspecProperty = new SimpleObjectProperty<>();//can be unbound, commands will be in this modelRspec

    private final ReadOnlyBooleanWrapper sshConnectionInitStarted = new ReadOnlyBooleanWrapper(false);
    //this model can either be used with an online experiment, or without an experiment
    private final ReadOnlyObjectWrapper<CommandEditorMode> editorMode = new ReadOnlyObjectWrapper<>(CommandEditorMode.OFFLINE_EDITOR);

    //instantCommands exists for commands not belonging to a barriersegment/ Scheduler
    private final Map<ExperimentCommand, Thread> instantCommands = new HashMap<>();
    
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ProxyServiceUtil proxyServiceUtil;
    private final ControllerNodeFactory controllerNodeFactory;

    private Experiment experiment;

    public ControllerModel(FXModelRspec requestModelRspec,
                           CommandEditorMode mode,
                           GeniUserProvider geniUserProvider,
                           ProxyPreferencesManager proxyPreferencesManager,
                           ProxyServiceUtil proxyServiceUtil,
                           ControllerNodeFactory controllerNodeFactory) {
        // Done first in both constructors so started mirrors stopped from the start, when stopped
        // is true and started is therefore false.
        started.bind(stopped.not());
        this.geniUserProvider = geniUserProvider;
        
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
        this.controllerNodeFactory = controllerNodeFactory;

        // Only checked when assertions are enabled. Without them, a null request model leaves the
        // commands model empty and initExistingCommands returns at once.
        assert requestModelRspec != null;
        // Both properties begin on the same request model. Here commands never follows later
        // nodeInfo changes, so edits stay on the request model while nodeInfo may switch to a
        // manifest.
        commandsModelRspecProperty.setValue(requestModelRspec);
        nodeInfoModelRspecProperty.setValue(requestModelRspec);
        editorMode.set(mode);
        // The pool gets the nodeInfo property itself rather than its current value, together with
        // the logged-in user and the proxy helpers.
        sshConnectionPool = new SshConnectionPool(nodeInfoModelRspecProperty, geniUserProvider.getLoggedInGeniUser(), this.proxyPreferencesManager, this.proxyServiceUtil);
        // Runs after the pool exists because each loaded command is handed the pool as its SSH
        // connection provider. The counters it updates are not reset afterwards, because field
        // initializers run before the constructor body.
        initExistingCommands();
    }

    public ControllerModel(ModelRspecEditor modelRspecEditor,
                           CommandEditorMode mode,
                           GeniUserProvider geniUserProvider,
                           ProxyPreferencesManager proxyPreferencesManager,
                           ProxyServiceUtil proxyServiceUtil,
                           ControllerNodeFactory controllerNodeFactory) {
        started.bind(stopped.not());
        this.geniUserProvider = geniUserProvider;
        
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
        this.controllerNodeFactory = controllerNodeFactory;

        // Starts from whatever model the editor holds at construction time.
        nodeInfoModelRspecProperty.setValue(modelRspecEditor.getModelRspec());
        // The commands model follows nodeInfo, including a manifest model, but keeps its last model
        // when nodeInfo is cleared after going offline. In the other constructor, commands stay on
        // the request model while nodeInfo can change.
        commandsModelRspecProperty.setValue(nodeInfoModelRspecProperty.get());
        // Null values are ignored, so going offline leaves the commands model on its last non-null
        // value.
        nodeInfoModelRspecProperty.addListener((observable, oldValue, newValue) -> {
            if(newValue != null)
                commandsModelRspecProperty.setValue(newValue);
        });
        editorMode.set(mode);
        // The pool must be built before initExistingCommands, which hands it to every loaded
        // command.
        sshConnectionPool = new SshConnectionPool(nodeInfoModelRspecProperty, geniUserProvider.getLoggedInGeniUser(), this.proxyPreferencesManager, this.proxyServiceUtil);
        initExistingCommands();
    }

    //Sets the experiment to use. will bind the manifestRspecSourceProperty
    public void setExperiment(Experiment experiment) {
        // Stored so getExperiment can return it; goOffline sets it back to null.
        this.experiment = experiment;
        
        //it's an online experiment, so expect a manifest
        //when the experiment ends, go offline again
        experiment.experimentStateProperty().addListener((observable, oldValue, newValue) -> {
            // Only the EXPIRED_OR_EMPTY state triggers anything; other state changes leave the
            // binding in place.
            if(newValue== ExperimentState.EXPIRED_OR_EMPTY)
                goOffline();
        });
        
        // The run body binds the manifest source to the slice's manifest property, so each new
        // manifest flows through the listener below into nodeInfo.
        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                manifestRspecSourceProperty.bind(experiment.getSlice().manifestRspecProperty());
            }
        };
    }

    //unbind the manifest source, which clears the nodeInfo modelRspec
    private void goOffline() {
        experiment=null;
        // The unbind must come first, because a bound JavaFX property throws when set directly.
        manifestRspecSourceProperty.unbind();
        // Setting null fires the manifest listener, which sets nodeInfo to null; getNodes then
        // returns an empty list.
        manifestRspecSourceProperty.setValue(null);
    }

    /**
     * Declared before the initializer block below on purpose: instance initializers run in textual
     * order, so the field must already exist when the listener is added.
     */
    private final ObjectProperty<ManifestRspecSource> manifestRspecSourceProperty = new SimpleObjectProperty<>();
    
    public SshConnectionPool getSshConnectionPool() {
        return sshConnectionPool;
    }

    private SshConnectionPool sshConnectionPool;

    /**
     * All four aggregate flags are delegated unchanged to the pool, so they follow the nodes in
     * the nodeInfo model the pool was given.
     */
    public ObservableBooleanValue allConnectableProperty() { return sshConnectionPool.allConnectableProperty(); }
    public ObservableBooleanValue allConnectedProperty() { return sshConnectionPool.allConnectedProperty(); }
    public ObservableBooleanValue anyConnectableProperty() { return sshConnectionPool.anyConnectableProperty(); }
    public ObservableBooleanValue anyConnectedProperty() { return sshConnectionPool.anyConnectedProperty(); }

    {
        // Registered in an instance initializer, so it runs before either constructor body and
        // covers both construction paths.
        manifestRspecSourceProperty.addListener(new ChangeListener<ManifestRspecSource>() {
            @Override
            public void changed(ObservableValue<? extends ManifestRspecSource> observableValue, ManifestRspecSource oldManifestRspecSource, ManifestRspecSource newManifestRspecSource) {
                ManifestRspecSource source = newManifestRspecSource;
                if(source==null)
                    nodeInfoModelRspecProperty.setValue(null);
                else {
                    // Asks the source for its JavaFX model view and casts it. The new nodeInfo
                    // model is then a different FXModelRspec object from the request model.
                    nodeInfoModelRspecProperty.setValue((FXModelRspec) source.getModelRspec(ModelRspecType.FX));
                }
            }
        });
    }

    //after nodeInfoModel rspec was set, initialise the old barriers and commands.
    private void initExistingCommands() {
        // Reads the commands model, not nodeInfo: segments and commands are always stored on the
        // commands model.
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if(modelRspec==null)
            return;
        
        // Builds one scheduler per stored segment and raises nextBarrierID above the highest order
        // seen. For example, segments 0 and 3 leave nextBarrierID at 4.
        for (ExperimentBarrierSegment b : modelRspec.getBarrierSegments()) {
            schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
            if (b.getOrderNumber() >= nextBarrierID)
                nextBarrierID = b.getOrderNumber() + 1;
        }
        // The first segment in list order becomes current, matching what rewindTime would choose.
        if(!modelRspec.getBarrierSegments().isEmpty())
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
        for (FXRspecNode n : modelRspec.getNodes())
            for (ExperimentCommand comm : n.getCommands()) {
                // IDs are handed out in node-then-command order from the shared counter, so
                // commands added later through addCommand continue the sequence.
                comm.setID(currentCommandID++);
                int barrierNr = comm.getBarrierSegmentOrderNumber();
                CommandScheduler commandScheduler = schedulers.get(barrierNr);
                // A command can name a segment order number with no stored segment. A segment with
                // that number is then created and registered, so every loaded command ends up with
                // a scheduler.
                if(commandScheduler == null) {
                    LOG.warn("Did not find CommandScheduler with orderNr " + comm.getBarrierSegmentOrderNumber() + " will create one.");
                    ExperimentBarrierSegment barrierSegment = new ExperimentBarrierSegment("Barrier segment " + barrierNr, barrierNr);
                    assert barrierSegment.getOrderNumber() == barrierNr; //did we create the right orderNr?
                    modelRspec.addBarrierSegment(barrierSegment);
                    commandScheduler = new CommandScheduler(barrierSegment);
                    schedulers.put(barrierNr, commandScheduler);
                    if(currentBarrierSegment == null)
                        currentBarrierSegment = barrierSegment;
                    // Keeps new order numbers unique. For example, a command naming segment 5 when
                    // nextBarrierID is 4 raises it to 6.
                    if(barrierNr >= nextBarrierID)
                        nextBarrierID = barrierNr + 1;
                }
                commandScheduler.addCommand(comm);
                comm.setSshConnectionProvider(sshConnectionPool);
                // Counts loaded commands so that nextCommandNumber continues after them. With
                // three loaded commands, the next number is 4.
                commandCount++;
            }
    }

    /**
     * Reads nodeInfo, not the commands model, so the node list is empty while offline after
     * goOffline.
     */
    public List<FXRspecNode> getNodes() {
        if(nodeInfoModelRspecProperty.get() == null)
            return Collections.emptyList();
        return nodeInfoModelRspecProperty.get().getNodes();
    }

    /**
     * Only ever increases, so order numbers freed by deleteBarrierSegment are never handed out
     * again.
     */
    private int nextBarrierID = 0;
    private long startTime = 0; //start time of the experiment. should be set to System.currentTimeMillis if the experiment is running. used for elapsedTime.
    /**
     * Holds the time in milliseconds spent in the current segment. It is refreshed from startTime
     * only when getElapsedTime is called while running.
     */
    private LongProperty elapsedTime = new SimpleLongProperty(0);

    /**
     * The segment playback is on or will start from. It is null only when the commands model has
     * no segments, and it is advanced by list position, not by order number.
     */
    private ExperimentBarrierSegment currentBarrierSegment;

    /**
     * Attached to exactly one segment at a time, always the current one, and detached before
     * another segment gets it, so a completed segment cannot trigger twice.
     */
    private final ChangeListener<Boolean> barrierSegmentCompletedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if(newValue) {
                // Detaches itself first so the later stopTime call, which also removes this
                // listener, finds it already gone.
                currentBarrierSegment.completedProperty().removeListener(this);

                schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
                ExperimentBarrierSegment nextBarrierSegment = getNextBarrierSegment();
                //if we don't have a nextBarrierSegment, don't switch, (stop running, but remember the currentBarrierSegment)
                if(nextBarrierSegment == null) {
                    // At the end of the list the current segment is kept, so a later startTime
                    // resumes from it. With repeating set, playback instead rewinds to the first
                    // segment and starts again.
                    stopTime();
                    if (repeating.get()) {
                        rewindTime();
                        startTime();
                    }
                } else {
                    // Each segment keeps its own clock: elapsed time restarts at 0 for the new
                    // segment.
                    elapsedTime.set(0);
                    startTime = System.currentTimeMillis();
                    currentBarrierSegment = nextBarrierSegment;
                    currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                    currentBarrierSegment.start();
                    //don't start the next barrier segment if the other one was stopped.
                    if(!stopped.get()) {
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    }
                }
            }
        }
    };

    public void startTime() {
        stopped.set(false);
        
        // Lets a resumed timeline continue its count. For example, with 1500 ms already elapsed
        // and a current time of 10000, startTime becomes 8500, so getElapsedTime continues from
        // 1500.
        startTime = System.currentTimeMillis()-elapsedTime.get(); //adjust starttime to take into account that we might not start at time 0

        // When no segment is selected, the first one in the list is used. With no segments at all,
        // only the stopped flag changes.
        if(currentBarrierSegment == null) {
            currentBarrierSegment = getNextBarrierSegment();
        }
        if(currentBarrierSegment!=null) {
            currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
            currentBarrierSegment.start();
            // Assumes a scheduler exists for every segment's order number, which
            // initExistingCommands and addBarrierSegment keep true.
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }
    
    public void setElapsedTime(long t, ExperimentBarrierSegment b){
        // Captured before rewindTime, because rewindTime always sets stopped to true.
        boolean restart = !stopped.get();
        rewindTime();

        // After the rewind, current is the first segment. Each segment before b is skipped in turn
        // until b becomes current.
        while(currentBarrierSegment != b) {
            if(currentBarrierSegment != null)
                currentBarrierSegment.skip();
            currentBarrierSegment = getNextBarrierSegment();
        }
        elapsedTime.set(t);

        // Same offset as in startTime, so a running clock reads t right after this call.
        startTime = System.currentTimeMillis()-elapsedTime.get(); //adjust starttime to take into account that we might not start at time 0
        
        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
        currentBarrierSegment.start();
        // The target segment's scheduler is moved to offset t whether or not playback resumes.
        schedulers.get(currentBarrierSegment.getOrderNumber()).setElapsedTime(t);

        // Resumes only if playback was running before the jump; otherwise the timeline stays
        // halted at offset t.
        if(restart) {
            stopped.set(false);
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    public void stopTime() {
        // Expects a current segment. It is dereferenced directly, so calling this with no segments
        // selected fails.
        schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
        currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        stopped.set(true);
    }

    public void rewindTime() {
        // Everything is reset, not only the current segment: every scheduler and every stored
        // segment is rewound.
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        for(CommandScheduler scheduler : schedulers.values()) {
            scheduler.rewind();
        }
        for(ExperimentBarrierSegment b : modelRspec.getBarrierSegments())
            b.rewind();
        
        startTime = 0;
        elapsedTime.set(0);
        stopped.set(true);
        if(currentBarrierSegment != null)
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        // Leaves the first segment as current so that startTime starts from it.
        if(modelRspec.getBarrierSegments().isEmpty())
            currentBarrierSegment = null;
        else
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
    }

    //number of millis the current barrier segment has been running
    public long getElapsedTime() {
        // Recomputed only while running; when stopped, the last stored value is returned
        // unchanged.
        if(!stopped.get())
            elapsedTime.set(System.currentTimeMillis() - startTime);
        return elapsedTime.get();
    }
    
    public BooleanProperty getStoppedProperty(){return  stopped;}

    private int currentCommandID = 0;
    /**
     * The order of steps matters: provider and ID come first, then the scheduler, the node's
     * command list and finally the segment. The scheduler lookup assumes a segment with the
     * command's order number already exists.
     */
    public void addCommand(ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        comm.setID(currentCommandID++);
        
        schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);

        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        FXRspecNode n = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        // A command whose node is missing from the commands model is still scheduled but only
        // logged as an error here.
        if(n != null)
            n.getCommands().add(comm);
        else
            LOG.error("Failed to add command " + comm.getTag() + "to node " + comm.getNodeUniqueID() + ": node does not exist in modelRspec.");
            
        ExperimentBarrierSegment b = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if(b!=null) {
            // Compares order numbers, not list positions, when there is a current segment. A
            // command added to an earlier segment is marked as already done so it does not run in
            // this pass.
            if(currentBarrierSegment != null && b.getOrderNumber() < currentBarrierSegment.getOrderNumber()) {
                comm.setSkipped(true);
                comm.setStarted(true);
                comm.setFinished(true);
            }
            b.addCommand(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to barrier segment " + comm.getBarrierSegmentOrderNumber() + ": barrier segment does not exist in modelRspec.");
        }
    }

    /**
     * Assigns the next free order number. For example, with nextBarrierID 4, the segment gets 4,
     * an empty tag becomes "Barrier segment 4", and nextBarrierID becomes 5.
     */
    public void addBarrierSegment(ExperimentBarrierSegment b) {
        b.setOrderNumber(nextBarrierID++);
        if(b.getTag().equals(""))
            b.setTag("Barrier segment " + b.getOrderNumber());
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        // Added to the commands model's list; list order, not order number, decides playback order
        // in getNextBarrierSegment.
        modelRspec.addBarrierSegment(b);
        schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
        //this is the first barrier segment and we are not running, set it to the currently selected
        if(currentBarrierSegment == null)
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
    }

    /**
     * Does nothing for a segment that is not in the commands model.
     */
    public void deleteBarrierSegment(ExperimentBarrierSegment b) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if(modelRspec.getBarrierSegments().contains(b)) {
            // The next segment must be found before removal, because getNextBarrierSegment locates
            // the current segment by its index in the list.
            if(currentBarrierSegment == b) {
                currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
                currentBarrierSegment = getNextBarrierSegment();
                //we were running and the barrier we were running was deleted. select the next and start running
                if(!stopped.get()) {
                    if(currentBarrierSegment!=null) {
                        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                        currentBarrierSegment.start();
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    } else {
                        // Deleting the last running segment halts playback, since there is nothing
                        // left to run.
                        stopped.set(true);
                    }
                }
            }
            modelRspec.getBarrierSegments().remove(b);
            // The scheduler is stopped and unregistered before being dropped from the map, so the
            // deleted segment's commands stop being driven.
            schedulers.get(b.getOrderNumber()).stopTime();
            schedulers.get(b.getOrderNumber()).unregister();
            schedulers.remove(b.getOrderNumber());
        }
    }

    /**
     * Works by list position: it finds the current segment with lastIndexOf and returns the
     * element after it, or null at the end. With no current segment, it returns the first segment.
     */
    public ExperimentBarrierSegment getNextBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if(currentBarrierSegment == null) {
            if(modelRspec.getBarrierSegments().isEmpty())
                return null;
            return modelRspec.getBarrierSegments().get(0);
        }
        // For a segment missing from the list, List.lastIndexOf gives -1, so the first segment is
        // returned.
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if(currentIndex + 1 < modelRspec.getBarrierSegments().size())
            return modelRspec.getBarrierSegments().get(currentIndex + 1);
        return null;
    }

    /**
     * Mirrors getNextBarrierSegment: with no current segment it returns the last segment, and at
     * index 0 it returns null.
     */
    public ExperimentBarrierSegment getPreviousBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if(currentBarrierSegment == null) {
            if(modelRspec.getBarrierSegments().isEmpty())
                return null;
            return modelRspec.getBarrierSegments().get(modelRspec.getBarrierSegments().size() - 1);
        }
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if(currentIndex - 1 >= 0)
            return modelRspec.getBarrierSegments().get(currentIndex - 1);
        return null;
    }
    
    private int commandCount = 0;
    /**
     * Pre-incremented, so with nothing loaded the first call returns 1. This is separate from the
     * zero-based IDs that addCommand assigns.
     */
    public int nextCommandNumber() {
        return ++commandCount;
    }
    
    /**
     * Runs the command at once on its own thread, outside any scheduler or segment, and records
     * the thread so stopInstantCommand can interrupt it.
     */
    public void instantCommand(ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        Thread t = new Thread(comm);
        t.start();
        instantCommands.put(comm, t);
    }
    
    public void stopInstantCommand(ExperimentCommand command) {
        // Interruption only asks the command's thread to stop; how quickly it ends depends on the
        // command.
        instantCommands.get(command).interrupt();
    }
    
    private int instantCommandCount = 0;
    /**
     * A counter separate from nextCommandNumber, also starting at 1.
     */
    public int nextInstantCommandNumber() {
        return ++instantCommandCount;
    }

    /**
     * Reverses addCommand across all three places: the scheduler, the node's command list and the
     * segment. Each of the three lookups is expected to find its target.
     */
    public void deleteCommand(ExperimentCommand comm) {
        schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);

        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        modelRspec.getNodeByUniqueId(comm.getNodeUniqueID()).getCommands().remove(comm);
        modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);
    }

    /**
     * Linear search of every node's commands in the commands model by the ID set through setID; it
     * returns null when no command matches.
     */
    public ExperimentCommand getCommand(int commandID) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        for(FXRspecNode node : modelRspec.getNodes()) {
            for(ExperimentCommand comm : node.getCommands()) {
                if(comm.getID() == commandID)
                    return comm;
            }
        }
        return null;
    }

    /**
     * Searches nodeInfo through getNodes, so it returns null for any ID while offline.
     */
    public FXRspecNode getRspecNode(String uniqueNodeID) {
        for(FXRspecNode n : getNodes())
            if(n.getUniqueId().equals(uniqueNodeID))
                return n;
        return null;
    }

    public FXModelRspec getCommandModelRspec() {
        return commandsModelRspecProperty.get();
    }

    public ReadOnlyObjectProperty<CommandEditorMode> editorModeProperty() {
        return editorMode.getReadOnlyProperty();
    }

    /**
     * Unregisters the scheduler of every segment still in the map; segments removed earlier were
     * already unregistered by deleteBarrierSegment.
     */
    public void unregister() {
        for(CommandScheduler cs : schedulers.values()) {
            cs.unregister();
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

    /**
     * The bound started property; observers can watch it, but it cannot be set directly.
     */
    public BooleanProperty startedProperty() {return started;}

    public boolean getRepeating(){return repeating.get();}
    public BooleanProperty repeatingProperty(){return repeating;}
    /**
     * Read only when the last segment completes, so changing it mid-run affects the current pass.
     */
    public void setRepeating(boolean repeating){this.repeating.set(repeating);}

    /**
     * Exposed for observers; it changes only when a timeline method or getElapsedTime writes it.
     */
    public LongProperty elapsedTimeProperty() {
        return elapsedTime;
    }
    
    public CommandEditorMode getEditorMode() {
        return editorMode.get();
    }

    public ControllerNodeFactory getControllerNodeFactory() {
        return controllerNodeFactory;
    }

    /**
     * Null in offline mode and after the experiment expires.
     */
    public Experiment getExperiment() {
        return experiment;
    }
}
