/*
 * Function-call argument that writes a dotted reference to an earlier closure, built once from
 * name parts and written as is, without quotes.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureRefArgument;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.stream.Collectors;

public class ClosureRefArgumentImpl extends FunctionArgumentImpl implements ClosureRefArgument {

    private final String ref;

    public ClosureRefArgumentImpl(String... parts) {
        // The parts are joined with dots, so parts a and b become a.b, and a single part is kept
        // unchanged.
        this.ref = Arrays.stream(parts).collect(Collectors.joining("."));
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
