/*
 * Takes one dispatched event of type T per call.
 */
package be.zalbera.ilabt.jfed.experiment.events;

@FunctionalInterface
public interface ExperimentEventHandler<T extends ExperimentEvent> {
    void handle(T event);
}
