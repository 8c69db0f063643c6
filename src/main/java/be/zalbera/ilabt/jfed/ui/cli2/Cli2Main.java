package be.zalbera.ilabt.jfed.ui.cli2;

import be.zalbera.ilabt.jfed.ui.cli2.instruction.Instruction;
import be.zalbera.ilabt.jfed.ui.cli2.wizard.ActionWizard;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import javafx.embed.swing.JFXPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Start of the jFed CLI 2: runs the one instruction of a YAML or JSON file, or (--wizard) asks the
 * questions of the action wizard and prints the instruction file it makes.
 * <pre>
 * Cli2Main [--testbeds &lt;testbeds JSON file or web API URL&gt;] &lt;instruction file&gt;
 * Cli2Main --wizard
 * </pre>
 * Exit code 0 on success, else the code of the {@link Context.ExitReason}.
 */
public class Cli2Main {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID));

    public static void main(String[] args) {
        int exitCode = Context.ExitReason.ERROR.getExitCode();
        try {
            exitCode = run(args, System.out, System.err, System.in);
        } catch (Throwable t) {
            t.printStackTrace(); // an internal error must still end the JVM (the JavaFX thread keeps it alive)
        }
        System.exit(exitCode);
    }

    public static int run(@Nonnull String[] args, @Nonnull PrintStream out, @Nonnull PrintStream err, @Nonnull InputStream in) {
        String testbeds = null;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--wizard")) {
                return wizard(out, err, in);
            } else if (args[i].equals("--testbeds") && i + 1 < args.length) {
                testbeds = args[++i];
            } else if (file == null && !args[i].startsWith("--")) {
                file = args[i];
            } else {
                file = null;
                break;
            }
        }
        if (file == null) {
            err.println("Usage: Cli2Main [--testbeds <testbeds JSON file or web API URL>] <instruction file> | --wizard");
            return Context.ExitReason.BAD_ARGS.getExitCode();
        }
        try {
            Instruction instruction = readInstruction(new File(file));
            new JFXPanel(); // the experiment controllers move on on the JavaFX thread (needs a display: xvfb-run where none)
            try (Context context = new Context(instruction, testbeds, out, err, in)) {
                try {
                    new InstructionExecutor(context).run(context, instruction);
                    context.throwIfExited();
                } catch (RuntimeException e) {
                    // a fatal setup error ends with its recorded reason
                    context.throwIfExited();
                    throw new CliExitException(Context.ExitReason.ERROR, e);
                }
            }
            return 0;
        } catch (CliExitException e) {
            err.println("Error: " + e.getMessage());
            return e.getExitReason().getExitCode();
        }
    }

    @Nonnull
    public static Instruction readInstruction(@Nonnull File file) throws CliExitException {
        try {
            return YAML.readValue(file, Instruction.class);
        } catch (InvalidTypeIdException e) {
            if (e.getTypeId() == null) {
                throw new ArgumentException("Instruction file " + file + " has no \"action\"", e);
            }
            throw new ArgumentException("Unknown action \"" + e.getTypeId() + "\" in " + file + "; known actions: "
                    + Arrays.toString(Instruction.Action.values()), e);
        } catch (JsonMappingException e) {
            // a check in an instruction constructor (e.g. a missing "slice") fails with its own message
            throw new ArgumentException("Bad instruction file " + file + ": "
                    + (e.getCause() instanceof IllegalArgumentException ? rootMessage(e) : e.getOriginalMessage()), e);
        } catch (IOException e) {
            throw new ArgumentException("Cannot read instruction file " + file + ": " + e.getMessage(), e);
        }
    }

    @Nullable
    private static String rootMessage(@Nonnull Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }

    private static int wizard(@Nonnull PrintStream out, @Nonnull PrintStream err, @Nonnull InputStream in) {
        try {
            Instruction instruction = new ActionWizard(out, err, in).generate();
            out.println();
            out.println("Save this as an instruction file (e.g. action.yaml) and run it with: Cli2Main action.yaml");
            out.println();
            out.print(YAML.writeValueAsString(instruction));
            return 0;
        } catch (IOException | RuntimeException e) {
            err.println("Error: " + e.getMessage());
            return Context.ExitReason.ERROR.getExitCode();
        }
    }
}
