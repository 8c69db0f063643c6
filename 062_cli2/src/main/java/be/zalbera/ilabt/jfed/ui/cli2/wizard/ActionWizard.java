/*
 * Runs an interactive console questionnaire that builds one CLI action description as an
 * Instruction object and returns it without executing it. generate() first reads the chosen
 * action, then askGenericQuestions() fills the shared user, proxy and output fields, and then one
 * generate* method asks the action-specific questions and builds the matching Instruction from
 * those fields. Slice-based actions also call askSliceQuestions() first, which stores the slice
 * and the recover-timeout flag in fields for the builder to read. All prompts go through ask() or
 * askMultiLine(), which repeat a question until the parser accepts the answer, a default applies,
 * or null is allowed.
 */
package be.zalbera.ilabt.jfed.ui.cli2.wizard;

import be.zalbera.ilabt.jfed.experiment.setup.ExperimentSetupConfig;
import be.zalbera.ilabt.jfed.experiment.setup.config.AlreadyProvisionedRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.ESpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.ESpecLogStorageDetails;
import be.zalbera.ilabt.jfed.experiment.setup.config.GenerateSimpleRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.GenerateUsingAdvertisementRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.GenerateUsingJFedRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.ProvidedContentRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.ProvidedFileRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.ProvidedUrlRequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Provision;
import be.zalbera.ilabt.jfed.experiment.setup.config.RequestRSpec;
import be.zalbera.ilabt.jfed.experiment.setup.config.Slice;
import be.zalbera.ilabt.jfed.experiment.setup.config.WaitForReady;
import be.zalbera.ilabt.jfed.rspec.AdvertisementBasedRspecGeneratorConfig;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ActionOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CallOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.CreateSliceInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DebugOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DecryptPemInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.DeleteInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ESpecExecuteLogOutput;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.Instruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ListResourcesInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.ManifestInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.OutputTarget;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.PoaInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RenewInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.RunInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceActionInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceCredentialInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SliceInfoInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshExecInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshFetchInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.SshShellInstruction;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.User;
import be.zalbera.ilabt.jfed.ui.cli2.instruction.UserInfoInstruction;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Holds the wizard's answers in mutable fields, so one instance serves one run of generate() and
 * each generate* method relies on the ask* methods having filled those fields earlier in the same
 * run.
 */
public class ActionWizard {
    private final PrintStream out;
    private final PrintStream err;
    private final InputStream in;
    /**
     * Every question reads from this single reader, so text it has already buffered from the input
     * stream stays available for the next question instead of being lost.
     */
    private final BufferedReader readin;

    /**
     * Set by askUserQuestions(); it stays null until that method has run.
     */
    private User user;
    /**
     * Output fields set by askOutputQuestions(); a null list stands for the default described in
     * its prompts, not for "no output".
     */
    private List<ActionOutput> actionOutputs;
    private List<DebugOutput> debugOutputs;
    private List<CallOutput> callOutputs;
    private List<ESpecExecuteLogOutput> especExecuteLogOutputs;
    /**
     * A null value records the answer to reuse the GUI proxy settings; otherwise it holds the two
     * answers about API calls and SSH.
     */
    private Instruction.ProxySettings proxy;
    /**
     * Written by askSliceQuestions() and passed unchanged into every slice-based Instruction built
     * afterwards.
     */
    private boolean ignoreSliceRecoverTimeout = false;
    /**
     * Set by askSliceQuestions(); the generate* methods read it right after calling one of the
     * slice question helpers.
     */
    private Slice slice;

    public ActionWizard(@Nonnull PrintStream out, @Nonnull PrintStream err, @Nonnull InputStream in) {
        this.out = out;
        this.err = err;
        this.in = in;
        this.readin = new BufferedReader(new InputStreamReader(in));
    }


    /**
     * The contract says the result is non-null whenever a non-null default is given or nulls are
     * not allowed, because the loop only returns a null when allowNull is true.
     */
    @Contract(value = "_,!null,_,_,_ -> !null; _,_,_,false,_ -> !null", pure = false)
    private <T> T ask(String question, T defaultValue, Function<String, T> parser, boolean allowNull, String defaultShownOverride) throws IOException {
        while (true) {
            out.print(question + "? ");
            // The default appears as "(default=…)" unless an override label is given; askBool
            // passes "Y/n", "y/N" or "y/n" as that label, so the raw Boolean is never printed.
            if (defaultValue != null && defaultShownOverride == null)
                out.print("(default=" + defaultValue + ") ");
            if (defaultShownOverride != null)
                out.print("(" + defaultShownOverride + ") ");
            // A null from readLine means the input has ended, and throwing stops the loop from
            // re-asking forever on a closed stream.
            String val = readin.readLine();
            if (val == null)
                throw new EOFException("End of input");
            out.println();
            // A blank or whitespace-only line picks the default, so the parser never sees empty
            // input when a default exists; without a default the blank text goes to the parser,
            // which for askString yields null.
            if (val.trim().isEmpty() && defaultValue != null)
                return defaultValue;
            // The parser gets the line as typed, untrimmed; a parser returning null marks the
            // answer as rejected or empty.
            T res = parser.apply(val);
            if (res != null)
                return res;
            // Only when nulls are allowed is a rejected answer returned as null; otherwise an
            // error goes to err and the question is printed again.
            if (allowNull)
                return null;
            err.println("Illegal answer, try again.");
        }
    }

