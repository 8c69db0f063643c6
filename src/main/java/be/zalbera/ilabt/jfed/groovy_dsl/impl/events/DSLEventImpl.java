package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;

import java.io.Writer;

/**
 * Base abstract class for all impl Events
 */
public abstract class DSLEventImpl implements DSLEvent {


    /**
     * Every event writes its own text, including its trailing newline where it has one.
     */
    public abstract void write(Writer writer) throws DSLStreamException;
}
