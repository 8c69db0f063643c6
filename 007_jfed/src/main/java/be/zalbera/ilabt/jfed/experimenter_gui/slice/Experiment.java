/*
 * Holds one experiment's fixed request settings (name, sub authority, rspec sources, requested
 * start and end instants, member SSH key flag) together with observable state: the slice, the
 * slice state, and the deleting and reservation-made flags. One constructor describes a new
 * experiment in the PENDING state. Two others rebuild an experiment from an existing slice in the
 * RESTORING state, either from full settings or from only what the slice carries. The slice is
 * attached once through registerSlice, which also creates restore information bound to this
 * object. Each change of slice state is forwarded to the registered ExperimentChangeListeners.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment {
    private static final Logger LOG = LoggerFactory.getLogger(Experiment.class);

    @Nonnull
    private final String name;
    @Nullable
    private final String subAuthName; //can be null
    @Nullable
    private final RequestRspecSource newRequestRspecSource;
    @Nullable
    private final RequestRspecSource existingRequestRspecSource;

    @Nullable
    private final Instant requestedStartTime;
    @Nullable
    private final Instant requestedEndTime;

    private final boolean includeProjectMemberSshKeys;

    /**
     * Null until registerSlice runs, so it stays null for a new experiment until a slice is
     * registered.
     */
    private ExperimentRestoreInformation experimentRestoreInformation;

    /**
     * Writable only inside this class; other code gets the read-only view from sliceProperty.
     */
    private final ReadOnlyObjectWrapper<Slice> slice;
    private final ObjectProperty<SliceState> sliceState;

    private final BooleanProperty deleting;

    private final BooleanProperty reservationMade;

    /**
     * Notified in insertion order on each slice state change. It is still empty when a constructor
     * sets the first state, so no listener sees that initial value.
     */
    private final List<ExperimentChangeListener> experimentChangeListeners;

    //normal constructor with name to use
    public Experiment(@Nonnull String name, @Nullable String subAuthName,
                      @Nonnull RequestRspecSource newRequestRspecSource, @Nullable Instant requestedStartTime, @Nonnull Instant requestedEndTime,
                      boolean includeProjectMemberSshKeys) {
        this.experimentChangeListeners = new ArrayList<>();
        this.slice = new ReadOnlyObjectWrapper<>();
        this.sliceState = new SimpleObjectProperty<>();
        this.deleting = new SimpleBooleanProperty(false);
        this.reservationMade = new SimpleBooleanProperty(false);
        // JavaFX calls changed only when the new value differs from the old one, so setting the
        // same state twice notifies listeners once.
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach(ecl -> ecl.onSliceStateChange(newValue));
            }
        });

        this.name = name;
        this.subAuthName = subAuthName;
        //truncate start and end times to seconds
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        // Truncation drops fractions, so 30.75 seconds becomes 30. The start may be null, but a
        // null end throws NullPointerException here.
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        // A new experiment has no request rspec known from an existing slice.
        this.existingRequestRspecSource = null;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        this.sliceState.setValue(SliceState.PENDING);
    }

    @SuppressWarnings("unused")
    //used for restore after "full" restore
    public Experiment(@Nonnull Slice slice, @Nonnull RequestRspecSource newRequestRspecSource, @Nullable Instant requestedStartTime,
                      @Nonnull Instant requestedEndTime, boolean includeProjectMemberSshKeys, @Nullable RequestRspecSource existingRequestRspecSource) {
        this.experimentChangeListeners = new ArrayList<>();
        this.slice = new ReadOnlyObjectWrapper<>();
        this.sliceState = new SimpleObjectProperty<>();
        this.deleting = new SimpleBooleanProperty(false);
        this.reservationMade = new SimpleBooleanProperty(false);
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach(ecl -> ecl.onSliceStateChange(newValue));
            }
        });

        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.requestedStartTime = requestedStartTime != null ? requestedStartTime.truncatedTo(ChronoUnit.SECONDS) : null;
        this.requestedEndTime = requestedEndTime.truncatedTo(ChronoUnit.SECONDS);
        this.newRequestRspecSource = newRequestRspecSource;
        this.existingRequestRspecSource = existingRequestRspecSource;
        this.includeProjectMemberSshKeys = includeProjectMemberSshKeys;
        // Here the state becomes RESTORING before registerSlice runs; the simple-restore
        // constructor registers first.
        this.sliceState.setValue(SliceState.RESTORING);

        registerSlice(slice);
    }

    //used for restore after "simple" restore
    public Experiment(@Nonnull Slice slice, @Nullable Instant requestedStartTime) {
        this.experimentChangeListeners = new ArrayList<>();
        this.slice = new ReadOnlyObjectWrapper<>();
        this.sliceState = new SimpleObjectProperty<>();
        this.deleting = new SimpleBooleanProperty(false);
        this.reservationMade = new SimpleBooleanProperty(false);
        this.sliceState.addListener(new ChangeListener<SliceState>() {
            @Override
            public void changed(ObservableValue<? extends SliceState> observable, SliceState oldValue, SliceState newValue) {
                experimentChangeListeners.stream().forEach(ecl -> ecl.onSliceStateChange(newValue));
            }
        });

        this.name = slice.getName();
        this.subAuthName = slice.getSubAuthorityName();
        this.newRequestRspecSource = null;
        // The slice's stored request rspec is preferred. Only if it is null and a manifest exists
        // is one built from the manifest text, read as an FX model. With neither, it stays null.
        RequestRspecSource existingRequestRspecSource = slice.getRequestRspec();
        if (existingRequestRspecSource == null && slice.getManifestRspec() != null) {
            //unknown AM, try FX expansion to get full spec from compact spec
            existingRequestRspecSource = new RequestRspecSource(slice.getManifestRspec().getStringRspec(), ModelRspecType.FX);
        }
        this.existingRequestRspecSource = existingRequestRspecSource;
        // Stored as given, without the truncation the other constructors apply; a known start time
        // marks the reservation as made.
        this.requestedStartTime = requestedStartTime;
        //we don't have the end time!
        this.reservationMade.set(requestedStartTime != null);
        // This path has no end time and no SSH key choice, so the end is null and the flag is
        // false.
        this.requestedEndTime = null;
        this.includeProjectMemberSshKeys = false;

        // Registering before RESTORING is set means the restore information is already bound when
        // that state change happens.
        registerSlice(slice);
        //all info will be taken from slice
        this.sliceState.set(SliceState.RESTORING);
    }

    /**
     * Attaches the slice at most once; a second call throws IllegalStateException, so calling it
     * on an experiment built by either restore constructor always throws. It creates fresh restore
     * information keyed by the slice URN and binds it to this experiment.
     */
    public void registerSlice(Slice slice) {
        if (this.slice.get() != null) {
            throw new IllegalStateException("Slice is already set in Experiment.");
        }
        this.slice.setValue(slice);

        experimentRestoreInformation = new ExperimentRestoreInformation(slice.getUrn());
        experimentRestoreInformation.bindToExperiment(this);
    }

    public void addExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        // The assertion runs only with assertions enabled; without it, a duplicate is added and
        // notified twice per change.
        assert (!experimentChangeListeners.contains(experimentChangeListener));
        this.experimentChangeListeners.add(experimentChangeListener);
    }

    public void removeExperimentChangeListener(ExperimentChangeListener experimentChangeListener) {
        // List.remove drops only the first matching entry; without assertions, removing a listener
        // that was never added does nothing.
        assert (experimentChangeListeners.contains(experimentChangeListener));
        this.experimentChangeListeners.remove(experimentChangeListener);
    }

    @SuppressWarnings("WeakerAccess")
    @Nonnull
    public String getName() {
        return name;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isIncludeProjectMemberSshKeys() {
        return includeProjectMemberSshKeys;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public Instant getRequestedEndTime() {
        return requestedEndTime;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public Instant getRequestedStartTime() {
        return requestedStartTime;
    }

    @Nullable
    public RequestRspecSource getNewRequestRspecSource() {
        return newRequestRspecSource;
    }


    @SuppressWarnings("WeakerAccess")
    public Slice getSlice() {
        // Null until registerSlice has run.
        return slice.get();
    }

    @SuppressWarnings("WeakerAccess")
    public ReadOnlyObjectProperty<Slice> sliceProperty() {
        return slice.getReadOnlyProperty();
    }

    public SliceState getSliceState() {
        return sliceState.get();
    }

    /**
     * Setting this property directly still notifies the change listeners but skips the debug log
     * in setSliceState.
     */
    public ObjectProperty<SliceState> sliceStateProperty() {
        return sliceState;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public String getSubAuthName() {
        return subAuthName;
    }

    public boolean getDeleting() {
        return deleting.get();
    }

    public BooleanProperty deletingProperty() {
        return deleting;
    }

    public void setDeleting(boolean deleting) {
        this.deleting.set(deleting);
    }

    public boolean isReservationMade() {
        return reservationMade.get();
    }

    public BooleanProperty reservationMadeProperty() {
        return reservationMade;
    }

    public void setReservationMade(boolean reservationMade) {
        this.reservationMade.set(reservationMade);
    }

    public ExperimentRestoreInformation getExperimentRestoreInformation() {
        return experimentRestoreInformation;
    }

    public void setSliceState(SliceState sliceState) {
        LOG.debug("Setting slice state for experiment {} to {}", this.name, sliceState);
        this.sliceState.set(sliceState);
    }

    //RequestRspec that was known in slice model
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public RequestRspecSource getExistingRequestRspecSource() {
        // Null for a new experiment. The simple restore takes it from the slice's request or
        // manifest rspec, and the full restore takes it from the caller.
        return existingRequestRspecSource;
    }
}