    /**
     * Works like ask() but collects several lines before parsing, for answers such as pasted RSpec
     * or ESpec content.
     */
    @Contract(value = "_,!null,_,_,_ -> !null; _,_,_,false,_ -> !null", pure = false)
    private <T> T askMultiLine(String question, T defaultValue, Function<String, T> parser, boolean allowNull, String defaultShownOverride) throws IOException {
        while (true) {
            out.print(question + "? ");
            if (defaultValue != null && defaultShownOverride == null)
                out.print("(default=" + defaultValue + ") ");
            if (defaultShownOverride != null)
                out.print("(" + defaultShownOverride + ") ");
            StringBuilder val = new StringBuilder();
            // Each collected line gets a trailing "\n", and the terminator line itself is not
            // added; for input "a", "b", "EOF" the parser receives "a\nb\n".
            String line = readin.readLine();
            // read lines until a line containing only "EOF"
            while (line != null && !line.trim().equals("EOF")) {
                val.append(line + "\n");
                line = readin.readLine();
            }
            out.println();
            String fval = val.toString();
            // Blankness is judged on the whole collected text, so an answer made only of empty
            // lines also falls back to the default.
            if (fval.trim().isEmpty() && defaultValue != null)
                return defaultValue;
            T res = parser.apply(fval);
            if (res != null)
                return res;
            if (allowNull)
                return null;
            err.println("Illegal answer, try again.");
        }
    }

    /**
     * Blank input becomes null, so with allowNull false and no default the question repeats until
     * some non-blank text is typed; non-blank answers are returned untrimmed.
     */
    public String askString(String question, String defaultValue, boolean allowNull) throws IOException {
        return this.ask(question, defaultValue, s -> s.trim().isEmpty() ? null : s, allowNull, null);
    }
    public String askMultiString(String question, String defaultValue, boolean allowNull) throws IOException {
        return this.askMultiLine(question, defaultValue, s -> s.trim().isEmpty() ? null : s, allowNull, null);
    }

