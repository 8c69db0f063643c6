/*
 * Turns experiment progress into a tree of step states and an id-ordered set of log entries that a
 * JavaFX view can observe. Input comes from two places: the experiment's state property and the
 * ESpecLogListener callbacks. Most callbacks build an entry through ESpecLogItemAdder, which finds
 * or creates the target state item via getState and then hands the entry to the JavaFX thread.
 * State items are keyed by ESpecStateId in a concurrent map that is updated at once on the calling
 * thread, while the observable lists change only inside Platform.runLater. For each software step,
 * the group start marks it RUNNING, callbacks given the same logEventId update one entry, and the
 * final All callback sets SUCCESS or FAILURE.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model;

import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ESpecStep;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.RspecSpec;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogListener;
import be.zalbera.ilabt.jfed.espec.util.ESpecLogger;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.UploadProgressTracker;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecStateItem.ESpecStateStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the states and messages/log during the setup of an experiment.
 */
public class ESpecLogModel implements ESpecLogListener {
    private static final Logger LOG = LoggerFactory.getLogger(ESpecLogModel.class);
    
    
    // we must have a known id for the ESpecStateItem used as parent for all resources acquisition states.
    // for the others, we reuse ExperimentState.name
    public static final String AQUIRE_RESOURCES_STEP_ID = "Acquire Resources"; 
    /**
     * Base id of the parent state item for the software steps. Dir, Upload, Execute and Ansible
     * items hang under it, because findBaseId maps any step id given without an experiment state
     * to this name.
     */
    public static final String SETUP_SOFTWARE_STEP_ID = ExperimentState.SETUP_SOFTWARE.name(); 
    
    // only used internally, the client has to rely on ESpecStateItem/ESpecStateStatus for states.
    private final Map<ESpecStateId, ESpecStateItem> internalESpecStateItems = new ConcurrentHashMap<>();
        
    
    /**
     * Filled only from addOrUpdateESpecLogItem, which runs on the JavaFX thread. Lookup by log id
     * lets a later event with the same id update the first item instead of adding a second one.
     */
    private final Map<Long, ESpecLogItem> eSpecLogItemsById;
    /**
     * Entries in the order they were first added on the JavaFX thread; later updates change items
     * in place, not this list.
     */
    private final ObservableList<ESpecLogItem> eSpecLogItems;
    /**
     * Holds top-level state items only (ids without a sub id); child items go into their parent's
     * children list instead.
     */
    private final ObservableList<ESpecStateItem> eSpecStateItems;
    private final ObjectProperty<ESpecStateItem> selectedESpecStateItem;
    @Nonnull private final ESpecLogger logger;
    @Nonnull private final Experiment experiment;
    
    /**
     * Registers this model as a log listener and a state listener, then creates the initial FUTURE
     * items. Those items reach the observable lists only when the JavaFX thread runs the queued
     * Platform.runLater tasks.
     */
    public ESpecLogModel(@Nonnull Experiment experiment) {
        this.logger = experiment.getExperimentSpecificationLogger(); // provides the ids for new log items
        this.experiment = experiment;
        eSpecLogItemsById = new TreeMap<>(); // sort by ID
        eSpecLogItems = FXCollections.observableArrayList();
        eSpecStateItems = FXCollections.observableArrayList();
        selectedESpecStateItem = new SimpleObjectProperty<>();

        // make sure we listen to log events
        experiment.addESpecLogListener(this);

        // state change listener
        experiment.experimentStateProperty().addListener((ObservableValue<? extends ExperimentState> observableValue, ExperimentState oldVal, ExperimentState newVal) -> {
            // all other states that are still RUNNING are set to SUCCESS
            final ExperimentState newState = newVal;

            // Runs first, so earlier RUNNING items close as SUCCESS before the item for the new
            // state gets its own status below.
            setPreviousRunningToSuccess(newState, null);

            final boolean success = !isFailingState(newState);

            // Example: FAILED or TIMEOUT_WAITING gives FAILURE, READY gives SUCCESS even if it
            // counts as active, and any other active state gives RUNNING.
            final ESpecStateStatus targetState;
            if (!success)
                targetState = ESpecStateStatus.FAILURE;
            else if (newState.isActiveState() && newState != ExperimentState.READY)
                targetState = ESpecStateStatus.RUNNING;
            else
                targetState = ESpecStateStatus.SUCCESS;

            // getState applies the status only when it creates the item, so setStatus is still
            // needed for an existing item, such as a FUTURE one from addInitialStates. A resource
            // state like PROVISIONING resolves to its child under Acquire Resources.
            final ESpecStateItem cur = getState(newState, null, targetState);
            cur.setStatus(targetState);

            // Uses a fresh log id and points the entry straight at the resolved item, so
            // addOrUpdate skips its own getState lookup.
            addLog()
                    .setText("Reached State " + newState.name())
                    .setFinalStatus(success)
                    .setESpecStateItem(cur)
                    .addOrUpdate();
            LOG.debug("Handled state change to " + newState.name());
            dumpDebug();
        });
    
        addInitialStates();
    }
    
