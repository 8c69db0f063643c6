/*
 * Declares a pull-style reader of DSL events: hasNext, peek and nextEvent walk the stream, and
 * close ends it.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;

public interface DSLEventReader {



    void close() throws DSLStreamException;

    boolean hasNext() throws DSLStreamException;
    DSLEvent peek() throws DSLStreamException;
    DSLEvent nextEvent() throws DSLStreamException;

}
