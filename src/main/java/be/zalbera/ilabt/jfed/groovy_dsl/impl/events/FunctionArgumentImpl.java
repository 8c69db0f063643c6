/*
 * Base for impl-package function arguments; FunctionCallElementImpl casts each argument to this
 * type and calls write to render it inline.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;

import java.io.Writer;

public abstract class FunctionArgumentImpl implements FunctionArgument {

 public abstract void write(Writer writer) throws DSLStreamException;
}
