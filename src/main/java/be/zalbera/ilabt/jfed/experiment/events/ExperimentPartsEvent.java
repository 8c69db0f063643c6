/*
 * Event carrying the experiment parts it concerns; STOPPED is its one declared type.
 */
package be.zalbera.ilabt.jfed.experiment.events;

import be.zalbera.ilabt.jfed.experiment.ExperimentPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An event about some parts of an experiment (e.g. they were stopped).
 */
public class ExperimentPartsEvent extends ExperimentEvent {
    /**
     * Handlers must register with this same instance, as ExperimentEventType does not override
     * equals.
     */
    public static final ExperimentEventType<ExperimentPartsEvent> STOPPED = new ExperimentEventType<>("EXPERIMENT_PARTS_STOPPED");

    private final List<ExperimentPart> parts;

    public ExperimentPartsEvent(Object source, ExperimentEventType<ExperimentPartsEvent> type, Collection<? extends ExperimentPart> parts) {
        super(source, type);
        // The parts are copied, so later changes to the caller's collection do not reach the
        // event.
        this.parts = new ArrayList<>(parts);
    }

    public List<ExperimentPart> getParts() {
        return parts;
    }
}
