/*
 * Experiment part for one GEANT testbed type from the request, holding the GTS type, reservation
 * and resource found for it as JavaFX properties that views can observe. Type and resource can be
 * registered once each, while the reservation can be replaced at any time. The resources in the
 * reservation are not stored here but looked up in the shared GTS model on each call. getContainer
 * casts the base container, so a part given any other container type throws ClassCastException
 * there.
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

/**
 * ExperimentPart for a single GEANT testbed type, tracking its GTS type, reservation and resource.
 */
public class GtsExperimentPart extends ExperimentPart {
    /**
     * Testbed type this part was created for; it never changes and supplies the display name.
     */
    private final FXGeantTestbedType gtt;
    private final GtsModel model;

    /**
     * The wrappers hold the writable side; type and resource are exposed only through their
     * read-only views.
     */
    private final ReadOnlyObjectWrapper<GtsXmlType> type = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<GtsXmlReservation> reservation = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<GtsXmlResource> resource = new ReadOnlyObjectWrapper<>();


    public GtsExperimentPart(Experiment experiment, FXGeantTestbedType gtt, GtsModel model) {
        super(experiment);
        this.gtt = gtt;
        this.model = model;
    }

    @Override
    public String getName() {
        return "[GTS] " + gtt.getName();
    }

    /**
     * Register the given resource in this ExperimentPart.
     *
     * @param resource resource to register
     * @throws java.lang.IllegalStateException when a resource is already registered.
     */
    public void registerResource(GtsXmlResource resource) {
        // Only the first non-null registration counts; registering null while empty stores null
        // and leaves the slot open for a later call.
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
     * Get all resources that are in the reservation of this GtsExperimentPart
     *
     * @return the set of currently known resources
     */
    public Set<GtsXmlResource> getResourcesInReservation() {
        // With no reservation set, an immutable empty set is returned without asking the model.
        if (reservation.get() != null) {
            return model.getResourcesInReservation(reservation.get());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * The GeantTestbedType linked to this ExperimentPart.
     *
     * @return a non-null GeantTestbedType.
     */
    @Nonnull
    public FXGeantTestbedType getGeantTestbedType() {
        return gtt;
    }

    @Nullable
    public GtsXmlReservation getReservation() {
        return reservation.get();
    }

    public ReadOnlyObjectProperty<GtsXmlReservation> reservationProperty() {
        // Returns the wrapper itself under its read-only type, unlike the type and resource
        // getters, which return getReadOnlyProperty.
        return reservation;
    }

    /**
     * There is no one-time check here, unlike registerType and registerResource; null clears the
     * reservation, so getResourcesInReservation then returns an empty set.
     */
    public void setReservation(GtsXmlReservation reservation) {
        this.reservation.set(reservation);
    }

    public GtsXmlType getType() {
        return type.get();
    }

    public ReadOnlyObjectProperty<GtsXmlType> typeProperty() {
        return type.getReadOnlyProperty();
    }

    public void registerType(GtsXmlType type) {
        // Same write-once rule as registerResource: a second non-null type is rejected with
        // IllegalStateException.
        if (this.type.get() != null) {
            throw new IllegalStateException("GtsType is already set in this GtsExperimentPart!");
        }
        this.type.set(type);
    }

    @Override
    public GtsExperimentPartsContainer getContainer() {
        // The cast fails with ClassCastException if the part was given a container of another
        // type.
        return (GtsExperimentPartsContainer) super.getContainer();
    }
}
