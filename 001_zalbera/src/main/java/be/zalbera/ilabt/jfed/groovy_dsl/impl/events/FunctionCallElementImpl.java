/*
 * Represents one function call in the DSL output and writes it as a single line: the name, a
 * space, the arguments separated by commas, then a newline. Each argument writes itself through
 * FunctionArgumentImpl.write, and any IOException is wrapped in DSLStreamException.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionCallElement;

import java.io.IOException;
import java.io.Writer;

public class FunctionCallElementImpl extends DSLEventImpl implements FunctionCallElement {
  private String name;
  private FunctionArgument[] arguments;
  
  public FunctionCallElementImpl(String name, FunctionArgument... arguments) {
    this.name = name;
    this.arguments = arguments;
  }
  
  @Override
  public void write(Writer writer) throws DSLStreamException {
    try {
      writer.write(name);
      writer.write(" ");
      // All but the last argument are written with a trailing separator, and the last one goes
      // after the loop. So f with arguments a and b gives "f a, b", and f with no arguments gives
      // "f " with a trailing space.
      for (int i = 0; i < arguments.length - 1; i++) {
        writeArgument(arguments[i], writer);
        writer.write(", ");
      }
      if (arguments.length > 0) {
        writeArgument(arguments[arguments.length - 1], writer);
      }
      writer.write("\n");
    } catch (IOException ex) {
      throw new DSLStreamException(ex);
    }
  }
  
  private void writeArgument(FunctionArgument argument, Writer writer) throws DSLStreamException {
    assert argument instanceof FunctionArgumentImpl;
    ((FunctionArgumentImpl) argument).write(writer);
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public FunctionArgument[] getArguments() {
    return arguments;
  }
}
