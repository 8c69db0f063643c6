/*
 * Writes a dotted reference as a function argument: the constructor joins its parts with dots
 * once, e.g. ("a", "b", "c") gives a.b.c, and write emits that text as is, wrapping any
 * IOException in DSLStreamException.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureRefArgument;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.stream.Collectors;

public class ClosureRefArgumentImpl extends FunctionArgumentImpl implements ClosureRefArgument {
  private String ref;
  
  public ClosureRefArgumentImpl(String... parts) {
    ref = Arrays.stream(parts).collect(Collectors.joining("."));
  }
  
  @Override
  public void write(Writer writer) throws DSLStreamException {
    try {
      writer.write(ref);
    } catch (IOException e) {
      throw new DSLStreamException(e);
    }
  }
}
