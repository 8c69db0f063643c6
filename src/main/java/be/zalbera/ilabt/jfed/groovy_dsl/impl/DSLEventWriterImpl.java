/*
 * Writes DSL events to a character Writer by letting each event render itself: add casts the event
 * to DSLEventImpl and calls its write method, while flush and close go straight to the Writer.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventWriter;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.DSLEventImpl;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

public class DSLEventWriterImpl implements DSLEventWriter {

    private final Writer writer;

    public DSLEventWriterImpl(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void add(DSLEvent event) throws DSLStreamException {
        // An event of another implementation fails this assertion when assertions are on;
        // otherwise the cast below throws ClassCastException.
        assert (event instanceof DSLEventImpl);
        DSLEventImpl eventImpl = (DSLEventImpl)event;
        eventImpl.write(this.writer);
    }

    @Override
    public void flush() throws XMLStreamException {
        try {
            this.writer.flush();
        } catch (IOException e) {
            // I/O failures are wrapped in XMLStreamException here and in close, unlike add, which
            // reports DSLStreamException.
            throw new XMLStreamException(e);
        }
    }

    @Override
    public void close() throws XMLStreamException {
        try {
            this.writer.close();
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
    }
}