    /**
     * Builds the skeleton tree as FUTURE. The four resource states become children of Acquire
     * Resources, which is created once, on the ALLOCATING call. SETUP_SOFTWARE gets Dir, Upload,
     * Execute and Ansible children, and READY stands alone. That makes three top-level items and
     * eight children, queued to the lists in call order.
     */
    private void addInitialStates() {
        // create Allocation, Provisioning, ...
        final ESpecStateStatus s = ESpecStateStatus.FUTURE;
        getState(ExperimentState.ALLOCATING, null, s);
        getState(ExperimentState.PROVISIONING, null, s);
        getState(ExperimentState.WAIT_FOR_READY, null, s);
        getState(ExperimentState.TESTING_CONNECTIVITY, null, s);
        getState(ExperimentState.SETUP_SOFTWARE, null, s);
        getState(ExperimentState.SETUP_SOFTWARE, "Dir", s);
        getState(ExperimentState.SETUP_SOFTWARE, "Upload", s);
        getState(ExperimentState.SETUP_SOFTWARE, "Execute", s);
        getState(ExperimentState.SETUP_SOFTWARE, "Ansible", s);
        getState(ExperimentState.READY, null, s);
        dumpDebug();
    }
    
    /**
     * Logs every key with its item's children at debug level; the concurrent map's iteration order
     * is unspecified, so the lines come out in no fixed order.
     */
    private void dumpDebug() {
        LOG.debug("All states:");
        final Set<Entry<ESpecStateId, ESpecStateItem>> all = internalESpecStateItems.entrySet();
        for (Entry<ESpecStateId, ESpecStateItem> e : all) {
            final ESpecStateId id = e.getKey();
            ESpecStateItem item = e.getValue();
            LOG.debug("State: "+id+" -> "+item.getId()+"    children="+item.getChildren().stream().map(ESpecStateItem::getId).collect(Collectors.joining(",")));
        }
    }
    
    @Nonnull
    private ESpecStateItem getState(@Nullable ExperimentState experimentState, @Nullable String especStepId, @Nonnull ESpecStateStatus initialStatus) {
        final ESpecStateId id = new ESpecStateId(experimentState, especStepId);
        return getState(id, initialStatus);
    }

