/*
 * Writes one named numeric property to a Writer as a single line of the form "name = value". The
 * text form of the value depends on its boxed type, and the name and value are also exposed
 * through the PropertyElement getters.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.PropertyElement;

import java.io.IOException;
import java.io.Writer;

public class NumberPropertyElementImpl extends DSLEventImpl implements PropertyElement<Number> {

    /**
     * Both fields are fixed at construction and are not checked for null.
     */
    private final String name;
    private final Number value;


    public NumberPropertyElementImpl(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void write(Writer writer) throws DSLStreamException {
        try {
            writer.write(this.name);
            writer.write(" = ");
            // Each check matches at most one boxed type, so at most one value is written. For
            // example, Integer 4 gives "name = 4".
            if(value instanceof Double){
                // Double.toString can use exponent form, for example "1.0E10" for 1e10.
                writer.write(Double.toString(value.doubleValue()));
            }
            if(value instanceof Long){
                writer.write(Long.toString(value.longValue()));
            }
            if(value instanceof Integer){
                writer.write(Integer.toString(value.intValue()));
            }
            if(value instanceof Float){
                writer.write(Float.toString(value.floatValue()));
            }
            if(value instanceof Short){
                writer.write(Short.toString(value.shortValue()));
            }
            // This is the fallback for any other Number, such as Byte or BigDecimal, and for null,
            // which String.valueOf writes as "null".
            if(!(value instanceof Double || value instanceof Long || value instanceof Integer
                    || value instanceof Float || value instanceof Short)){
                writer.write(String.valueOf(value));
            }
            // Each property ends with a newline, so consecutive events written to one Writer land
            // on separate lines.
            writer.write("\n");
        } catch (IOException e) {
            // Write failures reach callers as a DSLStreamException built from the IOException, and
            // any text already written is not undone.
            throw new DSLStreamException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Number getValue() {
        return value;
    }
}
