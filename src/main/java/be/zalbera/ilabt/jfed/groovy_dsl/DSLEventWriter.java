/*
 * Declares the sink that DSL events are added to in order; add reports DSLStreamException, while
 * flush and close report XMLStreamException.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;

import javax.xml.stream.XMLStreamException;

public interface DSLEventWriter {


    void add(DSLEvent event) throws DSLStreamException;
    void flush() throws XMLStreamException;
    void close() throws XMLStreamException;
}