    @Nonnull
    private ESpecStateItem getState(@Nonnull ESpecStateId id, @Nonnull ESpecStateStatus initialStatus) {
        // Only a child id may carry base ALLOCATING; ALLOCATING itself always maps to a child of
        // Acquire Resources.
        assert !Objects.equals(id.getBaseId(), ExperimentState.ALLOCATING.name()) || id.getSubId()!=null;
        LOG.debug("getState("+id+", "+initialStatus+")");
        // A child is resolved after its parent, recursively and with the same initialStatus, so a
        // parent created here starts with the child's status. For example, a first RUNNING log for
        // Dir would create SETUP_SOFTWARE as RUNNING too.
        if (id.isChild()) {
            // add parent first
            final ESpecStateId parentId = id.getParentId();
            LOG.debug("getState() -> handle child with parentId="+parentId);
            final ESpecStateItem parent = getState(parentId, initialStatus);
            LOG.debug("getState() -> parent.getId()="+parent.getId()+" parent.getChildren="+parent.getChildren().stream().map(ESpecStateItem::getId).collect(Collectors.joining(",")));
            // computeIfAbsent runs the lambda at most once per key. The flag is therefore true
            // only in the call that created the item, and only that call queues the child for
            // attachment to its parent, even when threads race.
            final AtomicBoolean wasAdded = new AtomicBoolean(false);
            final ESpecStateItem res = internalESpecStateItems.computeIfAbsent(id, key -> {
                // The child item is named by the sub id, such as PROVISIONING or Dir.
                ESpecStateItem toAdd = new ESpecStateItem(id.subId, initialStatus);
                wasAdded.set(true);
                return toAdd;
            });
            if (wasAdded.get()) {
                LOG.debug("getState() -> Adding child "+res.getId()+" ("+id+")"+" to "+parent.getId()+" ("+parentId+")");
                // The parent's children list is observed by the view, so it changes on the JavaFX
                // thread. The internal map already holds the child, so later lookups find it
                // before this task runs.
                Platform.runLater(() -> {
                    parent.getChildren().add(res);
                });
            } else
                LOG.debug("getState() -> child existed");
            return res;
        } else {
            LOG.debug("getState() -> handle parent");
            final AtomicBoolean wasAdded = new AtomicBoolean(false);
            final ESpecStateItem res = internalESpecStateItems.computeIfAbsent(id, key -> {
                // A top-level item is named by the base id, such as Acquire Resources or READY.
                ESpecStateItem toAdd = new ESpecStateItem(id.baseId, initialStatus);
                wasAdded.set(true);
                return toAdd;
            });
            
            if (wasAdded.get()) {
                LOG.debug("getState() -> Adding parent "+res.getId()+" ("+id+")");
                // Queued as in the child case; the top-level observable list changes only on the
                // JavaFX thread.
                Platform.runLater(() -> {
                    eSpecStateItems.add(res);
                });
            } else
                LOG.debug("getState() -> parent existed");
            
            return res;
        }
    }
    
    /**
     * Called by the state listener with a null step id and by each step's group start with its own
     * step id.
     */
    private void setPreviousRunningToSuccess(ExperimentState experimentState, String especStepId) {
        setPreviousRunningToSuccess(new ESpecStateId(experimentState, especStepId));
    }
    
    /**
     * Every item that passes the two id filters and is currently RUNNING becomes SUCCESS; items in
     * any other status are left untouched. The concurrent map's values view can be streamed while
     * other threads add items.
     */
    private void setPreviousRunningToSuccess(ESpecStateId id) {
        internalESpecStateItems.values().stream()
           .filter(esi -> esi.getId() != id.baseId)
           .filter(esi -> id.subId == null || esi.getId() != id.subId)
           .filter(esi -> esi.getStatus() == ESpecStateStatus.RUNNING)
           .forEach(esi -> esi.setStatus(ESpecStateStatus.SUCCESS));
    }

    private void setStatus(final ExperimentState experimentState, final String especStepId, final ESpecStateStatus newStatus) {
        final ESpecStateId id = new ESpecStateId(experimentState, especStepId);
        setStatus(id, newStatus);
    }
    
    /**
     * Creates the item with newStatus if it is absent and then sets the status again, so new and
     * existing items both end at newStatus.
     */
    private void setStatus(ESpecStateId id, ESpecStateStatus newStatus) {
        final ESpecStateItem item = getState(id, newStatus);
        item.setStatus(newStatus);
    }

    // ************ GUI methods ***************
    
    public ObservableList<ESpecLogItem> getESpecLogItems() {
        // The list the view binds to for the flat log.
        return eSpecLogItems;
    }

    public ObservableList<ESpecStateItem> getESpecStateItems() {
        // Top-level state items; their children carry the sub-steps.
        return eSpecStateItems;
    }

    @Nullable // can be null when nothing is selected
    public ESpecStateItem getSelectedESpecStateItem() {
        return selectedESpecStateItem.get();
    }

    public ObjectProperty<ESpecStateItem> selectedESpecStateItemProperty() {
        return selectedESpecStateItem;
    }

    public void setSelectedESpecStateItem(@Nullable ESpecStateItem selectedESpecStateItem) {
        this.selectedESpecStateItem.set(selectedESpecStateItem);
    }

    public void clearSelectedESpecStateItem() {
        this.selectedESpecStateItem.set(null);
    }
    
    // ************ Helper methods ***************
    
    public static boolean isFailingState(@Nonnull ExperimentState state) {
        // FAILING, FAILED and TIMEOUT_WAITING count as failing; every other state, READY included,
        // does not.
        return state == ExperimentState.FAILING || state == ExperimentState.FAILED || state == ExperimentState.TIMEOUT_WAITING;
    }
    
