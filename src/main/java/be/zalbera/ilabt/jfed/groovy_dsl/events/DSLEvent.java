package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * A dsl-groovy element is represented as a list of dsl events
 * Closures are stored as a ClosureStartElement, a list of DSLEvents and a ClosureEndElement
 */
public interface DSLEvent {

}
