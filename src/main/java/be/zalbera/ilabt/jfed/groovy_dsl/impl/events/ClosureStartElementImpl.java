/*
 * Opens a closure in the output by writing its name, then a space, a brace and a newline;
 * ClosureEndElementImpl writes the matching closing brace.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureStartElement;

import java.io.IOException;
import java.io.Writer;

public class ClosureStartElementImpl extends DSLEventImpl implements ClosureStartElement {

    private final String name;

    public ClosureStartElementImpl(String name) {

        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void write(Writer writer) throws DSLStreamException {
        try {
            // The name is written without escaping, so a name of node gives the line node {.
            writer.write(this.name);
            writer.write(" {\n");
        } catch (IOException ex) {
            throw new DSLStreamException(ex);
        }
    }
}