    public static boolean isFailingState(@Nonnull String stateName) {
        // Matches the same three states by name, ignoring case, so "failed" returns true.
        return stateName.equalsIgnoreCase(ExperimentState.FAILING.name()) || stateName.equalsIgnoreCase(ExperimentState.FAILED.name()) || stateName.equalsIgnoreCase(ExperimentState.TIMEOUT_WAITING.name());
    }
    
    /**
     * Runs only on the JavaFX thread via Platform.runLater. An id already seen merges the new data
     * into the first item, so a pre event and its post event with one logEventId show as a single
     * entry. A new id is appended to the flat list and to its state item's log list.
     */
    private void addOrUpdateESpecLogItem(@Nonnull ESpecLogItem eSpecLogItem) {
        final ESpecLogItem existing = eSpecLogItemsById.get(eSpecLogItem.getId());
        if (existing != null) {
            existing.update(eSpecLogItem);
        } else {
            eSpecLogItemsById.put(eSpecLogItem.getId(), eSpecLogItem);
            eSpecLogItems.add(eSpecLogItem);
            if (eSpecLogItem.getESpecStateItem() != null) {
                eSpecLogItem.getESpecStateItem().getLogItems().add(eSpecLogItem);
            }
        }
    }
    
    /**
     * Takes a fresh id from the experiment's logger, for entries that no later event will update.
     */
    private ESpecLogItemAdder addLog() {
        return new ESpecLogItemAdder(logger.getNextLogId());
    }

    /**
     * Reuses the caller's event id so the matching pre and post callbacks update one entry.
     */
    private ESpecLogItemAdder addLog(final long id) {
        return new ESpecLogItemAdder(id);
    }
    
    /**
     * Builds one log entry. The setters chain, then addOrUpdate checks that text, status and a
     * state target are set, resolves the state item and queues the entry for the JavaFX thread.
     */
    private class ESpecLogItemAdder {
        private final long id;
        private String text;
        private TaskStatusIndicator.Status status;
        private ESpecStep especStep;
        private LimitedLiveLog limitedLiveLog;
        private UploadProgressTracker uploadProgressTracker;
        private ESpecStateItem eSpecStateItem;
        /**
         * Takes precedence over eSpecStateItem when both are set; each id setter replaces the
         * value an earlier one stored.
         */
        private ESpecStateId eSpecStateId;
        private boolean minor = false;
        
        public ESpecLogItemAdder(long id) {
            this.id = id;
        }
        
        ESpecLogItemAdder setText(@Nonnull String text) {
            this.text = text;
            return this;
        }
        
        ESpecLogItemAdder setStatus(@Nonnull TaskStatusIndicator.Status status) {
            this.status = status;
            return this;
        }
        
        /**
         * Maps true to SUCCESS and false to FAILED.
         */
        ESpecLogItemAdder setFinalStatus(final boolean success) {
            if (success)
                setStatus(TaskStatusIndicator.Status.SUCCESS);
            else
                setStatus(TaskStatusIndicator.Status.FAILED);
            return this;
        }

        /**
         * Maps RUNNING to BUSY, SUCCESS to SUCCESS and FAILURE to FAILED; any other value throws a
         * RuntimeException.
         */
        ESpecLogItemAdder setStatus(ESpecStepStatus.Status status) {
            switch (status) {
                case RUNNING:
                    setStatus(TaskStatusIndicator.Status.BUSY);
                    break;
                case SUCCESS:
                    setStatus(TaskStatusIndicator.Status.SUCCESS);
                    break;
                case FAILURE:
                    setStatus(TaskStatusIndicator.Status.FAILED);
                    break;
                default:
                    throw new RuntimeException("Unsupported status");
            }
            return this;
        }
        
        ESpecLogItemAdder setStatus(@Nonnull ESpecStepStatus status) {
            setStatus(status.getStatus());
            return this;
        }

        /**
         * Builds the id at once from the pair; see findBaseId and findSubId for the mapping.
         */
        public ESpecLogItemAdder setESpecStateId(ExperimentState experimentState, String especStepId) {
            this.eSpecStateId = new ESpecStateId(experimentState, especStepId);
            return this;
        }

        public ESpecLogItemAdder setExperimentState(ExperimentState experimentState) {
            this.eSpecStateId = new ESpecStateId(experimentState, null);
            return this;
        }

