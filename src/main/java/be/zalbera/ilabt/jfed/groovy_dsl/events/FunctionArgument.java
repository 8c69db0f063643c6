package be.zalbera.ilabt.jfed.groovy_dsl.events;

/**
 * Arguments of a function
 *
 */
public interface FunctionArgument {

}