    /**
     * Integers that fail to parse are rejected and re-asked; there is no range check here, so
     * callers needing a range check it themselves.
     */
    public int askInt(String question, Integer defaultValue) throws IOException {
        return this.ask(question, defaultValue, s -> {
            try {
                return Integer.parseInt(s);
            } catch(NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    public long askLong(String question, Long defaultValue) throws IOException {
        return this.ask(question, defaultValue, s -> {
            try {
                return Long.parseLong(s);
            } catch(NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Unlike askLong, a blank answer with a null default returns null, which the WaitForReady
     * questions use for "leave empty".
     */
    public Long askLongOrNull(String question, Long defaultValue) throws IOException {
        return this.ask(question, defaultValue, s -> {
            try {
                return Long.parseLong(s);
            } catch(NumberFormatException e) {
                return null;
            }
        }, true, null);
    }

    /**
     * Input is lowercased before matching, so "YES", "y" and "1" all give true and "No", "f" and
     * "0" give false; anything else is re-asked. With default true the prompt shows "(Y/n)" and an
     * empty line returns true.
     */
    public boolean askBool(String question, Boolean defaultValue) throws IOException {
        return (boolean) ask(question, defaultValue, s -> {
            if(s == null)
                return null;
            if(Arrays.asList("true", "yes", "t", "y", "1").contains(s.toLowerCase()))
                return true;
            if(Arrays.asList("false", "no", "f", "n", "0").contains(s.toLowerCase()))
                return false;
            return null;
        }, false, defaultValue==null ? "y/n" : defaultValue ? "Y/n" : "y/N");
    }

    /**
     * With allowEmpty true a blank answer gives an immutable empty list; with false askString
     * keeps asking until something non-blank is typed.
     */
    public List<String> askStringList(@Nonnull String question, boolean allowEmpty) throws IOException {
        String csvList = askString(question, null, allowEmpty);
        if(csvList == null || csvList.trim().isEmpty())
            return Collections.emptyList();
        // Splitting happens only on commas and items are not trimmed one by one, so "alice, bob"
        // yields "alice" and " bob"; the result is a fixed-size list backed by the array.
        return Arrays.asList(csvList.trim().split(","));
    }

    /**
     * Prints the options numbered from 0 and returns the chosen index; with three options the
     * answer "3" is rejected and re-asked, while "2" returns 2.
     */
    public int askListPosition(@Nonnull String question, @Nonnull List<String> options, @Nullable Integer defaultValue) throws IOException {
        assert options.size() > 0;
        for(int i = 0;i < options.size(); i++) {
            out.println(i + ") " + options.get(i));
        }
        out.println();
        return this.ask(question, defaultValue, s -> {
            try {
                int res = Integer.parseInt(s);
                // Out-of-range numbers map to null, which ask() treats as an illegal answer
                // because nulls are not allowed here.
                if(res < 0 || res >= options.size())
                    return null;
                return res;
            } catch(NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Lists the enum constants by number and maps the typed number back to the constant; the
     * default is returned as is when the answer is blank.
     */
    public <T extends Enum> T askEnum(@Nonnull String question, @Nonnull Class<T> enumClass, @Nullable T defaultValue) throws IOException {
        T[] values = enumClass.getEnumConstants();
        for(int i = 0;i < values.length; i++) {
            // Enum constants come back in declaration order, so each array index equals the
            // ordinal and the printed number selects the same constant.
            assert values[i].ordinal() == i;
            out.println(i + ") " + values[i].name());
        }
        out.println();
        // The parser works on the raw enum type, so the result is cast back to T.
        return (T) this.ask(question, defaultValue, s -> {
            try {
                int res = Integer.parseInt(s);
                if(res < 0 || res >= values.length)
                    return null;
                return values[res];
            } catch(NumberFormatException e) {
                return null;
            }
        }, false, null);
    }

    /**
     * Returns the option text rather than its index; callers pass enum names here and turn the
     * text back into a constant with valueOf.
     */
    public String askListValue(@Nonnull String question, @Nonnull List<String> options, @Nullable Integer defaultValue) throws IOException {
        int res = askListPosition(question, options, defaultValue);
        return options.get(res);
    }

    /**
     * Shows the two phrases as options 0 and 1 and returns true for option 0; a default of false
     * therefore preselects position 1, the falseCase phrase.
     */
    public boolean askBoolChoice(@Nonnull String trueCase, @Nonnull String falseCase, Boolean defaultValue) throws IOException {
        int res = askListPosition("Choose", Arrays.asList(trueCase, falseCase), defaultValue==null ? null : (defaultValue ? 0 : 1));
        return res == 0;
    }

    /**
     * Asks for an action number, runs the generic questions and hands off to the action's builder;
     * choices that have no builder end with a RuntimeException instead of returning.
     */
    @Nullable
    public Instruction generate() throws IOException {
        out.println("Welcome to the jFed CLI Wizard. This tool guide you through all the available actions and options.");
        out.println("This will only create the YaML config for the action, it will not execute the action.");
        out.println("At the end, it will be shown how the created action can be executed.");
        out.println();

        out.println("Available actions:");
        out.println();

        for(Instruction.Action action : Instruction.Action.values()) {
            out.println(action.ordinal() + ") " + action.getNiceName());
        }

        out.println();

        // askInt only checks that the text is a number, so the range against the action list is
        // enforced by the loop below.
        int actionOrdinal = this.askInt("Action", null);
        while (actionOrdinal < 0 || actionOrdinal >= Instruction.Action.values().length) {
            err.println("Illegal answer, try again.");
            actionOrdinal = this.askInt("Action", null);
        }
        Instruction.Action action = Instruction.Action.values()[actionOrdinal];

        out.println("You chose action: " + action.name());

        // The generic answers must be stored before the switch, because every builder below reads
        // user, proxy and the output fields.
        askGenericQuestions();

        // Each case returns the Instruction from its builder; any Action constant not listed
        // reaches the default and throws.
        switch(action) {
            case USERINFO:
                return generateUserInfo();
            case SLICEINFO:
                return generateSliceInfo();
            case SLICEACTION:
                return generateSliceAction();
            case RUN:
                return generateRun();
            case CREATESLICE:
                return generateCreateSlice();
            case LISTRESOURCES:
                return generateListResources();
            case MANIFEST:
                return generateManifest();
            case DELETE:
                return generateDelete();
            case POA:
                return generatePoa();
            case RENEW:
                return generateRenew();
            case SLICECREDENTIAL:
                return generateSliceCredential();
            case SSHLOGIN:
                return generateSshShell();
            case SSHEXEC:
                return generateSshExec();
            case SSHFETCH:
                return generateSshFetch();
            case DECRYPTPEM:
                return generateDecryptPem();
            default:
                throw new RuntimeException("Action " + action.name() + " not yet supported in wizard.");
        }
    }

    /**
     * Order matters only in the dialog: user, then proxy, then outputs, each filling its own
     * fields.
     */
    public void askGenericQuestions() throws IOException {
        out.println("\n*** Generic questions:\n");
        askUserQuestions();
        askProxyQuestions();
        askOutputQuestions();
    }

    /**
     * Every branch stores the PEM filename as a one-element list; only the password method and the
     * value passed after it differ.
     */
    public void askUserQuestions() throws IOException {
        String pem = askString("User PEM login filename", null, false);
        // The questions form a chain: no password gives NONE, otherwise the first "yes" below
        // picks DIRECT or FILE, and two refusals leave INTERACTIVE.
        boolean hasPassword = askBool("Is this file password protected", true);
        if(!hasPassword) {
            this.user = new User(Collections.singletonList(pem), User.PasswordMethod.NONE, null, null);
            return;
        }

        // DIRECT keeps the typed password text itself in the generated User.
        if(askBool("Store the password in the generated action file", false)) {
            this.user = new User(Collections.singletonList(pem), User.PasswordMethod.DIRECT, askString("Password", null, false), null);
            return;
        }
        // FILE keeps the filename answer, not the password.
        if(askBool("Store the password in a seperate file", false)) {
            this.user = new User(Collections.singletonList(pem), User.PasswordMethod.FILE, askString("Password file", null, false), null);
            return;
        }

        out.println("Password won't be stored. It will be asked each time you execute the action with the CLI.");
        this.user = new User(Collections.singletonList(pem), User.PasswordMethod.INTERACTIVE, null, null);
    }

    /**
     * The default true keeps proxy null; only a "no" leads to the two proxy questions.
     */
    public void askProxyQuestions() throws IOException {
        if(askBool("Use same jFed proxy settings as in GUI", true))
            proxy=null;
        else
            proxy = new Instruction.ProxySettings(askBool("Use jFed proxy for API calls", false), askBool("Use jFed proxy for SSH", false));
    }

    /**
     * Pairs an output target with its filename; the filename stays null for the STDOUT and STDERR
     * targets.
     */
    private class OutputPair {
        private final OutputTarget target;
        private final String filename;
        public OutputPair(OutputTarget target, String filename) {
            this.target = target;
            this.filename = filename;
        }
        public OutputTarget getTarget() {
            return target;
        }
        public String getFilename() {
            return filename;
        }
    }

    private OutputPair askOutputPair(String defaultVal) throws IOException {
        String out = askString("Where to write output? (STDOUT or STDERR, filename or solidlab result URL) ", defaultVal, false);
        if(out.equalsIgnoreCase("stdout")) {
            return new OutputPair(OutputTarget.STDOUT, null);
        } else if(out.equalsIgnoreCase("stderr")) {
            return new OutputPair(OutputTarget.STDERR, null);
        } else if(out.startsWith("http://") || out.startsWith("https://")) {
            return new OutputPair(OutputTarget.SOLIDLAB_UPLOAD, out);
        } else {
            return new OutputPair(OutputTarget.FILE, out);
        }
    }

    /**
     * Asks about four kinds of output in a fixed order and stores each in its own field, with null
     * meaning the default.
     */
    public void askOutputQuestions() throws IOException {
        out.println("Most actions have in an \"action output\" (the requested information, a boolean indicating the operation success, ...)\n" +
                "You can choose in which format (text or json), and where (stream or file) this output should be written.\n" +
                "You can choose multiple outputs.\n" +
                "Default: text is sent to stdout.");
        // When the default is refused, the list starts empty and gets up to one TXT and one JSON
        // entry; refusing both formats leaves an empty list rather than null.
        if(askBool("Use default action output", true)) {
            actionOutputs = null;
        } else {
            actionOutputs = new ArrayList<>();
            // Both formats default to STDOUT, so accepting every default still writes text and
            // JSON to the same stream.
            if(askBool("Output action as plain text", true)) {
                OutputPair outputPair = askOutputPair("STDOUT");
                actionOutputs.add(new ActionOutput(ActionOutput.Format.TXT, outputPair.target, outputPair.filename));
            }
            if(askBool("Output action as JSON", true)) {
                OutputPair outputPair = askOutputPair("STDOUT");
                actionOutputs.add(new ActionOutput(ActionOutput.Format.JSON, outputPair.target, outputPair.filename));
            }
        }

        out.println("Debug output can be useful if things go wrong.\n" +
                "Default: no debug output.");
        // Only one debug output is built; the level defaults to INFO, picked from the numbered
        // enum list.
        if(!askBool("Use debug output", false)) {
            debugOutputs = null;
        } else {
            DebugOutput.Level level = askEnum("Debug Level", DebugOutput.Level.class, DebugOutput.Level.INFO);
            // Full text defaults to the file debug.txt, while the shorter TXT format defaults to
            // STDOUT.
            if(askBool("debug as full text", true)) {
                OutputPair outputPair = askOutputPair("debug.txt");
                debugOutputs = Collections.singletonList(new DebugOutput(level, DebugOutput.Format.TXT_FULL, outputPair.target, outputPair.filename));
            } else {
                OutputPair outputPair = askOutputPair("STDOUT");
                debugOutputs = Collections.singletonList(new DebugOutput(level, DebugOutput.Format.TXT, outputPair.target, outputPair.filename));
            }
        }

        out.println("API calls made by the CLI can be logged to a file. This can be very useful in debugging any issues.\n" +
                "Default: no API call logging.");
        // Call logging always targets a FILE; the prompt format defaults to HTML.
        if(!askBool("Write API calls to file", false)) {
            callOutputs = null;
        } else {
            String callFile = askString("Call filename", null, false);
            CallOutput.Format outputFormat = askEnum("Call Output Format", CallOutput.Format.class, CallOutput.Format.HTML);
            callOutputs = Collections.singletonList(new CallOutput(outputFormat, OutputTarget.FILE, callFile));
        }

        out.println("If you run an ESpec using jFed CLI2, each steps in the executes section runs a remote command the generates data.\n" +
                "You can choose in where this log output need to go to.\n" +
                "You can choose multiple outputs.\n" +
                "Default: output added to debug output.");
        // Both branches leave the field null, so the ESpec log output always stays at its default
        // here.
        if(askBool("Use default action output", true)) {
            especExecuteLogOutputs= null;
        } else {
            out.println("Sorry, no wizard for the non default output yet.");
            especExecuteLogOutputs = null;
        }
    }

    /**
     * Collects the answers shared by all slice-based actions and stores them in slice and
     * ignoreSliceRecoverTimeout; the Boolean flags are passed straight through, while askExpire
     * and askRecover decide whether the timing questions are asked at all.
     */
    private void askSliceQuestions(@Nullable Boolean failOnExistingSlice, @Nullable Boolean failOnNonExistingSlice, @Nullable Boolean renewExistingSliceIfNeeded, boolean askExpire, boolean askRecover) throws IOException {
        String sliceName = askString("Slice Name", null, false);
        // A skipped timing question stores null; when asked, the default of 120 minutes is widened
        // from int to Long.
        Long expireTimeMin = askExpire ? (long) askInt("Expiration time in minutes", 120) : null;
        Long maxWaitForExperimentRecoveredSeconds = askRecover ? (long) askInt("When recovering the slice, how long to wait before giving up?", 10) : null;
        // Blank input returns null here because nulls are allowed, and that null leads to the
        // extra project questions below.
        String project = askString("Project (leave empty for more options)", null, true);
        Slice.ProjectSource projectSource;
        boolean failIfNoProject;
        // A typed project name gives PROVIDED, an accepted automatic choice gives AUTO, and only
        // NONE stores failIfNoProject as false.
        if (project != null && !project.trim().isEmpty()) {
            projectSource = Slice.ProjectSource.PROVIDED;
            failIfNoProject = true;
        } else if (askBool("Determine project automatically", true)) {
            projectSource = Slice.ProjectSource.AUTO;
            failIfNoProject = true;
        } else if (askBool("Do not use a project (not advised)", false)) {
            projectSource = Slice.ProjectSource.NONE;
            failIfNoProject = false;
        } else {
            throw new RuntimeException("Out of options: You should probably just have provided a project name");
        }
        // The raw project answer is stored even when it is null for the AUTO and NONE sources.
        this.slice = new Slice(sliceName, failOnExistingSlice, failOnNonExistingSlice, expireTimeMin, maxWaitForExperimentRecoveredSeconds, renewExistingSliceIfNeeded, projectSource, failIfNoProject, project);
        // Asked after the slice is built, so its answer is kept separately from the Slice object.
        this.ignoreSliceRecoverTimeout = askBool("If the slice cannot be recovered on time, try to continue anyway?", false);
    }

    /**
     * Same as the overload with the expiration question skipped, which the actions other than
     * RENEW use.
     */
    public void askExistingSliceQuestions() throws IOException {
        askExistingSliceQuestions(false);
    }

    /**
     * For an existing slice the settings are: fail if it does not exist, do not fail if it does,
     * never renew, and always ask for the recovery wait.
     */
    public void askExistingSliceQuestions(boolean askExpire) throws IOException {
        out.println("\n*** Slice questions:\n");
        askSliceQuestions(false, true, false, askExpire, true);
    }

    /**
     * For a new slice the settings are the reverse: fail if it already exists, allow renewing,
     * always ask for expiration, and skip the recovery wait.
     */
    public void askNewSliceQuestions() throws IOException {
        out.println("\n*** Slice questions:\n");
        askSliceQuestions(true, false, true, true, false);
    }

    /**
     * Needs no slice; it combines the generic answers with three display switches, each defaulting
     * to yes.
     */
    public Instruction generateUserInfo() throws IOException {
        out.println("\n*** User Info request specific questions:\n");
        boolean showUserUrn = askBool("Show user URN", true);
        boolean listSlices = askBool("List slices", true);
        boolean listProjects = askBool("List projects", true);

        return new UserInfoInstruction(Instruction.Action.USERINFO, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, showUserUrn, listSlices, listProjects);
    }

    /**
     * Slice credentials are the only detail here that defaults to hidden.
     */
    private Instruction generateSliceInfo() throws IOException {
        askExistingSliceQuestions();

        out.println("\n*** Slice Info request specific questions:\n");
        Boolean showStatus = askBool("Show Status", true);
        Boolean showMetaInfo = askBool("Show Meta Info", true);
        Boolean showUsers = askBool("Show Slice Users", true);
        Boolean showCredentials = askBool("Show Slice Credentials", false);
        return new SliceInfoInstruction(Instruction.Action.SLICEINFO, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, proxy, slice, showStatus, showMetaInfo, showUsers, showCredentials, ignoreSliceRecoverTimeout);
    }

    /**
     * Always throws, so any path that reaches it ends the wizard with this RuntimeException.
     */
    private ESpec generateESpec() throws IOException {
        throw new RuntimeException("ESpec not yet supported in wizard.");
    }

    /**
     * Choosing RerunESpec leads to generateESpec and its exception; every other slice action is
     * built with a null ESpec.
     */
    private Instruction generateSliceAction() throws IOException {
        askExistingSliceQuestions();
        out.println("\n*** Slice Action specific questions:\n");
        // The enum names are listed in declaration order, with position 0 as the default.
        String sliceActionName = askListValue("Slice Action", Stream.of(SliceActionInstruction.SliceAction.values()).map(Enum::name).collect(Collectors.toList()), 0);
        SliceActionInstruction.SliceAction sliceAction = SliceActionInstruction.SliceAction.valueOf(sliceActionName);
        ESpec espec = null;
        if(sliceAction == SliceActionInstruction.SliceAction.RerunESpec) {
            espec = generateESpec();
        }
        return new SliceActionInstruction(Instruction.Action.SLICEACTION, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.especExecuteLogOutputs, this.proxy, this.slice, sliceAction, espec, ignoreSliceRecoverTimeout);
    }

    /**
     * Builds the largest instruction: slice policy, experiment definition, provisioning, waiting,
     * sharing, SSH keys, delete conditions and output files, in that order.
     */
    private Instruction generateRun() throws IOException {
        out.println("\n*** Slice questions:\n");
        // Both flags are stored negated: answering yes to "new slice" means "do not fail when the
        // slice is missing", and the same holds for "existing slice".
        boolean failOnNonExistingSlice = !askBool("Allow running in new slice", true);
        boolean failOnExistingSlice = !askBool("Allow running in existing slice", false);
        // When the second answer is false, the renew question is skipped and false is stored. The
        // first answer also decides whether the recovery wait is asked, as the last argument
        // below.
        boolean renewExistingSliceIfNeeded = failOnExistingSlice ? false : askBool("Renew existing slice if needed", true);
        askSliceQuestions(failOnExistingSlice, failOnNonExistingSlice, renewExistingSliceIfNeeded, true, !failOnNonExistingSlice);

        out.println("\n*** Run questions:\n");
        // Position 0 means RSpec only, 1 means ESpec only and 2 means both, so the RSpec part
        // below runs for 0 and 2 and the ESpec part for 1 and 2.
        int rspecEspecChoice = askListPosition("What do you want to use to define the experiment", Arrays.asList("Only Request RSpec", "Only ESpec", "(ADVANCED) Both RSpec and ESpec"), 0);
        RequestRSpec rspec;
        // The two advanced flags are asked before the source-specific questions and passed to
        // every RSpec type, including ALREADY_PROVISIONED.
        if(rspecEspecChoice != 1) {
            RequestRSpec.RequestRSpecSource source = askEnum("Request RSpec source", RequestRSpec.RequestRSpecSource.class, RequestRSpec.RequestRSpecSource.PROVIDE_FILE);
            Boolean autoAssignSpecificNodesUsingListResources = askBool("(ADVANCED) If the RSpec contains nodes without component_id, assign to available nodes using a ListResources call", false);
            Boolean useNitosLease = askBool("(ADVANCED) use Nitos lease (nitos testbed only)", false);
            // Each case builds the RequestRSpec subtype for the chosen source; the three "provide"
            // cases pass false in the same argument position and differ only in how the content is
            // read.
            switch(source) {
                case PROVIDE_URL: {
                    String providedContentSource = askString("URL of the Request RSpec", null, false);
                    String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    rspec = new ProvidedUrlRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case PROVIDE_FILE: {
                    String providedContentSource = askString("File of the Request RSpec", null, false);
                    String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    rspec = new ProvidedFileRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case PROVIDE_CONTENT: {
                    String providedContentSource = askMultiString("Request RSpec (use EOF on a seperate line to end input)", null, false);
                    String bindUnboundNodesUrn = askString("(ADVANCED) URL To bind unbound (= no component_manager_id) nodes to (leave empty to not bind them)", null, true);
                    rspec = new ProvidedContentRequestRSpec(source, providedContentSource, false, bindUnboundNodesUrn, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_SIMPLE: {
                    // A fresh GenerateSimpleRequestRSpec supplies the defaults for the node
                    // questions, so they show whatever that class starts with.
                    GenerateSimpleRequestRSpec defaultGen = new GenerateSimpleRequestRSpec();
                    Integer nodeCount = askInt("Number of nodes in Request RSpec", defaultGen.getNodeCount());
                    String nodeSliverType = askString("Sliver Type of node(s)", defaultGen.getNodeSliverType(), true);
                    Boolean nodeExclusive = askBool("Is the \"exclusive\" attribute set for the nodes", defaultGen.getNodeExclusive());
                    List<String> nodeComponentUrn = askStringList("Component URNs of the nodes (comma separated list, may be empty)", true);
                    List<String> nodeAnsibleGroup = askStringList("Node ansible groups (comma separated list, may be empty)", true);
                    rspec = new GenerateSimpleRequestRSpec(source, nodeCount, nodeSliverType, nodeExclusive, nodeComponentUrn, nodeAnsibleGroup, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_USING_JFED: {
                    Integer nodeCount = askInt("Number of nodes in Request RSpec", 1);
                    String jFedResourceClass = askString("\"ResourceClass\" to use (= jFed icon ID, see https://flsmonitor-api.fed4fire.eu/resourceclass for a full list)", null, true);
                    List<String> nodeAnsibleGroup = askStringList("Node ansible groups (comma separated list, may be empty)", true);
                    rspec = new GenerateUsingJFedRequestRSpec(source, nodeCount, jFedResourceClass, nodeAnsibleGroup, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                }
                case GENERATE_USING_ADVERTISEMENT: {
                    // No questions are asked for this source; the default generator config from a
                    // fresh instance is copied into the result.
                    AdvertisementBasedRspecGeneratorConfig config = new GenerateUsingAdvertisementRequestRSpec().getConfig();
                    out.println("(ADVANCED) The default AdvertisementBasedRspecGeneratorConfig will be used. Edit it in the result.");
                    rspec = new GenerateUsingAdvertisementRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease, config);
                    break;
                }
                // Only the two advanced flags apply here, because the nodes already exist.
                case ALREADY_PROVISIONED:
                    rspec = new AlreadyProvisionedRequestRSpec(source, autoAssignSpecificNodesUsingListResources, useNitosLease);
                    break;
                default:
                    throw new RuntimeException("Unsupported RSpec source: " + source);
            }
        } else {
            rspec = null;
        }

        ESpec eSpec;
        // Each source asks one question whose answer is stored as the ESpec content source; DIRECT
        // reads multi-line content ended by an "EOF" line.
        if(rspecEspecChoice != 0) {
            ESpec.ESpecSource source = askEnum("ESpec source", ESpec.ESpecSource.class, ESpec.ESpecSource.PROVIDE_DIR);
            String providedContentSource;
            switch(source) {
                case PROVIDE_ARCHIVE_URL:
                    providedContentSource = askString("ESpec Archive URL", null, false);
                    break;
                case PROVIDE_ARCHIVE_FILE:
                    providedContentSource = askString("ESpec Archive Filename", null, false);
                    break;
                case PROVIDE_DIR:
                    providedContentSource = askString("ESpec Directory", null, false);
                    break;
                case PROVIDE_GIT_REPO_DIR:
                    providedContentSource = askString("ESpec Git Repo Dir", null, false);
                    break;
                case DIRECT:
                    providedContentSource = askMultiString("ESpec experiment-specification.yml content (use EOF on a seperate line to end input)", null, false);
                    break;
                default:
                    throw new RuntimeException("Unsupported ESpec source: " + source);
            }
            // Log storage is always null here, so the ESpec is built without log storage details.
            List<ESpecLogStorageDetails> logStorage = null; //TODO: wizard for logstore
            eSpec = new ESpec(source, providedContentSource, logStorage);
        } else {
            eSpec = null;
        }

        final Boolean overrideESpecRSpec;
        // The override question is asked only when the user picked "both" and the RSpec has a real
        // source; otherwise the choice stays null.
        if(eSpec != null && rspec != null && rspec.getSource() != RequestRSpec.RequestRSpecSource.ALREADY_PROVISIONED && rspecEspecChoice == 2) {
            out.println("You provided an RSpec, and an ESpec containing an RSpec. Which RSpec should be used?");
            overrideESpecRSpec = askBoolChoice("Use the RSpec provided seperatly", "Use the RSpec inside of the ESpec", true);
        } else {
            overrideESpecRSpec = null;
        }

        Provision provision;
        // Java evaluates constructor arguments left to right, so the end-time question is asked
        // before the SCS question; refusing provisioning stores false, false and null.
        if(askBool("Do you want to start the experiment (=\"Provision the slice\")", true)) {
            provision = new Provision(
                    askBool("(ADVANCED) Do you want to use the geni_end_time option for CreateSliver", false),
                    true,
                    askString("(ADVANCED) Set SCS (URL or service ID)", null, true));
        } else {
            provision = new Provision(false, false, null);
        }

        WaitForReady waitForReady;
        // Both waits may be left blank and become null; the third argument is false in both
        // branches.
        if(askBool("Do you want to wait until the experiment is ready", true)) {
            waitForReady = new WaitForReady(
                    askLongOrNull("What is the maximum wait time (in minutes) (leave empty to use a default)", null),
                    askLongOrNull("(ADVANCED) How long should jFed wait after the experiment is ready, before proceeding (this is only useful to work around some testbed specific bugs) (in minutes) (leave empty not to wait extra)", null),
                    false);
        } else {
            waitForReady = new WaitForReady(null, null, false);
        }

        // Asked last so the ExperimentSetupConfig below can be built from every answer collected
        // so far.
        Boolean runLinkTest = askBool("Do you want to run a link test", false);

        // Combines the slice from askSliceQuestions with the answers of this method; a null rspec
        // or eSpec reflects the choice at position 0 or 1.
        ExperimentSetupConfig experiment = new ExperimentSetupConfig(slice, rspec, eSpec, provision, waitForReady, overrideESpecRSpec, runLinkTest);

        RunInstruction.ShareWith shareWith;
        // Sharing with nobody leaves shareWith null; otherwise both answers are stored, and the
        // username list may be empty.
        if(askBool("Share the experiment", false)) {
            boolean shareMembers = askBool("Share the experiment with all project members", false);
            List<String> shareUsernames = askStringList("Share the experiment with specific users (provide usernames, in a comma seperated list)", true);
            shareWith = new RunInstruction.ShareWith(shareUsernames, shareMembers);
        } else {
            shareWith = null;
        }

        RunInstruction.SshKeySource sshKeys;
        out.println("Questions about login SSH keys on requested nodes:");
        // Keeping the defaults leaves sshKeys null; refusing them asks six separate key sources.
        if(!askBool("   Use default login SSH keys", true)) {
            boolean userCert = askBool("   Add your login PEM SSH key", true);
            boolean userKeys = askBool("   Add the custom SSH key configured in jFed", true);
            boolean shareWithKeys = askBool("   Add SSH keys of all users the slice is shared with", true);
            boolean shareSshRspec = askBool("   Add all SSH keys specified in the RSpec (if any)", true);
            List<String> extraUsernames = askStringList("   Extra users of which to add SSH keys (provide usernames, in a comma seperated list)", true);
            List<String> extraKeys = askStringList("   Extra SSH keys (provide openssh format, in a comma seperated list)", true);
            sshKeys = new RunInstruction.SshKeySource(userCert, userKeys, shareWithKeys, shareSshRspec, extraUsernames, extraKeys);
        } else {
            sshKeys = null;
        }

        RunInstruction.DeleteOn deleteOn;
        // A null deleteOn keeps the default stated in the prompt; only a refusal leads to the five
        // delete questions.
        if(!askBool("   Use default Experiment Delete conditions (= only delete on failed basic experiment creation)", true)) {
            boolean failCreate = askBool("Delete experiment if basic experiment creation fails", true);
            boolean failBecomeReady = askBool("Delete experiment if experiment fails to become ready", false);
            boolean failConnectivityTest = askBool("Delete experiment if connectivity test fails", false);
            boolean failLinkTest = askBool("Delete experiment if link test fails", false);
            boolean failESpec = askBool("Delete experiment if ESpec execution fails", false);
            deleteOn = new RunInstruction.DeleteOn(failCreate, failBecomeReady, failConnectivityTest, failLinkTest, failESpec);
        } else {
            deleteOn = null;
        }

        String manifestFile = askString("File in which to store manifest RSpec", null, true);
        String ansibleDir = askString("Directory in which to store ansible files (inventory etc)", null, true);

        // The manifest target is FILE only when a filename was typed, so a blank answer leaves
        // both target and filename null, while the ansible directory is stored either way.
        RunInstruction.ExperimentOutput experimentOutput = new RunInstruction.ExperimentOutput(manifestFile == null ? null : OutputTarget.FILE, manifestFile, ansibleDir);

        return new RunInstruction(Instruction.Action.RUN, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.especExecuteLogOutputs, this.proxy, experiment, shareWith, sshKeys, deleteOn, experimentOutput);
    }

    /**
     * Uses the new-slice settings, so the instruction fails if the slice already exists and
     * includes the expiration answer.
     */
    private Instruction generateCreateSlice() throws IOException {
        askNewSliceQuestions();
        return new CreateSliceInstruction(Instruction.Action.CREATESLICE, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice);
    }

    /**
     * Needs no slice; the testbed text is passed on as typed, in any of the three formats the
     * prompt lists.
     */
    private Instruction generateListResources() throws IOException {
        out.println("\n*** ListResources questions:\n");
        // The default false maps to position 1, so an empty answer requests all resources.
        boolean available = askBoolChoice("Request only available resources", "Request all resources", false);
        String testbedId = askString("Target Testbed (Give either a fedmon testbed ID, a fedmon server ID, or a testbed URN)", null, false);
        return new ListResourcesInstruction(Instruction.Action.LISTRESOURCES, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, available, testbedId);
    }

    /**
     * Builds the same kind of output holder as generateRun, where the target is FILE only when a
     * manifest filename was given.
     */
    private Instruction generateManifest() throws IOException {
        askExistingSliceQuestions();
        String manifestFilename = askString("File in which to store manifest RSpec (Note: you can also use callOutput for this. If you specify both, both will be used.)", null, true);
        String ansibleDirname = askString("Directory in which to store ansible files (inventory etc)", null, true);
        RunInstruction.ExperimentOutput output = new RunInstruction.ExperimentOutput(manifestFilename == null ? null : OutputTarget.FILE, manifestFilename, ansibleDirname);
        return new ManifestInstruction(Instruction.Action.MANIFEST, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, output, this.ignoreSliceRecoverTimeout);
    }

    private Instruction generateDelete() throws IOException {
        askExistingSliceQuestions();
        return new DeleteInstruction(Instruction.Action.DELETE, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, this.ignoreSliceRecoverTimeout);
    }

    /**
     * A blank sliver URN becomes null because nulls are allowed, and the prompt describes that as
     * all slivers.
     */
    private Instruction generatePoa() throws IOException {
        askExistingSliceQuestions();
        // The action name is chosen from the enum's constant names in declaration order, with the
        // first as default, and converted back with valueOf.
        String poaActionName = askListValue("Choose Operational Action to Perform", Stream.of(PoaInstruction.PoaAction.values()).map(Enum::name).collect(Collectors.toList()), 0);
        PoaInstruction.PoaAction poaAction = PoaInstruction.PoaAction.valueOf(poaActionName);
        String sliverUrn = askString("Sliver URN (you can leave this blank, which means \"all slivers\")", null, true);
        return new PoaInstruction(Instruction.Action.POA, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, poaAction, sliverUrn, this.ignoreSliceRecoverTimeout);
    }

    /**
     * The only existing-slice action that also asks for the expiration time, which becomes the new
     * expiry.
     */
    private Instruction generateRenew() throws IOException {
        askExistingSliceQuestions(true);
        return new RenewInstruction(Instruction.Action.RENEW, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, this.ignoreSliceRecoverTimeout);
    }

    private Instruction generateSliceCredential() throws IOException {
        askExistingSliceQuestions();
        return new SliceCredentialInstruction(Instruction.Action.SLICECREDENTIAL, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, this.ignoreSliceRecoverTimeout);
    }

    /**
     * The default false maps to position 1, so an empty answer chooses a login rather than showing
     * the command.
     */
    private Instruction generateSshShell() throws IOException {
        askExistingSliceQuestions();
        Boolean showCommand = askBoolChoice("Show SSH Command", "Login to the node using SSH", false);
        String clientId = askString("clientId of node to login to (leave empty to login to the only node of single nod experiments)", null, true);
        return new SshShellInstruction(Instruction.Action.SSHLOGIN, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, showCommand, clientId, this.ignoreSliceRecoverTimeout);
    }

    /**
     * The command is required; a blank client id is stored as null, which the prompt describes as
     * all nodes.
     */
    private Instruction generateSshExec() throws IOException {
        askExistingSliceQuestions();
        String command = askString("SSH Command", null, false);
        String clientId = askString("clientId of node to login to (leave empty to execute on all nodes)", null, true);
        return new SshExecInstruction(Instruction.Action.SSHEXEC, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, command, clientId, this.ignoreSliceRecoverTimeout);
    }

    /**
     * Both flat and merge come from two-way choices that default to position 1, the non-flat and
     * non-merging option.
     */
    private Instruction generateSshFetch() throws IOException {
        askExistingSliceQuestions();
        String remoteFile = askString("Remote file", null, false);
        String localTargetDir = askString("Local target dir", null, false);
        Boolean flat = askBoolChoice("Store files from all machines in localTargetDir", "Store files in subdir of localTargetDir with clientId of the node as name", false);
        Boolean merge = askBoolChoice("Concatenate the content of all files on all hosts (implies flat=true) (no guaranteed order!)", "Do not merge files", false);
        String clientId = askString("clientId of node to login to (leave empty to login to the only node of single nod experiments)", null, true);
        return new SshFetchInstruction(Instruction.Action.SSHFETCH, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy, this.slice, remoteFile, localTargetDir, clientId, flat, merge, this.ignoreSliceRecoverTimeout);
    }

    /**
     * Asks nothing further; the instruction uses only the generic user, output and proxy answers.
     */
    private Instruction generateDecryptPem() throws IOException {
        return new DecryptPemInstruction(Instruction.Action.DECRYPTPEM, this.user, this.actionOutputs, this.debugOutputs, this.callOutputs, this.proxy);
    }
}
