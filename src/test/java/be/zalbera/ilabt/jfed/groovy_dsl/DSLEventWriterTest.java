/*
 * Feeds events from DSLEventFactory into a DSLEventWriter over a StringWriter and compares the
 * exact text, so any change to layout, quoting or number formatting shows up here.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;
import org.junit.Test;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;

import static org.junit.Assert.assertEquals;

/** Writes a small DSL text through the factory and writer, as GtsDslWriter does. */
public class DSLEventWriterTest {

    @Test
    public void writesClosuresPropertiesAndCalls() throws Exception {
        DSLEventFactory factory = DSLEventFactory.newInstance();
        StringWriter out = new StringWriter();
        DSLEventWriter writer = DSLOutputFactory.newInstance().createDSLEventWriter(out);

        writer.add(factory.createClosureStartElement("host"));
        // The embedded double quote must come out escaped with a backslash inside the quoted
        // value.
        writer.add(factory.createStringPropertyElement("id", "a\"b"));
        writer.add(factory.createNumberPropertyElement("cpus", 4));
        // A call with no arguments is written as its name followed by a single space.
        writer.add(factory.createFunctionCallElement("link", new FunctionArgument[0]));
        writer.add(factory.createClosureEndElement());
        writer.close();

        // Each element takes its own line with no indentation, even inside the closure.
        assertEquals("host {\nid = \"a\\\"b\"\ncpus = 4\nlink \n}\n", out.toString());
    }

    @Test
    public void writesNumbersOfOtherTypes() throws Exception {
        DSLEventFactory factory = DSLEventFactory.newInstance();
        StringWriter out = new StringWriter();
        DSLEventWriter writer = DSLOutputFactory.newInstance().createDSLEventWriter(out);

        // BigDecimal and BigInteger values are written in their plain decimal form, without
        // quotes.
        writer.add(factory.createNumberPropertyElement("rate", new BigDecimal("2.5")));
        writer.add(factory.createNumberPropertyElement("ports", BigInteger.valueOf(48)));
        writer.close();

        assertEquals("rate = 2.5\nports = 48\n", out.toString());
    }
}
