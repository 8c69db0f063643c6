/*
 * Declares the factory for DSL events: closure start and end markers, named string or number
 * properties, and function calls that carry arguments.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureEndElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureStartElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionCallElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.PropertyElement;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.DSLEventFactoryImpl;

public interface DSLEventFactory {
    /* Structural */
    ClosureStartElement createClosureStartElement(String name);
    ClosureEndElement createClosureEndElement();

    PropertyElement createStringPropertyElement(String name, String value);
    PropertyElement createNumberPropertyElement(String name, Number value);

    FunctionCallElement createFunctionCallElement(String name, FunctionArgument... arguments);


    /**
     * Each call builds a fresh DSLEventFactoryImpl, which creates the concrete impl-package event
     * objects that writers work with.
     */
    public static DSLEventFactory newInstance() {
        return new DSLEventFactoryImpl();
    }
}
