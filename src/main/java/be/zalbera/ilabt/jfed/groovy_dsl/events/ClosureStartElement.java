package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Represents a closure
 */
public interface ClosureStartElement extends DSLEvent {

    /**
     * Name of the Closure
     * @return closure name
     */
    String getName();
}
