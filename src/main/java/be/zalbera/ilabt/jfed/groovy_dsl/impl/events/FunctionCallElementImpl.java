/*
 * Renders a function call as its name, a space and the arguments separated by commas, ending in a
 * newline; each argument renders itself through writeArgument, which calls
 * FunctionArgumentImpl.write.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl.events;

import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionArgument;
import be.zalbera.ilabt.jfed.groovy_dsl.events.FunctionCallElement;

import java.io.IOException;
import java.io.Writer;

public class FunctionCallElementImpl extends DSLEventImpl implements FunctionCallElement {
    private final String name;
    /**
     * Holds the caller's array itself, and getArguments hands out that same array.
     */
    private final FunctionArgument[] arguments;

    public FunctionCallElementImpl(String name, FunctionArgument... arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public void write(Writer writer) throws DSLStreamException {
        try {
            writer.write(this.name);
            writer.write(" ");
            // Every argument but the last is followed by a comma and a space: with three
            // arguments, indices 0 and 1 get separators and index 2 is written alone below.
            for(int i=0; i<this.arguments.length-1; i++){
                FunctionArgument argument = this.arguments[i];
                this.writeArgument(argument, writer);
                writer.write(", ");
            }
            // With no arguments the loop runs zero times and this guard skips the last-argument
            // write, leaving the name, a space and the newline.
            if(this.arguments.length > 0){
                this.writeArgument(this.arguments[this.arguments.length-1], writer);
            }
            writer.write("\n");
        } catch (IOException ex) {
            throw new DSLStreamException(ex);
        }

    }

    private void writeArgument(FunctionArgument argument, Writer writer) throws DSLStreamException {
        // A FunctionArgument of another implementation fails this assertion when assertions are
        // on, or else the cast throws.
        assert argument instanceof FunctionArgumentImpl;
        FunctionArgumentImpl argumentImpl = (FunctionArgumentImpl)argument;
        argumentImpl.write(writer);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FunctionArgument[] getArguments() {
        return arguments;
    }
}