        /**
         * Step ids always land under SETUP_SOFTWARE, so "Dir" becomes SETUP_SOFTWARE with sub id
         * Dir.
         */
        public ESpecLogItemAdder setESpecStepId(String especStepId) {
            this.eSpecStateId = new ESpecStateId(ExperimentState.SETUP_SOFTWARE, especStepId);
            return this;
        }

        public ESpecLogItemAdder setESpecStateId(ESpecStateId eSpecStateId) {
            this.eSpecStateId = eSpecStateId;
            return this;
        }

        ESpecLogItemAdder setESpecStateItem(ESpecStateItem eSpecStateItem) {
            this.eSpecStateItem = eSpecStateItem;
            return this;
        }

        /**
         * Reads the experiment's state when called. A resource state such as PROVISIONING still
         * maps to its child under Acquire Resources, so the entry lands on that child.
         */
        ESpecLogItemAdder setCurrentBaseState() {
            this.eSpecStateId = new ESpecStateId(experiment.getExperimentState(), null);
            return this;
        }

        ESpecLogItemAdder setIsMinor() {
            this.minor = true;
            return this;
        }

        ESpecLogItemAdder setIsMinor(boolean newMinor) {
            this.minor = newMinor;
            return this;
        }
        
        public ESpecLogItemAdder setEspecStep(ESpecStep especStep) {
            this.especStep = especStep;
            return this;
        }
        
        public ESpecLogItemAdder setLimitedLiveLog(LimitedLiveLog limitedLiveLog) {
            this.limitedLiveLog = limitedLiveLog;
            return this;
        }
        
        public ESpecLogItemAdder setUploadProgressTracker(UploadProgressTracker uploadProgressTracker) {
            this.uploadProgressTracker = uploadProgressTracker;
            return this;
        }
        
        /**
         * Fails fast with IllegalStateException when a required part is missing, before any state
         * item is created.
         */
        public void addOrUpdate() {
            if (text == null)
                throw new IllegalStateException("text should have been set");
            if (status == null)
                throw new IllegalStateException("status should have been set");
            if (eSpecStateId == null && eSpecStateItem == null)
                throw new IllegalStateException("eSpecStateId or eSpecStateItem should have been set");
            final ESpecLogItem res = new ESpecLogItem(id, text, status, especStep, uploadProgressTracker, limitedLiveLog);
            
            if (eSpecStateId != null) {
                // Creates the state item as RUNNING if it is absent, so a log for a step not seen
                // yet marks it running; an existing item keeps its status.
                eSpecStateItem = getState(eSpecStateId, ESpecStateStatus.RUNNING);
                if (eSpecStateItem==null)
                    throw new IllegalStateException("Should never happen");
            }
            
            if (eSpecStateItem != null) {
                res.setESpecStateItem(eSpecStateItem);
            }
            // Building the entry and resolving its state happen on the calling thread; only the
            // list changes are queued for the JavaFX thread, in call order.
            Platform.runLater(() -> {
                addOrUpdateESpecLogItem(res);
            });
        }
    }
    
    
    // *********** Listener methods **************
    
    @Override
    public void onPreFileLoad() {
    }

    /**
     * Logs each file load with a fresh id against the current experiment state; only a failed load
     * is non-minor.
     */
    @Override
    public void onPostFileLoad(@Nonnull FileSource fileSource, boolean isFast, long byteSize, @Nonnull ESpecStepStatus status) {
        final String fileText = fileSource.getBasename();
        addLog()
                .setText("File load \""+fileText+"\"")
                .setStatus(status)
                .setCurrentBaseState()
                .setIsMinor(!status.isFailure())
                .addOrUpdate();
    }

    @Override
    public void onPostFileLoadAll(boolean success) {
        addLog()
                .setText("All files loaded")
                .setFinalStatus(success)
                .setCurrentBaseState()
                .addOrUpdate();
    }


    // *********** RSPEC ************
    
    @Override
    public void onPreRSpec() {

    }

    /**
     * Logs a SUCCESS entry as soon as the request RSpec is known; the requestRspec text is not
     * part of the entry.
     */
    @Override
    public void onRequestRSpecKnown(@Nonnull RspecSpec rspecSpec, @Nonnull String requestRspec) {
        // TODO: do something with the actual request Rspec

        addLog()
                .setText("Request RSpec Available")
                .setFinalStatus(true)
                .setCurrentBaseState()
                .setEspecStep(rspecSpec)
                .addOrUpdate();
    }

