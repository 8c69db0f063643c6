/*
 * Routes the results of one action to the targets named by its ActionOutput entries: the
 * constructor opens one PrintStream per target, then actionPrint and actionPrintln feed text to
 * the TXT streams and actionJsonOut writes an object to each JSON and YAML stream. File and upload
 * streams opened here are released by close, which the constructor also calls itself when opening
 * a later target fails.
 */
package be.zalbera.ilabt.jfed.ui.cli2.logging;

import be.zalbera.ilabt.jfed.ui.cli2.SolidLabPerftestUploadOutputStream;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ActionOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.OutputTarget;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The results of an action. Text (actionPrint*) goes to the TXT action outputs, the result object
 * (actionJsonOut) to the JSON and YAML action outputs. Errors always go to the error stream.
 */
public class ActionLogger implements Closeable {
    /**
     * Shared mappers; writeValueAsString builds each result fully in memory before any of it is
     * printed.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    /**
     * close records whether this logger opened the stream; stdout and stderr are borrowed and must
     * stay open.
     */
    private static class Out {
        final ActionOutput.Format format;
        final PrintStream stream;
        final boolean close;

        Out(ActionOutput.Format format, PrintStream stream, boolean close) {
            this.format = format;
            this.stream = stream;
            this.close = close;
        }
    }

    @Nonnull
    private final List<Out> outs = new ArrayList<>();
    @Nonnull
    private final PrintStream err;

    public ActionLogger(@Nonnull List<ActionOutput> actionOutputs, @Nonnull PrintStream out, @Nonnull PrintStream err) throws IOException {
        this.err = err;
        for (ActionOutput o : actionOutputs) {
            switch (o.getTarget()) {
                case STDOUT: outs.add(new Out(o.getFormat(), out, false)); break;
                case STDERR: outs.add(new Out(o.getFormat(), err, false)); break;
                case FILE:
                case SOLIDLAB_UPLOAD:
                    if (o.getLocation() == null) {
                        // Streams opened for earlier entries are closed before throwing, since a
                        // failed constructor leaves no object whose close a caller could call.
                        close();
                        throw new IOException("action output " + o.getTarget() + " needs a location");
                    }
                    OutputStream os;
                    try {
                        os = o.getTarget() == OutputTarget.FILE ? new FileOutputStream(o.getLocation())
                                : new SolidLabPerftestUploadOutputStream(o.getLocation(), "jfed-cli", "action", "jFed CLI action output", o.getFormat().getContentType());
                    } catch (IOException | RuntimeException e) {
                        close();
                        throw e;
                    }
                    // Autoflush is on and UTF-8 is fixed for every opened target.
                    outs.add(new Out(o.getFormat(), new PrintStream(os, true, StandardCharsets.UTF_8), true));
                    break;
                // Any other target gets no Out entry, so results meant for it are dropped.
                default: // DEBUG: action results are not logged
                    break;
            }
        }
    }

    public void actionPrintln(@Nullable String s) {
        // A null s prints as "null" plus the newline, as string concatenation yields.
        actionPrint(s + "\n");
    }

    public void actionPrint(@Nullable String s) {
        for (Out o : outs) {
            // JSON and YAML streams skip text, so one output list can mix formats without text
            // breaking the structured output.
            if (o.format == ActionOutput.Format.TXT) {
                o.stream.print(s);
                o.stream.flush();
            }
        }
    }

    public void actionJsonOut(@Nullable Object value) {
        for (Out o : outs) {
            try {
                if (o.format == ActionOutput.Format.JSON) {
                    // JSON uses println because the indented string has no trailing newline, while
                    // the YAML string is printed as is.
                    o.stream.println(JSON.writeValueAsString(value));
                } else if (o.format == ActionOutput.Format.YAML) {
                    o.stream.print(YAML.writeValueAsString(value));
                }
                o.stream.flush();
            } catch (IOException e) {
                // A failure is reported once per JSON or YAML stream, so one unserializable value
                // can print this error several times; TXT streams are only flushed.
                errorPrintln("Could not write action result", e);
            }
        }
    }

    public void errorPrintln(@Nullable String s) {
        err.println(s);
    }

    public void errorPrintln(@Nullable String s, @Nullable Throwable t) {
        err.println(t == null ? s : s + ": " + t);
    }

    /**
     * Only streams opened by the constructor are closed; borrowed stdout and stderr stay usable.
     */
    @Override
    public void close() {
        for (Out o : outs) {
            if (o.close) {
                o.stream.close();
            }
        }
    }
}
