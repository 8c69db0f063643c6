/*
 * Wraps another DSL event writer and puts one tab per open closure in front of every added event,
 * so nested closures come out indented. The tabs go through super.add as a private characters
 * event that writes its text verbatim.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.helpers;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLEventWriter;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureEndElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.ClosureStartElement;
import be.zalbera.ilabt.jfed.groovy_dsl.events.DSLEvent;
import be.zalbera.ilabt.jfed.groovy_dsl.impl.events.DSLEventImpl;

import java.io.IOException;
import java.io.Writer;

public class IndentingDSLEventWriter extends DSLEventWriterDelegate{

    /**
     * Closures started but not yet ended; the tab count for the next event.
     */
    private int currentDepth = 0;

    public IndentingDSLEventWriter(DSLEventWriter out) {
        super(out);
    }


    @Override
    public void add(DSLEvent event) throws DSLStreamException {
        // Decrementing before writing puts a closing brace at its opening line's depth: at depth
        // 1, an end drops to 0 and gets no tab.
        if(event instanceof ClosureEndElement){
            currentDepth--;
        }

        StringBuilder spaces = new StringBuilder("");
        for(int i=0; i<currentDepth; i++){
            spaces.append("\t");
        }
        super.add(new CharactersEvent(spaces.toString())); //@TODO: remove this and write to raw writer in stead?
        super.add(event);

        // Incrementing after the header is written keeps the header at the outer depth and its
        // contents one tab deeper.
        if(event instanceof ClosureStartElement){
            currentDepth++;
        }
    }

    private static class CharactersEvent extends DSLEventImpl{
        private final String data;

        private CharactersEvent(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }

        @Override
        public void write(Writer writer) throws DSLStreamException{
            try {
                writer.write(data);
            } catch (IOException e) {
                throw new DSLStreamException(e);
            }

        }
    }
}
