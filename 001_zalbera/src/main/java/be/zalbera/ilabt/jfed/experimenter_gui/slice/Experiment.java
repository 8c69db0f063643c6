/*
 * Holds one experiment's fixed request (name, sub-authority, new and existing request RSpec
 * sources, requested start and end times, SSH-key option) next to observable runtime state: the
 * slice, its SliceState, failed reservation resources, the GTS project and the GTS reservations.
 * The instance initializer runs before each constructor body and forwards state, project and
 * reservation changes to the registered ExperimentChangeListeners. The first constructor starts in
 * PENDING without a slice. The other two start in RESTORING and register the slice at once, which
 * also creates the ExperimentRestoreInformation. Constructors set the state before any listener
 * can be added, so that first state is never forwarded and a listener has to read getSliceState
 * itself.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.highlevel.model.InternalState;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsReservation;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment {
    private static final Logger LOG = LoggerFactory.getLogger(Experiment.class);

    @Nonnull
    private final String name;

    @Nullable
    private final String subAuthName;

    @Nullable
    private final RequestRspecSource newRequestRspecSource;
    @Nullable
    private final RequestRspecSource existingRequestRspecSource;

    @Nullable
    private final Instant requestedStartTime;
    @Nullable
    private final Instant requestedEndTime;

    /**
     * Only the constructors set this, and the constructor that loads an existing slice always sets
     * it to false.
     */
    private final boolean includeProjectMemberSshKeys;

    /**
     * Stays null until registerSlice runs, so after the first constructor it is null until a slice
     * is registered later.
     */
    private ExperimentRestoreInformation experimentRestoreInformation;

    /**
     * Set at most once, by registerSlice; outside code only gets the read-only view from
     * sliceProperty.
     */
    private final ReadOnlyObjectWrapper<Slice> slice = new ReadOnlyObjectWrapper<>();
    /**
     * Exposed writable through sliceStateProperty, so a set made that way skips the debug log in
     * setSliceState but still reaches the listeners.
     */
    private final ObjectProperty<SliceState> sliceState = new SimpleObjectProperty<>();
    private final ObservableList<GeniUrn> failedReservationResources = FXCollections.observableArrayList();
    private final ReadOnlyObjectWrapper<GtsXmlProject> project = new ReadOnlyObjectWrapper<>();
    private final ObservableMap<String, GtsReservation> gtsReservations = FXCollections.observableHashMap();

    /**
     * A plain list; the forwarding lambdas iterate it on whatever thread changes the observed
     * property.
     */
    private final List<ExperimentChangeListener> experimentChangeListeners = new ArrayList<>();

    private final BooleanProperty deleting = new SimpleBooleanProperty(false);

    // Forward state, project and reservation changes to the registered ExperimentChangeListeners.
    {
        // A ChangeListener fires only when the new value differs from the old one, so setting the
        // same SliceState twice notifies listeners once.
        sliceState.addListener((ChangeListener<SliceState>) (observable, oldValue, newValue) ->
                experimentChangeListeners.stream().forEach(ecl -> ecl.onSliceStateChange(newValue)));
        // Reading project.get() inside the listener revalidates the property, so each later set to
        // a different value fires again.
        project.addListener((InvalidationListener) observable ->
                experimentChangeListeners.stream().forEach(ecl -> ecl.onGtsProjectRegistered(project.get())));
        gtsReservations.addListener((MapChangeListener<String, GtsReservation>) change -> {
            // Replacing the value of an existing key also reports wasAdded, so it is forwarded
            // like a new entry; only pure removals reach the warning.
            if (change.wasAdded()) {
                experimentChangeListeners.stream().forEach(ecl ->
                        ecl.onGtsReservationAdded(change.getKey(), change.getValueAdded()));
            } else {
                LOG.warn("Unsupported change to gtsReservationIds: {}", change);
            }
        });
    }

    //Constructor for a new slice creation.
    public Experiment(@Nonnull String name,
                      @Nullable String subAuthName,
                      @Nonnull RequestRspecSource newRequestRspecSource,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      boolean includeProjectMemberSshKeys) {
        this.name = name;
        this.subAuthName = subAuthName;
        // Start and end are cut to whole seconds, for example 10:00:05.7 becomes 10:00:05. A null
        // start is kept, and the controller treats it as start now.
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = null;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        // No listener can be registered yet, so this PENDING is not forwarded;
        // ExperimentController.start replays it.
        sliceState.setValue(SliceState.PENDING);
    }

    //Constructor for a new slice creation of previously existing slice.
    public Experiment(@Nonnull Slice slice,
                      @Nonnull RequestRspecSource newRequestRspecSource,
                      @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime,
                      boolean includeProjectMemberSshKeys,
                      @Nullable RequestRspecSource existingRequestRspecSource) {
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = existingRequestRspecSource;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        sliceState.setValue(SliceState.RESTORING);
        registerSlice(slice);
    }

    //Constructor for adding existing slice (Load existing urn) only used to retrieve information of existing slice.
    public Experiment(@Nonnull Slice slice,
                      @Nullable Instant requestedStartTime) {
        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.newRequestRspecSource = null;
        // Without a stored request RSpec, the manifest RSpec is turned into a request source of
        // the FX model type; with neither, the source stays null.
        RequestRspecSource existingRequestRspecSource = slice.getRequestRspec();
        if (existingRequestRspecSource == null && slice.getManifestRspec() != null) {
            existingRequestRspecSource= new RequestRspecSource(slice.getManifestRspec().getStringRspec(), ModelRspecType.FX);
        }
        this.existingRequestRspecSource = existingRequestRspecSource;

        this.requestedStartTime = requestedStartTime;
        // A loaded slice has no end time and no new request RSpec, so the controller's CREATED
        // branch sends it to FUTURE_RESERVATION or TESTING rather than PROVISIONING.
        this.requestedEndTime = null;
        this.includeProjectMemberSshKeys = false;
        registerSlice(slice);
        sliceState.set(SliceState.RESTORING);
    }

    /**
     * A second call throws IllegalStateException, so each experiment registers one slice. Restore
     * information is then built from that slice's URN and bound to this experiment.
     */
    public void registerSlice(Slice slice) {
        if (this.slice.get() != null) {
            throw new IllegalStateException("Slice is already set in Experiment.");
        }
        this.slice.setValue(slice);
        experimentRestoreInformation = new ExperimentRestoreInformation(slice.getUrn());
        experimentRestoreInformation.bindToExperiment(this);
    }

    /**
     * The duplicate check is an assert and runs only with assertions enabled; otherwise a listener
     * added twice receives every event twice.
     */
    public void addExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        assert !experimentChangeListeners.contains(experimentChangeListener);
        experimentChangeListeners.add(experimentChangeListener);
    }

    /**
     * Without assertions enabled, removing a listener that was never added does nothing.
     */
    public void removeExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        assert experimentChangeListeners.contains(experimentChangeListener);
        experimentChangeListeners.remove(experimentChangeListener);
    }

    @Nonnull
    public String getName() {
        return name;
    }

    public boolean isIncludeProjectMemberSshKeys() {
        return includeProjectMemberSshKeys;
    }

    @Nullable
    public Instant getRequestedEndTime() {
        return requestedEndTime;
    }

    @Nullable
    public Instant getRequestedStartTime() {
        return requestedStartTime;
    }

    @Nullable
    public RequestRspecSource getNewRequestRspecSource() {
        return newRequestRspecSource;
    }

    public Slice getSlice() {
        return slice.get();
    }

    public ReadOnlyObjectProperty<Slice> sliceProperty(){ return slice.getReadOnlyProperty(); }

    public SliceState getSliceState() {
        return sliceState.get();
    }

    public ObjectProperty<SliceState> sliceStateProperty(){
        return sliceState;
    }

    @Nullable
    public String getSubAuthName() {
        return subAuthName;
    }

    public boolean getDeleting() {
        return deleting.get();
    }

    public ObservableBooleanValue deletingProperty() {
        return deleting;
    }

    /**
     * Needs a registered slice; otherwise getSlice() is null and this throws NullPointerException.
     * Returns true when at least one sliver is RESERVED, and false for a slice with no slivers.
     */
    public boolean isReservationMade(){
        return slice.get().getSlivers().stream()
                .anyMatch(sliver -> sliver.getInternalState() == InternalState.RESERVED);
    }

    public ExperimentRestoreInformation getExperimentRestoreInformation() {
        return experimentRestoreInformation;
    }

    /**
     * Logs, then sets the property, whose change listener forwards the new state to every
     * listener, such as ExperimentController.onSliceStateChange.
     */
    public void setSliceState(SliceState sliceState) {
        LOG.debug("Setting slice state for experiment {} to {}", name, sliceState);
        this.sliceState.set(sliceState);
    }

    /**
     * Returned live and mutable; this class only creates the list and never fills it.
     */
    public ObservableList<GeniUrn> getFailedReservationResources() {
        return failedReservationResources;
    }

    @Nullable
    public RequestRspecSource getExistingRequestRspecSource() {
        return existingRequestRspecSource;
    }

    public ObservableMap<String, GtsReservation> getGtsReservations() {
        return gtsReservations;
    }

    public GtsXmlProject getGtsProject() {
        return project.get();
    }

    public ReadOnlyObjectProperty<GtsXmlProject> projectProperty() {
        return project.getReadOnlyProperty();
    }

    public void setProject(GtsXmlProject project) {
        this.project.set(project);
    }
}
