/*
 * Creates DSL event writers: newInstance gives a factory, and each createDSLEventWriter call wraps
 * the given Writer in a new DSLEventWriterImpl.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

import be.zalbera.ilabt.jfed.groovy_dsl.impl.DSLEventWriterImpl;

import java.io.Writer;

public class DSLOutputFactory {



    private DSLOutputFactory() {

    }

    public static DSLOutputFactory newInstance() {
        return new DSLOutputFactory();
    }

    public DSLEventWriter createDSLEventWriter(Writer writer) {
        return new DSLEventWriterImpl(writer);
    }
}
