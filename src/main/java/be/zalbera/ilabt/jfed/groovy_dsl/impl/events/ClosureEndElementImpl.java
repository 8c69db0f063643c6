/*
 * Ends a closure in the output by writing a closing brace and a newline; any IOException from the
 * Writer surfaces as DSLStreamException.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureEndElement;

import java.io.IOException;
import java.io.Writer;

public class ClosureEndElementImpl extends DSLEventImpl implements ClosureEndElement {
    public ClosureEndElementImpl() {
    }

    @Override
    public void write(Writer writer) throws DSLStreamException {
        try {
            writer.write("}\n");
        } catch (IOException e) {
            throw new DSLStreamException(e);
        }
    }
}
