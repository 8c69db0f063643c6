/*
 * Writes a named string property as an assignment of a double-quoted value on its own line,
 * escaping only the written value; getName and getValue return the fields as stored.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.PropertyElement;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;

public class StringPropertyElementImpl extends DSLEventImpl implements PropertyElement<String> {

    private final String name;
    private final String value;


    public StringPropertyElementImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void write(Writer writer) throws DSLStreamException {
        try {
            writer.write(this.name);
            writer.write(" = \"");
            // escapeJava turns quotes, backslashes and control characters into escape sequences,
            // so a value holding a double quote gets a backslash before it and cannot close the
            // literal early.
            writer.write(StringEscapeUtils.escapeJava(this.value));
            writer.write("\"\n");
        } catch (IOException e) {
            throw new DSLStreamException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
