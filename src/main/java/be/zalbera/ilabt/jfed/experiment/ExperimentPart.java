/*
 * Base for the pieces an experiment is split into; each keeps a back-reference to its experiment,
 * a JavaFX state property, an expiration property and an optional container. Subclasses supply the
 * name and are the only ones that can write the expiration time, while the state can be set by
 * anyone through setState.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.model.InternalState;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One part of an experiment: the resources at one authority (or of one other service), with its own state and
 * expiration time.
 */
public abstract class ExperimentPart {
    protected final Experiment experiment;
    protected final ObjectProperty<Instant> expirationTime = new SimpleObjectProperty<>();
    /**
     * Starts as UNALLOCATED; setState fires property listeners on the caller's thread, and only
     * when the new value differs.
     */
    private final ObjectProperty<InternalState> state = new SimpleObjectProperty<>(InternalState.UNALLOCATED);
    /**
     * Null until setContainer is called; a part need not belong to any container.
     */
    private ExperimentPartsContainer container;

    public ExperimentPart(Experiment experiment) {
        this.experiment = experiment;
    }

    public abstract String getName();

    public Experiment getExperiment() {
        return experiment;
    }

    public InternalState getState() {
        return state.get();
    }

    public void setState(InternalState state) {
        this.state.set(state);
    }

    public ReadOnlyObjectProperty<InternalState> stateProperty() {
        return state;
    }

    public Instant getExpirationTime() {
        return expirationTime.get();
    }

    public ReadOnlyObjectProperty<Instant> expirationTimeProperty() {
        return expirationTime;
    }

    public ExperimentPartsContainer getContainer() {
        return container;
    }

    public void setContainer(ExperimentPartsContainer container) {
        this.container = container;
    }

    @Override
    public String toString() {
        // A subclass Foo whose getName returns bar prints Foo[bar].
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
