/*
 * Represents one GEANT testbed entry from an experiment's request as a part of that experiment,
 * and holds what GTS assigns to it. The type and the resource can each be registered once and are
 * then fixed, while the reservation can be replaced or cleared at any time. All three are exposed
 * as read-only JavaFX properties so listeners can follow changes. Resources in the reservation are
 * not stored here but looked up in the shared model on every call.
 */
package be.zalbera.jfed.gts_highlevel.jobs.gts_parts;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;
import be.zalbera.jfed.gts_highlevel.controller.GtsModel;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlType;

import java.util.Collections;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GtsExperimentPart extends ExperimentPart {
    private final FXGeantTestbedType gtt;
    private final GtsModel model;
    private final ReadOnlyObjectWrapper<GtsXmlType> type = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<GtsXmlReservation> reservation = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<GtsXmlResource> resource = new ReadOnlyObjectWrapper<>();

    public GtsExperimentPart(final Experiment experiment, final FXGeantTestbedType gtt, final GtsModel model) {
        super(experiment);
        this.gtt = gtt;
        this.model = model;
    }

    @Override
    public String getName() {
        return "[GTS] " + gtt.getName();
    }

    /**
     * Write-once: a second call throws, even when it passes the same resource again, while passing
     * null leaves the slot empty so that a later call can still set it.
     */
    public void registerResource(final GtsXmlResource resource) {
        if (this.resource.get() != null) {
            throw new IllegalStateException("GtsResource is already set in this GtsExperimentPart!");
        }

        this.resource.set(resource);
    }

    public GtsXmlResource getResource() {
        return resource.get();
    }

    public ReadOnlyObjectProperty<GtsXmlResource> resourceProperty() {
        return resource.getReadOnlyProperty();
    }

    /**
     * Asks the model afresh on each call while a reservation is set; with no reservation it
     * returns an immutable empty set, so callers must not add to it.
     */
    public Set<GtsXmlResource> getResourcesInReservation() {
        if (reservation.get() != null) {
            return model.getResourcesInReservation(reservation.get());
        }

        // FIXME: This should fetch the resources in the reservation and cache the outcome
        //  Furthermore, there could be a cycle where this reservation is not registered ATM.
        return Collections.emptySet();
    }

    @Nonnull
    public FXGeantTestbedType getGeantTestbedType() {
        return gtt;
    }

    @Nullable
    public GtsXmlReservation getReservation() {
        return reservation.get();
    }

    /**
     * Unlike the other property getters this returns the wrapper itself rather than its read-only
     * view, although the declared return type still hides the setter.
     */
    public ReadOnlyObjectProperty<GtsXmlReservation> reservationProperty() {
        return reservation;
    }

    public void setReservation(@Nullable final GtsXmlReservation reservation) {
        this.reservation.set(reservation);
    }

    public GtsXmlType getType() {
        return type.get();
    }

    public ReadOnlyObjectProperty<GtsXmlType> typeProperty() {
        return type.getReadOnlyProperty();
    }

    /**
     * Follows the same write-once rule as registerResource, including the case of a null argument.
     */
    public void registerType(final GtsXmlType type) {
        if (this.type.get() != null) {
            throw new IllegalStateException("GtsType is already set in this GtsExperimentPart!");
        }

        this.type.set(type);
    }

    /**
     * The cast assumes the container set on this part is a GtsExperimentPartsContainer, as
     * InitializeGtsProjectStateSlice sets it; any other container type raises ClassCastException
     * here.
     */
    @Override
    public GtsExperimentPartsContainer getContainer() {
        return (GtsExperimentPartsContainer)super.getContainer();
    }
}
