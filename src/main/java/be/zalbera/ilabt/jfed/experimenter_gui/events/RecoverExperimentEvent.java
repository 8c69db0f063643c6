/*
 * Wraps a single Experiment for its subscriber; the final field keeps the event tied to the
 * experiment it was built with, and toString shows it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.events;

import be.zalbera.ilabt.jfed.experiment.Experiment;

/** Request to show an already recovered experiment. */
public class RecoverExperimentEvent {
    private final Experiment experiment;

    public RecoverExperimentEvent(Experiment experiment) {
        this.experiment = experiment;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    @Override
    public String toString() {
        return "RecoverExperimentEvent{" + experiment + "}";
    }
}
