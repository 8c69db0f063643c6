package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Reference to a previous closure as a function call argument
 */
public interface ClosureRefArgument extends FunctionArgument {

}
