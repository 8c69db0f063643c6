package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Represents a function call
 *
 */
public interface FunctionCallElement extends DSLEvent {

    String getName();

    /**
     * Arguments are in call order and may be empty.
     */
    FunctionArgument[] getArguments();
}
