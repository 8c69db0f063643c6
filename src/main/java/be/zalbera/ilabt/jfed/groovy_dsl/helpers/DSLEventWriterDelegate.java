/*
 * Forwards each DSLEventWriter call unchanged to the writer given at construction, and lets that
 * writer's exceptions propagate as they are.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.helpers;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventWriter;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;

import javax.xml.stream.XMLStreamException;

/**
 * Passes every call to the wrapped writer; subclasses override what they change.
 */
public class DSLEventWriterDelegate implements DSLEventWriter {

    /**
     * Set once and never replaced; a null passed in fails only at the first forwarded call.
     */
    private final DSLEventWriter out;

    public DSLEventWriterDelegate(DSLEventWriter out) {
        this.out = out;
    }

    @Override
    public void add(DSLEvent event) throws DSLStreamException {
        out.add(event);
    }

    @Override
    public void flush() throws XMLStreamException {
        out.flush();
    }

    @Override
    public void close() throws XMLStreamException {
        out.close();
    }
}
