package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Represents a property with a value
 * aka a leaf in a closure
 */
public interface PropertyElement<T> extends DSLEvent {

    String getName();
    /**
     * The shown implementations use Number or String as T.
     */
    T getValue();
}
