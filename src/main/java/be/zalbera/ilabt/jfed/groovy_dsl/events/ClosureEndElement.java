package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Represents a Closure End
 */
public interface ClosureEndElement extends DSLEvent {

}