    /**
     * Only a failed RSpec step produces an entry here.
     */
    @Override
    public void onPostRSpec(@Nonnull RspecSpec rspec, @Nonnull ESpecStepStatus status) {
        if (status.isFailure())
            addLog()
                    .setText("RSpec Provision")
                    .setStatus(status)
                    .setCurrentBaseState()
                    .setEspecStep(rspec)
                    .addOrUpdate();
    }

    @Override
    public void onPostRspecAll(boolean success, @Nonnull List<String> allNodeClientIds) {

    }

    // ******** DIRS **************
    
    @Override
    public void onPreDir() {
        // switch all previous (those that are currently RUNNING) to SUCCESS
        setPreviousRunningToSuccess(ExperimentState.SETUP_SOFTWARE, "Dir");
        // Marks the Dir child RUNNING, creating it, and its SETUP_SOFTWARE parent, as RUNNING if
        // they are absent.
        setStatus(ExperimentState.SETUP_SOFTWARE, "Dir", ESpecStateStatus.RUNNING);
    }

    @Override
    public void onPreDirNode(@Nonnull String nodeClientId) {

    }

    /**
     * Opens the per-node entry under the event's id; onPostDir with the same id merges its status
     * into this entry.
     */
    @Override
    public void onPreDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId) {
        addLog(logEventId)
                .setText("Dir \""+fullPath+"\" Creation at "+nodeClientId)
                .setStatus(ESpecStepStatus.Status.RUNNING)
                .setESpecStepId("Dir")
                .setEspecStep(dir)
                .addOrUpdate();
    }

    @Override
    public void onPostDir(long logEventId, @Nonnull DirSpec dir, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
        // Uses the same text as the pre event, so the merged entry reads the same.
        addLog(logEventId)
                .setText("Dir \""+fullPath+"\" Creation at "+nodeClientId)
                .setStatus(status)
                .setESpecStepId("Dir")
                .setEspecStep(dir)
                .addOrUpdate();
    }

    @Override
    public void onPostDirNode(@Nonnull String nodeClientId, boolean success) {
        // Per-node summary with a fresh id, marked minor.
        addLog()
                .setText("Finished Dir Creations at "+nodeClientId)
                .setFinalStatus(success)
                .setESpecStepId("Dir")
                .setIsMinor()
                .addOrUpdate();
    }

    @Override
    public void onPostDirAll(boolean success) {
        // Sets the Dir child to its final status before logging. addOrUpdate then finds the item
        // already present, so its RUNNING default does not apply.
        setStatus(ExperimentState.SETUP_SOFTWARE, "Dir", success ? ESpecStateStatus.SUCCESS : ESpecStateStatus.FAILURE);
        addLog()
                .setText("Finished Dir Creations")
                .setFinalStatus(success)
                .setESpecStepId("Dir")
                .addOrUpdate();
    }


    // ******** UPLOADS **************
    
    @Override
    public void onPreUpload() {
        // Same pattern as onPreDir, for the Upload child.
        setPreviousRunningToSuccess(ExperimentState.SETUP_SOFTWARE, "Upload");
        setStatus(ExperimentState.SETUP_SOFTWARE, "Upload", ESpecStateStatus.RUNNING);
    }

    @Override
    public void onPreUploadNode(@Nonnull String nodeClientId) {

    }

    @Override
    public void onPreUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull UploadProgressTracker uploadProgressTracker) {
        // Shows the spec's own path when it is set, otherwise the full path on the node.
        final String path = uploadSpec.getPath()==null ? fullPath : uploadSpec.getPath();

        // The progress tracker travels with the entry so the view can show progress while the
        // upload runs.
        addLog(logEventId)
                .setText("Upload \""+path+"\" at "+nodeClientId)
                .setStatus(ESpecStepStatus.Status.RUNNING)
                .setESpecStepId("Upload")
                .setUploadProgressTracker(uploadProgressTracker)
                .setEspecStep(uploadSpec)
                .addOrUpdate();
    }

    @Override
    public void onPostUpload(long logEventId, @Nonnull UploadLikeSpec uploadSpec, @Nonnull String fullPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
        final String path = uploadSpec.getPath()==null ? fullPath : uploadSpec.getPath();
        
        addLog(logEventId)
                .setText("Upload \""+path+"\" at "+nodeClientId)
                .setStatus(status)
                .setESpecStepId("Upload")
                .setEspecStep(uploadSpec)
                .addOrUpdate();
    }

    @Override
    public void onPostUploadNode(@Nonnull String nodeClientId, boolean success) {
        addLog()
                .setText("Finished Uploads at "+nodeClientId)
                .setFinalStatus(success)
                .setESpecStepId("Upload")
                .setIsMinor()
                .addOrUpdate();
    }

    @Override
    public void onPostUploadAll(boolean success) {
        // Final Upload status, set before the summary entry as in onPostDirAll.
        setStatus(ExperimentState.SETUP_SOFTWARE, "Upload", success ? ESpecStateStatus.SUCCESS : ESpecStateStatus.FAILURE);
        addLog()
                .setText("Finished Uploads")
                .setFinalStatus(success)
                .setESpecStepId("Upload")
                .addOrUpdate();
    }


    // ******** EXECUTES **************

    @Override
    public void onPreExecute() {
        // Same pattern as onPreDir, for the Execute child.
        setPreviousRunningToSuccess(ExperimentState.SETUP_SOFTWARE, "Execute");
        setStatus(ExperimentState.SETUP_SOFTWARE, "Execute", ESpecStateStatus.RUNNING);
    }

    @Override
    public void onPreExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {
        // Spec path if present, otherwise the full executable path.
        final String path = executeSpec.getPath()==null ? fullExecutablePath : executeSpec.getPath();
        
        // Only the pre event passes the live log into the entry.
        addLog(logEventId)
                .setText("Executing \""+path+"\" at "+nodeClientId)
                .setStatus(ESpecStepStatus.Status.RUNNING)
                .setESpecStepId("Execute")
                .setLimitedLiveLog(currentLog)
                .setEspecStep(executeSpec)
                .addOrUpdate();
    }

    @Override
    public void onPostExecute(long logEventId, @Nonnull ExecuteSpec executeSpec, @Nonnull String fullExecutablePath, @Nullable String fullLogPath, @Nonnull String nodeClientId, int exitStatus, @Nonnull ESpecStepStatus status) {
        final String path = executeSpec.getPath()==null ? fullExecutablePath : executeSpec.getPath();
        
        // The exit status and log path are not part of the entry; status alone decides its
        // outcome.
        addLog(logEventId)
                .setText("Execute \""+path+"\" at "+nodeClientId) // TODO: on hover, show exitStatus and fullLogPath?
                .setStatus(status)
                .setESpecStepId("Execute")
                .setEspecStep(executeSpec)
                .addOrUpdate();
    }


    @Override
    public void onPostExecuteStepAll(@Nonnull ExecuteSpec executeSpec, boolean success) {

    }

    @Override
    public void onPostExecuteAll(boolean success) {
        // Final Execute status, set before the summary entry so the RUNNING default in addOrUpdate
        // does not apply.
        setStatus(ExperimentState.SETUP_SOFTWARE, "Execute", success ? ESpecStateStatus.SUCCESS : ESpecStateStatus.FAILURE);
        addLog()
                .setText("Finished Executes")
                .setFinalStatus(success)
                .setESpecStepId("Execute")
                .addOrUpdate();
    }


    // ******** ANSIBLE **************

    @Override
    public void onPreAnsible() {
        // Same pattern as onPreDir, for the Ansible child.
        setPreviousRunningToSuccess(ExperimentState.SETUP_SOFTWARE, "Ansible");
        setStatus(ExperimentState.SETUP_SOFTWARE, "Ansible", ESpecStateStatus.RUNNING);
    }

    @Override
    public void onPreAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull LimitedLiveLog currentLog) {

        // Unlike uploads and executes, the text always uses the full playbook path.
        addLog(logEventId)
                .setText("Ansible Playbook \"" + fullPlaybookPath + "\" at " + nodeClientId)
                .setStatus(ESpecStepStatus.Status.RUNNING)
                .setESpecStepId("Ansible")
                .setLimitedLiveLog(currentLog)
                .setEspecStep(ansiblePlaybookSpec)
                .addOrUpdate();
    }

    @Override
    public void onPostAnsiblePlaybook(long logEventId, @Nonnull AnsiblePlaybookSpec ansiblePlaybookSpec, @Nonnull String fullPlaybookPath, @Nullable String fullLogPath, @Nonnull String nodeClientId, @Nonnull ESpecStepStatus status) {
        addLog(logEventId)
                .setText("Ansible Playbook \"" + fullPlaybookPath + "\" at " + nodeClientId)
                .setStatus(status)
                .setESpecStepId("Ansible")
                .setEspecStep(ansiblePlaybookSpec)
                .addOrUpdate();
    }


    @Override
    public void onPostAnsibleAll(boolean success) {
        // Final Ansible status, set before the summary entry as for the other steps.
        setStatus(ExperimentState.SETUP_SOFTWARE, "Ansible", success ? ESpecStateStatus.SUCCESS : ESpecStateStatus.FAILURE);
        addLog()
                .setText("Ansible Playbooks")
                .setFinalStatus(success)
                .setESpecStepId("Ansible")
                .addOrUpdate();
    }
    
    
    /**
     * Two-level key for state items: baseId names a top-level item, and a non-null subId names a
     * child under it. Equality and hash cover both fields, so ids built separately from the same
     * pair hit the same map entry.
     */
    private static final class ESpecStateId {
        @Nonnull private final String baseId;
        @Nullable private final String subId;
        
        /**
         * Runs both mappings. A null state together with a null step id throws a RuntimeException
         * from findBaseId.
         */
        public ESpecStateId(@Nullable ExperimentState experimentState, @Nullable String especStepId) {
            this.baseId = findBaseId(experimentState, especStepId);
            this.subId = findSubId(experimentState, especStepId);
            
            LOG.debug("Mapped IDs: "+experimentState+" "+especStepId+"  -->  "+this.baseId+" "+this.subId);
            
            assert !Objects.equals(baseId, ExperimentState.ALLOCATING.name()) || subId != null;
        }

        /**
         * Private path used by getParentId to build a base-only id without the state mapping.
         */
        private ESpecStateId(@Nonnull String baseId, @Nullable String subId) {
            assert !Objects.equals(baseId, ExperimentState.ALLOCATING.name()) || subId != null;
            
            this.baseId = baseId;
            this.subId = subId;
        }

        /**
         * Carries only an experiment state, so a null argument throws.
         */
        public ESpecStateId(@Nullable ExperimentState experimentState) {
            this(experimentState, null);
        }

        /**
         * These four states share the Acquire Resources parent.
         */
        private static boolean partOfResourceSetup(@Nonnull final ExperimentState experimentState) {
            return experimentState == ExperimentState.ALLOCATING
                    || experimentState == ExperimentState.PROVISIONING
                    || experimentState == ExperimentState.WAIT_FOR_READY
                    || experimentState == ExperimentState.TESTING_CONNECTIVITY;
        }

        @Nonnull
        private String findBaseId(@Nullable final ExperimentState experimentState, @Nullable final String especStepId) {
            if (experimentState == null) {  // we are SETUP_SOFTWARE = ESpecSteps
                if (especStepId != null)
                    return ExperimentState.SETUP_SOFTWARE.name();
                throw new RuntimeException("Unknown state: experimentState=" + experimentState + " especStepId=" + especStepId);
            }

            if (partOfResourceSetup(experimentState)) {
                return AQUIRE_RESOURCES_STEP_ID;
            }
            
            return experimentState.name();
        }

        @Nullable
        public String findSubId(@Nullable final ExperimentState experimentState, @Nullable final String especStepId) {
            if (experimentState == null) {  // we are SETUP_SOFTWARE = ESpecSteps
                if (especStepId != null)
                    return especStepId;
                throw new RuntimeException("Unknown state: experimentState=" + experimentState + " especStepId=" + especStepId);
            }

            if (partOfResourceSetup(experimentState)) {
                return experimentState.name();
            }
            
            return especStepId;
        }

        @Nonnull
        public String getBaseId() {
            return baseId;
        }

        @Nullable
        public String getSubId() {
            return subId;
        }
        
        /**
         * A non-null sub id means the item hangs under its base's item.
         */
        public boolean isChild() {
            return subId != null;
        }
        
        @Nonnull
        public ESpecStateId getParentId() {
            return new ESpecStateId(baseId, null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ESpecStateId that = (ESpecStateId) o;
            return Objects.equals(baseId, that.baseId) &&
                    Objects.equals(subId, that.subId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(baseId, subId);
        }

        @Override
        public String toString() {
            return "ESpecStateId{" +
                    "" + baseId +
                    ", " + subId +
                    '}';
        }
    }
}
