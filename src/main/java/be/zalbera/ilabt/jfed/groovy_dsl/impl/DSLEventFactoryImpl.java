/*
 * Default DSLEventFactory: each create method passes its arguments straight to the matching impl
 * constructor and returns the new event, with no checking of names or values.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventFactory;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureEndElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureStartElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionCallElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.PropertyElement;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.ClosureEndElementImpl;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.ClosureStartElementImpl;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.FunctionCallElementImpl;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.NumberPropertyElementImpl;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.StringPropertyElementImpl;

public class DSLEventFactoryImpl implements DSLEventFactory {
    @Override
    public ClosureStartElement createClosureStartElement(String name) {
        return new ClosureStartElementImpl(name);
    }

    @Override
    public ClosureEndElement createClosureEndElement() {
        // Takes no state, so every call returns a new end marker that writes the same closing
        // brace.
        return new ClosureEndElementImpl();
    }

    @Override
    public PropertyElement createStringPropertyElement(String name, String value) {
        // The value is not escaped here; StringPropertyElementImpl escapes it with Java string
        // rules only when written.
        return new StringPropertyElementImpl(name, value);
    }

    @Override
    public PropertyElement createNumberPropertyElement(String name, Number value) {
        // The Number is handed on as given; how it is rendered is left to
        // NumberPropertyElementImpl.
        return new NumberPropertyElementImpl(name, value);
    }

    @Override
    public FunctionCallElement createFunctionCallElement(String name, FunctionArgument... arguments) {
        // The varargs array is stored by reference, so changing it after this call changes what
        // the event later writes; with zero arguments the event writes the name, a space and a
        // newline.
        return new FunctionCallElementImpl(name, arguments);
    }
}
